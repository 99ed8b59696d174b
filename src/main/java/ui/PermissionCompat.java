package ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quadalor.R;

import app.listeners.DialogActionListener;

/** The dialog that tells the user a feature needs Pro, with a way to the Pro screen. */
public final class PermissionCompat {
    private PermissionCompat() {}

    /** Shows {@code message} with "Get Pro" (opens the Pro screen) and Cancel; returns the shown dialog. */
    public static AlertDialog showPermissionDialog(Activity activity, int message) {
        // The dialog is built and shown in one call, so the caller gets a dialog it can dismiss.
        // Cancel has no listener and only closes it.
        return new MaterialAlertDialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.pro_get, new DialogActionListener(4, activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
