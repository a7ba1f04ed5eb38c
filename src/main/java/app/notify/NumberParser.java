package app.notify;

public abstract class NumberParser {
    /**
     * A Number gives its double value and a String is trimmed and parsed; a string that is no
     * number, and anything else, gives null.
     */
    public static Double parseDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
