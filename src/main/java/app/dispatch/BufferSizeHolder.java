/*
 * The session side of the dispatch steps: its application handler l and player t, whether it is
 * released (j), the controller a command runs for (s) and the one to notify afterwards (p), plus
 * pending, stored and resolved requests and the results sent back to a controller.
 */
package app.dispatch;

import android.os.Handler;

import androidx.media3.common.Player;

public abstract class BufferSizeHolder {
    public Handler l;
    public Player t;

    public abstract boolean j();

    public abstract void s(Request controller);

    public abstract void p(Request controller);

    public abstract void markPending(Request request);

    public abstract void store(Request request);

    public abstract Object resolve(Request request, Object key, int flags, long value);

    public abstract void sendResult(Request request, int requestId, ResultError error);
}
