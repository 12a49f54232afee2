/*
 * Handles picking a channel for a program. It remembers the choice, closes the picker and the host
 * guide, then switches the main screen to TV and tunes the chosen channel.
 */
package tv.clear.player;

import android.view.View;

import androidx.activity.ComponentDialog;

public final class ChannelPickClickListener implements View.OnClickListener {
    public final ButtonListAdapter owner;
    public final EpgProgram item;
    public final MediaItem channel;
    public final boolean[] done;
    public final ComponentDialog dialog;

    public ChannelPickClickListener(ButtonListAdapter owner, EpgProgram item, MediaItem channel, boolean[] done, ComponentDialog dialog) {
        this.owner = owner;
        this.item = item;
        this.channel = channel;
        this.done = done;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        SportsGuideDialog dialog2 = owner.host;
        EpgProgram item = this.item;
        MediaItem channel = this.channel;
        dialog2.savePreferredChannel(item, channel);
        // done is a one-element array shared with whoever built this listener, so that code can
        // see a pick was made.
        done[0] = true;
        dialog.dismiss();
        dialog2.dismiss();
        MainActivity mainActivity = dialog2.selectionListener.activity;
        int i = MainActivity.DEFAULT_MODE;
        mainActivity.switchToTv();
        mainActivity.tuneChannel(channel, true);
    }
}
