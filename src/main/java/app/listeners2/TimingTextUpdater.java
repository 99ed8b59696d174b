/*
 * Carries timing figures from TranscriptionCallback to the UI thread and writes them into
 * MainActivity's hint text. The processing seconds and the real-time factor fill the two format
 * arguments of one string resource, in that order.
 */
package app.listeners2;

import com.quadalor.MainActivity;

public final class TimingTextUpdater implements Runnable {
    public final TranscriptionCallback owner;
    public final double processingSeconds;
    public final double realTimeFactor;

    public TimingTextUpdater(TranscriptionCallback transcriptionCallback, double processingSeconds, double realTimeFactor) {
        this.owner = transcriptionCallback;
        this.processingSeconds = processingSeconds;
        this.realTimeFactor = realTimeFactor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.owner.activity;
        mainActivity.hintText.setText(mainActivity.getString(2131886344, Double.valueOf(this.processingSeconds), Double.valueOf(this.realTimeFactor)));
    }
}
