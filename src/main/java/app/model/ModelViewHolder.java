/*
 * Looks up the child views of one model row once per holder, so binding can set text, colors,
 * visibility and click listeners without repeated lookups.
 */
package app.model;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quadalor.R;

import androidx.recyclerview.widget.RecyclerView;

/** ViewHolder for a model row. */
public final class ModelViewHolder extends RecyclerView.ViewHolder {

    /** Root card. */
    public final MaterialCardView cardView;
    public final View backgroundView;
    public final TextView nameView;
    public final TextView detailsView;
    public final Chip statusChip;
    /**
     * The adapter makes this visible only for a downloading row.
     */
    public final View progressContainer;
    public final LinearProgressIndicator progressBar;
    public final TextView progressText;
    public final ImageButton cancelButton;
    /**
     * The download, select and remove buttons are hidden during a download. Otherwise the adapter
     * shows each one according to the row state.
     */
    public final ImageButton downloadButton;
    public final MaterialButton selectButton;
    public final ImageButton removeButton;

    public ModelViewHolder(View view) {
        super(view);
        // The inflated row's root must itself be a MaterialCardView, or this cast fails.
        cardView = (MaterialCardView) view;
        // Each lookup returns null if the layout lacks that id, and binding would then fail when
        // it touches the field.
        backgroundView = view.findViewById(R.id.model_item_background);
        nameView = view.findViewById(R.id.model_item_name);
        detailsView = view.findViewById(R.id.model_item_subtitle);
        statusChip = view.findViewById(R.id.model_item_selected_chip);
        progressContainer = view.findViewById(R.id.model_item_progress_container);
        progressBar = view.findViewById(R.id.model_item_progress);
        progressText = view.findViewById(R.id.model_item_progress_text);
        cancelButton = view.findViewById(R.id.model_item_cancel_button);
        downloadButton = view.findViewById(R.id.model_item_download_button);
        selectButton = view.findViewById(R.id.model_item_select_button);
        removeButton = view.findViewById(R.id.model_item_remove_button);
    }
}
