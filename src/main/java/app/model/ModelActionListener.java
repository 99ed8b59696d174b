/*
 * Click handler shared by the buttons of a model list row; kind picks the action, and every action
 * reaches the catalog activity through the adapter. Kind 0 cancels the model's download, forgets
 * its progress and calls removeModelById. Kinds 1 and 2 open a confirm dialog whose deferred
 * ModelTask downloads (task kind 0) or selects (task kind 1) the model. Any other kind shows a
 * confirmation dialog whose positive button hands the model to a DialogChoiceListener.
 */
package app.model;

import android.view.View;

import android.content.DialogInterface;

import com.quadalor.models.ModelCatalogActivity;

import app.util.UiHelper;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.listeners.DialogChoiceListener;

import ui.PermissionCompat;

public final class ModelActionListener implements View.OnClickListener {
    public final int kind;
    public final ModelListAdapter adapter;
    public final ModelInfo model;

    public ModelActionListener(ModelListAdapter adapter, ModelInfo model, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.model = model;
    }

    @Override
    public final void onClick(View view) {
        ModelInfo current = model;
        ModelListAdapter listAdapter = adapter;
        switch (kind) {
            case 0: {
                ModelCatalogActivity activity = listAdapter.activity;
                // Cancels first and then drops the progress entry, so the row no longer has
                // progress to show when it is updated.
                activity.downloadManager.cancelDownload(current.name);
                listAdapter.progressMap.remove(current.name);
                activity.removeModelById(current.name);
                return;
            }
            case 1: {
                listAdapter.getClass();
                boolean downloaded = current.downloaded;
                ModelCatalogActivity activity = listAdapter.activity;
                // A model that is already downloaded needs a purchase. Without one, the permission
                // dialog replaces the confirm dialog and no task is created.
                if (downloaded && !UiHelper.hasPurchase(activity)) {
                    activity = listAdapter.activity;
                    // The shown dialog is kept on the activity, replacing whatever reference was
                    // stored there.
                    activity.dialog = PermissionCompat.showPermissionDialog(activity, 2131886555);
                } else {
                    activity = listAdapter.activity;
                    activity.dialog = ModelCatalogActivity.showConfirmDialog(activity, current, new ModelTask(listAdapter, current, 0));
                }
                return;
            }
            case 2: {
                listAdapter.getClass();
                boolean downloaded = current.downloaded;
                ModelCatalogActivity activity = listAdapter.activity;
                if (downloaded && !UiHelper.hasPurchase(activity)) {
                    activity = listAdapter.activity;
                    activity.dialog = PermissionCompat.showPermissionDialog(activity, 2131886555);
                } else {
                    activity = listAdapter.activity;
                    activity.dialog = ModelCatalogActivity.showConfirmDialog(activity, current, new ModelTask(listAdapter, current, 1));
                }
                return;
            }
            default: {
                listAdapter.getClass();
                Object obj = ModelCatalogActivity.sharedState;
                Object[] args = new Object[1];
                ModelCatalogActivity activity = listAdapter.activity;
                activity.getClass();
                // The message is formatted with the model's resolved title as its single argument.
                args[0] = current.resolveTitle(activity);
                String message = activity.getString(2131886132, args);
                // A downloaded model without a licence gets a second paragraph, separated by a
                // blank line.
                if (current.downloaded && !activity.downloadManager.hasLicence(current)) {
                    message = message + "\n\n" + activity.getString(2131886133);
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(2131886131);
                builder.setMessage(message);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Cancel only closes the dialog. The positive button is the only one that carries
                // the action, built with kind 2.
                builder.setPositiveButton(2131886131, new DialogChoiceListener(activity, current, 2));
                (activity.dialog = builder.show()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MaterialColors.getColor(activity, 2130969203, -7829368));
                return;
            }
        }
    }
}
