package app.listeners;

import androidx.activity.OnBackPressedCallback;

import com.quadalor.DownloadActivity;
import com.quadalor.MainActivity;

import speech.recorder.AudioRecorder;

/**
 * The back button of the app's screens; the kind picked at construction decides what it does (1: the first-run wizard,
 * 2: the dictation screen).
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final Object target;
    public final int kind;

    public BackPressCallback(Object target, int kind) {
        // Enabled from the start, so this callback takes every back press while it is registered.
        super(true);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 1: {
                DownloadActivity activity = (DownloadActivity) target;
                // Back goes to the previous step where the Previous button is shown; on the first step, and for a
                // returning user (who entered on the model step), it leaves the wizard.
                if (activity.wizardStep > 0 && !activity.onboardingDone) {
                    activity.showWizardStep(activity.wizardStep - 1);
                } else {
                    activity.finish();
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                // Back ends a running recording (its text still comes); otherwise it leaves the screen.
                AudioRecorder recorder = activity.triggerController;
                // Stopping rather than finishing keeps the screen open, so the recognised text can
                // still arrive.
                if (recorder != null && recorder.recording.get()) {
                    recorder.stopRecording();
                } else {
                    activity.finish();
                }
                return;
            }
            // Any other kind swallows the press: the callback stays enabled and nothing happens.
            default:
                return;
        }
    }
}
