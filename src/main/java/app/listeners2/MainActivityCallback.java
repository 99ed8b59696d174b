/*
 * Serves MainActivity as several callbacks at once. It forwards recorded audio bytes to
 * whisperEngine, shows a toast for a boolean change result, posts audio levels to the UI thread,
 * and handles picks from option lists. The mode chosen at construction only affects picks: mode 0
 * switches the active model, and any other mode applies a language choice.
 */
package app.listeners2;

import android.util.Pair;
import android.widget.Toast;

import com.quadalor.MainActivity;

import java.util.ArrayList;

import ui.PermissionCompat;
import app.language.ChangeCallback;
import app.language.LanguageEntry;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.dictation.overlay.AudioLevelUpdate;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioSink;
import speech.recorder.AudioStream;
import speech.recorder.LevelListener;
import app.ui.IndexCallback;

public final class MainActivityCallback implements IndexCallback, ChangeCallback, LevelListener, AudioSink {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // speech.recorder.AudioSink
    public final void accept(byte[] bArr) {
        AudioStream audioStream = this.activity.whisperEngine;
        // Audio arriving after whisperEngine has been released and set to null is dropped.
        if (audioStream != null) {
            audioStream.write(bArr);
        }
    }

    @Override // app.language.ChangeCallback
    public final void onChanged(boolean z) {
        MainActivity mainActivity = this.activity;
        // A false result clears updateDialogShown; a true result leaves it unchanged.
        if (!z) {
            mainActivity.updateDialogShown = false;
        } else {
            int i = MainActivity.DEFAULT_ZERO;
        }
        // No toast appears once the activity is finishing or destroyed, since the result may come
        // back from the background crash report after the screen has gone.
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        Toast.makeText(mainActivity, z ? 2131886241 : 2131886234, 0).show();
    }

    @Override // speech.recorder.LevelListener
    public final void onLevel(float f) {
        int i = MainActivity.DEFAULT_ZERO;
        MainActivity mainActivity = this.activity;
        // Each level is posted to the UI thread as an AudioLevelUpdate instead of being applied
        // here.
        mainActivity.runOnUiThread(new AudioLevelUpdate(mainActivity, f, 1));
    }

    @Override // app.ui.IndexCallback
    public final void onItemSelected(int i) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                ArrayList models = mainActivity.previousModels;
                // Nothing happens for a null previousModels, an index past its end, or a pick of
                // the model that is already selected.
                if (models != null && i < models.size()) {
                    ModelInfo modelInfo = (ModelInfo) mainActivity.previousModels.get(i);
                    if (!modelInfo.name.equals(mainActivity.selectedModel.name)) {
                        AudioRecorder audioRecorder = mainActivity.triggerController;
                        // The model may change only when the recorder is not recording and
                        // whisperEngine is absent or idle. Otherwise control falls through to the
                        // toast below and nothing changes.
                        if (audioRecorder == null || !audioRecorder.recording.get()) {
                            AudioStream audioStream = mainActivity.whisperEngine;
                            if (audioStream == null || !audioStream.isBusy()) {
                                // If ModelDownloadManager refuses the selection, a dialog is shown
                                // and selectedModel keeps its old value.
                                if (!ModelDownloadManager.getInstance(mainActivity).selectModel(modelInfo.name)) {
                                    PermissionCompat.showPermissionDialog(mainActivity, 2131886555);
                                    return;
                                }
                                // selectedModel is set first so the title, updateModelUi and
                                // startTranscription all see the new model.
                                mainActivity.selectedModel = modelInfo;
                                mainActivity.modelNameText.setText(modelInfo.resolveTitle(mainActivity));
                                mainActivity.updateModelUi();
                                mainActivity.startTranscription();
                                return;
                            }
                        }
                        // Recording or transcription is still running
                        Toast.makeText(mainActivity, 2131886536, 0).show();
                    }
                }
                break;
            }
            default: {
                int zero = MainActivity.DEFAULT_ZERO;
                // Each language pair holds the code first and the label second. The stored index
                // is looked up in LanguageEntry.getLanguages(), a separate list, so it can differ
                // from i. The code is saved under "language".
                mainActivity.languageIndex = LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), (String) ((Pair) mainActivity.languages.get(i)).first);
                mainActivity.prefs.edit().putString("language", (String) ((Pair) mainActivity.languages.get(i)).first).apply();
                mainActivity.languageText.setText((CharSequence) ((Pair) mainActivity.languages.get(i)).second);
                break;
            }
        }
    }
}
