/*
 * Writes recording bytes to a network file through a NetworkFileSink, appending at the sink's
 * running byte count. When a write fails it closes the session, reopens the share and file, and
 * retries the remaining bytes. It gives up after three failures in one call.
 */
package tv.clear.player;

import java.io.IOException;
import java.io.OutputStream;

public final class RecordingOutputStream
        extends OutputStream {
    public final NetworkFileSink recorder;

    public RecordingOutputStream(NetworkFileSink recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void write(int value) throws IOException {
        // A single byte goes through the array path, so it gets the same retry handling.
        this.write(new byte[]{(byte)value});
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        NetworkFileSink recorder = this.recorder;
        int failures = 0;
        int written = 0;
        while (written < length) {
            try {
                // Writes at the current end offset; a partial write loops with the rest, e.g. 100
                // of 300 bytes leaves 200 to write from offset plus 100, and a count of 0 or less
                // counts as a failure.
                long appended = recorder.handle.write(bytes, recorder.bytesWritten, offset + written, length - written);
                if (appended <= 0L) {
                    throw new IOException();
                }
                recorder.bytesWritten += appended;
                written = (int)((long)written + appended);
                continue;
            }
            catch (Exception exception) {
                // Failed writes reconnect to the share and retry, up to three failures per call
                if (++failures >= 3) {
                    throw new IOException("Network recording was interrupted. Check the share connection.");
                }
                try {
                    recorder.handle.close();
                }
                catch (Exception closeFailure) {
                    // empty catch block
                }
                try {
                    recorder.session.close();
                }
                catch (Exception closeFailure) {
                    // empty catch block
                }
                try {
                    // A reconnect error is ignored here; the loop just tries the write again, and
                    // that attempt counts as another failure if it throws.
                    recorder.session = new NetworkFolderStore(recorder.folder);
                    recorder.handle = recorder.session.openFile(recorder.partPath, true, false);
                }
                catch (Exception reconnectFailure) {
                    // empty catch block
                }
                continue;
            }
        }
    }
}
