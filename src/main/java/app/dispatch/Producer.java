/*
 * A single-method source of an asynchronous Result, run and chained by kind 0 of DialogActionTask.
 */
package app.dispatch;

import async.Result;

public interface Producer {
    Result run();
}
