package app.model;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quadalor.R;
import com.quadalor.models.ModelDownloadWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.language.AppUtils;
import app.util.UiHelper;
import speech.recorder.AudioFactory;

/**
 * Owns the models on this device: where they live, which one is selected, downloads (queued through WorkManager and
 * run by ModelDownloadWorker, which calls {@link #download(ModelInfo, DownloadProgress)}), imports from picked
 * files, and the listeners that screens register for download events.
 * <p>
 * A stopped download reports one of the codes "cancelled", "paused", "no_space", "wifi_required" or "io_error" to
 * {@link DownloadListener#onModelStateChanged}.
 */
public final class ModelDownloadManager {
    private static final String TAG = "ModelDownloadManager";
    private static final String CHANNEL_ID = "model_downloads";
    /**
     * IOException messages that download(ModelInfo, DownloadProgress) passes on unchanged; any
     * other message becomes "no_space" or "io_error".
     */
    private static final List<String> CODES = Arrays.asList("cancelled", "paused", "no_space", "wifi_required", "io_error");

    /** Model files of earlier versions; MainActivity deletes them when no model lists them any more. */
    public static final String[] legacyFiles = {"whisper.tflite", "whisper.en.tflite"};

    private static ModelDownloadManager instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /** The downloads a worker is running now, by model name. */
    public final EntryRegistry registry = new EntryRegistry(0);
    /** Models whose stop is being reported, so that one stop is reported once. */
    public final Set<String> stoppedIds = ConcurrentHashMap.newKeySet();
    /** Name of the model being imported, or null. */
    public volatile String currentImport;
    /** The result of the last import, kept until a screen shows it. */
    public volatile ImportState pendingResult;

