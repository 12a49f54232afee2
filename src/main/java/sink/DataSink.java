/*
 * Queues input buffers into a MediaCodec (Media3's own buffer enqueuer interface is package
 * private): start, queue plain or encrypted buffers, set codec parameters, flush and shut down.
 */
package sink;

import android.os.Bundle;

import androidx.media3.decoder.CryptoInfo;

public interface DataSink {
    void start();

    void queueInputBuffer(int index, int size, long presentationTimeUs, int flags);

    void queueSecureInputBuffer(int index, CryptoInfo info, long presentationTimeUs, int flags);

    void setParameters(Bundle params);

    void flush();

    void shutdown();
}
