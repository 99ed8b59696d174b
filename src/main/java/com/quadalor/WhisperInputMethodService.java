package com.quadalor;

import app.listeners.HistoryRepository;

import keyboard.dock.DockCoach;
import keyboard.dock.DockKeyReorderer;
import keyboard.dock.TouchDispatcher;
import keyboard.dock.PhraseEntry;

import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import app.model.ThermalMonitor;

import androidx.core.content.ContextCompat;
import com.google.android.material.color.MaterialColors;
import stream.StreamStateListener;
import app.util.UiHelper;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import outcome.ResultMapper;
import androidx.appcompat.view.ContextThemeWrapper;
import callbacks.NoOpCallback;

import app.ui.SpeechState;

import app.language.AppUtils;
import app.language.LanguageEntry;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadalor.ime.DockKeyRing;
import com.quadalor.overlay.DictationOverlayService;
import com.quadalor.ui.LivingSignalView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.listeners2.RecognitionCallbacks;
import app.listeners2.ServiceTaskRunnable;
import listeners.ServiceRunnable;
import listeners.ServiceClickListener;
import listeners.ServiceLongClickListener;
import listeners.ServiceTouchListener;
import listeners.ServiceStatusListener;
import app.listeners2.ModelLoadTask;
import app.listeners2.LogConsumer;
import app.listeners2.ClipboardChangeListener;

import speech.recorder.AudioRecorder;
import speech.recorder.AudioFactory;
import speech.recorder.AudioStream;
import speech.recorder.TextSplitter;

/**
 * Voice‑to‑text IME. Handles dock layout, dictation, and input events.
 */
public class WhisperInputMethodService extends InputMethodService {

    // ── Engine references ───────────────────────────────────────────────────
    public AudioStream engine = null;
    public AudioRecorder recorder = null;

    public ClipboardManager clipboardManager;
    public ClipboardChangeListener clipListener;
    public boolean clipListening;
    public final ArrayDeque<String> clipHistory = new ArrayDeque<>();

    public File modelDir = null;
    public ModelInfo selectedModel = null;

    // Published volatile flags for service lifecycle
    public static volatile boolean isServiceActive;
    public static volatile int sessionCounter;

    public String loadedModelId = null;
    /** The model that a background load is reading while modelLoading is set. */
    public String loadingModelId;

    public WhisperInputMethodService instance;

    public SharedPreferences modelManager = null;

    // ── Views ───────────────────────────────────────────────────────────────
    public View rootView, micArea, dockFooter;
    public ImageButton micButton, inputSwitchButton;

    public ImageButton secondaryButton;
    public ImageButton startStopButton, holdButton, tertiaryButton, quaternaryButton;
    public ImageButton clipboardButton, undoInsertButton;
    public TextView statusText, timerText;
    public View hintBar;

    public LivingSignalView signalView;

    public boolean modelLoading, pendingStart;
    public ContextThemeWrapper themedContext;
    public ThermalMonitor sessionHelper;
    public String lastDockKey;
    public int retryCount;
    public String targetPackage;
    public int pendingRequest;
    public final StringBuilder transcript = new StringBuilder();
    public boolean composing;
    public boolean keepAwakeHeld;
    public boolean liveTyping = true;
    public int inputState = 1;
    public volatile boolean suppressed = false;
    public String lastCommitted = "";
    public volatile boolean recordingEnded = false;
    public volatile boolean inputBusy = false;
    public long recordStartMillis = 0L;
    public long audioDurationMs = 0L;
    public String detectedLanguage = "";
    public int inputTypeFlags = 0;

    // Dock drag & edit state
    public DockKeyReorderer dockDragHelper;
    public int dockButtonSize;
    public int dockRowCount;
    public PopupWindow dockPopup;

    /** Actions that didn't fit in the compact dock's visible rail. */
    public List<PhraseEntry> overflowActions = Collections.emptyList();

    public boolean autoLanguage = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler timerHandler = new Handler(Looper.getMainLooper());

    public DockCoach dockCoachOverlay;
    private static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;

    public static final String[] LANGUAGE_CODES = {"auto", "en", "ru", "es", "de", "fr", "zh", "ja", "pt", "it"};
    public boolean translateEnabled = false;

    public String dockPressMode = "hold";

    public ServiceTaskRunnable autoStartRunnable;
    public int autoStartAttempts = 0;

    public final ServiceTaskRunnable hintHideRunnable = new ServiceTaskRunnable(this, 9);
    public final ServiceRunnable idleTimeoutRunnable = new ServiceRunnable(this, 0);
    public final ServiceRunnable timerTickRunnable = new ServiceRunnable(this, 1);
    public final ServiceTaskRunnable retryRunnable = new ServiceTaskRunnable(this, 10);
    public final ServiceRunnable stopRunnable = new ServiceRunnable(this, 2);

    // ── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public final void onCreate() {
        instance = this;
        autoStartRunnable = new ServiceTaskRunnable(this, 1);
        sessionHelper = new ThermalMonitor(this, new LogConsumer(0));
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipListener = new ClipboardChangeListener(this);
        super.onCreate();
    }

    // ── View lifecycle ──────────────────────────────────────────────────────

    @Override
    public final View onCreateInputView() {
        modelManager = AudioFactory.getPreferences(this);
        modelDir = getExternalFilesDir(null);
        ContextThemeWrapper themed = AppUtils.createThemedContext(this);
        themedContext = themed;
        lastDockKey = buildDockSizeKey();
        rootView = LayoutInflater.from(themed).inflate(
                isCompactDock()
                        ? 2131558558
                        : 2131558557, null);
        if (dockCoachOverlay != null) dockCoachOverlay.hideTour();
        dockCoachOverlay = null;

        micButton            = rootView.findViewById(2131361916);
        inputSwitchButton    = rootView.findViewById(2131361914);
        buildDockButtons(themed);
        clipboardButton      = rootView.findViewById(2131361915);
        undoInsertButton     = rootView.findViewById(2131361922);
        statusText           = rootView.findViewById(2131362535);
        timerText            = rootView.findViewById(2131362536);
        hintBar              = rootView.findViewById(2131362446);
        micArea              = rootView.findViewById(2131362290);
        dockFooter           = rootView.findViewById(2131362023);
        signalView           = rootView.findViewById(2131362289);

        updateDockLayout();
        int[] resolvedColors = AppUtils.themeColors(this);
        signalView.setBaseColor(resolvedColors[0]);

        int adaptiveTint = AppUtils.contrastTint(this, resolvedColors[0]);
        inputSwitchButton.setColorFilter(adaptiveTint);
        clipboardButton.setColorFilter(adaptiveTint);

        dockPressMode = AppUtils.readDictationMode(modelManager);
        autoLanguage = "auto".equals(dockPressMode);
        translateEnabled = modelManager.getBoolean("translate", false);
        checkMicPermission();

        if (recorder == null) {
            recorder = new AudioRecorder(this);
        }
        recorder.levelListener      = new RecognitionCallbacks(this);
        recorder.statusListener     = new ServiceStatusListener(this);

        setInputState(1);

        micButton.setOnClickListener(new ServiceClickListener(this, 1));
        micButton.setOnTouchListener(new TouchDispatcher(3, this));

        inputSwitchButton.setOnClickListener(new ServiceClickListener(this, 18));
        inputSwitchButton.setOnLongClickListener(new ServiceLongClickListener(this, 1));
        inputSwitchButton.setTooltipText(getString(2131886306));
        ViewCompat.replaceAccessibilityAction(inputSwitchButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                getString(2131886306), null);

        undoInsertButton.setOnClickListener(new ServiceClickListener(this, 20));

        clipboardButton.setOnClickListener(new ServiceClickListener(this, 21));
        clipboardButton.setOnLongClickListener(new ServiceLongClickListener(this, 2));
        ViewCompat.replaceAccessibilityAction(clipboardButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                getString(2131886275), null);

        DockKeyRing dock = rootView.findViewById(2131362020);
        dockDragHelper = new DockKeyReorderer(dock, new ServiceStatusListener(this));

        rootView.findViewById(2131362045).setOnClickListener(new ServiceClickListener(this, 0));
        rootView.findViewById(2131362046).setOnClickListener(new ServiceClickListener(this, 2));
        rootView.findViewById(2131362048).setOnClickListener(new ServiceClickListener(this, 3));
        rootView.findViewById(2131362043).setOnClickListener(new ServiceClickListener(this, 4));
        rootView.findViewById(2131362044).setOnClickListener(new ServiceClickListener(this, 5));

        return rootView;
    }

    @Override
    public final void onStartInputView(EditorInfo editorInfo, boolean firstTime) {
        isServiceActive = true;
        DictationOverlayService.overlayVisible = true;
        DictationOverlayService ov = DictationOverlayService.instance;
        if (ov != null) ov.refreshOverlay();

        String sizeKey = buildDockSizeKey();
        if (!sizeKey.equals(lastDockKey)) {
            setInputView(onCreateInputView());
        }

        mainHandler.removeCallbacks(idleTimeoutRunnable);

        dockPressMode = AppUtils.readDictationMode(modelManager);
        autoLanguage = "auto".equals(dockPressMode);

        translateEnabled = modelManager.getBoolean("translate", false);
        updateTranslateIcon();

        inputTypeFlags = editorInfo.inputType;

        targetPackage = editorInfo.packageName;
        if (targetPackage == null || targetPackage.isEmpty()
                || getPackageName().equals(editorInfo.packageName)) {
            targetPackage = null;
        }

        selectedModel = ModelDownloadManager.getInstance(this).findSelectedModel();
        if (selectedModel == null) {
            switchToPreviousInputMethod();
            Intent dl = new Intent(this, DownloadActivity.class);
            dl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dl);
            return;
        }

        // A load that is still running for the selected model is not started again.
        if (!(modelLoading && selectedModel.name.equals(loadingModelId)) && (engine == null || engine.isClosed()
                || !selectedModel.name.equals(loadedModelId))) {
            releaseEngine();
            File modelDirectory = new File(modelDir, selectedModel.path);
            final boolean multilingual = !selectedModel.englishOnly;
            File companion = (selectedModel.channels == 1)
                    ? new File(modelDir, ModelRegistry.vocabFileName(selectedModel))
                    : null;
            final String modelId = selectedModel.name;

            if (AudioFactory.isModelReady(modelDirectory)) {
                AudioStream loaded = AudioFactory.createEngine(this, modelDirectory, companion, multilingual);
                engine = loaded;
                loadedModelId = modelId;
                loaded.listener = new StreamStateListener(this, loaded);
            } else {
                modelLoading = true;
                loadingModelId = modelId;
                mainHandler.post(new ServiceTaskRunnable(this, 0));
                new Thread(new ModelLoadTask(
                        this, modelDirectory, companion, multilingual, modelId)).start();
            }
        }

        showIdleHint();
        setInputState(1);
        // The idle hint above would otherwise hide the microphone prompt.
        checkMicPermission();

        watchClipboard(true);
        scheduleAutoStart();

        if (rootView != null && targetPackage != null) {
            if (dockCoachOverlay == null) {
                ServiceTaskRunnable guideAnim = "hold".equals(dockPressMode)
                        ? new ServiceTaskRunnable(this, 3) : null;
                int summaryRes = autoLanguage
                        ? 2131886213
                        : ("tap".equals(dockPressMode)
                                ? 2131886286
                                : 2131886200);
                int summaryBodyRes = autoLanguage
                        ? 2131886189
                        : ("tap".equals(dockPressMode)
                                ? 2131886190
                                : 2131886188);
                dockCoachOverlay = new DockCoach(
                        getThemedContext(), rootView,
                        modelManager, guideAnim,
                        summaryRes, summaryBodyRes);
                dockCoachOverlay.onFinish = new ServiceTaskRunnable(this, 4);
            }
            if (!dockCoachOverlay.prefs.getBoolean("dockCoachDone", false)) {
                rootView.post(new ServiceTaskRunnable(this, 5));
            }
        }

        if (modelManager != null
                && modelManager.getBoolean("dockEditPending", false)
                && !(dockCoachOverlay != null
                        && dockCoachOverlay.tourView != null
                        && dockCoachOverlay.tourView.getParent() != null)) {
            modelManager.edit().remove("dockEditPending").apply();
            if (rootView != null) rootView.post(new ServiceTaskRunnable(this, 2));
        }
    }

    @Override
    public final void onFinishInputView(boolean finishingInput) {
        isServiceActive = false;
        DictationOverlayService.overlayVisible = false;
        DictationOverlayService ov = DictationOverlayService.instance;
        if (ov != null) ov.refreshOverlay();

        watchClipboard(false);

        cancelPendingStart();
        setDockEditMode(false);

        if (inputState != 1) {
            stopDictation();
        }

        if (dockCoachOverlay != null) dockCoachOverlay.hideTour();
        if (dockPopup != null) { try { dockPopup.dismiss(); } catch (RuntimeException ignored) {} dockPopup = null; }

        mainHandler.removeCallbacks(idleTimeoutRunnable);
        mainHandler.postDelayed(idleTimeoutRunnable, IDLE_TIMEOUT_MS);

        super.onFinishInputView(finishingInput);
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(autoStartRunnable);
        mainHandler.removeCallbacks(idleTimeoutRunnable);
        mainHandler.removeCallbacks(stopRunnable);
        cancelPendingStart();
        timerHandler.removeCallbacks(timerTickRunnable);
        isServiceActive = false;
        DictationOverlayService.overlayVisible = false;
        DictationOverlayService ov = DictationOverlayService.instance;
        if (ov != null) ov.refreshOverlay();

        if (sessionHelper != null) sessionHelper.unregisterListener();
        if (clipboardManager != null && clipListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        if (dockPopup != null) { try { dockPopup.dismiss(); } catch (RuntimeException ignored) {} dockPopup = null; }
        releaseKeepAwake();
        inputBusy = false;
        releaseEngine();
        if (recorder != null) recorder.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onStartInput(EditorInfo editorInfo, boolean restarting) {
        if ((inputTypeFlags = editorInfo.inputType) == 0) {
            mainHandler.removeCallbacks(autoStartRunnable);
            mainHandler.removeCallbacks(stopRunnable);
            if (inputState != 1) {
                suppressed = true;
                releaseKeepAwake();
                inputBusy = false;
                recordingEnded = false;
                transcript.setLength(0);
                composing = false;
                setInputState(1);
            }
            releaseEngine();
            if (recorder != null && recorder.recording.get()) recorder.awaitFinished();
        }
    }

    @Override
    public final void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        if (inputState == 1 && composing && transcript.length() != 0) {
            if (candidatesStart >= 0
                    && newSelStart >= candidatesStart
                    && newSelEnd <= candidatesEnd) return;
            InputConnection target = getCurrentInputConnection();
            if (target != null) target.finishComposingText();
            composing = false;
            transcript.setLength(0);
        }
    }

    @Override
    public final boolean onEvaluateFullscreenMode() {
        return false;
    }

    public final Context getThemedContext() {
        if (themedContext == null) {
            themedContext = AppUtils.createThemedContext(this);
        }
        return themedContext;
    }

    public final String buildDockSizeKey() {
        return AppUtils.themeKey(this) + "/" + (modelManager != null ? modelManager.getString("dockSize", "big") : "big")
                + "/" + (modelManager != null && modelManager.getBoolean("dockKeysTwoRows", false))
                + "/" + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port");
    }

    public final boolean isCompactDock() {
        return "compact".equals(modelManager != null ? modelManager.getString("dockSize", "big") : "big");
    }

    public final boolean checkMicPermission() {
        int permState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permState == PackageManager.PERMISSION_GRANTED) return true;
        showStatusText(getString(2131886281), 2130969202);
        if (statusText != null) {
            statusText.setOnClickListener(new ServiceClickListener(this, 17));
            ViewCompat.replaceAccessibilityAction(statusText, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    getString(2131886282), null);
        }
        return false;
    }

    public final boolean isModelUsable() {
        return selectedModel == null
                || selectedModel.canTranslate();
    }

    public final String applyAutoCapitalize(InputConnection ic, String text) {
        if (ic == null || text.isEmpty()) return text;
        int flags = ic.getCursorCapsMode(inputTypeFlags);
        if ((flags & TextUtils.CAP_MODE_CHARACTERS) != 0) {
            return text.toUpperCase(Locale.getDefault());
        }
        boolean wantCaps = flags != 0;
        boolean capSentences = (inputTypeFlags & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0;
        // While already dictating, capitalize only after a finished sentence in the buffer
        if (!composing && transcript.length() != 0) {
            wantCaps = capSentences
                    && TextSplitter.endsSentence(transcript);
        }
        return wantCaps ? Character.toUpperCase(text.charAt(0)) + text.substring(1) : text;
    }

    public static void finishDictation(WhisperInputMethodService self) {
        if (!self.recordingEnded) return;
        self.recordingEnded = false;
        self.mainHandler.removeCallbacks(self.stopRunnable);
        self.releaseKeepAwake();
        self.inputBusy = false;
        InputConnection ic = self.getCurrentInputConnection();
        boolean committed = false;
        if (ic != null) {
            committed = self.composing ? ic.finishComposingText()
                    : (self.transcript.length() > 0
                            && ic.commitText(self.transcript, 1));
        }
        self.composing = false;
        self.lastCommitted = committed ? self.transcript.toString() : "";
        if (!self.lastCommitted.isEmpty() && self.undoInsertButton != null) {
            self.undoInsertButton.setVisibility(View.VISIBLE);
            self.mainHandler.removeCallbacks(self.hintHideRunnable);
            self.mainHandler.postDelayed(self.hintHideRunnable, 5000);
        }
        String text = self.transcript.toString().trim();
        boolean captured = false;
        if (!text.isEmpty() && self.modelManager.getBoolean("historyEnabled", true)
                && self.modelManager.getBoolean("historyFromIme", true)) {
            int inputClass = self.inputTypeFlags & InputType.TYPE_MASK_CLASS;
            int inputVariation = self.inputTypeFlags & InputType.TYPE_MASK_VARIATION;
            // Password fields never go into the history
            boolean skipHistory = inputClass == InputType.TYPE_CLASS_TEXT
                    ? (inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                            || inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                            || inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    : (inputClass == InputType.TYPE_CLASS_NUMBER
                            && inputVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (!skipHistory) {
                EditorInfo editorInfo = self.getCurrentInputEditorInfo();
                skipHistory = editorInfo != null && (editorInfo.imeOptions
                        & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
                if (!skipHistory) {
                    HistoryRepository.getInstance(self.instance).add(
                            text, self.detectedLanguage,
                            self.selectedModel != null ? self.selectedModel.name : "",
                            self.audioDurationMs,
                            new ServiceTaskRunnable(self, 7));
                    captured = true;
                }
            }
        }
        boolean empty = text.isEmpty();
        self.transcript.setLength(0);
        self.setInputState(1);
        switch (ResultMapper.ordinal(
                !self.lastCommitted.isEmpty() ? 1 : empty ? 4 : captured ? 2 : 3)) {
            case 0:
                self.showStatusText(self.getString(2131886289), 2130969208);
                break;
            case 1:
                self.showStatus(2131886287, false);
                break;
            case 2:
                self.showStatus(2131886288, false);
                break;
            default:
                self.showStatus(2131886221, false);
                break;
        }
    }

    public final void showDockPopup(LinearLayout content, int widthDp, int maxHeightDp) {
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = Math.min(Math.round(widthDp * density), dm.widthPixels - Math.round(density * 24.0f));
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.min(content.getMeasuredHeight(), Math.round(maxHeightDp * density));
        ScrollView scroll = new ScrollView(getThemedContext());
        scroll.setBackgroundResource(2131230928);
        scroll.setClipToOutline(true);
        scroll.addView(content);
        PopupWindow popup = new PopupWindow(scroll, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setClippingEnabled(false);
        popup.setElevation(24.0f);
        dockPopup = popup;
        int offsetY = Math.round(96.0f * density);
        View footer = dockFooter;
        if (footer != null && footer.getVisibility() == View.VISIBLE) {
            int footerHeight = dockFooter.getHeight();
            offsetY += Math.round(density * 12.0f) + footerHeight;
        }
        popup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offsetY);
    }

    public final void startDictation() {
        cancelPendingStart();
        if (!keepAwakeHeld) {
            keepAwakeHeld = true;
            synchronized (AudioFactory.class) {
                AudioFactory.activeCount++;
            }
        }
        inputBusy = true;
        sessionHelper.registerListener();
        recordingEnded = false;
        suppressed = false;
        lastCommitted = "";
        mainHandler.removeCallbacks(hintHideRunnable);
        if (undoInsertButton != null) {
            undoInsertButton.setVisibility(View.INVISIBLE);
        }
        transcript.setLength(0);
        composing = false;
        detectedLanguage = "";
        liveTyping = modelManager.getBoolean("liveTyping", true);
        recorder.audioSink = new RecognitionCallbacks(this);
        recorder.deferFocus = !"hold".equals(dockPressMode);
        recorder.maxSilence = autoLanguage ? 0.8f : 0.0f;
        if (engine != null) {
            boolean translate = translateEnabled && UiHelper.isPremium(this) && isModelUsable();
            engine.setMode(translate ? 1 : 2);
            String language = modelManager.getString("language", "auto");
            engine.setLanguage(LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), language));
        }
        if (engine != null) {
            engine.targetPackage = targetPackage;
        }
        setInputState(2);
        recorder.start();
    }

    public final void toggleDictation() {
        if (recorder != null && recorder.recording.get()) {
            recorder.awaitFinished();
        } else if (pendingStart) {
            cancelPendingStart();
            showIdleHint();
        } else {
            tryStartDictation();
        }
    }

    public final void showIdleHint() {
        showStatusText(getString(autoLanguage ? 2131886213
                        : "tap".equals(dockPressMode) ? 2131886286 : 2131886200),
                2130969208);
        updateTranslateIcon();
    }

    public final void setInputState(int state) {
        inputState = state;
        boolean listening = state == 2;
        boolean processing = state == 3;
        boolean active = listening || processing;
        micButton.setEnabled(!processing);
        micArea.setAlpha(!processing && !modelLoading ? 1.0f : 0.55f);
        signalView.setSignalState(listening ? SpeechState.LISTENING
                : processing ? SpeechState.PROCESSING : SpeechState.READY);
        int tint = AppUtils.contrastTint(this, AppUtils.themeColors(this)[0]);
        int activeColor = MaterialColors.getColor(getThemedContext(), 2130969202, Color.GRAY);
        if (startStopButton != null) {
            startStopButton.setImageResource(active ? 2131230883 : 2131230895);
            startStopButton.setColorFilter(!active ? tint : activeColor);
            startStopButton.setContentDescription(getString(active ? 2131886263 : 2131886587));
        }
        if (holdButton != null) {
            holdButton.setImageResource(listening ? 2131230920 : 2131230894);
            holdButton.setColorFilter(tint);
            holdButton.setEnabled(!processing);
            holdButton.setAlpha(processing ? 0.4f : 1.0f);
            holdButton.setContentDescription(getString(listening ? 2131886309 : 2131886196));
        }
        if (tertiaryButton != null) {
            tertiaryButton.setEnabled(!active);
            tertiaryButton.setAlpha(!active ? 1.0f : 0.4f);
        }
        if (quaternaryButton != null) {
            quaternaryButton.setEnabled(!active);
            quaternaryButton.setAlpha(active ? 0.4f : 1.0f);
        }
        if (active && undoInsertButton != null) {
            mainHandler.removeCallbacks(hintHideRunnable);
            undoInsertButton.setVisibility(View.INVISIBLE);
        }
        if (listening) {
            recordStartMillis = System.currentTimeMillis();
            showStatusText(getString(autoLanguage ? 2131886201
                            : "tap".equals(dockPressMode) ? 2131886304 : 2131886303),
                    2130969202);
            if (timerText != null) {
                timerText.setText("\u00b7 0:00");
                timerText.setVisibility(View.VISIBLE);
            }
            timerHandler.post(timerTickRunnable);
        } else {
            timerHandler.removeCallbacks(timerTickRunnable);
            if (timerText != null) {
                timerText.setVisibility(View.GONE);
            }
            if (processing) {
                showStatusText(getString(2131886210), 2130969228);
            } else {
                showIdleHint();
            }
        }
    }

    public final void buildDockButtons(Context context) {
        ViewGroup dock = (DockKeyRing) rootView.findViewById(2131362020);
        dock.removeAllViews();
        startStopButton = null;
        holdButton = null;
        tertiaryButton = null;
        quaternaryButton = null;
        secondaryButton = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        float density = getResources().getDisplayMetrics().density;
        int tint = AppUtils.contrastTint(this, AppUtils.themeColors(this)[0]);
        List<PhraseEntry> actions;
        try {
            actions = PhraseEntry.parseKeys(modelManager.getString("dockActions", null));
        } catch (Exception e) {
            actions = new ArrayList<>(PhraseEntry.defaultKeys);
        }
        boolean compact = isCompactDock();
        overflowActions = Collections.emptyList();
        int maxSlots = DockKeyRing.countFitting(availableDockWidth(),
                getResources().getDimensionPixelSize(2131165343),
                getResources().getDimensionPixelSize(2131165349), Integer.MAX_VALUE) * 2;
        if (compact && actions.size() > maxSlots) {
            List<PhraseEntry> visible = actions.subList(0, maxSlots);
            overflowActions = new ArrayList<>(actions.subList(maxSlots, actions.size()));
            actions = visible;
        }
        int count = actions.size();
        int buttonSize = getResources().getDimensionPixelSize(2131165343);
        if (!isCompactDock() && count > 0) {
            buttonSize = Math.max(buttonSize,
                    Math.min((availableDockWidth() - getResources().getDimensionPixelSize(2131165346))
                                    / (computeRowCount(count) * 2),
                            getResources().getDimensionPixelSize(2131165341)));
        }
        dockButtonSize = buttonSize;
        dockRowCount = computeRowCount(actions.size());
        for (PhraseEntry action : actions) {
            ImageButton button = (ImageButton) inflater.inflate(2131558455, dock, false);
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            button.setLayoutParams(layoutParams);
            int padding = Math.round(action.weight * density);
            button.setPadding(padding, padding, padding, padding);
            button.setImageResource(action.iconRes);
            button.setContentDescription(getString(action.labelRes));
            button.setTooltipText(getString(action.hintRes));
            button.setTag(action);
            dock.addView(button);
            switch (action.ordinal()) {
                case 0:
                    button.setOnClickListener(new ServiceClickListener(this, 6));
                    break;
                case 1:
                    button.setOnTouchListener(new ServiceTouchListener(this));
                    break;
                case 2:
                    button.setOnClickListener(new ServiceClickListener(this, 9));
                    break;
                case 3:
                    button.setOnClickListener(new ServiceClickListener(this, 11));
                    button.setOnLongClickListener(new ServiceLongClickListener(this, 0));
                    break;
                case 4:
                    button.setOnClickListener(new ServiceClickListener(this, 12));
                    break;
                case 5:
                    button.setOnClickListener(new ServiceClickListener(this, 10));
                    break;
                case 6:
                    button.setOnClickListener(new ServiceClickListener(this, 13));
                    break;
                case 7:
                    button.setOnClickListener(new ServiceClickListener(this, 14));
                    break;
                case 8:
                    button.setOnClickListener(new ServiceClickListener(this, 15));
                    break;
                case 9:
                    button.setOnClickListener(new ServiceClickListener(this, 16));
                    break;
                case 10:
                    button.setOnClickListener(new ServiceClickListener(this, 7));
                    break;
                case 11:
                    secondaryButton = button;
                    button.setOnClickListener(new ServiceClickListener(this, 8));
                    updateTranslateIcon();
                    break;
                default:
                    break;
            }
            switch (action.ordinal()) {
                case 0:
                    startStopButton = button;
                    button.setColorFilter(tint);
                    break;
                case 1:
                    holdButton = button;
                    button.setColorFilter(tint);
                    break;
                case 2:
                    tertiaryButton = button;
                    break;
                case 3:
                    quaternaryButton = button;
                    break;
                default:
                    break;
            }
        }
        DockKeyReorderer helper = dockDragHelper;
        if (helper != null && helper.editing) {
            if (helper.indexOfKey(helper.selectedKey) < 0) {
                helper.selectedKey = helper.keyAt(0);
            }
            for (int i = 0; i < helper.keyRing.getChildCount(); i++) {
                helper.attachListeners(helper.keyRing.getChildAt(i));
            }
            helper.refreshSelection();
            helper.serviceHolder.service.updateDockButtons();
        }
        if (micArea != null) {
            updateDockLayout();
        }
    }

    public final void scheduleAutoStart() {
        if (!autoLanguage) return;
        if (dockDragHelper != null && dockDragHelper.editing) return;
        if (dockCoachOverlay != null && dockCoachOverlay.tourView != null
                && dockCoachOverlay.tourView.getParent() != null) return;
        if (inputTypeFlags == 0) return;
        autoStartAttempts = 0;
        mainHandler.removeCallbacks(autoStartRunnable);
        mainHandler.postDelayed(autoStartRunnable, 700);
    }

    public final void cancelPendingStart() {
        pendingStart = false;
        mainHandler.removeCallbacks(retryRunnable);
    }

    public final void setButtonEnabled(int buttonId, boolean active) {
        View toggleButton = rootView.findViewById(buttonId);
        toggleButton.setEnabled(active);
        toggleButton.setAlpha(active ? 1.0f : 0.35f);
    }

    public final void updateTranslateIcon() {
        if (secondaryButton == null) return;
        boolean enabled = isModelUsable()
                && UiHelper.isPremium(this);
        secondaryButton.setColorFilter(MaterialColors.getColor(getThemedContext(),
                enabled && translateEnabled
                        ? 2130969228 : 2130969208,
                 Color.GRAY));
        secondaryButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    public final void releaseKeepAwake() {
        if (!keepAwakeHeld) return;
        keepAwakeHeld = false;
        synchronized (AudioFactory.class) {
            int sessions = AudioFactory.activeCount;
            if (sessions > 0) {
                AudioFactory.activeCount = sessions - 1;
            }
        }
    }

    public final void tryStartDictation() {
        if (!checkMicPermission()) {
            cancelPendingStart();
            return;
        }
        if (engine != null && !engine.isBusy()) {
            cancelPendingStart();
            AppUtils.hapticTick(rootView);
            startDictation();
            return;
        }
        if (!modelLoading) {
            cancelPendingStart();
            boolean noEngine = engine == null;
            showStatus(noEngine ? 2131886220 : 2131886536, noEngine);
            return;
        }
        // The model is still loading: retry a few times before giving up
        if (!pendingStart) {
            pendingStart = true;
            retryCount = 0;
            showStatus(2131886202, false);
        }
        if (retryCount++ < 10) {
            mainHandler.postDelayed(retryRunnable, 300L);
        } else {
            cancelPendingStart();
            if (inputState == 1) {
                showStatus(2131886202, false);
            }
        }
    }

    public final void captureClipboard() {
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) return;
        if (modelManager != null && !modelManager.getBoolean(
                "clipHistoryEnabled", true)) return;
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        ClipDescription clipDesc = clip.getDescription();
        if (Build.VERSION.SDK_INT >= 33 && clipDesc != null
                && clipDesc.getExtras() != null && clipDesc.getExtras().getBoolean(
                        "android.content.extra.IS_SENSITIVE", false)) return;
        CharSequence content = clip.getItemAt(0).coerceToText(this);
        if (content == null) return;
        String text = content.toString().trim();
        if (text.isEmpty()) return;
        clipHistory.remove(text);
        clipHistory.addFirst(text);
        while (clipHistory.size() > 12) clipHistory.removeLast();
    }

    public final void watchClipboard(boolean enable) {
        if (clipboardManager == null || clipListener == null) return;
        if (enable && modelManager != null && !modelManager.getBoolean(
                "clipHistoryEnabled", true)) {
            enable = false;
        }
        if (enable == clipListening) return;
        clipListening = enable;
        if (enable) {
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        } else {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
    }

    public final boolean performContextAction(int actionId) {
        InputConnection ic = getCurrentInputConnection();
        boolean done = ic != null && ic.performContextMenuAction(actionId);
        if (done) {
            AppUtils.hapticTick(rootView);
        } else {
            showStatusText(getString(2131886278), 2130969208);
        }
        return done;
    }

    public final void releaseEngine() {
        if (engine != null) {
            engine.release();
            engine.listener = new NoOpCallback(11);
            engine = null;
        }
        loadedModelId = null;
    }

    public final void stopDictation() {
        suppressed = true;
        mainHandler.removeCallbacks(autoStartRunnable);
        cancelPendingStart();
        if (recorder != null && recorder.recording.get()) recorder.awaitFinished();
        if (engine != null) engine.targetPackage = null;
        if (engine != null) engine.shutdown();
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && composing) {
            ic.setComposingText("", 1);
            ic.finishComposingText();
        }
        transcript.setLength(0);
        composing = false;
        recordingEnded = false;
        mainHandler.removeCallbacks(stopRunnable);
        releaseKeepAwake();
        inputBusy = false;
        AppUtils.hapticTick(rootView);
        setInputState(1);
        showStatus(2131886264, false);
    }

    public final void setDockEditMode(boolean on) {
        if (dockDragHelper != null && dockDragHelper.editing != on) {
            if (on) {
                mainHandler.removeCallbacks(autoStartRunnable);
                cancelPendingStart();
                if (inputState != 1) stopDictation();
            }
            DockKeyReorderer helper = dockDragHelper;
            if (helper.editing != on) {
                helper.editing = on;
                helper.selectedKey = on ? helper.keyAt(0) : null;
                for (int i = 0; i < helper.keyRing.getChildCount(); i++) {
                    View child = helper.keyRing.getChildAt(i);
                    if (on) {
                        helper.attachListeners(child);
                    } else {
                        child.setOnTouchListener(null);
                        child.setTranslationX(0.0f);
                        child.setTranslationY(0.0f);
                        child.setElevation(0.0f);
                        ViewCompat.setAccessibilityDelegate(child, null);
                    }
                }
                helper.refreshSelection();
                helper.serviceHolder.service.updateDockButtons();
            }
            micArea.setVisibility(on ? View.GONE : View.VISIBLE);
            dockFooter.setVisibility(on ? View.VISIBLE : View.GONE);
            if (on) {
                updateDockButtons();
            } else {
                showIdleHint();
                scheduleAutoStart();
            }
        }
    }

    public final void updateDockButtons() {
        if (dockDragHelper == null || !dockDragHelper.editing) return;
        ArrayList<PhraseEntry> actions = dockDragHelper.currentKeyOrder();
        int selectedIndex = actions.indexOf(dockDragHelper.selectedKey);
        setButtonEnabled(2131362045, selectedIndex > 0);
        setButtonEnabled(2131362046,
                selectedIndex >= 0 && selectedIndex < actions.size() - 1);
        setButtonEnabled(2131362048, selectedIndex >= 0);
        boolean canRestore = false;
        boolean railFull = false;
        if (isCompactDock()) {
            int slotCount = DockKeyRing.countFitting(availableDockWidth(),
                    getResources().getDimensionPixelSize(2131165343),
                    getResources().getDimensionPixelSize(2131165349),
                    Integer.MAX_VALUE) * 2;
            railFull = actions.size() + overflowActions.size() >= slotCount;
        }
        if (!railFull) {
            List<PhraseEntry> all = new ArrayList<>(actions);
            all.addAll(overflowActions);
            canRestore = !PhraseEntry.missing(all, isModelUsable())
                    .isEmpty();
        }
        setButtonEnabled(2131362043, canRestore);
        showStatusText(actions.isEmpty()
                        ? getString(2131886280)
                        : getString(2131886274),
                2130969208);
    }

    public final void saveDockActions(ArrayList<PhraseEntry> visibleActions) {
        SharedPreferences editor = modelManager;
        ArrayList<PhraseEntry> entries = new ArrayList<>(visibleActions);
        entries.addAll(overflowActions);
        StringBuilder sb = new StringBuilder();
        for (PhraseEntry action : entries) {
            if (sb.length() > 0) sb.append(',');
            sb.append(action.name);
        }
        editor.edit().putString("dockActions", sb.toString()).apply();
    }

    public final void updateDockLayout() {
        boolean compact = isCompactDock();
        int btnPx = dockButtonSize > 0 ? dockButtonSize
                : getResources().getDimensionPixelSize(2131165343);
        int rows = dockRowCount > 0 ? dockRowCount : 1;

        DockKeyRing dock = rootView.findViewById(2131362020);
        if (dock != null) {
            dock.setMinGap(getResources().getDimensionPixelSize(compact
                    ? 2131165349
                    : 2131165348));
            dock.setTwoRows(!compact && AudioFactory.getPreferences(this).getBoolean(
                    "dockKeysTwoRows", false));
        }

        int width = availableDockWidth();
        int gapBudget = Math.max(0, width - rows * 2 * btnPx);

        int max = compact
                ? 2131165350
                : (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE
                        ? 2131165347
                        : 2131165346);
        int min = compact
                ? 2131165349
                : 2131165348;
        int micPx = Math.max(Math.min(
                Math.round(gapBudget / 0.42f),
                getResources().getDimensionPixelSize(max)),
                getResources().getDimensionPixelSize(min));

        int buttonPx = Math.max(Math.min(
                Math.round(micPx * 0.84f), gapBudget),
                getResources().getDimensionPixelSize(2131165342));

        ViewGroup.LayoutParams p;
        p = micArea.getLayoutParams(); p.width = micPx; p.height = micPx;
        micArea.setLayoutParams(p);
        p = micButton.getLayoutParams(); p.width = buttonPx; p.height = buttonPx;
        micButton.setLayoutParams(p);
        View micCorners = rootView.findViewById(2131362344);
        if (micCorners != null) micCorners.setMinimumHeight(micPx);
    }

    public final int availableDockWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return isCompactDock()
                ? dm.widthPixels - Math.round(6 * dm.density) * 2
                        - getResources().getDimensionPixelSize(2131165342) * 4
                : dm.widthPixels - Math.round(10 * dm.density) * 2;
    }

    public final int computeRowCount(int slotCount) {
        boolean twoRows = !isCompactDock()
                && AudioFactory.getPreferences(this).getBoolean("dockKeysTwoRows", false);
        int perRow = (slotCount + 1) / 2;
        int rowSlots = twoRows ? (perRow + 1) / 2 : perRow;
        return DockKeyRing.countFitting(availableDockWidth(),
                getResources().getDimensionPixelSize(2131165343),
                getResources().getDimensionPixelSize(isCompactDock()
                        ? 2131165349
                        : 2131165348), rowSlots);
    }

    public final void showStatus(int resId, boolean error) {
        showStatusText(getString(resId),
                error ? 2130969202 : 2130969208);
    }

    public final void showStatusText(String message, int colorAttr) {
        if (statusText == null) return;
        statusText.setOnClickListener(null);
        statusText.setClickable(false);
        statusText.setText(message);
        statusText.setTextColor(MaterialColors.getColor(
                getThemedContext(), colorAttr, Color.GRAY));
        if (hintBar != null) {
            hintBar.setVisibility(message == null || message.length() <= 0
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
