package app.listeners2;

import com.quadalor.WhisperInputMethodService;

import app.dictation.overlay.AudioLevelUpdate;
import speech.recorder.AudioSink;
import speech.recorder.AudioStream;
import speech.recorder.LevelListener;

// The service's audio callbacks: recorded bytes go to the recognizer, levels are
// posted to the main thread.
public final class RecognitionCallbacks implements LevelListener, AudioSink {

    private final WhisperInputMethodService service;

    public RecognitionCallbacks(WhisperInputMethodService svc) { this.service = svc; }

    @Override
    public void accept(byte[] bytes) {
        // The field is read into a local once, so the null check and the write use the same
        // recognizer.
        AudioStream r = service.engine;
        if (r != null) r.write(bytes);
    }

    @Override
    public void onLevel(float level) {
        // Levels arrive off the main thread, so the UI update is posted to the main handler.
        service.mainHandler.post(new AudioLevelUpdate(service, level, 2));
    }
}
