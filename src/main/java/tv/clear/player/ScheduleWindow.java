/*
 * Holds a schedule time and, for the day codes that select a day, precomputes that calendar day in
 * the given zone as the millisecond range from startMillis up to endMillis. Any other day code
 * leaves both ends at 0.
 */
package tv.clear.player;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Holds a schedule time and the day range selected by its day code. */
public final class ScheduleWindow {
	public final long timeMillis; public final int dayCode; public final int option; public final boolean enabled;
	/** Start and end of the selected day, or 0 when the day code selects no day. */
	public final long startMillis; public final long endMillis;

	public ScheduleWindow(long timeMillis, ZoneId zone, int dayCode, int option, boolean enabled) {
		this.timeMillis = timeMillis;
		this.dayCode = dayCode; this.option = option; this.enabled = enabled;
		// Day codes 2, 3 and 5 select the day 0, 1 or 2 days after timeMillis.
		int daysAhead = dayCode == 2 ? 0 : dayCode == 3 ? 1 : dayCode == 5 ? 2 : -1;
		if (daysAhead >= 0) {
			// For example, with timeMillis at 23:30 local time and dayCode 3, the range runs from
			// the next local midnight to the midnight after it. Using atStartOfDay for both ends
			// means a daylight-saving day covers 23 or 25 hours, not a fixed 24.
			LocalDate day = Instant.ofEpochMilli(timeMillis).atZone(zone).toLocalDate().plusDays(daysAhead);
			startMillis = day.atStartOfDay(zone).toInstant().toEpochMilli();
			endMillis = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
		} else { startMillis = 0; endMillis = 0; }
	}
}
