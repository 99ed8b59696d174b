/*
 * Handles the ProActivity buttons: closing the screen, opening a purchase page, applying a license
 * key and removing it. A key is accepted only when LicenseParser.parse returns info whose tier is
 * "pro". An accepted key is saved under licenseToken, cached in UiHelper.cachedLicense and cleared
 * from the input. Applying and removing both end with refreshStatus, so the screen reflects the
 * new state.
 */
package app.listeners2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quadalor.ProActivity;

import core.LicenseInfo;
import app.util.UiHelper;
import app.dictation.DictationHelper;
import license.LicenseParser;
import speech.recorder.AudioFactory;

import java.util.Optional;

public final class ProActivityClickListener implements View.OnClickListener {
    public final int action;
    public final ProActivity activity;

    public ProActivityClickListener(ProActivity proActivity, int i) {
        this.action = i;
        this.activity = proActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ProActivity proActivity = this.activity;
        switch (this.action) {
            case 0: {
                int zero = ProActivity.DEFAULT_ZERO;
                proActivity.finish();
                break;
            }
            case 1: {
                int zero = ProActivity.DEFAULT_ZERO;
                try {
                    proActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://store.example/buy/")));
                    break;
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText(proActivity, 2131886573, 1).show();
                }
                break;
            }
            case 2: {
                boolean unlocked;
                // The key is trimmed before parsing; a null result or any tier other than "pro"
                // counts as a rejection.
                String token = proActivity.keyInput.getText().toString().trim();
                LicenseInfo licenseInfo = LicenseParser.parse(token);
                if (licenseInfo == null || !"pro".equals((String) licenseInfo.tier)) {
                    unlocked = false;
                } else {
                    // The token is stored in AudioFactory's preferences and the parsed info is
                    // cached, so both places hold the same license.
                    AudioFactory.getPreferences(proActivity.getApplicationContext()).edit().putString("licenseToken", token.trim()).apply();
                    UiHelper.cachedLicense = Optional.of(licenseInfo);
                    // The keyboard is hidden only when the input-method service is available.
                    InputMethodManager inputMethodManager = (InputMethodManager) proActivity.getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(proActivity.keyInput.getWindowToken(), 0);
                    }
                    proActivity.keyInput.setText("");
                    Toast.makeText(proActivity, 2131886550, 1).show();
                    unlocked = true;
                }
                // A rejected key leaves the saved token and the cache untouched and only shows an
                // error toast.
                if (!unlocked) {
                    Toast.makeText(proActivity, 2131886548, 1).show();
                }
                proActivity.refreshStatus();
                break;
            }
            default: {
                int zero = ProActivity.DEFAULT_ZERO;
                // Removal deletes the saved token and sets the cache to an empty Optional rather
                // than null, so readers can test for presence without a null check.
                AudioFactory.getPreferences(proActivity.getApplicationContext()).edit().remove("licenseToken").apply();
                UiHelper.cachedLicense = Optional.empty();
                proActivity.keyInput.setText("");
                Toast.makeText(proActivity, 2131886553, 1).show();
                proActivity.refreshStatus();
                break;
            }
        }
    }
}
