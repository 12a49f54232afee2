/*
 * A queued task that does nothing, for a command whose work already ran.
 */
package app.dispatch;

public final class Noop implements Runnable {
    @Override
    public void run() { }
}
