/*
 * View holder for one guide row. It keeps the artwork view and the title and subtitle text views
 * so that binding code can set them directly.
 */
package tv.clear.player;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class GuideRowHolder extends RecyclerView.ViewHolder {
  public final ArtworkView2 row;
  public final TextView titleView;
  public final TextView subtitleView;

  public GuideRowHolder(LinearLayout layout, ArtworkView2 row, TextView titleView, TextView subtitleView) {
    super(layout);
    this.row = row;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }
}
