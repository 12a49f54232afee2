/*
 * Follows a dispatched request by invoking the session for the request and its id.
 */
package steps;

import app.dispatch.BufferSizeHolder;
import app.dispatch.Request;

public final class InvokeStep {
    public final BufferSizeHolder session;
    public final Request request;
    public final int requestId;

    public InvokeStep(BufferSizeHolder session, Request request, int requestId) {
        this.session = session;
        this.request = request;
        this.requestId = requestId;
    }
}
