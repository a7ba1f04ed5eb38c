package app.text;

public abstract class OverlayText {
    /** Drops every control character, line breaks included. */
    public static String stripControlChars(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /** Keeps at most 60 characters and ends with "…" when it cut or the text was cut before. */
    public static String truncate(String text, boolean truncated) {
        if (text.length() > 60) {
            return text.substring(0, 60) + "…";
        }
        return truncated ? text + "…" : text;
    }
}
