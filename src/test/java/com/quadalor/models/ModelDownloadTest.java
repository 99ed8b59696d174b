/*
 * Exercises the download manager directly, without the screen. It covers downloads from a local
 * server through WorkManager, cancelling and resuming from a .part file, the Wi-Fi-only rule, an
 * unreachable server, importing picked documents, and paid models and the fallback selection. A
 * listener added in setUp records state changes, completions and progress into thread-safe lists
 * that the test thread polls, and it selects each model that completes. Downloads run only after
 * runQueued releases their WorkManager constraints, and only if the current network allows them.
 * Each test puts at most one file on the server, through serve().
 */
package com.quadalor.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quadalor.host.AppHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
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

import app.model.DownloadListener;
import app.model.ImportState;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;
    private ModelDownloadManager manager;
    private SharedPreferences prefs;
    /**
     * One worker thread, handed to WorkManager in setUp and closed in tearDown.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    /** What the listeners heard: "complete <id>" and "state <id> <code>"; progress as {done, total, speed}. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists, because the listener adds to them from the worker thread while the test
     * thread reads them.
     */
    private final List<long[]> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // The manager is obtained after WorkManager starts, since download() enqueues work with
        // it.
        AppHost.startWorkManager(workers);
        manager = ModelDownloadManager.getInstance(AppHost.app());
        prefs = AudioFactory.getPreferences(AppHost.app());
        manager.listeners.add(new DownloadListener() {
            @Override
            public void onModelStateChanged(String modelId, String state) {
                events.add("state " + modelId + " " + state);
            }

            @Override
            public void onDownloadProgress(String modelId, long bytesDownloaded, long totalBytes, long speed) {
                progress.add(new long[]{bytesDownloaded, totalBytes, speed});
            }

            @Override
            public void onDownloadComplete(String modelId) {
                events.add("complete " + modelId);
                manager.selectModel(modelId); // as the wizard does when nothing else is usable
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that call serve() start a server, so it can be null here.
        if (server != null) server.stop();
        AppHost.closeWorkManager(workers);
    }

    @Test
    public void downloadedModelLandsInTheModelsDirWithProgressAndIsSelected() throws Exception {
        // 300,000 random bytes, compared byte for byte after the download, so a truncated or
        // reordered copy fails.
        byte[] content = serve("whisper-base-topworld.tflite", 300_000);
        AppHost.onWifi();
        ModelInfo model = ModelRegistry.find("tflite-base-topworld");

        assertTrue(manager.download(model));
        runQueued(model);
        waitUntil(() -> events.contains("complete tflite-base-topworld"));

        File file = new File(manager.modelsDir(), "whisper-base-topworld.tflite");
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // The finished file replaces its .part, so the partial file must be gone.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(new File(manager.modelsDir(), "filters_vocab_multilingual.bin").length() > 0); // its vocab file
        // The last progress event must report the whole file, 300,000 of 300,000 bytes, with a
        // positive speed.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(300_000, last[0]);
        assertEquals(300_000, last[1]);
        assertTrue(last[2] > 0);
        // Selected by the listener's completion callback, and visible both through the manager and
        // in the preferences.
        assertEquals("tflite-base-topworld", manager.findSelectedModel().name);
        assertEquals("tflite-base-topworld", prefs.getString("selectedModelId", null));
        assertNotNull(AppHost.app().getSystemService(NotificationManager.class).getNotificationChannel("model_downloads"));
    }

    @Test
    public void cancelledDownloadReportsCancelledOnceAndLaterResumesFromItsPart() throws Exception {
        byte[] content = serve("whisper-base.en.tflite", 2_000_000);
        // Slows the transfer so the cancel arrives before the 2,000,000 bytes are through.
        server.pauseMillis = 100;
        AppHost.onWifi();
        ModelInfo model = ModelRegistry.find("tflite-base-en");
        File file = new File(manager.modelsDir(), "whisper-base.en.tflite");
        File part = new File(file.getPath() + ".part");

        manager.download(model);
        runQueued(model);
        waitUntil(() -> !progress.isEmpty());
        manager.cancelDownload("tflite-base-en");
        waitUntil(() -> !events.isEmpty());
        // Gives any late events time to arrive, so the next check proves the cancel is reported
        // once and nothing else follows.
        AppHost.waitFor(300);

        assertEquals(List.of("state tflite-base-en cancelled"), events);
        assertFalse(file.exists());
        long kept = part.length();
        // The .part holds some but not all bytes; that count is what the resumed download must
        // start beyond.
        assertTrue(kept > 0 && kept < content.length);

        // The second download runs at full speed and must report its first progress past the kept
        // length, which shows it continued from the .part.
        server.pauseMillis = 0;
        progress.clear();
        manager.download(model);
        runQueued(model);
        waitUntil(() -> events.contains("complete tflite-base-en"));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertTrue("resumed from the part", progress.get(0)[0] > kept);
    }

    @Test
    public void onMobileDataWifiOnlyIsReportedAndSwitchedOffTheDownloadRuns() throws Exception {
        ModelInfo model = ModelRegistry.find("tflite-base-en");
        serve("whisper-base.en.tflite", 1000);
        // No onWifi() here, and Wi-Fi-only is still the default, so the first attempt reports
        // wifi_required instead of downloading.
        manager.download(model); // Wi-Fi only, the default
        runQueued(model);
        waitUntil(() -> !events.isEmpty());
        assertEquals("state tflite-base-en wifi_required", events.get(0));

        // With Wi-Fi-only off, the same download is queued again and completes.
        prefs.edit().putBoolean("wifiOnlyDownloads", false).commit();
        manager.download(model);
        runQueued(model);
        waitUntil(() -> events.contains("complete tflite-base-en"));
    }

    @Test
    public void failedDownloadsReportTheirCodes() throws Exception {
        ModelInfo model = ModelRegistry.find("tflite-base-en");
        serve("whisper-base.en.tflite", 1000);

        // nothing listens at the server's address
        AppHost.onWifi();
        // Nothing listens on port 1 of the loopback address, so the connection fails and the
        // manager reports io_error.
        prefs.edit().putString("serverUrl", "http://127.0.0.1:1").commit();
        manager.download(model);
        runQueued(model);
        waitUntil(() -> !events.isEmpty());
        assertEquals("state tflite-base-en io_error", events.get(0));
        assertFalse(manager.isInstalled(model));
    }

    @Test
    public void importOfPickedFilesInstallsTheModel() throws Exception {
        ModelInfo model = ModelRegistry.find("sherpa-gigaam-ru");
        byte[] onnx = random(50_000);
        Uri onnxUri = pick("model.int8.onnx", onnx);
        Uri tokensUri = pick("tokens.txt", "a 0\nb 1\n".getBytes());

        // A document that is not one of the model's files fails the import, and the model's id is
        // listed as failed.
        ImportState wrong = manager.importModel(model, List.of(pick("notes.txt", new byte[10])));
        assertFalse(wrong.complete);
        assertEquals(List.of("sherpa-gigaam-ru"), wrong.failedModelIds); // the "wrong files" message
        assertFalse(manager.isInstalled(model));

        // Two files are counted, the ONNX bytes arrive unchanged, and no leftover whose name
        // starts with "import" remains in the models directory.
        ImportState done = manager.importModel(model, List.of(onnxUri, tokensUri));
        assertTrue(done.complete);
        assertEquals(2, done.fileCount);
        assertTrue(manager.isInstalled(model));
        assertArrayEquals(onnx, Files.readAllBytes(new File(manager.modelsDir(), "sherpa-gigaam-ru/model.int8.onnx").toPath()));
        String[] left = manager.modelsDir().list((dir, name) -> name.startsWith("import"));
        assertEquals(0, left.length);
    }

    @Test
    public void paidModelNeedsALicenceAndTheSelectionFallsBackToAnInstalledModel() throws Exception {
        ModelInfo paid = ModelRegistry.find("tflite-medium-full");
        // Without Pro or a kept claim, a paid model can be neither selected nor downloaded, and
        // nothing is stored as selected.
        assertFalse(manager.selectModel("tflite-medium-full"));
        assertFalse(manager.download(paid));
        assertNull(prefs.getString("selectedModelId", null));

        // Listing the model as kept from before makes it selectable without Pro.
        prefs.edit().putString("proModelsKeptFromBefore", "sherpa-gigaam-ru,tflite-medium-full").commit();
        assertTrue(manager.selectModel("tflite-medium-full"));

        // the selected model is not on this device: the first installed one is used
        assertNull(manager.findSelectedModel());
        // Once a 100-byte Whisper Base English file exists, the selection falls back to that
        // installed model.
        Files.write(new File(manager.modelsDir(), "whisper-base.en.tflite").toPath(), new byte[100]);
        assertEquals("tflite-base-en", manager.findSelectedModel().name);
    }

    /** Puts a file on the local server where the "hf" source of the Whisper models finds it. */
    private byte[] serve(String name, int size) throws IOException {
        // TemporaryFolder refuses an existing folder name, so a test can call serve() only once.
        File folder = tmp.newFolder("server");
        File file = new File(folder, "hf/models/whisper-tflite/resolve/main/" + name);
        file.getParentFile().mkdirs();
        byte[] content = random(size);
        Files.write(file.toPath(), content);
        // Starts the server over the new folder and keeps it so tearDown can stop it.
        server = AppHost.useLocalServer(folder);
        return content;
    }

    /** A document the user picked, as the system's file picker hands it over. */
    private static Uri pick(String name, byte[] content) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        // Each URI carries a single stream, so every picked document can be read once.
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        return uri;
    }

    /** Lets the queued download of the model run, as WorkManager does once the network that it asks for is there. */
    private static void runQueued(ModelInfo model) throws Exception {
        // UNMETERED work is not released on a metered network, the same choice WorkManager makes;
        // work that needs only CONNECTED is released on any network.
        boolean metered = AppHost.app().getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
        for (WorkInfo work : WorkManager.getInstance(AppHost.app())
                .getWorkInfosForUniqueWork(ModelDownloadManager.workName(model.name)).get()) {
            // Only queued work is released; finished or cancelled entries of the same unique name
            // are left alone.
            if (work.getState() == WorkInfo.State.ENQUEUED
                    && !(metered && work.getConstraints().getRequiredNetworkType() == NetworkType.UNMETERED)) {
                WorkManagerTestInitHelper.getTestDriver(AppHost.app()).setAllConstraintsMet(work.getId());
            }
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            AppHost.waitFor(20);
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run, so a failing comparison can be
        // reproduced.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
