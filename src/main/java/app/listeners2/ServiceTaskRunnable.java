/*
 * Carries out one of the input method service's queued actions, chosen by the id given at
 * construction and working on the service's shared fields such as inputState, engine, retryCount
 * and mainHandler. Ids 0–9 cover status hints, deferred autostart, dock edit mode, switching to
 * tap mode, the dock coach tour, clipboard capture and hint refresh. Any other id starts dictation
 * only if a start is pending. Two cases queue more work on mainHandler: 1 re-posts the service's
 * autoStartRunnable, and 7 posts a new instance with id 8.
 */
package app.listeners2;

import android.content.SharedPreferences;
import android.view.View;

import com.quadalor.R;
import com.quadalor.WhisperInputMethodService;

import java.util.ArrayList;

import app.dock.CoachStep;
import keyboard.dock.DockCoach;
import app.language.AppUtils;

// ServiceTaskRunnable: the IME service's deferred UI/state actions, selected by
// action id.
public final class ServiceTaskRunnable implements Runnable {

    private final int            actionId;
    private final WhisperInputMethodService service;

    public ServiceTaskRunnable(WhisperInputMethodService svc, int actionId) {
        this.actionId = actionId;
        service = svc;
    }

    @Override
    public final void run() {
        WhisperInputMethodService g = service;
        switch (actionId) {
            case 0: {
                g.showStatus(R.string.daily_limit_tray, false);
                break;
            }
            case 1: {
                // Deferred autostart: retries until the recognizer is ready, then starts.
                if (g.autoLanguage) {
                    // Both early exits here, an active recording or an attached coach tour view,
                    // end the case without re-posting, so the retry chain stops rather than
                    // waiting.
                    if (g.recorder != null
                            && g.recorder.recording.get()) break;
                    // Don't start while the coach overlay is showing.
                    DockCoach cc = g.dockCoachOverlay;
                    if (cc != null
                            && cc.tourView != null
                            && cc.tourView.getParent() != null) break;
                    // When checkMicPermission returns false nothing is scheduled again.
                    if (g.checkMicPermission()) {
                        // Not ready yet: retry up to six times, 300 ms apart.
                        boolean ready =
                                g.engine != null
                                        && !g.engine.isClosed()
                                        && g.getCurrentInputConnection() != null;
                        if (ready) {
                            // Resetting the counter on success gives the next autostart its full
                            // set of retries.
                            g.retryCount = 0;
                            AppUtils.hapticTick(g.rootView);
                            g.startDictation();
                        } else if (g.retryCount++ < 6) {
                            g.mainHandler.postDelayed(g.autoStartRunnable, 300L);
                        }
                    }
                }
                break;
            }
            case 2: {
                g.setDockEditMode(true);
                break;
            }
            case 3: {
                // The in-memory mode and the stored recordMode are set together. Clearing
                // autoLanguage also stops case 1 from auto-starting later.
                g.dockPressMode = "tap";
                g.autoLanguage = false;
                g.modelManager.edit().putString("recordMode", g.dockPressMode).apply();
                g.showIdleHint();
                AppUtils.hapticTick(g.rootView);
                break;
            }
            case 4: {
                g.scheduleAutoStart();
                break;
            }
            case 5: { // dock coach tour
                // The tour runs only when inputState is 1 and the dock is not being edited, and
                // never once dockCoachDone is stored as true.
                if (g.inputState != 1 || g.dockDragHelper.editing)
                    break;
                DockCoach coach = g.dockCoachOverlay;
                SharedPreferences c = coach.prefs;
                if (c.getBoolean("dockCoachDone", false)) break;
                ArrayList<CoachStep> a = coach.steps;
                // The step list is rebuilt from scratch on every call, so running the tour again
                // does not duplicate steps.
                a.clear();
                for (CoachStep step :
                        new CoachStep[] {
                            new CoachStep(
                                    R.id.dockDragHandle,
                                    coach.tourFlagsA,
                                    coach.tourFlagsB,
                                    0),
                    new CoachStep(
                            R.id.beautifyButton,
                            R.string.coach_special_title,
                            R.string.coach_special_body,
                            0),
                    new CoachStep(
                            R.id.switchLanguageButton,
                            R.string.coach_switch_lang_title,
                            R.string.coach_switch_lang_body,
                            0),
                    new CoachStep(
                            R.id.snippetsButton,
                            R.string.coach_snippets_title,
                            R.string.coach_snippets_body,
                            0),
                    new CoachStep(
                            R.id.dockDragHandle,
                            R.string.coach_dock_title,
                            R.string.coach_dock_body,
                            R.string.coach_dock_personalize
                    )
                        }) {
                    // Steps with an alternate text need the alternate anchor.
                    if (step.actionRes != 0 && coach.onAction == null) continue;
                    // Keep only steps whose anchor is on screen.
                    View t = coach.anchorRoot.findViewById(step.anchorId);
                    // A null lookup, or a view that isShown reports hidden through itself or an
                    // ancestor, drops that step.
                    if (t != null && t.isShown()) a.add(step);
                }
                // With no visible anchors this case writes nothing to prefs, so dockCoachDone
                // stays unset here and a later call can try again.
                if (a.isEmpty()) break;
                // The tour always starts at the first step that was kept.
                coach.stepIndex = 0;
                coach.showStep();
                break;
            }
            case 6: {
                g.captureClipboard();
                break;
            }
            case 7: {
                // Action 7 only defers action 8 by one more pass through the main queue, so the
                // locked-hint check runs after work that is already queued.
                g.mainHandler.post(new ServiceTaskRunnable(g, 8));
                break;
            }
            case 8: {
                // The locked hint shows only in inputState 1 while lastCommitted is still empty.
                if (g.inputState == 1
                        && g.lastCommitted.isEmpty())
                    g.showStatus(R.string.locked_hint, false);
                break;
            }
            case 9: {
                // INVISIBLE keeps the undo button's space in the layout, unlike GONE. The idle
                // hint is skipped while the dock popup is showing.
                if (g.undoInsertButton != null) g.undoInsertButton.setVisibility(View.INVISIBLE);
                if (g.inputState == 1
                        && (g.dockPopup == null || !g.dockPopup.isShowing())) g.showIdleHint();
                break;
            }
            default: {
                // Any id outside 0–9 retries a start only when one was flagged as pending.
                if (g.pendingStart) g.tryStartDictation();
                break;
            }
        }
    }
}
