package app.listeners;

/**
 * One row of the dictation history.
 */
public final class HistoryEntry {
    public final long id;
    public final String text;
    /** When it was saved, in milliseconds since the epoch. */
    public final long createdAt;
    /**
     * lang and model can be null, since their columns allow it.
     */
    public final String lang;
    public final String model;
    public final long durationMs;

    public HistoryEntry(long id, String text, long createdAt, String lang, String model, long durationMs) {
        this.id = id;
        this.text = text;
        this.createdAt = createdAt;
        this.lang = lang;
        this.model = model;
        this.durationMs = durationMs;
    }
}
