package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import app.alpha.AlphaDrawable;
import app.alpha.AlphaDrawableBase;
import app.anim.FadeController;
import app.effect.RippleEffect;
import app.effect.RippleTarget;
import app.progress.ProgressAnimator;

/**
 * One update listener for several targets; animationType decides how target is cast, so a
 * mismatched pair throws ClassCastException.
 */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int animationType;
    public final Object target;

    public AnimationUpdateListener(int animationType, Object target) {
        this.animationType = animationType;
        this.target = target;
    }

    /**
     * The view argument is not stored; only the ripple is kept.
     */
    public AnimationUpdateListener(RippleEffect rippleEffect, View view) {
        this.animationType = 1;
        this.target = rippleEffect;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // animationType selects the kind of target being updated
        switch (this.animationType) {
            case 0:
                ((HighlightRingDrawable)this.target).progress = (float)animation.getAnimatedValue();
                ((HighlightRingDrawable)this.target).invalidateSelf();
                break;
            // Any type other than 0 to 3 treats target as an AlphaDrawable.
            default: {
                final AlphaDrawableBase alphaDrawable = (AlphaDrawable)this.target;
                alphaDrawable.getClass();
                alphaDrawable.content.setAlpha((float)animation.getAnimatedValue());
                break;
            }
            case 2: {
                final FadeController fadeController = (FadeController)this.target;
                fadeController.getClass();
                final float alpha = (float)animation.getAnimatedValue();
                // The animated value is 0 to 1, scaled to the 0 to 255 range of Drawable alpha.
                fadeController.drawable.setAlpha((int)(alpha * 255.0f));
                fadeController.alpha = alpha;
                break;
            }
            case 1: {
                final View view = ((RippleTarget) ((RippleEffect) this.target).rippleTarget).hostView;
                ((View) view.getParent()).invalidate();
                break;
            }
            case 3: {
                final ProgressAnimator progressAnimator = (ProgressAnimator)this.target;
                // Reads the animator's own fraction and reshapes it, ignoring the animated value.
                progressAnimator.layer.progress = progressAnimator.interpolator.getInterpolation(progressAnimator.animator.getAnimatedFraction());
                break;
            }
        }
    }
}
