package app.dictation.overlay;

import com.quadalor.MainActivity;
import com.quadalor.WhisperInputMethodService;

/**
 * Shows a microphone level on the signal view of the dictation screen (kind 1) or of the keyboard (kind 2); posted to
 * the main thread from the recorder's level callback.
 */
public final class AudioLevelUpdate implements Runnable {
    public final Object host;
    public final float level;
    public final int kind;

    public AudioLevelUpdate(Object host, float level, int kind) {
        this.host = host;
        this.level = level;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 1 is taken as the keyboard; the host must match the kind or the cast
        // throws.
        if (kind == 1) {
            ((MainActivity) host).signalView.setInputLevel(level);
        } else {
            ((WhisperInputMethodService) host).signalView.setInputLevel(level);
        }
    }
}
