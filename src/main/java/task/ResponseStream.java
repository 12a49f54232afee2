/*
 * Posted to the main handler with a result read in the background: hands the result to the
 * callback unless the cache was closed meanwhile.
 */
package task;

import java.util.function.Consumer;

import tv.clear.player.ChannelCache;

public final class ResponseStream implements Runnable {
    public final int kind;
    public final ChannelCache owner;
    public final int token;
    public final Consumer callback;
    public final Object result;

    public ResponseStream(ChannelCache owner, int token, Consumer callback, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (!owner.closed) {
            callback.accept(result);
        }
    }
}
