/*
 * Callbacks for channel selection and focus, programme selection, and changes to the guide's
 * channel list and time window.
 */
package tv.clear.player;

public interface ChannelEventListener {
  void onChannelSelected(MediaItem channel);

  void onChannelFocused(MediaItem channel);

  void onProgrammeSelected(MediaItem channel, Programme programme);

  void onGuideRangeChanged(java.util.ArrayList<MediaItem> gridChannels, long fromUtc, long toUtc);
}
