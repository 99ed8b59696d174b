/*
 * While target is set, takes over every touch whose point lies outside target's bounds and
 * consumes it, so only touches on target reach the children; with a null target it behaves as a
 * plain LinearLayout.
 */
package com.quadalor.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class DockTourFrame extends LinearLayout {

    public View target;

    public DockTourFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Event coordinates are relative to this frame and getLeft/getTop to the view's parent, so the
     * test only holds when the view is a direct child.
     */
    private boolean within(MotionEvent event, View view) {
        float x = event.getX();
        float y = event.getY();
        return x >= view.getLeft()
                && x < view.getRight()
                && y >= view.getTop()
                && y < view.getBottom();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (target == null) {
            return false;
        }
        boolean outsideTarget = !within(event, target);
        return outsideTarget;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (target != null) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
