/*
 * Tracks background playlist updates and records each one's progress in the library
 * SharedPreferences, under playlist_attempt_, playlist_error_ and playlist_phase_ keys that end in
 * the playlist id. startUpdate() marks an id as in progress, posts a notice to the main thread and
 * queues the work on a single-thread executor, so updates run one after another. On construction,
 * any phase still set to updating is rewritten as interrupted, with an error message. close()
 * stops the executor and drops queued main-thread callbacks.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaylistUpdateTracker implements AutoCloseable {
    public final Context context;
    public final MainActivityCallback listener;
    public final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final HashSet inProgress = new HashSet();
    public final ConcurrentHashMap.KeySetView<String, Boolean> staleKeys = ConcurrentHashMap.newKeySet();
    public volatile Thread updateThread;
    public final SharedPreferences prefs;
    public volatile boolean closed;
    public volatile String currentPlaylist = "";
    public PlaylistUpdateTracker(MainActivity activity, MainActivityCallback listener) {
        context = activity.getApplicationContext();
        prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
        this.listener = listener;
        // Updates still marked as running were cut off by the last process exit.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("playlist_phase_")
                    && "updating".equals(entry.getValue())) {
                prefs.edit()
                        .putString(entry.getKey(), "interrupted")
                        .putString(
                                "playlist_error_"
                                        + entry.getKey().substring(15),
                                "Previous update interrupted. Saved channels kept.")
                        .apply();
            }
        }
    }

    /**
     * Returns false when the tracker is closed, when logoUrl is empty, or when the id is already
     * in progress, because HashSet.add rejects duplicates. synchronized keeps that check and the
     * insert atomic.
     */
    public final synchronized boolean startUpdate(Playlist input) {
        if (closed || input.logoUrl.isEmpty() || !inProgress.add(input.playlistId)) {
            return false;
        }
        final String playlistId = input.playlistId;
        staleKeys.remove(playlistId);
        // The attempt time is set, the old error is cleared, and the phase becomes updating, which
        // the constructor turns into interrupted if it is still there after a restart.
        prefs.edit()
                .putLong("playlist_attempt_" + playlistId, System.currentTimeMillis())
                .putString("playlist_error_" + playlistId, "")
                .putString("playlist_phase_" + playlistId, "updating")
                .apply();
        mainHandler.post(new MultiTaskRunnable(2, this, playlistId, false));
        executor.execute(new TaskRunner(this, playlistId, 13));
        return true;
    }

    @Override
    public final void close() {
        closed = true;
        // shutdownNow interrupts the running update and discards the queued ones.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
