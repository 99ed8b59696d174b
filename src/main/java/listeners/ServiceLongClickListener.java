package listeners;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quadalor.R;
import com.quadalor.WhisperInputMethodService;

/** Long presses on the keyboard's controls: 0 the Paste key shows the clipboard history, 1 the keyboard switch
 * shows the system's keyboard picker, 2 (any other) the clipboard button clears the clipboard history. */
public final class ServiceLongClickListener implements View.OnLongClickListener {
    /**
     * The service whose clipboard history, status text and system services each kind uses.
     */
    public final WhisperInputMethodService service;
    public final int kind;

    public ServiceLongClickListener(WhisperInputMethodService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final boolean onLongClick(View view) {
        WhisperInputMethodService svc = service;
        switch (kind) {
            case 0:
                ServiceClickListener.showClipboard(svc);
                break;
            case 1:
                ((InputMethodManager) svc.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                break;
            // Any kind other than 0 and 1 lands here, so a new kind needs its own case above this
            // one.
            default:
                svc.clipHistory.clear();
                svc.showStatusText(svc.getString(R.string.ime_clipboard_cleared), 2130969208);
                break;
        }
        // Returning true consumes the long press, so no click follows when the finger lifts.
        return true;
    }
}
