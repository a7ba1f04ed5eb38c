package app.overlay2;

import com.prirerel.mobile.quyou.QyOverlayService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hands an event result to the service's interjection window. The result is dropped without
 * notice when no interjection window exists at run time.
 */
public final class MessagePostTask implements Runnable {
    public final QyOverlayService service;
    public final String id;
    public final boolean success;
    public final String message;

    public MessagePostTask(QyOverlayService service, String id, boolean success, String message) {
        this.service = service;
        this.id = id;
        this.success = success;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        QyOverlayService qyOverlayService = this.service;
        String id = this.id;
        Intrinsics.checkNotNullParameter(id, "id");
        String message = this.message;
        Intrinsics.checkNotNullParameter(message, "message");
        OverlayWindow overlayWindow = qyOverlayService.interjectWindow;
        if (overlayWindow != null) {
            overlayWindow.onSendResult(id, message, this.success);
        }
    }
}
