/*
 * Restores focus and scroll position in the channel list once, just before the next frame is
 * drawn.
 */
package tv.clear.player;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.RecyclerView;

public final class FocusRestoreListener implements ViewTreeObserver.OnPreDrawListener {
    public final MainActivity activity;
    public final int position;
    public final LinearLayoutManager layoutManager;
    public final int offset;
    public final SavedViewState anchor;

    public FocusRestoreListener(MainActivity host, int focusedPosition, LinearLayoutManager channelLayout, int rowHeight, SavedViewState restoreAnchor) {
        activity = host;
        position = focusedPosition;
        layoutManager = channelLayout;
        offset = rowHeight;
        anchor = restoreAnchor;
    }

    @Override public final boolean onPreDraw() {
        MainActivity host = activity;
        // Removes itself first so the restore runs only on the first pre-draw pass.
        host.channelRecycler.getViewTreeObserver().removeOnPreDrawListener(this);
        RecyclerView.ViewHolder mfocus = host.channelRecycler.findViewHolderForAdapterPosition(position);
        // Focuses the row view directly when one is bound at that position, and otherwise falls
        // back to focusChannelRow.
        if (mfocus != null) {
            mfocus.itemView.requestFocus();
        } else {
            host.focusChannelRow(position, 0);
        }
        // Applied after focus is set, so the stored anchor offset takes effect last.
        layoutManager.scrollToPositionWithOffset(offset, anchor.scrollOffset);
        host.updateNowPlayingMarkers();
        // Returning true lets the current frame draw.
        return true;
    }
}
