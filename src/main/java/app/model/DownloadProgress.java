package app.model;

import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;

/**
 * The progress callback of a download that a worker runs (ModelDownloadWorker): it hands the progress to the
 * manager's listeners and to the worker's notification, a few times a second, and tells the download to end once
 * the work has been stopped.
 */
public final class DownloadProgress {
    public final ListenableWorker worker;
    /**
     * -1 means nothing has been reported yet, so the first chunk always reports.
     */
    private long lastReport = -1;

    public DownloadProgress(ListenableWorker worker) {
        this.worker = worker;
    }

    /** Reports {@code done} of {@code total} bytes; returns true when the work was stopped and the download must end. */
    public boolean onProgress(ModelDownloadManager manager, ModelInfo model, long done, long total, long bytesPerSecond) {
        // Checked before the throttle, so a stop is seen on the very next chunk.
        if (worker.isStopped()) {
            return true;
        }
        long now = SystemClock.elapsedRealtime();
        // At most one report per 250 ms, about four a second. The last one (done reaches total)
        // always goes out, so the bar ends full.
        if (lastReport < 0 || now - lastReport >= 250 || done >= total) {
            lastReport = now;
            manager.mainHandler.post(new ProgressNotifier(manager, model.name, done, total, bytesPerSecond));
            NotificationManagerCompat.from(manager.context)
                    .notify(ModelDownloadManager.notificationId(model.name), manager.buildNotification(model, done, total));
        }
        return false;
    }
}
