package speech.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.dictation.DictationHelper;
import com.quadalor.engine.WhisperEngine;

import java.io.File;

/** Creates the app's recognition sessions and holds the one preferences file that every part of the app reads. */
public final class AudioFactory {
    private AudioFactory() {}

    /**
     * Dictation sessions in progress (keyboard and bubble); callers change it under the class lock.
     */
    public static int activeCount = 0;

    /** The app's one settings file, {@code <package>_preferences}. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The model file (whisper) or directory (sherpa) is on disk. */
    public static boolean isModelReady(File model) {
        // exists() is true for files and directories alike, so one check covers both model kinds.
        return model != null && model.exists();
    }

    /**
     * A recognition session for a model: a directory is a sherpa model (channel 3), a file a whisper model (channels 1
     * and 2). The companion file of channel-1 models may be null; multilingual is false for an English-only model.
     * Returns null when the model is not on disk. The model itself is loaded when the first audio arrives.
     */
    public static AudioStream createEngine(Context context, File model, File companion, boolean multilingual) {
        if (!isModelReady(model)) {
            return null;
        }
        // The engine is chosen by the model's form on disk: a directory always gets
        // DictationHelper with channel 3.
        TranscriptionEngine engine = model.isDirectory() ? new DictationHelper(3) : new WhisperEngine();
        // The session starts its worker thread at once; the model is loaded only when the first
        // audio arrives.
        return new AudioStream(engine, model, companion, multilingual);
    }
}
