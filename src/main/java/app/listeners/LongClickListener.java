package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.quadalor.SettingsActivity;

import app.util.AnchoredPopupMenu;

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

                AnchoredPopupMenu popupMenu = new AnchoredPopupMenu(self0.activity, v);
                l.l_2 menu = (l.l_2) popupMenu.menu;
                menu.add(0, 1, 0, 2131886260);
                menu.add(0, 2, 1, 2131886250);
                popupMenu.itemClickListener = new ChoiceListener(self0, 0, ((HistoryEntry) (data)));
                l.v_2 popupHelper = (l.v_2) popupMenu.popupHelper;
                // The popup is shown only if it is not already showing.
                if (!popupHelper.b()) {
                    if (popupHelper.f == null) {
                        // Showing without an anchor view is rejected, as the framework's
                        // MenuPopupHelper also does.
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    }
                    popupHelper.d(0, 0, false, false);
                }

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
