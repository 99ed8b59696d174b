package app.export;

/**
 * The history export formats, passed around as ids: 1 plain text, 2 Markdown, 3 JSON (0 is none).
 */
public final class ExportFormat {
    public static final int TXT = 1;
    public static final int MD = 2;
    public static final int JSON = 3;

    private ExportFormat() {}

    /** The position of a format in TXT, MD, JSON. */
    public static int ordinal(int format) {
        // 0, meaning no format chosen, has no position, so it throws instead of returning -1.
        if (format == 0) {
            throw new NullPointerException("no export format");
        }
        // For example, MD (2) gives 1.
        return format - 1;
    }
}
