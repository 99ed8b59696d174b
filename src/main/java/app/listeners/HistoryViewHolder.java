package app.listeners;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadalor.R;

/**
 * One row of the history list: when it was said, the model and language, the text, and a copy button.
 */
public final class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView date;
    public final TextView label;
    public final TextView text;
    public final View copy;

    public HistoryViewHolder(View row) {
        super(row);
        // Each id must exist in R.layout.item_history; a missing one leaves the field null and
        // binding fails.
        date = row.findViewById(R.id.historyDate);
        label = row.findViewById(R.id.historyLabel);
        text = row.findViewById(R.id.historyText);
        copy = row.findViewById(R.id.historyCopy);
    }
}
