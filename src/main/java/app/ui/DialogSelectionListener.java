/*
 * Wraps an index callback for a filtered option list: it turns a filtered row position into the
 * item's original index and closes the bottom sheet.
 */
package app.ui;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

public final class DialogSelectionListener implements IndexCallback {
    public final IndexCallback delegate;
    public final ArrayList<Integer> filteredIndices;
    public final BottomSheetDialog dialog;

    public DialogSelectionListener(final IndexCallback indexCallback, final ArrayList filteredIndices, final BottomSheetDialog dialog) {
        this.delegate = indexCallback;
        // Entry k holds the original index of the k-th visible row.
        this.filteredIndices = (ArrayList<Integer>) filteredIndices;
        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(final int position) {
        // Maps the position in the filtered list back to the original index
        this.delegate.onItemSelected((int) this.filteredIndices.get(position));
        // Dismissed after the delegate runs, so the delegate sees the choice while the dialog is
        // still open.
        this.dialog.dismiss();
    }
}
