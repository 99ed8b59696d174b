/*
 * Press handling and the repeat share one Runnable, this object, posted on the service's main
 * handler: ACTION_DOWN deletes once and posts it after the delay, and each run deletes again and
 * reposts itself at the interval. The key field marks a press in progress.
 */
package listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.quadalor.WhisperInputMethodService;

import app.language.AppUtils;

/**
 * The dock's Delete key: a press deletes the selection or the character before the cursor, and holding it repeats
 * (after REPEAT_DELAY_MS, every REPEAT_INTERVAL_MS) until it is released. While listening the key cancels the
 * dictation instead.
 */
public final class ServiceTouchListener implements View.OnTouchListener, Runnable {
    public static final long REPEAT_DELAY_MS = 400L;
    public static final long REPEAT_INTERVAL_MS = 50L;

    public final WhisperInputMethodService service;
    /**
     * Set on press and cleared on release; while null, run() stops reposting and deleteOne() gives
     * no haptic tick.
     */
    public View key;

    public ServiceTouchListener(WhisperInputMethodService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returns before key is set or anything is posted, so the later release only
                // unpresses the view.
                if (service.inputState == 2) {
                    service.stopDictation();
                    return true;
                }
                key = view;
                view.setPressed(true);
                deleteOne();
                service.mainHandler.postDelayed(this, REPEAT_DELAY_MS);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                // The same Runnable serves the first delay and every repeat, so this one call
                // cancels whichever is pending.
                service.mainHandler.removeCallbacks(this);
                key = null;
                return true;
            default:
                return true;
        }
    }

    @Override
    public final void run() {
        if (key == null) return;
        deleteOne();
        service.mainHandler.postDelayed(this, REPEAT_INTERVAL_MS);
    }

    public final void deleteOne() {
        InputConnection ic = service.getCurrentInputConnection();
        if (ic == null) return;
        CharSequence selected = ic.getSelectedText(0);
        if (selected != null && selected.length() > 0) {
            // Committing empty text replaces the whole selection.
            ic.commitText("", 1);
        } else {
            // Counting in code points removes a surrogate pair, such as an emoji, as one
            // character.
            ic.deleteSurroundingTextInCodePoints(1, 0);
        }
        if (key != null) AppUtils.hapticTick(key);
    }
}
