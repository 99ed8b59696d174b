/*
 * Runs the main dictation screen. On creation it deletes stale model files, copies the vocab
 * assets, and picks an installed model, or sends the user to DownloadActivity when none fits. It
 * then wires the views, the AudioRecorder callbacks and a single-thread executor for background
 * model work. setUiState is the one place that turns the integer state (1 ready, 2 listening, 3
 * processing, 4 result, 5 error, 6 no speech) into panel visibility, status text, signal animation
 * and the timer. finishRecording moves buffered text into the input field and picks the end state.
 * onResume re-checks the theme, the installed model list and the saved selection.
 */
package com.quadalor;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import callbacks.NoOpCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quadalor.overlay.OverlayGuard;
import com.quadalor.ui.LivingSignalView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.UiHelper;

import app.listeners.HistoryRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.listeners2.CrashReportDialogListener;
import app.listeners2.MainActivityCallback;
import app.listeners2.MainActivityCancelListener;
import app.listeners2.MainActivityClickListener;
import app.listeners2.MainActivityRunnable;
import app.listeners2.TranscriptionCallback;
import app.listeners2.TtsInitListener;

import app.model.ModelDownloadManager;
import app.model.ModelFile;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import app.model.SettingsToggleListener;

import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.ui.SpeechState;

import speech.recorder.AudioFactory;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;
import speech.recorder.TextSplitter;

import tasks.TimerTick;

import keyboard.dock.TouchDispatcher;

import app.language.AppUtils;
import app.language.LanguageAdapter;
import app.language.LanguageEntry;
import app.language.LoopTask;

