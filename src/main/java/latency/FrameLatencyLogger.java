package latency;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import app.overlay2.CurrentTimeMillis;
import app.overlay2.NanoTime;
import app.overlay2.PendingEvent;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The hashes of the events already seen and the receive times of those not yet drawn, keyed by
 * hash, with the clocks and the log line writer that the draw timing uses.
 */
public final class FrameLatencyLogger {
    public final Function1<String, Unit> logger;
    public final LinkedHashMap<String, PendingEvent> pending = new LinkedHashMap<>();
    public final LinkedHashSet<String> seenHashes = new LinkedHashSet<>();
    public final Function0 wallClock = CurrentTimeMillis.INSTANCE;
    public final Function0 monoClock = NanoTime.INSTANCE;

    public FrameLatencyLogger(Function1<String, Unit> logger) {
        this.logger = logger;
    }

    public final void log(String line) {
        this.logger.invoke(line);
    }
}
