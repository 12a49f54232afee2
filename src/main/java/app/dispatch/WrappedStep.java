/*
 * Wraps another factory. The default variant builds an InvokeStep for the listener and returns
 * whatever Dispatcher.dispatch yields with next. Variant 0 instead dispatches with a RetryStep and
 * a null listener.
 */
package app.dispatch;

import steps.InvokeStep;
import steps.RetryStep;

public final class WrappedStep implements ResultFactory {

    public final int variant;
    public final ResultFactory next;

    public WrappedStep(ResultFactory next, int variant) {
        this.variant = variant;
        this.next = next;
    }

    @Override
    public Object provide(BufferSizeHolder listener, Request request, int id) {
        switch (variant) {
            case 0: {
                // Only a null listener passes here; any other listener is rejected.
                if (listener == null) {
                    RetryStep retry = new RetryStep(request, id, 2);
                    return Dispatcher.dispatch(null, request, id, next, retry);
                }
                throw new ClassCastException();
            }
            default: {
                // Every variant other than 0 takes this path, and the dispatch result is returned
                // unchanged.
                InvokeStep invoke = new InvokeStep(listener, request, id);
                return Dispatcher.dispatch(listener, request, id, next, invoke);
            }
        }
    }
}
