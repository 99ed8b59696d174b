/*
 * Captures one progress snapshot at construction and, when run, hands the same values to every
 * listener registered on the manager. Repeated runs therefore report that snapshot again rather
 * than fresh figures.
 */
package app.model;

public final class ProgressNotifier implements Runnable {
    public final ModelDownloadManager manager;
    public final String modelId;
    public final long bytesDownloaded;
    public final long bytesTotal;
    public final long speed;

    public ProgressNotifier(ModelDownloadManager manager, String modelId, long bytesDownloaded
            , long bytesTotal, long speed) {
        this.manager = manager;
        this.modelId = modelId;
        this.bytesDownloaded = bytesDownloaded;
        this.bytesTotal = bytesTotal;
        this.speed = speed;
    }

    @Override
    public void run() {
        for (DownloadListener listener : manager.listeners) {
            listener.onDownloadProgress(modelId, bytesDownloaded, bytesTotal, speed);
        }
    }
}
