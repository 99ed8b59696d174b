package overlay;

import com.quadalor.overlay.DictationOverlayService;

/**
 * Kind 0: the dictation bubble's idle timeout, posted when the recording stops. If the session has not ended by then
 * (no transcript came), it ends now: what was transcribed so far is inserted, or "nothing heard" is told.
 */
public final class IdleRunnable implements Runnable {
    private final int kind;
    private final Object target;

    public IdleRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        DictationOverlayService service = (DictationOverlayService) target;
        // The session may have ended before the timeout ran; then there is nothing to commit.
        if (!service.listening) return;
        service.idleTicks++;
        // The text so far is taken as the final transcript.
        service.transcriptReady = true;
        service.commitTranscript();
    }
}
