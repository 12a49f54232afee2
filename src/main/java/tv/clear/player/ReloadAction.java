/*
 * Runs one of three jobs chosen by kind against a MainActivity. Kind 0 shows value as a long
 * toast. Kind 1 reacts only to the value "guide": it invalidates the guide cache, reloads the
 * guide-day count, restarts the clock's window when it is stale, and schedules a list refresh. Any
 * other kind looks up a MediaItem by value and posts a MainActivityTask3 with the result to
 * host.mainHandler. Kind 2 also drops items from a non-default playlist and posts related
 * channels.
 */
package tv.clear.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public final class ReloadAction implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public ReloadAction(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        int caseIndex = kind;
        String query = value;
        MainActivity host = activity;
        switch (caseIndex){ case 0:
            Toast.makeText(host, query, Toast.LENGTH_LONG).show();
            break;
        case 1:
            TimeWindow listRefresher = host.clock;

            String kindMe = query;
            if (kindMe.equals("guide")) {
                ChannelCache refresher = host.epgUpdater;
                if (refresher != null) {
                    refresher.invalidate();
                }
                listRefresher.counter = AppUtils.readGuideDays(host.prefs, host.selectedPlaylist);

                long currentTime = System.currentTimeMillis();
                // Staleness test: with counter 3 the window is 3 × 86,400,000 = 259,200,000 ms, so
                // the window restarts only when lastTime is more than three days before now.
                if (listRefresher.lastTime < currentTime - listRefresher.counter * 86400000L) {
                    listRefresher.start(currentTime);
                }
                // Runs for every "guide" value, whether or not the window was restarted.
                host.scheduleListRefresh();
            }
            break;
        default:
            MediaItem resolved = null;
            if (caseIndex == 2) {
                Handler ui = host.mainHandler;
                long candidateStart = SystemClock.elapsedRealtime();
                try {
                    MediaItem candidate = host.onBackCallback.findChannel(query);

                    // Items whose thumb starts with "demo:" are never resumed.
                    if (candidate != null && !candidate.thumb.startsWith("demo:")) {

                        resolved = candidate;
                    }
                    if (resolved != null) {
                        String defaultPlaylist = AppUtils.selectDefaultPlaylist(host, host.onBackCallback.loadPlaylists());
                        // An empty default playlist keeps the item; otherwise its sourceType must
                        // equal the default.
                        if (!defaultPlaylist.isEmpty() && !defaultPlaylist.equals(resolved.sourceType)) {
                            resolved = null;
                        }
                    }
                } catch (Exception e) {
                    // An item found before the failure is still resumed
                    Log.d("ClearTVPerf", "resume_lookup_failed");
                }
                Log.d("ClearTVPerf", "resume_lookup_ms=" + (SystemClock.elapsedRealtime() - candidateStart));

                final MediaItem finalResolved = resolved;
                // Posted even when resolved is null, so the UI side always hears back; kind 3
                // marks this resume path.
                ui.post(new MainActivityTask3(host, finalResolved, 3));
                MediaItem toolbarItem = resolved;
                // Related channels load only for a resolved item on a live activity, and any
                // failure here is dropped without a log.
                if (toolbarItem != null && !host.isDestroyed()) {
                    try {
                        ArrayList allChannels = host.onBackCallback.loadPlaylists();
                        ArrayList relatedChannels = host.onBackCallback.loadNearbyChannels(toolbarItem);
                        ui.post(new TaskRunnable2(host, relatedChannels, allChannels, 14));
                    } catch (Exception e) {
                    }
                }
            } else {
                // Every kind other than 0, 1 and 2 lands here: same lookup and "demo:" filter, no
                // playlist check, and exceptions are not caught.
                MediaItem readBorder = host.onBackCallback.findChannel(query);
                if (readBorder != null && !readBorder.thumb.startsWith("demo:")) {
                    resolved = readBorder;
                }
                host.mainHandler.post(new MainActivityTask3(host, resolved, 2));
            }
    } }
}
