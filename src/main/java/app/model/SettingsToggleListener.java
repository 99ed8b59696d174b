/*
 * Checked-change handler reused by switches in four activities. Kind chooses the branch, and
 * target is cast to that branch's activity, so a mismatched pair fails on the first toggle. Kind 0
 * saves wifiOnlyDownloads, kind 2 saves translate, and kind 3 drives overlayBubble with its
 * checks. Every other kind, including 1, saves RecognitionServiceSimpleChinese.
 */
package app.model;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.quadalor.MainActivity;
import com.quadalor.SettingsActivity;
import com.quadalor.WhisperRecognitionServiceSettingsActivity;
import com.quadalor.models.ModelCatalogActivity;
import com.quadalor.overlay.DictationOverlayService;
import com.quadalor.overlay.OverlayGuard;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import app.language.AppUtils;

import app.util.UiHelper;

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
            case 2:
                int defaultZero = MainActivity.DEFAULT_ZERO;
                MainActivity activity2 = (MainActivity) target;
                activity2.getClass();
                // A change on a disabled button is not saved.
                if (buttonView.isEnabled()) {
                    activity2.prefs.edit().putBoolean("translate", isChecked).apply();
                    return;
                }
                return;
            case 3:
                String[] strArr = SettingsActivity.PERMISSIONS;
                SettingsActivity activity3 = (SettingsActivity) target;
                activity3.getClass();
                // Turning the overlay on requires premium and then an enabled accessibility
                // service; turning it off skips both checks. A failed check calls
                // setChecked(false), which calls this listener again with false, so the off path
                // saves false before access is requested.
                if (!isChecked || UiHelper.isPremium(activity3)) {
                    if (!isChecked || OverlayGuard.isAccessibilityServiceEnabled(activity3)) {
                        activity3.prefs.edit().putBoolean("overlayBubble", isChecked).apply();
                        if (!isChecked) {
                            int i = OverlayGuard.NONE;
                            // Turning off also clears any pending overlay grant flag in the
                            // recorder's preference store.
                            AudioFactory.getPreferences(activity3.getApplicationContext()).edit().remove("overlayGrantPending").apply();
                        }
                        // A running overlay service redraws for the new value. The status
                        // notification is updated in both directions.
                        DictationOverlayService service = DictationOverlayService.instance;
                        if (service != null) {
                            service.refreshOverlay();
                        }
                        OverlayGuard.updateStatusNotification(activity3);
                        // The runtime notification permission is requested only when the overlay
                        // is turned on and the permission is missing.
                        if (isChecked && OverlayGuard.lacksNotificationPermission(activity3)) {
                            activity3.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                            return;
                        }
                        return;
                    }
                    buttonView.setChecked(false);
                    OverlayGuard.requestOverlayAccess(activity3);
                    return;
                }
                buttonView.setChecked(false);
                PermissionCompat.showPermissionDialog(activity3, 2131886557);
                return;
            default:
                ((WhisperRecognitionServiceSettingsActivity) target).prefs.edit().putBoolean("RecognitionServiceSimpleChinese", isChecked).apply();
                return;
        }
    }
}
