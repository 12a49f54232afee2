/*
 * Serves byte reads from a recording kept in a saved network folder. open finds the folder from the
 * URI's host and last path segment, opens the file, and works out how many bytes remain from the
 * requested offset and length before marking the source opened. read then moves position forward
 * and bytesRemaining down until it reaches zero. close releases the stream first and then the
 * connection. Any failure while opening runs close to clear the partial state and is rethrown as
 * one generic IOException.
 */
package tv.clear.player;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.IOException;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import com.hierynomus.smbj.share.File;

public final class NetworkRecordingDataSource extends BaseDataSource {
    public final Context appContext;
    public Uri uri;
    public NetworkFolderStore connection;
    public File stream;
    /**
     * Absolute byte offset in the file of the next read.
     */
    public long position;
    /**
     * Bytes still allowed for this open; read returns -1 once this reaches zero.
     */
    public long bytesRemaining;
    /**
     * Set only after a successful open, so close calls transferEnded only for a source that
     * reached transferStarted.
     */
    public boolean opened;

    public NetworkRecordingDataSource(Context context) {
        super(true);
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        this.transferInitializing(dataSpec);
        this.uri = dataSpec.uri;
        try {
            // The path is rebuilt as smb:<host>:<last segment> and split; parts[1] names the saved
            // folder and parts[2] the file within it.
            String[] parts = AppUtils.splitNetworkPath("smb:" + this.uri.getHost() + ":" + this.uri.getLastPathSegment());
            NetworkFolder folder = NetworkFolder.load(this.appContext, parts[1]);
            this.connection = new NetworkFolderStore(folder);
            this.stream = this.connection.openFile(parts[2], false, false);
            long size = this.connection.getFileSize(parts[2]);
            this.position = dataSpec.position;
            // For example, size 1000 with offset 1200 fails; this EOFException is caught below and
            // reported as the generic IOException.
            if (this.position > size) {
                throw new EOFException("Seek beyond recording");
            }
            // A length of -1 means read to the end: size 1000 and offset 200 give 800, while a
            // length of 500 gives min(500, 800) = 500.
            this.bytesRemaining = dataSpec.length == -1L ? size - this.position : Math.min(dataSpec.length, size - this.position);
            this.opened = true;
            this.transferStarted(dataSpec);
            return this.bytesRemaining;
        }
        catch (Exception exception) {
            // Releases whatever was opened before the failure so no stream or connection is left
            // open.
            this.close();
            throw new IOException("Network recording unavailable. Reconnect its saved folder.");
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 even when no data remains.
        if (length == 0) {
            return 0;
        }
        if (this.bytesRemaining == 0L) {
            return -1;
        }
        try {
            // Never asks for more than bytesRemaining, so reads stop at the length fixed in open.
            int read = this.stream.read(buffer, this.position, offset, (int)Math.min((long)length, this.bytesRemaining));
            if (read < 0) {
                return -1;
            }
            // A read of zero bytes counts as a stall; the exception is caught below and rethrown
            // with the interrupted message.
            if (read == 0) {
                throw new IOException("Network read stalled");
            }
            this.position += (long)read;
            this.bytesRemaining -= (long)read;
            this.bytesTransferred(read);
            return read;
        }
        catch (Exception exception) {
            throw new IOException("Network recording read interrupted");
        }
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final void close() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        }
        catch (Exception exception) {
            // A failed close still releases the connection below
        }
        finally {
            // The connection is closed even if closing the stream threw. Every field is cleared,
            // so a second close does nothing more.
            this.stream = null;
            if (this.connection != null) {
                this.connection.close();
            }
            this.connection = null;
            this.uri = null;
            if (this.opened) {
                this.opened = false;
                this.transferEnded();
            }
        }
    }
}
