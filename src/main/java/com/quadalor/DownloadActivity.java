/*
 * Runs a five-step setup wizard in a view flipper, picks a speech model suited to the device and
 * downloads it through the shared ModelDownloadManager. showWizardStep is the central refresh: it
 * stores the clamped step, then calls the updateChecklist, updateDownloadView and
 * updateOverlayButton refreshes, each of which rebuilds its views from the fields wizardStep,
 * downloading, pendingState and onboardingDone. The manager's DownloadListener callbacks reach the
 * activity only between onStart and onStop, and onResume re-reads the download flag to cover
 * events missed in between. setupWizard must run before anything that shows model details or
 * handles a callback, because those read recommendedModel.
 */
package com.quadalor;

import app.listeners.ActionClickListener;
import app.listeners.MainThreadTask;
import app.listeners.TextChangeWatcher;

import app.model.CallbackDispatcher;
import app.model.DecodePolicy;
import app.model.DownloadListener;
import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import app.model.RecommendedModel;

import app.ui.HighlightRingDrawable;

import app.language.AppUtils;

import app.listeners2.DownloadClickListener;
import app.listeners2.DownloadLayoutListener;
import app.listeners2.RecordModeChangeListener;
import app.listeners2.WifiSourceClickListener;

import speech.recorder.AudioFactory;

import app.util.UiHelper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import kotlin.collections.ArraysKt;

import androidx.core.splashscreen.SplashScreen;


import com.google.android.material.color.MaterialColors;
import androidx.core.content.ContextCompat;

import theme.ModelBadges;

import callbacks.IgnoreResultCallback;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listeners.BackPressCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quadalor.overlay.OverlayGuard;
import com.quadalor.ui.LivingSignalView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import databinding.ActivityDownloadBinding;

/**
 * The first-run wizard: five steps (welcome, permissions, model download,
 * keyboard, overlay) shown one at a time in a view flipper. The download itself
 * runs in {@link ModelDownloadManager}; this activity listens to its
 * {@link DownloadListener} callbacks to update the UI and advances when the
 * download completes.
 */
public final class DownloadActivity extends AppCompatActivity implements DownloadListener {

    /**
     * Index of the welcome step; the static block assigns 0, the same index onCreate falls back
     * to.
     */
    public static final int FIRST_STEP;

    static {
        FIRST_STEP = 0;
    }

    /** Number of wizard steps. */
    private static final int STEP_COUNT = 5;
    /** The step the wizard opens on when onboarding was already done. */
    public static final int INITIAL_STEP = 2;

    /**
     * Assigned in onCreate before the early redirect; each refresh method checks it for null
     * before touching views.
     */
    public ActivityDownloadBinding binding;
    public ModelDownloadManager modelManager;
    /**
     * Chosen by setupWizard; showModelDetails and all three download callbacks dereference its
     * name, so it must be set before any of them runs.
     */
    public ModelInfo recommendedModel;
    /**
     * String resource giving the reason for the recommendation; showModelDetails shows it only
     * when the displayed model is the recommended one.
     */
    public int recommendedLabelRes;

    /**
     * Index 0..4 of the shown step, written only by showWizardStep after clamping; saved in
     * onSaveInstanceState so a rotation resumes on it.
     */
    public int wizardStep;
    /**
     * Restored from the saved bundle; when true, onCreate makes the confirmation view visible.
     */
    public boolean wizardTried;

    // Download state mirrors the manager for the model we are setting up.
    public boolean downloading;
    /** True once onboarding finished; the wizard then opens on the model step. */
    public boolean onboardingDone;
    /** When set, the last paused / failed status (message and button text) with a fallback button. */
    public Pair pendingState;
    /**
     * Dismissed and cleared in onDestroy so it does not outlive the window.
     */
    public AlertDialog dialog;
    /**
     * Highlight ring currently drawn around hintButton; dismissed whenever the highlighted button
     * changes and again in onDestroy.
     */
    public HighlightRingDrawable pendingTask;
    /**
     * Compared by identity in updateActionButton, so an unchanged target keeps its highlight
     * instead of having it redrawn.
     */
    public MaterialButton hintButton; // step card: guide one button at a time
    /**
     * Snapshot of the keyboard service's session counter, taken when the keyboard step opens.
     */
    public int focusTarget;

    /** Quarter of the download last announced, so each milestone is spoken once. */
    public int lastProgressStep = -1;

    /**
     * Resolved on first read through getAppPreferences, so the lookup happens after the activity
     * has a context rather than during field initialization.
     */
    public final Lazy prefsLazy = LazyKt.lazy(() -> AudioFactory.getPreferences(this));

