/*
 * Static entry points for code outside the service. postMessage hands a send result to the live
 * service's main thread. stopOverlay clears the pending static state, then stops the overlay
 * either through the live instance or through the system.
 */
package app.overlay2;

import android.content.Context;
import android.content.Intent;

import com.prirerel.mobile.quyou.QyOverlayService;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayController {

    public static void postMessage(String id, String message, boolean success) {
        Intrinsics.checkNotNullParameter(id, "id");
        QyOverlayService qyOverlayService = QyOverlayService.instance;
        // If no service instance is live, the result is dropped and nothing is queued.
        if (qyOverlayService == null) {
            return;
        }
        // Posting to mainHandler moves the window update onto the main thread, whichever thread
        // called postMessage.
        qyOverlayService.mainHandler.post(new MessagePostTask(qyOverlayService, id, success, message));
    }

    public static void stopOverlay(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // The pending statics are cleared before either stop path runs, so they are reset whether
        // or not an instance exists.
        QyOverlayService.pendingMinimized = null;
        QyOverlayService.pendingState = null;
        QyOverlayService.pendingTimestamps = null;
        QyOverlayService qyOverlayService = QyOverlayService.instance;
        if (qyOverlayService != null) {
            qyOverlayService.stopOverlay();
        } else {
            // With no live instance, stopping goes through the system by the service's class,
            // which still stops a service that is running.
            ctx.stopService(new Intent(ctx, QyOverlayService.class));
        }
    }
}
