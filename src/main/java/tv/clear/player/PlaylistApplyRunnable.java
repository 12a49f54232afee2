/*
 * Main-thread follow-up of a playlist added from the setup form (TaskRunnable2 task 8): installs
 * the reloaded playlists and channels, selects the new playlist, queues its guide when it has a
 * guide URL, and reports success through the fixtures cache, which closes the setup dialog and
 * shows the new playlist.
 */
package tv.clear.player;

import java.util.ArrayList;

import app.sports.FixturesCache;
import playlist.TitleMatcher;

public final class PlaylistApplyRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList<Playlist> playlists;
    public final ArrayList<MediaItem> channels;
    public final String playlistId;
    public final FixturesCache callback;
    public final int count;
    public final TitleMatcher request;
    public final Playlist playlist;

    public PlaylistApplyRunnable(MainActivity activity, ArrayList<Playlist> playlists, ArrayList<MediaItem> channels,
            String playlistId, FixturesCache callback, int count, TitleMatcher request, Playlist playlist) {
        this.activity = activity;
        this.playlists = playlists;
        this.channels = channels;
        this.playlistId = playlistId;
        this.callback = callback;
        this.count = count;
        this.request = request;
        this.playlist = playlist;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        // A result that arrives after the activity is destroyed is dropped.
        if (a.isDestroyed()) return;
        a.busy = false;
        a.playlistSources = playlists;
        a.applyChannelList(channels);
        a.selectedPlaylist = playlistId;
        a.showStatus("Playlist added · " + playlist.name + " · " + count + " channels");
        // An empty guide URL queues nothing; enqueue refuses a playlist without one.
        a.guideUpdater.enqueue(playlist);
        // Tells the setup dialog and its phone page, then closes the dialog and shows the playlist.
        callback.run();
    }
}
