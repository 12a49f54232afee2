/*
 * Kind 3 is the VOD library's playlist read: on the IO executor it loads the saved playlists, keeps
 * the Xtream Codes ones in their saved order and posts MultiTaskRunnable kind 3 to start one
 * catalogue load per playlist. When the database cannot be read, VodLibraryTask kind 5 shows that
 * the playlists are unavailable.
 */
package l0;

import java.util.ArrayList;

import tv.clear.player.MultiTaskRunnable;
import tv.clear.player.Playlist;
import tv.clear.player.PlaylistDatabase;
import tv.clear.player.VodLibraryActivity;
import tv.clear.player.VodLibraryTask;

public final class VodPlaylistsLoad implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    public VodPlaylistsLoad(Object target, boolean flag, int kind) {
        this.target = target;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public final void run() {
        VodLibraryActivity activity = (VodLibraryActivity) target;
        ArrayList<Playlist> playlists = new ArrayList<>();
        try (PlaylistDatabase db = new PlaylistDatabase(activity)) {
            // A url of exactly "xtream" marks an Xtream Codes playlist.
            for (Playlist playlist : db.loadPlaylists()) {
                if ("xtream".equals(playlist.url)) playlists.add(playlist);
            }
        } catch (Exception e) {
            activity.postRunnable(new VodLibraryTask(activity, 5));
            return;
        }
        activity.postRunnable(new MultiTaskRunnable(3, activity, playlists, flag));
    }
}
