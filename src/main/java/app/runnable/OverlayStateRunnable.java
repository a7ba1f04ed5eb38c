/*
 * Bundles deferred overlay work so that it can be posted and run later. The kind chooses the
 * action, and owner, target and extra are cast to whatever that action needs.
 */
package app.runnable;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.overlay2.OverlayData;
import app.overlay2.OverlayWindow;
import com.prirerel.mobile.quyou.QyOverlayService;
import kotlin.Pair;

/**
 * Kind 3 keeps the input window on screen, kind 4 shows the soft keyboard for its edit text, and
 * kind 5 applies a state update on the service.
 */
public final class OverlayStateRunnable implements Runnable {
    /**
     * For kind 3 this is an OverlayWindow, and in the default case the service; kind 4 reads only
     * extra.
     */
    public final Object owner;
    public final Object target;
    public final Object extra;
    public final int kind;

    public OverlayStateRunnable(Object owner, Object target, Object extra, int kind) {
        this.owner = owner;
        this.target = target;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                ((OverlayWindow) this.owner).alignWithHost();
                break;
            case 4: {
                // Kind 4 needs extra to be an EditText; that view's own context supplies the
                // InputMethodManager.
                EditText editText = (EditText) this.extra;
                InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // If the system returns no InputMethodManager, no keyboard is requested and the
                // run does nothing.
                if (manager != null) {
                    // SHOW_IMPLICIT makes a non-forced request, which the system may decline.
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
            // Every kind other than 3 and 4 falls through to here, not only kind 5. In this case
            // target must be an OverlayData and extra a Pair, or the casts fail.
            default:
                ((QyOverlayService) this.owner).applyState((OverlayData) this.target, (Pair) this.extra);
        }
    }
}
