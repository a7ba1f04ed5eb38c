/*
 * Immutable pair of an event's id and its text, both set once.
 */
package app.model;

public final class EventParam {
    public final String id;
    public final String text;

    public EventParam(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
