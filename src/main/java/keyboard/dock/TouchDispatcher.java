/*
 * Routes each touch to the behavior picked by touchMode and casts target to that kind's owner, so
 * a listener must be built with a matching pair or the cast fails on the first touch. Returning
 * true consumes the event and false lets the view's own handling run. The drag branch keeps its
 * state in DockKeyReorderer's fields and ends through finishDrag; the recording branches read mode
 * fields on their owner and act on down, up and cancel.
 */
package keyboard.dock;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.quadalor.MainActivity;
import com.quadalor.WhisperInputMethodService;
import com.quadalor.WhisperRecognizeActivity;


import speech.recorder.AudioRecorder;
import speech.recorder.AudioStream;

/** One OnTouchListener shared by several controls, dispatched by kind:
 *
 * <p>0 -- a key of the dock key ring: while reorder mode is on, a touch drags the
 * key to a new slot; otherwise the touch is not consumed.
 * 1 -- TapTimer's tap watch; never consumes the touch.
 * 2 -- MainActivity's record button: hold mode records while pressed, otherwise
 * a press toggles recording. Not consumed while touch exploration is on.
 * 3 -- the input method's dock mic key, with the same hold/tap behavior.
 * Any other kind -- WhisperRecognizeActivity's mic button. */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int touchMode;
    public final Object target;

    public TouchDispatcher(int i, Object obj) {
        this.touchMode = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent e) {
        // Consumed by default; branches that must let the touch through set this to false.
        boolean z = true;
        Object obj = this.target;
        switch (this.touchMode) {
            case 0:
                if (((DockKeyReorderer) obj).editing) {
                    DockKeyReorderer dockKeyReorderer = (DockKeyReorderer) obj;
                    int actionMasked = e.getActionMasked();
                    ViewGroup viewGroup = dockKeyReorderer.keyRing;
                    // On down, a drag still open on another view is closed at its origin, which
                    // resets the ring without saving, before this view becomes the dragged one.
                    if (actionMasked == 0) {
                        View view3 = dockKeyReorderer.dragView;
                        if (view3 != null && view3 != view) {
                            dockKeyReorderer.finishDrag(dockKeyReorderer.originIndex);
                        }
                        dockKeyReorderer.dragView = view;
                        dockKeyReorderer.originIndex = viewGroup.indexOfChild(view);
                        // Raw screen coordinates are kept because the view itself will be
                        // translated, which would shift any coordinates taken relative to it.
                        dockKeyReorderer.downX = e.getRawX();
                        dockKeyReorderer.downY = e.getRawY();
                        dockKeyReorderer.moved = false;
                        dockKeyReorderer.selectView(view);
                    } else if (actionMasked == 2) {
                        View viewR = dockKeyReorderer.dragView;
                        // Move events from any view other than the one that started the drag are
                        // ignored.
                        if (viewR != null && view == viewR) {
                            float rawX = e.getRawX() - dockKeyReorderer.downX;
                            float rawY = e.getRawY() - dockKeyReorderer.downY;
                            // The drag begins only after the finger passes the touch slop and then
                            // stays on: with a 24px slop, offsets 15 and 20 give 25 and start it.
                            if (dockKeyReorderer.moved || Math.hypot(rawX, rawY) >= ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                                dockKeyReorderer.moved = true;
                                view.setElevation(12.0f);
                                view.setTranslationX(rawX);
                                view.setTranslationY(rawY);
                                int iNearestSlot = dockKeyReorderer.nearestSlot(rawX, rawY);
                                // Slide the other keys toward the slots they will take after the drop.
                                for (int i2 = 0; i2 < viewGroup.getChildCount(); i2++) {
                                    View childAt = viewGroup.getChildAt(i2);
                                    View view2 = dockKeyReorderer.dragView;
                                    if (childAt != view2) {
                                        int i3 = dockKeyReorderer.originIndex;
                                        // Child i slides toward the slot it takes once the dragged
                                        // key lands at iNearestSlot: dropping later (origin 1,
                                        // target 3) slides children 2 and 3 to slots 1 and 2;
                                        // dropping earlier (origin 3, target 1) slides children 1
                                        // and 2 to slots 2 and 3; the rest stay put. The offset is
                                        // the gap between that slot's current child and this one.
                                        View childAt2 = viewGroup.getChildAt((iNearestSlot <= i3 || i2 <= i3 || i2 > iNearestSlot) ? (iNearestSlot >= i3 || i2 < iNearestSlot || i2 >= i3) ? i2 : i2 + 1 : i2 - 1);
                                        float left = childAt2.getLeft() - childAt.getLeft();
                                        float top = childAt2.getTop() - childAt.getTop();
                                        // Animates only when the goal changed, so repeated move
                                        // events do not restart the same slide.
                                        if (childAt.getTranslationX() != left || childAt.getTranslationY() != top) {
                                            childAt.animate().translationX(left).translationY(top).setDuration(140L).start();
                                        }
                                    }
                                }
                            }
                        }
                    } else if (actionMasked == 1 || actionMasked == 3) {
                        if (dockKeyReorderer.dragView == view) {
                            // A drag drops at the slot nearest the final offset; a touch that
                            // never passed the slop drops at its origin, leaving the order
                            // unchanged.
                            dockKeyReorderer.finishDrag(dockKeyReorderer.moved ? dockKeyReorderer.nearestSlot(e.getRawX() - dockKeyReorderer.downX, e.getRawY() - dockKeyReorderer.downY) : dockKeyReorderer.originIndex);
                        }
                    }
                } else {
                    // Outside reorder mode the key's normal handling gets the touch.
                    z = false;
                }
                return z;
            case 2:
                MainActivity mainActivity = (MainActivity) obj;
                int action = e.getAction();
                if (action == 0) {
                    AccessibilityManager accessibilityManager = (AccessibilityManager) mainActivity.getSystemService("accessibility");
                    // Each down recomputes transcribing from touch exploration, and the rest of
                    // the gesture follows that value.
                    mainActivity.transcribing = !(accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled());
                }
                if (mainActivity.transcribing) {
                    if (e.getAction() == 0) {
                        mainActivity.signalView.animate().scaleX(0.93f).scaleY(0.93f).setDuration(120L).start();
                        // Hold mode starts on down and ends on release; otherwise each down starts
                        // recording or, if one is running, calls awaitFinished.
                        if ("hold".equals(mainActivity.recordingMode)) {
                            mainActivity.startRecording();
                        } else {
                            AudioRecorder audioRecorder2 = mainActivity.triggerController;
                            if (audioRecorder2 == null || !audioRecorder2.recording.get()) {
                                mainActivity.startRecording();
                            } else {
                                mainActivity.triggerController.awaitFinished();
                            }
                        }
                    } else if (e.getAction() == 1 || e.getAction() == 3) {
                        mainActivity.signalView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160L).start();
                        if ("hold".equals(mainActivity.recordingMode)) {
                            AudioRecorder audioRecorder3 = mainActivity.triggerController;
                            if (audioRecorder3 != null && audioRecorder3.recording.get()) {
                                mainActivity.triggerController.awaitFinished();
                            }
                        }
                    }
                } else {
                    z = false;
                }
                return z;
            case 3:
                WhisperInputMethodService whisperInputMethodService = (WhisperInputMethodService) obj;
                AccessibilityManager accessibilityManager2 = (AccessibilityManager) whisperInputMethodService.getSystemService("accessibility");
                // With touch exploration on the touch is not consumed; otherwise every event is.
                if (accessibilityManager2 == null || !accessibilityManager2.isTouchExplorationEnabled()) {
                    // Auto language or tap mode toggles on down and swallows the remaining events
                    // of the gesture.
                    if (whisperInputMethodService.autoLanguage || "tap".equals(whisperInputMethodService.dockPressMode)) {
                        if (e.getAction() == 0) {
                            whisperInputMethodService.toggleDictation();
                        }
                        return true;
                    }
                    if (e.getAction() == 0) {
                        whisperInputMethodService.tryStartDictation();
                    } else if (e.getAction() == 1 || e.getAction() == 3) {
                        // A release first cancels any start still pending; a running recording
                        // then gets stopDictation on cancel but awaitFinished on a normal up.
                        whisperInputMethodService.cancelPendingStart();
                        AudioRecorder audioRecorder4 = whisperInputMethodService.recorder;
                        if (audioRecorder4 != null && audioRecorder4.recording.get()) {
                            if (e.getAction() == 3) {
                                whisperInputMethodService.stopDictation();
                            } else {
                                whisperInputMethodService.recorder.awaitFinished();
                            }
                        }
                    }
                    return z;
                }
                z = false;
                return z;
            default:
                WhisperRecognizeActivity whisperRecognizeActivity = (WhisperRecognizeActivity) obj;
                // Locked or tap mode acts only on down: a running recording gets awaitFinished,
                // otherwise listening is set to the locked value if the audio stream is open.
                if (whisperRecognizeActivity.locked || "tap".equals(whisperRecognizeActivity.pressMode)) {
                    if (e.getAction() == 0) {
                        if (whisperRecognizeActivity.recorder.recording.get()) {
                            whisperRecognizeActivity.recorder.awaitFinished();
                        } else {
                            AudioStream audioStream = whisperRecognizeActivity.audioStream;
                            if (audioStream != null && !audioStream.isClosed()) {
                                whisperRecognizeActivity.setListening(whisperRecognizeActivity.locked);
                            }
                        }
                    }
                } else {
                    // Hold mode: down sets listening to false if the stream is open, and up or
                    // cancel calls awaitFinished while recording; this branch always consumes the
                    // touch.
                    if (e.getAction() == 0) {
                        AudioStream audioStream2 = whisperRecognizeActivity.audioStream;
                        if (audioStream2 != null && !audioStream2.isClosed()) {
                            whisperRecognizeActivity.setListening(false);
                        }
                    } else if ((e.getAction() == 1 || e.getAction() == 3) && whisperRecognizeActivity.recorder.recording.get()) {
                        whisperRecognizeActivity.recorder.awaitFinished();
                    }
                }
                return true;
        }
    }
}
