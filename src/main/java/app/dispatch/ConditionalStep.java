/*
 * Runs follow-up work only if the sorter accepts the request for a code. An accepted request is
 * marked pending on the listener, and the factory call is then handed to the sorter's scheduler.
 */
package app.dispatch;

import access.ChannelSorter;

public final class ConditionalStep implements Runnable {

    public final Dispatcher host;
    public final Request request;
    public final int code;
    public final BufferSizeHolder listener;
    public final int requestId;
    public final ResultFactory next;

    public ConditionalStep(Dispatcher host, Request request, int code, BufferSizeHolder listener,
                              int requestId, ResultFactory next) {
        this.host = host;
        this.request = request;
        this.code = code;
        this.listener = listener;
        this.requestId = requestId;
        this.next = next;
    }

    @Override
    public void run() {
        ChannelSorter sorter = host.sorter;
        Request r = request;

        // The rejection check comes before markPending, so a refused request is never marked
        // pending.
        if (!sorter.accepts(r, code)) {
            Dispatcher.reject(listener, r, requestId, new ResultError(-4));
            return;
        }

        listener.markPending(r);

        // The fields are copied to locals so the lambda below captures these values rather than
        // the step itself.
        int c = code;
        BufferSizeHolder l = listener;
        int id = requestId;
        ResultFactory f = next;

        // For code 27 the work runs at once and only a no-op is queued in its place.
        if (c == 27) {
            f.provide(l, r, id);
            sorter.schedule(r, c, new Noop());
        } else {
            // For every code other than 27, the factory call waits until the sorter runs the
            // scheduled task.
            sorter.schedule(r, c, () -> f.provide(l, r, id));
        }
    }
}
