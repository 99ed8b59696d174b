/*
 * Checks the app's shared helpers under Robolectric through AppHost: the dictation history store,
 * the crash log and its upload, the license and overlay trial checks, and the theme and mode
 * settings. The crash tests point the server setting at a LocalServer that serves target/models.
 * The send helper posts a report on its own thread, as the crash prompt does, then runs the main
 * looper until the ReportCallback hands over its answer. The server field is shared with the After
 * method, so any test that starts a server has it stopped.
 */
package com.quadalor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.quadalor.host.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dictation.overlay.BackgroundTask;
import app.language.AppUtils;
import app.listeners.HistoryEntry;
import app.listeners.HistoryRepository;
import app.util.UiHelper;
import callbacks.ReportCallback;
import license.LicenseParser;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
    private LocalServer server;

    @After
    public void stopServer() {
        // Null for tests that never start a server.
        if (server != null) server.stop();
    }

    @Test
    public void dictationsAreStoredSearchedAndDeleted() throws Exception {
        HistoryRepository store = HistoryRepository.getInstance(AppHost.app());
        CountDownLatch stored = new CountDownLatch(1);
        store.add("buy milk and bread", "en", "tflite-base-topworld", 2300, null);
        // Only this second add has a callback, so the latch falls once it fires; if it has not
        // fired within 5 seconds, the test fails before searching.
        store.add("call the office at nine", "de", "sherpa-parakeet-v3", 1200, stored::countDown);
        assertTrue(stored.await(5, TimeUnit.SECONDS));

        ArrayList<HistoryEntry> all = store.search(null);
        assertEquals(2, all.size());
        assertEquals("call the office at nine", all.get(0).text); // newest first
        // A padded, upper-case query still finds the one lowercase entry, so the search is
        // expected to trim the query and ignore case.
        ArrayList<HistoryEntry> found = store.search(" MILK ");
        assertEquals(1, found.size());
        HistoryEntry milk = found.get(0);
        assertEquals("buy milk and bread", milk.text);
        assertEquals("en", milk.lang);
        assertEquals("tflite-base-topworld", milk.model);
        assertEquals(2300, milk.durationMs);
        assertTrue(milk.createdAt > 0);

        // the history screen's delete statements
        store.getWritableDatabase().delete("history", "id = ?", new String[]{String.valueOf(milk.id)});
        // An empty query returns every remaining row, as null does: one row after the milk entry
        // is deleted by id, none after the delete with no condition.
        assertEquals(1, store.search("").size());
        store.getWritableDatabase().delete("history", null, null);
        assertTrue(store.search(null).isEmpty());
    }

    @Test
    public void crashIsSavedThenSentToTheServerAndDiscarded() throws Exception {
        Application app = AppHost.app();
        server = AppHost.useLocalServer(new File("target/models"));
        // The 300 nested recurse calls give a stack far longer than 2500 characters, so the length
        // check below shows the saved stack is cut. The quoted key in the message lets the test
        // check that the value is replaced by an ellipsis before saving.
        Thread crashing = new Thread(() -> recurse(300), "worker-7");
        crashing.start();
        crashing.join();

        // After the uncaught exception ends the thread, a crash log is expected as JSON holding
        // the thread name and the stack.
        JSONObject saved = new JSONObject(AppUtils.readCrashLog(app));
        assertEquals("worker-7", saved.getString("thread"));
        String stack = saved.getString("stack");
        assertTrue(stack, stack.startsWith("java.lang.IllegalStateException: key \"\u2026\" refused\n  at "));
        assertFalse(stack.contains("secret-42"));
        assertTrue(stack.length() <= 2500);

        JSONObject payload = new JSONObject().put("kind", "panic").put("stack", stack)
                .put("install_id", AppUtils.getInstallId(app)).put("ts", AppUtils.currentTimestamp());
        // Once the server takes the report, exactly one POST to /sw/report is recorded, it names
        // the exception, and no crash log is left to read.
        assertEquals(Boolean.TRUE, send(payload));
        assertEquals(1, server.posts.size());
        assertTrue(server.posts.get(0).startsWith("/sw/report {"));
        assertTrue(server.posts.get(0).contains("IllegalStateException"));
        assertNull(AppUtils.readCrashLog(app));
    }

    @Test
    public void aReportTheServerDoesNotTakeStaysPending() throws Exception {
        Application app = AppHost.app();
        server = AppHost.useLocalServer(new File("target/models"));
        // The server still runs, but the report path now sits under /gone. The callback gets
        // FALSE, nothing is recorded, and the log that CrashHandler saved for the RuntimeException
        // stays.
        AudioFactory.getPreferences(app).edit().putString("serverUrl", server.url() + "/gone").commit();
        new app.language.CrashHandler(app, null).uncaughtException(Thread.currentThread(), new RuntimeException("disk full"));

        assertEquals(Boolean.FALSE, send(new JSONObject().put("stack", AppUtils.readCrashLog(app))));
        assertTrue(server.posts.isEmpty());
        assertTrue(AppUtils.readCrashLog(app).contains("disk full"));
    }

    @Test
    public void madeUpKeyIsRefusedAndTheTrialCountsDown() {
        Application app = AppHost.app();
        SharedPreferences prefs = AudioFactory.getPreferences(app);
        assertNull(LicenseParser.parse("made-up-key-0001"));
        prefs.edit().putString("licenseToken", "made-up-key-0001").putBoolean("translate", true)
                .putInt("overlayTrialUsed", 150).commit();
        // This static field is cleared so that the getLicense result below does not depend on a
        // value left from earlier code.
        UiHelper.cachedLicense = null;
        assertNull(UiHelper.getLicense(app));
        assertFalse(UiHelper.hasPurchase(app));
        // Worked numbers: 150 used leaves 50, 250 leaves 0 and -3 leaves 200. The remaining count
        // acts as 200 minus the used count, kept within 0 to 200. Translation is on only while
        // trial is left.
        assertEquals(50, UiHelper.getTrialRemaining(app));
        assertTrue(UiHelper.isTranslateEnabled(app));

        prefs.edit().putInt("overlayTrialUsed", 250).commit();
        assertEquals(0, UiHelper.getTrialRemaining(app));
        assertFalse(UiHelper.isPremium(app));
        assertFalse(UiHelper.isTranslateEnabled(app));
        prefs.edit().putInt("overlayTrialUsed", -3).commit();
        assertEquals(200, UiHelper.getTrialRemaining(app));
        prefs.edit().putBoolean("rustorePurchase", true).commit();
        assertTrue(UiHelper.hasPurchase(app));
        // With the purchase flag set, the trial reports none remaining.
        assertEquals(0, UiHelper.getTrialRemaining(app));
    }

    @Test
    public void themeChoiceAndRecordModeAreReadFromTheSettings() {
        Application app = AppHost.app();
        SharedPreferences prefs = AudioFactory.getPreferences(app);
        assertEquals("hold", AppUtils.readDictationMode(prefs));
        assertEquals("https://app-updates.example", AppUtils.getServerUrl(app));

        // The key and the first theme colour are read before nightMode changes. The test can then
        // show that "dark" changes the key and sets the night bit of the themed context, and that
        // "cream" changes the accent.
        String systemKey = AppUtils.themeKey(app);
        int systemAccent = AppUtils.themeColors(app)[0];
        prefs.edit().putString("nightMode", "dark").commit();
        assertNotEquals(systemKey, AppUtils.themeKey(app));
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                AppUtils.createThemedContext(app).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        prefs.edit().putString("nightMode", "cream").commit();
        assertNotEquals(systemAccent, AppUtils.themeColors(app)[0]);
    }

    private static void recurse(int depth) {
        // Thrown only at the bottom of the recursion, so every recurse frame is on the stack.
        if (depth == 0) throw new IllegalStateException("key \"secret-42\" refused");
        recurse(depth - 1);
    }

    /** Sends a report as the crash prompt does and returns what its callback got on the main thread. */
    private static Boolean send(JSONObject payload) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // BackgroundTask gets a main-looper Handler, so the callback's answer reaches result only
        // while that looper is run.
        ReportCallback callback = new ReportCallback(AppHost.app(), 2, result::set);
        new Thread(new BackgroundTask("/sw/report", payload, callback, new Handler(Looper.getMainLooper()), 1),
                "feedback-post").start();
        // At most 250 rounds of 20 ms, about 5 seconds of looper time. Null is returned if no
        // answer came by then.
        for (int i = 0; i < 250 && result.get() == null; i++) {
            AppHost.waitFor(20);
        }
        return result.get();
    }
}
