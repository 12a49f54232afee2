/*
 * Turns one object into an int sort key, with mode choosing the object type and field. Callers
 * sort ascending on the key. Modes 2–5 and 8–9 share identical keys, and any unlisted mode uses
 * ChannelKey.total.
 */
package tv.clear.player;

import java.util.function.ToIntFunction;

/** Integer sort keys for channels, groups, positions and episodes, chosen by mode. */
public final class SortKeyFunction implements ToIntFunction {
	public final int mode;

	public SortKeyFunction(int mode) { this.mode = mode; }

	@Override public int applyAsInt(Object value) {
		switch (mode) {
			// A negative custom order means none was set. Mapping it to MAX_VALUE sorts those
			// entries after every ordered one.
			case 0: { int order = ((MediaItem) value).endIndex; return order >= 0 ? order : Integer.MAX_VALUE; }
			case 1: { int order = ((ChannelGroup) value).customOrder; return order >= 0 ? order : Integer.MAX_VALUE; }
			case 2: return ((MediaItem) value).startIndex;
			case 3: return ((MediaItem) value).startIndex;
			case 4: return ((MediaItem) value).startIndex;
			case 5: return ((MediaItem) value).startIndex;
			// The position is negated so an ascending sort puts the highest position first.
			case 6: return -((ChannelPosition) value).position;
			// Ranks resolution labels so higher resolutions sort first: 4K=0, FHD=1, HD=2, SD=3,
			// and anything else 4.
			case 7: return switch (EventUtils.resolutionLabel(((ChannelPosition) value).channel)) {
				case "4K" -> 0;
				case "FHD" -> 1;
				case "HD" -> 2;
				case "SD" -> 3;
				default -> 4;
			};
			case 8: return ((ChannelPosition) value).position;
			case 9: return ((ChannelPosition) value).position;
			case 10: return ((ChannelKey) value).rank;
			default: return ((ChannelKey) value).total;
		}
	}

}
