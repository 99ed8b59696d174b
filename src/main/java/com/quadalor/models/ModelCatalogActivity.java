/*
 * Lists the models of ModelRegistry in titled groups, filtered by a chip, with a storage total and
 * live download progress per row. The activity is on downloadManager's listener list only while
 * resumed: progress updates redraw one row, a completed download rebuilds the list, and state
 * changes show a snackbar. A result that finished while the screen was away waits in
 * downloadManager.pendingResult; onResume and onImportFinished each take it and clear it before
 * showing it, so it is shown at most once. importTargetId outlives recreation through the saved
 * instance state.
 */
package com.quadalor.models;

import app.listeners.ClickHandler;
import app.listeners.DialogActionListener;

import app.model.DownloadListener;
import app.model.ImportState;
import app.model.ModelDownloadManager;
import app.model.ModelFile;
import app.model.ModelImportCallback;
import app.model.ModelInfo;
import app.model.ModelListAdapter;
import app.model.ModelRegistry;
import app.model.SettingsToggleListener;

import app.language.AppUtils;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quadalor.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import speech.recorder.AudioFactory;

public class ModelCatalogActivity extends AppCompatActivity implements DownloadListener {

    /**
     * Sentinel row appended after the model groups when some registry model is not installed; the
     * adapter's items mix ModelInfo rows with other objects like this one.
     */
    public static final Object PLACEHOLDER = new Object();
    /** Read, unused, where the catalogue's listeners start (a leftover of the build's class set-up). */
    public static Object sharedState;

    /**
     * filter_all matches none of the filter tests in rebuildModelList, so every model is kept
     * until another chip is chosen.
     */
    public int filterChipId = R.id.filter_all;

    public ModelListAdapter modelAdapter;
    public ModelDownloadManager downloadManager;
    public TextView storageText;
    public ActivityResultLauncher importLauncher;
    /**
     * Written into the saved state and read back in onCreate, so it survives rotation and process
     * recreation.
     */
    public String importTargetId;
    /**
     * showImportProgress stores its dialog here and in dialog, and onDestroy dismisses both so no
     * window outlives the activity.
     */
    public AlertDialog progressDialog;
    public AlertDialog dialog;
    public SharedPreferences prefs;
    /**
     * Entries 0 and 1 of AppUtils.screenSize, read once in onCreate.
     */
    public int screenWidth, screenHeight;
    /** Theme colours of the rows: the accent of the selected model and its card's fill. */
    public int primaryColor, containerColor;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        setContentView(R.layout.activity_models);
        AppUtils.applySystemInsets(this);

        downloadManager = ModelDownloadManager.getInstance(this);
        prefs = AudioFactory.getPreferences(this);

        // Restored before the launcher is registered, so its callback can rely on it being set.
        if (saved != null) importTargetId = saved.getString("importTargetId");

