/*
 * Rebuilds a bottom sheet's option list each time the search text changes. Items whose label
 * contains the query are passed to UiHelper.populateOptions in their original order. Selections go
 * through a DialogSelectionListener that maps each filtered row back to its original index.
 */
package app.ui;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.util.UiHelper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

public final class SearchTextWatcher implements TextWatcher {
    public final ArrayList<TextItem> items;
    public final Context context;
    public final LinearLayout container;
    public final IndexCallback listener;
    public final BottomSheetDialog dialog;
    /**
     * Original index of the currently chosen item; it is highlighted again after each refilter.
     */
    public final int selectedIndex;

    public SearchTextWatcher(final ArrayList items, final Context context, final LinearLayout container, final IndexCallback listener, final BottomSheetDialog dialog, final int selectedIndex) {
        this.items = (ArrayList<TextItem>) items;
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.dialog = dialog;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        // The query and the labels are lowercased with the same default locale so matching ignores
        // case; trimming means a query of only spaces shows every item.
        final String query = editable.toString().trim().toLowerCase(Locale.getDefault());
        final ArrayList matches = new ArrayList();
        final ArrayList<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); ++i) {
            // Example: labels Apple, Banana and Grape with query "ap" give matches Apple and Grape
            // and indices [0, 2]; tapping filtered row 1 reports index 2.
            if (query.isEmpty() || this.items.get(i).label.toLowerCase(Locale.getDefault()).contains(query)) {
                matches.add(this.items.get(i));
                indices.add(i);
            }
        }
        // A new mapping listener is built for every change because the index list differs each
        // time.
        final DialogSelectionListener dialogSelectionListener = new DialogSelectionListener(this.listener, indices, this.dialog);
        UiHelper.populateOptions(this.context, this.container, matches, -1, (IndexCallback)dialogSelectionListener);
        // Child j is taken as the row for indices[j], so the old selection is marked only if it
        // survived the filter.
        for (int j = 0; j < indices.size(); ++j) {
            if (indices.get(j) == this.selectedIndex) {
                UiHelper.highlightSelected(this.container.getChildAt(j));
            }
        }
    }

    /**
     * Only the final text is used, so the two per-keystroke hooks stay empty.
     */
    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
    }
}
