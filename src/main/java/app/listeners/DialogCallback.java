package app.listeners;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.ui.IndexCallback;

/**
 * Mode 1: a row of an options sheet was chosen; hands its index on and closes the sheet.
 */
public final class DialogCallback implements IndexCallback {
    public final IndexCallback delegate;
    public final int mode;
    public final BottomSheetDialog dialog;

    public DialogCallback(IndexCallback delegate, int mode, BottomSheetDialog dialog) {
        this.delegate = delegate;
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(int index) {
        // The choice is applied before the sheet closes; the mode is kept but never read here.
        this.delegate.onItemSelected(index);
        this.dialog.dismiss();
    }
}
