/*
 * Static helpers that create, schedule, cancel, delete and restore timed stream recordings,
 * keeping the recordings table in WatchDatabase in step with AlarmManager alarms. createRecording
 * validates a request, stores it and passes it to schedule. schedule then does one of four things:
 * marks the row missed, starts RecordingService at once, sets an exact alarm that fires
 * RecordingReceiver, or flags that the exact-alarm permission is needed. refreshSeries expands
 * recurring rules into concrete rows, and restoreRecordings re-arms or re-labels every stored row.
 * Each row's state is read from the MediaItem2 backdropUrl field, and the alarm for an id is
 * always built by alarmIntent so that setting and cancelling match.
 */
package tv.clear.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class RecordingScheduler {
  /**
   * Latest start createRecording accepts: 366 days past now, in milliseconds.
   */
  public final static long MAX_FUTURE_MS = 366L * 24 * 60 * 60 * 1000;
  /**
   * Longest recording createRecording accepts: 6 h = 21,600,000 ms.
   */
  public final static long MAX_DURATION_MS = 6L * 60 * 60 * 1000;

  /**
   * Index 0 is always the internal files dir, followed by a recordings subfolder of each external
   * files dir; getExternalFilesDirs can return null for an unavailable volume, and skipping it
   * shifts the later indexes.
   */
  public static ArrayList<File> storageDirs(Context context) {
    ArrayList<File> dirs = new ArrayList<>();
    dirs.add(new File(context.getFilesDir(), "recordings"));
    File[] external = context.getExternalFilesDirs(null);
    for (File file : external) if (file != null) dirs.add(new File(file, "recordings"));
    return dirs;
  }

  public static File storageDir(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("library", Context.MODE_PRIVATE);
    int index = preferences.getInt("recording_storage", 0);
    ArrayList<File> directories = storageDirs(context);
    // The saved index is clamped into the list, so a stale choice falls back to a valid directory:
    // index 3 with two directories resolves to index 1, and a negative index resolves to 0.
    return directories.get(Math.min(Math.max(0, index), directories.size() - 1));
  }

  /**
   * Content URIs defer to DocumentUtils.canAccessUri. File paths are canonicalised first, which
   * resolves dot segments and links. A path is then accepted only when its parent lies under one
   * of storageDirs and its name is lowercase hex digits and dashes ending in .ts or .ts.part, such
   * as a UUID string. Path.startsWith compares whole name elements, so a sibling folder named
   * recordings2 does not match, while nested subfolders do. Any IOException gives false.
   */
  public static boolean isRecordingFile(Context context, String path) {
    if (path.startsWith("content://")) return DocumentUtils.canAccessUri(context, path);
    try {
      File selectedDirectory = new File(path).getCanonicalFile();
      for (File directory : storageDirs(context)) {
        if (selectedDirectory.getParentFile() != null
            && selectedDirectory.getParentFile()
                .toPath()
                .startsWith(directory.getCanonicalFile().toPath())
            && selectedDirectory.getName().matches("[a-f0-9-]+\\.ts(?:\\.part)?")) return true;
      }
    } catch (IOException ignored) {
    }
    return false;
  }

  /**
   * Before API 31 exact alarms need no grant; from then on the user-controlled exact-alarm
   * permission decides.
   */
  public static boolean canScheduleExact(Context context) {
    return Build.VERSION.SDK_INT < 31
        || context
            .getSystemService(AlarmManager.class)
            .canScheduleExactAlarms();
  }

  /**
   * States in which a recording is treated as still running; cancel2, delete2 and
   * restoreRecordings branch on this.
   */
  public static boolean isActiveState(String state) {
    return state.equals("recording")
        || state.equals("reconnecting")
        || state.equals("stopping");
  }

  /**
   * The outcome is picked by comparing the window with now. An end already passed marks the row
   * missed. A start within 2 s, or already past, starts the foreground service immediately.
   * Otherwise an exact wake-up alarm is set for startTime, or the row is marked as needing
   * permission. Example: now 10:00:00 with a start at 10:00:01.5 and an end at 11:00 starts the
   * service directly.
   */
  public static void schedule(Context context, MediaItem2 request) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    long now = System.currentTimeMillis();
    if (request.endTime <= now) {
      try (WatchDatabase database = new WatchDatabase(context)) {
        database.updateRecordingState(
            request.id, "missed", request.imageUrl, request.releaseYear,
            "The TV was unavailable at the scheduled time");
      }
    } else if (request.startTime <= now + 2_000) {
      context.startForegroundService(
          new Intent(context, RecordingService.class).putExtra("id", request.id));
    } else if (canScheduleExact(context)) {
      // setExactAndAllowWhileIdle may fire while the device is idle, and the PendingIntent carries
      // the id so cancel2 can rebuild the same alarm.
      alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP, request.startTime, alarmIntent(context, request.id));
    } else {
      try (WatchDatabase database = new WatchDatabase(context)) {
        database.updateRecordingState(
            request.id, "needs permission", request.imageUrl, request.releaseYear,
            "Allow Alarms & reminders to schedule this recording");
      }
    }
  }

  /**
   * Cancels the alarm first, then updates the row only if it is scheduled, recording or
   * reconnecting, so finished, missed or already stopping rows are left alone. If the row no
   * longer exists the method returns here and the running service is not touched.
   */
  public static void cancel2(Context context, MediaItem2 request) {
    context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, request.id));
    try (WatchDatabase database = new WatchDatabase(context)) {
      MediaItem2 current = database.getRecordingById(request.id);
      if (current == null) return;
      ContentValues values = new ContentValues();
      // The state comes from the freshly loaded row, not the caller's copy, which may be stale: a
      // live row becomes stopping and a pending one becomes cancelled.
      values.put("state", isActiveState(current.backdropUrl) ? "stopping" : "cancelled");
      database.getWritableDatabase().update(
          "recordings", values, "id=? AND state IN ('scheduled','recording','reconnecting')",
          new String[] {current.id});
    }
    // Only when the service is recording this exact id is it flagged to stop; a DispatchRunnable
    // is then queued on its scheduler executor, and a rejection from an executor that no longer
    // accepts tasks is ignored.
    RecordingService service = RecordingService.instance;
    if (service != null && RecordingService.activeRecordingId.equals(request.id)) {
      service.stopRequested = true;
      StreamSession active = service.streamSession;
      if (active != null) {
        try {
          service.schedulerExecutor.execute(new DispatchRunnable(8, active));
        } catch (RejectedExecutionException ignored) {}
      }
    }
  }

  /**
   * The start moves earlier by recording_before minutes but never before now, and the end moves
   * later by recording_after minutes. Example: a 20:00–21:00 programme with before 2, after 5 and
   * now 19:00 gives 19:58–21:05, 67 minutes. With no programme, recording runs from now for
   * fallbackDurationMs, titled from the entry airing now (its title) or the channel name.
   */
  public static void scheduleAround(
      Context context, MediaItem channel, Programme programme, long fallbackDurationMs) {
    long now = System.currentTimeMillis();
    SharedPreferences prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
    int before = prefs.getInt("recording_before", 0);
    int after = prefs.getInt("recording_after", 0);
    long start = programme == null ? now : Math.max(now, programme.startTime - before * 60_000L);
    long end = programme == null ? now + fallbackDurationMs : programme.endTime + after * 60_000L;
    Programme activeProgramme =
        programme == null ? TimeWindow.findEntryAt(now, channel.children) : programme;
    createRecording(
        context, channel, activeProgramme == null ? channel.name : activeProgramme.title,
        start, end - start);
  }

  /**
   * A start up to one minute in the past is tolerated and then clamped to now, so the full
   * duration is kept from the present; durations must lie between 1 s and six hours.
   */
  public static MediaItem2 createRecording(
      Context context, MediaItem channel, String title, long startTime, long durationMs) {
    long now = System.currentTimeMillis();
    if (startTime < now - 60_000L || durationMs < 1_000
        || durationMs > MAX_DURATION_MS || startTime > now + MAX_FUTURE_MS)
      throw new IllegalArgumentException(
          "Choose a start within one year and a duration up to six hours");
    // A start more than 2 s ahead needs an exact alarm, so without the permission the request is
    // refused before anything is written.
    if (startTime > now + 2_000 && !canScheduleExact(context))
      throw new IllegalArgumentException(
          "Allow Alarms & reminders in Recording settings before scheduling");
    MediaItem2 request = new MediaItem2();
    request.id = UUID.randomUUID().toString();
    request.type = "recording";
    request.provider = channel.sourceType;
    request.sourceId = channel.id;
    // A blank or whitespace-only title falls back to the channel name.
    request.streamUrl = title.trim().isEmpty() ? channel.name : title.trim();
    request.startTime = Math.max(now, startTime);
    request.endTime = request.startTime + durationMs;
    request.language = AppUtils.defaultRecordingTarget(context);
    // Storage problems are rethrown as IllegalArgumentException with the same message, so callers
    // catch every validation failure as one type.
    try {
      AppUtils.checkRecordingStorage(context, request.language);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    // The row must be stored before schedule runs, because schedule updates it by id and the
    // service is started with only the id.
    try (WatchDatabase database = new WatchDatabase(context)) {
      database.scheduleRecording(request);
    }
    // If schedule throws, the stored row is marked failed with an empty path and the exception is
    // passed on.
    try {
      schedule(context, request);
    } catch (RuntimeException e) {
      try (WatchDatabase database = new WatchDatabase(context)) {
        database.updateRecordingState(
            request.id, "failed", "", 0,
            "Android could not start this recording");
      }
      throw e;
    }
    return request;
  }

  /**
   * Rows in an active state are refused. When imageUrl is non-empty the recording is removed
   * through AppUtils.deleteRecording first, and any failure there aborts before the row and its
   * resume entry are deleted, so the row stays for a retry.
   */
  public static void delete2(Context context, MediaItem2 request)
      throws IOException {
    if (isActiveState(request.backdropUrl))
      throw new IOException("Stop the recording before deleting it");
    if (!request.imageUrl.isEmpty())
      try {
        AppUtils.deleteRecording(context, request);
      } catch (Exception e) {
        throw new IOException("Reconnect the recording storage before deleting");
      }
    try (WatchDatabase database = new WatchDatabase(context)) {
      database.getWritableDatabase().delete(
          "recordings", "id=?", new String[] {request.id});
      database.removeResume(request.id);
    }
  }

  /**
   * Only enabled rules whose playlist source still exists are expanded, using the starts that
   * rule.starts(now, 14) yields. Ids come from rule.occurrence, so an existing row is skipped and
   * repeated calls add nothing twice.
   */
  public static void refreshSeries(Context context) {
    long now = System.currentTimeMillis();
    try (WatchDatabase database = new WatchDatabase(context);
         PlaylistDatabase playlists = new PlaylistDatabase(context)) {
      for (RecurringRule rule : database.getRecurringRules()) {
        if (!rule.enabled || playlists.findPlaylist(rule.source) == null) continue;
        for (long start : rule.starts(now, 14)) {
          String id = rule.occurrence(start);
          if (database.getRecordingById(id) != null) continue;
          MediaItem2 request = new MediaItem2();
          request.id = id;
          request.provider = rule.source;
          request.sourceId = rule.channel;
          request.streamUrl = rule.title;
          request.startTime = start;
          // rule.duration is in minutes: 90 gives an end 5,400,000 ms after start.
          request.endTime = start + rule.duration * 60_000L;
          request.language = rule.target;
          request.plot = rule.id;
          try {
            database.scheduleRecording(request);
          } catch (IllegalArgumentException ignored) {
            ContentValues values = new ContentValues();
            values.put("id", request.id);
            values.put("source", request.provider);
            values.put("channel", request.sourceId);
            values.put("title", request.streamUrl);
            values.put("start", request.startTime);
            values.put("end", request.endTime);
            values.put("state", "conflict");
            values.put("path", "");
            values.put("target", request.language);
            values.put("series", request.plot);
            values.put(
                "error", "Overlaps another recording. Edit the series or cancel the other job.");
            database.getWritableDatabase().insertWithOnConflict(
                "recordings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
          }
        }
      }
    }
  }

  /**
   * The exact-alarm permission is required up front, and storage is checked only for enabled
   * rules. At most 10 rules may exist, but one of those 10 can still be edited because the limit
   * applies only to a new id. An edited rule gets the stored revision plus one. Alarms for the
   * rule's pending scheduled rows are cancelled before saving. The calls below then add rows for
   * new occurrences and set alarms again for every scheduled row.
   */
  public static void addRecurringRule(Context context, RecurringRule updated)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    if (!canScheduleExact(context))
      throw new IllegalArgumentException(
          "Allow Alarms & reminders before adding a recurring recording");
    if (updated.enabled) AppUtils.checkRecordingStorage(context, updated.target);
    try (WatchDatabase database = new WatchDatabase(context)) {
      java.util.List<RecurringRule> existing = database.getRecurringRules();
      if (existing.size() >= 10
          && existing.stream().noneMatch(value -> value.id.equals(updated.id)))
        throw new IllegalArgumentException("Maximum 10 recurring schedules");
      for (RecurringRule old : existing)
        if (old.id.equals(updated.id)) updated.revision = old.revision + 1;
      for (MediaItem2 request : database.getAllRecordings())
        if (request.plot.equals(updated.id) && request.backdropUrl.equals("scheduled"))
          context.getSystemService(AlarmManager.class).cancel(
              alarmIntent(context, request.id));
      database.saveRecurringRule(updated);
    }
    refreshSeries(context);
    restoreRecordings(context, false);
  }

  /**
   * The request code is always 0, and Intent equality ignores extras, so the id inside the data
   * URI is what keeps each recording's alarm distinct. FLAG_UPDATE_CURRENT refreshes the id extra
   * on an existing match.
   */
  public static PendingIntent alarmIntent(Context context, String id) {
    return PendingIntent.getBroadcast(context, 0,
        new Intent(context, RecordingReceiver.class).setAction("record")
            .setData(Uri.parse("cleartv:record/" + id)).putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Brings every stored row back in line with alarms and the running service. Scheduled rows are
   * re-armed. Stopping rows not held by the service become stopped. Active or interrupted rows not
   * being recorded are rescheduled while their end is ahead, and otherwise marked interrupted.
   */
  public static void restoreRecordings(Context context, boolean afterRestart) {
    refreshSeries(context);
    try (WatchDatabase database = new WatchDatabase(context)) {
      for (MediaItem2 request : database.getAllRecordings()) if (request.backdropUrl.equals("scheduled")) {
        // On API 35 and later, after a restart a row whose start has passed is not started
        // automatically but marked interrupted for the user to resume.
        if (afterRestart && Build.VERSION.SDK_INT >= 35
            && request.startTime <= System.currentTimeMillis())
          database.updateRecordingState(
              request.id, "interrupted", request.imageUrl, request.releaseYear,
              "Open ViewGo to resume after restart");
        else try {
          schedule(context, request);
        } catch (RuntimeException e) {
          database.updateRecordingState(
              request.id, "needs permission", request.imageUrl, request.releaseYear,
              "Open ViewGo and check scheduled recording permission");
        }
      } else if (request.backdropUrl.equals("stopping")
          && !request.id.equals(RecordingService.activeRecordingId)) {
        database.updateRecordingState(
            request.id, "stopped", request.imageUrl, request.releaseYear, request.genre);
      } else if ((isActiveState(request.backdropUrl) || request.backdropUrl.equals("interrupted"))
          && !request.id.equals(RecordingService.activeRecordingId))
        if (request.endTime > System.currentTimeMillis()
            && (!afterRestart || Build.VERSION.SDK_INT < 35)) {
          // The row goes back to scheduled first, so schedule, given the reloaded copy, starts it
          // again at once when its start has passed; the note warns that the file may have a gap.
          database.updateRecordingState(
              request.id, "scheduled", request.imageUrl, request.releaseYear,
              "Recording resumed after an interruption; a gap may be present");
          try {
            schedule(context, database.getRecordingById(request.id));
          } catch (RuntimeException e) {
            database.updateRecordingState(
                request.id, "interrupted", request.imageUrl, request.releaseYear,
                "Open ViewGo to resume recording");
          }
        } else database.updateRecordingState(
            request.id, "interrupted", request.imageUrl, request.releaseYear,
            "Recording interrupted when the TV or app stopped");
    }
  }
}
