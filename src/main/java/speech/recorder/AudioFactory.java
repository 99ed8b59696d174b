package speech.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Creates the app's recognition sessions and holds the one preferences file that every part of the app reads. */
public final class AudioFactory {
    private AudioFactory() {}

    /** The app's one settings file, {@code <package>_preferences}. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
