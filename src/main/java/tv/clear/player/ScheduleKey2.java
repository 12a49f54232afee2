/*
 * Immutable value key over a channel id, title, start time, duration in minutes and a live flag,
 * with equals and hashCode covering all five fields so equal keys hash alike, and a toString that
 * labels each value.
 */
package tv.clear.player;

import java.util.Objects;

import helpers.StringBuilderHelper;

public final class ScheduleKey2 extends StringBuilderHelper {
	public final String channelId;
	public final String title;
	public final long startTime;
	public final int durationMinutes;
	public final boolean live;

	public ScheduleKey2(String channelId, String title, long startTime, int durationMinutes, boolean live) {
		this.channelId = channelId;
		this.title = title;
		this.startTime = startTime;
		this.durationMinutes = durationMinutes;
		this.live = live;
	}

	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof ScheduleKey2)) {
			return false;
		} else {
			ScheduleKey2 key = (ScheduleKey2)other;
			if (live == (key).live
					&& durationMinutes == key.durationMinutes
					&& startTime == key.startTime
					&& Objects.equals(this.channelId, key.channelId)
					&& Objects.equals(this.title, key.title)) {
				return true;
			}
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Folds the fields in the order live, duration, start time, channel id, title, multiplying
		// by 31 between steps, with null strings counting as 0. Example: live, 30 minutes, start 0
		// and null strings give ((1231 * 31 + 30) * 31) * 31 * 31 = 1137748081.
		return Objects.hashCode(this.title)
				+ (Objects.hashCode(this.channelId)
				+ ((Long.hashCode(startTime)
				+ ((live ? 1231 : 1237) * 31 + durationMinutes) * 31) * 31) * 31);
	}

	@Override
	public final String toString() {
		Object[] values = new Object[]{this.channelId, this.title, startTime, durationMinutes, live};
		String[] names;
		if ("a;b;c;d;e".length() == 0) {
			names = new String[0];
		} else {
			// Labels pair with values by position, giving e.g. ScheduleKey2[a=id, b=title, c=0,
			// d=30, e=true].
			names = "a;b;c;d;e".split(";");
		}
		StringBuilder builder = new StringBuilder();
		builder.append(ScheduleKey2.class.getSimpleName());
		builder.append("[");
		for (int i = 0; i < names.length; i++) {
			builder.append(names[i]);
			builder.append("=");
			builder.append(values[i]);
			if (i != names.length - 1) {
				builder.append(", ");
			}
		}
		return builder.append("]").toString();
	}
}
