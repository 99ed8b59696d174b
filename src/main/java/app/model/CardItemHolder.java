/*
 * Holder for a list row whose root view is the card itself. Any other root view fails the cast
 * when the holder is built.
 */
package app.model;

import android.view.View;

import com.google.android.material.card.MaterialCardView;

import androidx.recyclerview.widget.RecyclerView;

public final class CardItemHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView cardView;

    public CardItemHolder(View view) {
        super(view);
        this.cardView = (MaterialCardView) view;
    }
}
