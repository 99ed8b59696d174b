/*
 * Handles checked events from the settings screen's toggle groups, with the action id deciding
 * which setting a group controls. Every case ignores uncheck events, so only the newly checked
 * button counts. The checked id maps to a stored value, and the last option is the fallback for
 * any unknown id. Most cases write only when the value differs from what is stored, and the theme
 * and bubble size cases also apply the change at once.
 */
package app.listeners2;

import android.content.SharedPreferences;

import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.overlay.DictationOverlayService;

import app.language.AppUtils;
import com.google.android.material.button.MaterialButtonToggleGroup;

// SettingsChangeListener (app.listeners2). Maps the checked option of a settings
// toggle to its value and stores it when it changed.
public final class SettingsChangeListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {

    private final int            actionId;
    private final SettingsActivity activity;

    public SettingsChangeListener(SettingsActivity a, int actionId) {
        this.actionId = actionId;
        activity = a;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        SettingsActivity a = activity;
        switch (actionId) {
            case 0: { // theme
                // A single-selection toggle group reports the old button being unchecked as well
                // as the new one being checked, so acting only on isChecked true ignores the old
                // option.
                if (!isChecked) break;
                String mode = checkedId == R.id.appearanceLight ? "light"
                        : checkedId == R.id.appearanceDark ? "dark"
                        : checkedId == R.id.appearanceCream ? "cream" : "system";
                // Only a real change is stored, applied and followed by recreate, so re-checking
                // the active option does not restart the screen.
                if (!mode.equals(AppUtils.getNightMode(a))) {
                    a.prefs.edit().putString("nightMode", mode).apply();
                    AppUtils.applyNightMode(a);
                    a.recreate();
                }
                break;
            }
            case 1: { // model download source
                if (!isChecked) break;
                String mode = checkedId == R.id.runtimeSourceMirror ? "mirror"
                        : checkedId == R.id.runtimeSourceHuggingface ? "hf" : "auto";
                // The comparison defaults to auto, so choosing auto when nothing is stored writes
                // nothing.
                if (!mode.equals(a.prefs.getString("modelDownloadSource", "auto"))) {
                    a.prefs.edit().putString("modelDownloadSource", mode).apply();
                }
                break;
            }
            case 2: { // dock size
                if (!isChecked) break;
                // Unlike the neighbouring cases, this one writes even when the value is unchanged.
                // Any id other than compact stores big.
                a.prefs.edit().putString("dockSize",
                        checkedId == R.id.dockSizeCompact ? "compact" : "big").apply();
                break;
            }
            case 3: { // record mode
                if (!isChecked) break;
                SharedPreferences prefs = a.prefs;
                String mode = checkedId == R.id.recordModeAuto ? "auto"
                        : checkedId == R.id.recordModeTap ? "tap" : "hold";
                // For example, the tap button stores tap and any unknown id stores hold, but only
                // when that differs from what readDictationMode returns.
                if (!mode.equals(AppUtils.readDictationMode(prefs))) {
                    prefs.edit().putString("recordMode", mode).apply();
                }
                break;
            }
            case 4: { // overlay bubble size
                if (!isChecked) break;
                // Small maps to 48, large to 72 and anything else to 56. Because 56 is also the
                // default when the pref is missing, picking the middle size on a fresh install
                // stores nothing.
                int size = checkedId == R.id.bubbleSizeSmall ? 48
                        : checkedId == R.id.bubbleSizeLarge ? 72 : 56;
                if (size != a.prefs.getInt("overlayBubbleSize", 56)) {
                    a.prefs.edit().putInt("overlayBubbleSize", size).apply();
                    DictationOverlayService dos = DictationOverlayService.instance;
                    // A running overlay instance is redrawn at the new size at once. With no
                    // instance, the size is only stored.
                    if (dos != null) dos.refreshOverlay(); // live resize
                }
                break;
            }
            default: {
                if (!isChecked) break;
                // The alternate view is on only when the checked id equals this fixed id. Any
                // other checked button turns it off before applyViewSelection runs.
                a.altViewSelected = checkedId == 2131362373;
                a.applyViewSelection();
                break;
            }
        }
    }
}
