/*
 * Receives an asynchronous state result for a controller and hands the follow-up work to the
 * session's application handler. On success it wraps the state, the two flags and the controller
 * info in a StateUpdateTask and passes it, with the handler, to Util.postOrRun. Failures are ignored.
 */
package app.dispatch;

import android.os.Handler;

import androidx.media3.common.util.Util;
import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.FutureCallback;

public final class SessionResultCallback
  implements FutureCallback
{
  public final w0_2 controller;
  public final Request info;
  public final boolean autoPlay;
  public final boolean forceLoad;

  @Override
  public void onFailure(Throwable throwable)
  {
  }

  @Override
  public void onSuccess(Object result)
  {
    MediaSession.MediaItemsWithStartPosition state = (MediaSession.MediaItemsWithStartPosition)result;
    BufferSizeHolder session = controller.g;
    Handler applicationHandler = session.l;

    // autoPlay becomes the task's resetAll and forceLoad becomes its repeat.
    StateUpdateTask stateUpdateTask = new StateUpdateTask(this, state, autoPlay, forceLoad, info);
    Util.postOrRun(applicationHandler, new androidx.activity.o_2(session, info, stateUpdateTask));
  }

  public SessionResultCallback(w0_2 controller, Request info, boolean autoPlay, boolean forceLoad)
  {
    this.controller = controller;
    this.info = info;
    this.autoPlay = autoPlay;
    this.forceLoad = forceLoad;
  }
}
