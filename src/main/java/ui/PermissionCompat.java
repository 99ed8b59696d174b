package ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.listeners.DialogActionListener;

/** The dialog that tells why something needs Pro, with a button that opens the Pro screen. */
public final class PermissionCompat {
    private PermissionCompat() {}

    /** Shows the message with "Get Pro" (DialogActionListener's default kind opens ProActivity) and Cancel. */
    public static AlertDialog showPermissionDialog(Activity activity, int message) {
        return new MaterialAlertDialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(com.quadalor.R.string.settings_get_pro, new DialogActionListener(4, activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
