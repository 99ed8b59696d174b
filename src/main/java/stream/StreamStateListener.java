package stream;

import com.quadalor.WhisperInputMethodService;

import app.listeners.MainThreadTask;
import app.util.CallbackHolder;
import recorder.TranscriptionListener;
import speech.recorder.AudioStream;
import speech.transcript.TranscriptionResult;

/**
 * The keyboard's listener of its recognition session, called on the session's worker thread: each recognised chunk
 * goes into the field as composing text (MainThreadTask 15, on the main thread), and once the session has
 * transcribed everything ("Processing done...!") the dictation is finished (the service's stopRunnable). Events of a
 * session the keyboard has dropped are ignored.
 */
public final class StreamStateListener implements TranscriptionListener {
    public final WhisperInputMethodService service;
    public final AudioStream stream;

    public StreamStateListener(WhisperInputMethodService service, AudioStream stream) {
        this.service = service;
        this.stream = stream;
    }

    @Override
    public void onTranscriptionResult(TranscriptionResult result) {
        WhisperInputMethodService svc = service;
        // A dropped or replaced session can still deliver late results; only the service's current
        // session gets through.
        if (svc.engine != stream) return;
        // The language the engine heard goes into the history with the text.
        if (!result.language.isEmpty()) svc.detectedLanguage = result.language;
        String text = result.text.trim();
        // Chunks of only whitespace add nothing to the composing text.
        if (!text.isEmpty()) {
            svc.mainHandler.post(new MainThreadTask(new CallbackHolder(svc), 15, text));
        }
    }

    @Override
    public void reportStatus(String status) {
        WhisperInputMethodService svc = service;
        if (svc.engine != stream) return;
        // Only the end of processing matters here; the per-chunk and failure statuses are not
        // acted on.
        if ("Processing done...!".equals(status)) {
            // Posted after the chunks, so the whole text is in the field when the dictation ends.
            svc.mainHandler.post(svc.stopRunnable);
        }
    }
}
