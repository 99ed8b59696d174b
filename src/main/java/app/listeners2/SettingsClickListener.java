/*
 * Routes clicks on the settings screen to one action chosen by the id given at construction. Ids
 * 0–10 finish the screen, open other screens, intents or dialogs, or set prefs. Any other id
 * builds and shows the feedback dialog, wiring its views to FeedbackSubmitListener for sending and
 * to a TextChangeWatcher that governs the send button.
 */
package app.listeners2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.quadalor.DownloadActivity;
import com.quadalor.ProActivity;
import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.history.HistoryActivity;
import com.quadalor.models.ModelCatalogActivity;
import com.quadalor.overlay.OverlayGuard;

import android.content.DialogInterface;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.listeners.TextChangeWatcher;
import com.google.android.material.snackbar.Snackbar;

// SettingsClickListener - the settings screen's click targets, routed through one
// constructor with a case selector.
public final class SettingsClickListener implements View.OnClickListener {

    private final int            actionId;
    private final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity a, int actionId) {
        this.actionId = actionId;
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        SettingsActivity a = activity;
        switch (actionId) {
            case 0: {
                a.finish();
                break;
            }
            case 1: {
                a.startActivity(new Intent(a, HistoryActivity.class));
                break;
            }
            case 2: {
                OverlayGuard.requestOverlayAccess(a);
                break;
            }
            case 3: {
                // The new row's two fields start empty, and the rows are saved straight after it
                // is added.
                a.addPairRow("", "");
                a.savePairRows();
                break;
            }
            case 4: {
                a.startActivity(new Intent(a, ModelCatalogActivity.class));
                break;
            }
            case 5: {
                a.startActivity(new Intent(a, ProActivity.class));
                break;
            }
            case 6: {
                // Opens the system input method settings by action string, the same intent that
                // SettingsRunnable fires for id 2.
                a.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                break;
            }
            case 7: {
                // Opens a fixed web page in whichever app handles a VIEW intent for that address.
                a.startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://github.com/sample-dev/sample-keyboard")));
                break;
            }
            case 8: {
                // Removing dockCoachDone makes the dock coach tour eligible again, since
                // ServiceTaskRunnable id 5 skips the tour while that flag is true. The download
                // screen is then opened with replay set to true.
                a.prefs
                        .edit()
                        .remove("dockCoachDone")
                        .apply();
                a.startActivity(
                        new Intent(a, DownloadActivity.class).putExtra("replay", true));
                break;
            }
            case 9: {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
                builder.setTitle(2131886639);
                builder.setMessage(2131886314);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                break;
            }
            case 10: {
                // Only the dockEditPending flag is stored here, and the snackbar is anchored on
                // the clicked view.
                a.prefs
                        .edit()
                        .putBoolean("dockEditPending", true)
                        .apply();
                Snackbar.make(v, R.string.dock_edit_restart_recording, Snackbar.LENGTH_LONG).show();
                break;
            }
            default: {
                View dialogView = a.getLayoutInflater().inflate(R.layout.dialog_feedback, null);
                MaterialButtonToggleGroup categoryToggle =
                        dialogView.findViewById(R.id.feedbackCategory);
                // Bug starts checked, which matches the fallback that FeedbackSubmitListener uses
                // for unknown category ids.
                categoryToggle.check(R.id.keyBug);

                EditText messageField =
                        dialogView.findViewById(R.id.feedbackMessage);
                EditText contactField =
                        dialogView.findViewById(R.id.feedbackContact);
                MaterialCheckBox diagnosticsBox =
                        dialogView.findViewById(R.id.feedbackDiagnostics);

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
                builder.setTitle(R.string.feedback_send_title);
                builder.setView(dialogView);
                // The submit listener holds the dialog's views and reads them only when send is
                // pressed.
                builder.setPositiveButton(
                        R.string.feedback_send,
                        new FeedbackSubmitListener(a, messageField, categoryToggle, contactField, diagnosticsBox));
                builder.setNegativeButton(android.R.string.cancel, null);
                // The send button stays disabled until the message watcher enables it.
                View sendButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
                // AlertDialog buttons exist only after show, which is why the dialog is shown
                // before the send button is fetched and disabled.
                sendButton.setEnabled(false);
                // The watcher is added after disabling, so only a later change to the message text
                // can turn the button back on.
                messageField.addTextChangedListener(
                        new TextChangeWatcher(sendButton, 2));
                break;
            }
        }
    }
}
