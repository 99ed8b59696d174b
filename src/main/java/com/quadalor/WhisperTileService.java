package com.quadalor;

import app.listeners.MainThreadTask;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.service.quicksettings.TileService;

/** The quick-settings tile: a tap opens the recognize sheet, after the device is unlocked. */
public class WhisperTileService extends TileService {
    @Override
    public void onClick() {
        Intent intent = new Intent(this, WhisperRecognizeActivity.class)
                .setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainThreadTask open = new MainThreadTask(this, 18, intent);
        // On a locked device the sheet opens only after the user unlocks.
        if (isLocked()) {
            unlockAndRun(open);
        } else {
            open.run();
        }
    }
}
