/*
 * Applies a result state to the session's player and then issues follow-up player calls. It
 * applies the state with w2.MediaUtils and reads the playback state. When resetAll is set, it calls
 * prepare for state 1 or seekToDefaultPosition for state 4, each only if command 2 or command 4 is
 * available. When repeat is set and command 1 is available, it also calls play. It always ends by calling session.p with the controller
 * info.
 */
package app.dispatch;

import android.util.SparseBooleanArray;

import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;
import androidx.media3.session.MediaSession;

public final class StateUpdateTask implements Runnable
{
  public final MediaSession.MediaItemsWithStartPosition state;
  public final boolean repeat;
  public final SessionResultCallback owner;
  public final Request info;
  public final boolean resetAll;

  @Override
  public void run()
  {
    BufferSizeHolder session = owner.controller.g;
    Player player = session.t;
    w2.MediaUtils.setMediaItemsWithStartIndexAndPosition(player, state);
    int playbackState = player.getPlaybackState();
    if (resetAll) {
      if (playbackState == 1) {
        if (player.isCommandAvailable(2)) {
          player.prepare();
        }
      } else if ((playbackState == 4) && (player.isCommandAvailable(4))) {
        player.seekToDefaultPosition();
      }
    }

    if ((repeat) && (player.isCommandAvailable(1)))
    {
      player.play();
    }

    // The command set built here is not used further.
    SparseBooleanArray commands = new SparseBooleanArray();
    for (int action : new int[] { 31, 2 }) {
      Assertions.checkState(!false);
      commands.append(action, true);
    }
    if (repeat) {
      Assertions.checkState(!false);
      commands.append(1, true);
    }
    Object defaults = Player.Commands.EMPTY;
    Assertions.checkState(!false);
    session.p(info);
  }

  public StateUpdateTask(SessionResultCallback owner, MediaSession.MediaItemsWithStartPosition state, boolean resetAll, boolean repeat, Request info)
  {
    this.owner = owner;
    this.state = state;
    this.resetAll = resetAll;
    this.repeat = repeat;
    this.info = info;
  }
}
