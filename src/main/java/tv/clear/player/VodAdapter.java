/*
 * Turns the episodes of one title into tiles. Each bind shows the episode title and its label,
 * with a check mark when the "vod-watched" preferences flag its episode id. It also sets an image,
 * falling back to the title's backdrop, and click handlers tied to that episode.
 */
package tv.clear.player;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class VodAdapter extends RecyclerView.Adapter {
  public final VodLibraryActivity activity;
  public final List items;
  public final XtreamVod.Title title;
  public VodAdapter(VodLibraryActivity activity, XtreamVod.Title title, List items) {
    this.activity = activity;
    this.title = title;
    this.items = items;
  }
  @Override
  public final int getItemCount() {
    return items.size();
  }
  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holderBase, int position) {
    LayoutHolder holder = (LayoutHolder) holderBase;
    // Items must be ChannelKey entries; any other type fails this cast.
    ChannelKey e = (ChannelKey) items.get(position);
    String label = VodLibraryActivity.episodeLabel(e);
        String logo = e.agent;
        String title = e.label;
        String accessibilityLabel = label + " · " + title;
        holder.primaryText.setText(title);
        VodLibraryActivity activity = this.activity;
        XtreamVod.Title titleEntity = this.title;
        // This request id is the preferences key read for the watched mark and passed to the
        // long-click listener.
        String episodeId = activity.episodeRequest(titleEntity, e).id;
        holder.secondaryText.setText(VodLibraryActivity.episodeLabel(e) + (activity.getSharedPreferences("vod-watched", 0).getBoolean(episodeId, false) ? "  ✓" : ""));
        View episodeView = holder.itemView;
        episodeView.setOnLongClickListener(new WatchedLongClickListener(activity, episodeId, null, new ActionRunnable3(this, holder, 4)));
        // 0 is View.VISIBLE, so the secondary line is shown on every bind.
        holder.secondaryText.setVisibility(0);
        episodeView.setContentDescription(accessibilityLabel);
    String displayLogo = logo.isEmpty() ? titleEntity.backdrop() : logo;
        holder.item.setItem(VodLibraryActivity.toTitleItem(titleEntity, displayLogo));
        episodeView.setOnClickListener(new ActionClickListener(this, e, 1));
  }
  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return VodLibraryActivity.createTitleTile(activity, false);
  }
}
