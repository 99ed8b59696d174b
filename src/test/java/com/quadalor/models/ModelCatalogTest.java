/*
 * Drives the model catalogue screen the way a user would, and checks what it leads to: the visible
 * text, the app's preferences, the files in the models directory and the WorkManager records. Each
 * test starts WorkManager on one worker thread and a local HTTP server that serves files from a
 * temporary folder, and tearDown stops both. Queued downloads stay queued until runQueued releases
 * their constraints. Asynchronous results are polled with waitUntil, and lookups go through
 * resource id names and row titles via AppHost helpers. Seeding happens before open(), because the
 * screen reads files and preferences when it starts.
 */
package com.quadalor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quadalor.ProActivity;
import com.quadalor.host.AppHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.shadows.ShadowDialog;

import app.model.ModelDownloadManager;
import app.model.ModelFile;
import app.model.ModelRegistry;
import speech.recorder.AudioFactory;
import stubs.LocalServer;

/** The model catalogue, used as a user would: filter chips, the rows' buttons, the import card, downloads from the local server. */
@RunWith(RobolectricTestRunner.class)
public class ModelCatalogTest {
    /**
     * A fresh folder per test holds the server's files, so no download or served file leaks into
     * the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The single worker thread WorkManager runs downloads on; it is handed back to
     * AppHost.closeWorkManager in tearDown.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    /**
     * The same preferences the app reads, so tests can seed selectedModelId, wifiOnlyDownloads and
     * proModelsKeptFromBefore and check what the screen wrote.
     */
    private SharedPreferences prefs;
    private LocalServer server;
    /**
     * Root of the served tree; serve() places files under it at the paths the download source
     * requests.
     */
    private File served;

    @Before
    public void setUp() throws IOException {
        // WorkManager must be up before the activity or any tap enqueues work.
        AppHost.startWorkManager(workers);
        RuntimeEnvironment.setQualifiers("w400dp-h2400dp"); // a tall phone: every row of the list is laid out
        // Obtained after the qualifiers are set and before any test edits them; tests commit() so
        // the screen sees the values when it opens.
        prefs = AudioFactory.getPreferences(AppHost.app());
        served = tmp.newFolder("server");
        // The server is pointed at the served folder for the whole test; files written there later
        // are still served.
        server = AppHost.useLocalServer(served);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHost.closeWorkManager(workers);
    }

    /**
     * One installed model is enough to make the storage line non-zero; the others must show as
     * downloadable rows.
     */
    @Test
    public void theCatalogueShowsItsSectionsByFilterWithTheStorageUsedAndTheImportCard() throws Exception {
        install("tflite-base-en");
        Activity catalog = open();
        String all = AppHost.describe(catalog);
        // Search start for the ordered check: each expected line must be found at or after where
        // the previous one was found.
        int at = 0;
        for (String line : new String[]{"#modelTitle \"Parakeet\"", "\"Parakeet v3\"", "#modelTitle \"GigaAM\"", "\"GigaAM Russian\"",
                "#modelTitle \"Multilingual\"", "\"Whisper Small\"", "\"Whisper Base\"", "\"Whisper Medium\"",
                "#modelTitle \"English\"", "\"Whisper Base English\"", "\"Import model files\""}) {
            assertTrue(line + " in order:\n" + all, all.indexOf(line, at) >= 0);
            // Keeps the match position rather than moving past it, so the order check tolerates
            // lines sharing a prefix but still fails when a section comes before an earlier one.
            at = all.indexOf(line, at);
        }
        assertTrue(all, all.contains("\"English only · 78 MB · Fast · compact\""));
        // The figure is the sum of what install() wrote, 2000 bytes per file of the installed
        // model.
        assertTrue(all.contains("#storage_text \"Models use 2.0 kB\""));

        // The GigaAM chip keeps only that section, and the import card stays at the end under
        // every filter.
        AppHost.tap(catalog, "filter_gigaam");
        String gigaam = AppHost.describe(catalog);
        assertTrue(gigaam.contains("\"GigaAM Russian\"") && gigaam.contains("\"Import model files\""));
        assertFalse(gigaam.contains("\"Parakeet v3\"") || gigaam.contains("\"Whisper Base English\""));

        AppHost.tap(catalog, "filter_english");
        String english = AppHost.describe(catalog);
        assertTrue(english.contains("#modelTitle \"English\"") && english.contains("\"Whisper Base English\""));
        assertFalse(english.contains("\"Whisper Small\""));
    }

