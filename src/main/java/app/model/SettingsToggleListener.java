package app.model;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
/* Pending issue 7 (MainActivity): the translate switch
import com.quadalor.MainActivity;
*/
/* Pending issue 12 (SettingsActivity): the bubble switch
import com.quadalor.SettingsActivity;
*/
/* Pending issue 15 (WhisperRecognitionServiceSettingsActivity): the recognizer's simplified-Chinese switch
import com.quadalor.WhisperRecognitionServiceSettingsActivity;
*/
import com.quadalor.models.ModelCatalogActivity;
/* Pending issue 12 (SettingsActivity): the bubble switch (issue 11's DictationOverlayService and OverlayGuard compile)
import com.quadalor.overlay.DictationOverlayService;
import com.quadalor.overlay.OverlayGuard;

import data.UiHelper;
*/

import app.dictation.DictationHelper;

import speech.recorder.AudioFactory;


import ui.PermissionCompat;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public SettingsToggleListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0:
                ModelCatalogActivity activity = (ModelCatalogActivity) target;
                activity.prefs.edit().putBoolean("wifiOnlyDownloads", isChecked).apply();
                return;
            /* Pending issue 7 (MainActivity): the translate switch
            case 2:
                int defaultZero = MainActivity.DEFAULT_ZERO;
                MainActivity activity2 = (MainActivity) target;
                activity2.getClass();
                // Changes made while the switch is disabled are not saved.
                if (buttonView.isEnabled()) {
                    activity2.prefs.edit().putBoolean("translate", isChecked).apply();
                    return;
                }
                return;
            */
            /* Pending issue 12 (SettingsActivity): the bubble switch
            case 3:
                String[] strArr = SettingsActivity.PERMISSIONS;
                SettingsActivity activity3 = (SettingsActivity) target;
                activity3.getClass();
                // Turning the bubble on needs access and the accessibility service; turning it off
                // always passes.
                if (!isChecked || UiHelper.hasUnmeteredAccess(activity3)) {
                    if (!isChecked || OverlayGuard.isAccessibilityServiceEnabled(activity3)) {
                        activity3.prefs.edit().putBoolean("overlayBubble", isChecked).apply();
                        if (!isChecked) {
                            int i = OverlayGuard.NONE;
                            // Switching off also clears any pending overlay grant so it is not
                            // resumed later.
                            AudioFactory.preferences(activity3.getApplicationContext()).edit().remove("overlayGrantPending").apply();
                        }
                        DictationOverlayService service = DictationOverlayService.instance;
                        if (service != null) {
                            service.refreshOverlay();
                        }
                        OverlayGuard.updateStatusNotification(activity3);
                        // The notification permission is requested only when enabling and it is
                        // missing.
                        if (isChecked && OverlayGuard.lacksNotificationPermission(activity3)) {
                            activity3.permissionLauncher.request("android.permission.POST_NOTIFICATIONS");
                            return;
                        }
                        return;
                    }
                    // Reverting the switch before asking means the preference stays off until
                    // access is granted and the user toggles again.
                    buttonView.setChecked(false);
                    OverlayGuard.requestOverlayAccess(activity3);
                    return;
                }
                // Same revert-then-ask pattern when access is missing.
                buttonView.setChecked(false);
                PermissionCompat.showPermissionDialog(activity3, 2131886557);
                return;
            */
            /* Pending issue 15 (WhisperRecognitionServiceSettingsActivity): the recognizer's simplified-Chinese switch
            default:
                ((WhisperRecognitionServiceSettingsActivity) target).prefs.edit().putBoolean("RecognitionServiceSimpleChinese", isChecked).apply();
                return;
            */
        }
    }
}
