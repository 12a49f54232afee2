/*
 * Handles long presses in two lists. Kind 0 opens group actions for a channel-list row, and any
 * other kind may open the recording menu for a row in the recordings dialog.
 */
package tv.clear.player;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-click listener shared by two lists.
 * Switch on the integer constructor parameter selects behaviour and cast type.
 */
public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    /**
     * Must be a ChannelListAdapter for kind 0, and otherwise a MixedListAdapter whose source is a
     * RecordingsDialog, or the casts in onLongClick throw ClassCastException.
     */
    public final RecyclerView.Adapter owner;
    /** View-holder or data-row object depending on the case. */
    public final Object item;

    public LongClickHandler(RecyclerView.Adapter owner, Object item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                boolean z = true;
                ChannelListAdapter channelListAdapter = (ChannelListAdapter) owner;
                ChannelGroup2 favouriteItem = (ChannelGroup2) item;
                MainActivity.showGroupActions(channelListAdapter.activity, favouriteItem);
                // Always consumes the long press.
                return z;
            }
            default: {
                MixedListAdapter mixedAdapter = (MixedListAdapter) owner;
                boolean z = false;
                MediaItem2 mediaItem2 = (MediaItem2) item;
                RecordingsDialog recordingsDialog = (RecordingsDialog) mixedAdapter.source;
                // Series rows, and every row outside recordings mode, return false and leave the
                // long press unconsumed.
                if (recordingsDialog.recordingsMode && !mediaItem2.type.equals("series")) {
                    RecordingsDialog.showRecordingMenu(recordingsDialog, mediaItem2);
                    z = true;
                }
                return z;
            }
        }
    }
}
