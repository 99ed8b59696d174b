/*
 * Bridges a row's click to an index callback, passing the index that was fixed when the row's
 * listener was built.
 */
package app.ui;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {
    public final IndexCallback listener;
    public final int index;

    public IndexClickListener(IndexCallback indexCallback, int index) {
        this.listener = indexCallback;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.listener.onItemSelected(this.index);
    }
}
