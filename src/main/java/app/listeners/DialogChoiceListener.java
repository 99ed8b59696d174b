/*
 * Reacts to a tap on a dialog list row in one of three ways chosen by the constructor's which.
 * Mode 0 maps the row to an export format, stores it on the history activity and opens the
 * create-document picker with a dated file name. Mode 1 maps the row to a model and opens the
 * import file picker. Any other mode deletes a model's files and clears the stored references to
 * it. The onClick parameter which is the row index and is distinct from the field of the same
 * name.
 */
package app.listeners;

import app.model.ModelFile;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import speech.recorder.AudioFactory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadalor.history.HistoryActivity;
import com.quadalor.models.ModelCatalogActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialog item listener: the export format choice (launches the system
 * "save as…" picker), the model import choice, or the model deletion.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public DialogChoiceListener(AppCompatActivity owner, Object data, int which) {
        this.which = which;
        this.owner = owner;
        this.data = data;
    }

    private final int which;
    private final AppCompatActivity owner;
    private final Object data;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (this.which) {
            case 0:
                HistoryActivity self = ((HistoryActivity) owner);
                final int[] formatIds = (int[]) data;

                // The row index picks from formatIds, so the dialog rows must follow that array's
                // order. exportFormat is stored so that ExportResultHandler can write in this
                // format once the picker returns.
                final int fmt = formatIds[which];
                self.exportFormat = fmt;
                // Locale.US keeps the yyyy-MM-dd part of the suggested name independent of the
                // device language.
                final Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(ExportFormats.mimeType(fmt))
                        .putExtra(
                                Intent.EXTRA_TITLE,
                                "sweet-whisper-history-"
                                        + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis()))
                                        + "." + switch (fmt) {
                                    case 1 -> "txt";
                                    case 2 -> "md";
                                    case 3 -> "json";
                                    // A format other than 1, 2 or 3 throws a NullPointerException
                                    // while the intent is being built.
                                    default -> throw null;
                                });
                // If no app can handle the create-document intent, a short toast is shown instead.
                try { self.exportLauncher.launch(create); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(self, 2131886255, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                ModelCatalogActivity self2 = ((ModelCatalogActivity) owner);
                final List<ModelInfo> choices = (ArrayList<ModelInfo>) data;
                // The row index maps into the candidate list built by ClickHandler, and the id is
                // stored before the picker launches.
                self2.importTargetId = choices.get(which).name;
                self2.importLauncher.launch(new String[]{"*/*"});
                break;
            default:
                ModelCatalogActivity self3 = ((ModelCatalogActivity) owner);
                ModelDownloadManager downloadManager = self3.downloadManager;
                Context context = downloadManager.context;
                SharedPreferences prefs = AudioFactory.getPreferences(context);

                // the model's files are deleted, so its id leaves the kept set as well
                String keptSpec = prefs.getString("proModelsKeptFromBefore", null);
                ModelInfo mInfo = (ModelInfo) data;
                // The stored value is a comma-separated id list. Empty pieces and this model's id
                // are dropped, and the rest are rejoined. For example, removing b from "a,b,,c"
                // gives "a,c".
                if (keptSpec != null && !keptSpec.isEmpty()) {
                    StringBuilder kept = new StringBuilder();
                    for (String keptId : keptSpec.split(",")) {
                        if (keptId.isEmpty() || keptId.equals(mInfo.name)) {continue;}
                        if (kept.length() > 0) kept.append(',');
                        kept.append(keptId);
                    }
                    // A length change means something was dropped; for "a,b,,c" to "a,c" the
                    // lengths are 6 and 3, so the new list is written. An unchanged list skips the
                    // write.
                    if (kept.length() != keptSpec.length()) {
                        AudioFactory.getPreferences(context).edit().putString("proModelsKeptFromBefore", kept.toString()).apply();
                        Log.i("ModelDownloadManager", "kept claim dropped with the files: " + mInfo.name);
                    }
                }

                // For each listed file, both the finished file and any leftover .part file are
                // removed; the results of delete are not checked.
                for (ModelFile mFile : (List<ModelFile>) mInfo.files) {
                    File mFileDest = new File(downloadManager.modelsDir(), mFile.fileName);
                    if (mFileDest.exists()) mFileDest.delete();

                    // *.part file
                    File mPartialFile = new File(mFileDest.getPath() + ".part");
                    if (mPartialFile.exists()) mPartialFile.delete();
                }

                // clean up the empty folder if all files are deleted
                File mDir = new File(downloadManager.modelsDir(), mInfo.path);
                // The model folder is removed only when it is empty, so files not listed for the
                // model keep their folder.
                if (mDir.isDirectory()) {
                    String[] children = mDir.list();
                    if (children == null || children.length == 0) {
                        mDir.delete();
                    }
                }

                // clean up pref if it's the currently selected model
                String savedModel = self3.prefs.getString("selectedModelId", null);
                // Comparing the model name against a missing saved id, which is null, gives false,
                // so nothing is removed.
                if (mInfo.name.equals(savedModel)) {
                    self3.prefs.edit().remove("selectedModelId").apply();
                }

                // The list is rebuilt last, after the files and preferences have been updated.
                self3.rebuildModelList();
        }
    }
}
