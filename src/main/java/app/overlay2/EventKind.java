package app.overlay2;

// The order is read by EventKindMap and OverlayEvent.describe().
public enum EventKind {
    ENTER,
    LIKE,
    COMMENT,
    REPLY,
    SEGMENT,
    TIME_REPORT
}
