/*
 * Adapts a StreamConnection to AutoCloseable, so try-with-resources closes it and passes on any
 * IOException.
 */
package tv.clear.player;

import java.io.IOException;

public final class StreamCloser implements AutoCloseable {
    public final StreamConnection stream;

    public StreamCloser(StreamConnection stream) {
        this.stream = stream;
    }

    @Override
    public final void close() throws IOException {
        this.stream.close();
    }
}
