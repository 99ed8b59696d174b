package listeners;

import com.quadalor.WhisperInputMethodService;

import app.listeners2.ServiceHolder;
import speech.recorder.StatusListener;

/**
 * The keyboard's listener of its recorder's status (called on the recorder's worker thread, handled on the main
 * thread). "Recording done...!": the last audio went to the session, so the session is told that no more comes and
 * the keyboard waits for its text (stopRunnable ends the wait after STOP_TIMEOUT_MS). "Recording error..." (nothing
 * was heard) and the microphone refusal end the dictation at once. Statuses of a cancelled dictation are ignored.
 * The dock's key reorderer reaches the service through it too.
 */
public final class ServiceStatusListener extends ServiceHolder implements StatusListener {
    /** How long the keyboard waits for the session's last text once the recording is done. */
    public static final long STOP_TIMEOUT_MS = 20000L;

    public ServiceStatusListener(WhisperInputMethodService service) {
        super(service);
    }

    @Override
    public void reportStatus(String status) {
        // The recorder calls this on its worker thread; posting moves the handling and the service
        // state it touches onto the main thread.
        service.mainHandler.post(() -> onStatus(status));
    }

    public final void onStatus(String status) {
        WhisperInputMethodService svc = service;
        // In state 1 or while suppressed, late statuses are dropped, and "Recording..." is
        // progress, not an end, so it must not mark the recording ended.
        if (svc.suppressed || svc.inputState == 1 || "Recording...".equals(status)) return;
        svc.recordingEnded = true;
        // The length of the recording goes into the history with the text.
        svc.audioDurationMs = System.currentTimeMillis() - svc.recordStartMillis;
        // Only a finished recording with a live session waits for the last text; without a session
        // it falls through and ends at once.
        if ("Recording done...!".equals(status) && svc.engine != null) {
            svc.setInputState(3);
            svc.engine.finishInput();
            // Bounds the wait: if the session never reports that it is done, stopRunnable ends the
            // dictation after 20 s.
            svc.mainHandler.postDelayed(svc.stopRunnable, STOP_TIMEOUT_MS);
            return;
        }
        WhisperInputMethodService.finishDictation(svc);
        if (!"Recording error...".equals(status)) {
            // The recorder's own message, e.g. that the microphone is not allowed.
            svc.showStatusText(status, 2130969202);
        }
    }
}
