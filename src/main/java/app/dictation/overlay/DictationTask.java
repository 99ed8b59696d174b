package app.dictation.overlay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.quadalor.WhisperRecognitionService;
import com.quadalor.overlay.DictationOverlayService;

import speech.recorder.AudioFactory;

/**
 * Kind 0: the dictation bubble's accessibility grant step, run from a screen (target, an Activity) once the user
 * agreed; arg tells whether the bubble's accessibility service is on already. If it is, the bubble is turned on at
 * once; else the grant is marked pending and the system's accessibility settings open, and the screen turns the
 * bubble on when it resumes with the service on (OverlayGuard.resumeOverlayAfterGrant).
 * Kind 3: a recognition pass of the speech recognizer (target, a WhisperRecognitionService) is over (BackgroundTask);
 * arg tells whether the caller got results.
 */
public final class DictationTask implements Runnable {
    private final Object target;
    private final Object arg;
    private final int kind;

    public DictationTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Activity activity = (Activity) target;
                SharedPreferences prefs = AudioFactory.getPreferences(activity);
                // arg must be a Boolean; a null arg throws on unboxing.
                if ((Boolean) arg) {
                    // apply updates the in-memory preferences at once, so the refresh below
                    // already reads the bubble as on.
                    prefs.edit().putBoolean("overlayBubble", true).apply();
                    DictationOverlayService running = DictationOverlayService.instance;
                    // With no running service there is nothing to refresh.
                    if (running != null) running.refreshOverlay();
                } else {
                    // This flag lets the screen finish the step when it resumes from the settings.
                    prefs.edit().putBoolean("overlayGrantPending", true).apply();
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
                break;
            }
            case 3:
                ((WhisperRecognitionService) target).onRecognitionDone((Boolean) arg);
                break;
            default:
                break;
        }
    }
}
