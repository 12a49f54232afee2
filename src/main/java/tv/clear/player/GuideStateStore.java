/*
 * Tracks per-playlist guide update state in the "library" SharedPreferences, using keys
 * guide_phase_, guide_progress_, guide_error_, guide_attempt_ and guide_updated_ followed by the
 * playlist id. enqueue admits each playlist once, marks it queued and runs a TaskRunner on a
 * single-thread executor, so updates run one at a time. setPhase persists each transition and
 * posts a MultiTaskRunnable to the main thread. close marks the store closed, records interrupted
 * phases and stops the executor.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GuideStateStore implements AutoCloseable {
    public final Context context;
    public final MainActivityCallback listener;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LinkedHashSet activeIds = new LinkedHashSet();
    public final SharedPreferences prefs;
    public volatile String lastStatus = "";
    public final ConcurrentHashMap.KeySetView cancelledIds = ConcurrentHashMap.newKeySet();
    public volatile boolean closed;
    public volatile Thread worker;

    public GuideStateStore(MainActivity activity, MainActivityCallback listener) {
        this.context = activity.getApplicationContext();
        this.prefs = context.getSharedPreferences("library", 0);
        this.listener = listener;

        // Phases left as queued, downloading or importing are rewritten as interrupted, with an
        // error message. substring(12) strips the 12-character guide_phase_ prefix, so
        // guide_phase_abc gives the id abc.
        Iterator iterator = prefs.getAll().entrySet().iterator();

        while (true) {
            Map.Entry entry;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                entry = (Map.Entry) iterator.next();
            } while (!((String) entry.getKey()).startsWith("guide_phase_"));

            if (entry.getValue().equals("queued") || entry.getValue().equals("downloading") || entry.getValue().equals("importing")) {
                prefs.edit().putString((String) entry.getKey(), "interrupted").putString("guide_error_" + ((String) entry.getKey()).substring(12), "The previous update was interrupted. Saved guide kept.").apply();
            }
        }
    }

    public final void setPhase(String id, String phase, long progress, String error, boolean paintOnly) {
        prefs.edit().putString("guide_phase_" + id, phase).putLong("guide_progress_" + id, progress).putString("guide_error_" + id, error).apply();
        // Preferences are still written after close; only the main-thread post is skipped.
        if (!closed) {
            mainHandler.post(new MultiTaskRunnable(0, this, id, paintOnly));
        }
    }

    public final synchronized boolean enqueue(Playlist playlist) {
        // Rejects a closed store, an already active playlist, or one with an empty group. Being
        // synchronized keeps the contains check and the add atomic.
        if (!closed && !activeIds.contains(playlist.playlistId) && !playlist.group.isEmpty()) {
            cancelledIds.remove(playlist.playlistId);
            activeIds.add(playlist.playlistId);
            prefs.edit().putLong("guide_attempt_" + playlist.playlistId, System.currentTimeMillis()).putString("guide_error_" + playlist.playlistId, "").apply();
            setPhase(playlist.playlistId, "queued", 0L, "", false);
            executor.execute(new TaskRunner(this, playlist, 5));
            return true;
        }
        return false;
    }

    public final GuideUpdateStatus getState(String id) {
        String phase = prefs.getString("guide_phase_" + id, "idle");
        String error = prefs.getString("guide_error_" + id, "");
        // An idle phase with a non-empty stored error is reported as error.
        if (phase.equals("idle") && !error.isEmpty()) {
            phase = "error";
        }

        long progress = prefs.getLong("guide_progress_" + id, 0L);
        long updated = prefs.getLong("guide_updated_" + id, 0L);
        prefs.getLong("guide_attempt_" + id, 0L);
        return new GuideUpdateStatus(phase, error, progress, updated);
    }

    public final synchronized void close() {
        // closed is set first, so the setPhase calls below only persist interrupted and post
        // nothing. Callbacks already queued on the main handler are then removed.
        closed = true;
        Iterator iterator = activeIds.iterator();

        while (iterator.hasNext()) {
            setPhase((String) iterator.next(), "interrupted", 0L, "Update interrupted. Saved guide kept.", false);
        }
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
