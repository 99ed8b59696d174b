/*
 * Keeps a microphone bubble and a signal ring as accessibility overlay windows while an editable,
 * visible, non-password field has input focus, and runs one dictation session at a time from them.
 * Every accessibility event goes through refreshOverlay, which builds, places or removes the
 * windows. startDictation captures the focused node, takes a count in AudioFactory's active
 * counter, and either builds an engine at once or loads the model on a background thread;
 * beginSession later hands the engine the buffered audio. When recording ends, endSession or the
 * engine's report leads to commitTranscript, which pastes or sets the text, adds history and
 * counts trial uses. resetState then releases the engine, the counter and the node.
 */
package com.quadalor.overlay;

import app.dictation.DictationHelper;
import app.dictation.overlay.BackgroundTask;
import overlay.DragListener;
import overlay.IdleRunnable;
import overlay.OverlayAction;
import overlay.OverlayButtonHolder;
import app.dictation.overlay.OverlayCallback;
import app.dictation.overlay.OverlayTask;

import app.language.AppUtils;
import app.language.LanguageEntry;

import app.listeners.ClickHandler;
import app.listeners.HistoryRepository;
import listeners.MessageRunnable;

import app.model.ModelDownloadManager;
import app.model.ModelInfo;
import app.model.ModelRegistry;
import app.model.TaskRunnable;

import app.util.UiHelper;

import speech.recorder.AudioFactory;
import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;
import speech.recorder.TextSplitter;

import app.ui.SpeechState;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;
import com.google.android.material.color.MaterialColors;
import androidx.appcompat.view.ContextThemeWrapper;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadalor.ProActivity;
import com.quadalor.R;
import com.quadalor.SettingsActivity;
import com.quadalor.ui.LivingSignalView;

import java.io.File;
import java.util.ArrayList;

/**
 * A draggable floating microphone bubble shown over other apps while a text field has input focus.
 * Tapping it records with the on-device engine; the transcript is inserted into the focused field by
 * putting it on the clipboard and pasting, falling back to setting the field's text directly.
 */
public class DictationOverlayService extends AccessibilityService {
	/** The live instance while the service is connected. */
	public static DictationOverlayService instance;

	/** While true the bubble is not shown. */
	public static volatile boolean overlayVisible;

	/**
	 * All delayed UI work (dimming, reshow, idle timeout, result hold, clipboard restore,
	 * messages) is posted here, so removeCallbacks can cancel it and onDestroy can clear it all at
	 * once.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned in beginSession and cleared in resetState, both under the pendingAudio lock; null
	 * means no engine yet, which startDictation shows as the processing state.
	 */
	public volatile AudioStream engine;

	/** Audio that arrives before the engine exists; replayed into it as soon as it does. */
	public final ArrayList<byte[]> pendingAudio = new ArrayList<>();
	/**
	 * Reset together with pendingAudio, under the same lock, at session start and in resetState.
	 */
	public boolean audioOverflowed;

	public WindowManager windowManager;
	public ImageView bubbleView;
	public LivingSignalView signalView;
	public WindowManager.LayoutParams bubbleParams;
	public WindowManager.LayoutParams signalParams;
	/**
	 * Node owned by this service from findFocus; it is recycled only through recycleFocusNode and
	 * must be refreshed before use, since the field can change or vanish.
	 */
	public AccessibilityNodeInfo focusedNode;
	public SharedPreferences prefs;

	/**
	 * Created on first dictation and reused; its listeners and settings are replaced at each
	 * start.
	 */
	public AudioRecorder recognizer;

	public OverlayButtonHolder activeTile;

	/**
	 * Last position moveBubble applied; MIN_VALUE means none yet, so the first move after a new
	 * bubble always reaches the window manager.
	 */
	public int lastX = Integer.MIN_VALUE;
	public int lastY = Integer.MIN_VALUE;
	public boolean hidden;
	/**
	 * Elapsed-realtime clock at session start, unaffected by wall-clock changes.
	 */
	public long startTime;
	public volatile long audioDurationMs;

	/** True while a dictation session runs, from its start until commit, cancel or error. */
	public volatile boolean listening;
	/** Set when loading the model failed; an empty result then reports the missing model file instead of
	 *  "nothing heard". */
	public volatile boolean lastFailed;
	/** Set once the user asked to stop; the bubble then shows the stop icon. */
	public volatile boolean stopArmed;
	/** Whether this service currently holds a count in {@link AudioFactory}'s active counter. */
	public boolean loaderHeld;
	/**
	 * Set when commitTranscript shows the result or error state; while true refreshOverlay keeps
	 * the bubble even with no text field focused.
	 */
	public volatile boolean resultShowing;
	/**
	 * Set by endSession once input is finished; commitTranscript runs only when it is set and
	 * clears it first, so a repeated commit inserts the text once.
	 */
	public volatile boolean transcriptReady;
	/**
	 * Stored with the history entry; empty until the session reports a language.
	 */
	public volatile String detectedLanguage = "";
	/** Text collected for the current utterance. Cleared per utterance. */
	public final StringBuilder transcript = new StringBuilder();
	public String modelName;
	/** Restores the user's clipboard after {@link #commitTranscript}'s paste. */
	public Runnable clipboardRestore;

