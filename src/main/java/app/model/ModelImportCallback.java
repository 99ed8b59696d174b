/*
 * Serves as the callback for two of the catalog activity's inputs: a filter chip group and an
 * activity result carrying a list. A chip change stores the chosen filter and rebuilds the list. A
 * result imports the listed items into the model named by importTargetId, on a background thread,
 * provided the model has a licence.
 */
package app.model;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.chip.ChipGroup;

import com.quadalor.R;
import com.quadalor.models.ModelCatalogActivity;

import java.util.ArrayList;
import java.util.List;

public final class ModelImportCallback implements ActivityResultCallback, ChipGroup.OnCheckedStateChangeListener {
    public final ModelCatalogActivity activity;

    public ModelImportCallback(ModelCatalogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(ChipGroup group, List<Integer> grants) {
        Object obj = ModelCatalogActivity.sharedState;
        ModelCatalogActivity activity = this.activity;
        activity.getClass();
        // Only the first checked id counts. For example, checked ids [a, b] select a, and an empty
        // list falls back to the all filter.
        activity.filterChipId = grants.isEmpty() ? R.id.filter_all : ((Integer) grants.get(0)).intValue();
        activity.rebuildModelList();
    }

    @Override
    public final void onActivityResult(Object result) {
        ModelCatalogActivity activity = this.activity;
        List name = (List) result;
        ModelInfo pendingImport = ModelRegistry.find(activity.importTargetId);
        // The target is cleared before any check, so each pick is used at most once, even when it
        // is refused or empty.
        activity.importTargetId = null;
        if (pendingImport != null && name != null && !name.isEmpty()) {
            ModelDownloadManager downloads = activity.downloadManager;
            if (!downloads.hasLicence(pendingImport)) {
                Log.w("ModelDownloadManager", "import refused, paid model without a licence: " + pendingImport.name);
            } else {
                // Records the running import and clears any earlier result before the thread
                // starts, so the thread begins from fresh state.
                downloads.currentImport = pendingImport.name;
                downloads.pendingResult = null;
                // The import runs on a thread named model-import, off the callback's thread.
                new Thread(new TaskRunnable(downloads, pendingImport, name, 1), "model-import").start();
            }
            // The list is rebuilt whether the import started or was refused.
            activity.rebuildModelList();
        }
    }
}
