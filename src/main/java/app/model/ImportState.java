package app.model;

import java.util.ArrayList;

/** Bookkeeping for model import progress - which models are pending vs failed. */
public final class ImportState {
    /**
     * Filled by the import; a failure path adds only the model name to failedModelIds.
     */
    public final ArrayList<String> pendingFiles = new ArrayList<String>();
    public final ArrayList<String> failedModelIds = new ArrayList<String>();
    public int fileCount;
    public int failureCount;
    public boolean complete;
    public String modelId;
}
