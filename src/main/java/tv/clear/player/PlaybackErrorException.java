/*
 * IOException carrying a licence status code for a local failure (14 signing, 15 storage or
 * verifier), kept apart from ErrorCodeException, which carries the server's refusal codes.
 */
package tv.clear.player;

import java.io.IOException;

public final class PlaybackErrorException extends IOException {
    public final int code;

    public PlaybackErrorException(int code) {
        this.code = code;
    }
}
