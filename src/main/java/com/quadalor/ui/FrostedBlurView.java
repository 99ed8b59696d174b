package com.quadalor.ui;

import app.model.ApiCompat;
import app.ui.FrostedBlurPreDrawListener;

import render.RenderNodeHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a backdrop bitmap scaled to its own size, with a frosted tint over it and a one-pixel line
 * along the bottom edge.
 *
 * <p>On API 31+ with hardware acceleration the bitmap is drawn through a {@link RenderNode} that
 * carries a blur render effect; otherwise it is drawn as is.
 */
public class FrostedBlurView extends FrameLayout {

    public final int[] srcLocation = new int[2];
    public final int[] dstLocation = new int[2];
    public final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** What the surface is made of: a frost, not a blur. */
    public int overlayColor = 0x1FFFFFFF, tintColor = 0x24FFFFFF;

    public RecyclerView recyclerView;

    public RenderNode renderNode;
    public Bitmap blurBitmap;
    public Canvas blurCanvas;
    public boolean dirty = true;

    public final FrostedBlurPreDrawListener preDrawListener = new FrostedBlurPreDrawListener(this);

    public FrostedBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, FrameLayout skips onDraw and nothing of the backdrop would appear.
        setWillNotDraw(false);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so the tree observer never keeps
        // a detached view.
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override public final void onDetachedFromWindow() {
        // It is removed before super while the observer still belongs to this window.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        if (blurBitmap != null) {
            // The bitmap is stretched to fill the view: a 270-px bitmap in a 1080-px view gives sx
            // = 4.
            float sx = (float)getWidth() / blurBitmap.getWidth();
            float sy = (float)getHeight() / blurBitmap.getHeight();
            /* Hardware path. */
            if (Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                // The node is created once and reused on later frames. Only its size and effect
                // are set again each draw.
                if (renderNode == null)
                    renderNode = RenderNodeHelper.create();
                RenderNodeHelper.setSize(renderNode, getWidth(), getHeight());
                ApiCompat.applyRenderEffect(renderNode, ApiCompat.blurEffect(Shader.TileMode.CLAMP));
                RecordingCanvas recordingCanvas = renderNode.beginRecording();
                recordingCanvas.scale(sx, sy);
                RenderNodeHelper.drawBitmap(recordingCanvas, blurBitmap, blurPaint);
                renderNode.endRecording();
                canvas.drawRenderNode(renderNode);
            } else {
                canvas.save();
                canvas.scale(sx, sy);
                canvas.drawBitmap(blurBitmap, 0, 0, blurPaint);
                canvas.restore();
            }
        }
        /* The frost: milk over it. */
        canvas.drawColor(overlayColor);
        /* The line along the bottom edge. */
        blurPaint.setColor(tintColor);
        // This covers the bottom pixel row, from height - 1 to height.
        canvas.drawRect(0, getHeight() - 1f, getWidth(), getHeight(), blurPaint);
        // The line's colour leaves its alpha on the paint; the next frame's backdrop is drawn opaque.
        blurPaint.setAlpha(255);
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change marks the backdrop stale, and the view is redrawn.
        dirty = true;
        invalidate();
    }

}
