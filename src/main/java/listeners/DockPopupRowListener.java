package listeners;

import android.view.View;
import android.view.inputmethod.InputConnection;

import com.quadalor.R;
import com.quadalor.WhisperInputMethodService;

import app.model.ModelDownloadManager;

/** A tap on a row of a dock popup: 0 a language (pref "language"), 1 a model (selected, then loaded), 2 (any other)
 * a clip, inserted at the cursor. The popup closes. */
public final class DockPopupRowListener implements View.OnClickListener {
    public final WhisperInputMethodService service;
    public final int kind;
    public final String value;

    public DockPopupRowListener(WhisperInputMethodService service, int kind, String value) {
        this.service = service;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        WhisperInputMethodService svc = service;
        // The popup is closed and the field cleared before any action, so the service never holds
        // a closed popup.
        if (svc.dockPopup != null) svc.dockPopup.dismiss();
        svc.dockPopup = null;
        switch (kind) {
            case 0:
                svc.modelManager.edit().putString("language", value).apply();
                svc.showStatusText(svc.getString(R.string.ime_language_set,
                        ServiceClickListener.languageName(svc, value)), 2130969208);
                break;
            case 1:
                // The model is reloaded only when selectModel accepts the name; on false the
                // keyboard stays as it is.
                if (ModelDownloadManager.getInstance(svc).selectModel(value)) {
                    // Loads the model as opening the keyboard in the field does.
                    svc.onStartInputView(svc.getCurrentInputEditorInfo(), true);
                }
                break;
            default:
                InputConnection ic = svc.getCurrentInputConnection();
                // With no connected field the clip is dropped. A cursor position of 1 puts the
                // cursor right after the inserted text.
                if (ic != null) ic.commitText(value, 1);
                break;
        }
    }
}
