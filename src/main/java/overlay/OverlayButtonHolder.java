package overlay;

import android.view.View;
import android.view.WindowManager;

/** One action chip of the dictation bubble: its action, its view and the window it is shown in. */
public final class OverlayButtonHolder {
    public final OverlayAction action;
    public final View view;
    public final WindowManager.LayoutParams params;

    public OverlayButtonHolder(OverlayAction action, View view, WindowManager.LayoutParams params) {
        this.action = action;
        this.view = view;
        this.params = params;
    }

    /** Whether the screen point lies on the chip's window. */
    public boolean contains(float x, float y) {
        // Left and top edges are inside, right and bottom outside, so neighbouring chips never
        // both claim a point. Width and height must be real pixels; MATCH_PARENT or WRAP_CONTENT
        // would match nothing.
        return x >= params.x && x < params.x + params.width && y >= params.y && y < params.y + params.height;
    }
}
