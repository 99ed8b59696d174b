/*
 * Routes MainActivity's clicks by the action number fixed at construction. It opens history and
 * settings and toggles recording. It builds option dialogs for picking a model or a language, and
 * those picks come back through MainActivityCallback. It also copies, speaks, shares or clears the
 * text in inputField. The model and language dialogs are rebuilt on every click from
 * previousModels, languages and the saved language preference.
 */
package app.listeners2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.quadalor.MainActivity;
import com.quadalor.SettingsActivity;
import com.quadalor.history.HistoryActivity;

import java.util.ArrayList;

import app.util.UiHelper;
import app.model.ModelInfo;
import speech.recorder.AudioRecorder;
import app.ui.TextItem;

public final class MainActivityClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                int zero = MainActivity.DEFAULT_ZERO;
                mainActivity.startActivity(new Intent(mainActivity, HistoryActivity.class));
                break;
            }
            case 1: {
                int zero = MainActivity.DEFAULT_ZERO;
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                break;
            }
            case 2: {
                MainActivity host = this.activity;
                // Does nothing when the record button is disabled or previousModels is null.
                if (host.recordButton.isEnabled() && host.previousModels != null) {
                    ArrayList items = new ArrayList();
                    // selected stays 0 when the current model is not in the list; if several
                    // entries match, the last one wins.
                    int selected = 0;
                    for (int index = 0; index < host.previousModels.size(); index++) {
                        ModelInfo modelInfo = (ModelInfo) host.previousModels.get(index);
                        // English-only models show a fixed label; the rest show a plural string
                        // counted by languageCount.
                        items.add(new TextItem(modelInfo.resolveTitle(host), modelInfo.englishOnly ? host.getString(2131886137) : host.getResources().getQuantityString(2131820544, modelInfo.languageCount, Integer.valueOf(modelInfo.languageCount))));
                        if (modelInfo.name.equals(host.selectedModel.name)) {
                            selected = index;
                        }
                    }
                    // MainActivityCallback in mode 0 applies the picked model.
                    // MainActivityRunnable in mode 2 backs the extra button and opens the model
                    // catalog.
                    UiHelper.showOptionsDialog(host, host.getString(2131886688), items, selected, false, new MainActivityCallback(host, 0), host.getString(2131886686), new MainActivityRunnable(host, 2));
                }
                break;
            }
            case 3: {
                MainActivity host = this.activity;
                if (host.languageRow.isEnabled()) {
                    ArrayList items = new ArrayList();
                    // The saved code defaults to "auto" and is matched against each pair's first
                    // item to preselect a row. With no match the first row is preselected.
                    String string = host.prefs.getString("language", "auto");
                    int selected = 0;
                    for (int index = 0; index < host.languages.size(); index++) {
                        items.add(new TextItem((String) ((Pair) host.languages.get(index)).second, null));
                        if (((String) ((Pair) host.languages.get(index)).first).equals(string)) {
                            selected = index;
                        }
                    }
                    // MainActivityCallback with mode 2 takes its language branch; this dialog gets
                    // no extra button or action.
                    UiHelper.showOptionsDialog(host, host.getString(2131886687), items, selected, true, new MainActivityCallback(host, 2), null, null);
                }
                break;
            }
            case 4: {
                int zero = MainActivity.DEFAULT_ZERO;
                AudioRecorder audioRecorder = mainActivity.triggerController;
                // A tap while recording calls awaitFinished on the recorder; otherwise a new
                // recording starts.
                if (audioRecorder != null && audioRecorder.recording.get()) {
                    mainActivity.triggerController.awaitFinished();
                } else {
                    mainActivity.startRecording();
                }
                break;
            }
            case 5:
                mainActivity.inputField.setCursorVisible(true);
                break;
            case 6: {
                // The copied text is trimmed, unlike speak and share, which pass the text as
                // typed.
                String text = mainActivity.inputField.getText().toString().trim();
                ((ClipboardManager) mainActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(mainActivity.getString(2131886382), text));
                break;
            }
            case 7:
                mainActivity.speak(mainActivity.inputField.getText().toString());
                break;
            case 8: {
                int zero = MainActivity.DEFAULT_ZERO;
                // Sends the raw text as a plain-text share intent through the system chooser.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", mainActivity.inputField.getText().toString());
                mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(2131886335)));
                break;
            }
            case 9:
                // Clears the field and lastSavedText together, then moves the UI to state 1.
                mainActivity.inputField.setText("");
                mainActivity.lastSavedText = "";
                mainActivity.setUiState(1);
                break;
            case 10:
                // Does the same as action 9.
                mainActivity.inputField.setText("");
                mainActivity.lastSavedText = "";
                mainActivity.setUiState(1);
                break;
            default:
                // Explains why the translate switch is greyed out when it is tapped.
                if (!this.activity.translateSwitch.isEnabled()) {
                    Toast.makeText(this.activity, 2131886695, 0).show();
                }
                break;
        }
    }
}
