/*
 * Robolectric tests of the main dictation activity, driven through taps, dialogs and fed
 * microphone audio. Models are installed through AppHost, and each test opens the activity and
 * waits until its engine has loaded. The tests check the numbered states the activity moves
 * through (1, 2, 4 and 6 are used here), the panels shown in each, and the pickers, result
 * actions, history, crash report and back handling. setUp marks the keyboard offer as shown and
 * sets tap recording for every test; tearDown stops the local server when a test has started one.
 */
package com.quadalor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quadalor.DownloadActivity;
import com.quadalor.MainActivity;
import com.quadalor.R;
import com.quadalor.history.HistoryActivity;
import com.quadalor.host.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.language.AppUtils;
import app.language.CrashHandler;
import app.listeners.HistoryEntry;
import app.listeners.HistoryRepository;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

/** The dictation screen used as a user would: a model installed as a download leaves it, taps, audio at the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Model ids as ModelRegistry and AppHost.installModel know them; BASE is multilingual and
     * ENGLISH is English-only, as the tests' labels show.
     */
    private static final String BASE = "tflite-base-topworld";
    private static final String ENGLISH = "tflite-base-en";

    /**
     * Gives the crash test a fresh folder for the local server, deleted by JUnit after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private LocalServer server;

    @Before
    public void setUp() {
        prefs = AudioFactory.getPreferences(AppHost.app());
        // the keyboard offer of the first start has its own test; here it would open the system settings first
        prefs.edit().putBoolean("imeOfferShown", true).putString("recordMode", "tap").commit();
    }

    @After
    public void tearDown() {
        // Only afterACrashTheNextStartOffersTheReport starts a server; the other tests leave it
        // null.
        if (server != null) server.stop();
    }

    /**
     * With no model, the activity finishes at once and starts the download wizard; after BASE is
     * installed, a second launch loads it and shows the idle texts with the mic enabled.
     */
    @Test
    public void withoutAModelItSendsToTheWizardWithOneItLoadsAndShowsIt() throws Exception {
        MainActivity empty = AppHost.launch(MainActivity.class, null);
        assertTrue(empty.isFinishing());
        assertEquals(DownloadActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        AppHost.installModel(BASE);
        MainActivity activity = open();
        assertEquals("Whisper Base", text(activity, R.id.model_name_text));
        assertEquals("Detect automatically", text(activity, R.id.language_text));
        assertEquals("Tap the microphone and speak", text(activity, R.id.status_text));
        assertTrue(activity.findViewById(R.id.mic_button).isEnabled());
    }

    /**
     * 1.5 s of tone is fed, then silence. Live text appearing while currentState is still 2 shows
     * typing happens during listening. The timer must read 0:01 to 0:09, and state 4 is the result
     * panel, whose hint ends with a real-time factor.
     */
    @Test
    public void tapDictationTypesLiveWhileTheTimerAndLevelRun() throws Exception {
        MainActivity activity = openWithVoice(1.5);
        AppHost.tap(activity, "mic_button");
        AppHost.waitFor(500);
        assertEquals("Listening… tap to stop", text(activity, R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_listening).getVisibility());
        assertTrue(activity.signalView.targetLevel > 0f); // the voice shows on the signal
        waitUntil(() -> activity.inputField.length() > 0);
        assertEquals(2, activity.currentState); // still listening: the text came live
        assertTrue(text(activity, R.id.text_timer), text(activity, R.id.text_timer).matches("0:0[1-9]"));

        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.currentState == 4);
        assertEquals("speech 1.5 seconds", activity.inputField.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_result).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.panel_listening).getVisibility());
        assertTrue(text(activity, R.id.text_hint), text(activity, R.id.text_hint).endsWith("× real time"));
    }

    /**
     * With liveTyping off, text builds up in pendingText while the field stays empty, and reaches
     * the field only when the result is shown.
     */
    @Test
    public void withoutLiveTypingTheTextComesAtTheEnd() throws Exception {
        prefs.edit().putBoolean("liveTyping", false).commit();
        MainActivity activity = openWithVoice(1.0);
        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.pendingText.length() > 0);
        assertEquals("", activity.inputField.getText().toString());
        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.currentState == 4);
        assertEquals("speech 1.0 seconds", activity.inputField.getText().toString());
    }

    /**
     * The mic gets raw DOWN and UP events with zero times and coordinates; recording lasts from
     * the press to the release.
     */
    @Test
    public void holdDictationRecordsWhileTheMicIsHeld() throws Exception {
        prefs.edit().putString("recordMode", "hold").commit();
        MainActivity activity = openWithVoice(1.0);
        View mic = activity.findViewById(R.id.mic_button);
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle();
        assertEquals("Listening… release to stop", text(activity, R.id.status_text));
        waitUntil(() -> activity.inputField.length() > 0);
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntil(() -> activity.currentState == 4);
        assertEquals("speech 1.0 seconds", activity.inputField.getText().toString());
    }

    /**
     * openWithVoice(0) feeds an empty buffer, so only silence is heard. State 6 shows the error
     * panel and hides the top row; listening again returns to state 1 and reverses both.
     */
    @Test
    public void silenceEndsInTheNoSpeechStateAndListenAgainGoesBack() throws Exception {
        MainActivity activity = openWithVoice(0);
        AppHost.tap(activity, "mic_button");
        AppHost.waitFor(800);
        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.currentState == 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_row).getVisibility());

        AppHost.tap(activity, "listen_again_button");
        assertEquals(1, activity.currentState);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_row).getVisibility());
    }

    /**
     * A paid model on disk is still listed, but picking it opens a "needs Pro" dialog and keeps
     * Whisper Base. Picking the English model stores its id, shows "English only" as both the
     * row's detail and the language, and disables the language row.
     */
    @Test
    public void anotherInstalledModelIsPickedAndStaysPicked() throws Exception {
        AppHost.installModel(ENGLISH);
        AppHost.installModel("tflite-medium-full"); // a paid model, kept on disk
        AppHost.installModel(BASE);
        MainActivity activity = open();
        AppHost.tap(activity, "record_button");
        pick("Whisper Medium");
        AlertDialog needsPro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This model needs Pro.", ((TextView) needsPro.findViewById(android.R.id.message)).getText().toString());
        needsPro.dismiss();
        assertEquals("Whisper Base", text(activity, R.id.model_name_text));

        AppHost.tap(activity, "record_button");
        View english = pick("Whisper Base English");
        assertEquals("English only", ((TextView) ((View) english.getParent()).findViewById(R.id.option_detail)).getText().toString());
        assertEquals("Whisper Base English", text(activity, R.id.model_name_text));
        assertEquals("English only", text(activity, R.id.language_text));
        assertFalse(activity.findViewById(R.id.engine_switch_row).isEnabled());
        assertEquals(ENGLISH, prefs.getString("selectedModelId", null));

        // Coming back to the activity loads the stored model; the check on the model file name
        // confirms the engine really changed and not only the label.
        AppHost.comeBack(activity);
        waitUntil(() -> activity.whisperEngine != null && activity.micButton.isEnabled());
        assertEquals("Whisper Base English", text(activity, R.id.model_name_text));
        assertTrue(activity.whisperEngine.model.getName().startsWith("whisper-base.en"));
    }

    /**
     * The model is removed in the catalogue activity while the main screen stays open; after the
     * confirmation dialog, returning to the main screen shows and loads the remaining English
     * model.
     */
    @Test
    public void removingTheLoadedModelInTheCatalogueLoadsTheOneThatTakesItsPlace() throws Exception {
        AppHost.installModel(ENGLISH);
        AppHost.installModel(BASE);
        MainActivity activity = open();
        Activity catalog = AppHost.launch(com.quadalor.models.ModelCatalogActivity.class, null);
        AppHost.tap(catalog, "filter_multilingual");
        AppHost.catalogRow(catalog, "Whisper Base").findViewById(R.id.model_item_remove_button).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        AppHost.comeBack(activity);
        assertEquals("Whisper Base English", text(activity, R.id.model_name_text));
        waitUntil(() -> activity.whisperEngine != null && activity.whisperEngine.model.getName().startsWith("whisper-base.en"));
    }

    @Test
    public void theLanguageIsPickedFromASearchableList() throws Exception {
        AppHost.installModel(BASE);
        MainActivity activity = open();
        AppHost.tap(activity, "engine_switch_row");
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText search = sheet.findViewById(R.id.sheet_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Typing "germ" into the search field filters the sheet down to one row.
        search.setText("germ");
        ViewGroup rows = sheet.findViewById(R.id.sheet_list);
        assertEquals(1, rows.getChildCount());
        pick("German");
        assertEquals("German", text(activity, R.id.language_text));
        assertEquals("de", prefs.getString("language", null));
        // The expected languageIndex differs from the stored code "de"; both are checked after the
        // same pick.
        assertEquals(50261, activity.languageIndex);
    }

    /**
     * The view with the id acceleration_switch toggles translation here. A trial counter of 200
     * without Pro leaves the switch unchecked on a fresh open. With the English model, the switch
     * is disabled, a tap on switch_row shows a toast, and the engine runs in mode 2 while the
     * stored preference stays on.
     */
    @Test
    public void translateIsToggledWhereTheModelAndTheTrialAllowIt() throws Exception {
        AppHost.installModel(BASE);
        MainActivity activity = open();
        AppHost.tap(activity, "acceleration_switch");
        assertTrue(prefs.getBoolean("translate", false));
        assertTrue(activity.translateSwitch.isChecked());

        prefs.edit().putInt("overlayTrialUsed", 200).commit(); // trial used up, no Pro
        assertFalse(open().translateSwitch.isChecked());

        prefs.edit().putInt("overlayTrialUsed", 0).commit();
        AppHost.installModel(ENGLISH);
        MainActivity english = open();
        assertFalse(english.translateSwitch.isEnabled());
        AppHost.tap(english, "switch_row");
        assertEquals("This model cannot translate.", ShadowToast.getTextOfLatestToast());
        AppHost.tap(english, "mic_button");
        assertEquals(2, english.whisperEngine.mode); // translation stays on, but not for this model
    }

    /**
     * The buttons are used by their ids as they stand: mode_button copies, cancel_button speaks,
     * retry_button shares through a chooser, and discard_button clears. The test calls the
     * text-to-speech init listener with SUCCESS itself before checking the spoken text.
     */
    @Test
    public void theResultIsCopiedSpokenSharedAndCleared() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        MainActivity activity = dictate(1.0);

        AppHost.tap(activity, "mode_button");
        ClipboardManager clipboard = AppHost.app().getSystemService(ClipboardManager.class);
        assertEquals("speech 1.0 seconds", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppHost.tap(activity, "cancel_button");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("speech 1.0 seconds", shadowOf(tts).getLastSpokenText());

        AppHost.tap(activity, "retry_button");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("speech 1.0 seconds", send.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.tap(activity, "discard_button");
        assertEquals("", activity.inputField.getText().toString());
        assertEquals(1, activity.currentState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_view).getVisibility());
    }

    /**
     * Leaving the result twice, for history and then settings, must still store it once; the extra
     * 200 ms wait gives a second save time to show up before the count is checked.
     */
    @Test
    public void historyOpensAndLeavingTheResultSavesItOnce() throws Exception {
        MainActivity activity = dictate(1.0);
        AppHost.tap(activity, "menu_button");
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppHost.tap(activity, "copy_button");
        assertEquals(com.quadalor.SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppHost.comeBack(activity);
        AppHost.comeBack(activity);
        HistoryRepository history = HistoryRepository.getInstance(AppHost.app());
        waitUntil(() -> !history.search(null).isEmpty());
        AppHost.waitFor(200);
        ArrayList<HistoryEntry> saved = history.search(null);
        assertEquals(1, saved.size());
        assertEquals("speech 1.0 seconds", saved.get(0).text);
        assertEquals(BASE, saved.get(0).model);
    }

    @Test
    public void afterACrashTheNextStartOffersTheReport() throws Exception {
        // The crash handler writes a crash log that the next open turns into a prompt. Accepting
        // posts one report that contains the exception message and removes the log; declining the
        // second one removes the log without another post, so the count stays at 1.
        server = AppHost.useLocalServer(tmp.newFolder("server"));
        AppHost.installModel(BASE);
        new CrashHandler(AppHost.app(), null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        open();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Report sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.posts.size());
        assertTrue(server.posts.get(0), server.posts.get(0).startsWith("/sw/report {") && server.posts.get(0).contains("boom"));
        assertNull(AppUtils.readCrashLog(AppHost.app()));

        new CrashHandler(AppHost.app(), null).uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertNull(AppUtils.readCrashLog(AppHost.app()));
        assertEquals(1, server.posts.size());
    }

    /**
     * The first back press during recording stops it and shows the result without finishing; only
     * the second one finishes the activity.
     */
    @Test
    public void backEndsARecordingThenLeaves() throws Exception {
        MainActivity activity = openWithVoice(3.0);
        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.inputField.length() > 0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> activity.currentState == 4);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Without the permission, a tap shows a toast, and the state must leave listening (2), with
     * the listening panel hidden and the trigger's recording flag false.
     */
    @Test
    public void withoutTheMicPermissionTheScreenDoesNotStayListening() throws Exception {
        AppHost.installModel(BASE);
        MainActivity activity = open();
        AppHost.tap(activity, "mic_button");
        assertEquals("Dictation needs the microphone permission.", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> activity.currentState != 2);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_listening).getVisibility());
        assertFalse(activity.triggerController.recording.get());
    }

    // ---- helpers

    private static MainActivity open() {
        // Launching returns before the model has loaded, so callers get the activity only once
        // whisperEngine is set.
        MainActivity activity = AppHost.launch(MainActivity.class, null);
        waitUntil(() -> activity.whisperEngine != null);
        return activity;
    }

    /** The dictation screen with the base model, the microphone granted, and {@code seconds} of voice then silence at it. */
    private static MainActivity openWithVoice(double seconds) throws Exception {
        // Builds 16 kHz mono 16-bit little-endian PCM: a 440 Hz sine at amplitude 8000. Worked
        // size: 1.5 s gives 24000 samples and 48000 bytes; 0 s gives an empty buffer. Each sample
        // is stored low byte first, then s >> 8.
        AppHost.installModel(BASE);
        AppHost.grantMicrophone();
        byte[] pcm = new byte[(int) (seconds * 16000) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AppHost.feedMicrophone(pcm, true);
        return open();
    }

    /** One dictation by two taps on the microphone, up to the result. */
    private static MainActivity dictate(double seconds) throws Exception {
        // Waiting for text before the second tap makes sure speech was heard before recording
        // stops; state 4 is the result.
        MainActivity activity = openWithVoice(seconds);
        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.inputField.length() > 0);
        AppHost.tap(activity, "mic_button");
        waitUntil(() -> activity.currentState == 4);
        return activity;
    }

    /** Taps the row of the open options sheet whose label is {@code label}; returns the label. */
    private static TextView pick(String label) {
        // Rows are matched on the exact text of their option_title view, and the returned view's
        // parent is the whole row, as the model test uses.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.option_title);
            if (name.getText().toString().equals(label)) {
                rows.getChildAt(i).performClick();
                AppHost.idle();
                return name;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses a wall-clock deadline of 10,000 ms, checked before each 50 ms wait, so a condition that
     * never comes true fails with "timed out".
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.waitFor(50);
        }
    }
}
