package interject;

import java.util.HashMap;

import app.overlay2.OverlayPermissionState;

/** Sends an interjection to Dart, which answers with overlayInterjectResult for its id. */
public final class InterjectCallback {
    public final int kind;

    public InterjectCallback(int kind) {
        this.kind = kind;
    }

    public final void send(String id, String text) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("requestId", id);
        data.put("text", text);
        OverlayPermissionState.dispatchEvent(data, "onOverlayInterject");
    }
}
