package app.model;

import com.quadalor.models.ModelCatalogActivity;

import ui.PermissionCompat;

/**
 * Deferred action run after a confirm dialog; kind 0 deletes, any other kind rechecks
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
                ModelDownloadManager manager = activity.downloads;
                ModelInfo current = model;
                manager.delete(current);
                // Refreshes the row after deletion so it no longer shows as downloaded.
                activity.refreshModel(current.name);
                return;
            }
            default: {
                ModelCatalogActivity activity = owner.activity;
                // Shows the permission dialog when the model is not available, otherwise redraws
                // the catalog.
                if (!activity.downloads.isAvailable(model.name)) {
                    activity.dialog = PermissionCompat.showPermissionDialog(activity, 2131886555);
                } else {
                    activity.renderCatalog();
                }
                return;
            }
        }
    }
}
