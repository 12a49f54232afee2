/*
 * Runs a task for a controller of a session, as that session's current request.
 */
package androidx.activity;

import app.dispatch.BufferSizeHolder;
import app.dispatch.Request;

public final class o_2 implements Runnable {
    public final BufferSizeHolder session;
    public final Request controller;
    public final Runnable task;

    public o_2(BufferSizeHolder session, Request controller, Runnable task) {
        this.session = session;
        this.controller = controller;
        this.task = task;
    }

    @Override
    public void run() {
        session.s(controller);
        task.run();
    }
}
