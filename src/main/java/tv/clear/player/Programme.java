/*
 * One guide programme of a channel: start and end in epoch milliseconds, and its title.
 */
package tv.clear.player;

public final class Programme {
    public final long start;
    public final long end;
    public final String title;

    public Programme(long start, long end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }

    /** True from start up to, but not including, end. */
    public final boolean contains(long time) {
        return start <= time && time < end;
    }
}
