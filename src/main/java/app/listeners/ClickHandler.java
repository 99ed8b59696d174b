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
                // Only the pro check lets already downloaded models be offered again; without pro
                // they are skipped.
                boolean showAll = UiHelper.isPro(activity);

                ArrayList<ModelInfo> distinctChoices = new ArrayList<>();
                for (ModelInfo info : (List<ModelInfo>) ModelRegistry.MODELS) {
                    if (info.downloaded && !showAll) continue;
                    // Models already installed are never offered, so an empty list makes the click
                    // do nothing.
                    if (activity.modelManager.isInstalled(info)) continue;
                    distinctChoices.add(info);
                }
                if (!distinctChoices.isEmpty()) {
                    // With exactly one candidate the dialog is skipped and the file picker opens
                    // at once for it.
                    if (distinctChoices.size() == 1) {
                        // The id is stored before launching so the picker result knows which model
                        // the file belongs to.
                        activity.pendingModelId = distinctChoices.get(0).name;
                        activity.importLauncher.launch(new String[]{"*/*"});
                    } else {
                        CharSequence[] labels = new CharSequence[distinctChoices.size()];
                        for (int i = 0; i < distinctChoices.size(); i++) labels[i] = distinctChoices.get(i).resolveTitle(activity);
                        a1.b_2 builder = new a1.b_2(activity);
                        builder.f(2131886155);
                        // Mode 1 of the listener maps the chosen index back into this same list,
                        // so labels and list must keep one order.
                        DialogChoiceListener choiceListener = new DialogChoiceListener(activity, distinctChoices, 1);
                        g.b_2 params = (g.b_2) builder.h;
                        params.n = labels;
                        params.p = choiceListener;
                        builder.d(android.R.string.cancel, null);
                        activity.dialog = builder.b();
                    }
                }
                break;
            case 3:
                DictationOverlayService self4 = ((DictationOverlayService) target);
                if (self4.listening) {
                    self4.restartIdleTimer();
                } else {
                    self4.startDictation();
                }
                break;
            case 4:
                p1.d self5 = ((p1.d) target);
                EditText inputField = self5.i;
                if (inputField != null) {
                    Editable text = inputField.getText();

                    // Focus moves to the input field only when the clicked view held focus, so the
                    // focused view stays the same.
                    if (v.hasFocus()) {
                        self5.i.requestFocus();
                    }

                    if (text != null) {
                        text.clear();
                    }

                    self5.q();
                }
                break;
            case 5:
                ((p1.j_2) target).u();
                break;
            case 6:
                int passwordSelection2;

                p1.t_2 tf = ((p1.t_2) target);
                final TextView passwordInput = tf.f;
                if (passwordInput != null) {
                    passwordSelection2 = passwordInput.getSelectionEnd();

                    // If it's showing, hide it; otherwise show the password
                    if (tf.f != null && tf.f.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        tf.f.setTransformationMethod(null);
                    } else {
                        // This also covers a field that has no transformation set: it is switched
                        // to hidden.
                        tf.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                    // The cursor is saved before the swap and put back after it; a negative
                    // selection means there is none to restore.
                    if (passwordSelection2 >= 0) {
                        tf.f.setSelection(passwordSelection2);
                    }

                    tf.q();
                }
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
