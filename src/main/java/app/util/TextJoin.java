package app.util;

public abstract class TextJoin {
    public static String join(String first, String second) {
        return first + second;
    }
}
