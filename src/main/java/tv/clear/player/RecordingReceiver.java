/*
 * Handles recording alarms: stop cancels the stored recording with that id, and record reschedules
 * a still-scheduled recording and starts follow-up work on a background thread. Every other action
 * is handed to a background worker.
 */
package tv.clear.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RecordingReceiver extends BroadcastReceiver {
    /** Request code of every recording alarm PendingIntent, as RecordingScheduler.alarmIntent builds it. */
    public static final int REQUEST_CODE = 0;
    @Override public final void onReceive(Context context, Intent intent) {
        if ("stop".equals(intent.getAction())) {
            try (WatchDatabase database = new WatchDatabase(context)) {
                MediaItem2 item = database.getRecordingById(
                        intent.getStringExtra("id"));
                if (item != null) RecordingScheduler.cancel2(context, item);
            }
            return;
        }
        if ("record".equals(intent.getAction())) {
            String id = intent.getStringExtra("id");
            try (WatchDatabase database = new WatchDatabase(context)) {
                MediaItem2 item = database.getRecordingById(id);
                // Only a recording whose backdropUrl is still "scheduled" is acted on; unknown ids
                // and other states return quietly.
                if (item == null || !item.backdropUrl.equals("scheduled")) return;
                try {
                    RecordingScheduler.schedule(context, item);
                    // goAsync keeps the broadcast open after onReceive returns, and the
                    // PendingResult goes to the thread's runnable.
                    PendingResult pending = goAsync();
                    new Thread(new TaskRunner(context, pending,
                            17), "recording-horizon").start();
                } catch (RuntimeException error) {
                    // A failed scheduling call marks the recording failed and keeps its other
                    // fields.
                    database.updateRecordingState(id, "failed", item.imageUrl, item.releaseYear,
                            "Android could not start this recording");
                }
            }
            return;
        }
        final PendingResult pending = goAsync();
        new Thread(new TaskRunnable2(context, intent, pending, 20),
                "recording-alarms").start();
    }

}
