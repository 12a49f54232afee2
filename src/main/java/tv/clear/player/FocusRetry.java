/*
 * Moves focus to a row that may not be laid out yet, reposting itself on the next animation frame
 * until it succeeds or runs out of attempts. attempts persists across reposts because the same
 * instance is posted again. Mode 0 targets the last focused group row in MainActivity; any other
 * mode targets the selected channel row of a ChannelGuideView.
 */
package tv.clear.player;

import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

/** Retries moving focus to the wanted row on later animation frames until it is laid out. */
public final class FocusRetry implements Runnable {
  public int attempts;
  public final int mode;
  public final KeyEvent.Callback view;

  public FocusRetry(KeyEvent.Callback view, int mode) {
    this.mode = mode;
    this.view = view;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        final MainActivity self = (MainActivity) view;
        if (self.playlistPanel.getVisibility() == android.view.View.VISIBLE) {
          if (self.focusController.focusState == 2) {
            RecyclerView.ViewHolder holder = self.groupList.findViewHolderForAdapterPosition(self.lastFocusedIndex);
            if (holder != null) {
              holder.itemView.requestFocus();
            } else if (attempts++ < 20) {
              self.groupList.postOnAnimation(this);
            } else {
              self.fallbackFocus.requestFocus();
            }
          }
        }
        return;
      default:
        final ChannelGuideView view = (ChannelGuideView) this.view;
        // While a refresh is pending, nothing is tried and no repost happens.
        if (!view.model.refreshPending) {
          if (view.getWidth() > 0 && view.getHeight() > 0) {
            // Scroll is clamped and the rows refreshed before the scan, so the row list reflects
            // the current size.
            view.clampScroll();
            view.refreshRows();
            for (Object row : view.rows) {
              LogoOverlay overlay = (LogoOverlay) row;
              if (overlay.bound && overlay.channel.id.equals(view.model.selectedChannelKey)) {
                overlay.view.requestFocus();
                return;
              }
            }
          }
          // Allows up to 12 reposts, then stops without moving focus.
          if (attempts++ < 12) {
            view.postOnAnimation(this);
          }
        }
    }
  }
}
