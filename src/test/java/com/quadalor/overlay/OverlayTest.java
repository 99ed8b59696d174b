/*
 * Robolectric tests that drive the dictation accessibility service the way a user would, through
 * the OverlayHost and AppHost helpers. setUp writes the shared preferences, places a model file
 * and grants the microphone. Each test then connects the service, focuses a fake field, feeds
 * synthetic PCM from speech() and taps, holds or drags the bubble. Ends are awaited by polling
 * service.listening, and assertions read the field's text, the windows shown, toasts,
 * notifications and preferences. tearDown disconnects any connected service and clears the static
 * overlayVisible flag so that no test inherits another's state.
 */
package com.quadalor.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.listeners.HistoryEntry;
import app.listeners.HistoryRepository;
import app.listeners2.LogConsumer;
import app.model.ModelDownloadManager;
import app.model.ThermalMonitor;
import app.ui.SpeechState;
import com.quadalor.DownloadActivity;
import com.quadalor.host.AppHost;
import com.quadalor.host.OverlayHost;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import speech.recorder.AudioFactory;

/** The floating dictation bubble over another app's text field, used as a user would: focus, taps, holds, drags, speech. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /** The field of the other app: on a 320 x 470 screen, clear of the bubble's first spot (right edge, y 235). */
    private static final Rect FIELD = new Rect(0, 100, 320, 160);

    /**
     * The app's preferences from AudioFactory, which tests edit to pick the record mode, bubble
     * size and trial count before the service reads them.
     */
    private SharedPreferences prefs;
    /**
     * Set only once a test connects; tearDown skips the disconnect while it is still null.
     */
    private ServiceController<OverlayHost.BoundService> controller;
    private DictationOverlayService service;
    /**
     * The fake focused field whose text(), pastes and takesText the tests read or flip to steer
     * how the result is delivered.
     */
    private OverlayHost.Field field;

    @Before
    public void setUp() throws IOException {
        // Each edit uses commit() rather than apply(), so the values are written synchronously
        // before any service or activity reads them.
        prefs = AudioFactory.getPreferences(AppHost.app());
        prefs.edit().putBoolean("overlayBubble", true).putString("recordMode", "tap").commit();
        File models = ModelDownloadManager.getInstance(AppHost.app()).modelsDir();
        // Only the file's presence is relied on: deleting it in whatStandsInTheWayIsToldInAMessage
        // produces the no-model message.
        Files.write(new File(models, "whisper-base-topworld.tflite").toPath(), new byte[1000]);
        AppHost.grantMicrophone();
    }

    @After
    public void tearDown() {
        if (controller != null) OverlayHost.disconnect(controller);
        // The flag is static, so theBubbleShowsBesideTheFocusedFieldAndGoesWhenItIsNotWanted could
        // otherwise leave it true for later tests.
        DictationOverlayService.overlayVisible = false;
    }

    /** The service is connected and the user is in a field of another app showing {@code text}. */
    private void inField(String text) {
        // Connecting alone shows nothing; the bubble appears only on the focus at the end, so the
        // order of these steps matters.
        controller = OverlayHost.connect();
        service = controller.get();
        field = OverlayHost.field(text, FIELD);
        OverlayHost.focus(service, field);
    }

    @Test
    public void theWizardTurnsTheBubbleOnThroughTheAccessibilitySettings() {
        WorkManagerTestInitHelper.initializeTestWorkManager(AppHost.app());
        prefs.edit().putBoolean("overlayBubble", false).commit();
        Activity wizard = AppHost.launch(DownloadActivity.class, new Intent().putExtra("replay", true));
        // Next is tapped four times before the overlay button is used.
        for (int i = 0; i < 4; i++) AppHost.tap(wizard, "btnNext");

        // a device without the accessibility settings cannot have the bubble
        AppHost.tap(wizard, "btnOverlay");
        assertEquals("The dictation bubble is not available on this device.", ShadowToast.getTextOfLatestToast());

        // with them, and the app installed from outside a store: the grant dialog, then Android 13's warning
        ShadowPackageManager packages = shadowOf(wizard.getPackageManager());
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings");
        // Registering an activity for ACTION_ACCESSIBILITY_SETTINGS with the DEFAULT category lets
        // the settings intent resolve, which the first tap above could not.
        packages.addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(settings, filter);
        // A non-store installer package is what brings up the second dialog, the one confirmed
        // with Continue.
        packages.setInstallSourceInfo(wizard.getPackageName(), "com.example.browser", "com.example.browser");
        AppHost.tap(wizard, "btnOverlay");
        // The two dialogs come in this order, and each confirm() presses the latest one's positive
        // button.
        assertEquals("Open settings", confirm());
        assertEquals("Continue", confirm());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean("overlayGrantPending", false));

        // the user turns the service on there, the system binds it, and the user comes back to the wizard
        Settings.Secure.putString(wizard.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.quadalor/com.quadalor.overlay.DictationOverlayService");
        // The service binds and a field is focused, yet no windows show because overlayBubble is
        // still false until the wizard is resumed.
        inField("");
        assertTrue(OverlayHost.windows().isEmpty());
        AppHost.comeBack(wizard);
        assertTrue(prefs.getBoolean("overlayBubble", false));
        assertFalse(prefs.contains("overlayGrantPending"));
        // Two windows, the signal ring and the bubble, appear as soon as the returning wizard
        // turns the preference on.
        assertEquals(2, OverlayHost.windows().size());
        assertEquals("Done", ((TextView) wizard.findViewById(id("btnOverlay"))).getText().toString());
    }

    @Test
    public void theBubbleShowsBesideTheFocusedFieldAndGoesWhenItIsNotWanted() {
        controller = OverlayHost.connect();
        service = controller.get();
        assertTrue(OverlayHost.windows().isEmpty());

        // a field right where the bubble would sit: the bubble goes above it, 8 dp clear
        field = OverlayHost.field("", new Rect(0, 200, 320, 260));
        OverlayHost.focus(service, field);
        assertEquals(List.of(service.signalView, service.bubbleView), OverlayHost.windows());
        assertEquals("Dictate", service.bubbleView.getContentDescription());
        // The bubble is 56 px wide with dp equal to px here, so the right-edge spot gives x = 320
        // - 56 = 264.
        assertEquals(320 - 56, service.bubbleParams.x);
        // The field covers y 200..260, which contains the default y of 235, so the bubble moves
        // above it: 200 - 56 - 8 = 136.
        assertEquals(200 - 56 - 8, service.bubbleParams.y);
        assertEquals("Tap the bubble to dictate, drag it to move it, hold it for more actions.",
                ShadowToast.getTextOfLatestToast());

        OverlayHost.Field password = OverlayHost.field("", FIELD);
        // A password field, then no focus at all: each one hides both windows.
        password.node.setPassword(true);
        OverlayHost.focus(service, password);
        assertTrue(OverlayHost.windows().isEmpty());
        OverlayHost.focus(service, null);
        assertTrue(OverlayHost.windows().isEmpty());
        OverlayHost.focus(service, field);
        // Refocusing the ordinary field brings the two windows back, so hiding is not sticky.
        assertEquals(2, OverlayHost.windows().size());

        // the app's own keyboard is up
        DictationOverlayService.overlayVisible = true;
        OverlayHost.focus(service, field);
        assertTrue(OverlayHost.windows().isEmpty());
        DictationOverlayService.overlayVisible = false;

        // the free dictations are used up
        prefs.edit().putInt("overlayTrialUsed", 200).commit();
        OverlayHost.focus(service, field);
        assertTrue(OverlayHost.windows().isEmpty());
    }

    @Test
    public void aTapDictatesUntilTheNextTapAndPastesTheText() throws Exception {
        ClipboardManager clipboard = AppHost.app().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied before"));
        inField("Note:");
        // Audio of 0.3 s silence, 0.5 s speech, 0.2 s silence, 0.5 s speech, 0.9 s silence and 0.6
        // s speech, 3.0 s in all.
        AppHost.feedMicrophone(speech(0.3, 0.5, 0.2, 0.5, 0.9, 0.6));

        service.bubbleView.performClick();
        assertTrue(service.listening);
        assertEquals(SpeechState.LISTENING, service.signalView.getSignalState());
        assertEquals("Stop dictating", service.bubbleView.getContentDescription());
        // Tapping again after 1000 ms of waiting stops the capture; awaitEnd then polls until
        // listening clears.
        AppHost.waitFor(1000);
        service.bubbleView.performClick();
        awaitEnd();

        // the recorder's VAD keeps the short pause inside one chunk and splits at the long one
        assertEquals("Note: speech 1.0 seconds speech 0.6 seconds", field.text());
        assertEquals(SpeechState.RESULT, service.signalView.getSignalState());
        // After 1500 ms the RESULT state has given way to READY and the clipboard holds the
        // earlier text again.
        AppHost.waitFor(1500);
        assertEquals("copied before", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(SpeechState.READY, service.signalView.getSignalState());
        List<HistoryEntry> history = HistoryRepository.getInstance(AppHost.app()).search(null);
        assertEquals("speech 1.0 seconds speech 0.6 seconds", history.get(0).text);
        assertEquals("tflite-base-topworld", history.get(0).model);
        assertTrue(history.get(0).durationMs > 0);
        // The engine reference is dropped once the dictation ends.
        assertNull(service.engine);
    }

    @Test
    public void holdToTalkSetsTheTextWhereTheFieldTakesNoPaste() {
        prefs.edit().putString("recordMode", "hold").commit();
        inField("abcd");
        field.pastes = false;
        // The caret sits between "ab" and "cd" in "abcd", so the text is inserted there instead of
        // pasted.
        field.node.setTextSelection(2, 2);
        AppHost.feedMicrophone(speech(0.3, 0.5));

        // In hold mode the press itself starts listening and the lift stops it.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(service.listening);
        AppHost.waitFor(800);
        touch(MotionEvent.ACTION_UP, 0, 0);
        awaitEnd();

        assertEquals("ab speech 0.5 seconds cd", field.text());
        // The caret ends after the inserted text: "ab speech 0.5 seconds" is 2 + 1 + 18 = 21
        // characters.
        assertEquals(21, field.node.getTextSelectionStart());
    }

    @Test
    public void theAutoModeStopsByItselfAfterTheSpeech() throws IOException {
        // translation is on, but the English-only model transcribes
        prefs.edit().putString("recordMode", "auto").putBoolean("translate", true).commit();
        AppHost.installModel("tflite-base-en");
        inField("");
        AppHost.feedMicrophone(speech(0.3, 0.6));

        service.bubbleView.performClick();
        assertEquals(2, service.engine.mode);
        // No second tap: in auto mode the dictation must end on its own after the speech.
        awaitEnd();

        assertEquals("speech 0.6 seconds", field.text());
    }

    @Test
    public void whatStandsInTheWayIsToldInAMessage() throws Exception {
        inField("");
        // nothing said
        AppHost.feedMicrophone(new byte[0]);
        service.bubbleView.performClick();
        AppHost.waitFor(500);
        service.bubbleView.performClick();
        awaitEnd();
        assertEquals("Nothing was heard", ShadowToast.getTextOfLatestToast());

        // a field that takes no text
        field.pastes = field.takesText = false;
        AppHost.feedMicrophone(speech(0.3, 0.5));
        service.bubbleView.performClick();
        AppHost.waitFor(800);
        service.bubbleView.performClick();
        awaitEnd();
        assertEquals("This field does not take text.", ShadowToast.getTextOfLatestToast());

        // the focus went elsewhere while the result showed
        OverlayHost.focus(service, null);
        // The tap now comes with no field focused; idle() runs the posted work that shows the
        // toast.
        service.bubbleView.performClick();
        AppHost.idle();
        assertEquals("Tap into a text field first.", ShadowToast.getTextOfLatestToast());

        // no model on the device
        OverlayHost.focus(service, field);
        Files.delete(new File(ModelDownloadManager.getInstance(AppHost.app()).modelsDir(), "whisper-base-topworld.tflite").toPath());
        service.bubbleView.performClick();
        AppHost.idle();
        assertEquals("No speech model yet. Download one in Voice dictation.", ShadowToast.getTextOfLatestToast());

        // the microphone not allowed
        shadowOf(AppHost.app()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        service.bubbleView.performClick();
        AppHost.idle();
        assertEquals("Allow the microphone for Voice dictation first.", ShadowToast.getTextOfLatestToast());
        // A refused start must leave the service not listening.
        assertFalse(service.listening);
    }

    @Test
    public void theStopAndCancelActionsAndTheActionChipsEndTheDictation() {
        inField("");
        // Stop, as a screen reader offers it: the stop icon, then the text
        AppHost.feedMicrophone(speech(0.3, 0.5));
        service.bubbleView.performClick();
        AppHost.waitFor(800);
        // The Stop action arms the stop rather than ending at once; awaitEnd then waits for the
        // text.
        assertTrue(accessibilityAction("Stop"));
        assertTrue(service.stopArmed);
        awaitEnd();
        assertEquals("speech 0.5 seconds", field.text());

        // Cancel drops it
        AppHost.feedMicrophone(speech(0.3, 0.5));
        service.bubbleView.performClick();
        AppHost.waitFor(800);
        assertTrue(accessibilityAction("Cancel"));
        assertFalse(service.listening);
        assertEquals("Dictation cancelled", ShadowToast.getTextOfLatestToast());
        // the cancelled capture winds down (within milliseconds) before the next tap, as it does before a user's
        service.recognizer.awaitFinished();

        // a long press opens the chips; the finger slides onto Cancel and lets go (the speech comes at real time and
        // lasts, so that the dictation still listens then however slowly the machine runs)
        AppHost.feedMicrophone(speech(0.3, 3.0), true);
        service.bubbleView.performClick();
        AppHost.waitFor(800);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // Chips open only after a hold delay, so the test polls for six windows instead of
        // checking once.
        await(() -> OverlayHost.windows().size() == 6); // ring, bubble, three chips, their hint
        TextView cancel = (TextView) service.chips.get(1).view;
        assertEquals("Cancel", cancel.getText().toString());
        // Chip x plus 10, minus the bubble's centre (its x plus half of 56): touch() adds this to
        // the centre, so the finger lands 10 px inside the Cancel chip.
        int dx = service.chips.get(1).params.x + 10 - service.bubbleParams.x - 28;
        int dy = service.chips.get(1).params.y + 10 - service.bubbleParams.y - 28;
        touch(MotionEvent.ACTION_MOVE, dx, dy);
        assertEquals(service.chips.get(1), service.activeTile);
        // Lifting the finger over the active Cancel chip runs Cancel, after which only the ring
        // and bubble stay.
        touch(MotionEvent.ACTION_UP, dx, dy);
        assertFalse(service.listening);
        assertEquals("Dictation cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(2, OverlayHost.windows().size());
        // The field still holds only the first dictation, so neither cancelled one reached it.
        assertEquals("speech 0.5 seconds", field.text());
    }

    @Test
    public void aDraggedBubbleStaysWhereItWasPut() {
        inField("");
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // The press starts at the default spot (264, 235); a drag of (-100, 60) ends at (164, 295)
        // without starting a dictation.
        touch(MotionEvent.ACTION_MOVE, -100, 60);
        touch(MotionEvent.ACTION_UP, -100, 60);
        assertFalse(service.listening);
        assertEquals(264 - 100, service.bubbleParams.x);
        assertEquals(235 + 60, service.bubbleParams.y);
        // The dropped position is saved in preferences, and a new connection reads it back below.
        assertEquals(164, prefs.getInt("overlayX", 0));
        assertEquals(295, prefs.getInt("overlayY", 0));

        OverlayHost.disconnect(controller);
        inField("");
        assertEquals(164, service.bubbleParams.x);
        assertEquals(295, service.bubbleParams.y);
    }

    @Test
    public void aNewSizeFromTheSettingsResizesTheBubble() {
        inField("");
        assertEquals(56, service.bubbleParams.width);
        prefs.edit().putInt("overlayBubbleSize", 72).commit();
        // The new size takes effect only once refreshOverlay() is called; the stored preference
        // alone does not change it.
        service.refreshOverlay(); // what the settings screen does on a new size
        assertEquals(72, service.bubbleParams.width);
        // The signal ring is 1.5 times the bubble here: 72 * 1.5 = 108.
        assertEquals(108, service.signalParams.width);
        assertEquals(2, OverlayHost.windows().size());
    }

    @Test
    public void theLastFreeDictationIsCountedAndToldOnce() {
        // One use short of 200, so this dictation is the last free one.
        prefs.edit().putInt("overlayTrialUsed", 199).commit();
        inField("");
        AppHost.feedMicrophone(speech(0.3, 0.5));
        service.bubbleView.performClick();
        AppHost.waitFor(800);
        service.bubbleView.performClick();
        awaitEnd();

        assertEquals(200, prefs.getInt("overlayTrialUsed", 0));
        NotificationManager notifications = AppHost.app().getSystemService(NotificationManager.class);
        Notification ended = shadowOf(notifications).getNotification(9301);
        assertEquals("The free bubble dictations are used up", ended.extras.getString(Notification.EXTRA_TITLE));
        // Exactly one notification, id 9301, is posted, and the announced flag records that it was
        // sent.
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(prefs.getBoolean("overlayTrialAnnounced", false));
        AppHost.waitFor(1500); // the result shown, the bubble goes: no free dictation left
        assertTrue(OverlayHost.windows().isEmpty());
    }

    @Test
    public void aBootOrUpdateWarnsWhenTheBubblesServiceIsOff() {
        NotificationManager notifications = AppHost.app().getSystemService(NotificationManager.class);
        new OverlayGuard().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A boot with the service disabled posts notification 9101, whose tap opens the
        // accessibility settings.
        Notification off = shadowOf(notifications).getNotification(9101);
        assertEquals("The dictation bubble is off", off.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(off.contentIntent).getSavedIntent().getAction());

        // the user turns it on: the service connects and the warning goes, and an update finds it on
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.quadalor/com.quadalor.overlay.DictationOverlayService");
        inField("");
        // Connecting the service removes the warning, and the later package-replaced broadcast
        // does not post it again.
        assertNull(shadowOf(notifications).getNotification(9101));
        new OverlayGuard().onReceive(AppHost.app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(notifications).getNotification(9101));
    }

    @Test
    public void thermalThrottlingIsLoggedAndCutsTheDecodeThreads() {
        ThermalMonitor monitor = new ThermalMonitor(AppHost.app(), new LogConsumer(0));
        monitor.registerListener();
        // THERMAL_STATUS_SEVERE has the value 3, which is the status number both log lines must
        // show.
        shadowOf(AppHost.app().getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        AppHost.idle();
        assertTrue(logged("thermal throttling during recording: status=3"));
        assertTrue(logged("dictation dock: thermal status 3 (throttling): decode drops to 2 threads at the next model load"));
        // Under this status a request for 4 threads is limited to 2.
        assertEquals(2, ThermalMonitor.limitThreads(4));
        monitor.unregisterListener();
    }

    // ---- the user's hands and voice

    /** A touch on the bubble, at (dx, dy) from its centre where the press began, as the screen delivers it. */
    private void touch(int action, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        int size = service.bubbleParams.width;
        // The start point is captured only on DOWN, so MOVE and UP offsets stay relative to the
        // press even if the bubble moves while it is dragged.
        if (action == MotionEvent.ACTION_DOWN) pressedAt = new int[]{service.bubbleParams.x, service.bubbleParams.y};
        // The bubble's centre is its position plus half its width; for the default spot (264, 235)
        // with width 56 a zero offset lands at (292, 263).
        MotionEvent event = MotionEvent.obtain(now, now, action, pressedAt[0] + size / 2f + dx, pressedAt[1] + size / 2f + dy, 0);
        service.bubbleView.dispatchTouchEvent(event);
        event.recycle();
        // Posted handler work, such as hold timers and window changes, runs before the next
        // assertion.
        AppHost.idle();
    }

    /**
     * Null until the first DOWN, so touch() must begin with ACTION_DOWN.
     */
    private int[] pressedAt;

    /** Runs the bubble's accessibility action with this label, as a screen reader does. */
    private boolean accessibilityAction(String label) {
        AccessibilityNodeInfo info = service.bubbleView.createAccessibilityNodeInfo();
        for (AccessibilityNodeInfo.AccessibilityAction action : info.getActionList()) {
            // A null action label is compared as empty, and the first matching action runs; an
            // unknown label fails the test.
            if (label.contentEquals(action.getLabel() == null ? "" : action.getLabel())) {
                boolean done = service.bubbleView.performAccessibilityAction(action.getId(), null);
                AppHost.idle();
                return done;
            }
        }
        throw new AssertionError("no action " + label);
    }

    /** Presses the shown dialog's positive button; returns its label. */
    private static String confirm() {
        // The cast means the latest dialog must be an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String label = dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return label;
    }

    private void awaitEnd() {
        await(() -> !service.listening);
    }

    private static void await(BooleanSupplier condition) {
        // Up to 250 waits of 20 ms, 5 s of AppHost time, and the check after the loop turns a
        // timeout into a failed assertion.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) AppHost.waitFor(20);
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only an exact match of the whole message counts.
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    private static int id(String name) {
        // getIdentifier returns 0 for an unknown name.
        return AppHost.app().getResources().getIdentifier(name, "id", AppHost.app().getPackageName());
    }

    /** 16-bit PCM at 16 kHz: for each pair of numbers, that many seconds of silence, then of a voiced tone. */
    static byte[] speech(double... seconds) {
        int total = 0;
        // Each part is rounded to whole samples at 16 000 per second: speech(0.3, 0.5) gives 4800
        // + 8000 = 12 800 samples, 25 600 bytes.
        for (double s : seconds) total += (int) Math.round(s * 16000);
        byte[] pcm = new byte[2 * total];
        // The index i runs across all parts, so the tone's phase follows absolute time.
        for (int part = 0, i = 0; part < seconds.length; part++) {
            for (int n = (int) Math.round(seconds[part] * 16000); n > 0; n--, i++) {
                double t = i / 16000.0;
                // Even parts are silence; odd parts are a 200 Hz tone plus a half-strength 400 Hz
                // one scaled by 6500, so peaks stay below 9750, within short range.
                short v = part % 2 == 0 ? 0 : (short) (6500 * (Math.sin(2 * Math.PI * 200 * t) + 0.5 * Math.sin(2 * Math.PI * 400 * t)));
                // Each sample is stored little-endian, low byte first.
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }
}
