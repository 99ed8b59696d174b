/*
 * Lays out its visible children as two side-by-side blocks, the first half (rounded up) at the
 * left edge and the rest to the right, each a grid of equal cells sized to the widest and tallest
 * child. onMeasure picks the shared column count, 1 to 4, that lets both blocks plus minGap fit
 * the width and stores it in columns; onLayout reads that value, so it depends on a prior measure
 * pass. The height is the row count of the fuller block times the cell height.
 */
package com.quadalor.ime;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.listeners2.AttrIds;

public class DockKeyRing extends ViewGroup {

    public static final int NO_GAP = 0;

    /**
     * Written by onMeasure and read by onLayout; 4 also applies when no visible child has a width.
     */
    public int columns = 4;
    /**
     * When set, the per-block target column count is halved (rounded up), so each block wraps onto
     * more rows.
     */
    public boolean twoRows;
    public int minGap;

    public DockKeyRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(
                attrs,
                AttrIds.attrIds
        );
        // Index 0 of AttrIds.attrIds supplies the gap in pixels; NO_GAP (0) applies when the
        // attribute is absent.
        minGap = attributes.getDimensionPixelSize(0, NO_GAP);
        attributes.recycle();
    }

    public void setMinGap(int minGap) {
        // An unchanged value returns early, so no needless relayout is requested.
        if (this.minGap == minGap) {
            return;
        }
        this.minGap = minGap;
        requestLayout();
    }

    public void setTwoRows(boolean twoRows) {
        // Same early return as setMinGap: only a real change triggers requestLayout.
        if (this.twoRows == twoRows) {
            return;
        }
        this.twoRows = twoRows;
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availWidth = MeasureSpec.getSize(widthMeasureSpec);

        int cellWidth = 0;
        int cellHeight = 0;
        int count = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no cell and are not counted; INVISIBLE ones still do.
            if (child.getVisibility() == GONE) {
                continue;
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            count++;
        }

        if (cellWidth <= 0) {
            columns = 4;
        } else {
            int sepGap = minGap;
            // Target columns per block is half the children rounded up, e.g. 7 children give
            // (7+1)/2 = 4, and with twoRows (4+1)/2 = 2.
            int perRow = (count + 1) / 2;
            if (twoRows) {
                perRow = (perRow + 1) / 2;
            }
            columns = countFitting(availWidth, cellWidth, sepGap, perRow);
        }

        int topItems = (count + 1) / 2;
        // Ceiling division gives rows per block: with 7 children and 3 columns the left block
        // holds 4 (2 rows) and the right 3 (1 row), so naturalHeight is 2 × cellHeight.
        int perRowTop = topItems <= 0 ? 0 : (topItems + columns - 1) / columns;
        int bottomItems = count - topItems;
        int perRowBottom = bottomItems <= 0 ? 0 : (bottomItems + columns - 1) / columns;
        int naturalHeight = Math.max(perRowTop, perRowBottom) * cellHeight;

        int naturalWidth = columns * cellWidth;
        int sideMar = Math.max(0, availWidth - naturalWidth * 2);

        // The width always takes the full spec size; only the height is reconciled with the
        // parent's constraint by resolveSize.
        int measuredHeight = resolveSize(naturalHeight, heightMeasureSpec);
        setMeasuredDimension(availWidth, measuredHeight);
    }

    /**
     * Clamps the target to 1..4, then walks down to the first count where two blocks of that many
     * cells plus sepGap fit. Example: avail 400, cell 60, gap 20, target 4: 480+20 > 400, then 3
     * gives 360+20 = 380, so 3. It returns 1 even when a single column does not fit.
     */
    public static int countFitting(int availWidth, int cellWidth, int sepGap, int idealCols) {
        int idealClamped = Math.min(4, Math.max(1, idealCols));
        if (cellWidth <= 0) {
            return idealClamped;
        }
        for (int col = idealClamped; col > 1; col--) {
            int naturalWidth = col * 2 * cellWidth;
            if (naturalWidth + sepGap <= availWidth) {
                return col;
            }
        }
        return 1;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int totalWidth = right - left;

        // Cell size is recomputed from measured sizes with the same rule as onMeasure, so the grid
        // here matches the one measured.
        int cellWidth = 0;
        int cellHeight = 0;
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            count++;
        }

        if (count == 0) {
            return;
        }

        int leftCount = (count + 1) / 2;
        int naturalWidth = columns * cellWidth;
        // The right block starts at totalWidth − naturalWidth, flush with the right edge, but
        // never left of naturalWidth, so it cannot overlap the left block. Example: width 500,
        // block 180 gives 320.
        int sideMargin = Math.max(naturalWidth, totalWidth - naturalWidth);
        int index = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            boolean onLeft = index < leftCount;
            int idx = onLeft ? index : index - leftCount;
            int col = idx % columns;
            int row = idx / columns;

            // The cells in this row: full rows hold columns items, the last may hold fewer, and
            // offset centres a short row. Example: 4 left items, 3 columns: row 1 has span 1,
            // offset (180−60)/2 = 60.
            int span = Math.min(
                    columns,
                    (onLeft ? leftCount : count - leftCount) - row * columns
            );
            int side = onLeft ? 0 : sideMargin;
            int offset = (naturalWidth - span * cellWidth) / 2;
            int x = side + offset + col * cellWidth;

            // Rows stack from the top with no vertical gap.
            int y = row * cellHeight;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            index++;
        }
    }
}
