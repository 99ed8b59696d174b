package app.dictation.overlay;

import android.os.SystemClock;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.quadalor.overlay.DictationOverlayService;

import app.listeners.MainThreadTask;
import overlay.OverlayAction;
import speech.recorder.AudioSink;
import speech.recorder.AudioStream;
import speech.recorder.LevelListener;
import speech.recorder.StatusListener;

/**
 * The dictation bubble's callbacks, chosen by kind: 0 the recorder's status, 1-3 the bubble's accessibility actions
 * (stop, cancel, open settings), 4 the input level for the ring, 5 the recorded audio.
 */
public final class OverlayCallback implements StatusListener, AccessibilityViewCommand, LevelListener, AudioSink {
    /** Audio blobs kept while the engine loads; later ones are dropped (about 28 s each at most). */
    private static final int MAX_PENDING = 16;

    private final DictationOverlayService service;
    private final int kind;

    public OverlayCallback(DictationOverlayService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    /** Kind 0, on the recorder's thread: once the recording ends the session is finished on the main thread. */
    @Override
    public void reportStatus(String status) {
        // Only the two end statuses matter; any other status is ignored.
        boolean done = "Recording done...!".equals(status);
        if (!done && !"Recording error...".equals(status)) return;
        DictationOverlayService s = service;
        // A session that has already ended is not finished a second time.
        if (!s.listening) return;
        // The recorded length runs from the session start to this status.
        s.audioDurationMs = SystemClock.elapsedRealtime() - s.startTime;
        s.transcriptReady = true;
        AudioStream stream = s.engine;
        // With audio handed over the engine finishes it; with none (an error) there is nothing to wait for.
        s.mainHandler.post(done ? new MainThreadTask(s, 4, stream) : new OverlayTask(s, 6));
    }

    /** Kinds 1-3: the accessibility actions on the bubble. */
    @Override
    public boolean perform(View view, CommandArguments arguments) {
        // Kind 1 stops and kind 2 cancels; any other kind opens settings. Returning true marks the
        // action as handled.
        service.handleAction(kind == 1 ? OverlayAction.STOP : kind == 2 ? OverlayAction.CANCEL : OverlayAction.OPEN_SETTINGS);
        return true;
    }

    /** Kind 4, on the recorder's thread. */
    @Override
    public void onLevel(float level) {
        DictationOverlayService s = service;
        // The view is checked on the main thread, because the bubble may be gone by the time the
        // post runs.
        s.mainHandler.post(() -> {
            if (s.signalView != null) s.signalView.setInputLevel(level);
        });
    }

    /** Kind 5, on the recorder's thread: the blob goes to the engine, or waits for it while the model loads. */
    @Override
    public void accept(byte[] pcm) {
        DictationOverlayService s = service;
        // One lock covers both the engine check and the queue, so each blob is either written or
        // queued, never both.
        synchronized (s.pendingAudio) {
            if (s.engine != null) {
                s.engine.write(pcm);
            } else if (s.listening) {
                // Past MAX_PENDING blobs the rest are dropped and the overflow is flagged. When
                // the session is not listening and there is no engine, the blob is dropped
                // silently.
                if (s.pendingAudio.size() < MAX_PENDING) s.pendingAudio.add(pcm);
                else s.audioOverflowed = true;
            }
        }
    }
}
