/*
 * Decides which controllers' requests the session serves: whether a request is valid, whether it
 * may issue a session command (matchesFilter) or a command code (matchesCode, accepts), and queues
 * a command's work per request. holderRef weakly holds the session.
 */
package access;

import app.dispatch.Filter;
import app.dispatch.Request;

public abstract class ChannelSorter {
    public Object holderRef;

    public abstract boolean isValidRequest(Request request);

    public abstract boolean matchesFilter(Request request, Filter filter);

    public abstract boolean matchesCode(Request request, int code);

    public abstract boolean accepts(Request request, int code);

    public abstract void schedule(Request request, int code, Runnable work);
}
