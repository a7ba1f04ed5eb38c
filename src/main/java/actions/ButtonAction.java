package actions;

import app.overlay2.OverlayPermissionState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Code 2 asks Dart to reconnect the danmaku, any other code to toggle the pause.
public final class ButtonAction implements Function0 {
    public final int code;

    public ButtonAction(int code) {
        this.code = code;
    }

    @Override
    public final Object invoke() {
        switch (this.code) {
            case 2:
                OverlayPermissionState.dispatchEvent(null, "onOverlayReconnectDanmaku");
                break;
            default:
                OverlayPermissionState.dispatchEvent(null, "onOverlayTogglePause");
        }
        return Unit.INSTANCE;
    }
}
