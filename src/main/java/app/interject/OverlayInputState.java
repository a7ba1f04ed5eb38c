package app.interject;

/** The interjection input window's draft, counter, status line and the send in progress. */
public final class OverlayInputState {
    public String draft = "";
    public String counterText = "0/100";
    public boolean sending;
    public String status = "";
    public long sequence;
    // Unique per window, so request ids from two windows never collide.
    public final String idPrefix = "interject_" + Long.toString(System.nanoTime(), 36);
    public String pendingId;
}
