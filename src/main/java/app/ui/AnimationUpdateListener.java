/*
 * Drives one animated property from a ValueAnimator: the animation type chosen at construction
 * decides how the untyped target is cast and which of its fields receives each frame's value.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;


public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int animationType;
    public final Object target;

    public AnimationUpdateListener(int animationType, Object target) {
        this.animationType = animationType;
        this.target = target;
    }


    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // animationType selects the kind of target being updated
        switch (this.animationType) {
            // Type 0 copies the animator's 0 to 1 float into the ring drawable's progress and
            // invalidates it so the pulse redraws.
            case 0:
                ((HighlightRingDrawable)this.target).progress = (float)animation.getAnimatedValue();
                ((HighlightRingDrawable)this.target).invalidateSelf();
                break;
        }
    }
}
