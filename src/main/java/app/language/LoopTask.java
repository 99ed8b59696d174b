package app.language;

import app.dictation.DictationHelper;


import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;


import kotlinx.coroutines.Job;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.k2fsa.sherpa.onnx.Vad;
import com.quadalor.DownloadActivity;
/* Cases 17-19 wait for their screens (issues 7, 15): delete this line and the end of the comment once
   MainActivity, TranscriptionCallback, WhisperRecognitionService and ToastCallback compile.
import com.quadalor.MainActivity;
import com.quadalor.R;
import com.quadalor.WhisperRecognitionService;
*/

import androidx.appcompat.app.AppCompatActivity;

/* Cases 17-19 wait for their screens, see above.
import app.listeners2.ToastCallback;
import app.listeners2.TranscriptionCallback;
*/










import speech.recorder.AudioFactory;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;
import speech.recorder.LastCapture;




import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs one of many small jobs chosen by kind. The payload is cast to whatever that case expects,
 * so a kind paired with a payload of another type fails with ClassCastException.
 */
public final class LoopTask implements Runnable {
    public final int kind;
    public final Object payload;

    public LoopTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Worker loop for kind 21. It waits until the stream is signaled, then drains the queue
     * outside the lock, and repeats until the thread is interrupted.
     */
    private final void processQueue() {
        AudioStream audioStream = (AudioStream) this.payload;
        while (!Thread.currentThread().isInterrupted()) {
            audioStream.lock.lock();
            try {
                // The while guards against spurious wakeups. Because signaled is cleared under the
                // lock, a signal that arrives during a drain stays set for the next pass instead
                // of being lost.
                while (!audioStream.signaled) {
                    audioStream.condition.await();
                }
                audioStream.signaled = false;
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the outer loop condition sees it and exits. The
                // continue skips draining on this pass.
                Thread.currentThread().interrupt();
                continue;
            } finally {
                audioStream.lock.unlock();
            }
            try {
                if (audioStream.processing) {
                    while (true) {
                        byte[] chunk = (byte[]) audioStream.queue.poll();
                        if (chunk == null) {
                            break;
                        }
                        // Each polled chunk replaces the previous one, so only the latest chunk
                        // remains in LastCapture.
                        synchronized (LastCapture.class) {
                            LastCapture.latestChunk = chunk;
                        }
                        audioStream.drain();
                    }
                    // Once keepGoing is false and the queue is empty, the stream goes back to
                    // idle. Pending is cleared, processing and busy are reset, and a status is
                    // reported.
                    if (!audioStream.keepGoing) {
                        audioStream.pending = null;
                        audioStream.processing = false;
                        audioStream.busy.set(false);
                        audioStream.report("Processing done...!");
                    }
                } else if (audioStream.restart) {
                    audioStream.restart = false;
                    audioStream.drain();
                }
            } catch (Throwable error) {
                Log.e("Whisper", "Worker loop iteration failed", error);
                audioStream.reset();
                audioStream.report("Transcription failed");
            }
        }
    }

    @Override
    public final void run() {
        Object target = this.payload;
        switch (this.kind) {
            case 0: {
                SharedPreferences sharedPreferences = (SharedPreferences) target;
                HttpURLConnection httpURLConnection = null;
                try {
                    // A non-200 response or any exception leaves the stored preferences unchanged.
                    httpURLConnection = (HttpURLConnection) new URL("https://app-updates.example/dl/android-latest.json").openConnection();
                    // Both connecting and reading are capped at 10000 ms each.
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    if (httpURLConnection.getResponseCode() == 200) {
                        StringBuilder builder = new StringBuilder();
                        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                            // reading stops once 4096 characters have been collected
                            while (true) {
                                String readLine = bufferedReader.readLine();
                                // The limit is checked before appending, so the last line may
                                // overshoot it. For example, 4000 characters collected plus a
                                // 500-character line gives 4500.
                                if (readLine == null || builder.length() >= 4096) {
                                    break;
                                }
                                builder.append(readLine);
                            }
                        }
                        // Lines are joined without separators. A missing versionCode is stored as
                        // 0.
                        JSONObject json = new JSONObject(builder.toString());
                        sharedPreferences.edit().putInt("updateSeenCode", json.optInt("versionCode", 0)).putString("updateSeenName", json.optString("versionName", "")).apply();
                    }
                } catch (Exception e) {
                    e.toString();
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                return;
            }
            case 5:
                ((AppCompatActivity) target).invalidateOptionsMenu();
                return;
            case 10: {
                View view = (View) target;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 1);
                return;
            }
            case 14:
                ((TextInputLayout) target).getEditText().requestLayout();
                return;
            case 15: {
                Job element = (Job) target;
                if (element != null) {
                    element.cancel(null);
                    return;
                }
                return;
            }
            case 16: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                ((DownloadActivity) target).startDownload();
                return;
            }
            /* Cases 17-19 wait for their screens, see the imports.
            case 17: {
                MainActivity activity = ((TranscriptionCallback) target).activity;
                AudioStream audioStream = activity.whisperEngine;
                // With no engine or an inactive one, recording is finished. Otherwise the UI moves
                // to state 3.
                if (audioStream == null || !audioStream.isActive()) {
                    MainActivity.finishRecording(activity);
                    return;
                } else {
                    activity.setUiState(3);
                    return;
                }
            }
            case 18: {
                int defaultZero = MainActivity.DEFAULT_ZERO;
                MainActivity activity = ((TranscriptionCallback) target).activity;
                activity.setUiState(3);
                activity.setRecordEnabled(false);
                return;
            }
            case 19: {
                int initFlag = WhisperRecognitionService.initFlag;
                WhisperRecognitionService whisperRecognitionService = (WhisperRecognitionService) target;
                Toast toast = new Toast(whisperRecognitionService);
                // Duration 0 is Toast.LENGTH_SHORT.
                toast.setDuration(0);
                toast.setText(R.string.dictation_give_some_time);
                // Toast callbacks need API 30.
                if (Build.VERSION.SDK_INT >= 30) {
                    toast.addCallback(new ToastCallback(whisperRecognitionService, toast));
                }
                toast.show();
                return;
            }
            */
            case 20: {
                AudioRecorder audioRecorder = (AudioRecorder) target;
                // Cleanup sits in finally, so the Vad is released and both thresholds are reset to
                // NaN even if the loop throws.
                try {
                    audioRecorder.runLoop();
                } finally {
                    DictationHelper vadHelper = audioRecorder.targetVad;
                    if (vadHelper != null) {
                        ((Vad) vadHelper.target).release();
                        audioRecorder.targetVad = null;
                    }
                    audioRecorder.vadThreshold = Float.NaN;
                    audioRecorder.vadSilence = Float.NaN;
                }
                return;
            }
            case 21:
                processQueue();
                return;
            default:
                return;
        }
    }
}
