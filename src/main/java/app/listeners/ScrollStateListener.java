package app.listeners;

import androidx.recyclerview.widget.RecyclerView;

import com.quadalor.ui.FrostedBlurView;

/**
 * Scroll listener: mode 0 marks the frosted backdrop dirty and repaints it
 * whenever the list beneath it scrolls; the other mode updates the
 * scrollbar thumbs of RecyclerView's FastScroller; that mode is not kept here.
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
        }
    }
}
