/*
 * Runs the launcher's first-run wizard with Robolectric. Each test shapes the device (memory, the
 * low-RAM flag, ABIs), grants or withholds permissions and serves model files from a LocalServer
 * folder, then taps through the five steps by view id name. Model downloads go through WorkManager
 * on one worker thread. runQueued releases the base model's queued work by marking its constraints
 * met, and waitUntil polls the screen until the expected state appears. setUp starts the server
 * and WorkManager, and tearDown stops them. The flow helpers and view readers at the end are
 * shared by every test.
 */
package com.quadalor.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quadalor.DownloadActivity;
import com.quadalor.WhisperInputMethodService;
import com.quadalor.host.AppHost;
import com.quadalor.models.ModelCatalogActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.model.ModelDownloadManager;
import speech.recorder.AudioFactory;
import speech.recorder.RecognitionTest;
import stubs.LocalServer;

/** The first-run wizard (the launcher), used as a user would: taps, the system's answers, downloads from the local server. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /** The model a small low-memory phone gets, and where the server keeps its file for each source. */
    private static final String BASE = "tflite-base-topworld";
    /**
     * The file name that both the models folder and the server use for BASE.
     */
    private static final String BASE_FILE = "whisper-base-topworld.tflite";
    /**
     * The default source's path for the file on the server; the mirror's copy sits under "mirror/"
     * instead.
     */
    private static final String HF_PATH = "hf/models/whisper-tflite/resolve/main/" + BASE_FILE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One worker thread for WorkManager, so queued downloads run one at a time off the test
     * thread. tearDown passes it back to be closed.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private LocalServer server;
    private File served;

    @Before
    public void setUp() throws IOException {
        AppHost.startWorkManager(workers);
        prefs = AudioFactory.getPreferences(AppHost.app());
        // The server serves this temporary folder, which the TemporaryFolder rule deletes after
        // each test.
        served = tmp.newFolder("server");
        server = AppHost.useLocalServer(served);
        device(300, true, "armeabi-v7a"); // a small phone: the recommendation does not depend on the host's cores
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before WorkManager is closed.
        server.stop();
        AppHost.closeWorkManager(workers);
    }

    @Test
    public void firstStartShowsTheWizardAndAnInstalledModelSkipsIt() throws Exception {
        Activity first = launch(null);
        assertEquals(DownloadActivity.class.getName(), AppHost.launcherClass());
        assertTrue(AppHost.describe(first), shows(first, "Step 1 of 5") && shows(first, "Welcome"));
        assertEquals("Get started", text(first, "btnNext"));
        // INVISIBLE rather than GONE, so the Previous button keeps its space on the first step.
        assertEquals(View.INVISIBLE, first.findViewById(id("btnPrevious")).getVisibility());

        install();
        Activity again = launch(null);
        // With a model file present, a plain launch finishes the wizard at once.
        assertTrue("goes on to the main screen", again.isFinishing());
    }

    @Test
    public void savedStateAndTheReplayExtraRestoreTheStep() throws Exception {
        Activity wizard = toModelStep();
        install(); // as a finished download leaves it
        // A recreate, as on rotation, keeps the running wizard on its saved step, even though a
        // model is now installed.
        Activity rotated = AppHost.recreate(wizard);
        assertFalse("a model is installed, but the running wizard stays", rotated.isFinishing());
        assertTrue(shows(rotated, "Step 3 of 5"));

        prefs.edit().putBoolean("onboardingDone", true).commit();
        // The replay extra restarts at step 1 even after onboarding is done.
        Activity replay = launch(new Intent().putExtra("replay", true));
        assertFalse(replay.isFinishing());
        assertTrue("the full flow again", shows(replay, "Step 1 of 5"));
    }

    @Test
    public void theModelStepRecommendsAModelForTheDevice() throws Exception {
        prefs.edit().putBoolean("onboardingDone", true).commit(); // a returning user enters on the model step
        Activity small = launch(null);
        assertTrue(shows(small, "Step 3 of 5"));
        assertEquals("Whisper Base", text(small, "textModelName"));
        assertEquals("Recommended for this device", text(small, "textModelLabel"));
        assertEquals("A good balance of speed and accuracy on this device.", text(small, "textModelReason"));
        assertEquals("Fast  compact", text(small, "textModelTags"));
        // device() sets memory and ABIs only, so the core count is the host's real one, and the
        // info text is checked against it.
        int cores = Runtime.getRuntime().availableProcessors();
        assertTrue(text(small, "textDeviceInfo").startsWith("This device: " + cores + " cores, "));

        // a Russian 64-bit ARM phone with 8 GB: its own model when its cores decode in parallel (more than 4)
        device(8192, false, "arm64-v8a");
        // setQualifiers("ru") switches the resource locale to Russian.
        RuntimeEnvironment.setQualifiers("ru");
        Activity big = launch(null);
        // The recommendation depends on the host's cores, so both outcomes are accepted: more than
        // 4 cores gives the Russian model, fewer gives the Small one.
        if (cores > 4) {
            assertEquals("GigaAM Russian", text(big, "textModelName"));
            assertEquals("Made for Russian speech.", text(big, "textModelReason"));
        } else {
            assertEquals("Whisper Small", text(big, "textModelName"));
            assertEquals("A good balance of speed and accuracy on this device.", text(big, "textModelReason"));
        }
    }

    @Test
    public void nextDownloadsTheModelWithProgressThenUsesItAndMovesOn() throws Exception {
        // 600_000 bytes show as "0.6 MB" below, so the status counts a megabyte as 1,000,000
        // bytes.
        serve(HF_PATH, 600_000);
        server.pauseMillis = 20;
        // Downloads are Wi-Fi only by default, so the test reports Wi-Fi to let the queued work
        // run.
        AppHost.onWifi();
        Activity wizard = toModelStep();
        assertEquals("Download", text(wizard, "btnNext"));

        AppHost.tap(wizard, "btnNext");
        // Without runQueued, WorkManager's test driver keeps the enqueued download waiting on its
        // constraints.
        runQueued();
        waitUntil(() -> text(wizard, "textDownloadStatus").contains("MB/s"));
        // A matching status reads like "0.3 of 0.6 MB, 1.2 MB/s", with one decimal in each figure.
        assertTrue(text(wizard, "textDownloadStatus"), text(wizard, "textDownloadStatus").matches("\\d+\\.\\d of 0\\.6 MB, \\d+\\.\\d MB/s"));
        // While the download runs, Next is disabled and Cancel is shown.
        assertFalse(wizard.findViewById(id("btnNext")).isEnabled());
        assertTrue(visible(wizard, "btnCancelDownload"));

        // The finished download moves the wizard to step 4, becomes the selected model and is
        // present as a file.
        waitUntil(() -> shows(wizard, "Step 4 of 5"));
        assertEquals("the model the app now uses", BASE, ModelDownloadManager.getInstance(wizard).findSelectedModel().name);
        assertEquals("the download is the selected model", BASE, prefs.getString("selectedModelId", null));
        assertTrue(new File(ModelDownloadManager.getInstance(wizard).modelsDir(), BASE_FILE).isFile());
    }

    @Test
    public void onLowMemoryNextAsksBeforeTheDownloadAndTheCatalogueOffersTheOtherModels() throws Exception {
        Activity wizard = toModelStep();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 60,000,000 bytes appear as "60 MB" in the dialog checked below.
        memory.availMem = 60_000_000; // less than the model wants beside it
        shadowOf(AppHost.app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        AppHost.tap(wizard, "btnNext");
        assertTrue(AppHost.describe(wizard), shows(wizard,
                "This model is 80 MB, and only 60 MB of memory is free: it may not run well. Continue anyway?"));
        // Until the user confirms, no work exists under the model's unique name.
        assertTrue("nothing queued yet", WorkManager.getInstance(wizard).getWorkInfosForUniqueWork(ModelDownloadManager.workName(BASE)).get().isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming enqueues the work, but nothing runs, because its constraints are never
        // released here.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(wizard)
                .getWorkInfosForUniqueWork(ModelDownloadManager.workName(BASE)).get().get(0).getState());

        // The btnOpenAppInfo button opens the model catalogue.
        AppHost.tap(wizard, "btnOpenAppInfo");
        assertEquals(ModelCatalogActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoppedDownloadShowsItsReasonWithTheMatchingFix() throws Exception {
        serve(HF_PATH, 1000);
        Activity wizard = toModelStep();

        // on mobile data while downloads are Wi-Fi only (the default)
        AppHost.tap(wizard, "btnNext");
        // Wi-Fi is not reported in this test, so the released work stops on the Wi-Fi-only rule.
        runQueued();
        waitUntil(() -> visible(wizard, "btnRetryDownload"));
        assertEquals("Waiting for Wi-Fi: model downloads use Wi-Fi only.", text(wizard, "textDownloadStatus"));
        assertEquals("Use mobile data", text(wizard, "btnRetryDownload"));
        AppHost.tap(wizard, "btnRetryDownload");
        // Using mobile data turns off the Wi-Fi-only preference.
        assertFalse(prefs.getBoolean("wifiOnlyDownloads", true));

        // the server's copy is gone: a failure, fixed by the mirror
        Files.delete(new File(served, HF_PATH).toPath());
        // The source file is deleted first, so the released download fails.
        runQueued();
        waitUntil(() -> visible(wizard, "btnRetryDownload"));
        assertEquals("The download failed. The mirror server may work better.", text(wizard, "textDownloadStatus"));
        assertEquals("Try the mirror", text(wizard, "btnRetryDownload"));
        serve("mirror/" + BASE_FILE, 1000);
        // The mirror's copy is served before the switch. Choosing the mirror stores it, and the
        // next runQueued releases the new download.
        AppHost.tap(wizard, "btnRetryDownload");
        assertEquals("mirror", prefs.getString("modelDownloadSource", null));
        runQueued();
        waitUntil(() -> shows(wizard, "Step 4 of 5"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        serve(HF_PATH, 2_000_000);
        server.pauseMillis = 100;
        AppHost.onWifi();
        Activity wizard = toModelStep();
        AppHost.tap(wizard, "btnNext");
        runQueued();
        waitUntil(() -> text(wizard, "textDownloadStatus").contains("MB/s"));

        // Cancel is tapped only after progress has appeared, so it stops a transfer that is still
        // running.
        AppHost.tap(wizard, "btnCancelDownload");
        waitUntil(() -> !visible(wizard, "btnCancelDownload"));
        assertFalse(visible(wizard, "textDownloadStatus"));
        assertFalse(visible(wizard, "btnRetryDownload"));
        assertTrue(wizard.findViewById(id("btnNext")).isEnabled());
        assertEquals("Download", text(wizard, "btnNext"));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(wizard)
                .getWorkInfosForUniqueWork(ModelDownloadManager.workName(BASE)).get().get(0).getState());
        // The work ends CANCELLED, and no model file is left under its final name.
        assertFalse(new File(ModelDownloadManager.getInstance(wizard).modelsDir(), BASE_FILE).exists());
    }

    @Test
    public void thePermissionsStepAsksForTheMicrophoneAndOpensTheSettings() throws Exception {
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The maker's autostart page is registered so the checklist has a page to open.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(autostart);
        Activity wizard = launch(null);
        AppHost.tap(wizard, "btnNext");
        assertTrue(shows(wizard, "Permissions"));
        assertTrue(text(wizard, "textMissingPermissions").contains("• Allow the microphone"));
        // With nothing granted, the microphone is listed as missing and Next stays disabled.
        assertFalse(wizard.findViewById(id("btnNext")).isEnabled());

        // the microphone: the system asks, the user allows
        AppHost.tap(wizard, "btnChecklistMicrophone");
        // The test reads the recorded request and delivers the answer itself: it grants first,
        // then calls onRequestPermissionsResult with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        AppHost.grantMicrophone();
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertTrue(prefs.getBoolean("micPermissionAsked", false));
        assertEquals("Done", text(wizard, "btnChecklistMicrophone"));
        assertFalse(text(wizard, "textMissingPermissions").contains("• Allow the microphone"));

        // the keyboard's settings, then its grant given there
        AppHost.tap(wizard, "btnChecklistAccessibility");
        // The accessibility row opens the input method settings. The grant is given there and seen
        // when the wizard resumes.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        grantPermissions();
        AppHost.comeBack(wizard);
        assertEquals("Done", text(wizard, "btnChecklistAccessibility"));
        // With both grants present, Next becomes enabled.
        assertTrue(wizard.findViewById(id("btnNext")).isEnabled());

        // the maker's autostart page, which can be opened again
        assertEquals("Allow", text(wizard, "btnChecklistAutostart"));
        AppHost.tap(wizard, "btnChecklistAutostart");
        assertEquals(autostart, shadowOf(wizard).getNextStartedActivity().getComponent());
        assertTrue(prefs.getBoolean("autostartVisited", false));
        assertEquals("Done", text(wizard, "btnChecklistAutostart"));
        // The visit is stored as a flag and shown as Done, and the row stays clickable so the page
        // can be opened again.
        assertTrue(wizard.findViewById(id("btnChecklistAutostart")).isClickable());
    }

    @Test
    public void theKeyboardStepTestsTheKeyboardAndPicksTheDictationMode() throws Exception {
        install();
        grantPermissions();
        // With a model and the grants present, replay starts at step 1, and three Next taps reach
        // step 4.
        Activity wizard = launch(new Intent().putExtra("replay", true));
        for (int i = 0; i < 3; i++) AppHost.tap(wizard, "btnNext");
        assertTrue(shows(wizard, "Try the keyboard"));
        assertEquals("The voice keyboard is not in use yet. Pick it, then type or dictate below.", text(wizard, "textKeyboardStatus"));

        EditText field = wizard.findViewById(id("testText"));
        assertTrue(field.hasFocus());
        // Text from another keyboard does not count, the voice keyboard's does.
        field.setText("hello there");
        // Text set directly, not committed by the voice keyboard, leaves the success line hidden.
        assertFalse(shows(wizard, "It works: your text arrived."));
        AppHost.feedMicrophone(RecognitionTest.speech(0.2, 0.7));
        // The microphone is fed before the keyboard starts. The keyboard attaches to the field
        // under the wizard's package.
        WhisperInputMethodService keyboard = AppHost.startKeyboard(WhisperInputMethodService.class, field, wizard.getPackageName());
        // The cursor goes to the end, so the dictation is appended after "hello there" with a
        // space.
        field.setSelection(field.length());
        long now = SystemClock.uptimeMillis();
        // The press and the release share a timestamp and the point (1, 1). The test waits for the
        // dictation to reach the field while the button is held, then releases it.
        keyboard.micButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitUntil(() -> field.getText().toString().equals("hello there speech 0.7 seconds"));
        keyboard.micButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(shows(wizard, "It works: your text arrived."));
        // onDestroy shuts the keyboard service down before the mode checks.
        keyboard.onDestroy();

        // Hold is the readout before any pick. Each pick stores recordMode, and the readout
        // follows it.
        assertEquals("Hold: records while you hold the mic button.", text(wizard, "modeReadout"));
        AppHost.tap(wizard, "modeTap");
        assertEquals("tap", prefs.getString("recordMode", null));
        assertEquals("Tap: tap to start, tap again to stop.", text(wizard, "modeReadout"));
        AppHost.tap(wizard, "modeAuto");
        assertEquals("auto", prefs.getString("recordMode", null));

        AppHost.tap(wizard, "btnNext");
        // Next on step 4 reaches step 5, the bubble step.
        assertTrue(shows(wizard, "Step 5 of 5") && shows(wizard, "Dictation bubble"));
        assertEquals("Turn on", text(wizard, "btnOverlay"));
    }

    @Test
    public void theWizardIsLeftByNextOnTheLastStepPreviousSkipAndBack() throws Exception {
        install();
        grantPermissions();
        Activity wizard = launch(new Intent().putExtra("replay", true));
        AppHost.tap(wizard, "btnNext");
        AppHost.tap(wizard, "btnNext");
        // Two Next taps reach step 3, and Previous goes back to step 2.
        AppHost.tap(wizard, "btnPrevious");
        assertTrue(shows(wizard, "Step 2 of 5"));
        // Back moves one step back while there is one, and leaves the wizard on step 1.
        back(wizard);
        assertTrue(shows(wizard, "Step 1 of 5"));
        assertFalse(wizard.isFinishing());
        back(wizard);
        assertTrue("back on the first step leaves", wizard.isFinishing());

        Activity again = launch(new Intent().putExtra("replay", true));
        // Four Next taps reach step 5, where Next reads "Start dictating". Tapping it stores
        // onboardingDone and finishes the wizard.
        for (int i = 0; i < 4; i++) AppHost.tap(again, "btnNext");
        assertEquals("Start dictating", text(again, "btnNext"));
        AppHost.tap(again, "btnNext");
        assertTrue(prefs.getBoolean("onboardingDone", false));
        assertTrue(again.isFinishing());

        // a returning user (no model now) enters on the model step with History, and back leaves
        Files.delete(new File(ModelDownloadManager.getInstance(again).modelsDir(), BASE_FILE).toPath());
        // With onboarding done and the model file deleted, a plain launch enters on step 3 with
        // Skip shown and Previous hidden, and back leaves.
        Activity returning = launch(null);
        assertTrue(shows(returning, "Step 3 of 5"));
        assertTrue(visible(returning, "btnSkip"));
        assertEquals(View.INVISIBLE, returning.findViewById(id("btnPrevious")).getVisibility());
        back(returning);
        assertTrue(returning.isFinishing());
    }

    // ---- the device, the network, the server

    private static void device(long totalMb, boolean lowRam, String abi) {
        ActivityManager manager = AppHost.app().getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // totalMb is a long, so the product is computed in long arithmetic: 300 gives 314,572,800
        // bytes, and 8192 gives 8,589,934,592, which is beyond int range.
        memory.totalMem = totalMb * 1024 * 1024;
        // Half the total is reported as free.
        memory.availMem = memory.totalMem / 2;
        shadowOf(manager).setMemoryInfo(memory);
        shadowOf(manager).setIsLowRamDevice(lowRam);
        ShadowBuild.setSupportedAbis(new String[]{abi});
        // An ABI whose name contains "64" counts as 64-bit. arm64-v8a is listed, while armeabi-v7a
        // leaves the 64-bit list empty.
        ShadowBuild.setSupported64BitAbis(abi.contains("64") ? new String[]{abi} : new String[0]);
    }

    /** The microphone and the keyboard's accessibility grant, as the system's settings give them. */
    private static void grantPermissions() {
        AppHost.grantMicrophone();
        // The wizard reads this accessibility setting as the keyboard's grant.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.quadalor/com.quadalor.overlay.DictationOverlayService");
    }

    /** A model already on the device. */
    private static void install() throws IOException {
        File file = new File(ModelDownloadManager.getInstance(AppHost.app()).modelsDir(), BASE_FILE);
        // A file of 1000 zero bytes under BASE_FILE makes the model count as installed.
        Files.write(file.toPath(), new byte[1000]);
    }

    private void serve(String path, int size) throws IOException {
        File file = new File(served, path);
        // mkdirs creates nested folders such as those in HF_PATH or "mirror/".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    /** Lets the queued download run, as WorkManager does once its network is there. */
    private static void runQueued() throws Exception {
        // Only the base model's unique work is examined, and only enqueued entries are released.
        for (WorkInfo work : WorkManager.getInstance(AppHost.app())
                .getWorkInfosForUniqueWork(ModelDownloadManager.workName(BASE)).get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                // The test driver then runs the work as if its network and other constraints were
                // met.
                WorkManagerTestInitHelper.getTestDriver(AppHost.app()).setAllConstraintsMet(work.getId());
            }
        }
    }

    // ---- the screen

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The activity class comes from AppHost.launcherClass by name; asSubclass throws if that
        // class is not an Activity.
        return AppHost.launch(Class.forName(AppHost.launcherClass()).asSubclass(Activity.class), intent);
    }

    private static Activity toModelStep() throws ClassNotFoundException {
        // The grants come first, because the permissions step keeps Next disabled without them.
        // The two taps then go from welcome to permissions to the model step.
        grantPermissions();
        Activity wizard = launch(null);
        AppHost.tap(wizard, "btnNext");
        AppHost.tap(wizard, "btnNext");
        assertTrue(shows(wizard, "Step 3 of 5"));
        return wizard;
    }

    /** The system's back button. */
    private static void back(Activity activity) {
        activity.onBackPressed();
        // idle runs what the back press posted before the test checks the step.
        AppHost.idle();
    }

    private static int id(String name) {
        // getIdentifier returns 0 for a name that has no id.
        return AppHost.app().getResources().getIdentifier(name, "id", AppHost.app().getPackageName());
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(id(idName))).getText().toString();
    }

    private static boolean visible(Activity activity, String idName) {
        return activity.findViewById(id(idName)).getVisibility() == View.VISIBLE;
    }

    /** Whether the screen shows this text (a line of the describe output). */
    private static boolean shows(Activity activity, String text) {
        // The text is wrapped in quotes, so only a whole quoted entry of the describe output
        // matches, not part of a longer string.
        return AppHost.describe(activity).contains("\"" + text + "\"");
    }

    private static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s, polled every 20 ms, and fail throws an AssertionError that ends
        // the test.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            AppHost.waitFor(20);
        }
    }
}
