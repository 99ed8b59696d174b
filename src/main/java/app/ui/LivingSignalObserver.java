package app.ui;

import android.database.ContentObserver;
import android.os.Handler;

import com.quadalor.ui.LivingSignalView;

/**
 * Reacts to a watched setting change by rereading the reduce-motion flag and redrawing on the next
 * animation frame.
 */
public final class LivingSignalObserver extends ContentObserver {
    public final LivingSignalView signalView;

    public LivingSignalObserver(final LivingSignalView signalView, final Handler handler) {
        super(handler);
        this.signalView = signalView;
    }

    @Override
    public final void onChange(final boolean selfChange) {
        this.signalView.refreshReduceMotion();
        this.signalView.postInvalidateOnAnimation();
    }
}
