package speech.transcript;

/** One transcribed chunk as the engine returns it to the session's listener. */
public final class TranscriptionResult {
    public final String text;
    /** 1 = translate, 2 = transcribe (AudioStream.setMode). */
    public final int action;
    /**
     * AudioStream reports "Transcription failed..." for such a result and still passes it on.
     */
    public final boolean failed;
    /** The language the engine heard, e.g. "en"; empty when the engine does not tell. */
    public final String language;

    public TranscriptionResult(String text, int action, boolean failed, String language) {
        this.text = text;
        this.action = action;
        this.failed = failed;
        // Neither text nor language may be null: StreamStateListener calls trim() and isEmpty() on
        // them.
        this.language = language;
    }
}
