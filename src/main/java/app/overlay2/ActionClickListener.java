package app.overlay2;

import android.view.View;

/**
 * Maps codes to panel callbacks: 0 toggle, 1 interject, 2 pause, 3 power. Any other code also runs
 * onInterject. If the matching callback is null, the click does nothing.
 */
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
        switch (action) {
            case 0:
                u1.a_2 actionCallback = liveControlPanel.onToggle;
                if (actionCallback != null) {
                    actionCallback.c();
                    return;
                }
                return;
            case 1:
                u1.a_2 actionCallback2 = liveControlPanel.onInterject;
                if (actionCallback2 != null) {
                    actionCallback2.c();
                    return;
                }
                return;
            case 2:
                u1.a_2 actionCallback3 = liveControlPanel.onPause;
                if (actionCallback3 != null) {
                    actionCallback3.c();
                    return;
                }
                return;
            case 3:
                u1.a_2 actionCallback4 = liveControlPanel.onPower;
                if (actionCallback4 != null) {
                    actionCallback4.c();
                    return;
                }
                return;
            default:
                u1.a_2 actionCallback5 = liveControlPanel.onInterject;
                if (actionCallback5 != null) {
                    actionCallback5.c();
                    return;
                }
                return;
        }
    }
}
