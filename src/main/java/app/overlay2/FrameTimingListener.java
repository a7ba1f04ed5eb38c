/*
 * Logs receive-to-draw latency for overlay events each time the view tree draws. For every event
 * in the service's list, it finds the text lines the event takes in messageView and checks whether
 * they fall inside the scroll view's visible window. If the event is visible, it looks up a
 * pending record under a hash of the event id and logs the timings. Because the record is removed
 * when it is found, each pending entry is logged at most once.
 */
package app.overlay2;

import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.prirerel.mobile.quyou.QyOverlayService;

import java.security.MessageDigest;

import format.ByteTransform;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import latency.FrameLatencyLogger;

public final class FrameTimingListener implements ViewTreeObserver.OnDrawListener {
    public final QyOverlayService service;

    public FrameTimingListener(QyOverlayService service) {
        this.service = service;
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        // Any throwable, including the checked exception from MessageDigest.getInstance, is
        // rethrown unchanged through sneakyThrow.
        try {
            TextView textView = this.service.messageView;
            if (textView == null) {
                return;
            }
            View view = this.service.scrollView;
            if (view == null) {
                return;
            }
            Layout layout = textView.getLayout();
            if (layout == null) {
                return;
            }
            int offset = 0;
            // The offsets only line up if messageView's text is the events' describe strings in
            // list order, each followed by one separator character.
            for (OverlayEvent event : this.service.events) {
                String describe = event.describe();
                // Both ends are clamped to the text length, so a list that runs ahead of the
                // rendered text maps to the last line and does not go out of range.
                int firstLine = layout.getLineForOffset(offset <= textView.length() ? offset : textView.length());
                // For example, with describe texts "ab" and "cde", the first event spans offsets 0
                // to 2 and the second spans 3 to 6.
                int length = describe.length() + offset;
                if (length > textView.length()) {
                    length = textView.length();
                }
                int lastLine = layout.getLineForOffset(length);
                int top = layout.getLineTop(firstLine) + textView.getTop();
                int bottom = layout.getLineBottom(lastLine) + textView.getTop();
                if (event.kind != null) {
                    int visibleTop = view.getScrollY();
                    int visibleBottom = view.getScrollY() + view.getHeight();
                    boolean hidden = !textView.isShown() || !QyOverlayService.overlayShown;
                    boolean minimized = this.service.minimized;
                    // Only events whose lines are inside the visible scroll window are reported.
                    if (!hidden && !minimized && bottom > visibleTop && top < visibleBottom) {
                        FrameLatencyLogger logger = this.service.eventCache;
                        String eventId = event.eventId;
                        // The key is the SHA-256 digest of the UTF-8 bytes of eventId, with each
                        // byte formatted by ByteTransform(1) and joined with no separator. The
                        // limit of -1 means the digest is never truncated.
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        byte[] bytes = eventId.getBytes(Charsets.UTF_8);
                        byte[] digest = messageDigest.digest(bytes);
                        String hash = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteTransform(1));
                        // remove both fetches the record and drops it, so the same pending entry
                        // is never logged twice by later frames.
                        PendingEvent pendingEvent = logger.pending.remove(hash);
                        if (pendingEvent != null) {
                            long millis = ((Number) logger.wallClock.invoke()).longValue();
                            long nanos = ((Number) logger.monoClock.invoke()).longValue();
                            long receivedNanos = pendingEvent.receivedNanos;
                            // The difference is in microseconds, so a gap of 2,500,000 ns logs as
                            // 2500. If the monotonic clock reads earlier than the receive time,
                            // the value is logged as "unknown".
                            String receiveToDrawUs = nanos >= receivedNanos ? String.valueOf((nanos - receivedNanos) / 1000) : "unknown";
                            Object createdMs = pendingEvent.serverTime;
                            if (createdMs == null) {
                                createdMs = "unknown";
                            }
                            logger.log("event_hash=" + hash + " server_created_ms=" + createdMs + " native_received_ms=" + pendingEvent.received + " frame_drawn_ms=" + millis + " frame_drawn_mono_ns=" + nanos + " native_receive_to_draw_us=" + receiveToDrawUs);
                        }
                    }
                }
                // Moves past this event's text and its one separator character, to where the next
                // event begins.
                offset = describe.length() + offset + 1;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the original throwable unchanged, including checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
