/*
 * Defers work until the activity's decor view next draws: execute stores the runnable, then either
 * forces a redraw when the draw listener is registered or posts i_2 on the next animation frame.
 * onDraw runs the stored runnable once, then unregisters when the activity's FullyDrawnReporter
 * has reported, or when nothing is pending after the 10-second deadline set at construction.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

public final class j_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    // Activity whose decor view is observed
    public final ComponentActivity O;
    // Uptime after which the draw listener stops waiting
    public final long L;
    // Whether the draw listener is registered
    public boolean N;
    // Action to run on the next draw
    public Runnable M;

    public j_2(ComponentActivity activity) {
        this.O = activity;
        this.L = SystemClock.uptimeMillis() + 10000;
    }

    /**
     * Registers at most once, so repeated calls never add the same listener twice.
     */
    public final void a(View view) {
        if (this.N) {
            return;
        }
        this.N = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        this.M = runnable;
        View decorView = this.O.getWindow().getDecorView();
        if (this.N) {
            // invalidate may only be called on the main thread, so other threads use
            // postInvalidate.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new i_2(0, this));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.M;
        boolean done = false;
        if (runnable != null) {
            runnable.run();
            this.M = null;
            done = this.O.getFullyDrawnReporter().isFullyDrawnReported();
            if (done) {
                this.N = false;
                // Removal is posted because a draw listener cannot be removed while draws are
                // being dispatched; run performs it afterwards.
                this.O.getWindow().getDecorView().post(this);
                return;
            }
        } else if (SystemClock.uptimeMillis() > this.L) {
            this.N = false;
            this.O.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.O.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
