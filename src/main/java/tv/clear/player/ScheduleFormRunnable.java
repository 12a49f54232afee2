/*
 * Opcode 0 validates the recording schedule form and hands a RecordingSaveRunnable to the form's
 * executor; any other opcode dismisses the form. Every parse or range failure lands in one catch
 * that shows a hint and leaves the form open.
 */
package tv.clear.player;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public final class ScheduleFormRunnable implements Runnable {
    public final int opcode;
    public final RecordingScheduleDialog form;

    public ScheduleFormRunnable(RecordingScheduleDialog form, int opcode) {
        this.opcode = opcode;
        this.form = form;
    }

    @Override
    public final void run() {
        int opcode = this.opcode;
        RecordingScheduleDialog form = this.form;
        switch (opcode) {
            case 0: {
                long start;
                int duration;
                int mask;
                try {
                    // The date uses LocalDate's ISO format, and the time must match h:mm a
                    // strictly, e.g. "7:30 PM".
                    LocalDateTime local = LocalDate.parse(form.dateField.getText().toString().trim())
                            .atTime(LocalTime.parse(form.timeField.getText().toString().trim(),
                                    DateTimeFormatter.ofPattern("h:mm a")
                                            .withResolverStyle(ResolverStyle.STRICT)));
                    // Resolves the wall-clock time in form.zoneId, so the same entry gives
                    // different instants in different zones.
                    start = local.atZone(ZoneId.of(form.zoneId)).toInstant().toEpochMilli();
                    duration = Integer.parseInt(form.durationField.getText().toString());
                    // Duration must be 1 to 360, and start at most 366 days ahead: 366 ×
                    // 86,400,000 = 31,622,400,000 ms.
                    if (duration < 1 || duration > 360
                            || start > System.currentTimeMillis() + 366L * 86_400_000L) {
                        throw new IllegalArgumentException();
                    }
                    mask = 0;
                    // Bit e is set for each checked toggle e, so toggles 0 and 2 give mask 5.
                    for (int e = 0; e < 7; e++) {
                        if (form.dayToggles[e].isChecked()) {
                            mask |= 1 << e;
                        }
                    }
                    // A repeating schedule needs at least one day. A one-off schedule must start
                    // at least 5 s from now, while a repeating one may have a start in the past.
                    if (form.repeatSwitch.isChecked() && mask == 0) {
                        throw new IllegalArgumentException();
                    }
                    if (!form.repeatSwitch.isChecked() && start < System.currentTimeMillis() + 5000L) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e) {
                    form.hintText.setText("Check the date, future start time, duration (1–360) and repeat days.");
                    return;
                }
                // Save is disabled before the background save is queued, so a second press cannot
                // queue another.
                form.saveButton.setEnabled(false);
                String name = form.nameField.getText().toString().trim();
                boolean repeating = form.repeatSwitch.isChecked();
                form.executor.execute(
                        new RecordingSaveRunnable(form, repeating, name, start, mask, duration));
                return;
            }
            default: {
                form.dismiss();
                return;
            }
        }
    }
}
