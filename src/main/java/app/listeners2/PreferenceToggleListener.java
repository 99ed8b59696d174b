package app.listeners2;

import com.quadalor.SettingsActivity;

// PreferenceToggleListener (app.listeners2). The settings switch: write the
// checked state to the given boolean pref key, nothing else.
public final class PreferenceToggleListener
        implements android.widget.CompoundButton.OnCheckedChangeListener {

    private final SettingsActivity activity;
    private final String key;

    public PreferenceToggleListener(SettingsActivity a, String preferenceKey) {
        this.activity = a;
        this.key = preferenceKey;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton b, boolean isChecked) {
        // Every change is written at once without comparing to the stored value.
        activity.prefs.edit().putBoolean(key, isChecked).apply();
    }
}
