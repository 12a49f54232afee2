/*
 * Holds a row view with no state beyond what RecyclerView.ViewHolder keeps.
 */
package tv.clear.player;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(View view) {
        super(view);
    }
}
