/*
 * Tests whether an item's id equals one of the dialog's channel keys; mode chooses which key.
 */
package tv.clear.player;

import java.util.function.Predicate;

/** Predicate matching an item against the dialog's selected or default channel key. */
public final class ChannelSelectionMatcher implements Predicate<MediaItem> {
	public final int mode;
	public final ChannelGuideDialog holder;

	public ChannelSelectionMatcher(final ChannelGuideDialog channel, final int mode) {
		this.mode = mode;
		holder = channel;
	}

	/**
	 * Mode 0 compares against selectedChannelKey, and any other mode against defaultChannelKey. It
	 * reads the key on every call, so later changes apply.
	 */
	@Override public boolean test(final MediaItem item) {
		switch (mode) {
			case 0:
			return item.id.equals(holder.selectedChannelKey);
			default:
			return item.id.equals(holder.defaultChannelKey);
		}
	}
}
