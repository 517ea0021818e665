package app.text;

public final class StringUtils {
    // Ends a toString() text: the last value, then the closing bracket.
    public static String appendClosing(StringBuilder sb, Object value, String closing) {
        return sb.append(value).append(closing).toString();
    }
}
