package app.language;

import app.dictation.DictationHelper;

/* Library internals, see kinds 1-4 below.
import app.util.FeedbackNotifier;
import app.util.FrameScheduler;
import app.util.ScaleListenerHolder;
*/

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

/* Library internals, see kinds 1-4 below.
import androidx.emoji2.text.p_2;
import androidx.lifecycle.C_2;
import androidx.lifecycle.t_2;
*/

import kotlinx.coroutines.Job;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.k2fsa.sherpa.onnx.Vad;
import com.quadalor.DownloadActivity;
import com.quadalor.MainActivity;
import com.quadalor.R;
import com.quadalor.WhisperRecognitionService;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners2.ToastCallback;
import app.listeners2.TranscriptionCallback;

/* Library internals, see kinds 1-4 below.
import compat.PermissionCompat;

import collection.KeyedMap;

import drag.DragHelper;

import dynamics.AnimationLoop;
import dynamics.DurationScaleWatcher;
import dynamics.FrameTick;
import dynamics.MotionState;
import dynamics.SpringModel;
import dynamics.SpringMotion;

import endicon.ClearIconDelegate;
import endicon.DropdownIconDelegate;

import fonts.FontEntry;

import jobs.PendingJob;

import progress.HideTask;
import progress.IndicatorView;
import progress.SpringEndListener;

import sheet.SettlingTracker;
*/

import speech.recorder.AudioFactory;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;
import speech.recorder.LastCapture;

