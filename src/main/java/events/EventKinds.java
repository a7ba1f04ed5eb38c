package events;

public abstract class EventKinds {
    /** The events that report a state, as opposed to a control action of the user. */
    public static boolean isEventKindState(String type) {
        switch (type) {
            case "onOverlayMinimized":
            case "onOverlayPermissionChanged":
            case "onOverlayRemoved":
                return true;
            default:
                return false;
        }
    }
}
