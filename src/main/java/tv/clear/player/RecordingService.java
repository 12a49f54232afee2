/*
 * Runs stream recordings in a foreground service, one capture at a time. onStartCommand picks a
 * recording id, either from the intent or, after a restart with a null intent, by reconciling
 * recording rows in WatchDatabase, and queues a RecordingTask on a single-thread worker.
 * runRecording does the capture: it holds wake, Wi-Fi and network requests, writes the channel
 * stream into a WritableEntry through StreamSession with bounded reconnects, and stores the final
 * state, path, byte count and message. The static activeRecordingId and the flags stopRequested,
 * shutdownRequested and pendingRecordingId are read across the main, worker and scheduler threads,
 * which is why they are volatile.
 */
package tv.clear.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RecordingService extends Service {
    private static final String NOTIFICATION_CHANNEL = "recording";
    private static final int NOTIFICATION_ID = 61;
    public static volatile RecordingService instance;
    /**
     * Empty string means no capture is running; it is set on the main thread before the task is
     * queued and cleared in runRecording's finally block.
     */
    public static volatile String activeRecordingId = "";
    /**
     * A single thread means queued RecordingTasks run strictly one after another, so a pending
     * follow-on recording only starts once the current one returns.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the periodic TaskRunnable2 kind 21 monitor during a capture and the DispatchRunnable
     * kind 8 queued from onTimeout.
     */
    public final ScheduledExecutorService schedulerExecutor = Executors.newSingleThreadScheduledExecutor();
    public volatile boolean stopRequested;
    public volatile boolean shutdownRequested;
    /**
     * Id of a recording queued to start right after the active one, or empty; while it is set,
     * finishing the active capture does not stop the service.
     */
    public volatile String pendingRecordingId = "";
    public volatile WritableEntry recordingOutput;
    public volatile StreamSession streamSession;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The channel must exist before startForeground posts its notification in onStartCommand.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(NOTIFICATION_CHANNEL, "Recording status",
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 29) {
            // startForeground is called first on every start, before any early return, because a
            // service started in the foreground must promote itself promptly.
            startForeground(NOTIFICATION_ID, buildNotification(null, "Starting"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(null, "Starting"));
        }
        String id = null;
        // A null intent means the system restarted the sticky service, so the id is recovered from
        // stored recording rows instead.
        if (intent == null) {
            long now = System.currentTimeMillis();
            try (WatchDatabase database = new WatchDatabase(this)) {
                // Each pass settles one active row; a row marked stopping becomes stopped and one
                // whose end has passed becomes interrupted, which lets getActiveRecording return
                // the next row. The bound of 128 passes stops the loop even if a row never leaves
                // the active set.
                for (int i = 0; i < 128; i++) {
                    MediaItem2 active = database.getActiveRecording();
                    if (active == null) break;
                    // backdropUrl is compared against state words here and throughout, and
                    // updateRecordingState is given imageUrl, year and genre in the path, byte
                    // count and message positions.
                    if (active.backdropUrl.equals("stopping")) {
                        database.updateRecordingState(active.id, "stopped", active.imageUrl, active.releaseYear, active.genre);
                    } else if (active.endTime <= now) {
                        database.updateRecordingState(active.id, "interrupted", active.imageUrl, active.releaseYear,
                            "Recording interrupted before the service restarted");
                    } else {
                        id = active.id;
                        break;
                    }
                }
                // With no active row still in progress, the earliest scheduled or interrupted
                // recording whose window contains now is taken.
                if (id == null) {
                    try (Cursor due = database.getReadableDatabase().rawQuery(
                        "SELECT id FROM recordings WHERE state IN ('scheduled','interrupted') AND start<=? AND end>? ORDER BY start LIMIT 1",
                        new String[]{String.valueOf(now), String.valueOf(now)})) {
                        if (due.moveToFirst()) id = due.getString(0);
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            id = intent.getStringExtra("id");
        }
        // Nothing to record, so the service stops and asks not to be restarted.
        if (id == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!activeRecordingId.isEmpty()) {
            // A repeat start for the running or already queued id is ignored.
            if (activeRecordingId.equals(id) || pendingRecordingId.equals(id)) return START_STICKY;
            try (WatchDatabase database = new WatchDatabase(this)) {
                MediaItem2 active = database.getRecordingById(activeRecordingId);
                MediaItem2 requested = database.getRecordingById(id);
                // A second recording is queued only for back-to-back programmes: the queue must be
                // empty, the requested row scheduled, and both the active end and the requested
                // start within 2 seconds of now. For example, an active end at 20:00:00 and a
                // request at 19:59:59 for a 20:00:00 start qualifies.
                if (pendingRecordingId.isEmpty() && active != null && requested != null
                    && requested.backdropUrl.equals("scheduled")
                    && active.endTime <= System.currentTimeMillis() + 2000
                    && requested.startTime <= System.currentTimeMillis() + 2000) {
                    pendingRecordingId = id;
                    workerExecutor.execute(new RecordingTask(this, id, 0));
                } else if (requested != null) {
                    database.updateRecordingState(id, "conflict", requested.imageUrl, requested.releaseYear,
                        "Another recording is active");
                }
            }
            return START_STICKY;
        }
        activeRecordingId = id;
        workerExecutor.execute(new RecordingTask(this, id, 1));
        return START_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called when the system's foreground time limit for the service runs out; the flag makes
        // the capture loops exit and shutdownNow interrupts the worker's sleeps.
        shutdownRequested = true;
        StreamSession session = streamSession;
        if (session != null) schedulerExecutor.execute(new DispatchRunnable(8, session));
        workerExecutor.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        shutdownRequested = true;
        StreamSession session = streamSession;
        if (session != null) {
            // Marking the session cancelled and closing its connection unblocks a worker that is
            // waiting on stream reads, which shutdownNow alone may not interrupt.
            session.cancelled = true;
            StreamCloser connection = session.connection;
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
        }
        workerExecutor.shutdownNow();
        schedulerExecutor.shutdownNow();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        // A queued recording that never got to run is marked interrupted so it is not left looking
        // scheduled.
        String recordingId = pendingRecordingId;
        if (!recordingId.isEmpty()) {
            try (WatchDatabase database = new WatchDatabase(this)) {
                MediaItem2 item = database.getRecordingById(recordingId);
                if (item != null && item.backdropUrl.equals("scheduled")) {
                    database.updateRecordingState(item.id, "interrupted", item.imageUrl, item.releaseYear,
                        "Open ViewGo to resume after the recording service stopped");
                }
            } catch (Exception ignored) {
            }
        }
        instance = null;
        super.onDestroy();
    }

    /**
     * Every exit, including the early returns, passes through the finally block, which clears
     * activeRecordingId and may stop the service. outputBytes is a one-element array so the
     * progress listener can update the count this method reports.
     */
    public final void runRecording(String id) {
        long[] outputBytes = new long[]{0};
        String state = "failed";
        String path = "";
        String error = "";
        // Only after this is set does the finally block write a final state, so the early returns
        // leave the stored row as they found it.
        boolean stateStarted = false;
        Future<?> progress = null;
        try (WatchDatabase database = new WatchDatabase(this); PlaylistDatabase playlists = new PlaylistDatabase(this)) {
            if (!AppUtils.hasProAccess(this, 13)) return;
            MediaItem2 item = database.getRecordingById(id);
            if (item == null) return;
            // A row left mid-capture by a killed service is put back to scheduled while its
            // programme is still on, so the checks below treat it as a resume.
            if (item.backdropUrl.equals("recording") || item.backdropUrl.equals("reconnecting") || item.backdropUrl.equals("interrupted")) {
                if (item.endTime > System.currentTimeMillis()) {
                    database.updateRecordingState(item.id, "scheduled", item.imageUrl, item.releaseYear,
                        "Recording resumed after a service interruption; a gap may be present");
                    item.backdropUrl = "scheduled";
                }
            }
            if (!item.backdropUrl.equals("scheduled")) return;
            // A start more than 2 seconds away is handed back to RecordingScheduler instead of
            // holding the service.
            if (item.startTime > System.currentTimeMillis() + 2000) {
                RecordingScheduler.schedule(this, item);
                return;
            }
            stateStarted = true;
            if (item.endTime <= System.currentTimeMillis()) throw new IOException("The programme ended before recording started");
            MediaItem channel = playlists.getChannelWithGuide(item.sourceId);
            if (channel == null || !channel.sourceType.equals(item.provider)) {
                throw new IOException("The playlist or channel was removed");
            }
            // An earlier capture of at least 1880 bytes with a known path is resumed
            boolean resume = item.releaseYear >= 1880 && !item.imageUrl.isEmpty();
            // More than 15 seconds after the scheduled start counts as a late start, which makes
            // the result partial even if nothing else goes wrong.
            boolean lateStart = System.currentTimeMillis() - item.startTime > 15_000;
            boolean partial = resume || lateStart;
            if (resume) {
                error = "Resumed after an interruption; a gap may be present";
            } else if (lateStart) {
                error = "Recording started late; opening minutes may be missing";
            }
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ClearTV:recording");
            // The timeout covers the rest of the programme plus 30 seconds, capped at 21,630,000
            // ms; a programme ending in 10 minutes gives 630,000 ms.
            wakeLock.acquire(Math.min(21_630_000L, item.endTime - System.currentTimeMillis() + 30_000));
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                try {
                    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ClearTV:recording");
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                } catch (RuntimeException ignored) {
                    wifiLock = null;
                }
            }
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            if (connectivity != null) {
                try {
                    networkCallback = new ConnectivityManager.NetworkCallback();
                    connectivity.requestNetwork(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
                } catch (RuntimeException ignored) {
                    networkCallback = null;
                }
            }
            // The wait for a connected network lasts at most 45 seconds and never past 2 seconds
            // before the end; with the end 20 seconds away the deadline is 18 seconds out, and
            // with the end 1 second away it is now.
            long wakeDeadline = SystemClock.elapsedRealtime()
                + Math.max(0, Math.min(45_000, item.endTime - System.currentTimeMillis() - 2_000));
            while (connectivity != null && (connectivity.getActiveNetworkInfo() == null
                || !connectivity.getActiveNetworkInfo().isConnected())) {
                if (shutdownRequested || stopRequested) throw new InterruptedIOException();
                if (SystemClock.elapsedRealtime() >= wakeDeadline) {
                    throw new IOException("Network unavailable when recording was due");
                }
                // Polled every 250 ms so a stop or shutdown is noticed quickly.
                Thread.sleep(250);
            }
            int attempts = 0;
            while (true) {
                if (shutdownRequested || stopRequested) throw new InterruptedIOException();
                try {
                    recordingOutput = AppUtils.createRecordingSession(this, item, resume);
                } catch (Exception e) {
                    // Network folders get a few retries before the deadline
                    if (item.language.startsWith("smb:") && ++attempts < 3
                        && SystemClock.elapsedRealtime() < wakeDeadline) {
                        Thread.sleep(1_000);
                        continue;
                    }
                    throw e;
                }
                // Checked again because creating the output can itself take long enough to make
                // the start late.
                if (System.currentTimeMillis() - item.startTime > 15_000) {
                    error = "Recording started late; opening minutes may be missing";
                    partial = true;
                }
                path = recordingOutput.getPath();
                break;
            }
            // For a resumed capture the starting byte count is the existing file's size, not zero.
            database.updateRecordingState(id, "recording", path, outputBytes[0] = recordingOutput.size(), error);
            // The monitor first runs after 250 ms and then 500 ms after each run ends, until
            // progress is cancelled in the finally block.
            progress = schedulerExecutor.scheduleWithFixedDelay(new TaskRunnable2(this, id, item, 21),
                250, 500, TimeUnit.MILLISECONDS);
            // Passed to the progress listener as the byte count at the start of this stream
            // session and reset after each failure.
            long baseBytes = outputBytes[0];
            int reconnectAttempts = 0;
            // A normal return of the stream ends the capture; a failure leads to a reconnect
            while (!shutdownRequested && !stopRequested
                && System.currentTimeMillis() < item.endTime) {
                streamSession = new StreamSession(channel);
                long[] sessionBytes = new long[]{0};
                try {
                    // recordPlaylist returning normally ends the capture; an exception falls
                    // through to the reconnect steps below.
                    streamSession.recordPlaylist(channel.thumb, recordingOutput.openOutputStream(),
                        new RecordingStopCondition(this, item),
                        new RecordingProgressListener(this, outputBytes, baseBytes, sessionBytes, database, id, item),
                        new NetworkAvailability(this, 1));
                    recordingOutput.size();
                    break;
                } catch (Exception ignored) {
                }
                // The saved size becomes the base for the next session so byte counts keep
                // accumulating across reconnects.
                baseBytes = outputBytes[0] = recordingOutput.size();
                if (shutdownRequested || stopRequested || System.currentTimeMillis() >= item.endTime) break;
                if (!recordingOutput.exists()) {
                    throw new IOException("Recording storage is full or disconnected");
                }
                // The fourth failure gives up; the bytes already written remain and the catch
                // block reports partial if there are at least 1880.
                if (++reconnectAttempts > 3) {
                    throw new IOException("The stream could not reconnect. A partial recording was kept.");
                }
                partial = true;
                error = "Reconnected during recording; a gap may be present";
                database.updateRecordingState(id, "reconnecting", recordingOutput.getPath(), outputBytes[0], error);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification(item, "Reconnecting"));
                // Backoff grows with each attempt, reconnectAttempts times 10 sleeps of 200 ms: 2
                // seconds after the first failure, 4 after the second, 6 after the third, cut
                // short by stop or shutdown.
                for (int delay = 0; delay < reconnectAttempts * 10
                    && !shutdownRequested && !stopRequested; delay++) {
                    Thread.sleep(200);
                }
                database.updateRecordingState(id, "recording", recordingOutput.getPath(), outputBytes[0], error);
            }
            // An explicit stop outranks a service shutdown, and both outrank partial and
            // completed.
            state = stopRequested ? "stopped" : shutdownRequested ? "interrupted" : (partial ? "partial" : "completed");
        } catch (Exception e) {
            // Only an IOException's own message is stored, and a message containing "://" is
            // swapped for the generic text.
            error = e instanceof IOException && e.getMessage() != null && !e.getMessage().contains("://")
                ? e.getMessage() : "Recording interrupted. Check stream, network folder and storage.";
            state = shutdownRequested ? "interrupted" : stopRequested ? "stopped"
                : outputBytes[0] >= 1_880L ? "partial" : "failed";
        } finally {
            if (progress != null) progress.cancel(false);
            WritableEntry monitored = recordingOutput;
            if (monitored != null) {
                try {
                    // A failed commit overrides whatever state the capture reached with partial.
                    monitored.commit();
                } catch (Exception ignored) {
                    state = "partial";
                    error = "Recording saved incompletely. Reconnect its storage before playback.";
                }
                path = monitored.getPath();
                outputBytes[0] = monitored.size();
                monitored.close();
                recordingOutput = null;
            }
            if (stateStarted) {
                try (WatchDatabase database = new WatchDatabase(this)) {
                    database.updateRecordingState(id, state, path, outputBytes[0], error);
                } catch (Exception ignored) {
                }
            }
            if (networkCallback != null) {
                try {
                    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ignored) {
                }
                networkCallback = null;
            }
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            Log.i("ClearTVRecording", "capture_finished state=" + state + " bytes=" + outputBytes[0]);
            activeRecordingId = "";
            // The service stays up when a follow-on recording is queued or a new one has started,
            // unless it is shutting down. The check runs on the main thread, so it cannot
            // interleave with onStartCommand.
            new Handler(Looper.getMainLooper()).post(() -> {
                if ((pendingRecordingId.isEmpty() && activeRecordingId.isEmpty()) || shutdownRequested) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            });
        }
    }

    public final Notification buildNotification(MediaItem2 rec, String phaseLabel) {
        // The id is put in the data URI as well as the extra, because intents that differ only in
        // extras count as equal and would share one PendingIntent; FLAG_UPDATE_CURRENT refreshes
        // the extras of a matching one.
        Intent stop = new Intent(this, RecordingReceiver.class).setAction("stop")
            .putExtra("id", rec == null ? activeRecordingId : rec.id)
            .setData(Uri.parse("cleartv:stop/" + (rec == null ? activeRecordingId : rec.id)));
        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(rec == null ? "ViewGo recording" : rec.streamUrl)
            .setContentText(phaseLabel.concat(" \u00b7 Open Recordings for details")).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE))
            .addAction(new Notification.Action.Builder(null, "Stop",
                PendingIntent.getBroadcast(this, 0, stop, PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        // The notification timer counts down to the programme's end time.
        if (rec != null) builder.setWhen(rec.endTime).setUsesChronometer(true).setChronometerCountDown(true);
        return builder.build();
    }
}