/* Library internals, see kinds 1-4 below.
import tracing.TraceHelper;

import typeface.TypefaceSupport;

import viewref.ViewRef;
*/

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
            /* Library internals that the build merged into this class (kinds 1-4, 6-9, 11-13, the default payload): no app
               code creates them and they do not compile against the libraries' public API. Kept as they came, out of the build.
            case 1: {
                // Detaches the view only when its parent is a ViewGroup. A view without a parent
                // is left as it is.
                ViewRef viewRef = (ViewRef) target;
                View view = viewRef.view;
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                    return;
                }
                return;
            }
            case 2:
                MaterialButton.a((MaterialButton) target);
                return;
            case 3: {
                // One animation frame. It steps every registered spring, compacts finished
                // entries, and reposts itself while any remain.
                DictationHelper dictationHelper = ((AnimationLoop) target).callback;
                long frameTime = SystemClock.uptimeMillis();
                AnimationLoop loop = (AnimationLoop) dictationHelper.target;
                // now is used only to compare against start delays. frameTime drives the spring
                // steps.
                long now = SystemClock.uptimeMillis();
                int index = 0;
                while (true) {
                    ArrayList animations = loop.animations;
                    if (index < animations.size()) {
                        SpringMotion animation = (SpringMotion) animations.get(index);
                        if (animation != null) {
                            KeyedMap delays = loop.delays;
                            Long startAt = (Long) delays.get(animation);
                            // an animation whose start time has not come yet is skipped this frame
                            if (startAt == null || startAt.longValue() < now) {
                                if (startAt != null) {
                                    delays.remove(animation);
                                }
                                long lastFrame = animation.lastFrameTime;
                                // A zero lastFrameTime marks a first frame. The current value is
                                // applied without stepping, so the next delta is measured from
                                // this frame.
                                if (lastFrame == 0) {
                                    animation.lastFrameTime = frameTime;
                                    animation.applyValue(animation.value);
                                } else {
                                    animation.lastFrameTime = frameTime;
                                    float scale = SpringMotion.handler().durationScale;
                                    // Elapsed time is divided by the duration scale. For example,
                                    // 16 ms at scale 0.5 gives a delta of 32. A scale of 0 gives
                                    // Integer.MAX_VALUE.
                                    long delta = scale == 0.0f ? Integer.MAX_VALUE : (long) ((frameTime - lastFrame) / scale);
                                    boolean finished;
                                    // Skipping to the end first takes any pending target, then
                                    // lands exactly on the final position with zero velocity.
                                    if (animation.skipToEnd) {
                                        float pendingPosition = animation.pendingFinalPosition;
                                        // Float.MAX_VALUE marks that no new target is pending.
                                        if (pendingPosition != Float.MAX_VALUE) {
                                            animation.spring.finalPosition = pendingPosition;
                                            animation.pendingFinalPosition = Float.MAX_VALUE;
                                        }
                                        animation.value = (float) animation.spring.finalPosition;
                                        animation.velocity = 0.0f;
                                        animation.skipToEnd = false;
                                        finished = true;
                                    } else {
                                        if (animation.pendingFinalPosition != Float.MAX_VALUE) {
                                            // half the step towards the old target, the other half towards the new one
                                            SpringModel spring = animation.spring;
                                            double startValue = (double) animation.value;
                                            float startVelocity = animation.velocity;
                                            // Integer division drops an odd millisecond, so a
                                            // delta of 17 runs two steps of 8.
                                            long halfDelta = delta / 2;
                                            MotionState midState = spring.step(startValue, startVelocity, halfDelta);
                                            SpringModel nextSpring = animation.spring;
                                            nextSpring.finalPosition = animation.pendingFinalPosition;
                                            animation.pendingFinalPosition = Float.MAX_VALUE;
                                            MotionState endState = nextSpring.step(midState.value, midState.velocity, halfDelta);
                                            animation.value = endState.value;
                                            animation.velocity = endState.velocity;
                                        } else {
                                            MotionState state = animation.spring.step(animation.value, animation.velocity, delta);
                                            animation.value = state.value;
                                            animation.velocity = state.velocity;
                                        }
                                        // Clamps the value to the finite float range.
                                        animation.value = Math.max(animation.value, -3.4028235E38f);
                                        animation.value = Math.min(animation.value, Float.MAX_VALUE);
                                        float velocity = animation.velocity;
                                        SpringModel settledSpring = animation.spring;
                                        // The spring counts as settled only when both velocity and
                                        // distance to the target are under the spring's
                                        // thresholds. The value is then snapped exactly to the
                                        // target.
                                        if (Math.abs(velocity) < settledSpring.velocityThreshold && Math.abs(animation.value - ((float) settledSpring.finalPosition)) < settledSpring.valueThreshold) {
                                            animation.value = (float) animation.spring.finalPosition;
                                            animation.velocity = 0.0f;
                                            finished = true;
                                        } else {
                                            finished = false;
                                        }
                                    }
                                    animation.value = Math.min(animation.value, Float.MAX_VALUE);
                                    animation.value = Math.max(animation.value, -3.4028235E38f);
                                    animation.applyValue(animation.value);
                                    if (finished) {
                                        animation.running = false;
                                        AnimationLoop handler = SpringMotion.handler();
                                        handler.delays.remove(animation);
                                        ArrayList handlerAnimations = handler.animations;
                                        // Finished entries are set to null rather than removed, so
                                        // the outer loop's indices stay valid. The dirty flag
                                        // triggers compaction after the pass.
                                        int position = handlerAnimations.indexOf(animation);
                                        if (position >= 0) {
                                            handlerAnimations.set(position, null);
                                            handler.dirty = true;
                                        }
                                        // Reset so that a restart is treated as a first frame
                                        // again.
                                        animation.lastFrameTime = 0;
                                        animation.startValueSet = false;
                                        int listenerIndex = 0;
                                        ArrayList listeners;
                                        while (true) {
                                            listeners = animation.endListeners;
                                            if (listenerIndex >= listeners.size()) {
                                                break;
                                            }
                                            if (listeners.get(listenerIndex) != null) {
                                                SpringEndListener endListener = (SpringEndListener) listeners.get(listenerIndex);
                                                IndicatorView indicator = endListener.indicator;
                                                // Acts only when the progress drawable is at the
                                                // full level of 10000.
                                                if (indicator.getProgressDrawable() != null && indicator.getProgressDrawable().getLevel() == 10000) {
                                                    // If the indicator is hidden, a pending show is
                                                    // cancelled. If it is visible, the hide waits until
                                                    // it has been shown for minShowDuration. For
                                                    // example, shown 300 ms ago with a 500 ms minimum,
                                                    // the hide is posted 200 ms later.
                                                    if (indicator.getVisibility() != 0) {
                                                        indicator.removeCallbacks(indicator.showRunnable);
                                                    } else {
                                                        HideTask hideTask = indicator.hideRunnable;
                                                        indicator.removeCallbacks(hideTask);
                                                        long elapsed = SystemClock.uptimeMillis() - indicator.shownAt;
                                                        long minimum = indicator.minShowDuration;
                                                        if (elapsed >= minimum) {
                                                            hideTask.run();
                                                        } else {
                                                            indicator.postDelayed(hideTask, minimum - elapsed);
                                                        }
                                                    }
                                                }
                                            }
                                            listenerIndex++;
                                        }
                                        // Null listener entries are pruned back to front, so
                                        // removals do not shift entries not yet checked.
                                        for (int size = listeners.size() - 1; size >= 0; size--) {
                                            if (listeners.get(size) == null) {
                                                listeners.remove(size);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        index++;
                    } else {
                        // Compacts back to front for the same reason as the listener pruning.
                        if (loop.dirty) {
                            for (int size = animations.size() - 1; size >= 0; size--) {
                                if (animations.get(size) == null) {
                                    animations.remove(size);
                                }
                            }
                            // On API 33 and above, the duration scale listener is unregistered
                            // once no animations remain.
                            if (animations.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                                ScaleListenerHolder listenerHolder = loop.scaleListenerHolder;
                                ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleWatcher) listenerHolder.listener);
                                listenerHolder.listener = null;
                            }
                            loop.dirty = false;
                        }
                        // A frame is requested only while animations remain, so the loop stops by
                        // itself when all have finished.
                        if (animations.size() > 0) {
                            FrameScheduler scheduler = loop.scheduler;
                            FrameTick frameTick = new FrameTick(loop.frameHandler);
                            ((Choreographer) scheduler.choreographer).postFrameCallback(frameTick);
                        }
                        return;
                    }
                }
            }
            case 4:
                ((CarouselLayoutManager) target).m0();
                return;
            */
            case 5:
                ((AppCompatActivity) target).invalidateOptionsMenu();
                return;
            /* Library internals, see kinds 1-4 above.
            case 6: {
                androidx.activity.j_2 component = (androidx.activity.j_2) target;
                // The runnable in h runs at most once, because it is cleared after running.
                Runnable runnable = component.h;
                if (runnable != null) {
                    runnable.run();
                    component.h = null;
                    return;
                }
                return;
            }
            case 7:
                androidx.activity.l_2.a((androidx.activity.l_2) target);
                return;
            case 8: {
                p_2 loader = (p_2) target;
                // Nothing is loaded while n is null.
                synchronized (loader.j) {
                    if (loader.n == null) {
                        return;
                    }
                }
                try {
                    FontEntry font = loader.b();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.j) {
                        }
                    }
                    // Any result code other than 0 is raised, so it reaches the same failure path
                    // as I/O errors.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    FeedbackNotifier feedbackNotifier;
                    try {
                        // Trace sections nest, and each endSection sits in a finally. Every
                        // beginSection is therefore closed even when building the typeface throws.
                        int traceMarker = TraceHelper.marker;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.g;
                        FontEntry[] fonts = new FontEntry[]{font};
                        Trace.beginSection(AudioFactory.sectionName("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = TypefaceSupport.impl.createTypeface(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = AudioFactory.mapFile(loader.g, font.uri);
                        // Both the mapped file and the typeface must exist before metadata is
                        // read.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            feedbackNotifier = new FeedbackNotifier(typeface, LastCapture.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read under the lock because it may have been cleared
                    // meanwhile. Success and failure both end with loader.a().
                    synchronized (loader.j) {
                        PermissionCompat permissionCompat = loader.n;
                        if (permissionCompat != null) {
                            permissionCompat.onLoaded(feedbackNotifier);
                        }
                    }
                    loader.a();
                } catch (Throwable error) {
                    synchronized (loader.j) {
                        PermissionCompat permissionCompat = loader.n;
                        if (permissionCompat != null) {
                            permissionCompat.onFailed(error);
                        }
                    }
                    loader.a();
                }
                return;
            }
            case 9: {
                C_2 owner = (C_2) target;
                t_2 registry = owner.l;
                // ON_PAUSE is dispatched when h is 0. ON_STOP follows only once a pause has been
                // recorded and g is 0.
                if (owner.h == 0) {
                    owner.i_2 = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (owner.g == 0 && owner.i_2) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    owner.j = true;
                    return;
                }
                return;
            }
            */
            case 10: {
                View view = (View) target;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 1);
                return;
            }
            /* Library internals, see kinds 1-4 above.
            case 11: {
                SettlingTracker tracker = (SettlingTracker) target;
                // Cleared first so that continueSettling can post the next step.
                tracker.settlingPosted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) tracker.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // While the drag helper is still settling, another step is scheduled. Otherwise,
                // if h is 2, the target state is applied.
                if (dragHelper != null && dragHelper.settle()) {
                    tracker.continueSettling(tracker.targetState);
                    return;
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.w(tracker.targetState);
                    return;
                } else {
                    return;
                }
            }
            case 12:
                ((ClearIconDelegate) target).animateIcon(true);
                return;
            case 13: {
                DropdownIconDelegate delegate = (DropdownIconDelegate) target;
                // The popup state is read once and used for both the icon and the stored flag, so
                // the two cannot disagree.
                boolean isPopupShowing = delegate.autoComplete.isPopupShowing();
                delegate.updateEndIcon(isPopupShowing);
                delegate.popupShowing = isPopupShowing;
                return;
            }
            */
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
            case 17: {
                MainActivity activity = ((TranscriptionCallback) target).activity;
                AudioStream audioStream = activity.whisperEngine;
                // With no engine or an inactive one, recording is finished. Otherwise the UI moves
                // to state 3.
                if (audioStream == null || !audioStream.isBusy()) {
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
                Toast toast = Toast.makeText(whisperRecognitionService, R.string.dictation_give_some_time, Toast.LENGTH_SHORT);
                // Toast callbacks need API 30.
                if (Build.VERSION.SDK_INT >= 30) {
                    toast.addCallback(new ToastCallback(whisperRecognitionService, toast));
                }
                toast.show();
                return;
            }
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
                    audioRecorder.minSilence = Float.NaN;
                    audioRecorder.minSpeech = Float.NaN;
                }
                return;
            }
            case 21:
                processQueue();
                return;
            default:
                /* Library internal, see kinds 1-4 above.
                ((PendingJob) target).cancel();
                */
                return;
        }
    }
}
