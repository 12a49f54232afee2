/*
 * Receives byte counts while a recording downloads and keeps three things in step: the running
 * total in a shared array, the recording's database row, and the ongoing notification. The row and
 * the notification are refreshed only when more than two seconds have passed since the last
 * refresh. The time of that refresh is also kept in a shared array.
 */
package tv.clear.player;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.SystemClock;

import java.util.function.LongConsumer;

/** Tracks recorded bytes and persists progress at most every two seconds. */
public final class RecordingProgressListener implements LongConsumer {
    public final RecordingService service;
    /**
     * One-element array, so a value written here is visible to every holder of the same array.
     * lastUpdate works the same way.
     */
    public final long[] byteCount;
    public final long baseBytes;
    public final long[] lastUpdate;
    public final WatchDatabase database;
    public final String recordingId;
    public final MediaItem2 channel;

    public RecordingProgressListener(RecordingService recordingService, long[] byteCountArr,
            long j, long[] lastUpdateArr, WatchDatabase watchDatabase,
            String str, MediaItem2 mediaItem2) {
        this.service = recordingService;
        this.byteCount = byteCountArr;
        this.baseBytes = j;
        this.lastUpdate = lastUpdateArr;
        this.database = watchDatabase;
        this.recordingId = str;
        this.channel = mediaItem2;
    }

    @Override
    public final void accept(long bytesRead) {
        RecordingService recordingService = this.service;
        long[] byteCountArr = this.byteCount;
        long j = this.baseBytes;
        long[] lastUpdateArr = this.lastUpdate;
        WatchDatabase watchDatabase = this.database;
        String str = this.recordingId;
        MediaItem2 mediaItem2 = this.channel;
        // bytesRead counts on from baseBytes, so the total continues after earlier data. For
        // example, a base of 1,000 plus 500 read gives 1,500.
        byteCountArr[0] = j + bytesRead;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example: with the last refresh at 10,000 ms, a call at 11,500 only updates the total,
        // while a call at 12,001 writes the row and refreshes the notification.
        if (elapsedRealtime - lastUpdateArr[0] > 2000) {
            lastUpdateArr[0] = elapsedRealtime;
            ContentValues values = new ContentValues();
            values.put("bytes", Long.valueOf(byteCountArr[0]));
            // Only rows still in the recording or reconnecting state are changed, so a late
            // callback leaves a recording in any other state untouched.
            watchDatabase.getWritableDatabase().update("recordings", values,
                    "id=? AND state IN ('recording','reconnecting')", new String[] { str });
            recordingService.getSystemService(NotificationManager.class)
                    .notify(61, recordingService.buildNotification(mediaItem2, "Recording"));
        }
    }
}
