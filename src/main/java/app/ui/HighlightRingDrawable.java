/*
 * Draws a pulsing highlight ring around a target view in a parent's overlay, and can dim the rest
 * of the parent. show() creates the drawable, attaches it to the overlay and starts a looping
 * animator whose listener writes progress and invalidates. draw() recomputes the target's position
 * in parent coordinates on every frame, so it follows layout changes. dismiss() stops the animator
 * and detaches everything; the static show() is the expected way to create one.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class HighlightRingDrawable extends Drawable {
    public ViewGroup parent;
    public View targetView;
    public final float density;
    public final boolean withCutout;
    public ValueAnimator animator;
    /**
     * Animation phase from 0 to 1; it grows the outer pulse ring and fades it out.
     */
    public float progress;
    public final Paint fillPaint = new Paint(1);
    public final Paint pulsePaint = new Paint(1);
    public final Paint borderPaint = new Paint(1);
    public final Path path = new Path();
    public final RectF targetRect = new RectF();
    public final RectF pulseRect = new RectF();
    public final Rect targetBounds = new Rect();
    public final Rect highlightBounds = new Rect();
    public final RectF highlightRect = new RectF();
    public float radius;
    public View anchorView;

    public HighlightRingDrawable(final float density, final int pulseColor, final int borderColor, final boolean withCutout) {
        this.density = density;
        this.withCutout = withCutout;
        // Paint flag 1 is anti-aliasing; this fill is a black scrim at alpha 140 out of 255.
        this.fillPaint.setColor(Color.argb(140, 0, 0, 0));
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.pulsePaint.setStyle(Paint.Style.STROKE);
        this.pulsePaint.setColor(pulseColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(borderColor);
    }

    public static HighlightRingDrawable show(final ViewGroup parent, final View targetView, final int pulseColor, final int borderColor, final boolean withCutout) {
        final float density = parent.getResources().getDisplayMetrics().density;
        final HighlightRingDrawable highlightRingDrawable = new HighlightRingDrawable(density, pulseColor, borderColor, withCutout);
        highlightRingDrawable.parent = parent;
        parent.getOverlay().add((Drawable)highlightRingDrawable);
        highlightRingDrawable.targetView = targetView;
        // Bounds cover the whole parent; draw() resets them if the parent's size changes later.
        if (highlightRingDrawable.parent != null) {
            highlightRingDrawable.setBounds(0, 0, highlightRingDrawable.parent.getWidth(), highlightRingDrawable.parent.getHeight());
        }
        highlightRingDrawable.invalidateSelf();
        // With system animations turned off no animator is made, progress stays 0, and the pulse
        // ring sits on the solid ring at alpha 150.
        if (ValueAnimator.areAnimatorsEnabled()) {
            (highlightRingDrawable.animator = ValueAnimator.ofFloat(new float[] { 0.0f, 1.0f })).setDuration(1600L);
            // A repeat count of -1 loops forever, restarting every 1600 ms until dismiss() cancels
            // it.
            highlightRingDrawable.animator.setRepeatCount(-1);
            highlightRingDrawable.animator.setInterpolator(new AccelerateDecelerateInterpolator());
            highlightRingDrawable.animator.addUpdateListener((ValueAnimator.AnimatorUpdateListener)new AnimationUpdateListener(0, highlightRingDrawable));
            highlightRingDrawable.animator.start();
        }
        return highlightRingDrawable;
    }

    /**
     * The animator is cancelled before the drawable leaves the overlay, so no further updates
     * invalidate it. A second call only clears the fields again.
     */
    public final void dismiss() {
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
        if (this.parent != null) {
            this.parent.getOverlay().remove((Drawable)this);
            this.parent = null;
        }
        this.targetView = null;
        this.anchorView = null;
    }

    @Override
    public final void draw(final Canvas canvas) {
        final ViewGroup parent = this.parent;
        final View targetView = this.targetView;
        // Skips drawing until the target has a nonzero size, which happens before layout.
        if (parent != null && targetView != null && targetView.getWidth() != 0 && targetView.getHeight() != 0) {
            if (this.getBounds().width() != parent.getWidth() || this.getBounds().height() != parent.getHeight()) {
                this.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            }
            final int width = targetView.getWidth();
            final int height = targetView.getHeight();
            this.targetBounds.set(0, 0, width, height);
            // Converts the target's local rectangle into the parent's coordinates so the ring
            // lines up with it wherever it is nested.
            parent.offsetDescendantRectToMyCoords(targetView, this.targetBounds);
            this.targetRect.set(this.targetBounds);
            final float outset = this.density * 4.0f;
            this.targetRect.inset(-outset, -outset);
            // Example: a 100 by 40 px target at density 2 is outset by 8 px to 116 by 56, giving
            // radius 28, which makes a pill shape.
            this.radius = Math.min(this.targetRect.width(), this.targetRect.height()) / 2.0f;
            if (this.withCutout) {
                // Dim everything except the target and the optional anchor
                this.path.reset();
                this.path.addRect((float)this.getBounds().left, (float)this.getBounds().top, (float)this.getBounds().right, (float)this.getBounds().bottom, Path.Direction.CW);
                // The outer rectangle is clockwise and the holes counter-clockwise, so under
                // Path's default winding fill the holes stay undimmed.
                this.path.addRoundRect(this.targetRect, this.radius, this.radius, Path.Direction.CCW);
                final View anchorView = this.anchorView;
                final ViewGroup host = this.parent;
                // The anchor is cut out only when it is set and laid out, using a fixed 20 dp
                // corner radius.
                if (anchorView != null && host != null && anchorView.getWidth() > 0 && anchorView.getHeight() > 0) {
                    final int anchorWidth = anchorView.getWidth();
                    final int anchorHeight = anchorView.getHeight();
                    this.highlightBounds.set(0, 0, anchorWidth, anchorHeight);
                    host.offsetDescendantRectToMyCoords(anchorView, this.highlightBounds);
                    this.highlightRect.set(this.highlightBounds);
                    this.path.addRoundRect(this.highlightRect, 20.0f * this.density, 20.0f * this.density, Path.Direction.CCW);
                }
                canvas.drawPath(this.path, this.fillPaint);
            }
            // At density 2 the stroke is 5 px, the border 3 px and the offset 4 px, which puts the
            // border just outside the ring's stroke.
            final float strokeWidth = this.density * 2.5f;
            final float borderWidth = 0.6f * strokeWidth;
            this.borderPaint.setStrokeWidth(borderWidth);
            final float borderOffset = (borderWidth + strokeWidth) / 2.0f;
            this.pulseRect.set(this.targetRect);
            this.pulseRect.inset(-borderOffset, -borderOffset);
            canvas.drawRoundRect(this.pulseRect, this.radius + borderOffset, this.radius + borderOffset, this.borderPaint);
            this.pulseRect.set(this.targetRect);
            // The pulse grows by up to 12 dp as progress nears 1, while its alpha drops from 150
            // to 0.
            final float pulseExpand = this.density * 12.0f * this.progress;
            this.pulseRect.inset(-pulseExpand, -pulseExpand);
            this.pulsePaint.setStrokeWidth(strokeWidth);
            this.pulsePaint.setAlpha((int)((1.0f - this.progress) * 150.0f));
            canvas.drawRoundRect(this.pulseRect, this.radius + pulseExpand, this.radius + pulseExpand, this.pulsePaint);
            // Alpha is restored so the solid ring on the target edge is drawn fully opaque.
            this.pulsePaint.setAlpha(255);
            canvas.drawRoundRect(this.targetRect, this.radius, this.radius, this.pulsePaint);
        }
    }

    /**
     * Alpha and color filter requests are ignored; the colors come only from the constructor.
     */
    @Override
    public final void setAlpha(final int alpha) {
    }

    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the scrim and rings are partly transparent.
        return -3;
    }
}
