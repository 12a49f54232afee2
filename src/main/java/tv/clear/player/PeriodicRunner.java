/*
 * Runs the given task on one background thread, first at once and then one second after each run
 * finishes, so runs never overlap. close() marks the runner closed, interrupts the executor and
 * clears every pending message and callback on the main-thread handler.
 */
package tv.clear.player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread periodic runner: schedules a task on a ScheduledExecutorService with a fixed delay
 * of one second. close() stops the executor and removes any callbacks posted to the main-thread handler.
 */
public final class PeriodicRunner implements AutoCloseable {

    public final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile boolean closed;

    public PeriodicRunner(MainActivity activity, ActivityCallback task) {
        executor.scheduleWithFixedDelay(new TaskRunnable2(this, activity, task, 18), 0L, 1L, TimeUnit.SECONDS);
    }

    @Override
    public final void close() {
        // Volatile, so the executor thread sees the flag as soon as it is written.
        closed = true;
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
