package dispatch;

import app.overlay2.OverlayPermissionState;
import io.flutter.plugin.common.MethodChannel;

/**
 * Sends one event to Dart on the main thread. It is dropped, and logged without its payload, when
 * there is no sink, when a newer sink took over since it was posted, or when sending throws.
 */
public final class EventDispatchTask implements Runnable {
    public final MethodChannel sink;
    public final long epoch;
    public final String type;
    public final Object data;

    public EventDispatchTask(MethodChannel sink, long epoch, String type, Object data) {
        this.sink = sink;
        this.epoch = epoch;
        this.type = type;
        this.data = data;
    }

    @Override
    public final void run() {
        if (this.sink == null) {
            OverlayPermissionState.logDroppedEvent("no_sink", this.type);
        } else if (this.epoch != OverlayPermissionState.currentEpoch) {
            OverlayPermissionState.logDroppedEvent("stale_epoch", this.type);
        } else {
            try {
                this.sink.invokeMethod(this.type, this.data);
            } catch (Throwable t) {
                OverlayPermissionState.logDroppedEvent("send_failed", this.type);
            }
        }
    }
}
