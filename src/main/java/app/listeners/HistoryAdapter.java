package app.listeners;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quadalor.R;
import com.quadalor.history.HistoryActivity;

import app.util.UiHelper;

import java.util.ArrayList;

/**
 * The rows of the history screen, newest first. Each row copies its text with its button; a long press offers share
 * and delete, and the same three actions are offered to accessibility services.
 */
public final class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
    public final HistoryActivity activity;
    /** Refilled in place by the screen after each reload. */
    public final ArrayList<HistoryEntry> entries = new ArrayList<>();

    public HistoryAdapter(HistoryActivity activity) {
        this.activity = activity;
    }

    /** The entry the holder shows now, or null when its row is gone or not yet placed. */
    public HistoryEntry entryAt(HistoryViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        // NO_POSITION (-1), while the row is removed or pending, gives null instead of throwing,
        // as does a position past a just-refilled list.
        return position >= 0 && position < entries.size() ? entries.get(position) : null;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: RecyclerView adds the row to the parent itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        HistoryViewHolder holder = new HistoryViewHolder(row);
        // The actions look the entry up when they run, so one set serves every entry the row shows.
        ViewCompat.addAccessibilityAction(row, activity.getString(R.string.history_copy), new ItemActionListener(this, holder, 0));
        ViewCompat.addAccessibilityAction(row, activity.getString(R.string.history_share), new ItemActionListener(this, holder, 1));
        ViewCompat.addAccessibilityAction(row, activity.getString(R.string.history_delete), new ItemActionListener(this, holder, 2));
        return holder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        HistoryEntry entry = entries.get(position);
        // createdAt is in epoch milliseconds, as DateUtils expects; the format follows the device
        // locale.
        holder.date.setText(DateUtils.formatDateTime(activity, entry.createdAt,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        String label = UiHelper.buildEntryLabel(entry);
        holder.label.setText(label);
        // An empty label is hidden so the row keeps no blank line.
        holder.label.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
        holder.text.setText(entry.text);
        // Set on every bind because a holder is reused for other entries; these listeners keep the
        // entry bound now.
        holder.copy.setOnClickListener(new ActionClickListener(this, 0, entry));
        holder.itemView.setOnLongClickListener(new LongClickListener(this, 0, entry));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
