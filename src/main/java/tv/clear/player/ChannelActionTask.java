/*
 * Runs one action from an event's menu in SportsGuideDialog, with mode choosing which. Every mode
 * first dismisses the dialog in slot 0 of the shared array, read at run time. Modes 0 and 1 open a
 * chooser or a search over the matching channels, 2 opens the follow menu and 3 searches all
 * playlist channels. Any other mode opens the record menu for the first match.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ChannelActionTask implements Runnable {
    public final int mode;
    public final SportsGuideDialog host;
    public final SettingsDialog[] dialogs;
    public final ArrayList items;
    public final EpgProgram target;

    public ChannelActionTask(SportsGuideDialog dialog, SettingsDialog[] container, ArrayList event, EpgProgram item, int mode) {
        this.mode = mode; this.host = dialog; this.dialogs = container; this.items = event; this.target = item;
    }

    @Override
    public final void run() {
        EpgProgram event = target; ArrayList all = items; SettingsDialog[] container = dialogs; SportsGuideDialog dialog = host;
        switch (mode) { case 0: {
            container[0].dismiss();
            ArrayList<MediaItem> channels = new ArrayList<>();
            // Every item must be a ChannelPosition, or the cast throws.
            for (Object match : all) channels.add(((ChannelPosition) match).channel);
            dialog.showChannelChooser(event, channels, new PresenterRunnable(dialog, event, all, 2));
        break; }
        case 1: {
            container[0].dismiss();
            ArrayList channels = new ArrayList<>();
            // Flattens the competition groups in the map's iteration order.
            for (List group : (Collection<List>) EventUtils.groupByCompetition(all).values()) channels.addAll(group);
            dialog.showChannelSearch(event, channels, "Search matching channels", new PresenterRunnable(dialog, event, all, 4));
        break; }
        case 2: container[0].dismiss(); dialog.showFollowMenu(event, new PresenterRunnable(dialog, event, all, 0)); break;
        case 3: container[0].dismiss(); dialog.showChannelSearch(event, dialog.playlistChannels, "Search all playlists", new PresenterRunnable(dialog, event, all, 3)); break;
        default: container[0].dismiss(); PlaybackListener listener = dialog.selectionListener;
            // Uses the first item's channel, so an empty list throws IndexOutOfBoundsException.
            // The programme takes the event's start, end and channel id.
            MediaItem channel = ((ChannelPosition) all.get(0)).channel;
            Programme programme = new Programme(event.startTime, event.endTime, event.channelId);
            MainActivity activity = listener.activity;
            activity.showRecordMenu(channel, programme); break; }
    }

    /**
     * Same as the first constructor, with the item and the list taken in the opposite order.
     */
    public ChannelActionTask(SportsGuideDialog dialog, SettingsDialog[] container, EpgProgram item, ArrayList event, int mode) {
        this.mode = mode; this.host = dialog; this.dialogs = container; this.target = item; this.items = event;
    }
}
