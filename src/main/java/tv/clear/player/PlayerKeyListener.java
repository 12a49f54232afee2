/*
 * D-pad keys on a row of the main screen's group list. Right moves to the channel list, showing
 * the row's group first when another one is shown; left widens the nav rail and focuses it.
 * Other keys go to the row's LongPressKeyHandler, which turns a held OK into a long click.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;

public final class PlayerKeyListener implements View.OnKeyListener {
    public final ChannelListAdapter adapter;
    public final TextViewHolder holder;
    public final ChannelGroup2 group;

    public PlayerKeyListener(ChannelListAdapter adapter, TextViewHolder holder, ChannelGroup2 group) {
        this.adapter = adapter;
        this.holder = holder;
        this.group = group;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        MainActivity activity = adapter.activity;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!group.header && (!activity.selectedPlaylist.equals(group.playlistId) || !activity.groupFilter.equals(group.group))) activity.selectGroup(group);
                activity.setNavMode(1, false);
                activity.focusCurrentChannel();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                activity.setNavExpanded(true);
                activity.navRail.getChildAt(2).requestFocus();
            }
            return true;
        }
        return holder.helper.onKey(view, keyCode, event);
    }
}