    @Test
    public void aDownloadFromItsRowShowsItsProgressAndCanBeCancelled() throws Exception {
        // 2,000,000 bytes is shown as 1.9 MB, since 2,000,000 / 1,048,576 ≈ 1.907.
        serve("hf/models/whisper-tflite/resolve/main/whisper-base.en.tflite", 2_000_000);
        // Slowing the server keeps the download running long enough to read the progress text and
        // tap cancel mid-transfer.
        server.pauseMillis = 100;
        // Wi-Fi-only is the default, so without this the download would not be allowed to run.
        AppHost.onWifi();
        Activity catalog = open();
        tapIn(row(catalog, "Whisper Base English"), "model_item_download_button");
        // The tap only enqueues; releasing the constraints is what starts the transfer.
        runQueued("tflite-base-en");
        // The speed part appears only after some bytes have been timed, so the wait is for that
        // and not for the first progress.
        waitUntil(() -> progress(catalog).contains("MB/s"));
        assertTrue(progress(catalog), progress(catalog).matches("\\d+\\.\\d of 1\\.9 MB, \\d+\\.\\d MB/s"));
        assertFalse(shown(row(catalog, "Whisper Base English"), "model_item_download_button"));

        // After cancel, the row returns to its download button and hides the progress. The remove
        // button stays because a partial file is left, and the work is recorded as CANCELLED.
        tapIn(row(catalog, "Whisper Base English"), "model_item_cancel_button");
        waitUntil(() -> shown(row(catalog, "Whisper Base English"), "model_item_download_button"));
        assertFalse(shown(row(catalog, "Whisper Base English"), "model_item_progress_container"));
        assertTrue("the partial download can be removed", shown(row(catalog, "Whisper Base English"), "model_item_remove_button"));
        assertEquals(WorkInfo.State.CANCELLED, work("tflite-base-en").getState());
    }

