package callbacks;

import recorder.TranscriptionListener;
import speech.transcript.TranscriptionResult;

/** A session listener that ignores every event; set on a session that is being dropped. */
public final class NoOpCallback implements TranscriptionListener {
    public final int kind;

    public NoOpCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void reportStatus(String status) {
    }

    /**
     * Results that still arrive for the dropped session end here.
     */
    @Override
    public void onTranscriptionResult(TranscriptionResult result) {
    }
}
