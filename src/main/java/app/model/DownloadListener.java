package app.model;

/** Listener notified of model download events. */
public interface DownloadListener {
    void onModelStateChanged(String modelId, String state);

    void onDownloadProgress(String modelId, long bytesDownloaded
            , long totalBytes, long speed);

    void onDownloadFailed(String modelId);

    /**
     * Optional, so listeners that skip start events need not override it.
     */
    default void onDownloadStarted() {}

}
