package app.core;

import android.view.View;

/**
 * View holder without extra state.
 */
public final class SimpleViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    /**
     * Adds no state and hands the view to the base class unchanged.
     */
    public SimpleViewHolder(View view) {
        super(view);
    }
}
