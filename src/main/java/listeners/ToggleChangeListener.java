/*
 * Handles a change of the danmaku switch as a Kotlin callback. The new value is stored in the
 * service state first, and then reported to Dart.
 */
package listeners;

import app.overlay2.OverlayData;
import app.overlay2.OverlayPermissionState;
import com.prirerel.mobile.quyou.QyOverlayService;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Keeps the danmaku switch's new state in the service's state and tells Dart of it. */
public final class ToggleChangeListener implements Function1 {
    public final int kind;
    public final QyOverlayService service;

    public ToggleChangeListener(int kind, QyOverlayService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke(Object checked) {
        // The argument must be a Boolean; any other type fails at this cast.
        boolean enabled = (Boolean) checked;
        // The state is replaced before the dispatch, so the service already holds the new value by
        // the time Dart is told.
        this.service.currentState = OverlayData.copy(this.service.currentState, 0L, enabled, 1);
        OverlayPermissionState.dispatchEvent(enabled, "onOverlayToggleDanmaku");
        return Unit.INSTANCE;
    }
}
