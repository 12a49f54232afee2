/*
 * Posted by j_2 on the next animation frame: runs j_2's pending action, if any, and clears it.
 */
package androidx.activity;

public final class i_2 implements Runnable {
    // Selects the action performed by run(); j_2 only posts kind 0
    public final int L;
    // The j_2 whose pending action is run
    public final Object M;

    public i_2(int kind, Object target) {
        this.L = kind;
        this.M = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        j_2 executor = (j_2) this.M;
        Runnable runnable = executor.M;
        if (runnable != null) {
            runnable.run();
            executor.M = null;
        }
    }
}
