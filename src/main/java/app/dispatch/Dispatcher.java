/*
 * Hands requests to the session: sorter decides which controllers may issue which commands, reject
 * answers a request with an error, and dispatch runs a factory for the request; step records what
 * follows the result (an InvokeStep or a RetryStep).
 */
package app.dispatch;

import access.ChannelSorter;

public class Dispatcher {
    public ChannelSorter sorter;

    public static void reject(BufferSizeHolder session, Request request, int requestId, ResultError error) {
        session.sendResult(request, requestId, error);
    }

    public static Object dispatch(BufferSizeHolder session, Request request, int requestId, ResultFactory factory, Object step) {
        return factory.provide(session, request, requestId);
    }
}
