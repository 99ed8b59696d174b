package speech.recorder;

// receives status text from the recorder
public interface StatusListener {
    /**
     * Called on the recorder's worker thread; status text may be a resource string or a fixed
     * message.
     */
    void reportStatus(String status);
}