public class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_ZERO = 0;

    public EditText inputField;
    public View switchRow;

    public String appliedTheme;

    public MainActivity activityContext;
    /**
     * Created in onCreate with its level, audio and status callbacks attached. startRecording
     * starts it, onPause stops it while it is recording, and onDestroy shuts it down.
     */
    public AudioRecorder triggerController = null;
    /**
     * Null until loadSelectedModel publishes an engine, and reset to null in onDestroy. It is
     * volatile because loadSelectedModel hands its failure path to runOnUiThread, so it can run
     * off the UI thread while the UI thread reads this field.
     */
    public volatile AudioStream whisperEngine = null;

    public boolean transcribing;
    /**
     * Reset at the start of each recording. In finishRecording it decides between state 5 with a
     * toast and state 6 when no text came back.
     */
    public boolean noSpeechDetected = false;
    /**
     * The last text written to history in onPause, so pausing twice on the same result adds it
     * only once.
     */
    public String lastSavedText = "";
    public File externalDir = null;

    /** Active recognition model, and the list previously shown (to detect changes on resume). */
    public ModelInfo selectedModel = null;
    /**
     * Compared with a fresh getAvailableModels list in onResume, by size and then by name at each
     * position.
     */
    public ArrayList<ModelInfo> previousModels;

    /** True once the dialog offered in onResume has been shown by this activity. */
    public boolean updateDialogShown;
    /**
     * Pairs of language code and display label from LanguageAdapter. updateModelUi matches the
     * first element against the "language" preference.
     */
    public ArrayList languages;
    /**
     * A single thread, so background model jobs run one after another. onDestroy calls shutdownNow
     * on it.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by speak; stopped and shut down in onDestroy.
     */
    public TextToSpeech tts;

    public TextView modelNameText;
    public TextView languageText;
    public MaterialSwitch translateSwitch;
    public TextView statusText;
    public View recordButton;
    public View languageRow;
    public ImageButton micButton;
    public View hintView;
    public LivingSignalView signalView;
    public TextView timerText;
    public TextView hintText;
    public LinearLayout listeningPanel;
    public LinearLayout errorPanel;
    public LinearLayout resultPanel;

    public SharedPreferences prefs = null;
    /**
     * The engine-side language index passed to setLanguage. It is -1 for English-only models.
     */
    public int languageIndex = -1;
    public long lastEventMs = 0;
    /**
     * Re-read from the "liveTyping" preference, default true, at the start of each recording.
     */
    public boolean liveTypingEnabled = true;
    /**
     * Only the exact value "hold" selects the hold-style status strings; any other value gets the
     * tap strings.
     */
    public String recordingMode = "hold";
    /**
     * Cleared at the start of each recording and appended to the input field by finishRecording.
     */
    public final StringBuilder pendingText = new StringBuilder();
    /**
     * Starts at 1 (ready). onPause saves history only in state 4, and onResume reapplies the state
     * unless it is 2.
     */
    public int currentState = 1;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time at which state 2 was last entered.
     */
    public long recordStartMs = 0;
    public volatile boolean stopRequested = false;
    /**
     * Makes finishRecording act once per recording; startRecording resets it.
     */
    public boolean resultHandled = false;
    /**
     * Reset to "" at each recording start and stored with the history entry.
     */
    public String detectedLanguage = "";
    public long audioDurationMs = 0;
    /**
     * Posted on uiHandler when listening begins. It is removed on any other state and in
     * onDestroy.
     */
    public final TimerTick timerTick = new TimerTick(16, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        activityContext = this;
        // The theme is applied before setContentView. The key recorded here lets onResume recreate
        // the activity when the theme key changes.
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        appliedTheme = AppUtils.themeKey(this);
        setContentView(R.layout.activity_main);
        AppUtils.applySystemInsets(this);
        prefs = AudioFactory.getPreferences(this);
        recordingMode = AppUtils.readDictationMode(prefs);
        // The flag is saved before the settings screen opens, so the IME offer appears at most
        // once even if the user leaves without enabling it.
        if (!AppUtils.isImeEnabled(this) && !prefs.getBoolean("imeOfferShown", false)) {
            prefs.edit().putBoolean("imeOfferShown", true).apply();
            startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        }
        signalView = (LivingSignalView) findViewById(R.id.signal_view);
        // The first theme color becomes the signal view's base color.
        int[] ss = AppUtils.themeColors(this);
        signalView.setBaseColor(ss[0]);
        hintView = findViewById(R.id.hint_view);
        timerText = findViewById(R.id.text_timer);
        hintText = findViewById(R.id.text_hint);
        listeningPanel = findViewById(R.id.panel_listening);
        errorPanel = findViewById(R.id.panel_error);
        resultPanel = findViewById(R.id.panel_result);
        statusText = findViewById(R.id.status_text);
        recordButton = findViewById(R.id.record_button);
        languageRow = findViewById(R.id.engine_switch_row);
        modelNameText = findViewById(R.id.model_name_text);
        languageText = findViewById(R.id.language_text);
        translateSwitch = findViewById(R.id.acceleration_switch);
        switchRow = findViewById(R.id.switch_row);
        translateSwitch.setChecked(UiHelper.isTranslateEnabled(this));
        translateSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this, 2)) ;
        switchRow.setOnClickListener(new MainActivityClickListener(this, 11));

        externalDir = getExternalFilesDir(null);
        // Drop legacy model files that no registry entry lists any more,
        // and leftover partial import files.
        ModelDownloadManager downloadManager = ModelDownloadManager.getInstance(this);
        // Collects every file name that any registry model lists, so legacy names that are still
        // in use are kept.
        HashSet<String> referencedFiles = new HashSet<>();
        Iterator iterator = ModelRegistry.models.iterator();
        while (iterator.hasNext()) {
            for (ModelFile modelFile : (List<ModelFile>) ((ModelInfo) iterator.next()).files) {
                referencedFiles.add(modelFile.fileName);
            }
        }
        String[] legacyFiles = ModelDownloadManager.legacyFiles;
        // Only the first two entries of legacyFiles are checked. Each is deleted only if no model
        // references it and it exists on disk.
        for (int i = 0; i < 2; i++) {
            String legacyName = legacyFiles[i];
            if (!referencedFiles.contains(legacyName)) {
                File legacyFile = new File(downloadManager.modelsDir(), legacyName);
                if (legacyFile.exists()) {
                    legacyFile.delete();
                }
            }
        }
        File modelsDir = downloadManager.modelsDir();
        File[] storedFiles = null;
        if (modelsDir != null) {
            storedFiles = modelsDir.listFiles();
        }
        if (storedFiles != null) {
            for (File storedFile : storedFiles) {
                // Deletes partial import files, for example "import42.part"; "import42.bin" or a
                // directory with that name is kept.
                if (storedFile.isFile() && storedFile.getName().startsWith("import") && storedFile.getName().endsWith(".part")) {
                    storedFile.delete();
                }
            }
        }
        try {
            // Copy the shared vocab assets if they are missing.
            downloadManager.ensureAsset("filters_vocab_en.bin");
            downloadManager.ensureAsset("filters_vocab_multilingual.bin");
        } catch (IOException repairFailure) {
            Log.w("ModelDownloadManager", "vocab asset copy failed", repairFailure);
        }

        // Without an installed model there is nothing to transcribe with; go to downloads.
        ArrayList installedModels = getAvailableModels();
        if (installedModels.isEmpty()) {
            startActivity(new Intent(this, DownloadActivity.class));
            finish();
            return;
        }
        // Can be null even when models are installed, when the download manager finds no selected
        // model; that case also leads to downloads.
        selectedModel = resolveSelectedModel();
        if (selectedModel == null) {
            Toast.makeText(this, R.string.error_selected_model_missing, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, DownloadActivity.class));
            finish();
            return;
        }
        backgroundExecutor.submit(new MainActivityRunnable(this, 1));

        findViewById(R.id.menu_button).setOnClickListener(new MainActivityClickListener(this, 0));
        findViewById(R.id.copy_button).setOnClickListener(new MainActivityClickListener(this, 1));

        // Languages must be loaded before updateModelUi, which indexes into this list.
        languages = LanguageAdapter.loadLanguages(activityContext);
        // This list is remembered so onResume can tell whether the installed models changed.
        previousModels = installedModels;
        modelNameText.setText(selectedModel.resolveTitle(this));
        updateModelUi();

        recordButton.setOnClickListener(new MainActivityClickListener(this, 2));
        languageRow.setOnClickListener(new MainActivityClickListener(this, 3));
        micButton = findViewById(R.id.mic_button);
        micButton.setOnClickListener(new MainActivityClickListener(this, 4));
        // The mic button gets both a click listener and a touch listener.
        micButton.setOnTouchListener(new TouchDispatcher(2, this));
        inputField = findViewById(R.id.input_field);
        inputField.setOnClickListener(new MainActivityClickListener(this, 5));
        getOnBackPressedDispatcher().addCallback(new app.listeners.BackPressCallback(
                this, 2));
        findViewById(R.id.mode_button).setOnClickListener(new MainActivityClickListener(this, 6));
        findViewById(R.id.cancel_button).setOnClickListener(new MainActivityClickListener(this, 7));
        findViewById(R.id.retry_button).setOnClickListener(new MainActivityClickListener(this, 8));
        ((MaterialButton) findViewById(R.id.discard_button)).setOnClickListener(new MainActivityClickListener(this, 9));
        findViewById(R.id.listen_again_button).setOnClickListener(new MainActivityClickListener(this, 10));

        // All three callbacks are attached before the recorder is started for the first time.
        triggerController = new AudioRecorder(this);
        triggerController.levelListener = new MainActivityCallback(this, 3);
        triggerController.audioSink = new MainActivityCallback(this, 4);
        triggerController.statusListener = new TranscriptionCallback( this, 0);
        setUiState(1);
        requestRecordPermission();
    }

    @Override
    public final void onDestroy() {
        // shutdownNow stops queued background jobs before the engine they would use is released
        // below.
        backgroundExecutor.shutdownNow();
        uiHandler.removeCallbacks(timerTick);
        if (whisperEngine != null) {
            // After release, the listener is swapped for a no-op, so late engine callbacks do not
            // reach this destroyed activity.
            whisperEngine.release();
            whisperEngine.listener = new NoOpCallback(10);
            whisperEngine = null;
        }

        if (tts != null){
            tts.stop();
            tts.shutdown();
        }
        if (triggerController != null) {
            triggerController.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Disables both the mic and the record controls and shows the processing animation, then hands
     * job 0 to the executor; neither control is re-enabled here.
     */
    public final void startTranscription() {
        micButton.setEnabled(false);
        setRecordEnabled(false);
        statusText.setText(R.string.status_preparing);
        signalView.setSignalState(SpeechState.PROCESSING);
        backgroundExecutor.submit(new MainActivityRunnable(this, 0));
    }

    public final void startRecording() {
        // With no engine loaded yet, only a toast is shown and nothing else changes.
        if (whisperEngine == null) {
            Toast.makeText(this, R.string.status_preparing, Toast.LENGTH_SHORT).show();
            return;
        }

        if (whisperEngine.isBusy()) {
            Toast.makeText(this, getString(R.string.status_recording), Toast.LENGTH_SHORT).show();
            return;
        }
        // The permission request does not block, and the rest of this method runs in the same
        // call.
        AppUtils.prepareForRecording(this);
        requestRecordPermission();

        if (whisperEngine != null && !whisperEngine.isClosed()) {
            // Resets the per-recording state so flags and text left over from the previous
            // recording do not leak into this one.
            stopRequested = false;
            resultHandled = false;
            noSpeechDetected = false;
            detectedLanguage = "";
            liveTypingEnabled = prefs.getBoolean("liveTyping", true);
            pendingText.setLength(0);

            // Passes 1 when translation is on and the switch is enabled (the model can translate), 2 otherwise.
            whisperEngine.setMode(UiHelper.isTranslateEnabled(this) && translateSwitch.isEnabled() ? 1 : 2);
            // English-only models pass -1 here, as set by updateModelUi.
            whisperEngine.setLanguage(languageIndex);
            // Switching to state 2 before starting the recorder shows the listening panel and
            // starts the timer from "0:00".
            setUiState(2);
            triggerController.start();
        } else {
            Toast.makeText(this, R.string.status_preparing, Toast.LENGTH_SHORT).show();
            if (whisperEngine != null && selectedModel != null) {
                startTranscription();
            }
        }
    }

    public final void setUiState(int state) {
        this.currentState = state;
        boolean listening = state == 2;
        boolean error = state == 5;
        boolean noSpeech = state == 6;
        boolean showErrorOverlay = error || noSpeech;
        boolean result = state == 4;

        View topRow = findViewById(R.id.top_row);
        ViewGroup root = (ViewGroup) topRow.getParent();
        // A 180 ms fade covers every visibility change made below under the top row's parent.
        Transition transition = new Fade();
        transition.setDuration(180L);
        TransitionManager.beginDelayedTransition(root, transition);

        // The top row is hidden in states 5 and 6, where the error panel takes its place.
        topRow.setVisibility(showErrorOverlay ? View.GONE : View.VISIBLE);
        listeningPanel.setVisibility(listening ? View.VISIBLE : View.GONE);
        errorPanel.setVisibility(showErrorOverlay ? View.VISIBLE : View.GONE);
        resultPanel.setVisibility(result ? View.VISIBLE : View.GONE);
        // The hint text shows in state 4 (result) and state 6 (no speech).
        hintText.setVisibility((result || noSpeech) ? View.VISIBLE : View.GONE);

        // The idle hint appears only in state 1 while the input field is empty.
        boolean showHint = inputField.getText().length() == 0;
        if (hintView != null) {
            hintView.setVisibility((state == 1 && showHint) ? View.VISIBLE : View.GONE);
        }
        inputField.setCursorVisible(result);
        statusText.setVisibility(result ? View.GONE : View.VISIBLE);
        // For example, state 2 in "hold" mode shows hint_hold and state 3 shows status_processing.
        // States 1, 5 and 6 show the ready string for the current mode. The status text is hidden
        // in state 4.
        statusText.setText(listening ? ("hold".equals(recordingMode) ? R.string.hint_hold : R.string.status_listening_tap) : state == 3 ? R.string.status_processing : "hold".equals(recordingMode) ? R.string.status_ready_hold : R.string.status_ready_tap);
        // The accessibility label for a click on the mic reads "stop listening" in state 2 and
        // "listen" in every other state.
        ViewCompat.replaceAccessibilityAction(micButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, getString(listening ? R.string.control_stop_listening : R.string.control_listen), null);

        // State 6 has no signal state of its own and falls through to READY.
        SpeechState signalMode = listening ? SpeechState.LISTENING
                : state == 3 ? SpeechState.PROCESSING
                : state == 4 ? SpeechState.RESULT
                : state == 5 ? SpeechState.ERROR
                : SpeechState.READY;
        signalView.setSignalState(signalMode);

        if (listening) {
            // Every entry into state 2 resets the start time and the timer text.
            recordStartMs = System.currentTimeMillis();
            timerText.setText("0:00");
            uiHandler.post(timerTick);
        } else {
            uiHandler.removeCallbacks(timerTick);
        }
    }

    /**
     * Static and guarded by resultHandled, so only the first call after each startRecording has
     * any effect.
     */
    public static void finishRecording(MainActivity activity) {
        if (activity.resultHandled) return;
        activity.resultHandled = true;
        activity.setRecordEnabled(true);

        StringBuilder pendingText = activity.pendingText;
        if (pendingText.length() > 0) {
            String tail = pendingText.toString();
            // TextSplitter.needsSpace decides whether a space goes between the existing text and
            // the buffered tail.
            if (TextSplitter.needsSpace(activity.inputField.getText(), tail)) {
                activity.inputField.append(" ");
            }
            activity.inputField.append(tail);
            pendingText.setLength(0);
        }

        // The text is trimmed, so a field holding only spaces counts as empty and leads to state 5
        // or 6, not 4.
        String resultText = activity.inputField.getText().toString().trim();
        if (resultText.isEmpty()) {
            if (activity.noSpeechDetected) {
                Toast.makeText(activity.activityContext, R.string.no_speech_detected, Toast.LENGTH_LONG).show();
                activity.setUiState(5);
            } else {
                activity.setUiState(6);
            }
        } else {
            activity.setUiState(4);
            // The result is read aloud only when the "speakResult" preference is on; it defaults
            // to off.
            if (activity.prefs.getBoolean("speakResult", false)){
                activity.speak(resultText);
            }
        }
    }

    /**
     * Keeps registry order and skips models that are not installed. It also skips single-channel
     * models whose vocab file is missing from externalDir. The order matters because onResume
     * compares lists position by position.
     */
    public final ArrayList<ModelInfo> getAvailableModels() {
        ArrayList<ModelInfo> available = new ArrayList<>();
        ModelDownloadManager manager = ModelDownloadManager.getInstance(this);
        for (ModelInfo model : (List<ModelInfo>) ModelRegistry.models) {
            if (!manager.isInstalled(model)) {
                continue;
            }
            if (model.channels == 1
                    && !new File(externalDir, ModelRegistry.vocabFileName(model)).exists()) {
                continue;
            }
            available.add(model);
        }
        return available;
    }

    /**
     * When a model is found and its name differs from the saved "selectedModelId", or nothing is
     * saved, the selection is written back through the manager. Returns null when the manager
     * finds no selected model.
     */
    public final ModelInfo resolveSelectedModel() {
        ModelInfo selected = ModelDownloadManager.getInstance(this).findSelectedModel();
        if (selected != null) {
            String savedId = prefs.getString("selectedModelId", null);
            if (!selected.name.equals(savedId)) {
                ModelDownloadManager.getInstance(this).selectModel(selected.name);
            }
        }
        return selected;
    }

    /** Updates the translate switch and the language row for the selected model. */
    public final void updateModelUi() {
        // Models of type 3 and English-only models cannot translate. The switch is shown
        // off without the stored preference being changed.
        boolean translateAllowed = selectedModel.canTranslate();
        // The switch is disabled and dimmed to half opacity when translation is not allowed.
        translateSwitch.setEnabled(translateAllowed);
        switchRow.setAlpha(translateAllowed ? 1f : 0.5f);
        if (!translateAllowed) {
            translateSwitch.setChecked(false);
        } else {
            translateSwitch.setChecked(UiHelper.isTranslateEnabled(this));
        }

        if (!selectedModel.englishOnly) {
            languageRow.setEnabled(true);
            languageRow.setAlpha(1f);
            // Falls back to the first list entry when the stored code is not in the list; for
            // example, a stored "xx" selects position 0.
            int languageSelection = 0;
            String currentLang = prefs.getString("language", "auto");
            for (int i = 0; i < languages.size(); i++) {
                if (((Pair<?, ?>) languages.get(i)).first.equals(currentLang)) {
                    languageSelection = i;
                    break;
                }
            }
            // The list position is turned into LanguageEntry's own index by code, because the
            // engine uses that index and not the adapter's position.
            languageIndex = LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), (String) ((Pair<?, ?>) languages.get(languageSelection)).first);
            languageText.setText((CharSequence) ((Pair<?, ?>) languages.get(languageSelection)).second);
        } else {
            languageIndex = -1;
            languageText.setText(R.string.model_language_english_only);
            languageRow.setEnabled(false);
            languageRow.setAlpha(0.5f);
        }
    }

    public final void setRecordEnabled(boolean enabled) {
        // Tolerates being called before the record button is bound.
        if (recordButton == null) return;
        recordButton.setEnabled(enabled);
        recordButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Asks only for RECORD_AUDIO, with request code 0. The toast repeats on every call while the
     * permission is not granted.
     */
    public final void requestRecordPermission() {
        String[] permissions;

        ArrayList<String> permissionsList = new ArrayList<String>();
        String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

        if (ContextCompat.checkSelfPermission(this, RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(RECORD_AUDIO);
            Toast.makeText(this, getString(R.string.recording_permission_required), Toast.LENGTH_SHORT).show();
        }

        if (!permissionsList.isEmpty()) {
            permissions = permissionsList.toArray(new String[0]);
            requestPermissions(permissions, 0);
        }
    }

    public final void loadSelectedModel() {
        File modelFile = new File(externalDir, selectedModel.path);
        boolean multilingual = !selectedModel.englishOnly;

        AudioStream engine;
        // Single-channel models load with their vocab file from externalDir; all others get a null
        // vocab file.
        if (selectedModel.channels == 1) {
            File vocabFile = new File(externalDir, ModelRegistry.vocabFileName(selectedModel));
            engine = AudioFactory.createEngine(this, modelFile, vocabFile, multilingual);
        } else {
            engine = AudioFactory.createEngine(this, modelFile, null, multilingual);
        }

        // On failure, job 3 is posted to the UI thread and whisperEngine keeps its previous value.
        if (engine == null) {
            runOnUiThread(new MainActivityRunnable(this, 3));
            return;
        }
        // The listener is attached before the engine is published to the volatile field, so no
        // reader sees an engine without its callback.
        engine.listener = new TranscriptionCallback( this, 1);
        whisperEngine = engine;
    }

    /** Speaks the text, creating the text-to-speech engine on first use. */
    public final void speak(String text) {
        if (text != null && !text.trim().isEmpty()) {
            if (tts == null) {
                // The first call passes the text to the init listener. Later calls use
                // QUEUE_FLUSH, which cuts off any speech still playing.
                tts = new TextToSpeech(activityContext, new TtsInitListener(this, text));
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }
    }

    @Override
    public final void onPause() {
        // Stops an active recording and shuts down a busy engine, so neither keeps running while
        // the screen is paused.
        if (triggerController != null && triggerController.recording.get()) {
            triggerController.stopRecording();
        }
        if (whisperEngine != null && whisperEngine.isBusy()) {
            whisperEngine.shutdown();
        }
        // History is saved only in state 4 and only if "historyEnabled" (default true) is on.
        // Blank text and text equal to the last saved entry are skipped.
        if (currentState == 4 && prefs != null && prefs.getBoolean("historyEnabled", true)) {
            String text = inputField.getText().toString().trim();
            if (!text.isEmpty() && !text.equals(lastSavedText)) {
                HistoryRepository.getInstance(activityContext).add(text, detectedLanguage,
                        selectedModel != null ? selectedModel.name : "", audioDurationMs, null);
                lastSavedText = text;
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // When the theme key changed since onCreate, the activity is recreated and the rest of
        // this method is skipped.
        if (appliedTheme != null && !appliedTheme.equals(AppUtils.themeKey(this))) {
            recreate();
            return;
        }
        if (signalView != null) {
            // The signal view's frame timestamp is cleared before it is redrawn.
            signalView.lastFrameNanos = 0L;
            signalView.postInvalidateOnAnimation();
        }
        OverlayGuard.resumeOverlayAfterGrant(this);

        long now = System.currentTimeMillis();
        SharedPreferences appPrefs = AudioFactory.getPreferences(getApplicationContext());
        long lastCheck = appPrefs.getLong("updateLastCheckMs", 0L);
        // The check also runs when the stored time is in the future. The new time is saved before
        // the thread starts, so a quick second resume does not start another thread.
        if (lastCheck > now || now - lastCheck >= 259_200_000L) {  // 3 days
            appPrefs.edit().putLong("updateLastCheckMs", now).apply();
            new Thread(new LoopTask( 0, appPrefs), "update-check").start();
        }

        // The dialog shows once per activity instance while readCrashLog returns non-null. The
        // flag is not persisted, so a recreated activity can show it again.
        if (!updateDialogShown && AppUtils.readCrashLog(getApplicationContext()) != null) {
            updateDialogShown = true;
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder( this);
            dialog.setTitle(R.string.update_available_title);
            dialog.setMessage(R.string.update_available_message);
            dialog.setPositiveButton(R.string.update_available_now, new CrashReportDialogListener(this, 0));
            dialog.setNegativeButton(R.string.update_available_later, new CrashReportDialogListener( this, 1));
            dialog.setOnCancelListener(new MainActivityCancelListener(this));
            dialog.show();
        }

        if (prefs != null) {
            recordingMode = AppUtils.readDictationMode(prefs);
            // Reapplying the state picks up a changed recording mode. State 2 is skipped because
            // setUiState(2) would reset the start time and the timer.
            if (inputField != null && currentState != 2) setUiState(currentState);
        }

        if (modelNameText == null || prefs == null) return;
        ArrayList<ModelInfo> models = getAvailableModels();
        if (models.isEmpty()) {
            startActivity(new Intent(this, DownloadActivity.class));
            finish();
            return;
        }
        // Defaults to the current model's name, so a missing preference does not count as a
        // change.
        String savedModelId = prefs.getString("selectedModelId", selectedModel != null ? selectedModel.name : null);
        boolean modelChanged = selectedModel == null || !selectedModel.name.equals(savedModelId);
        // Same names in a different order also count as changed, since the lists are compared
        // position by position.
        boolean modelsChanged = previousModels == null || previousModels.size() != models.size();
        if (!modelsChanged) {
            for (int i = 0; i < models.size(); i++) {
                if (!previousModels.get(i).name.equals(models.get(i).name)) {
                    modelsChanged = true;
                    break;
                }
            }
        }
        if (modelChanged || modelsChanged) {
            ModelInfo resolvedModel = resolveSelectedModel();
            if (resolvedModel == null) {
                Toast.makeText(this, R.string.error_selected_model_missing, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, DownloadActivity.class));
                finish();
                return;
            }
            // Also marks a change when resolution picks a different model than the one held, even
            // if the saved id looked unchanged.
            modelChanged |= !resolvedModel.name.equals(selectedModel == null ? null : selectedModel.name);
            selectedModel = resolvedModel;
            previousModels = models;
            modelNameText.setText(selectedModel.resolveTitle(this));
            updateModelUi();
            // The model is reloaded only when the resolved model is not the loaded one, not when only the list of
            // models changed.
            if (modelChanged) {
                startTranscription();
            }
        }
    }
}
