/*
 * Reacts to status strings and transcription results for MainActivity. Action 0 follows the
 * recorder: when recording ends or fails, it records the audio length, sets stopRequested and
 * closes whisperEngine's input. Any other action follows the engine: it stamps the start of
 * processing, finishes the recording once processing ends after a stop, and sets noSpeechDetected
 * on failure messages. Each result is timed and then typed live on the UI thread or added to
 * pendingText.
 */
package app.listeners2;

import com.quadalor.MainActivity;

import app.listeners.MainThreadTask;
import app.language.AppUtils;
import app.language.LoopTask;
import speech.recorder.AudioStream;
import speech.recorder.LastCapture;
import speech.recorder.StatusListener;
import speech.recorder.TextSplitter;
import recorder.TranscriptionListener;
import speech.transcript.TranscriptionResult;

public final class TranscriptionCallback implements StatusListener, TranscriptionListener {
    public final int action;
    public final MainActivity activity;

    public TranscriptionCallback(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // speech.recorder.StatusListener
    public final void reportStatus(String str) {
        switch (this.action) {
            case 0:
                // Statuses are matched as exact strings, so a reworded message would no longer
                // trigger these branches. "Recording..." itself is ignored.
                if (!str.equals("Recording...")) {
                    if (str.equals("Recording done...!") || str.equals("Recording error...")) {
                        AppUtils.notifyRecordingStopped(this.activity.activityContext);
                        this.activity.stopRequested = true;
                        MainActivity mainActivity = this.activity;
                        // The duration is wall time since recordStartMs; for example, a start at
                        // 10000 ms and a stop at 13500 ms give 3500.
                        mainActivity.audioDurationMs = System.currentTimeMillis() - mainActivity.recordStartMs;
                        AudioStream audioStream = this.activity.whisperEngine;
                        if (audioStream != null) {
                            // Input is closed after stopRequested is set, so a later "Processing
                            // done...!" can finish the recording.
                            audioStream.finishInput();
                        }
                        this.activity.runOnUiThread(new LoopTask(17, this));
                    }
                }
                break;
            default:
                if (str.equals("Processing...")) {
                    // lastEventMs marks the start of processing, which onTranscriptionResult
                    // measures from.
                    this.activity.lastEventMs = System.currentTimeMillis();
                    if (this.activity.stopRequested) {
                        this.activity.runOnUiThread(new LoopTask(18, this));
                    }
                } else if (str.equals("Processing done...!")) {
                    // Finishing needs both a stop request and an idle engine, so processing that
                    // ends while recording continues does not close the session.
                    if (this.activity.stopRequested && !this.activity.whisperEngine.isBusy()) {
                        MainActivity mainActivity = this.activity;
                        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 7));
                    }
                } else {
                    // Only these prefixes and this exact message set noSpeechDetected; any other
                    // status is ignored.
                    if (str.startsWith("Transcription failed") || str.startsWith("Model initialization failed") || str.equals("Engine not initialized or file path not set")) {
                        this.activity.noSpeechDetected = true;
                    }
                }
                break;
        }
    }

    @Override // recorder.TranscriptionListener
    public void onTranscriptionResult(TranscriptionResult transcriptionResult) {
        double samples;
        MainActivity mainActivity = this.activity;
        // Processing time runs from the last "Processing..." status until now.
        double processingSeconds = (System.currentTimeMillis() - mainActivity.lastEventMs) / 1000.0d;
        Object rawText = transcriptionResult.text;
        byte[] audio = LastCapture.get();
        // 16-bit samples at 16 kHz
        if (audio == null) {
            samples = 0.0d;
        } else {
            samples = audio.length / 2.0d;
        }
        // Example: 96000 bytes are 48000 samples, which is 3 s of audio; processed in 1.5 s, that
        // gives a factor of 2.0. With no elapsed time the factor is 0, avoiding a division by
        // zero.
        double audioSeconds = samples / 16000.0d;
        double realTimeFactor = processingSeconds > 0.0d ? audioSeconds / processingSeconds : 0.0d;
        mainActivity.runOnUiThread(new TimingTextUpdater(this, processingSeconds, realTimeFactor));
        // Timing is shown even for a failed result; a failure then only sets noSpeechDetected.
        if (transcriptionResult.failed) {
            mainActivity.noSpeechDetected = true;
            return;
        }
        String text = (String) transcriptionResult.text;
        // Null or blank text is dropped, so detectedLanguage keeps the language of the last
        // non-blank result.
        if (text != null && !text.trim().isEmpty()) {
            mainActivity.detectedLanguage = transcriptionResult.language;
            if (mainActivity.liveTypingEnabled) {
                // Live typing hands the text to a MainThreadTask on the UI thread instead of
                // buffering it.
                mainActivity.runOnUiThread(new MainThreadTask(this, 14, text));
            } else {
                StringBuilder sb = mainActivity.pendingText;
                // In buffered mode a space is inserted only where TextSplitter.needsSpace asks for
                // one between the buffer and the new text.
                if (TextSplitter.needsSpace(sb, text)) {
                    sb.append(' ');
                }
                sb.append(text);
            }
        }
    }
}
