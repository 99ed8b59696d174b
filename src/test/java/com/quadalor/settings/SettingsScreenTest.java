/*
 * Works the main settings screen as a user would: it taps controls by id name through AppHost,
 * then reads back the AudioFactory preferences, the activity the screen started, and its dialogs
 * and toasts. Many tests open a second SettingsActivity afterwards to check that the controls are
 * rebuilt from the stored values. Started intents are taken one at a time from the Robolectric
 * queue, so each check follows the tap that caused it. The feedback tests post to a LocalServer
 * backed by a temp folder and parse the JSON it received. The model-list test writes files into
 * the download manager's models folder before the screen is opened.
 */
package com.quadalor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.quadalor.DownloadActivity;
import com.quadalor.ProActivity;
import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.history.HistoryActivity;
import com.quadalor.host.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.ModelDownloadManager;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

/** The settings screen as a user works it: every control writes its pref and takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * This is built once per test instance, from the app context, before any test method runs.
     */
    private final SharedPreferences prefs = AudioFactory.getPreferences(AppHost.app());

    @After
    public void dayMode() {
        // The default night mode is static in AppCompatDelegate and so process-wide. A test that
        // picks dark would otherwise leave later tests' screens in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static SettingsActivity open() {
        // Each call launches a new instance; tests open a second one to check that stored values
        // are shown.
        return AppHost.launch(SettingsActivity.class, null);
    }

    private static boolean shows(Activity activity, String text) {
        // This is a plain substring match, unlike the quoted whole-line match in WizardTest, so a
        // string resource matches wherever it appears in the describe output.
        return AppHost.describe(activity).contains(text);
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns. Consecutive calls therefore walk
        // the starts in order and return null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachChoiceWritesItsPrefAndTheViewSelectionShowsItsPage() {
        SettingsActivity settings = open();
        AppHost.tap(settings, "runtimeSourceMirror");
        AppHost.tap(settings, "recordModeTap");
        // Both choices are stored as strings. The keyboard page is hidden until its view is
        // chosen.
        assertEquals("mirror", prefs.getString("modelDownloadSource", null));
        assertEquals("tap", prefs.getString("recordMode", null));
        assertEquals(View.GONE, settings.findViewById(R.id.pageKeyboard).getVisibility());

        AppHost.tap(settings, "viewKeyboard");
        // Choosing the keyboard view swaps the pages: the keyboard page becomes visible and the
        // dictation page is gone.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pageKeyboard).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.pageDictation).getVisibility());
        AppHost.tap(settings, "dockSizeCompact");
        AppHost.tap(settings, "bubbleSizeLarge");
        assertEquals("compact", prefs.getString("dockSize", null));
        // The large bubble size is stored as the int 72, while the dock size is stored as the
        // string "compact".
        assertEquals(72, prefs.getInt("overlayBubbleSize", 0));

        // This second screen is built after the writes, so its checked controls must come from the
        // store.
        SettingsActivity again = open(); // the controls show what was stored
        assertTrue(((Checkable) again.findViewById(R.id.recordModeTap)).isChecked());
        assertTrue(((Checkable) again.findViewById(R.id.runtimeSourceMirror)).isChecked());
    }

    @Test
    public void themeAndPaletteAreStoredAndTheScreenIsBuiltWithThem() {
        SettingsActivity settings = open();
        AppHost.tap(settings, "appearanceDark");
        assertEquals("dark", prefs.getString("nightMode", null));
        // Picking dark stores "dark" and also sets MODE_NIGHT_YES at once, without reopening the
        // screen.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        AppHost.tap(settings, "paletteGreen");
        assertEquals("green", prefs.getString("palette", null));
        // The palette is checked on a newly built screen, whose theme's colorPrimary must match
        // the stored palette. MaterialColors returns the 0 default only if the attribute is
        // absent.
        SettingsActivity rebuilt = open();
        assertEquals(0xFF2E6B30, MaterialColors.getColor(rebuilt, com.google.android.material.R.attr.colorPrimary, 0));
        assertTrue(((Checkable) rebuilt.findViewById(R.id.appearanceDark)).isChecked());
    }

    @Test
    public void aRecreatedScreenShowsTheStoredChoicesAndWritesNoOldStateBack() {
        SettingsActivity first = open();
        // Both screens exist at once. Changes go through the top one, while the first still holds
        // its controls as they were when it was built.
        SettingsActivity second = open(); // as the bubble's Settings chip opens one on top
        AppHost.tap(second, "appearanceDark");
        AppHost.tap(second, "switchHistory");
        // Recreating the older screen must read the new values and must not save its stale
        // switches on the way. So the store and the rebuilt controls both end with dark and
        // history off.
        SettingsActivity again = AppHost.recreate(first);
        assertEquals("dark", prefs.getString("nightMode", null));
        assertFalse(prefs.getBoolean("historyEnabled", true));
        assertTrue(((Checkable) again.findViewById(R.id.appearanceDark)).isChecked());
        assertFalse(((Checkable) again.findViewById(R.id.switchHistory)).isChecked());
    }

    @Test
    public void preferenceSwitchesWriteTheirKeys() {
        SettingsActivity settings = open();
        // After one tap each, history ends off and speaking the result ends on.
        AppHost.tap(settings, "switchHistory");
        AppHost.tap(settings, "switchSpeakResult");
        assertFalse(prefs.getBoolean("historyEnabled", true));
        assertTrue(prefs.getBoolean("speakResult", false));
    }

    @Test
    public void bubbleSwitchTurnsOnInTheTrialWithAccessAndAsksForNotifications() {
        // Listing the overlay service in the enabled accessibility services is the access the
        // bubble switch needs.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.quadalor/com.quadalor.overlay.DictationOverlayService");
        SettingsActivity settings = open();
        AppHost.tap(settings, "viewKeyboard");
        // The bubble switch is on the keyboard page, so that page is shown first.
        AppHost.tap(settings, "switchOverlayBubble");
        assertTrue(prefs.getBoolean("overlayBubble", false));
        // Turning the bubble on also requests the notification permission. The test only reads the
        // request and never answers it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        AppHost.tap(settings, "switchOverlayBubble");
        // A second tap turns the bubble off and stores false.
        assertFalse(prefs.getBoolean("overlayBubble", true));
    }

    @Test
    public void bubbleSwitchRevertsWithoutAccessibilityOrOnceTheTrialIsSpentAndOffersPro() {
        SettingsActivity settings = open();
        AppHost.tap(settings, "viewKeyboard");
        // Without accessibility access the switch springs back and false stays stored.
        AppHost.tap(settings, "switchOverlayBubble"); // trial, but no accessibility access
        assertFalse(((CompoundButton) settings.findViewById(R.id.switchOverlayBubble)).isChecked());
        assertFalse(prefs.getBoolean("overlayBubble", false));

        // With a used count of 200 written, the next tap is refused as well and the Pro offer
        // appears as a dialog.
        prefs.edit().putInt("overlayTrialUsed", 200).commit();
        AppHost.tap(settings, "switchOverlayBubble");
        assertFalse(((CompoundButton) settings.findViewById(R.id.switchOverlayBubble)).isChecked());
        assertTrue(shows(settings, settings.getString(R.string.settings_overlay_pro)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the dialog button posted, so the start of ProActivity is recorded.
        AppHost.idle();
        assertEquals(ProActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void overlayAccessButtonAsksThenOpensTheAccessibilitySettings() {
        // The system's accessibility page is registered together with a matching intent filter, so
        // the screen's intent for that action resolves here.
        ComponentName accessibility = new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(accessibility);
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(accessibility, filter);
        SettingsActivity settings = open();
        AppHost.tap(settings, "buttonOverlayAccess");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The dialog's positive button starts the accessibility settings and leaves a pending
        // flag, so the grant can be finished when the user returns.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(settings).getAction());
        assertTrue(prefs.getBoolean("overlayGrantPending", false));

        // the user turns the service on and comes back: the grant is finished here too
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.quadalor/com.quadalor.overlay.DictationOverlayService");
        // After the service is enabled and the screen resumes, the pending grant becomes the
        // bubble being on, the flag is cleared and the switch shows checked.
        AppHost.comeBack(settings);
        assertTrue(prefs.getBoolean("overlayBubble", false));
        assertFalse(prefs.getBoolean("overlayGrantPending", false));
        assertTrue(((CompoundButton) settings.findViewById(R.id.switchOverlayBubble)).isChecked());
    }

    @Test
    public void tagsAndReplacementsAreAddedRemovedAndKept() {
        SettingsActivity settings = open();
        // The tags panel stays collapsed until its header is tapped.
        AppHost.tap(settings, "tagsHeader");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tagsPanel).getVisibility());
        EditText tagInput = settings.findViewById(R.id.tagInput);
        // Semicolons and commas both separate tags, each piece is trimmed and empty pieces are
        // dropped. So "hey app; take note,  " gives two tags.
        tagInput.setText("hey app; take note,  ");
        tagInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Tags are stored one per line, and the input is cleared for the next entry.
        assertEquals("hey app\ntake note", prefs.getString("activationTags", null));
        assertEquals("", tagInput.getText().toString());
        ChipGroup chips = settings.findViewById(R.id.activationTags);
        ((Chip) chips.getChildAt(0)).performCloseIconClick();
        // Closing the first chip removes "hey app" and rewrites the stored list.
        assertEquals("take note", prefs.getString("activationTags", null));

        AppHost.tap(settings, "pairsHeader");
        AppHost.tap(settings, "buttonAddPair");
        AppHost.tap(settings, "buttonAddPair");
        // Pairs are stored as a JSON array of [from, to] arrays. Each add appends an empty pair to
        // the store straight away.
        assertEquals("[[\"\",\"\"],[\"\",\"\"]]", prefs.getString("replacementPairs", null));
        ViewGroup rows = settings.findViewById(R.id.pairRows);
        ((EditText) rows.getChildAt(0).findViewById(R.id.pairFrom)).setText("brb");
        ((EditText) rows.getChildAt(0).findViewById(R.id.pairTo)).setText("be right back");
        // Removing row 1 leaves row 0, whose typed text is in the stored JSON by the time of the
        // check.
        rows.getChildAt(1).findViewById(R.id.pairRemove).performClick();
        assertEquals("[[\"brb\",\"be right back\"]]", prefs.getString("replacementPairs", null));

        SettingsActivity again = open();
        ChipGroup kept = again.findViewById(R.id.activationTags);
        assertEquals(1, kept.getChildCount());
        assertEquals("take note", ((Chip) kept.getChildAt(0)).getText().toString());
        ViewGroup keptRows = again.findViewById(R.id.pairRows);
        assertEquals(1, keptRows.getChildCount());
        assertEquals("be right back", ((EditText) keptRows.getChildAt(0).findViewById(R.id.pairTo)).getText().toString());
        // Filling the rows of a new screen from the store writes nothing back, so the JSON is
        // unchanged.
        assertEquals("[[\"brb\",\"be right back\"]]", prefs.getString("replacementPairs", null)); // filling saves nothing
    }

    @Test
    public void buttonsOpenTheirScreens() {
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The maker's autostart page is registered so the autostart button has a target.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(autostart);
        SettingsActivity settings = open();
        // Each tap is followed by exactly one started() call, which takes that tap's intent off
        // the queue.
        AppHost.tap(settings, "buttonHistory");
        assertEquals(HistoryActivity.class.getName(), started(settings).getComponent().getClassName());
        AppHost.tap(settings, "buttonModelCatalog");
        assertEquals("com.quadalor.models.ModelCatalogActivity", started(settings).getComponent().getClassName());
        AppHost.tap(settings, "buttonPro");
        assertEquals(ProActivity.class.getName(), started(settings).getComponent().getClassName());
        AppHost.tap(settings, "buttonProjectPage");
        // The project page is opened as an address in the intent data.
        assertEquals("https://github.com/sample-dev/sample-keyboard", started(settings).getDataString());
        AppHost.tap(settings, "buttonWebsite");
        assertEquals(Intent.ACTION_VIEW, started(settings).getAction());
        AppHost.tap(settings, "buttonAppPermissions");
        // The permissions button passes a package: URI that names the app.
        assertEquals("package:com.quadalor", started(settings).getDataString());

        AppHost.tap(settings, "viewKeyboard");
        AppHost.tap(settings, "buttonKeyboardSettings");
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started(settings).getAction());
        // The coach flag is set first so that the replay can be seen to clear it.
        prefs.edit().putBoolean("dockCoachDone", true).commit();
        AppHost.tap(settings, "buttonReplayTour");
        Intent tour = started(settings);
        // Replaying the tour starts the wizard with replay=true and removes the coach flag.
        assertEquals(DownloadActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(tour.getBooleanExtra("replay", false));
        assertFalse(prefs.contains("dockCoachDone"));
        AppHost.tap(settings, "buttonAutostart");
        assertEquals(autostart, started(settings).getComponent());
        AppHost.tap(settings, "buttonEditDock");
        // Editing the dock only stores a pending flag and shows a snackbar; no screen is started.
        assertTrue(prefs.getBoolean("dockEditPending", false));
        AppHost.waitFor(300); // the snackbar appears on a later frame
        assertTrue(shows(settings, settings.getString(R.string.dock_edit_restart_recording)));

        AppHost.tap(settings, "buttonInfo");
        assertTrue(shows(settings, settings.getString(R.string.settings_info_message)));
    }

    @Test
    public void audioModePickerStoresTheChoiceAndTheVersionIsCopied() {
        SettingsActivity settings = open();
        // The audio mode row opens a sheet with four choices.
        AppHost.tap(settings, "audioModeRow");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup list = sheet.findViewById(R.id.sheet_list);
        assertEquals(4, list.getChildCount());
        // Picking the third row stores its index, 2, and the row's value label changes to the
        // Bluetooth option.
        list.getChildAt(2).performClick();
        AppHost.idle();
        assertFalse(sheet.isShowing());
        assertEquals(2, prefs.getInt("audioMode", 0));
        assertEquals(settings.getString(R.string.settings_audio_bluetooth),
                ((TextView) settings.findViewById(R.id.audioModeValue)).getText().toString());

        // A long press copies the shown version, here "1.0", and confirms with the copied toast.
        settings.findViewById(R.id.versionText).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1.0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(settings.getString(R.string.history_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsSentToTheServerAndTheResultShown() throws Exception {
        // AppHost points the app at a LocalServer on a new temp folder before the screen opens.
        LocalServer server = AppHost.useLocalServer(Files.createTempDirectory("server").toFile());
        SettingsActivity settings = open();
        AppHost.tap(settings, "buttonFeedback");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        View send = form.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText message = form.findViewById(R.id.feedbackMessage);
        message.setText("ok ");
        // With "ok " as the message, the send button stays disabled; the full sentence below
        // enables it.
        assertFalse(send.isEnabled());
        message.setText("The bubble hides the send button");
        assertTrue(send.isEnabled());
        // This picks the suggestion category, adds a contact and ticks diagnostics, so every
        // optional field is sent.
        form.findViewById(R.id.keySuggestion).performClick();
        ((EditText) form.findViewById(R.id.feedbackContact)).setText("me@example.org");
        form.findViewById(R.id.feedbackDiagnostics).performClick();
        send.performClick();
        // The loop polls up to 100 times at 50 ms, or 5 s, for the first post.
        for (int i = 0; i < 100 && server.posts.isEmpty(); i++) {
            AppHost.waitFor(50);
        }
        // The extra 200 ms lets a second post arrive, so the size check would catch a double send.
        // It also gives the screen time to show the outcome.
        AppHost.waitFor(200);
        assertEquals(1, server.posts.size());
        assertTrue(server.posts.get(0).startsWith("/sw/feedback "));
        // Each post is recorded as the path, a space, then the body, so removing the prefix leaves
        // the JSON.
        JSONObject sent = new JSONObject(server.posts.get(0).substring("/sw/feedback ".length()));
        assertEquals("suggestion", sent.getString("category"));
        assertEquals("The bubble hides the send button", sent.getString("message"));
        assertEquals("me@example.org", sent.getString("contact"));
        assertEquals("1.0", sent.getJSONObject("diagnostics").getString("app_version"));
        // The install id sent must equal the one stored in preferences.
        assertEquals(prefs.getString("installId", null), sent.getString("install_id"));
        // Success is shown with the model_restore_secure string.
        assertTrue(shows(settings, settings.getString(R.string.model_restore_secure)));
    }

    @Test
    public void feedbackWithoutContactOrDiagnosticsSendsNullsAndAFailedSendIsShown() throws Exception {
        LocalServer server = AppHost.useLocalServer(Files.createTempDirectory("server").toFile());
        SettingsActivity settings = open();
        sendFeedback(settings, "Crashes");
        for (int i = 0; i < 100 && server.posts.isEmpty(); i++) {
            AppHost.waitFor(50);
        }
        JSONObject sent = new JSONObject(server.posts.get(0).substring("/sw/feedback ".length()));
        // With no category chip tapped, "bug" is sent, and contact and diagnostics go out as JSON
        // null.
        assertEquals("bug", sent.getString("category"));
        assertTrue(sent.isNull("contact"));
        assertTrue(sent.isNull("diagnostics"));

        server.stop();
        // With the server stopped, this send fails and the screen shows the failure string; the
        // loop polls for it for up to 5 s.
        sendFeedback(settings, "Crashes again");
        for (int i = 0; i < 100 && !shows(settings, settings.getString(R.string.model_restore_failed)); i++) {
            AppHost.waitFor(50);
        }
        assertTrue(shows(settings, settings.getString(R.string.model_restore_failed)));
    }

    private static void sendFeedback(SettingsActivity settings, String text) {
        // Opens the form, fills in only the message and presses send.
        AppHost.tap(settings, "buttonFeedback");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.feedbackMessage)).setText(text);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aModelRowSelectsTheModelAndAPaidOneWithoutProIsRefused() throws Exception {
        File models = ModelDownloadManager.getInstance(AppHost.app()).modelsDir();
        // Two files of 1000 zero bytes in the models folder give two rows in the list.
        Files.write(new File(models, "whisper-base-topworld.tflite").toPath(), new byte[1000]);
        Files.write(new File(models, "whisper-medium.tflite").toPath(), new byte[1000]);
        SettingsActivity settings = open();
        ViewGroup list = settings.findViewById(R.id.modelList);
        assertEquals(2, list.getChildCount());
        // Without Pro this row is refused with a toast, and selectedModelId stays unset.
        list.getChildAt(1).performClick(); // the paid medium model
        assertEquals(settings.getString(R.string.model_downloads_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("selectedModelId", null));

        list.getChildAt(0).performClick();
        // The file whisper-base-topworld.tflite is selected under the id tflite-base-topworld, and
        // its row shows the marker.
        assertEquals("tflite-base-topworld", prefs.getString("selectedModelId", null));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.option_marker).getVisibility());
    }
}
