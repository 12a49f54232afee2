/*
 * Keeps one row's root layout, through the base class, together with its artwork view and two text
 * views, all fixed at construction.
 */
package tv.clear.player;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class LayoutHolder extends RecyclerView.ViewHolder {
    public final ArtworkView2 item;
    public final TextView primaryText;
    public final TextView secondaryText;

    public LayoutHolder(LinearLayout root, ArtworkView2 artwork, TextView primaryText, TextView secondaryText) {
        super(root);
        this.item = artwork;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }
}
