/*
 * Routes a tap on one of LiveControlPanel's buttons to the matching callback on that panel. Each
 * button gets its own instance with a fixed action code. The callback is read from the panel when
 * the tap happens, not when the listener is built, so callbacks assigned after wiring still fire.
 */
package app.overlay2;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final LiveControlPanel owner;

    public ActionClickListener(LiveControlPanel liveControlPanel, int action) {
        this.action = action;
        this.owner = liveControlPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        LiveControlPanel liveControlPanel = this.owner;
        // Code 0 runs onMinimize, 1 onInterject, 2 onTogglePause and 3 onClose. Any other code
        // also runs onInterject. A null callback makes the tap do nothing.
        switch (action) {
            case 0:
                Function0 actionCallback = liveControlPanel.onMinimize;
                if (actionCallback != null) {
                    actionCallback.invoke();
                    return;
                }
                return;
            case 1:
                Function0 actionCallback2 = liveControlPanel.onInterject;
                if (actionCallback2 != null) {
                    actionCallback2.invoke();
                    return;
                }
                return;
            case 2:
                Function0 actionCallback3 = liveControlPanel.onTogglePause;
                if (actionCallback3 != null) {
                    actionCallback3.invoke();
                    return;
                }
                return;
            case 3:
                Function0 actionCallback4 = liveControlPanel.onClose;
                if (actionCallback4 != null) {
                    actionCallback4.invoke();
                    return;
                }
                return;
            default:
                Function0 actionCallback5 = liveControlPanel.onInterject;
                if (actionCallback5 != null) {
                    actionCallback5.invoke();
                    return;
                }
                return;
        }
    }
}
