package com.quadalor;

import app.dictation.overlay.DictationTask;
import app.language.LanguageEntry;
import app.language.LoopTask;
import app.listeners.BackgroundTask;
import app.listeners.MainThreadTask;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;

import recorder.TranscriptionListener;

import speech.recorder.AudioFactory;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;
import speech.recorder.TextSplitter;
import speech.transcript.TranscriptionResult;

import android.content.Context;
import android.content.Intent;
import android.icu.text.Transliterator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The system speech recognizer that other apps reach through SpeechRecognizer: a request records the microphone into
 * a file until the caller stops it or speech is followed by a pause, then a worker (BackgroundTask) transcribes the
 * recording with the selected model and the text goes back to the caller's callback as its results. Without a model,
 * the microphone permission or speech, the caller gets an error.
 */
public class WhisperRecognitionService extends RecognitionService {
    private static final String TAG = "WhisperRecognitionService";

    /** Read where the service's toasts are built; it holds no state. */
    public static int initFlag;

    /** The "please wait" toast while it shows (ToastCallback sets and clears it). */
    public Toast waitToast;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioRecorder recorder;
    /** The request being recorded, or null. */
    private Callback listening;
    /** The caller's language token, or -1 to detect it. */
    private int language;
    private File recordingFile;
    private OutputStream recording;
    /** A recording is being transcribed. */
    private boolean transcribing;
    /** Ends a request in which no speech started within 5 s of ready: the recorder then reports the speech timeout. */
    private final Runnable noSpeech = () -> {
        if (listening != null) {
            recorder.stopRecording();
        }
    };

    /** A recognition session on the selected model, or null when no model is installed. */
    public static AudioStream openSession(Context context) {
        ModelDownloadManager manager = ModelDownloadManager.getInstance(context);
        ModelInfo model = manager.findSelectedModel();
        if (model == null) {
            return null;
        }
        File dir = manager.modelsDir();
        File companion = model.channels == 1 ? new File(dir, ModelRegistry.vocabFileName(model)) : null;
        // The engine's flag is the reverse of englishOnly: true for multilingual models.
        return AudioFactory.createEngine(context, new File(dir, model.path), companion, !model.englishOnly);
    }

