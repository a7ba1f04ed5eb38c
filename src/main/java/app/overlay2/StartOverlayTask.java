package app.overlay2;

import android.content.Context;
import android.os.SystemClock;

import com.prirerel.mobile.quyou.QyOverlayService;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers showOverlay on the main thread: true once the window shows, false once uptime passes
 * the deadline; until then it checks again every 50 ms.
 */
public final class StartOverlayTask implements Runnable {
    public final MethodChannel.Result result;
    public final long deadline;
    public final Context context;

    public StartOverlayTask(MethodChannel.Result result, long deadline, Context context) {
        this.result = result;
        this.deadline = deadline;
        this.context = context;
    }

    @Override
    public final void run() {
        if (QyOverlayService.overlayShown) {
            this.result.success(true);
        } else if (SystemClock.uptimeMillis() > this.deadline) {
            this.result.success(false);
        } else {
            OverlayPermissionState.mainHandler.postDelayed(this, 50L);
        }
    }
}
