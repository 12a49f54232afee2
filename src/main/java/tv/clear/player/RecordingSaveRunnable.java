/*
 * Saves a recording from the schedule dialog and posts the outcome back to the dialog's handler. A
 * recurring save turns the start instant into minutes past midnight in the dialog's zone and then
 * stores or updates a RecurringRule. A one-off save creates a single recording instead. Either
 * way, the result reaches TaskRunner in mode 18 as an error string that is empty on success.
 */
package tv.clear.player;

import java.time.Instant;
import java.time.ZoneId;

public final class RecordingSaveRunnable implements Runnable {
    public final RecordingScheduleDialog session;
    public final boolean recurring;
    public final String name;
    public final long startMillis;
    public final int days;
    public final int durationMinutes;

    public RecordingSaveRunnable(RecordingScheduleDialog session, boolean recurring, String name, long startMillis,
            int days, int durationMinutes) {
        this.session = session;
        this.recurring = recurring;
        this.name = name;
        this.startMillis = startMillis;
        this.days = days;
        this.durationMinutes = durationMinutes;
    }

    @Override
    public final void run() {
        int dayMask = days;
        RecordingScheduleDialog session = this.session;
        MediaItem target = session.channel;
        String zone = session.zoneId;
        RecurringRule rule = session.rule;
        boolean recurring = this.recurring;
        String name = this.name;
        long start = startMillis;
        int duration = durationMinutes;
        String error;
        try {
            if (recurring) {
                // An existing rule is edited in place and keeps its target and enabled flag, while
                // a new rule gets the default target and starts enabled.
                RecurringRule value = rule == null ? new RecurringRule() : rule;
                value.source = target.sourceType;
                value.channel = target.id;
                // An empty name falls back to the channel's name.
                value.title = name.isEmpty() ? target.name : name;
                // This is minutes past midnight in the dialog's zone: a start at 20:30 local time
                // gives 20 * 60 + 30 = 1230.
                value.minute = Instant.ofEpochMilli(start).atZone(ZoneId.of(zone)).getHour() * 60
                        + Instant.ofEpochMilli(start).atZone(ZoneId.of(zone)).getMinute();
                value.days = dayMask;
                value.duration = duration;
                value.zone = zone;
                // from keeps the full start instant, while minute keeps only the time of day.
                value.from = start;
                value.target = rule == null
                        ? AppUtils.defaultRecordingTarget(session.getContext())
                        : rule.target;
                value.enabled = rule == null || rule.enabled;
                RecordingScheduler.addRecurringRule(session.getContext(), value);
            } else {
                // The duration is converted to milliseconds as a long, so 90 minutes gives
                // 5,400,000.
                RecordingScheduler.createRecording(session.getContext(), session.channel, name, start,
                        duration * 60000L);
            }
            error = "";
        } catch (Exception e) {
            // An IllegalArgumentException passes its own message to the user. Any other exception,
            // such as the DateTimeException that ZoneId.of throws for an unknown zone id, gets the
            // generic storage text.
            error = e instanceof IllegalArgumentException ? e.getMessage()
                    : "Could not save. Check storage and recording permissions.";
        }
        // The result is posted on both the success and the failure path, so each run reports back
        // to the dialog exactly once.
        session.handler.post(new TaskRunner(session, error, 18));
    }
}
