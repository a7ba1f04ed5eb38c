/*
 * A DragCallback that holds a kind number and a target object, both fixed at construction.
 */
package callbacks;

import app.overlay2.DragCallback;

public final class ServiceCallback implements DragCallback {
    public final int kind;
    public final Object target;

    public ServiceCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
