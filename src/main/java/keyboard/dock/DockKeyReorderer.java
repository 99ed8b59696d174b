package keyboard.dock;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.view.View;

import com.quadalor.WhisperInputMethodService;
import com.quadalor.ime.DockKeyRing;

import java.util.ArrayList;

import app.listeners2.ServiceHolder;

/**
 * Reorders the keys of the dock key ring: tracks the key selected for reordering
 * and the view currently lifted by a touch drag, and saves every new order.
 */
public final class DockKeyReorderer {
    /** The key selected for keyboard reordering; null until the user selects one. */
    public PhraseEntry selectedKey;
    /** View currently lifted by a touch drag, or null while idle. */
    public View dragView;
    /** Child index of dragView when its drag began. */
    public int originIndex;
    /**
     * Raw screen coordinates at ACTION_DOWN. moved latches once the drag passes touch slop.
     */
    public float downX, downY;
    public boolean moved;
    // External references, captured once when the reorderer is built.
    public final DockKeyRing keyRing;
    public final ServiceHolder serviceHolder;
    /**
     * Reorder mode. While false, key touches go unconsumed and refreshSelection paints every key
     * normally.
     */
    public boolean editing;

    public DockKeyReorderer(DockKeyRing keyRing, ServiceHolder serviceHolder) {
        this.keyRing = keyRing;
        this.serviceHolder = serviceHolder;
    }

    /**
     * Null for an out-of-range index or a non-PhraseEntry tag. removeSelected relies on this for
     * -1 once the ring is empty.
     */
    public final PhraseEntry keyAt(int index) {
        PhraseEntry result = null;
        if (index >= 0 && index < keyRing.getChildCount()) {
            Object tag = keyRing.getChildAt(index).getTag();
            if (tag instanceof PhraseEntry) {
                result = (PhraseEntry) tag;
            }
        }
        return result;
    }

    public final void attachListeners(View view) {
        view.setOnTouchListener(new TouchDispatcher(0, this));
        Context context = view.getContext();
        ViewCompat.addAccessibilityAction(view, context.getString(2131886276), new ReorderClickListener(this, 0));
        ViewCompat.addAccessibilityAction(view, context.getString(2131886277), new ReorderClickListener(this, 1));
        ViewCompat.addAccessibilityAction(view, context.getString(2131886279), new ReorderClickListener(this, 2));
    }

    /**
     * dragView and moved are cleared first, so a repeated call, or one with nothing lifted, only
     * returns.
     */
    public final void finishDrag(int targetIndex) {
        View dragged = dragView;
        dragView = null;
        moved = false;
        if (dragged == null) {
            return;
        }
        // Cancelling the slide animations before zeroing translations keeps one from finishing
        // afterward and leaving a key offset.
        for (int i = 0; i < keyRing.getChildCount(); i++) {
            View child = keyRing.getChildAt(i);
            child.animate().cancel();
            child.setTranslationX(0f);
            child.setTranslationY(0f);
        }
        dragged.setElevation(0f);
        // Reorders only when the slot changed and the view still sits at originIndex.
        // Remove-then-add places it at targetIndex in the final order: 1 to 3 puts it at 3 and
        // shifts keys 2–3 down to 1–2.
        if (targetIndex != originIndex && keyRing.indexOfChild(dragged) == originIndex) {
            keyRing.removeViewAt(originIndex);
            keyRing.addView(dragged, targetIndex);
            WhisperInputMethodService service = serviceHolder.service;
            service.saveDockActions(currentKeyOrder());
            service.updateDockButtons();
        }
        refreshSelection();
    }

    /** The child index holding [key], or -1 if none. */
    public final int indexOfKey(PhraseEntry key) {
        for (int i = 0; i < keyRing.getChildCount(); i++) {
            if (keyRing.getChildAt(i).getTag() == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing when no key is selected or the target falls outside the ring, so moving the
     * first key back is a no-op.
     */
    public final void moveSelected(int delta) {
        int index = indexOfKey(selectedKey);
        int target = index + delta;
        if (index < 0 || target < 0 || target >= keyRing.getChildCount()) {
            return;
        }
        View moving = keyRing.getChildAt(index);
        keyRing.removeViewAt(index);
        keyRing.addView(moving, target);
        refreshSelection();
        WhisperInputMethodService service = serviceHolder.service;
        service.saveDockActions(currentKeyOrder());
        service.updateDockButtons();
    }

    /** The key order currently shown in the ring. */
    public final ArrayList<PhraseEntry> currentKeyOrder() {
        // Children without a PhraseEntry tag are left out of the saved order.
        ArrayList<PhraseEntry> order = new ArrayList<>();
        for (int i = 0; i < keyRing.getChildCount(); i++) {
            Object tag = keyRing.getChildAt(i).getTag();
            if (tag instanceof PhraseEntry) {
                order.add((PhraseEntry) tag);
            }
        }
        return order;
    }

    /**
     * Paint the ring to match the model: the selected key stays opaque and is
     * marked selected; everything else is dimmed and unselected. Outside of reorder
     * mode ([dragging] false) every key renders normally.
     */
    public final void refreshSelection() {
        for (int i = 0; i < keyRing.getChildCount(); i++) {
            View child = keyRing.getChildAt(i);
            boolean selected = editing && child.getTag() == selectedKey;
            child.setAlpha(editing && !selected ? 0.55f : 1f);
            child.setSelected(selected);
        }
    }

    /** Removes the selected key from the ring and selects the key now in its place. */
    public final void removeSelected() {
        int index = indexOfKey(selectedKey);
        if (index < 0) {
            return;
        }
        keyRing.removeViewAt(index);
        // Selects the key that slid into the removed slot, or the new last key. An empty ring
        // selects null.
        selectedKey = keyAt(Math.min(index, keyRing.getChildCount() - 1));
        refreshSelection();
        WhisperInputMethodService service = serviceHolder.service;
        service.saveDockActions(currentKeyOrder());
        service.updateDockButtons();
        service.updateDockButtons();
    }

    /** Makes the view's key the selected one and repaints the ring. */
    public final void selectView(View view) {
        Object tag = view.getTag();
        // Reselecting the current key skips the repaint and the update call.
        if (tag instanceof PhraseEntry && tag != selectedKey) {
            selectedKey = (PhraseEntry) tag;
            refreshSelection();
            WhisperInputMethodService service = serviceHolder.service;
            service.updateDockButtons();
        }
    }

    /** The child whose center is nearest to the dragged view's center moved by (tx, ty). */
    public final int nearestSlot(float tx, float ty) {
        // Requires a lifted dragView. Squared distances are enough for comparison. Ties go to the
        // lower index, and an empty ring returns originIndex.
        float cx = dragView.getLeft() + dragView.getWidth() / 2f + tx;
        float cy = dragView.getTop() + dragView.getHeight() / 2f + ty;
        int best = originIndex;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < keyRing.getChildCount(); i++) {
            View child = keyRing.getChildAt(i);
            float childDx = child.getLeft() + child.getWidth() / 2f - cx;
            float childDy = child.getTop() + child.getHeight() / 2f - cy;
            float distance = childDx * childDx + childDy * childDy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
