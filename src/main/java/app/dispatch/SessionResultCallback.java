/*
 * Receives an asynchronous state result for a controller and hands the follow-up work to the
 * session's application handler. On success it wraps the state, the two flags and the controller
 * info in a StateUpdateTask and passes it, with the handler, to f0.p0_2.T. Failures are ignored.
 */
package app.dispatch;

import android.os.Handler;

import app.dispatch.g0_2;
import app.dispatch.w0_2;
import app.dispatch.w_2;
import app.dispatch.x_2;

public final class SessionResultCallback
  implements d3.s_2
{
  public final w0_2 controller;
  public final w_2 info;
  public final boolean autoPlay;
  public final boolean forceLoad;

  @Override
  public void h(Throwable throwable)
  {
  }

  @Override
  public void i(Object result)
  {
    x_2 state = (x_2)result;
    g0_2 session = controller.g;
    Handler applicationHandler = session.l;

    // autoPlay becomes the task's resetAll and forceLoad becomes its repeat.
    StateUpdateTask stateUpdateTask = new StateUpdateTask(this, state, autoPlay, forceLoad, info);
    f0.p0_2.T(applicationHandler, new androidx.activity.o_2(session, info, stateUpdateTask));
  }

  public SessionResultCallback(w0_2 controller, w_2 info, boolean autoPlay, boolean forceLoad)
  {
    this.controller = controller;
    this.info = info;
    this.autoPlay = autoPlay;
    this.forceLoad = forceLoad;
  }
}
