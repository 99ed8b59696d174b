package speech.recorder;

// receives PCM chunks from a continuous capture
public interface AudioSink {
    /**
     * Called on the recorder's worker thread with a whole blob of 16-bit mono PCM at 16 kHz; each
     * call gets its own array.
     */
    void accept(byte[] pcm);
}
