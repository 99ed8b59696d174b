/*
 * Shows the Pro status and wires the back button, the buy link and two action buttons to
 * ProActivityClickListener variants. In onCreate the buy link stays visible unless the installer
 * package is "com.android.vending". For those installs the link shows only when a country from the
 * SIM, the network or the locale is in InstallerInfo.restrictedCountries. refreshStatus fills the
 * status texts on creation and again on each resume, after the cached license is cleared.
 */
package com.quadalor;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import core.LicenseInfo;
import app.util.UiHelper;

import java.util.Locale;

import app.listeners2.ProActivityClickListener;

import app.language.AppUtils;
import app.language.InstallerInfo;

/** Shows the Pro status and the unlock options. */
public class ProActivity extends AppCompatActivity {
    public static final int DEFAULT_ZERO = 0;
    public TextView statusTitle;
    public TextView statusDetail;
    public EditText keyInput;
    public Button primaryButton;
    public Button secondaryButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);        AppUtils.applyEdgeToEdge(this);
        setContentView(R.layout.activity_pro);
        AppUtils.applySystemInsets(this);
        findViewById(R.id.back_button).setOnClickListener(new ProActivityClickListener(this, 0));

        statusTitle = findViewById(R.id.pro_status_title);
        statusDetail = findViewById(R.id.pro_status_detail);
        keyInput = findViewById(R.id.pro_key_input);
        primaryButton = findViewById(R.id.pro_primary_button);
        secondaryButton = findViewById(R.id.pro_secondary_button);

        TextView buyLink = findViewById(R.id.pro_buy_link);
        // Play installs show the link only for the listed countries.
        boolean showBuyLink = true;
        if ("com.android.vending".equals(InstallerInfo.getInstallerPackage(this))) {
            String country = null;
            try {
                // Any exception here is swallowed, and the locale country below is used instead.
                TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
                if (telephony != null) {
                    country = telephony.getSimCountryIso();
                    if (country == null || country.isEmpty()) {
                        country = telephony.getNetworkCountryIso();
                    }
                }
            } catch (Exception e) {}
            if (country == null || country.isEmpty()) {
                // An empty locale country becomes null, which hides the link.
                country = getResources().getConfiguration().getLocales().get(0).getCountry();
                if (country.isEmpty()) {
                    country = null;
                }
            }
            // Lowercased with Locale.ROOT before the lookup, so a locale country "DE" and a SIM
            // value "de" both match "de".
            showBuyLink = country != null && InstallerInfo.restrictedCountries.contains(country.toLowerCase(Locale.ROOT));
        }
        if (showBuyLink) {
            buyLink.setVisibility(View.VISIBLE);
            buyLink.setOnClickListener(new ProActivityClickListener(this, 1));
            // Gives accessibility services the buy-link text as the label for its click action.
            ViewCompat.replaceAccessibilityAction(buyLink, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, getString(R.string.pro_buy_link), null);
        }

        bindOptionRow(R.id.pro_option_bluetooth, R.string.pro_option_bluetooth_title, R.string.pro_option_bluetooth_detail);
        bindOptionRow(R.id.pro_option_projects, R.string.pro_option_projects_title, R.string.pro_option_projects_detail);
        bindOptionRow(R.id.pro_option_quality, R.string.pro_option_quality_title, R.string.pro_option_quality_detail);

        primaryButton.setOnClickListener(new ProActivityClickListener(this, 2));
        secondaryButton.setOnClickListener(new ProActivityClickListener(this, 3));

        refreshStatus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Clearing the cached license makes refreshStatus read the license again after the user
        // returns to this screen.
        UiHelper.cachedLicense = null;
        refreshStatus();
    }

    /**
     * Each row layout must contain option_title and option_detail views.
     */
    public final void bindOptionRow(int rowId, int titleRes, int detailRes) {
        View row = findViewById(rowId);
        ((TextView) row.findViewById(R.id.option_title)).setText(titleRes);
        ((TextView) row.findViewById(R.id.option_detail)).setText(detailRes);
    }

    public final void refreshStatus() {
        // Precedence: an active purchase wins, then a positive trial count, otherwise the free
        // status.
        boolean enabled = UiHelper.hasPurchase(this);
        int uses = UiHelper.getTrialRemaining(this);
        LicenseInfo pass = UiHelper.getLicense(this);
        // The hint is trimmed, and a blank hint is treated like no hint.
        String passHint = pass != null && pass.hint != null ? ((String) pass.hint).trim() : null;
        if (passHint != null && passHint.isEmpty()) passHint = null;
        // A pass counts as held when the "licenseToken" preference key exists, whatever its value.
        boolean hasPass = UiHelper.getPreferences(this).contains("licenseToken");

        if (enabled) {
            statusTitle.setText(R.string.pro_status_active);
            // Detail text order: the key hint if present, then key active if a token is stored,
            // otherwise subscription.
            statusDetail.setText(passHint != null
                    ? getString(R.string.pro_status_key_hint, passHint)
                    : getString(hasPass ? R.string.pro_status_key_active : R.string.pro_status_subscription));
        } else if (uses > 0) {
            statusTitle.setText(getString(R.string.pro_status_uses, uses));
            statusDetail.setText(R.string.pro_status_uses_detail);
        } else {
            statusTitle.setText(R.string.pro_status_free);
            statusDetail.setText(R.string.pro_status_free_detail);
        }

        // The secondary button shows only with a stored token; the primary button always reads
        // pro_unlock.
        secondaryButton.setVisibility(hasPass ? View.VISIBLE : View.GONE);
        primaryButton.setText(R.string.pro_unlock);
    }
}
