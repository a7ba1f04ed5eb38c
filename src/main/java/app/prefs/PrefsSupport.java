package app.prefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrefsSupport {
    private static final Pattern mobilePattern = Pattern.compile("(?<!\\d)(1\\d{2})\\d{4}(\\d{4})(?!\\d)");
    private static final Pattern emailPattern = Pattern.compile("([A-Za-z0-9])[A-Za-z0-9._%+-]*(@[A-Za-z0-9.-]+\\.[A-Za-z]{2,})");

    /**
     * Masks personal data the overlay must not show: an 11-digit mobile number starting with 1
     * keeps its first 3 and last 4 digits, and an e-mail address keeps the first character of its
     * local part and its domain.
     */
    public static String redactSensitive(String text) {
        String masked = mobilePattern.matcher(text).replaceAll("$1****$2");
        Matcher email = emailPattern.matcher(masked);
        return email.replaceAll("$1***$2");
    }
}
