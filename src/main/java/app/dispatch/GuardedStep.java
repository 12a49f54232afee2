/*
 * Checks a request against the host dispatcher's sorter before running follow-up work. An invalid
 * request is dropped silently. A request that fails the filter, or the fallback code when there is
 * no filter, is rejected with error -4 through the listener. Only a request that passes reaches
 * the factory.
 */
package app.dispatch;

import access.ChannelSorter;

public final class GuardedStep implements Runnable {

    public final Dispatcher host;
    public final Request request;
    public final Filter filter;
    public final BufferSizeHolder listener;
    public final int requestId;
    public final int fallbackCode;
    public final ResultFactory factory;

    public GuardedStep(Dispatcher host, Request request, Filter filter, BufferSizeHolder listener,
                       int requestId, int fallbackCode, ResultFactory factory) {
        this.host = host;
        this.request = request;
        this.filter = filter;
        this.listener = listener;
        this.requestId = requestId;
        this.fallbackCode = fallbackCode;
        this.factory = factory;
    }

    @Override
    public void run() {
        ChannelSorter sorter = host.sorter;
        Request r = request;

        // Invalid requests return before any reject call, so the listener gets no error for them.
        if (!sorter.isValidRequest(r)) return;

        Filter f = filter;
        BufferSizeHolder l = listener;
        int id = requestId;

        // A non-null filter takes precedence, and fallbackCode is checked only when filter is
        // null.
        if (f != null) {
            if (!sorter.matchesFilter(r, f)) {
                Dispatcher.reject(l, r, id, new ResultError(-4));
                return;
            }
        } else {
            if (!sorter.matchesCode(r, fallbackCode)) {
                Dispatcher.reject(l, r, id, new ResultError(-4));
                return;
            }
        }

        factory.provide(l, r, id);
    }
}
