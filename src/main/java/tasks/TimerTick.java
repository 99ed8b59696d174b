package tasks;

import com.quadalor.MainActivity;

import java.util.Locale;

/**
 * Kind 16: the dictation screen's recording timer. While the screen is listening (state 2) it shows the time since
 * the recording started as "m:ss" and runs again on the screen's handler a moment later.
 */
public final class TimerTick implements Runnable {
    public final int kind;
    public final Object target;

    public TimerTick(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) target;
        // Any state but 2 ends the chain, since the tick does not repost itself; listening again
        // must post it anew.
        if (activity.currentState != 2) {
            return;
        }
        long seconds = (System.currentTimeMillis() - activity.recordStartMs) / 1000L;
        // Locale.ROOT keeps the digits ASCII; e.g. 125 s shows "2:05".
        activity.timerText.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        // A 250 ms tick shows each new second at most a quarter second late, without aligning to
        // whole seconds.
        activity.uiHandler.postDelayed(this, 250L);
    }
}