    private ModelDownloadManager(Context context) {
        this.context = context;
        // Creating a channel whose id already exists only updates its name. Low importance keeps
        // the progress notification from making a sound.
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications != null) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.model_download_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** The manager of the application. */
    public static synchronized ModelDownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ModelDownloadManager(app);
        }
        return instance;
    }

    /** Where models live (app-specific external storage); null when that storage is not available. */
    public File modelsDir() {
        return context.getExternalFilesDir(null);
    }

    /** Copies the app asset {@code name} into the models dir unless it is there already. */
    public void ensureAsset(String name) throws IOException {
        File dir = modelsDir();
        if (dir == null) {
            throw new IOException("no models dir");
        }
        File dest = new File(dir, name);
        // A missing file has length 0, so a missing or empty file is copied again.
        if (dest.length() > 0) {
            return;
        }
        // Written under ".part" and renamed only when whole, so an interrupted copy never leaves a
        // short file under the real name. A leftover part is truncated by the new stream.
        File temp = new File(dir, name + ".part");
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(temp)) {
            copy(in, out);
        }
        if (!temp.renameTo(dest)) {
            throw new IOException("could not rename " + temp);
        }
    }

    /** Copies the assets a model's engine reads beside its files ({@link ModelRegistry#filesFor}). */
    public void prepare(List<String> assets) throws IOException {
        for (String name : assets) {
            ensureAsset(name);
        }
    }

    /**
     * True when every file of the model is in the models dir: the model is installed and a download of it has
     * nothing left to do (the worker then ends, even a stopped run, with success).
     */
    public boolean isInstalled(ModelInfo model) {
        File dir = modelsDir();
        if (dir == null) {
            return false;
        }
        for (ModelFile file : model.files) {
            // Only presence is checked, not size. A ".part" file has a different name and never
            // counts.
            if (!new File(dir, file.fileName).isFile()) {
                return false;
            }
        }
        return true;
    }

    /** True when some model of the catalogue is installed. */
    public boolean hasModelInstalled() {
        for (ModelInfo model : ModelRegistry.models) {
            if (isInstalled(model)) {
                return true;
            }
        }
        return false;
    }

    /** True when the device's memory holds the model with half its size to spare (unknown memory counts as enough). */
    public boolean isCompatible(ModelInfo model) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager == null) {
            return true;
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        // Example: a 2,000,000,000-byte model needs totalMem of at least 3,000,000,000. A totalMem
        // of 0 counts as unknown and passes.
        return memory.totalMem == 0 || model.sizeBytes * 3 / 2 <= memory.totalMem;
    }

    /**
     * True when the model may be used: a free model, or a paid one with a licence (a licence key or a purchase), or
     * a paid one kept from before it became paid (pref "proModelsKeptFromBefore", a comma list of names).
     */
    public boolean hasLicence(ModelInfo model) {
        // A model whose downloaded flag is false needs no licence.
        if (!model.downloaded || UiHelper.hasPurchase(context)) {
            return true;
        }
        String kept = AudioFactory.getPreferences(context).getString("proModelsKeptFromBefore", "");
        // Names must match whole and are not trimmed, so "a, b" does not list "b".
        return Arrays.asList(kept.split(",")).contains(model.name);
    }

    /** Makes the model the selected one (pref "selectedModelId"); false, and nothing stored, for an unknown or unlicensed model. */
    public boolean selectModel(String name) {
        ModelInfo model = ModelRegistry.find(name);
        if (model == null || !hasLicence(model)) {
            Log.w(TAG, "selection refused: " + name);
            return false;
        }
        AudioFactory.getPreferences(context).edit().putString("selectedModelId", name).apply();
        return true;
    }

    /** The model to use: the selected one when it is installed and usable, else the first such model, else null. */
    public ModelInfo findSelectedModel() {
        ModelInfo selected = ModelRegistry.find(
                AudioFactory.getPreferences(context).getString("selectedModelId", null));
        // The stored choice is checked again on every call, so a removed or no-longer-licensed
        // model falls back to another.
        if (selected != null && isInstalled(selected) && hasLicence(selected)) {
            return selected;
        }
        // The fallback is the first usable model in catalogue order.
        for (ModelInfo model : ModelRegistry.models) {
            if (isInstalled(model) && hasLicence(model)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Queues the model's download with WorkManager, on any network: on a metered one the worker itself stops with
     * "wifi_required" while pref "wifiOnlyDownloads" (default on) is set, so the screens can say so. False when
     * refused: a paid model without a licence, or no WorkManager.
     */
    public boolean download(ModelInfo model) {
        if (!hasLicence(model)) {
            Log.w(TAG, "download refused, paid model without a licence: " + model.name);
            return false;
        }
        // Any connection is accepted here. The Wi-Fi rule is checked in the worker, so it can
        // report "wifi_required" instead of waiting.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ModelDownloadWorker.class)
                .setInputData(new Data.Builder().putString("modelId", model.name).build())
                .setConstraints(constraints)
                .build();
        try {
            // KEEP: while this model's work is queued or running, a second request is dropped and
            // the call still returns true.
            WorkManager.getInstance(context).enqueueUniqueWork(workName(model.name), ExistingWorkPolicy.KEEP, request);
            return true;
        } catch (IllegalStateException e) {
            Log.w(TAG, "download not queued: " + model.name, e);
            return false;
        }
    }

    /** The unique WorkManager name of a model's download. */
    public static String workName(String name) {
        return "model-download-" + name;
    }

    /**
     * Cancels the model's download. A running download is marked, so its worker reports "cancelled"; a download
     * that is still waiting is reported here.
     */
    public void cancelDownload(String name) {
        // The registry entry is updated in one atomic step. A null result means no worker holds
        // the download, so the stop is reported below.
        boolean running = registry.entries.computeIfPresent(name, new EnableEntryFunction()) != null;
        try {
            WorkManager.getInstance(context).cancelUniqueWork(workName(name));
        } catch (IllegalStateException e) {
            Log.w(TAG, "no WorkManager to cancel " + name, e);
        }
        // A waiting download has no worker to report the stop, so it is reported here.
        if (!running) {
            reportFailure(name, "cancelled");
        }
    }

    /** Tells the listeners, on the main thread, that the model's download stopped with {@code code}. */
    public void reportFailure(String name, String code) {
        // Posted, so listeners always run on the main thread whatever thread reports.
        mainHandler.post(() -> {
            for (DownloadListener listener : listeners) {
                listener.onModelStateChanged(name, code);
            }
        });
    }

    /**
     * Downloads the model's missing files over HTTP, each into {@code <file>.part} and renamed when whole; an
     * existing part is resumed with a Range request. Returns early, keeping the parts, when {@code progress} says the
     * work was stopped; tells the listeners when every file is in place. Failures throw an IOException whose message
     * is the code: "wifi_required", "no_space" or "io_error".
     */
    public void download(ModelInfo model, DownloadProgress progress) throws IOException {
        SharedPreferences prefs = AudioFactory.getPreferences(context);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Checked once, before any file. An unknown ConnectivityManager lets the download go
        // ahead.
        if (prefs.getBoolean("wifiOnlyDownloads", true) && connectivity != null && connectivity.isActiveNetworkMetered()) {
            throw new IOException("wifi_required");
        }
        File dir = modelsDir();
        if (dir == null) {
            throw new IOException("io_error");
        }
        String source = prefs.getString("modelDownloadSource", "auto");
        long done = 0;
        long total = model.sizeBytes; // each file's catalogue size gives way to its real length once known
        long fetched = 0;
        long started = SystemClock.elapsedRealtime();
        try {
            for (ModelFile file : model.files) {
                File dest = new File(dir, file.fileName);
                // Files already in place count as done and are skipped without a size check.
                if (dest.isFile()) {
                    done += dest.length();
                    // Total is corrected to the real length. Example: catalogue 100 MB with a file
                    // listed at 40 MB found at 42 MB gives 102 MB.
                    total += dest.length() - file.sizeBytes;
                    continue;
                }
                // File names may contain directories, which are made first.
                dest.getParentFile().mkdirs();
                File part = new File(dest.getPath() + ".part");
                // 0 when no part exists, so no Range header is sent.
                long have = part.length();
                // May come from the mirror when the hf source fails.
                HttpURLConnection connection = open(file, have, source);
                try {
                    // 416 reaches here only when resuming (have > 0). The part is then renamed
                    // without reading a body.
                    if (connection.getResponseCode() == 416) {
                        // the part already holds the whole file
                        total += have - file.sizeBytes;
                        done += have;
                    } else {
                        if (connection.getResponseCode() != 206) {
                            // A 200 means the server ignored the Range header. Starting from 0
                            // also makes the stream below overwrite the part.
                            have = 0; // the server sent the whole file
                        }
                        long rest = connection.getContentLengthLong();
                        // Example: a 30 MB part with a 70 MB rest gives 100 MB. An unknown length
                        // (-1) uses the catalogue size and skips the length check below.
                        long length = rest < 0 ? file.sizeBytes : have + rest;
                        total += length - file.sizeBytes;
                        // Only the bytes still to come must fit. A rest of 0 or unknown skips the
                        // check.
                        if (rest > 0 && dir.getUsableSpace() < rest) {
                            throw new IOException("no_space");
                        }
                        // Resumed bytes count as done, so progress starts where the part ended.
                        done += have;
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = new FileOutputStream(part, have > 0)) {
                            byte[] buffer = new byte[64 * 1024];
                            int n;
                            while ((n = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, n);
                                done += n;
                                fetched += n;
                                // The rate counts only this run's bytes; resumed bytes are
                                // excluded. Example: 5,000,000 bytes in 2,000 ms gives 2,500,000
                                // B/s. The 1 ms floor avoids dividing by zero.
                                long elapsed = Math.max(1, SystemClock.elapsedRealtime() - started);
                                if (progress.onProgress(this, model, done, total, fetched * 1000 / elapsed)) {
                                    // Stopped: the part stays for a later resume, nothing is
                                    // renamed and no listener hears of it.
                                    return;
                                }
                            }
                        }
                        // A body that ended early without an error lands here. The part is kept,
                        // and the message is not a code, so it becomes "io_error".
                        if (rest >= 0 && part.length() != length) {
                            throw new IOException("transfer ended at " + part.length() + " of " + length + " bytes");
                        }
                    }
                } finally {
                    // Runs on every exit, including the early return on stop.
                    connection.disconnect();
                }
                if (!part.renameTo(dest)) {
                    throw new IOException("could not rename " + part);
                }
            }
        } catch (IOException e) {
            // Codes pass through unchanged, including "no_space" from the space check above.
            if (CODES.contains(e.getMessage())) {
                throw e;
            }
            String message = String.valueOf(e.getMessage());
            // String.valueOf turns a null message into "null". A disk-full message becomes
            // "no_space", anything else "io_error", with the original as cause.
            throw new IOException(message.contains("ENOSPC") || message.contains("No space") ? "no_space" : "io_error", e);
        }
        // done equals total, so this report passes the 250 ms throttle and the bar ends full.
        progress.onProgress(this, model, total, total, fetched * 1000 / Math.max(1, SystemClock.elapsedRealtime() - started));
        mainHandler.post(new ListenerNotifier(this, model.name, 1));
    }

    /**
     * Opens the file's download from the source of pref "modelDownloadSource": "hf" (the server's copy of the
     * Hugging Face repository), "mirror", or "auto" (the default: hf, then the mirror when hf fails).
     */
    private HttpURLConnection open(ModelFile file, long have, String source) throws IOException {
        // Any value other than "hf" or "mirror" is treated as "auto".
        if (!"hf".equals(source) && !"mirror".equals(source)) {
            try {
                return open(downloadUrl(file, "hf"), have);
            } catch (IOException e) {
                Log.w(TAG, "hf failed, trying the mirror: " + file.fileName, e);
                return open(downloadUrl(file, "mirror"), have);
            }
        }
        return open(downloadUrl(file, source), have);
    }

    private static HttpURLConnection open(String url, long have) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s of silence allowed between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (have > 0) {
            // Open-ended range from the first missing byte. Example: have 1000 gives
            // "bytes=1000-".
            connection.setRequestProperty("Range", "bytes=" + have + "-");
        }
        // Reading the status sends the request, so the caller gets a connection that has answered.
        int status = connection.getResponseCode();
        // && binds tighter than ||, so 416 is accepted only when resuming.
        if (status == 200 || status == 206 || status == 416 && have > 0) {
            return connection;
        }
        connection.disconnect();
        throw new IOException("HTTP " + status + " for " + url);
    }

    /** The file's URL on the app's server (AppUtils.getServerUrl) for the source "hf" or "mirror". */
    public String downloadUrl(ModelFile file, String source) {
        String server = AppUtils.getServerUrl(context);
        if ("mirror".equals(source)) {
            return server + "/mirror/" + file.fileName;
        }
        return server + "/hf/" + file.hfRepo + "/resolve/main/" + file.remoteName();
    }

    /** The id of the model's download notification. */
    public static int notificationId(String name) {
        // floorMod keeps a negative hash in 0..999, so ids run 4200..5199. Two names may share an
        // id.
        return Math.floorMod(name.hashCode(), 1000) + 4200;
    }

    /** The notification shown while the model downloads, with {@code done} of {@code total} bytes. */
    public Notification buildNotification(ModelInfo model, long done, long total) {
        // Example: 25,000,000 of 100,000,000 bytes gives 25. An unknown total shows an
        // indeterminate bar at 0.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.model_download_notification, model.resolveTitle(context)))
                .setProgress(100, percent, total <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .build();
    }

    /**
     * Copies picked documents into the model's files: each is matched to the file of the same name (a one-file model
     * takes any), copied to a temporary "import*.part" in the models dir, then moved into place. The result counts
     * copied and failed files and lists the files still missing; a pick that matched nothing marks the model failed.
     */
    public ImportState importModel(ModelInfo model, List<Uri> uris) {
        ImportState state = new ImportState();
        state.modelId = model.name;
        File dir = modelsDir();
        if (dir == null) {
            state.failedModelIds.add(model.name);
            return state;
        }
        for (Uri uri : uris) {
            // The match goes by display name only; content is not checked.
            ModelFile target = matchFile(model, displayName(uri));
            if (target == null) {
                Log.w(TAG, "import: no file of " + model.name + " is named like " + uri);
                continue;
            }
            File dest = new File(dir, target.fileName);
            dest.getParentFile().mkdirs();
            File temp = null;
            try {
                // Made in the models dir so the rename stays on one filesystem. The unique name
                // keeps concurrent imports apart.
                temp = File.createTempFile("import", ".part", dir);
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(temp)) {
                    // A null stream counts as a failed file like any other error.
                    if (in == null) {
                        throw new IOException("no content for " + uri);
                    }
                    copy(in, out);
                }
                if (!temp.renameTo(dest)) {
                    throw new IOException("could not rename " + temp);
                }
                state.fileCount++;
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "import failed: " + uri, e);
                state.failureCount++;
                // Only the temporary file is removed; an existing file at dest is left as it was.
                if (temp != null) {
                    temp.delete();
                }
            }
        }
        // Read from disk, so files installed earlier also count as present.
        for (ModelFile file : model.files) {
            if (!new File(dir, file.fileName).isFile()) {
                state.pendingFiles.add(file.fileName);
            }
        }
        state.complete = state.pendingFiles.isEmpty() && state.failureCount == 0;
        // Failed only when nothing was copied and nothing failed, that is, no pick matched. An
        // empty pick on an uninstalled model lands here.
        if (!state.complete && state.fileCount == 0 && state.failureCount == 0) {
            state.failedModelIds.add(model.name);
        }
        return state;
    }

    private static ModelFile matchFile(ModelInfo model, String name) {
        for (ModelFile file : model.files) {
            if (file.remoteName().equals(name)) {
                return file;
            }
        }
        // Only a one-file model takes a document of any name; several files with no match give
        // null.
        return model.files.size() == 1 ? model.files.get(0) : null;
    }

    /** The document's display name, else the last part of its Uri. */
    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no display name for " + uri, e);
        }
        String last = String.valueOf(uri.getLastPathSegment());
        // Example: a last segment "primary:Download/model.bin" gives "model.bin".
        return last.substring(Math.max(last.lastIndexOf('/'), last.lastIndexOf(':')) + 1);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }
}
