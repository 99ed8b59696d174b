package app.listeners;

import app.export.ExportFormat;

/**
 * The MIME type of each history export format id (1 plain text, 2 Markdown, 3 JSON): the type the document picker
 * creates the file with and the type the file is shared as.
 */
public final class ExportFormats {
    private static final String[] MIME_TYPES = {"text/plain", "text/markdown", "application/json"};

    private ExportFormats() {}

    public static String mimeType(int format) {
        // The array order must follow ExportFormat.ordinal, which maps each format id to its
        // index.
        return MIME_TYPES[ExportFormat.ordinal(format)];
    }
}
