/*
 * Ends a running capture on audio focus loss by clearing the recorder's recording flag, which its
 * read loops check on each pass.
 */
package speech.recorder;

import android.media.AudioManager;
import android.util.Log;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioRecorder recorder;

    public AudioFocusListener(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioRecorder recorder = this.recorder;
        // Permanent (-1) or transient (-2) loss; a ducking request keeps recording.
        if (focusChange == -1 || focusChange == -2) {
            Log.i("Recorder", "audio focus lost (" + focusChange + ") — finishing the capture");
            recorder.recording.set(false);
        }
    }
}
