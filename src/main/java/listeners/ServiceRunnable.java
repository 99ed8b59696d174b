package listeners;

import com.quadalor.WhisperInputMethodService;

import java.util.Locale;

/**
 * The keyboard's timed actions: 0 frees the model once the keyboard has been closed for a while, 1 shows the
 * recording time "· m:ss" every second while listening, 2 (any other) ends the dictation: the session finished, or
 * it gave no answer in time.
 */
public final class ServiceRunnable implements Runnable {
    public final WhisperInputMethodService service;
    public final int kind;

    public ServiceRunnable(WhisperInputMethodService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        WhisperInputMethodService svc = service;
        switch (kind) {
            case 0:
                svc.releaseEngine();
                break;
            case 1: {
                // Measured from the recording's start on each tick, so a late tick does not make
                // the shown time fall behind.
                long elapsed = System.currentTimeMillis() - svc.recordStartMillis;
                long seconds = elapsed / 1000;
                if (svc.timerText != null) {
                    // E.g. 75 s shows "· 1:15"; Locale.US keeps the digits ASCII whatever the
                    // device language.
                    svc.timerText.setText(String.format(Locale.US, "\u00b7 %d:%02d", seconds / 60, seconds % 60));
                }
                // Aligns the next tick to the next whole second: with 2350 ms elapsed it runs
                // again after 650 ms.
                svc.timerHandler.postDelayed(this, 1000 - elapsed % 1000);
                break;
            }
            default:
                WhisperInputMethodService.finishDictation(svc);
                break;
        }
    }
}
