/*
 * Holds references to the already built views of one list row: container, icon, badge, title,
 * subtitle, status text and two action views. The row layout is also passed to the base holder.
 */
package tv.clear.player;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ChannelItemViewHolder
        extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final ImageView icon;
    public final ArtworkView2 badge;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ArtworkView primaryAction;
    public final ArtworkView secondaryAction;
    public final TextView statusText;

    /**
     * The badgeEmoji and badgeText parameters are stored as badge and statusText.
     */
    public ChannelItemViewHolder(LinearLayout row, ImageView icon, ArtworkView2 badgeEmoji, TextView title, TextView subtitle, ArtworkView primaryAction, ArtworkView secondaryAction, TextView badgeText) {
        super(row);
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.statusText = badgeText;
        this.container = row;
        this.icon = icon;
        this.badge = badgeEmoji;
        this.titleText = title;
        this.subtitleText = subtitle;
    }
}
