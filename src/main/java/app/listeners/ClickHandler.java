/*
 * Routes a view click to one action picked by an integer code, casting the stored target to the
 * type that code expects. Codes 0, 1 and the default each finish an activity, 2 lets the user
 * import a model file, 3 toggles dictation in the overlay service, and 7 runs a Runnable. For the
 * import it collects the models that still need files. A single candidate launches the file picker
 * at once; several produce a chooser whose pick is handled by DialogChoiceListener mode 1.
 */
package app.listeners;

import app.model.ModelInfo;
import app.model.ModelListAdapter;
import app.model.ModelRegistry;
import app.util.UiHelper;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadalor.WhisperRecognitionServiceSettingsActivity;
import com.quadalor.history.HistoryActivity;
import com.quadalor.models.ModelCatalogActivity;
import com.quadalor.overlay.DictationOverlayService;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Click listener that runs one of several fixed click actions, picked by
 * {@code action}, on the object held in {@code target}.
 */
public final class ClickHandler implements View.OnClickListener {

    public ClickHandler(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    private final int action;
    private final Object target;

    @Override
    public final void onClick(View v){
        switch (action) {
            case 0:
                HistoryActivity self = ((HistoryActivity) target);
                self.finish();
                break;
            case 1:
                ModelCatalogActivity self2 = ((ModelCatalogActivity) target);
                self2.finish();
                break;
            case 2:
                ModelListAdapter self3 = ((ModelListAdapter) target);
                ModelCatalogActivity activity = self3.activity;
                // Without a purchase, models flagged downloaded are left out; with one, only the
                // installed check below filters.
                boolean showAll = UiHelper.hasPurchase(activity);

                ArrayList<ModelInfo> distinctChoices = new ArrayList<>();
                for (ModelInfo info : (List<ModelInfo>) ModelRegistry.models) {
                    if (info.downloaded && !showAll) continue;
                    // A model is offered only if the download manager reports it as not installed.
                    if (activity.downloadManager.isInstalled(info)) continue;
                    distinctChoices.add(info);
                }
                // An empty candidate list does nothing: no dialog and no message.
                if (!distinctChoices.isEmpty()) {
                    if (distinctChoices.size() == 1) {
                        // The target id is stored on the activity before the launch, and the
                        // picker accepts any MIME type.
                        activity.importTargetId = distinctChoices.get(0).name;
                        activity.importLauncher.launch(new String[]{"*/*"});
                    } else {
                        CharSequence[] labels = new CharSequence[distinctChoices.size()];
                        for (int i = 0; i < distinctChoices.size(); i++) labels[i] = distinctChoices.get(i).resolveTitle(activity);
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle(2131886155);
                        // The listener gets the same list, so the tapped row index maps back to
                        // the model at that position.
                        DialogChoiceListener choiceListener = new DialogChoiceListener(activity, distinctChoices, 1);
                        builder.setItems(labels, choiceListener);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        // The shown dialog is kept on the activity.
                        activity.dialog = builder.show();
                    }
                }
                break;
            case 3:
                DictationOverlayService self4 = ((DictationOverlayService) target);
                // The listening flag decides the toggle: a tap while listening stops, otherwise it
                // starts dictation.
                if (self4.listening) {
                    self4.stopListening();
                } else {
                    self4.startDictation();
                }
                break;
            // Modes 4-6 were Material text-field end-icon internals; nothing builds them here.
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                ((java.lang.Runnable) target).run();
                break;
            default:
                WhisperRecognitionServiceSettingsActivity self6 = ((WhisperRecognitionServiceSettingsActivity) target);
                self6.finish();
        }
    }
}
