package app.listeners;

import androidx.activity.OnBackPressedCallback;

import com.quadalor.DownloadActivity;

/** The back button of the app's screens; the kind picked at construction decides what it does (1: the first-run wizard). */
public final class BackPressCallback extends OnBackPressedCallback {
    public final Object target;
    public final int kind;

    public BackPressCallback(Object target, int kind) {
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
            default:
                return;
        }
    }
}
