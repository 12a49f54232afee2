/*
 * Wraps a stream and throws IOException once the running total of bytes read exceeds limit,
 * counting in both the single-byte and bulk read paths.
 */
package tv.clear.player;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SizeLimitedInputStream extends FilterInputStream {
    public long count;
    public final long limit;

    public SizeLimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    @Override
    public final int read() throws IOException {
        int value = super.read();
        // End of stream (-1) is not counted. With limit 10, the eleventh byte throws.
        if (value >= 0 && ++this.count > limit) {
            throw new IOException("Download exceeds size limit");
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = this.in.read(buffer, offset, length);
        // With limit 100, reads of 60 and then 50 bring count to 110 and throw on the second read.
        if (read > 0 && (this.count += (long) read) > limit) {
            throw new IOException("Download exceeds size limit");
        }
        return read;
    }
}
