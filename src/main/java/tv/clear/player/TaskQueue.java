/*
 * An unbounded LinkedBlockingDeque whose offer inserts at the head in both modes; offer casts its
 * argument to Runnable, so any other element type throws.
 */
package tv.clear.player;

import java.util.concurrent.LinkedBlockingDeque;

public final class TaskQueue extends LinkedBlockingDeque {
    public final int mode;

    public TaskQueue(int mode) {
        this.mode = mode;
    }

    // New tasks go to the head, so the most recent one is taken first
    @Override
    public final boolean offer(Object task) {
        switch (this.mode) {
            case 0:
                return offerFirst((Runnable) task);
            default:
                return offerFirst((Runnable) task);
        }
    }
}
