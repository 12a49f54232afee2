/*
 * Wraps the renderer base class so every buffer it handles is timed as if the clock ran ahead by a
 * configured delay. Only the first time argument is moved; presentation time passes through
 * unchanged.
 */
package tv.clear.player;

import java.nio.ByteBuffer;

public final class TimeOffsetRenderer extends b1.m_2 {
   public final DelayFormat offset;

   public TimeOffsetRenderer(b1.j_2 config, DelayFormat offset) {
      super(config);
      this.offset = offset;
   }

   @Override
   public final boolean m0(long time, long realtime, s0.l_2 adapter, ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long presentationTime, boolean decodeOnly, boolean lastBuffer, c0.t_2 format) throws j0.k_2 {
      // shift the playback time by the configured delay
      return super.m0(this.offset.delayMs * 1000L + time, realtime, adapter, buffer, bufferIndex, bufferFlags, sampleCount, presentationTime, decodeOnly, lastBuffer, format);
   }
}
