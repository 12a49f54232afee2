/*
 * A weekly recording rule that lists its upcoming start times in its own time zone and gives each
 * start a stable occurrence id.
 */
package tv.clear.player;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class RecurringRule {
    public String id = UUID.randomUUID().toString();
    public String source = "";
    public String channel = "";
    public String title = "";
    public String zone = ZoneId.systemDefault().getId();
    public String target = "";
    /**
     * Bit 0 is Monday through bit 6 for Sunday; the default selects all seven days.
     */
    public int days = 0b1111111;
    /**
     * Minutes after midnight, from 0 to 1439; 1230 means 20:30.
     */
    public int minute;
    public int duration = 60;
    public long from;
    public int revision = 1;
    public boolean enabled = true;

    public final String description() {
        String[] names = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        ArrayList<String> selected = new ArrayList<>();
        // days 0b0010101 gives Mon Wed Fri, followed by text such as · 20:30 · 60 min and then the
        // zone id.
        for (int i = 0; i < 7; i++) if ((days & (1 << i)) != 0) selected.add(names[i]);
        return String.join(" ", selected) + String.format(Locale.ROOT,
                " · %02d:%02d · %d min", minute / 60, minute % 60, duration)
                + "\n" + zone;
    }

    public final String occurrence(long start) {
        // A name-based UUID of id, revision and start, so the same start always maps to the same
        // id and raising revision changes every id.
        return UUID.nameUUIDFromBytes((id + ":" + revision + ":" + start)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    public final List<Long> starts(long after, int days) {
        if (minute < 0 || minute >= 1440 || duration < 1 || duration > 360 || this.days < 1 || this.days > 0b1111111)
            throw new IllegalArgumentException("Check the time, duration and repeat days");
        ZoneId zone = ZoneId.of(this.zone);
        LocalDate first = Instant.ofEpochMilli(Math.max(after, from - 1))
                .atZone(zone).toLocalDate();
        ArrayList<Long> starts = new ArrayList<>();
        // The bound is inclusive: days 7 checks eight dates, starting from the later of after and
        // from.
        for (int i = 0; i <= days; i++) {
            LocalDate day = first.plusDays(i);
            if ((this.days & (1 << (day.getDayOfWeek().getValue() - 1))) == 0) continue;
            // java.time moves a local time that falls in a DST gap forward and takes the earlier
            // offset in an overlap.
            long start = day.atTime(minute / 60, minute % 60)
                    .atZone(zone).toInstant().toEpochMilli();
            if (start > after && start >= from) starts.add(start);
        }
        return starts;
    }

}
