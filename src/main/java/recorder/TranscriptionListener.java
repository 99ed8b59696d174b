package recorder;

import speech.recorder.StatusListener;
import speech.transcript.TranscriptionResult;

/**
 * Listener of a recognition session (AudioStream.listener): its status texts and each transcribed chunk, both on the
 * session's worker thread.
 */
public interface TranscriptionListener extends StatusListener {
    /**
     * Also called for a failed chunk, right after "Transcription failed...".
     */
    void onTranscriptionResult(TranscriptionResult result);
}
