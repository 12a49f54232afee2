/*
 * Applies a result state to the session's player and then issues follow-up player calls. It
 * applies the state with w2.a_2.g0 and reads the playback state. When resetAll is set, it calls f
 * for state 1 or b0 for state 4, each only if g0 allows code 2 or code 4. When repeat is set and
 * code 1 is allowed, it also calls g. It always ends by calling session.p with the controller
 * info.
 */
package app.dispatch;

import android.util.SparseBooleanArray;

import app.dispatch.g0_2;
import app.dispatch.w1_2;
import app.dispatch.w_2;
import app.dispatch.x_2;

public final class StateUpdateTask implements Runnable
{
  public final x_2 state;
  public final boolean repeat;
  public final SessionResultCallback owner;
  public final w_2 info;
  public final boolean resetAll;

  @Override
  public void run()
  {
    g0_2 session = owner.controller.g;
    w1_2 player = session.t;
    w2.a_2.g0(player, state);
    int playbackState = player.I();
    if (resetAll) {
      if (playbackState == 1) {
        if (player.g0(2)) {
          player.f();
        }
      } else if ((playbackState == 4) && (player.g0(4))) {
        player.b0();
      }
    }

    if ((repeat) && (player.g0(1)))
    {
      player.g();
    }

    // The command set built here is not used further.
    SparseBooleanArray commands = new SparseBooleanArray();
    for (int action : new int[] { 31, 2 }) {
      android.support.v4.media.session.b_2.w(!false);
      commands.append(action, true);
    }
    if (repeat) {
      android.support.v4.media.session.b_2.w(!false);
      commands.append(1, true);
    }
    Object defaults = c0.y0_2.b;
    android.support.v4.media.session.b_2.w(!false);
    session.p(info);
  }

  public StateUpdateTask(SessionResultCallback owner, x_2 state, boolean resetAll, boolean repeat, w_2 info)
  {
    this.owner = owner;
    this.state = state;
    this.resetAll = resetAll;
    this.repeat = repeat;
    this.info = info;
  }
}
