package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.quadalor.history.HistoryActivity;

import androidx.appcompat.widget.Toolbar;

import app.export.ExportFormat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quadalor.R;

/**
 * Result callback of the export document picker: hands the picked file to
 * the activity's background executor, which writes the history to it in the
 * chosen format.
 */
public final class ExportResultHandler implements Toolbar.OnMenuItemClickListener, ActivityResultCallback {

    public ExportResultHandler(HistoryActivity activity) {
        this.activity = activity;
    }

    private final HistoryActivity activity;

    /** The toolbar menu: export asks for a format, clear all asks for confirmation. */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            // The format ids follow the order of the listed formats.
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.history_export_title)
                    .setItems(R.array.history_export_formats, new DialogChoiceListener(activity,
                            new int[]{ExportFormat.TXT, ExportFormat.MD, ExportFormat.JSON}, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        if (item.getItemId() == R.id.menu_clear) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.history_clear_title)
                    .setMessage(R.string.history_clear_message)
                    .setPositiveButton(R.string.history_clear_confirm, new DialogActionListener(0, activity))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(Object rawResult) {
        final ActivityResult result = (ActivityResult) rawResult;
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        // -1 is Activity.RESULT_OK; a cancelled picker or a missing Uri writes nothing.
        if (result.getResultCode() == -1 && uri != null) {
            final int fmt = (activity.exportFormat);
            // Format 0 means no format was chosen, and the export is dropped.
            if (fmt != 0) {
                // The current search text is captured now, so the export holds the entries
                // filtered as at this moment.
                final String period = activity.searchQuery;
                final Uri dest = uri;
                activity.executor.execute(new BackgroundTask(activity, fmt, period, dest));
            }
        }
    }
}
