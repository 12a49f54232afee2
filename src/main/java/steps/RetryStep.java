/*
 * Follows a dispatched request by retrying it, of the given kind.
 */
package steps;

import app.dispatch.Request;

public final class RetryStep {
    public final Request request;
    public final int requestId;
    public final int kind;

    public RetryStep(Request request, int requestId, int kind) {
        this.request = request;
        this.requestId = requestId;
        this.kind = kind;
    }
}
