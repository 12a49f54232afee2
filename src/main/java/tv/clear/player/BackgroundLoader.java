/*
 * Starts one background task at construction on a fresh single-thread executor, which is shut down
 * right away so its thread ends after the task. TaskRunnable receives this loader, the supplier,
 * the callback and the completion. close marks the loader closed and hands any pending value to
 * the callback once, then clears it.
 */
package tv.clear.player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundLoader implements AutoCloseable {
    public final PlayerActionConsumer callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Object pending;
    public boolean ready = true;
    public boolean closed;

    public BackgroundLoader(LazySupplier supplier, PlayerActionConsumer callback, ActivityActionRunnable completion) {
        this.callback = callback;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new TaskRunnable(this, supplier, callback, completion, 10));
        executor.shutdown();
    }

    @Override
    public final void close() {
        this.closed = true;
        if (this.pending != null) {
            this.callback.accept(this.pending);
            this.pending = null;
        }
    }
}
