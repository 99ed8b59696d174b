/*
 * Both branches act through the owner adapter's catalog activity and its download manager. The
 * task runs only when invoked, so nothing happens until the confirm dialog calls run.
 */
package app.model;

import com.quadalor.models.ModelCatalogActivity;

import ui.PermissionCompat;

/**
 * Deferred action run after a confirm dialog; kind 0 downloads, any other kind selects after rechecking
 * availability.
 */
public final class ModelTask implements Runnable {
    public final int kind;
    public final ModelListAdapter owner;
    public final ModelInfo model;

    public ModelTask(ModelListAdapter owner, ModelInfo model, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.model = model;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ModelCatalogActivity activity = owner.activity;
                ModelDownloadManager manager = activity.downloadManager;
                ModelInfo current = model;
                // Queues the download before the row call, so removeModelById sees the model's new
                // state.
                manager.download(current);
                // Refreshes the row once the download is queued.
                activity.removeModelById(current.name);
                return;
            }
            default: {
                ModelCatalogActivity activity = owner.activity;
                // A false result from selectModel shows the permission dialog and leaves the list
                // untouched. Success rebuilds the whole list.
                if (!activity.downloadManager.selectModel(model.name)) {
                    activity.dialog = PermissionCompat.showPermissionDialog(activity, 2131886555);
                } else {
                    activity.rebuildModelList();
                }
                return;
            }
        }
    }
}
