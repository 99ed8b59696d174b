package app.listeners;

import androidx.recyclerview.widget.RecyclerView;

import com.quadalor.ui.FrostedBlurView;

/**
 * Scroll listener: mode 0 marks the frosted backdrop dirty and repaints it
 * whenever the list beneath it scrolls; the other mode updates the
 * scrollbar thumbs of {@code h0.l_2} from the new scroll offsets.
 */
public final class ScrollStateListener extends RecyclerView.OnScrollListener {

    public ScrollStateListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private final int mode;
    private final Object target;

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy){
        switch (this.mode) {
            case 0:
                FrostedBlurView self = ((FrostedBlurView) target);
                self.dirty = true;
                self.invalidate();
                break;
            default:
                int xOffset = rv.computeHorizontalScrollOffset();
                int yOffset = rv.computeVerticalScrollOffset();

                h0.l_2 self2 = ((h0.l_2) target);

                int verticalScrollRange = self2.s.computeVerticalScrollRange();
                int verticalScrollExtent = self2.r;
                // A bar shows only when the content is longer than the view and the view is at
                // least the minimum size a.
                self2.t = verticalScrollRange - verticalScrollExtent > 0 && verticalScrollExtent >= self2.a;

                int horizontalScrollRange = self2.s.computeHorizontalScrollRange();
                int horizontalScrollExtent = self2.q;
                self2.u = horizontalScrollRange - horizontalScrollExtent > 0 && horizontalScrollExtent >= self2.a;

                boolean isVerticalScrollBarHidden = !self2.t;
                boolean isHorizontalScrollBarHidden = !self2.u;
                // With neither bar needed, the state is reset to 0, and only if it is not already
                // 0.
                if (isVerticalScrollBarHidden && isHorizontalScrollBarHidden) {
                    if (self2.v != 0) {
                        self2.f(0);
                    }
                    break;
                }

                if (self2.t) {
                    float middleScreenPos = verticalScrollExtent / 2.0f;
                    // The thumb centre is the scroll position of the view's middle, scaled to the
                    // view. Example: extent 1000, range 4000, offset 1000 gives (1000*1500)/4000 =
                    // 375.
                    self2.l = (int) ((verticalScrollExtent * (middleScreenPos + yOffset)) / verticalScrollRange);
                    // The thumb length is extent squared over range, capped at the extent. With
                    // the numbers above it is 250. The product is an int and can overflow for very
                    // large extents.
                    self2.k = Math.min(verticalScrollExtent, (verticalScrollExtent * verticalScrollExtent) / verticalScrollRange);
                }
                if (self2.u) {
                    float middleScreenPos2 = horizontalScrollExtent / 2.0f;
                    self2.o = (int) ((horizontalScrollExtent * (middleScreenPos2 + xOffset)) / horizontalScrollRange);
                    self2.n = Math.min(horizontalScrollExtent, (horizontalScrollExtent * horizontalScrollExtent) / horizontalScrollRange);
                }
                int state = self2.v;
                // Only states 0 and 1 move back to visible, so any other state is left as it is.
                if (state == 0 || state == 1) {
                    self2.f(1);
                }
        }
    }
}
