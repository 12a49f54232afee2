/*
 * A single-method source of an asynchronous Result, run and chained by kind 0 of DialogActionTask.
 */
package app.dispatch;

import com.google.common.util.concurrent.ListenableFuture;

public interface Producer {
    ListenableFuture run();
}
