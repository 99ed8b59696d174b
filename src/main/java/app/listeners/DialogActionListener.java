/*
 * Handles a dialog button tap in one of five modes chosen at construction, ignoring which button
 * was pressed. Mode 0 deletes every history row and reloads the list. Modes 1 to 3 run the target
 * as a task, and any other mode opens the ProActivity screen.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quadalor.ProActivity;
import com.quadalor.history.HistoryActivity;

import app.dictation.overlay.DictationTask;

/**
 * Functional type {@link DialogInterface.OnClickListener} — the button
 * taps of a confirmation dialog.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public DialogActionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private final int mode;
    private final Object target;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                HistoryActivity self = ((HistoryActivity) target);
                // A null where clause and null arguments delete all rows of the history table
                // before the list is reloaded.
                self.repository.getWritableDatabase().delete("history", null, null);
                self.reloadHistory();
                break;
            case 1:
                ((java.lang.Runnable) target).run();
                break;
            case 2:
                ((Runnable) target).run();
                break;
            case 3:
                ((DictationTask) target).run();
                break;
            default:
                final Activity dialogActivity = (Activity) target;
                final Intent proIntent = new Intent(dialogActivity, ProActivity.class);
                if (!(dialogActivity instanceof Activity)) proIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogActivity.startActivity(proIntent);
        }
    }
}
