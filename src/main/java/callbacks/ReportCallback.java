package callbacks;

import android.content.Context;

import app.language.AppUtils;
import app.language.ChangeCallback;

/**
 * Receives the outcome of sending the crash report (kind 2): a report the server took is discarded, a failed one stays
 * for the next prompt; then the screen's callback is told.
 */
public final class ReportCallback implements ChangeCallback {
    public final Context context;
    public final int kind;
    public final ChangeCallback target;

    public ReportCallback(Context context, int kind, ChangeCallback target) {
        this.context = context;
        this.kind = kind;
        this.target = target;
    }

    @Override // app.language.ChangeCallback
    public final void onChanged(boolean ok) {
        if (ok) {
            AppUtils.discardCrashReport(context);
        }
        // The screen hears the outcome either way, after a taken report has been discarded.
        target.onChanged(ok);
    }
}
