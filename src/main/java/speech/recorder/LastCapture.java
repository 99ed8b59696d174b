package speech.recorder;

/**
 * The audio most recently captured or handed to the engine: the whole one-shot capture (AudioRecorder) or the chunk
 * being transcribed (the AudioStream worker). Writers hold the class lock.
 */
public final class LastCapture {
    /**
     * Not volatile: writers set it under the class lock, and readers use get(), which takes the
     * same lock and so sees the latest value.
     */
    public static byte[] latestChunk;

    private LastCapture() {}

    public static synchronized byte[] get() {
        return latestChunk;
    }
}