	/**
	 * Chip windows; removeChips removes every view, clears the list and drops activeTile.
	 */
	public final ArrayList<OverlayButtonHolder> chips = new ArrayList<>();
	public TextView hintView;
	public WindowManager.LayoutParams hintParams;

	/**
	 * Percent opacity while live; 100 gives alpha 1.0 through LIVE_ALPHA / 100F.
	 */
	private static final int LIVE_ALPHA = 100;
	/**
	 * How long the result or error state stays before resultHideRunnable is run.
	 */
	private static final long RESULT_HOLD_MS = 1400L;
	/**
	 * scheduleDim posts this 6 s after dimming; it is cancelled when listening starts and when the
	 * overlays are removed.
	 */
	public final OverlayTask dimRunnable = new OverlayTask(this, 1);
	/**
	 * Posted 700 ms after a configuration change that removed chips while hidden.
	 */
	public final OverlayTask reshowRunnable = new OverlayTask(this, 2);

	/**
	 * Posted 20 s after stopListening; idleTicks is reset to 0 each time it is re-armed.
	 */
	public final IdleRunnable idleTimeout = new IdleRunnable(0, this);
	public int idleTicks;
	public final OverlayTask resultHideRunnable = new OverlayTask(this, 3);

	/**
	 * Null-safe; password fields are excluded, so the bubble is never offered for them.
	 */
	public static boolean isTextInput(AccessibilityNodeInfo node) {
		return node != null && node.isEditable() && node.isVisibleToUser() && !node.isPassword();
	}

