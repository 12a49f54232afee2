/*
 * Long-press listener whose kind picks the action. Kind 0 shows the channels of MainActivity's
 * selected playlist, kind 1 opens actions for the current channel, and any other kind forwards a
 * ChannelRowView's channel to its listener.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;

public final class LongClickHandler2 implements View.OnLongClickListener {
    public final int kind;
    public final KeyEvent.Callback owner;

    public LongClickHandler2(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                MainActivity a0 = (MainActivity) owner;
                a0.showGroupChannels(a0.selectedPlaylist, false);
                // Every branch returns true, so the long press is consumed even when there is no
                // channel to act on.
                return true;
            case 1:
                MainActivity a1 = (MainActivity) owner;
                if (a1.currentChannel != null) {
                    a1.showChannelActions(a1.currentChannel);
                }
                return true;
            default:
                ChannelRowView row2 = (ChannelRowView) owner;
                if (row2.channel != null) {
                    row2.listener.onItemSelected(row2.channel);
                }
                return true;
        }
    }
}
