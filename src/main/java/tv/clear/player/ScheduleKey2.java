/*
 * Stored licensing state: the public device id, the entitlement token ("" when none), the
 * elapsedRealtime anchor and boot count saved with the token, and the revoked (deactivated) flag.
 * equals and hashCode cover all five fields so equal states hash alike, and toString labels each
 * value.
 */
package tv.clear.player;

import java.util.Objects;

import helpers.StringBuilderHelper;

public final class ScheduleKey2 extends StringBuilderHelper {
	public final String deviceId;
	public final String entitlement;
	public final long elapsedRealtimeMs;
	public final int bootCount;
	public final boolean revoked;

	public ScheduleKey2(String deviceId, String entitlement, long elapsedRealtimeMs, int bootCount, boolean revoked) {
		this.deviceId = deviceId;
		this.entitlement = entitlement;
		this.elapsedRealtimeMs = elapsedRealtimeMs;
		this.bootCount = bootCount;
		this.revoked = revoked;
	}

	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof ScheduleKey2)) {
			return false;
		} else {
			ScheduleKey2 key = (ScheduleKey2)other;
			if (revoked == (key).revoked
					&& bootCount == key.bootCount
					&& elapsedRealtimeMs == key.elapsedRealtimeMs
					&& Objects.equals(this.deviceId, key.deviceId)
					&& Objects.equals(this.entitlement, key.entitlement)) {
				return true;
			}
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Folds the fields in the order revoked, boot count, anchor, device id, token, multiplying
		// by 31 between steps, with null strings counting as 0. Example: revoked, boot count 30,
		// anchor 0 and null strings give ((1231 * 31 + 30) * 31) * 31 * 31 = 1137748081.
		return Objects.hashCode(this.entitlement)
				+ (Objects.hashCode(this.deviceId)
				+ ((Long.hashCode(elapsedRealtimeMs)
				+ ((revoked ? 1231 : 1237) * 31 + bootCount) * 31) * 31) * 31);
	}

	@Override
	public final String toString() {
		Object[] values = new Object[]{this.deviceId, this.entitlement, elapsedRealtimeMs, bootCount, revoked};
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