    /**
     * Registered as a field so registration happens before the activity starts, as the result API
     * requires; the permission result is handed to a CallbackDispatcher bound to this activity.
     */
    public final androidx.activity.result.ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new CallbackDispatcher(this));

    /**
     * A second permission request; its result goes to an IgnoreResultCallback.
     */
    public final androidx.activity.result.ActivityResultLauncher notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new IgnoreResultCallback(8));

    /**
     * All preference reads in this class go through here except two direct AudioFactory lookups in
     * setupWizard and findAvailableModel.
     */
    public final SharedPreferences getAppPreferences() {
        return (SharedPreferences) prefsLazy.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Splash screen, super.onCreate, theme and edge-to-edge all run before the layout is
        // inflated; insets are applied only once the content view exists.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        binding = ActivityDownloadBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        AppUtils.applySystemInsets(this);

        // Shared manager instance; onStart, onStop and onResume read its listener list and
        // registry directly.
        modelManager = ModelDownloadManager.getInstance(this);

        // The replay entry asks for the wizard again even when a model is
        // already installed.
        boolean replay = getIntent().getBooleanExtra("replay", false);

        // A bundle carrying a step key means a configuration change mid-wizard, so the
        // installed-model redirect below must not end the wizard, e.g. when the download has just
        // finished and the user rotates on the keyboard step.
        boolean restored = savedInstanceState != null
                && savedInstanceState.containsKey("wizardStep");

        // A ready model means onboarding is not needed, unless the wizard is
        // replayed or restored after a configuration change.
        if (modelManager.hasModelInstalled() && !replay && !restored) {
            // Returns before setupWizard runs, so recommendedModel stays null; the isFinishing
            // check in onStart and the null check in onResume keep this instance from handling
            // callbacks.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // A replay always shows the full wizard from the welcome step, whatever the stored flag
        // says.
        onboardingDone = !replay && getAppPreferences()
                .getBoolean("onboardingDone", false);

        // Both need the inflated binding; setupWizard also sets recommendedModel, which the
        // refreshes inside showWizardStep depend on.
        initSignal();
        setupWizard();

        if (savedInstanceState != null) {
            wizardTried = savedInstanceState.getBoolean("wizardTried",
                    false);
        }
        // Applies after both fresh starts and restores; on a fresh start the field is still false.
        if (wizardTried) {
            binding.confirmationView.setVisibility(View.VISIBLE);
        }

        // Resume at the step open before a rotation, else at the model step
        // when onboarding was done, the welcome step otherwise.
        int startStep;
        if (savedInstanceState != null) {
            // getInt defaults to -1, so a missing or negative stored step maps to null and falls
            // back the same way a fresh start does.
            Integer saved = savedInstanceState.getInt("wizardStep", -1) >= 0
                    ? savedInstanceState.getInt("wizardStep", -1) : null;
            startStep = saved != null ? saved
                    : (onboardingDone ? INITIAL_STEP : 0);
        } else {
            startStep = onboardingDone ? INITIAL_STEP : 0;
        }
        // showWizardStep clamps the index, so a saved value outside 0..4 cannot select a missing
        // flipper child.
        showWizardStep(startStep);
    }

    /** Tints the header signal view with the theme color. */
    private void initSignal() {
        LivingSignalView signal = binding.signal;
        // Reads a theme color attribute and falls back to the view's colorPrimary when that
        // attribute is unset; the result becomes the signal's base color.
        int accent = MaterialColors.getColor(signal.getContext(),
                2130968875, MaterialColors.getColor(signal, R.attr.colorPrimary));
        MaterialColors.getColor(signal.getContext(), 2130968876, 0);
        signal.setBaseColor(accent);
    }

    @Override
    public final void onDestroy() {
        // Both are dismissed before super.onDestroy so neither outlives the window; the references
        // are nulled so later checks see nothing pending.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        if (pendingTask != null) {
            pendingTask.dismiss();
        }
        pendingTask = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (recommendedModel != null) {
            // Callbacks are missed while stopped, so the flag is re-derived from whether the
            // manager's registry still holds an entry for the recommended model; every step view
            // is then redrawn from it.
            downloading = modelManager.registry.entries.containsKey(recommendedModel.name);
        }
        OverlayGuard.resumeOverlayAfterGrant(this);
        updateChecklist();
        updateDownloadView();
        updateOverlayButton();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the step index and wizardTried are saved; onCreate reads both keys back.
        outState.putInt("wizardStep", wizardStep);
        outState.putBoolean("wizardTried", wizardTried);
    }

    /** Registers with the manager while visible so download callbacks reach the wizard. */
    @Override
    public final void onStart() {
        super.onStart();
        if (!isFinishing()) {
            // The contains check keeps a second onStart from adding a duplicate entry, which would
            // deliver each callback twice; a finishing activity, such as one redirected in
            // onCreate before recommendedModel was set, is not registered.
            CopyOnWriteArrayList listeners = modelManager.listeners;
            if (!listeners.contains(this)) {
                listeners.add(this);
            }
        }
    }

    /** Detaches from the manager while the activity is not visible. */
    @Override
    public final void onStop() {
        super.onStop();
        // From here on, progress events are not seen; onResume makes up for this by re-reading the
        // download flag.
        modelManager.listeners.remove(this);
    }

    // -------------------------------------------------------------------
    // Wizard: step navigation, the guided step card, the Next gate
    // -------------------------------------------------------------------

    /**
     * Picks the recommended model from the device's cores, RAM, ABI, measured
     * real-time factor and language, then wires the wizard's listeners.
     */
    private void setupWizard() {
        // At least one core is assumed, so the policy never receives zero.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        long totalRamMb = 0;
        boolean lowRamDevice = false;
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memInfo =
                    new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            // Total memory in whole megabytes; integer division drops the remainder, e.g.
            // 8,589,934,592 bytes gives 8192.
            totalRamMb = memInfo.totalMem / (1024L * 1024L);
            lowRamDevice = activityManager.isLowRamDevice();
        }
        boolean armDevice = false;
        // Only the 64-bit ARM ABI counts, and a device qualifies when it appears anywhere in its
        // supported list.
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) {
                armDevice = true;
                break;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String soc = Build.SOC_MODEL;
        }
        // A stored factor of 0 means none was measured; 0 fails the rtf > 0.8 test below, so it
        // does not force the fallback pick.
        float rtf = AudioFactory.getPreferences(this)
                .getFloat("measuredRtf", 0f);
        DecodePolicy policy = new DecodePolicy(
                cores, totalRamMb,
                armDevice, lowRamDevice, rtf);
        // Language of the first configured locale, falling back to the default locale when that
        // code is empty.
        String language = getResources().getConfiguration().getLocales()
                .get(0).getLanguage();
        if (language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
        }
        boolean parakeetSupported = UiHelper.supportsParakeet(this);
        // Recommendation ladder: no multithreaded decode or a slow measured
        // real-time factor fall back to the generic pick; Russian gets its
        // native model when it fits; unsupported languages get the generic
        // pick with a different label; parakeet is offered when supported
        // and it fits.
        RecommendedModel rec;
        // Branches are tried in order and the first match wins: a device with decode threads, rtf
        // 1.2 and a Russian locale gets the second branch's generic pick, while the same device
        // with rtf 0.5, where the Russian model fits memory, gets that model.
        if (policy.decodeThreads() == 0) {
            rec = RecommendedModel.recommend(policy, 2131886577);
        } else if (rtf > 0.8f) {
            rec = RecommendedModel.recommend(policy, 2131886581);
        } else if ("ru".equals(language)) {
            rec = RecommendedModel.fitsMemory(policy, "sherpa-gigaam-ru")
                    ? RecommendedModel.ofModelId("sherpa-gigaam-ru", 2131886578)
                    : RecommendedModel.recommend(policy, 2131886577);
        } else if (!RecommendedModel.SUPPORTED_LANGUAGES.contains(language)) {
            rec = RecommendedModel.recommend(policy, 2131886576);
        } else if (parakeetSupported
                && RecommendedModel.fitsMemory(policy,
                        "sherpa-parakeet-v3")) {
            // The label depends only on whether the policy allows exactly two decode threads.
            rec = RecommendedModel.ofModelId("sherpa-parakeet-v3",
                    policy.decodeThreads() == 2
                            ? 2131886579
                            : 2131886580);
        } else {
            rec = RecommendedModel.recommend(policy, 2131886577);
        }
        // Assigned before showModelDetails, which compares the shown model's name against this
        // one.
        recommendedModel = rec.model;
        recommendedLabelRes = rec.labelRes;
        showModelDetails(recommendedModel);
        long kib = 1024;
        // RAM is shown by turning the truncated megabyte count back into bytes, e.g. 8192 MB
        // becomes 8192 × 1024 × 1024 = 8,589,934,592 bytes, so any sub-megabyte remainder is lost.
        binding.textDeviceInfo.setText(getString(2131886469,
                cores,
                Formatter.formatShortFileSize(this, kib * (totalRamMb * kib))));

        // Each DownloadClickListener takes this activity and a code that selects its action; every
        // button here gets a distinct code.
        DownloadClickListener listener1 = new DownloadClickListener(this, 6);
        binding.btnNext.setOnClickListener(listener1);
        DownloadClickListener listener9 = new DownloadClickListener(this, 9);
        binding.btnPrevious.setOnClickListener(listener9);
        DownloadClickListener listener10 = new DownloadClickListener(this, 10);
        binding.btnChecklistMicrophone.setOnClickListener(listener10);
        DownloadClickListener listener11 = new DownloadClickListener(this, 11);
        binding.btnChecklistAccessibility.setOnClickListener(listener11);
        DownloadClickListener listener3 = new DownloadClickListener(this, 0);
        binding.btnChecklistAutostart.setOnClickListener(listener3);
        DownloadClickListener listener4 = new DownloadClickListener(this, 1);
        binding.btnOpenAppInfo.setOnClickListener(listener4);
        ActionClickListener actionListener =
                new ActionClickListener(this, 3, binding);
        binding.btnTestKeyboard.setOnClickListener(actionListener);
        binding.getRoot().getViewTreeObserver()
                .addOnGlobalLayoutListener(new DownloadLayoutListener(this));
        TextChangeWatcher watcher = new TextChangeWatcher(this, 1);
        binding.testText.addTextChangedListener(watcher);

        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(
                this, new BackPressCallback(this, 1));

        DownloadClickListener listener5 = new DownloadClickListener(this, 2);
        binding.btnCancelDownload.setOnClickListener(listener5);
        DownloadClickListener listener6 = new DownloadClickListener(this, 3);
        binding.btnRetryDownload.setOnClickListener(listener6);
        DownloadClickListener listener7 = new DownloadClickListener(this, 7);
        binding.btnSkip.setOnClickListener(listener7);
        DownloadClickListener listener8 = new DownloadClickListener(this, 8);
        binding.btnOverlay.setOnClickListener(listener8);

        // Dictation mode picker: check the saved mode, then listen for changes.
        String mode = AppUtils.readDictationMode(getAppPreferences());
        int checked;
        // Any mode other than auto or tap, including an unexpected stored value, checks the
        // keyboard button, the same fallback updateModeLabel uses.
        if (mode.equals("auto")) {
            checked = binding.modeAuto.getId();
        } else if (mode.equals("tap")) {
            checked = binding.modeTap.getId();
        } else {
            checked = binding.modeKeyboard.getId();
        }
        binding.modeGroup.check(checked);
        // The listener is added after check, so the initial selection does not fire it.
        RecordModeChangeListener listener12 = new RecordModeChangeListener(this, binding);
        binding.modeGroup.addOnButtonCheckedListener(listener12);
        updateModeLabel();

        // Large system font: let the mode buttons wrap to two lines and stack
        // the checklist rows so their action buttons sit under the text.
        ActivityDownloadBinding ui = binding;
        // Written as not-less-than, so a font scale of exactly 1.3 qualifies while 1.15 does not.
        if (ui != null && !(getResources().getConfiguration().fontScale < 1.3f)) {
            // A 10 dp gap in pixels, e.g. density 2.75 gives 27.5, rounded to 28.
            int gapPx =
                    Math.round(getResources().getDisplayMetrics().density * 10);
            for (MaterialButton mode1 : (List<MaterialButton>) ArraysKt.asList(new MaterialButton[]{
                    ui.modeKeyboard, ui.modeTap, ui.modeAuto})) {
                mode1.setSingleLine(false);
                mode1.setMaxLines(2);
                ViewGroup.LayoutParams lp = mode1.getLayoutParams();
                LinearLayout.LayoutParams llp =
                        (lp instanceof LinearLayout.LayoutParams)
                                ? (LinearLayout.LayoutParams) lp : null;
                if (llp != null) {
                    // Each mode button takes the full row height, so wrapped and single-line
                    // labels end up the same height.
                    llp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mode1.setLayoutParams(llp);
                }
            }
            for (MaterialButton mode1 : (List<MaterialButton>) ArraysKt.asList(new MaterialButton[]{
                    ui.btnChecklistMicrophone,
                    ui.btnChecklistAccessibility, ui.btnChecklistAutostart,
                    ui.btnOverlay})) {
                LinearLayout row = (mode1.getParent() instanceof LinearLayout)
                        ? (LinearLayout) mode1.getParent() : null;
                // Buttons whose parent is not a LinearLayout are left as they are.
                if (row == null) {
                    continue;
                }
                row.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < row.getChildCount(); i++) {
                    View child = row.getChildAt(i);
                    LinearLayout.LayoutParams childLp =
                            (child.getLayoutParams() instanceof LinearLayout.LayoutParams)
                                    ? (LinearLayout.LayoutParams) child.getLayoutParams() : null;
                    // In a vertical row, children sized by weight with width 0 would collapse to
                    // nothing, so they get full width and no weight; children with a fixed width
                    // keep it.
                    if (childLp != null && childLp.width == 0) {
                        childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childLp.weight = 0f;
                        child.setLayoutParams(childLp);
                    }
                }
                ViewGroup.LayoutParams lp = mode1.getLayoutParams();
                LinearLayout.LayoutParams llp =
                        (lp instanceof LinearLayout.LayoutParams)
                                ? (LinearLayout.LayoutParams) lp : null;
                if (llp != null) {
                    // The button then sits under the row's text at the end edge, separated from it
                    // by the gap.
                    llp.gravity = Gravity.END;
                    llp.setMarginStart(0);
                    llp.topMargin = gapPx;
                    mode1.setLayoutParams(llp);
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Update UI elements
    // -------------------------------------------------------------------

    /**
     * Shows one wizard step and re-derives everything it shows: counter,
     * progress bar, footer buttons, Next state and the step's keyboard focus.
     * Out-of-range indices are clamped.
     */
    public final void showWizardStep(int index) {
        ActivityDownloadBinding ui = binding;
        if (ui == null) {
            return;
        }
        // With an upper bound of STEP_COUNT − 1 = 4, a requested or saved index past the end
        // selects the last step.
        int step = UiHelper.coerceInRange(index, STEP_COUNT - 1);
        wizardStep = step;

        ui.wizardFlipper.setDisplayedChild(step);
        ui.titleWizardStep.setText(getString(2131886505,
                wizardStep + 1, STEP_COUNT));
        // (step + 1) × 100 / 5: the welcome step shows 20 and the last step 100.
        ui.wizardProgress.setProgress((wizardStep + 1) * 100 / STEP_COUNT);

        // INVISIBLE rather than GONE, so the footer keeps its layout; Previous is hidden on the
        // first step and for the whole wizard of a returning user.
        ui.btnPrevious.setVisibility(wizardStep != 0 && !onboardingDone ? View.VISIBLE : View.INVISIBLE);
        ui.btnSkip.setVisibility(onboardingDone ? View.VISIBLE : View.GONE);
        ui.btnNext.setEnabled(isNextEnabled());

        String nextText;
        // Cases are checked in order: first step, last step, returning user with a model, model
        // step without a model, then the default; e.g. a returning user on step 2 with a model
        // installed gets the last step's label.
        if (wizardStep == 0) {
            nextText = getString(2131886513);
        } else if (wizardStep == 4) {
            nextText = getString(2131886479);
        } else if (onboardingDone && modelManager.hasModelInstalled()) {
            nextText = getString(2131886479);
        } else if (wizardStep == 2 && !modelManager.hasModelInstalled()) {
            nextText = getString(2131886493);
        } else {
            nextText = getString(2131886498);
        }
        ui.btnNext.setText(nextText);

        // updateDownloadView and updateOverlayButton return early unless their own step is shown;
        // updateChecklist always runs and also recomputes Next and the highlighted button.
        updateChecklist();
        updateDownloadView();
        updateOverlayButton();

        ActivityDownloadBinding current = binding;
        if (current != null) {
            // Announce the step number and title for screen readers.
            int stepTitleRes = switch (wizardStep) {
                case 0 -> 2131886514;
                case 1 -> 2131886504;
                case 2 -> 2131886495;
                case 3 -> 2131886511;
                default -> 2131886480;
            };
            String spokenStep = getString(2131886505,
                    wizardStep + 1, STEP_COUNT)
                    + ". " + getString(stepTitleRes);
            // Handed to a posted MainThreadTask rather than spoken inline, so it runs on a later
            // main-thread pass after the step change.
            current.titleWizardStep.post(new MainThreadTask(this, 13, spokenStep));
        }
        Object service = getSystemService("input_method");
        InputMethodManager imm = service instanceof InputMethodManager
                ? (InputMethodManager) service : null;
        if (wizardStep == 3) {
            // Records the keyboard service's session counter at the moment the keyboard step
            // opens.
            focusTarget = WhisperInputMethodService.sessionCounter;
            updateKeyboardState();
            ui.testText.requestFocus();
            // The soft keyboard opens by itself only on screens at least 600 dp tall; smaller
            // screens get focus without it.
            if (getResources().getConfiguration().screenHeightDp >= 600 && imm != null) {
                imm.showSoftInput(ui.testText, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            ui.testText.clearFocus();
            if (imm != null) {
                // Leaving the keyboard step hides any open soft keyboard, using the root's window
                // token.
                imm.hideSoftInputFromWindow(ui.getRoot().getWindowToken(), 0);
            }
        }
    }

    /**
     * Picks the one button the step card currently highlights: on the
     * permissions step the next missing grant (mic, then accessibility, then
     * the autostart page), on the keyboard step the test button while shown.
     */
    public final void updateActionButton() {
        ActivityDownloadBinding ui = binding;
        if (ui == null) return;
        MaterialButton target = null;
        if (wizardStep == 1) {
            if (!hasMicPermission()) {
                target = ui.btnChecklistMicrophone;
            } else if (!AppUtils.isAccessibilityGranted(this)) {
                target = ui.btnChecklistAccessibility;
            } else if (ui.cardChecklistAutostart.getVisibility() == View.VISIBLE &&
                    !getAppPreferences().getBoolean("autostartVisited", false)) {
                target = ui.btnChecklistAutostart;
            }
        } else if (wizardStep == 3) {
            target = ui.btnTestKeyboard.getVisibility() == View.VISIBLE
                    ? ui.btnTestKeyboard : null;
        }
        // Returning early on an unchanged target keeps the existing highlight instead of tearing
        // it down and redrawing it on every refresh.
        if (target == hintButton) return;
        hintButton = target;
        // A highlight must not outlive the button it pointed at.
        if (pendingTask != null) {
            pendingTask.dismiss();
        }
        pendingTask = null;
        if (target == null) return;
        // The new highlight is built by a MainThreadTask posted on the target view; a null target
        // leaves no highlight at all.
        target.post(new MainThreadTask(this, 12, target));
    }

    /** The selected model if it is compatible and downloaded, else the first such model, else null. */
    public final ModelInfo findAvailableModel() {
        SharedPreferences preferences = AudioFactory.getPreferences(this);
        ModelInfo selected = ModelRegistry
                .find(preferences.getString("selectedModelId", null));
        // The stored selection wins only when it is both compatible and installed; otherwise
        // registry order decides, and null means no usable model, which updateDownloadView treats
        // as the no-model case.
        if (selected != null && modelManager.isCompatible(selected) && modelManager.isInstalled(selected)) {
            return selected;
        }
        for (Object entry : ModelRegistry.models) {
            ModelInfo model = (ModelInfo) entry;
            if (modelManager.isCompatible(model)
                    && modelManager.isInstalled(model)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Shows a step-card button either as done (check icon, not clickable,
     * transparent fill) or as an open action with the given label.
     */
    public final void styleButton(MaterialButton button, boolean active,
                                  int idleText) {
        // Active means the item is done: a fixed done label replaces idleText, clicks and focus
        // are turned off and a check icon is added.
        button.setText(getString(active ? 2131886478 : idleText));
        boolean clickable = !active;
        button.setClickable(clickable);
        button.setFocusable(clickable);
        button.setIcon(active ? getDrawable(2131230878) : null);
        int priColor = MaterialColors.getColor(button.getContext(),
                2130969230, MaterialColors.getColor(button, R.attr.colorPrimary));
        int secColor = MaterialColors.getColor(button.getContext(),
                2130968863, MaterialColors.getColor(button, R.attr.colorOnPrimary));
        button.setTextColor(active ? priColor : secColor);
        button.setIconTint(ColorStateList.valueOf(priColor));
        // Color 0 is fully transparent, so a done button has no fill, while an open one is filled
        // with a theme color.
        button.setBackgroundTintList(ColorStateList.valueOf(active ? 0
                : MaterialColors.getColor(button.getContext(),
                        2130968884, MaterialColors.getColor(button, R.attr.colorPrimary))));
    }

    public final boolean isMicPermissionPermanentlyDenied() {
        // Before the first request and after a permanent denial, the rationale check returns false
        // in both cases; the micPermissionAsked flag tells them apart, so a microphone that was
        // never requested is not reported as denied.
        return !hasMicPermission() &&
                getAppPreferences().getBoolean("micPermissionAsked", false) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
    }

    public final boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /** Shows the label of the saved dictation mode. */
    public final void updateModeLabel() {
        ActivityDownloadBinding onto = binding;
        if (onto == null) return;
        String mode = AppUtils.readDictationMode(getAppPreferences());
        // An unknown mode reads as the keyboard mode's label.
        int modeRes = switch (mode) {
            case "auto" -> 2131886583;
            case "tap" -> 2131886585;
            default -> 2131886584;
        };
        onto.modeReadout.setText(modeRes);
    }

    /** Refreshes the model step: download progress, last status with its fallback button, and Next's label. */
    public final void updateDownloadView() {
        ActivityDownloadBinding onto = binding;
        if (onto == null) return;

        // Only the model step's views are touched, so other steps can call this freely.
        if (wizardStep != 2) return;

        if (downloading) {
            onto.textDownloadStatus.setVisibility(View.VISIBLE);
            // The bar is reset to indeterminate only when it was hidden, so a refresh does not
            // throw a running determinate bar back to indeterminate.
            if (onto.progressDownload.getVisibility() != View.VISIBLE) {
                onto.progressDownload.setVisibility(View.VISIBLE);
                onto.progressDownload.setIndeterminate(true);
                onto.textDownloadStatus.setText(2131886170);
            }
            onto.btnRetryDownload.setVisibility(View.GONE);
            onto.btnCancelDownload.setVisibility(View.VISIBLE);
            // Next shows the bar's current percent, e.g. 40 at 40%, and stays disabled until the
            // download stops.
            onto.btnNext.setText(
                    getString(2131886515,
                            onto.progressDownload.getProgress()));
            onto.btnNext.setEnabled(false);
            return;
        }

        onto.btnCancelDownload.setVisibility(View.GONE);
        // A usable installed model makes any paused or failed status stale, so it is dropped here.
        if (findAvailableModel() != null) {
            pendingState = null;
        }

        // The pair holds two resource ids, the message first and the button label second, set by
        // onModelStateChanged or by a refused startDownload.
        if (pendingState != null) {
            int message = ((Number) pendingState.getFirst()).intValue();
            int buttonText = ((Number) pendingState.getSecond()).intValue();
            ModelInfo shown = findAvailableModel();
            showModelDetails(shown != null ? shown : recommendedModel);
            onto.textDownloadStatus.setVisibility(View.VISIBLE);
            onto.textDownloadStatus.setText(message);
            onto.progressDownload.setVisibility(View.GONE);
            onto.btnRetryDownload.setText(buttonText);
            onto.btnRetryDownload.setVisibility(View.VISIBLE);
            onto.btnNext.setText(getString(2131886493));
            return;
        }

        onto.btnRetryDownload.setVisibility(View.GONE);
        ModelInfo available = findAvailableModel();
        showModelDetails(available != null ? available : recommendedModel);
        // The status line shows only when an installed model exists; otherwise the step shows just
        // the model details.
        onto.textDownloadStatus.setVisibility(
                available != null ? View.VISIBLE : View.GONE);
        onto.textDownloadStatus.setText(getString(2131886494));
        onto.progressDownload.setVisibility(View.GONE);
        onto.btnRetryDownload.setVisibility(View.GONE);
        onto.btnNext.setText(getString(available != null
                ? (onboardingDone ? 2131886479 : 2131886498)
                : 2131886493));
    }

    /** On the overlay step, marks the overlay button done once the overlay bubble is on. */
    public final void updateOverlayButton() {
        final ActivityDownloadBinding onto = binding;
        if (onto == null || wizardStep != 4) return;

        // The accessibility service and the overlayBubble preference must both be on; either one
        // alone leaves the button open.
        boolean permissionGiven = OverlayGuard.isAccessibilityServiceEnabled(this) &&
                getAppPreferences().getBoolean("overlayBubble", false);

        styleButton(onto.btnOverlay, permissionGiven,
                2131886500);
    }

    /** Refreshes the permissions checklist, the denied-mic note and the list of missing grants. */
    public final void updateChecklist() {
        ActivityDownloadBinding ui = binding;
        if (ui == null) return;
        boolean micDenied = isMicPermissionPermanentlyDenied();
        styleButton(ui.btnChecklistMicrophone, hasMicPermission(),
                micDenied ? 2131886499 : 2131886482);
        styleButton(ui.btnChecklistAccessibility, AppUtils.isAccessibilityGranted(this), 2131886481);
        ComponentName autostart = AppUtils.findAutostartComponent(this);
        boolean hasAutostart = autostart != null;
        ui.cardChecklistAutostart.setVisibility(hasAutostart ? View.VISIBLE : View.GONE);
        if (hasAutostart) {
            MaterialButton autostartButton = ui.btnChecklistAutostart;
            // Autostart counts as done once its page was visited, which the autostartVisited
            // preference records.
            styleButton(autostartButton,
                    getAppPreferences().getBoolean("autostartVisited", false), 2131886482);
            // The autostart page can be opened again after a visit.
            autostartButton.setClickable(true);
            autostartButton.setFocusable(true);
        }
        View deniedNote = ui.textMicDenied;
        boolean wasShown = deniedNote.getVisibility() == View.VISIBLE;
        deniedNote.setVisibility(micDenied ? View.VISIBLE : View.GONE);
        // Announced only on the change from hidden to shown, so repeated refreshes do not repeat
        // it.
        if (micDenied && !wasShown) {
            deniedNote.announceForAccessibility(getString(2131886490));
        }
        ui.btnNext.setEnabled(isNextEnabled());
        // Each missing grant adds one line and filterNotNull drops the granted ones, so with both
        // granted the list and the joined text are empty.
        List missing = ArraysKt.filterNotNull(new String[]{
                hasMicPermission() ? null : getString(2131886497),
                AppUtils.isAccessibilityGranted(this) ? null : getString(2131886496)});
        String missingText = String.join("\n", missing);
        TextView missingView = ui.textMissingPermissions;
        CharSequence current = missingView.getText();
        // The text is replaced only when it differs, which skips a redundant update on each
        // refresh.
        if (!Objects.equals(current != null ? current.toString() : null, missingText)) {
            missingView.setText(missingText);
        }
        // Shown only on the permissions step, and only when something is missing.
        missingView.setVisibility(wizardStep != 1 || missing.isEmpty() ? View.GONE : View.VISIBLE);
        // Called last, so the highlight matches the grant state just drawn.
        updateActionButton();
    }

    /** Hides the test-keyboard button and switches the status text once the keyboard service runs. */
    public final void updateKeyboardState() {
        ActivityDownloadBinding ui = binding;
        if (ui == null) return;
        boolean running = WhisperInputMethodService.isServiceActive;
        // Once the service runs, the test button is hidden, and updateActionButton then drops the
        // highlight on this step.
        ui.btnTestKeyboard.setVisibility(running ? View.GONE : View.VISIBLE);
        ui.textKeyboardStatus.setText(running ? 2131886507 : 2131886506);
        updateActionButton();
    }

    /** Shows name, size, recommendation label and tags of the given model. */
    public final void showModelDetails(ModelInfo model) {
        ActivityDownloadBinding ui = binding;
        if (ui == null) return;
        // Needs recommendedModel to be set; a model counts as recommended when its name equals
        // that model's name.
        String recommendedId = recommendedModel.name;
        boolean isRecommended = Objects.equals(model.name, recommendedId);
        ui.textModelName.setText(model.resolveTitle(this));
        String size = Formatter.formatShortFileSize(this, model.sizeBytes);
        ui.textModelSize.setText(size);
        ui.textModelLabel.setText(isRecommended ? 2131886575 : 2131886129);
        TextView reason = ui.textModelReason;
        reason.setVisibility(isRecommended ? View.VISIBLE : View.GONE);
        if (isRecommended) {
            reason.setText(getString(recommendedLabelRes));
        }
        TextView tags = ui.textModelTags;
        int accent = MaterialColors.getColor(tags.getContext(),
                2130969664, MaterialColors.getColor(tags, R.attr.colorPrimary));
        int tier = model.speedTier;
        // Speed tiers 0 and 1 share the first label, tier 2 has its own, and any higher tier uses
        // the third.
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(tier <= 1 ? 2131886167
                : tier == 2 ? 2131886168 : 2131886169));
        builder.append("  ");
        int muted = MaterialColors.getColor(this, 2130969209, -7829368);
        // Tag badges follow after two spaces, drawn in the accent and muted colors.
        ModelBadges.appendBadges(this, builder, model.tags, accent, muted);
        tags.setText(builder);
    }

    // -------------------------------------------------------------------
    // DownloadListener — drive the UI from the manager's callbacks
    // -------------------------------------------------------------------

    @Override
    public final void onDownloadProgress(String modelId, long bytesDownloaded,
                                         long totalBytes, long bytesPerSec) {
        // Events for other models are ignored; only the recommended model drives this wizard.
        if (!modelId.equals(recommendedModel.name)) {
            return;
        }
        ActivityDownloadBinding onto = binding;
        if (onto == null) {
            return;
        }

        // Any progress event marks the download as active, even one that arrives without a known
        // total.
        downloading = true;
        onto.btnCancelDownload.setVisibility(View.VISIBLE);

        // A non-positive total leaves the bar and text unchanged, which also avoids dividing by
        // zero.
        if (totalBytes > 0) {
            LinearProgressIndicator progress = onto.progressDownload;
            progress.setIndeterminate(false);
            // Computed in long arithmetic before the cast, e.g. 52,428,800 of 209,715,200 bytes
            // gives 25.
            int pct = (int) (100 * bytesDownloaded / totalBytes);
            progress.setProgress(pct);
            // Dividing by 1,048,576 turns bytes into MiB, e.g. 209,715,200 bytes becomes 200.0.
            float downloadedMb = bytesDownloaded / 1.048576E06F;
            float totalMb = totalBytes / 1.048576E06F;
            float speedMb = bytesPerSec / 1.048576E06F;
            onto.textDownloadStatus.setText(getString(2131886160,
                    downloadedMb, totalMb, speedMb));
            if (binding != null) {
                // Announce each quarter of the download once.
                int quarter = pct / 25;
                if (quarter != 0 && quarter > lastProgressStep) {
                    lastProgressStep = quarter;
                    String line = getString(2131886515, pct);
                    announceProgress(line);
                }
            }
        }
    }

    @Override
    public final void onDownloadComplete(String modelId) {
        // Unlike the progress callback, this does not check the binding itself; showWizardStep and
        // updateDownloadView do.
        if (!modelId.equals(recommendedModel.name)) return;
        downloading = false;
        pendingState = null;
        // The downloaded model becomes the selected one; a refusal is only logged.
        if (!modelManager.selectModel(modelId)) {
            Log.w("DownloadActivity",
                    "selection refused for ".concat(modelId));
        }
        // During first-time onboarding the wizard then moves on to the keyboard step.
        if (wizardStep == 2 && !onboardingDone) {
            // Moving to step 3 redraws every view; otherwise only the model and overlay views are
            // refreshed and a returning user stays on the current step.
            showWizardStep(3);
        } else {
            updateDownloadView();
            updateOverlayButton();
        }
    }

    @Override
    public final void onModelStateChanged(String modelId, String state) {
        if (!modelId.equals(recommendedModel.name)) return;
        ActivityDownloadBinding onto = binding;
        if (onto == null) return;
        // Any state change ends the active download, so the bar and Cancel are hidden and Next is
        // re-evaluated.
        downloading = false;
        onto.progressDownload.setVisibility(View.GONE);
        onto.btnCancelDownload.setVisibility(View.GONE);
        onto.btnNext.setEnabled(isNextEnabled());

        // A cancel clears any stored status and returns the step to its idle view.
        if ("cancelled".equals(state)) {
            pendingState = null;
            updateDownloadView();
            return;
        }

        TextView status = onto.textDownloadStatus;
        status.setVisibility(View.VISIBLE);
        MaterialButton retry = onto.btnRetryDownload;
        if ("paused".equals(state)) {
            // The pair is stored so that later refreshes of the model step redraw the same message
            // and button.
            Integer messageRes = 2131886473;
            Integer buttonRes = 2131886474;
            pendingState = new Pair<>(messageRes, buttonRes);
            status.setText(2131886473);
            retry.setText(2131886474);
            retry.setVisibility(View.VISIBLE);
            // Each state installs its own listener on the retry button, replacing the one
            // setupWizard attached.
            retry.setOnClickListener(new DownloadClickListener(this, 4));
            String text = getString(2131886473);
            announceProgress(text);
            updateDownloadView();
            return;
        }
        if ("no_space".equals(state)) {
            Integer messageRes = 2131886217;
            Integer buttonRes = 2131886474;
            pendingState = new Pair<>(messageRes, buttonRes);
            status.setText(2131886217);
            retry.setText(2131886474);
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new DownloadClickListener(this, 5));
            String text = getString(2131886217);
            announceProgress(text);
            updateDownloadView();
            return;
        }
        // Any state not handled above ends up here: wifi_required selects one message and button
        // pair, every other state the second pair, and the listener is told which case applies.
        boolean needWifi = "wifi_required".equals(state);
        Integer messageRes = needWifi ? 2131886476 : 2131886471;
        Integer buttonRes = needWifi ? 2131886472 : 2131886475;
        pendingState = new Pair<>(messageRes, buttonRes);
        status.setText(needWifi ? 2131886476 : 2131886471);
        retry.setText(needWifi ? 2131886472 : 2131886475);
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new WifiSourceClickListener(needWifi, this));
        // Reads back the text just set, so the announcement matches the status on screen.
        CharSequence text = status.getText();
        announceProgress(text);
        updateDownloadView();
    }

    /** Speaks a download status, only while the model step is shown. */
    public final void announceProgress(CharSequence text) {
        ActivityDownloadBinding onto = binding;
        if (onto == null) return;
        // Announcements on other steps are dropped, so download events arriving in the background
        // stay silent.
        if (wizardStep != 2) {
            return;
        }
        onto.textDownloadStatus.announceForAccessibility(text);
    }

    /** Starts downloading the recommended model; a refused start shows the paused status. */
    public final void startDownload() {
        ActivityDownloadBinding onto = binding;
        if (onto == null) return;
        downloading = true;
        // Reset so that every quarter is announced again for this attempt.
        lastProgressStep = -1;
        pendingState = null;
        onto.btnNext.setEnabled(false);
        onto.textDownloadStatus.setVisibility(View.VISIBLE);
        onto.btnRetryDownload.setVisibility(View.GONE);
        onto.btnCancelDownload.setVisibility(View.VISIBLE);
        onto.progressDownload.setVisibility(View.VISIBLE);
        onto.progressDownload.setIndeterminate(true);
        onto.textDownloadStatus.setText(getString(2131886170));
        // When the manager returns false, the optimistic state is undone and the step shows the
        // same message and button as a paused download.
        if (!modelManager.download(recommendedModel)) {
            downloading = false;
            Integer messageRes = 2131886473;
            Integer buttonRes = 2131886474;
            pendingState = new Pair<>(messageRes, buttonRes);
            updateDownloadView();
        }
    }

    /** Next is locked while downloading, and on the permissions step until both grants are given. */
    public final boolean isNextEnabled() {
        if (!downloading) {
            int step = wizardStep;
            // For example, on step 1 with the microphone granted but accessibility off, Next stays
            // disabled; on any other step it is enabled whenever no download is running.
            if (step != 1 || hasMicPermission() && AppUtils.isAccessibilityGranted(this)) {
                return true;
            }
        }
        return false;
    }
}
