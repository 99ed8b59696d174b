/*
 * Robolectric tests that launch ProActivity through AppHost and read its status texts, button
 * labels and view visibility by resource id. The screen's state is set through the same
 * preferences the app uses, the trial count, a purchase flag and a stored license token, together
 * with shadows for the install source, SIM country and intent resolution. Each launch is a fresh
 * activity, so preferences written beforehand decide what it shows.
 */
package com.quadalor.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadalor.ProActivity;
import com.quadalor.R;
import com.quadalor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import speech.recorder.AudioFactory;

/** The Pro screen as a user meets it; Pro is seen only through the trial, the free state and a test's own purchase flag. */
@RunWith(RobolectricTestRunner.class)
public class ProScreenTest {
    /**
     * JUnit builds a new instance per test, so these are fetched again for each test.
     */
    private final Application app = AppHost.app();
    private final SharedPreferences prefs = AudioFactory.getPreferences(app);

    private static String text(ProActivity pro, int id) {
        return ((TextView) pro.findViewById(id)).getText().toString();
    }

    private static boolean shown(ProActivity pro, int id) {
        return pro.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void statusReadsTrialUsesFreeOrActive() {
        // 150 of 200 free uses taken leaves 50, as the title reads.
        prefs.edit().putInt("overlayTrialUsed", 150).commit();
        ProActivity pro = AppHost.launch(ProActivity.class, null);
        assertEquals("50 free uses left", text(pro, R.id.pro_status_title));
        assertEquals(pro.getString(R.string.pro_status_uses_detail), text(pro, R.id.pro_status_detail));
        assertEquals(pro.getString(R.string.pro_unlock), text(pro, R.id.pro_primary_button));

        prefs.edit().putInt("overlayTrialUsed", 200).commit();
        pro = AppHost.launch(ProActivity.class, null);
        assertEquals(pro.getString(R.string.pro_status_free), text(pro, R.id.pro_status_title));
        assertEquals(pro.getString(R.string.pro_status_free_detail), text(pro, R.id.pro_status_detail));

        // The purchase flag is set on top of the used-up trial and still turns the status to
        // active.
        prefs.edit().putBoolean("rustorePurchase", true).commit();
        pro = AppHost.launch(ProActivity.class, null);
        assertEquals(pro.getString(R.string.pro_status_active), text(pro, R.id.pro_status_title));
        assertEquals(pro.getString(R.string.pro_status_subscription), text(pro, R.id.pro_status_detail));
    }

    @Test
    public void buyLinkShowsOutsidePlayAndOnPlayOnlyInTheListedCountries() {
        // With no install source set, the buy link shows.
        assertTrue(shown(AppHost.launch(ProActivity.class, null), R.id.pro_buy_link));

        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        // Once Play is the installer, the link hides unless a listed country applies; a SIM
        // country of RU then shows it.
        assertFalse(shown(AppHost.launch(ProActivity.class, null), R.id.pro_buy_link)); // locale country US
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("RU");
        assertTrue(shown(AppHost.launch(ProActivity.class, null), R.id.pro_buy_link));
    }

    @Test
    public void buyOpensThePurchasePageOrSaysNothingCanOpenIt() {
        // With activity checking on, starting an intent nothing resolves fails, which leads to the
        // no-browser toast.
        shadowOf(app).checkActivities(true);
        ProActivity pro = AppHost.launch(ProActivity.class, null);
        AppHost.tap(pro, "pro_buy_link");
        assertEquals(pro.getString(R.string.pro_buy_no_browser), ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // A browser is registered for this view intent and URL, after which the tap starts an
        // https view intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/buy/")), browser);
        AppHost.tap(pro, "pro_buy_link");
        Intent opened = shadowOf(pro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https", opened.getData().getScheme());
    }

    @Test
    public void aKeyTheParserCannotVerifyOrAnEmptyFieldIsRefusedAndNothingIsStored() {
        ProActivity pro = AppHost.launch(ProActivity.class, null);
        for (String typed : new String[] {" made-up-key-0001 ", ""}) {
            // Resetting toasts keeps one loop's message from passing the next loop's assertion.
            ShadowToast.reset();
            ((EditText) pro.findViewById(R.id.pro_key_input)).setText(typed);
            AppHost.tap(pro, "pro_primary_button");
            assertEquals(pro.getString(R.string.pro_key_invalid), ShadowToast.getTextOfLatestToast());
            // A refused key writes nothing, leaves the trial status at 200 uses and keeps the
            // remove button hidden.
            assertFalse(prefs.contains("licenseToken"));
            assertEquals("200 free uses left", text(pro, R.id.pro_status_title));
            assertFalse(shown(pro, R.id.pro_secondary_button));
        }
    }

    @Test
    public void removeKeyShowsOnlyWithAStoredKeyAndClearsIt() {
        // The button shows for any stored token, even one that fails parsing, so visibility
        // depends on presence alone.
        prefs.edit().putString("licenseToken", "made-up-key-0001").commit(); // a stored string the parser refuses
        ProActivity pro = AppHost.launch(ProActivity.class, null);
        assertTrue(shown(pro, R.id.pro_secondary_button));
        ((EditText) pro.findViewById(R.id.pro_key_input)).setText("typed");

        AppHost.tap(pro, "pro_secondary_button");
        assertFalse(prefs.contains("licenseToken"));
        assertEquals(pro.getString(R.string.pro_key_removed), ShadowToast.getTextOfLatestToast());
        // Removing the key also empties the typed input and hides the button again.
        assertEquals("", text(pro, R.id.pro_key_input));
        assertFalse(shown(pro, R.id.pro_secondary_button));
    }

    @Test
    public void backClosesTheScreen() {
        ProActivity pro = AppHost.launch(ProActivity.class, null);
        AppHost.tap(pro, "back_button");
        // Back finishes the activity instead of opening another screen.
        assertTrue(pro.isFinishing());
    }
}
