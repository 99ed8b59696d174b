package render;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;

/**
 * The RenderNode calls of FrostedBlurView's hardware path (API 29+): a node for the backdrop, sized to the view, that
 * draws the snapshot bitmap at its origin.
 */
public final class RenderNodeHelper {
    private RenderNodeHelper() {}

    public static RenderNode create() {
        // The name only labels the node in debugging tools.
        return new RenderNode("FrostedBlurView");
    }

    /** Places the node at the view's origin with the view's size. */
    public static void setSize(RenderNode node, int width, int height) {
        // setPosition takes left, top, right, bottom, so at origin 0 the width and height serve as
        // the right and bottom edges.
        node.setPosition(0, 0, width, height);
    }

    public static void drawBitmap(RecordingCanvas canvas, Bitmap bitmap, Paint paint) {
        // Drawn at 0,0 so the snapshot lines up with the node, which sits at the view's origin.
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
    }
}
