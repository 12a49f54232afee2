/*
 * Wraps a numeric code in an IOException so it can travel through I/O error paths.
 */
package tv.clear.player;

import java.io.IOException;

/** IOException that carries a numeric code for the caller to report. */
public final class ErrorCodeException extends IOException {
    public final int code;

    public ErrorCodeException(int code) {
        this.code = code;
    }
}
