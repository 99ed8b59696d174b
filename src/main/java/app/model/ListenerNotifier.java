package app.model;

// Notifies all listeners of a model event.
public final class ListenerNotifier implements Runnable {
    /**
     * Kind 0 calls onImportFinished; any other kind reports that modelId finished downloading.
     */
    static final int STATE_STARTED = 0;
    public final int kind;
    public final ModelDownloadManager owner;
    public final String modelId;

    public ListenerNotifier(ModelDownloadManager owner, String modelId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.modelId = modelId;
    }

    @Override
    public void run() {
        // Listeners are called in list order, with no guard against a listener throwing.
        for (DownloadListener listener : owner.listeners) {
            switch (kind) {
                case STATE_STARTED:
                    listener.onImportFinished();
                    break;
                default:
                    listener.onDownloadComplete(modelId);
            }
        }
    }
}
