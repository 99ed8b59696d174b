/*
 * Downloads the one registry model named by the "modelId" input as WorkManager background work. It
 * first tries to run in the foreground with a progress notification, then registers an ActiveEntry
 * for the model in the download manager's registry, runs the download and removes the entry. When
 * that removal returns true it reports an error code or a stop reason and cancels the
 * notification. Afterwards the work succeeds if the model is installed, is retried if stopped and
 * fails otherwise.
 */
package com.quadalor.models;

import app.listeners.DialogCallback;

import app.model.ActiveEntry;
import app.model.DownloadProgress;
import app.model.EntryRegistry;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;


import androidx.core.app.NotificationManagerCompat;

import speech.recorder.LastCapture;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.UUID;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;

public class ModelDownloadWorker extends Worker {
    public ModelDownloadWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public final ListenableWorker.Result doWork() {
        // Read from the raw map so a missing or non-String value becomes null and ends the work as
        // failure.
        Object rawModelId = getInputData().getKeyValueMap().get("modelId");

        String modelId;
        if (rawModelId instanceof String str) {
            modelId = str;
        } else {
            modelId = null;
        }
        if (modelId == null) return ListenableWorker.Result.failure();

        ModelInfo model = ModelRegistry.find(modelId);
        // An id unknown to ModelRegistry fails at once, without retry.
        if (model == null) return ListenableWorker.Result.failure();

        ModelDownloadManager downloads = ModelDownloadManager.getInstance(getApplicationContext());
        try {
            Notification notif = downloads.buildNotification(model, 0L, model.sizeBytes);
            // floorMod keeps the remainder in 0..999 even for a negative hashCode, giving ids
            // 4200..5199; the cancel calls below use the same formula to reach this notification.
            // Example: hashCode −7 gives 993, so id 5193.
            int notifId = Math.floorMod(model.name.hashCode(), 1000) + 4200;
            ForegroundInfo fgInfo;
            if (Build.VERSION.SDK_INT >= 34) {
                fgInfo = new ForegroundInfo(notifId, notif, 1);
            } else {
                fgInfo = new ForegroundInfo(notifId, notif, 0);
            }

            // get() blocks until the foreground request completes; any failure, interruption
            // included, is swallowed and the download still runs.
            setForegroundAsync(fgInfo).get();


        } catch (Exception ignored) {
        }

        DownloadProgress progress = new DownloadProgress(this);

        {
            boolean installed;
            // When the work is stopped, no download starts and the outcome depends only on isInstalled.
            if (isStopped()) {
                installed = downloads.isInstalled(model);
            } else {
                EntryRegistry entries = downloads.registry;
                String name = model.name;
                ActiveEntry entry = new ActiveEntry(name, true);
                // The new entry replaces any earlier one under the same name and carries over its
                // active flag, so a flag set before this worker started is kept.
                ActiveEntry previous = entries.entries.put(name, entry);
                if (previous != null) {
                    entry.active = previous.active;
                }
                // stoppedIds.add is used as a once-only guard before each report, so the name is
                // cleared here to let this run report.
                downloads.stoppedIds.remove(model.name);
                String errorCode = null;
                try {
                    try {
                        // Only channels 1 models have their file list passed to prepare before
                        // downloading.
                        if (model.channels == 1) {
                            downloads.prepare(ModelRegistry.filesFor(model));
                        }
                        downloads.download(model, progress);
                    } catch (IOException e) {
                        Log.w("ModelDownloadManager", "download failed: " + model.name, e);
                        // The exception message becomes the reported error code, with "io_error"
                        // when it has none.
                        errorCode = e.getMessage() == null ? "io_error" : e.getMessage();
                    }
                } catch (Throwable th) {
                    // Reporting and the notification cancel happen only when removeEntry returns
                    // true.
                    boolean won = entries.removeEntry(entry);
                    if (won && errorCode != null) {
                        if (downloads.stoppedIds.add(model.name)) {
                            downloads.reportFailure(model.name, errorCode);
                        }
                        downloads.stoppedIds.remove(model.name);
                        String mId = model.name;
                        NotificationManagerCompat n = NotificationManagerCompat.from(downloads.context);
                        n.cancel(null, Math.floorMod(mId.hashCode(), 1000) + 4200);
                    } else if (won && errorCode == null) {
                        // No error but not installed means the download stopped before finishing,
                        // so a stop reason is reported.
                        if (!downloads.isInstalled(model)) {
                            if (downloads.stoppedIds.add(model.name)) {
                                // The stop is reported as "cancelled" when getStopReason() reads 1 on API
                                // 31+ or entry.active is set. Otherwise it is reported as
                                // "paused".
                                boolean byUser = Build.VERSION.SDK_INT >= 31
                                        ? getStopReason() == 1
                                        : false;
                                if (!byUser && entry.active) {
                                    byUser = true;
                                }
                                String stopReason = byUser ? "cancelled" : "paused";
                                downloads.reportFailure(model.name, stopReason);
                            }
                        }
                        // Removed again after reporting, so the guard only blocks duplicate
                        // reports made while this one is in progress.
                        downloads.stoppedIds.remove(model.name);
                        String mId = model.name;
                        NotificationManagerCompat n = NotificationManagerCompat.from(downloads.context);
                        n.cancel(null, Math.floorMod(mId.hashCode(), 1000) + 4200);
                    }
                    throw th;
                }
                // Normal-path cleanup: same branches as in the rethrow path above.
                boolean won = entries.removeEntry(entry);
                if (won && errorCode != null) {
                    if (downloads.stoppedIds.add(model.name)) {
                        downloads.reportFailure(model.name, errorCode);
                    }
                    downloads.stoppedIds.remove(model.name);
                    String mId = model.name;
                    NotificationManagerCompat n = NotificationManagerCompat.from(downloads.context);
                    n.cancel(null, Math.floorMod(mId.hashCode(), 1000) + 4200);
                } else if (won && errorCode == null) {
                    if (!downloads.isInstalled(model)) {
                        if (downloads.stoppedIds.add(model.name)) {
                            // Same cancelled/paused split as in the rethrow path.
                            boolean byUser = Build.VERSION.SDK_INT >= 31
                                    ? getStopReason() == 1
                                    : false;
                            if (!byUser && entry.active) {
                                byUser = true;
                            }
                            String stopReason = byUser ? "cancelled" : "paused";
                            downloads.reportFailure(model.name, stopReason);
                        }
                    }
                    downloads.stoppedIds.remove(model.name);
                    String mId = model.name;
                    NotificationManagerCompat n = NotificationManagerCompat.from(downloads.context);
                    n.cancel(null, Math.floorMod(mId.hashCode(), 1000) + 4200);
                }
                // Read after cleanup, as the outcome depends only on the files now installed,
                // whatever the download step reported.
                installed = downloads.isInstalled(model);
            }
            // An installed model ends as success, so it is not retried.
            if (installed) return ListenableWorker.Result.success();
        }

        // Otherwise, when the work is stopped it is retried. Any other outcome fails.
        if (isStopped()) return ListenableWorker.Result.retry();
        return ListenableWorker.Result.failure();
    }
}
