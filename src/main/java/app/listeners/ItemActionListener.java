/*
 * Runs an accessibility action on one history row: kind 0 copies the entry text, 1 shares it, and
 * any other kind deletes the entry from the database and reloads the list. Each action looks up
 * the entry through the adapter at perform time. A holder that no longer maps to an entry does
 * nothing and returns false, telling the framework that the action was not handled.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.quadalor.history.HistoryActivity;

/**
 * Functional type {@link AccessibilityViewCommand} — the actions on one history entry:
 * copy its text, share it, or delete it. Each returns whether the entry
 * was found.
 */
public final class ItemActionListener implements AccessibilityViewCommand {

    public ItemActionListener(HistoryAdapter holder, HistoryViewHolder item, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.item = item;
    }

    private final int kind;
    private final HistoryAdapter holder;
    private final HistoryViewHolder item;

    @Override
    public final boolean perform(View v, AccessibilityViewCommand.CommandArguments arguments){
        switch (kind) {
            case 0:
                HistoryAdapter self = holder;
                // The entry is resolved when the action is performed, not when the listener is
                // built.
                HistoryEntry localData = self.entryAt(item);

                if (localData != null) {
                    String text = localData.text;
                    Context ctx = self.activity;
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("transcription", text));
                    Toast.makeText(ctx, 2131886249, Toast.LENGTH_SHORT).show();
                }

                return localData != null;
            case 1:
                HistoryAdapter self2 = holder;
                final HistoryEntry localData2 = self2.entryAt(item);

                if (localData2 != null) {
                    HistoryActivity.shareText(self2.activity, localData2.text);
                }

                return localData2 != null;
            default:
                HistoryAdapter self3 = holder;
                final HistoryEntry localData3 = self3.entryAt(item);

                if (localData3 != null) {
                    HistoryActivity activity2 = self3.activity;
                    // Deletes only the row whose id equals the entry's id, passed as a bound
                    // string argument.
                    activity2.repository.getWritableDatabase().delete("history", "id = ?", new String[]{String.valueOf(localData3.id)});
                    activity2.reloadHistory();
                }

                // true only when an entry was found and deleted, false otherwise.
                return localData3 != null;
        }
    }
}