    @Test
    public void aPaidModelNeedsProAndALargeModelOnALowMemoryPhoneAsksFirst() throws Exception {
        Activity catalog = open();
        tapIn(row(catalog, "Whisper Medium"), "model_item_download_button");
        assertTrue(AppHost.describe(catalog).contains("\"This model needs Pro.\""));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to the Pro screen, and the download is still not queued.
        assertEquals(ProActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
        assertNull(work("tflite-medium-full"));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 100,000,000 bytes is what the warning shows as 100 MB free next to the model's 250 MB.
        memory.availMem = 100_000_000;
        shadowOf(catalog.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        tapIn(row(catalog, "Whisper Small"), "model_item_download_button");
        assertTrue(AppHost.describe(catalog), AppHost.describe(catalog).contains(
                "\"This model is 250 MB, and only 100 MB of memory is free: it may not run well. Continue anyway?\""));
        // Nothing is queued while the memory question is open; only the positive answer enqueues,
        // and the work stays ENQUEUED because its constraints are not released here.
        assertNull(work("tflite-small-full"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WorkInfo.State.ENQUEUED, work("tflite-small-full").getState());
    }

    @Test
    public void anInstalledModelIsSelectedFromItsRowButAPaidOneNeedsPro() throws Exception {
        install("tflite-base-en");
        install("tflite-base-topworld");
        install("tflite-medium-full");
        // Seeded before open() so the screen starts with Whisper Base English marked as selected.
        prefs.edit().putString("selectedModelId", "tflite-base-en").commit();
        Activity catalog = open();
        assertTrue(shown(row(catalog, "Whisper Base English"), "model_item_selected_chip"));
        assertFalse(shown(row(catalog, "Whisper Base English"), "model_item_select_button"));

        // Selecting an installed free model writes its id to the preferences and moves the chip
        // off the previous row.
        tapIn(row(catalog, "Whisper Base"), "model_item_select_button");
        assertEquals("tflite-base-topworld", prefs.getString("selectedModelId", null));
        assertEquals("Selected", text(row(catalog, "Whisper Base"), "model_item_selected_chip"));
        assertFalse(shown(row(catalog, "Whisper Base English"), "model_item_selected_chip"));

        // Installed is not enough for a paid model: selecting it asks for Pro and leaves the
        // stored selection as it was.
        tapIn(row(catalog, "Whisper Medium"), "model_item_select_button");
        assertTrue(AppHost.describe(catalog).contains("\"This model needs Pro.\""));
        assertEquals("tflite-base-topworld", prefs.getString("selectedModelId", null));
    }

    @Test
    public void removingAModelDeletesItsFilesItsSelectionAndItsPartialDownload() throws Exception {
        install("tflite-base-en");
        install("tflite-base-topworld");
        install("tflite-medium-full");
        // A partial download of Whisper Small, with no finished file, so its row has something to
        // remove.
        File part = new File(modelsDir(), "whisper-small.tflite.part");
        Files.write(part.toPath(), new byte[500]);
        // Both Medium and GigaAM are listed as kept from before, so Medium counts as held without
        // Pro at first.
        prefs.edit().putString("selectedModelId", "tflite-base-en")
                .putString("proModelsKeptFromBefore", "sherpa-gigaam-ru,tflite-medium-full").commit();
        Activity catalog = open();

        tapIn(row(catalog, "Whisper Base English"), "model_item_remove_button");
        assertTrue(AppHost.describe(catalog).contains("\"Delete Whisper Base English from this device?\""));
        // Deleting the selected model also clears selectedModelId, and the row offers the download
        // again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(modelsDir(), "whisper-base.en.tflite").exists());
        assertNull(prefs.getString("selectedModelId", null));
        assertTrue(shown(row(catalog, "Whisper Base English"), "model_item_download_button"));

        // a paid model kept from before it became paid: deleting it gives up the claim, without a warning while it is held
        tapIn(row(catalog, "Whisper Medium"), "model_item_remove_button");
        assertFalse(AppHost.describe(catalog).contains("without Pro it cannot be downloaded again"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Only Medium's id is dropped from the comma-separated list; the GigaAM entry stays.
        assertEquals("sherpa-gigaam-ru", prefs.getString("proModelsKeptFromBefore", null));
        install("tflite-medium-full");
        // Reinstalled with no claim left, the screen is refreshed so its remove dialog now carries
        // the warning; the negative button keeps the model.
        AppHost.comeBack(catalog);
        tapIn(row(catalog, "Whisper Medium"), "model_item_remove_button");
        assertTrue(AppHost.describe(catalog).contains("This is a Pro model: without Pro it cannot be downloaded again."));
        press(DialogInterface.BUTTON_NEGATIVE);

        // Removing a model that has only a partial file deletes the .part, after which nothing is
        // left to remove.
        tapIn(row(catalog, "Whisper Small"), "model_item_remove_button");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(part.exists());
        assertFalse(shown(row(catalog, "Whisper Small"), "model_item_remove_button"));
    }

    @Test
    public void importedFilesOfAChosenModelInstallItWithProgressAndResult() throws Exception {
        Activity catalog = open();
        // With several models still importable, the card first asks which model the files are for.
        importCard(catalog).performClick();
        AppHost.idle();
        assertTrue(AppHost.describe(catalog).contains("\"Which model are the files for?\""));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = choices.getAdapter();
        // Index of the GigaAM entry in the chooser; the loop also checks that no entry is the paid
        // Whisper Medium.
        int gigaam = -1;
        for (int i = 0; i < items.getCount(); i++) {
            assertFalse("a paid model is not offered without Pro", "Whisper Medium".equals(items.getItem(i).toString()));
            if ("GigaAM Russian".equals(items.getItem(i).toString())) gigaam = i;
        }
        // Choosing a model opens the system document picker for it, captured as the next activity
        // started for a result.
        choices.performItemClick(null, gigaam, gigaam);
        AppHost.idle();
        Intent picker = shadowOf(catalog).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // Holds every read of the ONNX stream until released, so the "Importing…" state can be
        // seen while the copy is still blocked.
        CountDownLatch copying = new CountDownLatch(1);
        Uri onnx = pick("model.int8.onnx", new FilterInputStream(new ByteArrayInputStream(new byte[5000])) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    copying.await();
                } catch (InterruptedException e) {
                    // await is interrupted only if the test thread is torn down; turning it into
                    // an IOException makes the copy fail instead of hanging.
                    throw new IOException(e);
                }
                return super.read(buffer, offset, length);
            }
        });
        Uri tokens = pick("tokens.txt", new ByteArrayInputStream("a 0\n".getBytes()));
        // Both documents are returned together, as the picker does for a multiple selection.
        AppHost.returnResult(catalog, picker, Activity.RESULT_OK, picked(onnx, tokens));
        assertTrue(AppHost.describe(catalog).contains("\"Importing the model files…\""));

        // Releases the blocked copy; the success message and the select button then show that the
        // model counts as installed.
        copying.countDown();
        waitUntil(() -> AppHost.describe(catalog).contains("\"The model is imported and ready to use.\""));
        assertTrue(shown(row(catalog, "GigaAM Russian"), "model_item_select_button"));
        assertTrue(new File(modelsDir(), "sherpa-gigaam-ru/model.int8.onnx").isFile());
    }

    @Test
    public void withOneModelLeftThePickerOpensAtOnceAndWrongFilesAreTold() throws Exception {
        // With these four free models installed, GigaAM is the only one left to import, so the
        // card opens the picker without asking which model.
        for (String name : new String[]{"sherpa-parakeet-v3", "tflite-small-full", "tflite-base-topworld", "tflite-base-en"}) {
            install(name);
        }
        Activity catalog = open();
        importCard(catalog).performClick();
        AppHost.idle();
        Intent picker = shadowOf(catalog).getNextStartedActivityForResult().intent;
        // A file named notes.txt is not one of GigaAM's files, so the import is refused with a
        // message.
        AppHost.returnResult(catalog, picker, Activity.RESULT_OK,
                picked(pick("notes.txt", new ByteArrayInputStream(new byte[10]))));
        waitUntil(() -> AppHost.describe(catalog).contains("\"The picked files are not this model's files.\""));
        // A refused import writes nothing into the model's folder.
        assertFalse(new File(modelsDir(), "sherpa-gigaam-ru/model.int8.onnx").exists());
    }

    @Test
    public void wifiOnlyDownloadsCanBeTurnedOff() throws Exception {
        Activity catalog = open();
        // The switch starts checked because wifiOnlyDownloads is true when unset.
        Checkable wifiOnly = catalog.findViewById(id("wifiSwitch"));
        assertTrue(wifiOnly.isChecked());
        AppHost.tap(catalog, "wifiSwitch");
        assertFalse(prefs.getBoolean("wifiOnlyDownloads", true));
        tapIn(row(catalog, "Whisper Base English"), "model_item_download_button");
        // With the switch off, the work asks only for a connected network and not for an unmetered
        // one.
        assertEquals(NetworkType.CONNECTED, work("tflite-base-en").getConstraints().getRequiredNetworkType());
    }

    // ---- the device and the server

    private static File modelsDir() {
        // The models directory as the download manager resolves it, so tests write and check files
        // where the app looks.
        return ModelDownloadManager.getInstance(AppHost.app()).modelsDir();
    }

    /** A model already on the device: each of its files, 2000 bytes. */
    private static void install(String name) throws IOException {
        // Writes every file the registry lists for the model, including names with a subfolder
        // such as GigaAM's.
        for (ModelFile file : ModelRegistry.find(name).files) {
            File dest = new File(modelsDir(), file.fileName);
            // Creates the model's subfolder when its file names include one.
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), new byte[2000]);
        }
    }

