package app.overlay2;

// The owner of a DragTouchLayout's window.
public interface DragCallback {
}
