/*
 * Runs one of several MainActivity tasks, chosen by an action number. Action 0 releases the
 * current whisperEngine, reloads the selected model and then restores the controls on the UI
 * thread through action 4. The other actions load the model, open the model catalog, show a toast,
 * restore the record controls or finish a recording.
 */
package app.listeners2;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quadalor.MainActivity;
import com.quadalor.models.ModelCatalogActivity;

import callbacks.NoOpCallback;
import speech.recorder.AudioStream;

public final class MainActivityRunnable implements Runnable {

    public final int action;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                int zero = MainActivity.DEFAULT_ZERO;
                AudioStream audioStream = mainActivity.whisperEngine;
                if (audioStream != null) {
                    // After release, the listener is replaced with a NoOpCallback and the field is
                    // cleared, so later events from that engine no longer reach the activity.
                    audioStream.release();
                    mainActivity.whisperEngine.listener = new NoOpCallback(10);
                    mainActivity.whisperEngine = null;
                }
                mainActivity.loadSelectedModel();
                // Posted with runOnUiThread so the views are touched on the UI thread, whichever
                // thread ran the loading.
                mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 4));
                break;
            }
            case 1: {
                int zero = MainActivity.DEFAULT_ZERO;
                mainActivity.loadSelectedModel();
                break;
            }
            case 2: {
                int zero = MainActivity.DEFAULT_ZERO;
                mainActivity.startActivity(new Intent(mainActivity, ModelCatalogActivity.class));
                break;
            }
            case 3: {
                int zero = MainActivity.DEFAULT_ZERO;
                Toast.makeText(mainActivity, 2131886220, 1).show();
                break;
            }
            case 4:
                mainActivity.micButton.setEnabled(true);
                mainActivity.setRecordEnabled(true);
                // Reapplies the stored currentState after both controls are enabled.
                mainActivity.setUiState(mainActivity.currentState);
                break;
            case 5: {
                Context context = mainActivity.activityContext;
                Toast.makeText(context, context.getString(2131886698), 0).show();
                break;
            }
            case 6: {
                Context context = mainActivity.activityContext;
                Toast.makeText(context, context.getString(2131886697), 0).show();
                break;
            }
            default:
                // Any other action ends the recording through MainActivity.finishRecording;
                // TranscriptionCallback posts action 7 to reach it.
                MainActivity.finishRecording(mainActivity);
                break;
        }
    }
}
