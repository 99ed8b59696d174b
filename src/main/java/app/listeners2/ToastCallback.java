package app.listeners2;

import android.widget.Toast;

import com.quadalor.WhisperRecognitionService;

/** Tells the speech recognizer while its wait toast shows, so that the end of the pass can take it away (API 30). */
public final class ToastCallback extends Toast.Callback {
    private final WhisperRecognitionService service;
    private final Toast toast;

    public ToastCallback(WhisperRecognitionService service, Toast toast) {
        this.service = service;
        this.toast = toast;
    }

    @Override
    public void onToastShown() {
        service.waitToast = toast;
    }

    @Override
    public void onToastHidden() {
        // Clears only its own toast, so a later toast that showed meanwhile stays recorded.
        if (service.waitToast == toast) {
            service.waitToast = null;
        }
    }
}
