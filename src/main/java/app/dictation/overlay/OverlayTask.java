package app.dictation.overlay;

import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.color.MaterialColors;
import com.quadalor.R;
import com.quadalor.overlay.DictationOverlayService;

import app.language.AppUtils;
import overlay.OverlayAction;
import overlay.OverlayButtonHolder;

/**
 * The dictation bubble's posted steps, chosen by kind: 1 dims the idle bubble further, 2 opens the action chips
 * (a long press, or again after a rotation), 3 ends the result colour, 4 ends a session whose bubble went away,
 * 5 places the bubble again after a reset, 6 inserts the finished transcript.
 */
public final class OverlayTask implements Runnable {
    private final DictationOverlayService service;
    private final int kind;

    public OverlayTask(DictationOverlayService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        DictationOverlayService s = service;
        switch (kind) {
            case 1:
                // The bubble is dimmed only while idle, so a session that started before this post
                // keeps its alpha.
                if (!s.listening) s.setOverlayAlpha(0.3F);
                break;
            case 2:
                showChips(s);
                break;
            case 3:
                // The flag is cleared before the ready state is drawn, so the refresh no longer
                // shows the result.
                s.resultShowing = false;
                s.showReady();
                s.refreshOverlay();
                break;
            case 4:
                // The check keeps a session that already stopped from being stopped twice.
                if (s.listening) s.stopRecognition();
                break;
            case 5:
                s.refreshOverlay();
                break;
            default:
                // Kind 6 and any unknown kind insert the transcript.
                s.commitTranscript();
                break;
        }
    }

    /**
     * One chip per action that applies (all three during a dictation, else the settings one), stacked above the
     * bubble, or below it in the upper half of the screen, with a hint beyond them. Until the finger is lifted the
     * bubble is held ({@code hidden}) and focus changes leave it alone.
     */
    private static void showChips(DictationOverlayService s) {
        // With no bubble there is nothing to anchor the chips to.
        if (s.bubbleView == null) return;
        // Old chips are removed first, so a second long press or a rotation does not stack
        // duplicates.
        s.removeChips();
        s.hidden = true;
        ContextThemeWrapper ui = AppUtils.createThemedContext(s);
        OverlayAction[] actions = s.listening
                ? new OverlayAction[]{OverlayAction.STOP, OverlayAction.CANCEL, OverlayAction.OPEN_SETTINGS}
                : new OverlayAction[]{OverlayAction.OPEN_SETTINGS};
        Rect screen = s.getScreenBounds();
        int size = s.getBubbleSize();
        // 8 dp in pixels; at density 2.75 that is 22 px.
        int gap = Math.round(s.getResources().getDisplayMetrics().density * 8.0F);
        int width = size * 3;
        // The row is three bubbles wide, centred on the bubble and clamped to the screen. For
        // example, with a 1080 px screen, size 120, width 360 and bubble x 1000: 1000 + 60 - 180 =
        // 880, clamped to 1080 - 360 = 720.
        int x = Math.max(0, Math.min(s.bubbleParams.x + size / 2 - width / 2, screen.width() - width));
        // A bubble in the lower half gets its chips above it, so they stay on screen.
        boolean up = s.bubbleParams.y > screen.height() / 2;
        int y = s.bubbleParams.y;
        int ink = MaterialColors.getColor(ui, com.google.android.material.R.attr.colorSurface, 0xFFFFFFFF);
        for (OverlayAction action : actions) {
            // Each chip is one bubble plus one gap further from the bubble than the last; the
            // first chip sits next to the bubble.
            y += up ? -(size + gap) : size + gap;
            TextView chip = new TextView(ui);
            chip.setText(action == OverlayAction.STOP ? R.string.overlay_stop_action
                    : action == OverlayAction.CANCEL ? android.R.string.cancel : R.string.open_tab);
            chip.setGravity(Gravity.CENTER);
            chip.setTextColor(ink);
            chip.setBackgroundResource(R.drawable.overlay_chip);
            WindowManager.LayoutParams params = windowParams(width, size, x, y);
            OverlayButtonHolder holder = new OverlayButtonHolder(action, chip, params);
            s.tintChip(holder, false);
            // A chip the window manager rejects is skipped. Only added chips go into s.chips, so
            // later removal only touches real windows.
            try {
                s.windowManager.addView(chip, params);
                s.chips.add(holder);
            } catch (RuntimeException ignored) {
            }
        }
        TextView hint = new TextView(ui);
        hint.setText(R.string.overlay_chip_hint);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(MaterialColors.getColor(ui, com.google.android.material.R.attr.colorOnSurface, 0xFF000000));
        hint.setBackgroundColor(ink);
        // The hint is half a bubble tall and sits one gap beyond the last chip.
        s.hintParams = windowParams(width, size / 2, x, up ? y - gap - size / 2 : y + size + gap);
        // The hint takes no touches; they pass through it.
        s.hintParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        try {
            s.windowManager.addView(hint, s.hintParams);
            s.hintView = hint;
        } catch (RuntimeException ignored) {
        }
    }

    private static WindowManager.LayoutParams windowParams(int width, int height, int x, int y) {
        // Accessibility overlay windows that never take focus and may extend past the screen
        // edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // x and y count from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        return params;
    }
}
