/*
 * Wraps the renderer base class so every buffer it handles is timed as if the clock ran ahead by a
 * configured delay. Only the first time argument is moved; presentation time passes through
 * unchanged.
 */
package tv.clear.player;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import java.nio.ByteBuffer;

public final class TimeOffsetRenderer extends MediaCodecVideoRenderer {
   public final DelayFormat offset;

   public TimeOffsetRenderer(MediaCodecVideoRenderer.Builder config, DelayFormat offset) {
      super(config);
      this.offset = offset;
   }

   @Override
   public final boolean processOutputBuffer(long time, long realtime, MediaCodecAdapter adapter, ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long presentationTime, boolean decodeOnly, boolean lastBuffer, Format format) throws ExoPlaybackException {
      // shift the playback time by the configured delay
      return super.processOutputBuffer(this.offset.value * 1000L + time, realtime, adapter, buffer, bufferIndex, bufferFlags, sampleCount, presentationTime, decodeOnly, lastBuffer, format);
   }
}
