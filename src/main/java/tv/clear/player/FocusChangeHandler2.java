/*
 * Reacts to focus moving through two lists, where focus alone acts as selection. In the channel
 * list (kind 0), focusing a group row selects that group, unless a reorder session is running or
 * that group is already shown with no search. In the guide dialog's list (other kinds), focusing
 * an option applies its playlist, group and favourites-only filter. Header rows only record the
 * focused index.
 */
package tv.clear.player;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Focus listener shared by two lists.
 * Switch on the integer constructor parameter selects behaviour and cast type.
 */
public final class FocusChangeHandler2 implements View.OnFocusChangeListener {
    public final int kind;
    /**
     * Must be a ChannelListAdapter for kind 0, and otherwise a MixedListAdapter whose source is a
     * ChannelGuideDialog, or the casts throw ClassCastException.
     */
    public final RecyclerView.Adapter owner;
    /** View-holder object — a TextViewHolder (case 0) or ButtonHolder2 (case 1). */
    public final RecyclerView.ViewHolder holder;
    /** Row object — a ChannelGroup2 (case 0) or Option (case 1). */
    public final Object item;

    public FocusChangeHandler2(RecyclerView.Adapter owner, RecyclerView.ViewHolder holder, Object item,
            int kind) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0: {
                ChannelListAdapter channelListAdapter = (ChannelListAdapter) owner;
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                ChannelGroup2 favouriteItem = (ChannelGroup2) item;
                if (!hasFocus) {
                    // Losing focus stops the row's helper, and nothing else happens on loss.
                    textViewHolder.helper.cancelLongPress();
                }
                int position = textViewHolder.getPosition();
                // A position of -1 is ignored, so lastFocusedIndex is never set to it.
                if (hasFocus && position != -1) {
                    MainActivity mainActivity = channelListAdapter.activity;
                    mainActivity.lastFocusedIndex = position;
                    boolean notHeader = !favouriteItem.header;
                    // No group change happens while a reorder session exists, so moving focus
                    // during reordering leaves the current group in place.
                    if (mainActivity.reorderSession == null
                            && notHeader) {
                        // Skips selectGroup when the same playlist and group are already shown
                        // with no search. With a non-empty search query, selectGroup is called
                        // even for the same group.
                        if (mainActivity.selectedPlaylist.equals(favouriteItem.playlistId)
                                && mainActivity.groupFilter.equals(favouriteItem.group)
                                && mainActivity.searchQuery.isEmpty()) {
                            return;
                        }
                        channelListAdapter.activity.selectGroup(favouriteItem);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                MixedListAdapter mixedAdapter = (MixedListAdapter) owner;
                RecyclerView.ViewHolder vh = holder;
                Option option = (Option) item;
                ChannelGuideDialog channelGuideDialog = (ChannelGuideDialog) mixedAdapter.source;
                if (hasFocus) {
                    // Recorded for header rows too, but only non-header options change the
                    // filters.
                    channelGuideDialog.selectedIndex = vh.getPosition();
                    if (!option.header) {
                        channelGuideDialog.selectedPlaylist = option.playlistId;
                        channelGuideDialog.selectedGroup = option.group;
                        channelGuideDialog.favouritesOnly = option.favouritesOnly;
                        // All three filter fields are set before applyFilters(false) runs, so it
                        // sees them together.
                        channelGuideDialog.applyFilters(false);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
