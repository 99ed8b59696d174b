/*
 * Holds a model row's title and subtitle text views. They are looked up once per holder, so
 * binding does not repeat findViewById.
 */
package app.model;

import android.view.View;
import android.widget.TextView;

import com.quadalor.R;

import androidx.recyclerview.widget.RecyclerView;

public final class ModelItemHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;

    public ModelItemHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(R.id.modelTitle);
        this.subtitleView = (TextView) view.findViewById(R.id.modelSubtitle);
    }
}
