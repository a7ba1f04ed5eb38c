package app.overlay2;

// The order picks the colours in LiveControlPanel and StatusIndicatorView.
public enum OverlayConnectionStatus {
    CONNECTING,
    NORMAL,
    ERROR
}
