package listeners;

import android.content.Context;
import android.widget.Toast;

/** Kind 1: shows the string {@code resId} as a short toast from the given context (the dictation bubble's messages). */
public final class MessageRunnable implements Runnable {
    private final int resId;
    private final int kind;
    private final Object target;

    public MessageRunnable(int resId, int kind, Object target) {
        this.resId = resId;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // target must be a Context, or the cast throws ClassCastException. A toast needs a thread
        // with a Looper, usually the main thread.
        Toast.makeText((Context) target, resId, Toast.LENGTH_SHORT).show();
    }
}