    /**
     * Places a zero-filled file of the given size under the server root at the given path.
     */
    private void serve(String path, int size) throws IOException {
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    /** The model's download as WorkManager holds it, or null when none was queued. */
    private static WorkInfo work(String name) throws Exception {
        // Looks up by the manager's unique work name, so it finds the work exactly as the manager
        // queued it.
        List<WorkInfo> works = WorkManager.getInstance(AppHost.app())
                .getWorkInfosForUniqueWork(ModelDownloadManager.workName(name)).get();
        // Unique work has at most one current entry here; an empty list means the model was never
        // queued.
        return works.isEmpty() ? null : works.get(0);
    }

    /** Lets the queued download run, as WorkManager does once its network is there. */
    private static void runQueued(String name) throws Exception {
        // Marking the constraints met is what lets the test driver run the work; the model must
        // already be queued, since work() returns null otherwise.
        WorkManagerTestInitHelper.getTestDriver(AppHost.app()).setAllConstraintsMet(work(name).getId());
    }

    /** A document the user picks in the system's file picker. */
    private static Uri pick(String name, InputStream content) {
        // A document URI of the external storage provider whose last path segment is the file
        // name; the test needs only this name and the registered stream.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        // Robolectric serves this stream when the app opens the URI, so each picked URI can be
        // read only once.
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(uri, content);
        return uri;
    }

    /** The picker's answer: the picked documents. */
    private static Intent picked(Uri first, Uri... more) {
        // The first URI becomes the first clip item and the intent data, and the rest follow in
        // the clip.
        ClipData clip = ClipData.newRawUri(null, first);
        for (Uri uri : more) clip.addItem(new ClipData.Item(uri));
        Intent answer = new Intent().setData(first);
        answer.setClipData(clip);
        return answer;
    }

    // ---- the screen

    private static Activity open() {
        // Started with no extras, as when opened from the app.
        return AppHost.launch(ModelCatalogActivity.class, null);
    }

    private static int id(String name) {
        // Looks up resource ids by name in the app's package, so the tests rely on those id names
        // staying as they are.
        return AppHost.app().getResources().getIdentifier(name, "id", AppHost.app().getPackageName());
    }

    private static View row(Activity catalog, String title) {
        return AppHost.catalogRow(catalog, title);
    }

    private static View importCard(Activity catalog) {
        RecyclerView list = catalog.findViewById(id("recyclerView"));
        // The import card is the last child the RecyclerView has laid out, which holds only
        // because the tall screen lays out every row.
        return list.getChildAt(list.getChildCount() - 1);
    }

    private static boolean shown(View row, String idName) {
        // A row shows a control only when it is VISIBLE; GONE and INVISIBLE both count as hidden.
        return row.findViewById(id(idName)).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, String idName) {
        // Reads the text a row's TextView currently shows, such as the chip label or the progress
        // line.
        return ((TextView) row.findViewById(id(idName))).getText().toString();
    }

    private static String progress(Activity catalog) {
        // Progress is read only from the Whisper Base English row, the one the download test
        // starts.
        return text(row(catalog, "Whisper Base English"), "model_item_progress_text");
    }

    private static void tapIn(View row, String idName) {
        row.findViewById(id(idName)).performClick();
        // Runs the main looper so dialogs, list updates and activity starts caused by the tap have
        // happened before the next check.
        AppHost.idle();
    }

    /** Taps a button of the open dialog. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the dialog's result, such as a deletion, an activity start or a new work item, take
        // effect before checking it.
        AppHost.idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Fails after 15 seconds of polling, checking every 20 ms while AppHost waits.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            AppHost.waitFor(20);
        }
    }
}
