/*
 * Callbacks for channel selection and focus, programme selection, and changes to the guide's
 * channel list and time window.
 */
package tv.clear.player;

public interface ChannelEventListener {
  void onItemSelected(MediaItem channel);

  default void onItemRemoved2(MediaItem channel) { }

  default void onItemUpdated(MediaItem channel, Programme programme) { }

  default void onRangeChanged(java.util.ArrayList<MediaItem> gridChannels, long fromUtc, long toUtc) { }
}
