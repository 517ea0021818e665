package app.update;

/**
 * A value with one encoded field, format (FormatCodec).
 */
public final class FormatInfo {
    public final String format;

    public FormatInfo(String format) {
        this.format = format;
    }
}
