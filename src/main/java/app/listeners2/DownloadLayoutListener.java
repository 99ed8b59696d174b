package app.listeners2;

import android.view.ViewTreeObserver;

import com.quadalor.DownloadActivity;

/**
 * Layout changes are tracked only on wizard step 3, where the keyboard state is refreshed after
 * each global layout pass.
 */
public final class DownloadLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DownloadActivity activity;

    public DownloadLayoutListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        DownloadActivity downloadActivity = this.activity;
        if (downloadActivity.wizardStep == 3) {
            downloadActivity.updateKeyboardState();
        }
    }
}
