/*
 * Runs one of four actions from a channel group's options dialog, chosen by mode. Every branch
 * first dismisses the dialog held in dialogs[0] and then hands the group to the activity. Mode 0
 * starts reordering, mode 1 opens a confirmation to hide the group, and mode 2 or any other value
 * asks to add or remove the group as a favourite.
 */
package tv.clear.player;

import helpers.StringBuilderHelper;

public final class GroupActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final SettingsDialog[] dialogs;
    public final ChannelGroup2 group;

    /**
     * The dialog is reached through a one-element array, so dialogs[0] must be set before run
     * executes, even if it is filled only after this object is built.
     */
    public GroupActionRunnable(MainActivity activity, SettingsDialog[] dialogs, ChannelGroup2 group, int mode) { this.mode = mode;
        this.activity = activity;
        this.dialogs = dialogs;
        this.group = group;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        final ChannelGroup2 group = this.group;
        final SettingsDialog[] dialogs = this.dialogs;
        switch (mode) {
            case 0: {
                int i1 = MainActivity.DEFAULT_MODE;
                activity.getClass();
                dialogs[0].dismiss();
                MediaItem currentChannel = activity.currentChannel;
                // With no channel playing, an empty string is passed in place of a channel id.
                activity.startChannelReorder(group, currentChannel == null ? "" : currentChannel.id);
                return;
            }
            case 1: {
                int i1 = MainActivity.DEFAULT_MODE;
                dialogs[0].dismiss();
                String message = StringBuilderHelper.buildText(new StringBuilder("Hide "), group.label, "?");
                MainActivity activity1 = this.activity;
                // The group is hidden only if the user takes the confirm action, which runs
                // ChannelOrderTask in mode 6 for this group; for a group named News the title
                // reads "Hide News?".
                SettingsSheet.showWithActions(activity1, message, "Channels are kept. Restore the group in Manage groups. Favourites, recent channels and current playback remain available.", "Hide group", "Keep visible", new ChannelOrderTask(activity1, group, 6));
                return;
            }
            case 2: {
                int i1 = MainActivity.DEFAULT_MODE;
                activity.getClass();
                dialogs[0].dismiss();
                activity.confirmGroupFavourite(group, true);
                return;
            }
            default: {
                int i1 = MainActivity.DEFAULT_MODE;
                activity.getClass();
                dialogs[0].dismiss();
                activity.confirmGroupFavourite(group, false);
                return;
            }
        }
    }
}
