/*
 * Runs when a producer's result completes: unless cancelled it marks the work completed, keeping
 * the sorter and the box the result belongs to.
 */
package app.dispatch;

import java.util.concurrent.atomic.AtomicBoolean;

import access.ChannelSorter;

public final class ApplyListener implements Runnable {
    public final ChannelSorter sorter;
    public final AtomicBoolean cancelled;
    public final Holder box;
    public final AtomicBoolean completed;

    public ApplyListener(ChannelSorter sorter, AtomicBoolean cancelled, Holder box, AtomicBoolean completed) {
        this.sorter = sorter;
        this.cancelled = cancelled;
        this.box = box;
        this.completed = completed;
    }

    @Override
    public void run() {
        if (!cancelled.get()) completed.set(true);
    }
}
