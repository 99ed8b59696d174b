package speech.recorder;

import app.model.ModelOptions;
import speech.transcript.TranscriptionResult;

import java.io.File;
import java.io.IOException;

/** A speech engine behind an AudioStream: whisper.cpp (WhisperEngine) or sherpa-onnx (DictationHelper). */
public interface TranscriptionEngine {
    /**
     * AudioStream loads the model when this is false, before it transcribes a chunk.
     */
    boolean isReady();

    /**
     * Loads the model: a model file (whisper) or directory (sherpa), and the companion file of channel-1 models or
     * null. Returns false or throws when it cannot be loaded.
     */
    boolean initModel(ModelOptions options, File model, File companion) throws IOException;

    /**
     * Transcribes 16 kHz mono 16-bit little-endian PCM; action 1 translates to English, 2 transcribes; language is a
     * language token (LanguageEntry.languageId) or -1 to detect it.
     */
    TranscriptionResult transcribe(byte[] pcm, int action, int language);

    /** Stops a transcription that is running on another thread. */
    default void cancel() {
    }

    /**
     * AudioStream calls this after cancel() and after interrupting its worker, so no transcription
     * should be running.
     */
    void release();
}
