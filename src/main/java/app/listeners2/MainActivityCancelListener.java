/*
 * Treats cancelling a MainActivity dialog, for example with back or an outside tap, like the
 * discard button of CrashReportDialogListener: the stored crash report is dropped through
 * AppUtils.discardCrashReport.
 */
package app.listeners2;

import android.content.DialogInterface;

import com.quadalor.MainActivity;

import app.language.AppUtils;

public final class MainActivityCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainActivityCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int i = MainActivity.DEFAULT_ZERO;
        MainActivity mainActivity = this.activity;
        AppUtils.discardCrashReport(mainActivity);
    }
}
