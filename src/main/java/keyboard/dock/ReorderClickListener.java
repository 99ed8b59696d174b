/*
 * Adapts the three reorder accessibility actions to DockKeyReorderer, selecting the acted-on key
 * before moving or removing it.
 */
package keyboard.dock;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import android.view.View;

/** Accessibility actions for a dock key: move it back, move it forward, or remove it. */
public final class ReorderClickListener implements AccessibilityViewCommand {
    public final int kind;
    public final DockKeyReorderer reorder;

    public ReorderClickListener(DockKeyReorderer dockKeyReorderer, int i) {
        this.kind = i;
        this.reorder = dockKeyReorderer;
    }

    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        // Kind 0 moves one slot toward index 0, kind 1 one slot away, and any other value removes
        // the key; each reports success even when moveSelected does nothing at either end of the
        // ring.
        switch (this.kind) {
            case 0:
                DockKeyReorderer dockKeyReorderer = this.reorder;
                dockKeyReorderer.selectView(view);
                dockKeyReorderer.moveSelected(-1);
                return true;
            case 1:
                DockKeyReorderer dockKeyReorderer2 = this.reorder;
                dockKeyReorderer2.selectView(view);
                dockKeyReorderer2.moveSelected(1);
                return true;
            default:
                DockKeyReorderer dockKeyReorderer3 = this.reorder;
                dockKeyReorderer3.selectView(view);
                dockKeyReorderer3.removeSelected();
                return true;
        }
    }
}
