package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.quadalor.SettingsActivity;

import androidx.appcompat.widget.PopupMenu;

/**
 * Functional type {@link View.OnLongClickListener} — the popup menu of a
 * history entry, or copying the version text.
 */
public final class LongClickListener implements View.OnLongClickListener {

    public LongClickListener(Object target, int kind, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    private final int kind;
    private final Object target;
    private final Object data;

    @Override
    public boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                HistoryAdapter self0 = ((HistoryAdapter) target);

                PopupMenu popupMenu = new PopupMenu(self0.activity, v);
                Menu menu = popupMenu.getMenu();
                menu.add(0, 1, 0, 2131886260);
                menu.add(0, 2, 1, 2131886250);
                popupMenu.setOnMenuItemClickListener(new ChoiceListener(self0, 0, ((HistoryEntry) (data))));
                // The popup is shown only if it is not already showing.
                        // Showing without an anchor view is rejected, as the framework's
                        // MenuPopupHelper also does.
                popupMenu.show();

                // Returning true consumes the long press, so no click follows it.
                return true;
            default:
                Context ctx = ((SettingsActivity) target);
                String versionName = (String) data;
                ClipboardManager clipboard =
                        (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("version", versionName));
                Toast.makeText(ctx, 2131886249, Toast.LENGTH_SHORT).show();
                return true;
        }
    }
}
