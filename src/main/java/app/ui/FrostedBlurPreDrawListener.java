/*
 * Renders a small snapshot of the blur view's list just before each frame that follows the view
 * being marked dirty. The scaled-down bitmap and its canvas are stored on the view, so they are
 * reused across frames until the size changes.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewTreeObserver;

import com.quadalor.ui.FrostedBlurView;

public final class FrostedBlurPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final FrostedBlurView blurView;

    public FrostedBlurPreDrawListener(final FrostedBlurView frostedBlurView) {
        this.blurView = frostedBlurView;
    }

    @Override
    public final boolean onPreDraw() {
        // Clearing the flag first means later frames skip the snapshot until the view is marked
        // dirty again.
        if (this.blurView.dirty) {
            this.blurView.dirty = false;
            // Zero width or height means the view is not laid out yet, so there is nothing to
            // capture.
            if (this.blurView.recyclerView != null && this.blurView.getWidth() != 0 && this.blurView.getHeight() != 0) {
                final FrostedBlurView frostedBlurView = this.blurView;
                // The snapshot is drawn at 13% of the view size
                int scaledWidth = Math.max(1, (int) (frostedBlurView.getWidth() * 0.13f));
                // Example: a 400 by 300 view gives a 52 by 39 bitmap; Math.max keeps each side at
                // least 1 because Bitmap.createBitmap rejects a size of zero.
                int scaledHeight = Math.max(1, (int) (frostedBlurView.getHeight() * 0.13f));
                // The bitmap and canvas are rebuilt only when the size changes; otherwise the
                // previous pair is cleared and reused.
                if (frostedBlurView.blurBitmap == null || frostedBlurView.blurBitmap.getWidth() != scaledWidth || frostedBlurView.blurBitmap.getHeight() != scaledHeight) {
                    frostedBlurView.blurBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                    frostedBlurView.blurCanvas = new Canvas(frostedBlurView.blurBitmap);
                }
                // Clears leftover pixels to transparent so areas the list does not paint stay
                // empty.
                frostedBlurView.blurBitmap.eraseColor(0);
                frostedBlurView.getLocationInWindow(frostedBlurView.srcLocation);
                frostedBlurView.recyclerView.getLocationInWindow(frostedBlurView.dstLocation);
                frostedBlurView.blurCanvas.save();
                frostedBlurView.blurCanvas.scale(0.13f, 0.13f);
                // Translation is applied after the scale, so it is in full-size pixels: the list's
                // window offset relative to this view lines its content up with the view.
                frostedBlurView.blurCanvas.translate((float) (frostedBlurView.dstLocation[0] - frostedBlurView.srcLocation[0]), (float) (frostedBlurView.dstLocation[1] - frostedBlurView.srcLocation[1]));
                // Any exception from drawing is dropped, so restore() still balances save() and
                // the frame continues.
                try {
                    frostedBlurView.recyclerView.draw(frostedBlurView.blurCanvas);
                }
                catch (final Exception ex) {}
                frostedBlurView.blurCanvas.restore();
            }
        }
        // Returning true lets the current draw pass go ahead.
        return true;
    }
}
