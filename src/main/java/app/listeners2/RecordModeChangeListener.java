/*
 * Saves the dictation record mode chosen in DownloadActivity's toggle group. Only check events
 * count. The button id maps to "auto" or "tap", and any other id maps to "hold".
 */
package app.listeners2;

import android.content.SharedPreferences;

import com.quadalor.DownloadActivity;

import databinding.ActivityDownloadBinding;
import app.language.AppUtils;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class RecordModeChangeListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final DownloadActivity activity;
    public final ActivityDownloadBinding bindings;

    public RecordModeChangeListener(DownloadActivity downloadActivity, ActivityDownloadBinding bindings) {
        this.activity = downloadActivity;
        this.bindings = bindings;
    }

    @Override // MaterialButtonToggleGroup.OnButtonCheckedListener
    public final void onButtonChecked(MaterialButtonToggleGroup group, int i, boolean z) {
        String mode;
        int initialStep = DownloadActivity.INITIAL_STEP;
        // The group also reports the button being unchecked; returning here keeps one save per
        // choice.
        if (!z) {
            return;
        }
        SharedPreferences appPreferences = this.activity.getAppPreferences();
        ActivityDownloadBinding bindings = this.bindings;
        if (i == bindings.modeAuto.getId()) {
            mode = "auto";
        } else if (i == bindings.modeTap.getId()) {
            mode = "tap";
        } else {
            mode = "hold";
        }
        // The mode is written only when it differs from what AppUtils.readDictationMode reports,
        // but the label is refreshed either way.
        if (!mode.equals(AppUtils.readDictationMode(appPreferences))) {
            appPreferences.edit().putString("recordMode", mode).apply();
        }
        this.activity.updateModeLabel();
    }
}