        // Registered in onCreate because result launchers must exist before the activity is
        // STARTED.
        importLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(),
                new ModelImportCallback(this));

        int[] dimens = AppUtils.screenSize(this);

        screenWidth = dimens[0];
        screenHeight = dimens[1];
        primaryColor = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary, Color.GRAY);
        containerColor = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimaryContainer, Color.GRAY);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new ClickHandler(1, this));
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        modelAdapter = new ModelListAdapter(this);
        // RecyclerView rejects a change of stable-ID mode once observers are registered, and
        // setAdapter registers one, so the flag must be set on the fresh adapter before it is
        // attached.
        if (modelAdapter.hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        modelAdapter.setHasStableIds(true);
        list.setAdapter(modelAdapter);
        // With change animations off, the frequent notifyItemChanged calls from progress updates
        // redraw a row in place instead of cross-fading it.
        if (list.getItemAnimator() instanceof SimpleItemAnimator) {
             ((SimpleItemAnimator) list.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        ChipGroup filterGroup = findViewById(R.id.catalog_filter_group);
        filterGroup.setOnCheckedStateChangeListener(new ModelImportCallback(this));

        storageText = findViewById(R.id.storage_text);

        MaterialSwitch wifiSwitch = findViewById(R.id.wifiSwitch);
        // Downloads default to Wi-Fi only until the user turns this off.
        wifiSwitch.setChecked(prefs.getBoolean("wifiOnlyDownloads", true));
        wifiSwitch.setOnCheckedChangeListener(new SettingsToggleListener(
                this,
                0
        ));

        rebuildModelList();
    }

    @Override public final void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override public final void onPause() {
        super.onPause();
        // Stops download callbacks while the screen is not in front; onResume adds it back.
        downloadManager.listeners.remove(this);
    }

    @Override public final void onResume() {
        super.onResume();
        CopyOnWriteArrayList any = downloadManager.listeners;
        // The contains check keeps the listener from being added twice if onResume runs without a
        // matching onPause.
        if (!any.contains(this)) {
            any.add(this);
        }

        rebuildModelList();

        // A running import shows the blocking progress dialog; otherwise any result stored while
        // away is taken here.
        if (downloadManager.currentImport != null) {
            showImportProgress();
        } else {
            ModelDownloadManager d = downloadManager;
            ImportState r = d.pendingResult;
            // Cleared before showing, so a later onResume or onImportFinished cannot show the same
            // result again.
            d.pendingResult = null;
            if (r != null) {
                showDownloadResult(r);
            }
        }
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String id = importTargetId;
        if (id != null) {
            outState.putString("importTargetId", id);
        }
    }

    public final void rebuildModelList() {
        int filter = filterChipId;
        List<ModelInfo> filtered = new ArrayList<>();
        for (ModelInfo model : ModelRegistry.models) {
            // Parakeet and GigaAM chips keep only channels 3 models whose name contains that word,
            // multilingual keeps channels 1, English keeps channels 2, and any other chip keeps
            // all. Example: a channels 3 model named "x-parakeet" passes only the parakeet and all
            // filters.
            if (filter == R.id.filter_parakeet
                    && (model.channels != 3 || !model.name
                            .contains("parakeet"))) {
                continue;
            }
            if (filter == R.id.filter_gigaam && (model.channels != 3 || !model.name
                    .contains("gigaam"))) {
                continue;
            }
            if (filter == R.id.filter_multilingual && model.channels != 1) continue;
            if (filter == R.id.filter_english && model.channels != 2) continue;
            filtered.add(model);
        }

        ModelListAdapter adapter = modelAdapter;
        ArrayList<Object> display = adapter.items;
        // The list is cleared in place and refilled in a fixed order: parakeet group, gigaam
        // group, type 1 group, type 2 group.
        display.clear();
        ModelCatalogActivity owner = adapter.activity;
        adapter.addNamedGroup(
                filtered,
                "parakeet",
                owner.getString(R.string.model_quality_score_label),
                owner.getString(R.string.model_quality_score_desc));
        adapter.addNamedGroup(
                filtered,
                "gigaam",
                owner.getString(R.string.model_quality_speed_label),
                owner.getString(R.string.model_quality_speed_desc));
        adapter.addTypeGroup(
                filtered,
                1,
                owner.getString(R.string.model_mono_label),
                owner.getString(R.string.model_mono_desc));
        adapter.addTypeGroup(
                filtered,
                2,
                owner.getString(R.string.model_stereo_label),
                owner.getString(R.string.model_stereo_desc));

        if (!filtered.isEmpty()) {
            // Set when any model in the whole registry, not just the filtered ones, is not
            // installed; the placeholder is added only then and only if the filter kept at least
            // one model.
            boolean hasActive = false;
            for (ModelInfo m : ModelRegistry.models) {
                if (!owner.downloadManager.isInstalled(m)) {
                    hasActive = true;
                    break;
                }
            }
            if (hasActive) {
                display.add(PLACEHOLDER);
            }
        }
        // A full refresh, as groups and the placeholder may have changed; the storage total is
        // then recomputed.
        adapter.notifyDataSetChanged();
        updateStorageUsage();
    }

    /**
     * Finds the first ModelInfo row whose name equals modelId and redraws only that row; nothing
     * happens when no row matches, for example when the filter hides it.
     */
    public final void removeModelById(String modelId) {
        int position = -1;
        for (int i = 0; i < modelAdapter.items.size(); i++) {
            ArrayList<Object> items = modelAdapter.items;
            Object item = items.get(i);
            if (item instanceof ModelInfo && ((ModelInfo) item).name.equals(modelId)) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            ModelListAdapter a = modelAdapter;
            a.notifyItemChanged(position);
        }
    }

    public final void updateStorageUsage() {
        // Files of every registry model are looked up by name in the app's external files
        // directory; missing files add nothing to the total.
        File dir = getExternalFilesDir(null);
        long totalBytes = 0;
        for (ModelInfo model : ModelRegistry.models) {
            for (ModelFile file : model.files) {
                File modelFile = new File(dir, file.fileName);
                if (modelFile.exists()) {
                    totalBytes += modelFile.length();
                }
            }
        }
        storageText.setText(
                getString(
                        R.string.model_storage,
                        Formatter.formatShortFileSize(this, totalBytes)));
    }

    public final void showImportProgress() {
        // Returns early if the progress dialog is already up, so repeated resumes do not stack
        // dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.model_import_progress_msg);
        // Not cancelable, so it stays until showDownloadResult dismisses it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        this.dialog = dialog;
        progressDialog = dialog;
    }

    public final void showDownloadResult(ImportState result) {
        // The progress dialog is dismissed even when the model is unknown and no message follows.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (ModelRegistry.find(result.modelId) == null) {
            return;
        }
        int msg;
        if (result.complete) {
            msg = R.string.model_import_success;
        } else {
            // Incomplete results pick: import error if any failures or files counted, else
            // cancelled when failedModelIds is empty, else file error. Example: complete false,
            // failureCount 0, fileCount 0, failedModelIds ["a"] gives the file error message.
            msg = result.failureCount > 0 || result.fileCount > 0
                    ? R.string.model_import_error
                    : result.failedModelIds.isEmpty()
                            ? R.string.model_download_cancelled
                            : R.string.model_import_file_error;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.show();
        rebuildModelList();
        updateStorageUsage();
    }

    @Override public final void onDownloadProgress(
            String modelId,
            long bytesDownloaded,
            long totalBytes,
            long bytesPerSecond) {
        // Stores {downloaded, total, bytes per second} per model for the adapter, then redraws
        // that row only.
        modelAdapter.progressMap.put(
                modelId,
                new long[] {bytesDownloaded, totalBytes, bytesPerSecond});
        removeModelById(modelId);
    }

    @Override public final void onDownloadComplete(String modelId) {
        // Progress is dropped and the whole list rebuilt, since the installed state and
        // placeholder may change.
        modelAdapter.progressMap.remove(modelId);
        rebuildModelList();
    }

    /**
     * Runs onConfirm at once and returns null when memory and speed look fine, so callers must
     * handle a null result; otherwise returns a shown warning dialog whose positive button runs
     * onConfirm and whose cancel does nothing.
     */
    public static AlertDialog showConfirmDialog(
            Activity activity,
            ModelInfo model,
            Runnable onConfirm) {
        ActivityManager am = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
        long avail = 0L;
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            avail = info.availMem;
        }
        long size = model.sizeBytes;
        // Low RAM needs a known free amount (above 0) below 1.3 × the model size. Example: a 1 GB
        // model with 1.2 GB free is flagged, as 1.2 GB < 1.3 GB.
        boolean lowRam = avail > 0L && avail < size * 1.3f;
        float measuredRtf = AudioFactory.getPreferences(activity)
                .getFloat("measuredRtf", 0.0f);
        // measuredRtf defaults to 0, so a large model is only flagged as slow once a measured
        // value above 0.8 has been stored.
        boolean slowCpu = model.large && measuredRtf > 0.8f;
        if (!lowRam && !slowCpu) {
            onConfirm.run();
            return null;
        }

        String message;
        // The general message covers the slow-CPU-only case; the RAM message shows both sizes.
        if (!lowRam) {
            message = activity.getString(R.string.model_low_memory_general);
        } else {
            message = activity.getString(R.string.model_low_memory_ram,
                    Formatter.formatShortFileSize(activity, size),
                    Formatter.formatShortFileSize(activity, avail));
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.model_confirm_download, new DialogActionListener(1, onConfirm));
        final AlertDialog dialog = builder.show();
        return dialog;
    }

    @Override public final void onImportFinished() {
        ModelDownloadManager downloads = downloadManager;
        // Same take-and-clear of the pending result as in onResume.
        ImportState result = downloads.pendingResult;
        downloads.pendingResult = null;
        if (result != null) {
            showDownloadResult(result);
        }
    }

    @Override public final void onModelStateChanged(String modelId, String state) {
        modelAdapter.progressMap.remove(modelId);
        removeModelById(modelId);
        // A cancel clears progress and redraws the row without a message.
        if ("cancelled".equals(state)) return;
        // Unknown state strings fall through to the generic error message.
        int messageResId = "wifi_required".equals(state) ? R.string.model_error_wifi_required
                : "no_space".equals(state) ? R.string.model_error_no_space
                : "paused".equals(state) ? R.string.model_error_paused
                : R.string.model_error_generic;
        Snackbar.make(storageText, messageResId, Snackbar.LENGTH_LONG).show();
    }

    public static int resolveColor(ModelCatalogActivity activity, int attr) {
        // Color.GRAY is returned when the theme does not define attr.
        return MaterialColors.getColor(activity, attr, Color.GRAY);
    }
}
