/*
 * Checked IOException subtype that carries only a message.
 */
package tv.clear.player;

import java.io.IOException;

public final class PlaylistIoException extends IOException {
  public PlaylistIoException(String message) {
    super(message);
  }
}
