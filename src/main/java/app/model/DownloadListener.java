package app.model;

/** Listener notified of model download events. */
public interface DownloadListener {
    void onModelStateChanged(String modelId, String state);

    void onDownloadProgress(String modelId, long bytesDownloaded
            , long totalBytes, long speed);

    void onDownloadComplete(String modelId);

    /**
     * Called when an import ends; optional, so listeners that skip import results need not override it.
     */
    default void onImportFinished() {}

}
