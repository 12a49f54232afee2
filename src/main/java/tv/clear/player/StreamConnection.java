/*
 * Bundles a size-limited response stream with its URI and the HttpURLConnection it came from, so
 * try-with-resources releases both together.
 */
package tv.clear.player;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public final class StreamConnection implements AutoCloseable {
    public final SizeLimitedInputStream stream;
    public final URI uri;
    public final HttpURLConnection connection;

    public StreamConnection(SizeLimitedInputStream stream, URI uri, HttpURLConnection connection) {
        this.stream = stream;
        this.uri = uri;
        this.connection = connection;
    }

    @Override
    public final void close() throws IOException {
        // The finally block disconnects even when closing the stream throws.
        try {
            stream.close();
        } finally {
            connection.disconnect();
        }
    }
}
