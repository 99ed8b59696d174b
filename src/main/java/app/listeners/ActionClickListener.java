/*
 * Dispatches a tap to one of seven actions chosen by the kind given at construction, casting the
 * untyped target and data to the types that action expects. Kind 0 copies a history entry's text
 * to the clipboard, 1 dismisses a bottom sheet and then runs a callback, 2 runs a snackbar's
 * action and then dismisses the bar, and 3 asks for microphone permission or opens the keyboard
 * picker. Kind 4 starts an activity, 5 saves a palette and recreates the settings screen, and any
 * other kind shows the audio mode chooser. Kind, target and data must match, or the casts throw
 * ClassCastException.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import com.quadalor.DownloadActivity;
import com.quadalor.SettingsActivity;

import databinding.ActivityDownloadBinding;
import app.listeners2.MainActivityRunnable;
import app.ui.TextItem;
import app.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Functional type {@link View.OnClickListener} — small button taps with
 * data picked up from the view tree or the {@code Context}; see each
 * entry.
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * The parameter order is target, kind, data, not the field order. A wrong pairing of kind and
     * target type shows up only when a tap arrives and a cast fails.
     */
    public ActionClickListener(Object target, int kind, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    private final int kind;             // 0 = copy (the context is the adapter's)
    /**
     * Receiver of the action; its runtime type depends on kind.
     */
    private final Object target;
    private final Object data;

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                HistoryAdapter self0 = ((HistoryAdapter) target);
                final HistoryEntry localData = ((HistoryEntry) (data));

                Context ctx = self0.activity;
                String textToCopy = localData.text;
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("transcription", textToCopy));
                Toast.makeText(ctx, 2131886249, Toast.LENGTH_SHORT).show();

                break;
            // The sheet is dismissed before the callback runs.
            case 1:
                ((BottomSheetDialog) target).dismiss();
                ((MainActivityRunnable) data).run();

                break;
            case 2:
                final Snackbar bar = (Snackbar) target;
                final View.OnClickListener listener = (View.OnClickListener) data;

                // The wrapped listener receives the same view, and the bar is dismissed only after
                // it returns, so if the listener throws, the bar stays up.
                listener.onClick(v);
                bar.dismiss();

                break;
            case 3:
                DownloadActivity self = ((DownloadActivity) target);
                final ActivityDownloadBinding binding = ((ActivityDownloadBinding) data);

                // Without microphone permission the tap only launches the permission request and
                // stops, so reaching the picker needs another tap after permission is granted.
                if (!self.hasMicPermission()) {
                    self.permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                    break;
                }
                // The test field takes focus first. The picker is shown only when the service
                // resolves to an InputMethodManager; otherwise focus is the only visible change.
                binding.testText.requestFocus();
                Object svc = self.getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodManager imm =
                        svc instanceof InputMethodManager ? (InputMethodManager) svc : null;
                if (imm != null) imm.showInputMethodPicker();

                break;
            case 4:
                Intent intent = (Intent) data;

                SettingsActivity self2 = ((SettingsActivity) target);
                // Any exception from starting the intent, such as no matching activity, becomes a
                // long toast instead of leaving onClick.
                try { self2.startActivity(intent); }
                catch (Exception ex) {
                    Toast.makeText(self2, 2131886599, Toast.LENGTH_LONG).show();
                }

                break;
            case 5:
                SettingsActivity self3 = ((SettingsActivity) target);
                // apply() writes asynchronously, and recreate() rebuilds the activity so that it
                // starts again with the new palette value stored.
                self3.prefs.edit().putString("palette", (String) data).apply();
                self3.recreate();

                break;
            default:
                SettingsActivity self4 = ((SettingsActivity) target);

                ArrayList<TextItem> items = new ArrayList<>();
                int[] labels = SettingsActivity.AUDIO_MODE_LABELS;
                // The loop reads exactly four labels, so AUDIO_MODE_LABELS must hold at least four
                // entries or an ArrayIndexOutOfBoundsException is thrown.
                for (int i = 0; i < 4; i++) {
                    String text = self4.getString(labels[i]);
                    items.add(new TextItem(text, null));
                }

                // audioModeIndex() marks the preselected row, and the pick goes to a
                // ChoiceListener of mode 5 that also receives the TextView passed as data.
                UiHelper.showOptionsDialog(
                        self4,
                        self4.getString(2131886631),
                        items,
                        self4.audioModeIndex(),
                        false,
                        new ChoiceListener(self4, 5, (TextView) data),
                        null,
                        null);
                break;
        }
    }
}
