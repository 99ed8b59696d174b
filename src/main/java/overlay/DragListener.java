package overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.quadalor.overlay.DictationOverlayService;

/**
 * The dictation bubble's touches. A drag moves the bubble and saves the spot; in the "hold" record mode pressing
 * starts a dictation and lifting the finger stops it; in the other modes a long press opens the action chips, and
 * lifting the finger on one runs its action. A plain tap is the bubble's click.
 */
public final class DragListener implements View.OnTouchListener {
    private final DictationOverlayService service;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging, holding;

    public DragListener(DictationOverlayService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DictationOverlayService s = service;
        // Without the bubble's window params there is nothing to move; false leaves the touch
        // unhandled.
        if (s.bubbleParams == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, because the bubble's window moves under the finger while
                // dragging and view-local ones would shift with it.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = s.bubbleParams.x;
                startY = s.bubbleParams.y;
                dragging = false;
                // A press while already listening is not a hold, so lifting the finger then does
                // not stop the dictation here.
                holding = s.isHoldMode() && !s.listening;
                // Holding is talking in the hold mode, so only the other modes open the chips on a long press.
                if (holding) s.startDictation();
                else s.mainHandler.postDelayed(s.reshowRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // While the chips are shown, moves pick a chip instead of dragging the bubble.
                if (s.hidden) {
                    selectChip(s, event.getRawX(), event.getRawY());
                    return true;
                }
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // Squared distances avoid a square root: with a slop of 8 px, 6 px right and 6 px
                // down (72 > 64) starts a drag.
                if (!dragging && dx * dx + dy * dy > slop * slop) {
                    dragging = true;
                    // A drag cancels the pending long press, so the chips never open in the middle
                    // of a drag.
                    s.mainHandler.removeCallbacks(s.reshowRunnable);
                }
                if (dragging) {
                    // Offsets are taken from the spot at the press, so rounding does not add up
                    // over many moves.
                    s.bubbleParams.x = startX + Math.round(dx);
                    s.bubbleParams.y = startY + Math.round(dy);
                    // Clamped before the window moves, so the window gets the corrected spot.
                    s.clampOverlayPosition();
                    s.moveBubble(s.bubbleParams.x, s.bubbleParams.y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                s.mainHandler.removeCallbacks(s.reshowRunnable);
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (s.hidden) {
                    OverlayButtonHolder chip = s.activeTile;
                    s.hidden = false;
                    s.removeChips();
                    // A cancelled gesture closes the chips without running the chip under the
                    // finger.
                    if (chip != null && up) s.handleAction(chip.action);
                    s.refreshOverlay();
                } else if (holding) {
                    // In hold mode lifting always stops the recording, even after a drag; the
                    // dragged spot is saved first.
                    if (dragging) s.savePosition();
                    s.stopListening();
                } else if (dragging) {
                    s.savePosition();
                } else if (up) {
                    // Only a lift with no drag, hold or chips counts as a tap.
                    v.performClick();
                }
                return true;
            default:
                return false;
        }
    }

    /** The chip under the finger is the active one, drawn in its colour; the others are drawn plain. */
    private static void selectChip(DictationOverlayService s, float x, float y) {
        OverlayButtonHolder hit = null;
        for (OverlayButtonHolder chip : s.chips) {
            // If chips overlap, the last one in the list wins.
            if (chip.contains(x, y)) hit = chip;
        }
        // Same chip, or still none, so nothing is retinted on this move.
        if (hit == s.activeTile) return;
        for (OverlayButtonHolder chip : s.chips) s.tintChip(chip, chip == hit);
        s.activeTile = hit;
    }
}