    @Override
    protected void onStartListening(Intent intent, Callback callback) {
        // One request at a time. A new one while recording or transcribing gets
        // ERROR_RECOGNIZER_BUSY.
        if (listening != null || transcribing) {
            mainHandler.post(new LoopTask(19, this));
            error(callback, SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
            return;
        }
        if (ModelDownloadManager.getInstance(this).findSelectedModel() == null) {
            mainHandler.post(new MainThreadTask(this, 16, getString(R.string.recognition_no_model)));
            error(callback, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
            return;
        }
        String tag = intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
        // A tag such as "en-US" or "pt_BR" is looked up by its first part, "en" or "pt".
        language = LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), tag == null ? null : tag.split("[-_]")[0]);
        recordingFile = new File(getCacheDir(), "recognition.pcm");
        try {
            // Each request reuses recognition.pcm. Opening it empties what the last request left.
            recording = new FileOutputStream(recordingFile);
        } catch (IOException e) {
            error(callback, SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        // The recorder is built once and kept across requests. Its statuses are posted to the main
        // thread, where listening is read and changed.
        if (recorder == null) {
            recorder = new AudioRecorder(this);
            recorder.audioSink = this::save;
            recorder.statusListener = status -> mainHandler.post(() -> onRecorderStatus(status));
            // a recording ends at a pause after speech, as callers of a recognizer expect
            recorder.maxSilence = 1.5f;
        }
        // Set before start, so the first statuses find the request.
        listening = callback;
        recorder.start();
        // Drops a timer left by an earlier request before this request's 5 s start.
        mainHandler.removeCallbacks(noSpeech);
        mainHandler.postDelayed(noSpeech, 5000);
        try {
            callback.readyForSpeech(new Bundle());
        } catch (RemoteException ignored) {
        }
    }

    @Override
    protected void onStopListening(Callback callback) {
        // A stop from any callback but the active request is ignored.
        if (callback == listening) {
            recorder.stopRecording();
        }
    }

    @Override
    protected void onCancel(Callback callback) {
        if (callback == listening) {
            // Cleared before stopping, so the final status sees no caller and deletes the
            // recording.
            listening = null;
            recorder.stopRecording();
        }
    }

    /** A blob of the recording, on the recorder's worker thread. */
    private void save(byte[] pcm) {
        try {
            recording.write(pcm);
        } catch (IOException e) {
            // The blob is lost and recording goes on.
            Log.w(TAG, "Recording not saved", e);
        }
    }

    /** A status of the recorder, on the main thread. */
    private void onRecorderStatus(String status) {
        // Read once: onCancel may clear listening while this status is handled.
        Callback callback = listening;
        try {
            if (status.equals("Recording...")) {
                // Speech began, so the no-speech timer no longer applies.
                mainHandler.removeCallbacks(noSpeech);
                if (callback != null) {
                    callback.beginningOfSpeech();
                }
                return;
            }
            // Not an end: recording continues.
            if (status.equals("Recording truncated...")) {
                return;
            }
            // Every other status ends the recording. The file is closed and the request cleared
            // before the caller is told.
            recording.close();
            listening = null;
            if (callback == null) {
                // cancelled
                recordingFile.delete();
            } else if (status.equals("Recording done...!")) {
                callback.endOfSpeech();
                // Stays true until onRecognitionDone, so requests made meanwhile get busy.
                transcribing = true;
                mainHandler.post(new LoopTask(19, this));
                // Transcription runs on its own thread, off the main thread that delivers
                // statuses.
                new Thread(new BackgroundTask(this, recordingFile, callback, callback.getCallingUid()), "recognition").start();
            } else if (status.equals("Recording error...")) {
                callback.error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            } else {
                // the recorder's own message: the microphone permission is missing
                mainHandler.post(new MainThreadTask(this, 16, status));
                callback.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
            }
        } catch (IOException | RemoteException e) {
            Log.w(TAG, "Recognition request ended", e);
        }
    }

    /**
     * Transcribes the recording with the selected model and hands the text to the caller (BackgroundTask, on a
     * worker). Returns whether the caller got results; otherwise it got an error.
     */
    public boolean transcribe(File recording, Callback callback, int uid) {
        AudioStream stream = openSession(this);
        if (stream == null) {
            return error(callback, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        }
        StringBuilder text = new StringBuilder();
        // An array so the anonymous listener can set it.
        boolean[] modelFailed = {false};
        CountDownLatch done = new CountDownLatch(1);
        stream.listener = new TranscriptionListener() {
            @Override
            public void onTranscriptionResult(TranscriptionResult result) {
                String chunk = TextSplitter.normalize(result.text);
                if (TextSplitter.needsSpace(text, chunk)) {
                    text.append(' ');
                }
                text.append(chunk);
            }

            @Override
            public void reportStatus(String status) {
                if (status.startsWith("Model initialization failed")) {
                    // This does not release the wait. Only a done or failed status, or the
                    // timeout, does.
                    modelFailed[0] = true;
                } else if (status.startsWith("Processing done") || status.equals("Transcription failed")) {
                    done.countDown();
                }
            }
        };
        try {
            stream.setLanguage(language);
            stream.write(Files.readAllBytes(recording.toPath()));
            stream.finishInput();
            // Waits at most 120 s. On a timeout, whatever text has come in is used.
            done.await(120, TimeUnit.SECONDS);
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "Recognition failed", e);
        } finally {
            // Runs on every path, so the session is released and the recording removed even after
            // a failure.
            stream.release();
            recording.delete();
        }
        Log.i(TAG, "recognition for " + getPackageManager().getNameForUid(uid) + ": " + text.length() + " characters");
        if (text.length() == 0) {
            // With no text, a model that failed to load reports an unavailable language. Otherwise
            // the caller is told nothing matched.
            return error(callback, modelFailed[0] ? SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE : SpeechRecognizer.ERROR_NO_MATCH);
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Collections.singletonList(forCaller(this, text.toString()))));
        try {
            callback.results(results);
        } catch (RemoteException e) {
            // The caller is gone, so this counts as a failed pass.
            return false;
        }
        return true;
    }

    /**
     * The recognized text as the recognizer hands it to the caller (its results, the recognize sheet's): in Simplified
     * Chinese characters when the recognizer's setting "RecognitionServiceSimpleChinese" is on.
     */
    public static String forCaller(Context context, String text) {
        return AudioFactory.getPreferences(context).getBoolean("RecognitionServiceSimpleChinese", false)
                ? Transliterator.getInstance("Traditional-Simplified").transliterate(text) : text;
    }

    /** The recognition pass is over (DictationTask): the wait toast goes. */
    public void onRecognitionDone(boolean delivered) {
        // From here a new request is accepted again.
        transcribing = false;
        if (waitToast != null) {
            waitToast.cancel();
        }
        Log.i(TAG, delivered ? "results delivered" : "recognition failed");
    }

    /** Reports an error to the caller; returns false, as a failed pass does. */
    private static boolean error(Callback callback, int error) {
        try {
            callback.error(error);
        } catch (RemoteException ignored) {
        }
        // Lets callers write return error(...) for a failed pass.
        return false;
    }

    @Override
    public void onDestroy() {
        // The recorder is null when no request ever got past the early checks.
        if (recorder != null) {
            recorder.shutdown();
        }
        super.onDestroy();
    }
}
