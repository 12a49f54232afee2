/*
 * Runnable that sends a fixed step to a ShiftConsumer when run: kind 0 passes -1 and any other
 * kind passes 1.
 */
package tv.clear.player;

public final class AcceptRunnable implements Runnable {
    public final int kind;
    public final ShiftConsumer target;

    public AcceptRunnable(ShiftConsumer target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // kind is set once in the constructor, so each instance always sends the same value.
        switch (kind) {
            case 0:
                int mode0 = MainActivity.DEFAULT_MODE;
                target.accept(-1);
                break;
            default:
                int mode1 = MainActivity.DEFAULT_MODE;
                target.accept(1);
                break;
        }
    }
}