	/**
	 * From API 30 the current window's bounds are used; before that the display's real size, which
	 * includes system bars, at origin 0,0. A new Rect is returned each time, so callers may modify
	 * it.
	 */
	public final Rect getScreenBounds() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return new Rect(windowManager.getCurrentWindowMetrics().getBounds());
		Point p = new Point();
		windowManager.getDefaultDisplay().getRealSize(p);
		return new Rect(0, 0, p.x, p.y);
	}

	/** System gestures and bars the overlay must not overlap; before API 30 a fixed 28 dp margin is used. */
	public final Rect getSystemInsets() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// The union of gesture, status-bar and navigation-bar insets, so every side takes the
			// largest of the three.
			Insets i = windowManager.getCurrentWindowMetrics().getWindowInsets().getInsets(
					WindowInsets.Type.systemGestures() | WindowInsets.Type.statusBars()
							| WindowInsets.Type.navigationBars());
			return new Rect(i.left, i.top, i.right, i.bottom);
		}
		// For example density 2.625 gives 73.5, rounded to 74 px on every side.
		int m = Math.round(getResources().getDisplayMetrics().density * 28.0F);
		return new Rect(m, m, m, m);
	}

	/**
	 * Cancel chips take the theme's error color, others the first theme color; an active chip is
	 * tinted with that color and scaled to 1.15, an inactive one uses onSurface at normal scale.
	 * Both theme lookups fall back to grey.
	 */
	public final void tintChip(OverlayButtonHolder t, boolean active) {
		ContextThemeWrapper ui = AppUtils.createThemedContext(this);
		boolean cancel = t.action == OverlayAction.CANCEL;
		int fill = cancel
				? MaterialColors.getColor(ui, com.google.android.material.R.attr.colorError, 0xFF888888)
				: AppUtils.themeColors(this)[0];
		int ink = active ? fill : MaterialColors.getColor(ui, com.google.android.material.R.attr.colorOnSurface, 0xFF888888);
		View v = t.view;
		v.setBackgroundTintList(ColorStateList.valueOf(ink));
		v.setScaleX(active ? 1.15F : 1.0F);
		v.setScaleY(active ? 1.15F : 1.0F);
	}

	public final void alignSignalRing() {
		if (signalParams == null) return;
		// Centres the ring on the bubble: with a 96 px ring and a 64 px bubble the ring sits 16 px
		// up and left of it.
		signalParams.x = bubbleParams.x - (getRingSize() - getBubbleSize()) / 2;
		signalParams.y = bubbleParams.y - (getRingSize() - getBubbleSize()) / 2;
	}

	public final void setOverlayAlpha(float alpha) {
		if (bubbleView != null) bubbleView.setAlpha(alpha);
		if (signalView != null) signalView.setAlpha(alpha);
	}

	public final void setBubbleDescription(int resId) {
		if (bubbleView == null) return;
		String text = getString(resId);
		bubbleView.setContentDescription(text);
		// Keeps the click action's spoken label equal to the content description, so screen
		// readers announce the current verb.
		ViewCompat.replaceAccessibilityAction(bubbleView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, text, null);
	}

	/** Moves the bubble to {@code y}; true if it then clears both the field and the keyboard. */
	public final boolean canPlaceAt(int y, Rect field) {
		int size = getBubbleSize();
		// Writes the candidate into bubbleParams directly; the position stays changed even when
		// false is returned, so callers must restore it.
		bubbleParams.y = y;
		// Clamping can move the candidate, so the overlap test uses the clamped rectangle.
		clampOverlayPosition();
		Rect bubble = new Rect(bubbleParams.x, bubbleParams.y, bubbleParams.x + size, bubbleParams.y + size);
		if (Rect.intersects(bubble, field)) return false;
		// Before API 30 the keyboard is not checked; only the field overlap decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			android.graphics.Insets ime = windowManager.getCurrentWindowMetrics().getWindowInsets().getInsets(WindowInsets.Type.ime());
			if (ime.bottom > 0) {
				Rect screen = getScreenBounds();
				// The keyboard is taken as a full-width strip of height ime.bottom at the screen's
				// bottom.
				Rect keyboard = new Rect(0, screen.height() - ime.bottom, screen.width(), screen.height());
				return !Rect.intersects(bubble, keyboard);
			}
		}
		return true;
	}

	/** Signal ring diameter, scaled to the current bubble size. */
	public final int getRingSize() {
		android.content.res.Resources r = getResources();
		int base = r.getDimensionPixelSize(R.dimen.overlay_bubble_size);
		// Float division before scaling avoids integer truncation; if the signal dimension is 1.5
		// times the bubble dimension, a 60 px bubble gets a 90 px ring.
		return Math.round((float) r.getDimensionPixelSize(R.dimen.overlay_signal_size) / base * getBubbleSize());
	}

	public final void showListening() {
		if (signalView == null) return;
		// Cancels a pending dim so the bubble stays fully opaque while listening.
		mainHandler.removeCallbacks(dimRunnable);
		signalView.setStill(false);
		signalView.setSignalState(SpeechState.LISTENING);
		setOverlayAlpha(LIVE_ALPHA / 100F);
	}

	public final void showReady() {
		if (signalView == null) return;
		signalView.setSignalState(SpeechState.READY);
		signalView.setStill(true);
		scheduleDim();
	}

	public final void scheduleDim() {
		mainHandler.removeCallbacks(dimRunnable);
		// Dims to 0.45 at once unless a session runs, then re-arms the 6 s dim task; removing it
		// first keeps only one pending.
		if (bubbleView != null && !listening) setOverlayAlpha(0.45F);
		mainHandler.postDelayed(dimRunnable, 6000L);
	}

	public final int getBubbleSize() {
		// A saved size is used only between 40 and 96 dp; 0 (unset or no prefs) and out-of-range
		// values fall back to the resource size. For example 60 dp at density 3 gives 180 px.
		int dp = prefs == null ? 0 : prefs.getInt("overlayBubbleSize", 0);
		if (dp < 40 || dp > 96) return getResources().getDimensionPixelSize(R.dimen.overlay_bubble_size);
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	public final void moveBubble(int x, int y) {
		if (bubbleView == null) return;
		// Skips redundant layout calls; since lastX/lastY change only after success, a failed move
		// is retried next time.
		if (lastX == x && lastY == y) return;
		bubbleParams.x = x;
		bubbleParams.y = y;
		alignSignalRing();
		// updateViewLayout throws when the view is not attached; the error is swallowed and the
		// cached position left unchanged.
		try {
			windowManager.updateViewLayout(bubbleView, bubbleParams);
			if (signalView != null) windowManager.updateViewLayout(signalView, signalParams);
			lastX = x;
			lastY = y;
		} catch (Exception ignored) {
		}
	}

	public final void clampOverlayPosition() {
		int s = getBubbleSize();
		Rect screen = getScreenBounds();
		Rect protect = getSystemInsets();
		// x is kept between the left inset and width − size − right inset: width 1080, size 168,
		// right inset 63 gives at most 849. If the screen is too narrow, Math.max wins and the
		// left inset is used.
		bubbleParams.x = Math.max(protect.left, Math.min(bubbleParams.x, screen.width() - s - protect.right));
		bubbleParams.y = Math.max(protect.top, Math.min(bubbleParams.y, screen.height() - s - protect.bottom));
		alignSignalRing();
	}

	public final void loadOverlayPosition() {
		int orientation = getResources().getConfiguration().orientation;

		int screenWidth = getScreenBounds().width();
		int screenHeight = getScreenBounds().height();

		Rect screen = getScreenBounds();
		// Landscape and portrait keep separate keys; the defaults are the right edge (pulled in by
		// clamping) and half the screen height.
		bubbleParams.x = prefs.getInt(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "overlayXLand" : "overlayX", (screen.width()));
		bubbleParams.y = prefs.getInt(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "overlayYLand" : "overlayY", (screen.height() / 2));
		clampOverlayPosition();
	}

	public final void savePosition() {
		SharedPreferences.Editor edit = prefs.edit();
		// Written under the key for the current orientation, so a rotation does not overwrite the
		// other orientation's spot.
		edit.putInt(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "overlayXLand" : "overlayX", bubbleParams.x);
		edit.putInt(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "overlayYLand" : "overlayY", bubbleParams.y);
		edit.apply();
	}

	public final boolean isHoldMode() {
		return "hold".equals(AppUtils.readDictationMode(prefs));
	}

	public final void startDictation() {
		// A second start during a session is ignored.
		if (listening) return;
		// Checked before anything is acquired, so this early return has nothing to release.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			showMessage(R.string.overlay_error_mic);
			return;
		}

		// The previous node is recycled before findFocus replaces the reference.
		recycleFocusNode();
		focusedNode = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
		if (!isTextInput(focusedNode)) {
			recycleFocusNode();
			showMessage(R.string.overlay_error_no_field);
			return;
		}
		transcript.setLength(0);
		detectedLanguage = "";
		lastFailed = false;
		// Takes at most one count per session; resetState, onDestroy and the two failure paths
		// below give it back, and the loaderHeld flag keeps the count from being returned twice.
		if (!loaderHeld) {
			loaderHeld = true;
			synchronized (AudioFactory.class) {
				AudioFactory.activeCount++;
			}
		}
		startTime = SystemClock.elapsedRealtime();
		// Cleared under the lock beginSession also holds.
		synchronized (pendingAudio) {
			pendingAudio.clear();
			audioOverflowed = false;
		}
		listening = true;
		ModelDownloadManager manager = ModelDownloadManager.getInstance(this);
		ModelInfo model = manager.findSelectedModel();
		// No model selected: every piece taken so far (flag, counter, node) is undone before
		// returning.
		if (model == null) {
			showMessage(R.string.overlay_no_model);
			listening = false;
			if (loaderHeld) {
				loaderHeld = false;
				synchronized (AudioFactory.class) {
					int count = AudioFactory.activeCount;
					if (count > 0) AudioFactory.activeCount = count - 1;
				}
			}
			recycleFocusNode();
			return;
		}
		File modelsDir = getExternalFilesDir(null);
		File modelFile = new File(modelsDir, model.path);
		// A companion vocabulary file is passed only for models with channels equal to 1.
		File companionFile = model.channels == 1 ? new File(modelsDir, ModelRegistry.vocabFileName(model)) : null;

		// When the model is not ready it is loaded on a named background thread; engine stays null
		// for now, so the state below shows loading.
		if (!AudioFactory.isModelReady(modelFile)) {
			new Thread(new BackgroundTask(this, modelFile, companionFile, model, 0),
					"overlay-model-load").start();
		} else {
			// Language detection is requested unless the model is English-only.
			AudioStream stream = AudioFactory.createEngine(this, modelFile, companionFile, !model.englishOnly);
			if (stream == null) {
				showMessage(R.string.overlay_error_missing_file);
				listening = false;
				if (loaderHeld) {
					loaderHeld = false;
					synchronized (AudioFactory.class) {
						int count = AudioFactory.activeCount;
						if (count > 0) AudioFactory.activeCount = count - 1;
					}
				}
				recycleFocusNode();
				return;
			}
			beginSession(stream, model.name);
		}

		// Cleared after beginSession so a new session never starts with a commit pending.
		transcriptReady = false;
		setBubbleDescription(R.string.overlay_bubble_stop);
		showListening();
		if (engine == null) {
			if (signalView != null) signalView.setSignalState(SpeechState.PROCESSING);
			showMessage(R.string.overlay_loading);
		}
		AppUtils.vibrate(bubbleView, HapticFeedbackConstants.GESTURE_START, new long[]{0, 45});

		if (recognizer == null) recognizer = new AudioRecorder(this);
		recognizer.levelListener = new OverlayCallback(this, 4);
		recognizer.audioSink = new OverlayCallback(this, 5);
		// Hold mode sets deferFocus; auto mode sets maxSilence to 0.80, every other mode to 0.
		recognizer.deferFocus = isHoldMode();
		recognizer.maxSilence = "auto".equals(AppUtils.readDictationMode(prefs)) ? 0.80F : 0F;
		recognizer.statusListener = new OverlayCallback(this, 0);
		// Started only after all listeners and settings are in place.
		recognizer.start();
	}

	/** Stops capturing and starts the 20 s timeout while the transcript is finished. */
	public final void stopListening() {
		if (listening && recognizer != null) {
			AppUtils.vibrate(bubbleView, HapticFeedbackConstants.GESTURE_END, new long[]{0, 20, 70, 20});
			// Recording is stopped only if it is still running, so an automatic stop is not
			// repeated.
			if (recognizer.recording.get()) {
				recognizer.stopRecording();
			}
			// Removing before posting leaves a single timeout pending.
			mainHandler.removeCallbacks(idleTimeout);
			idleTicks = 0;
			mainHandler.postDelayed(idleTimeout, 20000L);
		}
	}

	/**
	 * The recording ended: the engine gets no more input, and the transcript is committed at once when nothing is
	 * left to transcribe (else when the engine reports it is done).
	 */
	public final void endSession() {
		// The volatile field is read once, because resetState can null it in between.
		AudioStream stream = engine;
		if (!listening || stream == null) return;
		transcriptReady = true;
		stream.finishInput();
		if (!stream.isBusy()) commitTranscript();
	}

	/** Hands a ready engine the target app, the buffered audio, the mode and the language. */
	public final void beginSession(AudioStream stream, String model) {
		CharSequence pkg = focusedNode == null ? null : focusedNode.getPackageName();
		// No target package is passed when it is unknown, empty or this app itself.
		stream.targetPackage = pkg == null || pkg.length() == 0 || getPackageName().equals(pkg.toString()) ? null : pkg.toString();
		// Setting engine and draining the buffer under one lock keeps buffered chunks ahead of any
		// chunk a writer sends once engine is set, as long as writers take the same lock.
		synchronized (pendingAudio) {
			engine = stream;
			flushPendingAudio(stream);
		}
		modelName = model;
		// As on the main screen, only a model that can translate gets mode 1.
		stream.setMode(UiHelper.isTranslateEnabled(this) && ModelRegistry.find(model).canTranslate() ? 1 : 2);
		String savedCode = prefs.getString("language", "auto");
		// The saved code, default "auto", is turned into an index in the language list.
		stream.setLanguage(LanguageEntry.indexOfCode(LanguageEntry.getLanguages(), savedCode));
		stream.listener = new DictationHelper(4, this);
	}

	public final void cancelDictation() {
		if (!listening) return;
		AppUtils.vibrate(bubbleView, HapticFeedbackConstants.GESTURE_END, new long[]{0, 20, 70, 20});
		// stopRecognition shuts the engine down and resets state; the message is posted after.
		stopRecognition();
		showMessage(R.string.overlay_cancelled);
	}

	public final void commitTranscript() {
		if (!listening || !transcriptReady) return;
		// Cleared before any work, so a commit arriving from another path returns at the guard.
		transcriptReady = false;
		boolean injected = false;
		final String text;
		// Snapshot and clear under the transcript lock, so no appended text is lost or inserted
		// twice.
		synchronized (transcript) {
			text = transcript.toString();
			transcript.setLength(0);
		}
		AccessibilityNodeInfo target = focusedNode;
		if (!text.isEmpty() && target != null) {
			// refresh() false means the field no longer exists.
			if (!target.refresh()) {
				showMessage(R.string.overlay_error_no_field);
			} else {
				// Hint text is treated as empty so the hint is never merged with the dictation.
				CharSequence rawText = target.isShowingHintText() ? null : target.getText();
				String current = rawText == null ? "" : rawText.toString();
				int rawStart = target.getTextSelectionStart();
				int rawEnd = target.getTextSelectionEnd();
				int fieldLength = current == null ? 0 : current.length();
				// The selection is used only when both ends lie inside the text; otherwise the
				// caret goes to the end. Field "Hello" with selection −1,−1 gives start = end = 5.
				int start = rawStart >= 0 && rawEnd >= 0 && rawStart <= fieldLength && rawEnd <= fieldLength
						? rawStart : fieldLength;
				int end = rawStart >= 0 && rawEnd >= 0 && rawStart <= fieldLength && rawEnd <= fieldLength
						? rawEnd : fieldLength;
				// A backward selection (anchor after focus) is swapped so substring works.
				if (start > end) {
					int temp = start;
					start = end;
					end = temp;
				}
				String before = current.substring(0, start);
				String after = current.substring(end);
				String leading = TextSplitter.needsSpace(before, text) ? " " : "";
				String trailing = TextSplitter.needsSpace(text, after) ? " " : "";
				String value = before + leading + text + trailing + after;
				// Caret after the inserted text: before "Hello", leading " ", text "world" gives 5
				// + 1 + 5 = 11.
				int caret = before.length() + leading.length() + text.length();

				// Paste replaces the selection itself, so only the inserted part goes on the
				// clipboard; value is kept for the set-text fallback.
				String insertion = leading + text + trailing;
				ClipboardManager clipboard = getSystemService(ClipboardManager.class);
				boolean pasted = false;
				if (clipboard != null) {
					ClipData previous = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip() : null;
					try {
						clipboard.setPrimaryClip(ClipData.newPlainText(null, insertion));
						// The node is refreshed again right before pasting, as the clipboard
						// change can happen while the field moves on.
						target.refresh();
						pasted = target.performAction(AccessibilityNodeInfo.ACTION_PASTE);
					} finally {
						// Put the previous clip back once the paste has been handled.
						clipboardRestore = new TaskRunnable(this, previous, clipboard, 3);
						mainHandler.postDelayed(clipboardRestore, 400L);
					}
				}
				// Fallback: replaces the whole text with value, then collapses the selection to
				// the caret.
				if (!pasted) {
					Bundle args = new Bundle();
					args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
					injected = target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
					if (injected) {
						Bundle selected = new Bundle();
						selected.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, caret);
						selected.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, caret);
						target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selected);
					} else if (clipboardRestore != null) {
						mainHandler.removeCallbacks(clipboardRestore);
						clipboardRestore = null;
					}
				} else {
					injected = true;
				}
				if (!injected) showMessage(R.string.overlay_error_read_only);
			}
		}
		// An empty transcript after a failed model load reports the missing file rather than
		// "nothing heard".
		if (text.isEmpty()) showMessage(lastFailed ? R.string.overlay_error_missing_file : R.string.overlay_empty);

		// History is on by default and skipped only when the refreshed field is now a password
		// field; a null or vanished target still records it.
		if (!text.isEmpty() && prefs.getBoolean("historyEnabled", true)
				&& (target == null || !target.refresh() || !target.isPassword()))
			HistoryRepository.getInstance(this).add(text,
					detectedLanguage == null ? "" : detectedLanguage,
					modelName == null ? "" : modelName,
					audioDurationMs,
					null);
		// Reset first, then the result or error state below overrides the ready state resetState
		// set.
		resetState();
		SpeechState state = injected ? SpeechState.RESULT : SpeechState.ERROR;
		if (signalView != null) {
			// resultShowing keeps the bubble in place until resultHideRunnable runs.
			mainHandler.removeCallbacks(resultHideRunnable); resultShowing = true;
			signalView.setStill(false); signalView.setSignalState(state);
			setOverlayAlpha(LIVE_ALPHA / 100F);
			mainHandler.postDelayed(resultHideRunnable, RESULT_HOLD_MS);
		}
		if (injected) AppUtils.confirm(bubbleView);
		if (injected) { // a completed dictation is a use
			// Each inserted dictation counts one trial use for users without a purchase, capped at
			// 200.
			if (!UiHelper.hasPurchase(this)) {
				SharedPreferences p = AudioFactory.getPreferences(getApplicationContext());
				int used = p.getInt("overlayTrialUsed", 0);
				if (used < 200) p.edit().putInt("overlayTrialUsed", used + 1).apply();
			}
			// Once the trial has run out, say so a single time with a notification.
			Context app = getApplicationContext();
			if (!UiHelper.hasPurchase(app) && UiHelper.getTrialRemaining(app) <= 0) {
				SharedPreferences p = AudioFactory.getPreferences(app);
				// The flag is saved before posting, so the notice is attempted at most once even
				// if posting fails.
				if (!p.getBoolean("overlayTrialAnnounced", false)) {
					p.edit().putBoolean("overlayTrialAnnounced", true).apply();
					NotificationManager nm = app.getSystemService(NotificationManager.class);
					if (nm != null) {
						// The channel is created only when missing.
						if (nm.getNotificationChannel("pro_trial") == null) {
							NotificationChannel channel = new NotificationChannel(
									"pro_trial",
									app.getString(R.string.pro_trial_channel),
									NotificationManager.IMPORTANCE_DEFAULT);
							channel.setDescription(app.getString(R.string.pro_trial_channel_desc));
							nm.createNotificationChannel(channel);
						}
						// FLAG_IMMUTABLE is required for PendingIntents from Android 12;
						// FLAG_UPDATE_CURRENT refreshes an existing one.
						final PendingIntent open = PendingIntent.getActivity(app, 0,
								new Intent(app, ProActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						String body = app.getString(R.string.pro_trial_ended_notification_body);
						NotificationManagerCompat poster = NotificationManagerCompat.from(app);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "pro_trial");
						builder.setSmallIcon(R.drawable.ic_stat_whispher);
						builder.setContentTitle(app.getString(R.string.pro_trial_ended_notification_title));
						builder.setContentText(body);
						NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
						style.bigText(body);
						builder.setStyle(style);
						builder.setCategory("status");
						builder.setAutoCancel(true);
						builder.setContentIntent(open);
						// A fixed id, so a second post would replace rather than stack.
						poster.notify(9301, builder.build());
					}
				}
			}
		}
	}

	public final void stopRecognition() {
		if (recognizer != null && recognizer.recording.get()) {
			recognizer.stopRecording();
		}
		// The engine is shut down here; resetState then releases it and drops the reference.
		if (engine != null) engine.shutdown();
		synchronized (transcript) { transcript.setLength(0); }
		resetState();
	}

	public final void resetState() {
		listening = false;
		transcriptReady = false;
		// resetState may run more than once; the loaderHeld check stops a second decrement, and
		// the count never drops below 0.
		if (loaderHeld) {
			loaderHeld = false;
			synchronized (AudioFactory.class) {
				int count = AudioFactory.activeCount;
				if (count > 0) AudioFactory.activeCount = count - 1;
			}
		}
		stopArmed = false;
		mainHandler.removeCallbacks(reshowRunnable);
		mainHandler.removeCallbacks(idleTimeout);
		// While hidden the chips stay up.
		if (!hidden) removeChips();
		synchronized (pendingAudio) {
			pendingAudio.clear();
			audioOverflowed = false;
			// The session's engine is done: it is freed, so the next session starts with none.
			if (engine != null) engine.release();
			engine = null;
		}
		if (bubbleView != null) {
			bubbleView.setImageResource(R.drawable.ic_mic);
			setBubbleDescription(R.string.overlay_bubble_description);
		}
		showReady();
		recycleFocusNode();
		mainHandler.post(new OverlayTask(this, 5));
	}

	/**
	 * Recycling and nulling together stop a node from being recycled twice.
	 */
	public final void recycleFocusNode() {
		if (focusedNode != null) {
			focusedNode.recycle();
			focusedNode = null;
		}
	}

	/**
	 * Must be called with the pendingAudio lock held, as beginSession does; chunks are written in
	 * arrival order.
	 */
	public final void flushPendingAudio(AudioStream stream) {
		if (pendingAudio.isEmpty()) return;
		for (byte[] chunk : pendingAudio) stream.write(chunk);
		pendingAudio.clear();
	}

	public final void armStop() {
		// Only the first request per session changes the icon and gives feedback.
		if (!listening || stopArmed) return;
		stopArmed = true;
		if (bubbleView != null) {
			bubbleView.setImageResource(R.drawable.ic_mic_stop);
			setBubbleDescription(R.string.overlay_bubble_stop);
			AppUtils.confirm(bubbleView);
		}
	}

	public final void handleAction(OverlayAction action) {
		switch (action) {
			case STOP:
				armStop();
				// Stopping ends the capture; the transcript then follows as for a second tap.
				stopListening();
				break;
			case OPEN_SETTINGS:
				// Any session is cancelled before the settings screen opens; NEW_TASK is needed to
				// start an activity from a service.
				cancelDictation();
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case CANCEL:
				cancelDictation();
				break;
		}
	}

	@Override
	public final void onAccessibilityEvent(AccessibilityEvent event) {
		refreshOverlay();
	}

	/** Shows, places or removes the bubble depending on the settings, the session and the focused field. */
	public final void refreshOverlay() {
		// While hidden the overlay is neither shown, moved nor removed.
		if (hidden) return;
		boolean wanted = false;
		// The bubble needs the setting on, overlayVisible false and premium access.
		if (prefs != null && prefs.getBoolean("overlayBubble", false)
				&& !overlayVisible && UiHelper.isPremium(this)) {
			if (listening || resultShowing) {
				wanted = true;
			} else {
				// The node from findFocus is recycled here; only focusedNode is kept across calls.
				AccessibilityNodeInfo f = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
				if (f != null) {
					wanted = isTextInput(f);
					f.recycle();
				}
			}
		}
		// A size changed in settings removes the windows so they are rebuilt at the new size, but
		// never during a session.
		if (wanted && bubbleView != null && !listening && bubbleParams.width != getBubbleSize()) removeOverlays();
		if (wanted) {
			if (bubbleView == null) {
				ContextThemeWrapper ui = AppUtils.createThemedContext(this);
				int mic = getBubbleSize(), ring = getRingSize();
				signalView = new LivingSignalView(ui);
				int[] p = AppUtils.themeColors(this); signalView.setBaseColor(p[0]);
				bubbleView = new ImageView(ui);
				bubbleView.setImageResource(R.drawable.ic_mic);
				bubbleView.setImageTintList(ColorStateList.valueOf(
						MaterialColors.getColor(ui, com.google.android.material.R.attr.colorOnPrimary, 0xFF888888)));
				int pad = Math.round(mic * 0.27F);
				bubbleView.setPadding(pad, pad, pad, pad);
				setBubbleDescription(R.string.overlay_bubble_description);
				// The ring is not touchable, so touches pass through it to the bubble and apps
				// below.
				signalParams = new WindowManager.LayoutParams(ring, ring,
						WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
				signalParams.gravity = Gravity.TOP | Gravity.START; signalParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
				bubbleParams = new WindowManager.LayoutParams(mic, mic,
						WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
				bubbleParams.gravity = Gravity.TOP | Gravity.START;
				// Forces the first moveBubble on the new windows to apply.
				lastX = lastY = Integer.MIN_VALUE;
				// The loaded, clamped position is saved back at once, so a stored off-screen value
				// is corrected.
				loadOverlayPosition(); savePosition(); alignSignalRing();
				bubbleView.setOnClickListener(new ClickHandler(3, this));
				bubbleView.setOnTouchListener(new DragListener(this));
				ViewCompat.addAccessibilityAction(bubbleView, getString(R.string.overlay_stop_action),
						new OverlayCallback(this, 1));
				ViewCompat.addAccessibilityAction(bubbleView, getString(android.R.string.cancel),
						new OverlayCallback(this, 2));
				ViewCompat.addAccessibilityAction(bubbleView, getString(R.string.open_tab),
						new OverlayCallback(this, 3));
				showReady();
				// The ring is added first so the bubble is stacked above it; the ring hint is
				// shown once ever.
				try { windowManager.addView(signalView, signalParams); windowManager.addView(bubbleView, bubbleParams);
					if (prefs != null && !prefs.getBoolean("overlayRingHintShown", false)) {
						prefs.edit().putBoolean("overlayRingHintShown", true).apply();
						showMessage(R.string.overlay_ring_hint);
					}
				} catch (Exception e) { Log.e("DictationOverlay", "Overlay refused", e); removeOverlays(); }
			}
			// Repositioning only when idle, so the bubble does not jump while the user dictates.
			if (bubbleView != null && !hidden && !listening) { loadOverlayPosition(); AccessibilityNodeInfo focus = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
				Rect field = null;
				if (focus != null) {
					if (isTextInput(focus)) { field = new Rect(); focus.getBoundsInScreen(field); if (field.isEmpty()) field = null; }
					focus.recycle();
				}
				if (field != null) {
					int s = getBubbleSize();
					Rect bubble = new Rect(bubbleParams.x, bubbleParams.y,
							bubbleParams.x + s, bubbleParams.y + s);
					// An overlapped field moves the bubble above it with an 8 dp gap, else below;
					// field top 800, size 168, gap 21 gives y 611. If neither spot clears the
					// field and keyboard, the original y is restored.
					if (Rect.intersects(bubble, field)) {
						int original = bubbleParams.y, gap = Math.round(getResources().getDisplayMetrics().density * 8.0F);
						if (!canPlaceAt(field.top - s - gap, field) && !canPlaceAt(field.bottom + gap, field))
							bubbleParams.y = original;
					}
				}
				// Applies the final position; unchanged positions are skipped inside moveBubble.
				moveBubble(bubbleParams.x, bubbleParams.y); }
			if (!listening) scheduleDim();
		} else {
			removeChips();
			if (listening) mainHandler.post(new OverlayTask(this, 4));
			removeOverlays();
		}
	}

	/**
	 * Posted to the main thread, so it is callable from background threads.
	 */
	public final void showMessage(int message) { mainHandler.post(new MessageRunnable(message, 1, this)); }

	@Override
	public final void onInterrupt() {
		// Stops only an active session.
		if (listening) stopRecognition();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int ignoredSizeBucket = newConfig.orientation;
		if (bubbleView == null) return;
		// Chips are removed on a configuration change; while hidden the reshow task is scheduled
		// 700 ms later.
		if (!chips.isEmpty()) {
			removeChips();
			if (hidden) mainHandler.postDelayed(reshowRunnable, 700L);
		}
		// Loads the position for the new orientation, applies it and stores the clamped value.
		loadOverlayPosition(); moveBubble(bubbleParams.x, bubbleParams.y); savePosition();
	}

	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();
		// prefs and windowManager must be set before refreshOverlay, which uses both.
		instance = this;
		prefs = AudioFactory.getPreferences(this);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Context applicationContext = getApplicationContext();
		// Cancels any notification posted with no tag under id 9101.
		NotificationManagerCompat.from(applicationContext).cancel(null, 9101);
		refreshOverlay();
	}

	public final void removeChips() {
		// The hint view is removed even when there are no chips.
		if (hintView != null) {
			try { windowManager.removeView(hintView); } catch (Exception ignored) {}
			hintView = null;
		}
		if (chips.isEmpty()) return;
		for (OverlayButtonHolder t : chips) try { windowManager.removeView(t.view); } catch (Exception ignored) {}
		chips.clear();
		activeTile = null;
	}

	public final void removeOverlays() {
		// Pending tasks that touch the views are cancelled before the views are removed.
		mainHandler.removeCallbacks(dimRunnable);
		mainHandler.removeCallbacks(resultHideRunnable);
		mainHandler.removeCallbacks(reshowRunnable);
		removeChips();
		if (bubbleView != null) { try { windowManager.removeView(bubbleView); } catch (Exception ignored) {} bubbleView = null; }
		if (signalView != null) {
			try { windowManager.removeView(signalView); } catch (Exception ignored) {} signalView = null;
		}
	}

	@Override
	public final void onDestroy() {
		instance = null;
		listening = false;
		if (loaderHeld) {
			loaderHeld = false;
			synchronized (AudioFactory.class) {
				int count = AudioFactory.activeCount;
				if (count > 0) AudioFactory.activeCount = count - 1;
			}
		}
		if (recognizer != null) recognizer.shutdown();
		// A pending clipboard restore runs at once, before the handler's queue is cleared below.
		if (clipboardRestore != null) clipboardRestore.run();
		// Drops every remaining message and task, including the idle timeout and queued messages.
		mainHandler.removeCallbacksAndMessages(null);
		removeChips();
		removeOverlays();
		recycleFocusNode();
		super.onDestroy();
	}

}
