/*
 * One guide programme of a channel: start and end in epoch milliseconds, and its title.
 */
package tv.clear.player;

public final class Programme {
    public final long startTime;
    public final long endTime;
    public final String title;

    public Programme(long start, long end, String title) {
        this.startTime = start;
        this.endTime = end;
        this.title = title;
    }

    /** True from start up to, but not including, end. */
    public final boolean isLiveAt(long time) {
        return startTime <= time && time < endTime;
    }
}
