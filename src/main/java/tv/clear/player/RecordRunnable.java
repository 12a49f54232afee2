/*
 * One Runnable holding two jobs, chosen by the constructor, which fixes mode and stores its inputs
 * in generic Object fields that run casts back. Mode 0 schedules a recording for a channel and
 * programme, then posts a status message to the activity's main handler. Mode 1 loads the sports
 * fixture list, from a cached snapshot when usable, and posts it to the dialog's UI handler.
 * Results go back through handlers instead of touching views from run.
 */
package tv.clear.player;

import java.io.File;

import app.sports.FixturesCache;

/** Starts a recording, or loads sports fixtures, depending on the mode. */
public final class RecordRunnable implements Runnable {
    public final int mode;
    public final Object owner, source, target;
    public final long time;

    public RecordRunnable(MainActivity o, MediaItem i, Programme current, long value) {
        this.mode = 0;
        this.owner = o;
        this.source = i;
        this.target = current;
        this.time = value;
    }

    public RecordRunnable(SportsGuideDialog o, FixturesCache value,
            long now, ResultConsumer2 done) {
        this.mode = 1;
        this.owner = o;
        this.source = value;
        this.time = now;
        this.target = done;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                MainActivity main = (MainActivity) owner;
                MediaItem channel = (MediaItem) source;
                Programme programme = (Programme) target;
                long start = time;
                String result;
                try {
                    RecordingScheduler.scheduleAround(main, channel, programme, start);
                    // A programme starting in the future is reported as scheduled; a null or
                    // already started one as started now.
                    result = programme != null && programme.startTime > System.currentTimeMillis()
                            ? "Recording scheduled"
                            : "Recording started \u00b7 open Recordings to stop";
                } catch (Exception e) {
                    // An IllegalArgumentException's own message is shown to the user; any other
                    // failure gets a generic message.
                    result = e instanceof IllegalArgumentException ? e.getMessage()
                            : "Could not start recording. Check storage and recording permissions.";
                }
                main.mainHandler.post(new ReloadAction(main, result, 0));
                return;
            }
            default: {
                SportsGuideDialog dialog = (SportsGuideDialog) owner;
                FixturesCache fixtures = (FixturesCache) source;
                ResultConsumer2 done = (ResultConsumer2) target;
                // fixtures.first must hold a File, or this cast throws.
                File myCacheFile = (File) fixtures.first;
                long now = time;
                // Reuse the cached snapshot unless it is missing or stale.
                ItemList base = AppUtils.loadGuideSnapshot(myCacheFile, now);
                // Fetches fresh fixtures only when no snapshot exists or it is marked stale;
                // otherwise the cached list is used as is.
                ItemList items = base == null || base.enabled
                        ? fixtures.loadFixtures(now, true, done, false) : base;
                dialog.uiHandler.post(new ResultUpdater(dialog, items, 2));
                return;
            }
        }
    }
}
