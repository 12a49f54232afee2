/*
 * Runs one of two background jobs chosen by kind. One saves a playback resume point. The other
 * loads guide data for a set of channels and posts the result back to the search dialog's handler.
 */
package tv.clear.player;

import java.util.ArrayList;

/**
 * Background task; {@code kind} selects which of two jobs runs. The owner and the argument are
 * cast per job, and {@code from} and {@code to} are the two long arguments.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;
    public final long from;
    public final long to;

    public BackgroundTask(Object target, Object argument, long start, long end, int control) {
        kind = control;
        owner = target;
        arg = argument;
        from = start;
        to = end;
    }

    @Override public final void run() {
        switch (kind) {
            // The resume database is closed on exit by try-with-resources. Exceptions from
            // saveResume are not caught here.
            case 0: {
                ArchivePlayerActivity outer = (ArchivePlayerActivity) owner;
                MediaItem2 item = (MediaItem2) arg;
                long positionMs = from;
                long durationMs = to;
                int i = ArchivePlayerActivity.DEFAULT_FLAG;
                try (WatchDatabase vodStore = new WatchDatabase(outer)) {
                    vodStore.saveResume(item, positionMs, durationMs);
                }
                break;
            }
            default: {
                tasks.ChannelMatchTask inner = (tasks.ChannelMatchTask) owner;
                ArrayList channels = (ArrayList) arg;
                long windowStart = from;
                long windowEnd = to;
                MultiviewDialog outer = (MultiviewDialog) inner.owner;
                // Any failure while opening, loading or posting is swallowed, so in that case no
                // result reaches the dialog.
                try (PlaylistDatabase db = new PlaylistDatabase(outer.context)) {
                    ArrayList guide = db.loadGuideForChannels(windowStart, windowEnd, channels);
                    outer.handler.post(new TaskRunner(inner, guide, 8));
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
