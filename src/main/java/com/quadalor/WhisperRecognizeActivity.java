package com.quadalor;

import app.language.AppUtils;
import app.language.LanguageEntry;
import app.listeners.ActionTask;
import app.listeners2.LogConsumer;
import app.model.ThermalMonitor;
import app.ui.SpeechState;

import keyboard.dock.TouchDispatcher;

import speech.recorder.AudioFactory;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;

import com.quadalor.ui.LivingSignalView;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The recognize sheet that other apps open with RecognizerIntent.ACTION_RECOGNIZE_SPEECH: the mic records while held
 * (or between two taps), the selected model transcribes the speech, the text shows in an editable field and the send
 * button returns it to the caller as RecognizerIntent.EXTRA_RESULTS. In the "auto" record mode the sheet starts
 * listening once the model is ready and a recording ends by itself at a pause.
 */
public class WhisperRecognizeActivity extends AppCompatActivity {
    public AudioStream audioStream;
    public AudioRecorder recorder;
    /** Start listening as soon as the session is ready (the "auto" record mode). */
    public boolean autoStart;
    /** The "auto" record mode: the mic works by taps and a recording ends at a pause after speech. */
    public boolean locked;
    /** The record mode (pref "recordMode"): "hold", "tap" or "auto". */
    public String pressMode;
    public LivingSignalView signalView;
    public EditText resultText;
    public View resultActions;
    private TextView statusView;
    private View micButton;
    private ThermalMonitor thermalMonitor;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        setContentView(R.layout.activity_recognize);
        AppUtils.applySystemInsets(this);

        // Only "auto" sets both locked and autoStart; "hold" and "tap" leave both false.
        pressMode = AppUtils.readDictationMode(AudioFactory.getPreferences(this));
        locked = "auto".equals(pressMode);
        autoStart = locked;

        signalView = findViewById(R.id.signal_view);
        statusView = findViewById(R.id.status_text);
        resultText = findViewById(R.id.result_text);
        resultActions = findViewById(R.id.result_actions);
        micButton = findViewById(R.id.mic_button);
        // usable once the session is ready
        micButton.setEnabled(false);
        micButton.setOnTouchListener(new TouchDispatcher(4, this));
        findViewById(R.id.send_button).setOnClickListener(v -> sendResult());

        recorder = new AudioRecorder(this);
        // The sink writes into audioStream, so recording must not start before the stream exists;
        // the mic stays disabled until onStreamReady.
        recorder.audioSink = pcm -> audioStream.write(pcm);
        // Statuses may arrive off the main thread; onRecorderStatus touches views, so it is posted
        // to the main thread.
        recorder.statusListener = status -> runOnUiThread(() -> onRecorderStatus(status));
        recorder.levelListener = signalView::setInputLevel;
        thermalMonitor = new ThermalMonitor(this, new LogConsumer(1));

        // The caller's language ("en-US" or "en"), or -1 to detect it.
        String tag = getIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
        // Only the primary subtag is looked up: "en-US" and "en_US" both become "en". A missing
        // extra is passed on as null.
        int language = LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), tag == null ? null : tag.split("[-_]")[0]);
        // The session is opened off the main thread; only its result is handed to ActionTask on
        // the main thread.
        new Thread(() -> runOnUiThread(new ActionTask(this, WhisperRecognitionService.openSession(this), language, 2)),
                "recognize-model-load").start();
    }

    /** The session is set up (ActionTask): the mic can be used. */
    public void onStreamReady() {
        micButton.setEnabled(true);
        setStatus(R.string.recognize_ready);
    }

    public void setStatus(int message) {
        statusView.setText(message);
    }

    /** The user asked to listen (the mic, TouchDispatcher); stopAtPause ends the recording at a pause. */
    public void setListening(boolean stopAtPause) {
        AppUtils.prepareForRecording(this);
        startRecording(stopAtPause);
    }

    public void startRecording(boolean stopAtPause) {
        // With stopAtPause a recording ends after 1.5f of silence; 0 when it should run until the
        // user stops it.
        recorder.maxSilence = stopAtPause ? 1.5f : 0f;
        thermalMonitor.registerListener();
        signalView.setSignalState(SpeechState.LISTENING);
        setStatus(R.string.recognize_listening);
        recorder.start();
    }

    /** A status of the recorder, on the main thread. */
    private void onRecorderStatus(String status) {
        // Progress statuses leave the sheet as it is; every other status ends the recording, so
        // the thermal listener is dropped below.
        if (status.equals("Recording...") || status.equals("Recording truncated...")) {
            return;
        }
        thermalMonitor.unregisterListener();
        if (status.equals("Recording done...!")) {
            // Only a finished recording closes the stream's input; an error or other message
            // leaves the stream untouched and the sheet back at READY.
            audioStream.finishInput();
            signalView.setSignalState(SpeechState.PROCESSING);
            setStatus(R.string.recognize_transcribing);
        } else {
            signalView.setSignalState(SpeechState.READY);
            if (status.equals("Recording error...")) {
                setStatus(R.string.recognize_no_speech);
            } else {
                // the recorder's own message, e.g. the missing microphone permission
                statusView.setText(status);
            }
        }
    }

    /** Returns the text, as the user may have edited it, to the app that opened the sheet. */
    private void sendResult() {
        // The field's current text is sent, so the user's edits are included; EXTRA_RESULTS always
        // holds exactly one entry.
        Intent data = new Intent();
        data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList(WhisperRecognitionService.forCaller(this, resultText.getText().toString()))));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDestroy() {
        // The recorder is shut down before the stream is released, so no more audio is written
        // into a released stream. audioStream may still be null here.
        recorder.shutdown();
        thermalMonitor.unregisterListener();
        if (audioStream != null) {
            audioStream.release();
        }
        super.onDestroy();
    }
}
