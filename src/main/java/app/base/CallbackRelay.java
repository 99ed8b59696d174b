package app.base;

import com.quadalor.R;
import com.quadalor.WhisperRecognizeActivity;

import app.listeners.MainThreadTask;
import app.ui.SpeechState;
import recorder.TranscriptionListener;
import speech.recorder.TextSplitter;
import speech.transcript.TranscriptionResult;

/**
 * Hands what a recognition session reports on its worker thread to a screen on the main thread. Kind 11 is the
 * recognize sheet's session (WhisperRecognizeActivity): the chunks are joined into one text, shown through
 * MainThreadTask 17 once a recording is transcribed; a recording without speech and a model that cannot be loaded
 * show as its status.
 */
public final class CallbackRelay implements TranscriptionListener {
    public final int kind;
    public final Object target;
    /** The text of the sheet so far: every chunk heard since the sheet opened. Worker thread only. */
    private final StringBuilder transcript = new StringBuilder();
    /** Some text came from the recording being transcribed. Worker thread only. */
    private boolean heard;

    public CallbackRelay(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onTranscriptionResult(TranscriptionResult result) {
        // Failed results and chunks that normalize to nothing add no text and leave heard unset.
        String chunk = TextSplitter.normalize(result.text);
        if (result.failed || chunk.isEmpty()) {
            return;
        }
        // A space goes in only where TextSplitter says the join needs one, so chunks are not run
        // together.
        if (TextSplitter.needsSpace(transcript, chunk)) {
            transcript.append(' ');
        }
        transcript.append(chunk);
        heard = true;
    }

    @Override
    public void reportStatus(String status) {
        // This cast only holds for kind 11, whose target is the recognize sheet.
        WhisperRecognizeActivity activity = (WhisperRecognizeActivity) target;
        // All other statuses are ignored.
        if (status.startsWith("Model initialization failed")) {
            activity.runOnUiThread(() -> activity.setStatus(R.string.model_load_failed));
        } else if (status.equals("Processing done...!")) {
            // the recording is transcribed
            if (heard) {
                // toString copies the text on the worker thread, so later chunks do not change
                // what the main thread shows.
                activity.runOnUiThread(new MainThreadTask(this, 17, transcript.toString()));
            } else {
                activity.runOnUiThread(() -> {
                    activity.setStatus(R.string.recognize_no_speech);
                    activity.signalView.setSignalState(SpeechState.READY);
                });
            }
            // Only the flag is reset; the transcript keeps growing, so a silent recording is
            // reported even after earlier text.
            heard = false;
        }
    }
}
