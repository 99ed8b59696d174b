package app.model;

import android.view.View;

import com.google.android.material.card.MaterialCardView;

import lists.ListItemHolder;

/**
 * The row view itself must be a MaterialCardView, otherwise construction throws.
 */
public final class CardItemHolder extends ListItemHolder {
    public final MaterialCardView cardView;

    public CardItemHolder(View view) {
        super(view);
        this.cardView = (MaterialCardView) view;
    }
}
