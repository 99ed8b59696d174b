package app.listeners;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.quadalor.SettingsActivity;
import com.quadalor.history.HistoryActivity;

import app.ui.IndexCallback;

/**
 * A choice from a menu. Mode 0: the long-press menu of a history row, item 1 shares the entry's text and item 2
 * deletes the entry. Mode 5: a microphone choice of the settings screen's picker sheet, stored (pref "audioMode") and
 * shown in the label.
 */
public final class ChoiceListener implements PopupMenu.OnMenuItemClickListener, IndexCallback {

    /**
     * What target and data are depends on the mode: a HistoryAdapter and a HistoryEntry for mode
     * 0, a SettingsActivity and its label TextView for the picker.
     */
    public ChoiceListener(Object target, int mode, Object data) {
        this.mode = mode;
        this.target = target;
        this.data = data;
    }

    private final int mode;
    private final Object target;
    private final Object data;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (mode) {
            case 0:
                HistoryAdapter adapter = (HistoryAdapter) target;
                HistoryEntry entry = (HistoryEntry) data;
                HistoryActivity activity = adapter.activity;
                if (item.getItemId() == 1) {
                    HistoryActivity.shareText(activity, entry.text);
                    return true;
                }
                if (item.getItemId() == 2) {
                    // Only this entry's row goes, then the list is read again.
                    activity.repository.getWritableDatabase().delete("history", "id = ?", new String[]{String.valueOf(entry.id)});
                    activity.reloadHistory();
                    return true;
                }
                // Other item ids are left unconsumed.
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onItemSelected(int index) {
        SettingsActivity settings = (SettingsActivity) target;
        settings.prefs.edit().putInt("audioMode", index).apply();
        ((TextView) data).setText(SettingsActivity.AUDIO_MODE_LABELS[index]);
    }
}
