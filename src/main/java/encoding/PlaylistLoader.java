/*
 * A definite-length writer over the same byte stream as the PlayerAdapter writer kind that creates
 * it; kind tells the encoding rules apart.
 */
package encoding;

import java.io.ByteArrayOutputStream;

public class PlaylistLoader {
    public final int kind;
    public final ByteArrayOutputStream out;

    public PlaylistLoader(int kind, ByteArrayOutputStream out) {
        this.kind = kind;
        this.out = out;
    }
}
