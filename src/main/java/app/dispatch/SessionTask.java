/*
 * Packs several deferred jobs into one Runnable: the kind field picks the job that run performs,
 * and the other five fields take a different meaning for each kind. Kind 0 checks that a remote
 * controller may issue a player command and then runs the given task for it. Kind 2 hands a
 * selected archive item to the player if its request is still current. Kind 1 merges two sports
 * event lists and posts the result to the dialog's handler. Every other kind loads library rows
 * from the local databases for a recordings dialog and posts them back.
 */
package app.dispatch;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.storage.ArchiveUrls;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import tv.clear.player.ArchivePlayerActivity;
import tv.clear.player.RecurringRule;
import tv.clear.player.VodLibraryActivity;
import tv.clear.player.DeferredSeekTask;
import tv.clear.player.ThresholdScorer;
import tv.clear.player.SortKey;
import tv.clear.player.LongKeyExtractor;
import tv.clear.player.ChannelIdPredicate;
import tv.clear.player.EventUtils;
import tv.clear.player.MultiFunction;
import tv.clear.player.EpgProgram;
import tv.clear.player.SportsGuideDialog;
import tv.clear.player.ChannelPosition;
import tv.clear.player.RecordingsDialog;
import tv.clear.player.SportsMapperFunction;
import tv.clear.player.StreamInfo;
import tv.clear.player.MediaItem;
import tv.clear.player.MediaItem2;
import tv.clear.player.Playlist;
import tv.clear.player.MediaIndex;
import tv.clear.player.WatchDatabase;
import tv.clear.player.AppUtils;
import tv.clear.player.Programme;
import tv.clear.player.ChannelUpdateTask2;
import tv.clear.player.ValueMapper;
import tv.clear.player.FilterPredicate;
import tv.clear.player.PlaylistDatabase;

public final class SessionTask implements Runnable
{
  /**
   * Picks the job in run: 0, 1 and 2 are handled inside the switch, and every other value runs the
   * recordings load that follows it.
   */
  public final int kind;
  /**
   * The object the job acts on. run casts it to the stub, activity or dialog that the kind
   * expects, so a kind paired with the wrong target throws ClassCastException.
   */
  public final Object target;
  /**
   * Holds the command code for kind 0, the request id for kind 2, the generation for kind 1 and
   * the program id for the recordings load. Kinds 1 and 2 compare it with the target's current
   * value to drop stale work.
   */
  public final int requestId;
  public final Object payload;
  public final Object extra;
  public final boolean enabled;

  /**
   * General constructor that takes the kind explicitly. The other two constructors fix the kind
   * and map their typed arguments onto the same fields.
   */
  public SessionTask(Object target, int requestId, Object payload, Object extra, boolean enabled, int kind)
  {
    this.kind = kind;
    this.target = target;
    this.requestId = requestId;
    this.payload = payload;
    this.extra = extra;
    this.enabled = enabled;
  }

  @Override
  public void run()
  {
    switch (kind) {
      case 0: {
        w0_2 stub = (w0_2)target;
        int command = requestId;
        o2.w_2 remoteUser = (o2.w_2)payload;
        v0_2 task = (v0_2)extra;
        boolean notifyChange = enabled;
        BufferSizeHolder session = stub.g;
        // A session whose j() returns true ends the job before any permission check or callback.
        if (session.j()) {
          return;
        }
        // Commands that arrive before the player behind stub.m is active are logged with the
        // caller's pid and dropped.
        if (!((o2.p_2)stub.m.M).a.isActive()) {
          Log.w("MediaSessionLegacyStub",
            "Ignore incoming player command before initialization. command=" + command + ", pid=" + remoteUser.a.b);
          return;
        }
        // The remote user is resolved to a controller record, and the command is refused unless
        // f.matchesCode grants this controller this command code.
        Request controllerInfo = stub.K(remoteUser);
        if (!stub.f.matchesCode(controllerInfo, command)) {
          // Only a refused command 1 gets an extra log, and only when session.t.B() is false.
          // Other refusals return silently.
          if (command == 1 && !session.t.getPlayWhenReady()) {
            Log.w("MediaSessionLegacyStub",
              "Calling play() omitted due to COMMAND_PLAY_PAUSE not being available. If this play command has started the service for instance for playback resumption, this may prevent the service from being started into the foreground.");
          }
          return;
        }
        // session.s runs with the controller before the task. A RemoteException from the task is
        // logged and does not stop the notification below.
        session.s(controllerInfo);
        try {
          task.b(controllerInfo);
        } catch (RemoteException exception) {
          Log.w("MediaSessionLegacyStub", "Exception in " + controllerInfo, exception);
        }
        if (notifyChange) {
          // The command set built here is not used further.
          new SparseBooleanArray().append(command, true);
          Object defaults = Player.Commands.EMPTY;
          // When enabled is set, session.p is called with the controller after the task has run.
          session.p(controllerInfo);
        }
        return;
      }
      case 2: {
        VodLibraryActivity activity = (VodLibraryActivity)target;
        int requestId = this.requestId;
        MediaItem2 selected = (MediaItem2)payload;
        boolean resume = enabled;
        ArrayList items = (ArrayList)extra;

        // The loading flag is cleared for every reply, current or stale, so it never stays set
        // after a discarded result.
        activity.launchingPlayback = false;
        // A reply whose id no longer matches detailSeq belongs to an older request and is
        // dropped. For example, request 4 arriving after the activity moved to 5 never launches
        // the player.
        if (requestId != activity.detailSeq) {
          return;
        }
        ArchivePlayerActivity.launch(activity, selected, resume, items);
        return;
      }
      case 1: {
        SportsGuideDialog dialog = (SportsGuideDialog)target;
        int generation = requestId;
        ArrayList events = (ArrayList)payload;
        ArrayList channels = (ArrayList)extra;
        boolean includeLiveOverlay = enabled;

        // This early exit posts nothing, unlike the checks inside the loops below.
        if (dialog.disposed || generation != dialog.requestGeneration) {
          return;
        }

        long start = SystemClock.elapsedRealtime();
        ArrayList prepared = new ArrayList();
        MediaIndex guide = dialog.activeLoader;
        // byReference groups the first list's events by a key derived from each title.
        // referenceByHref memoizes that key per title, so SportsMapperFunction(23) runs once per
        // distinct title. similarityCache holds title scores for each kept event, keyed by object
        // identity.
        HashMap byReference = new HashMap();
        HashMap referenceByHref = new HashMap();
        Map similarityCache = new IdentityHashMap();

        // A cancelled run still posts, with an empty result.
        List merged;
        collect: {
          for (Object item : events) {
            EpgProgram raw = (EpgProgram)item;
            // Checked once per event, so a dismissal, a new generation or a thread interrupt stops
            // the work within one iteration.
            if (dialog.disposed || generation != dialog.requestGeneration || Thread.currentThread().isInterrupted()) {
              merged = Collections.EMPTY_LIST;
              break collect;
            }

            EpgProgram event = raw.withUrl(raw.channelUrl);
            // Matches already stored in failedKeys win. The guide index is searched only when
            // the event's recording key has no entry there.
            List mapped = (List)dialog.failedKeys.get(AppUtils.recordingKey(event));
            // Only events starting within the next 48 hours get channels attached.
            if ((mapped != null || guide != null)
              && (!includeLiveOverlay || event.isLiveAt(System.currentTimeMillis()))
              && event.startTime <= System.currentTimeMillis() + 172800000L) {
              if (mapped == null) {
                mapped = guide.search(event);
              }
              for (Object entry : mapped) {
                ChannelPosition position = (ChannelPosition)entry;
                // A channel is attached only with a score of at least 75, and only if no existing
                // entry matches FilterPredicate(5, position).
                if (position.position >= 75 && event.events.stream().noneMatch(new FilterPredicate(5, position))) {
                  event.events.add(position.channel);
                }
              }
            }

            // Every event from the first list is kept whether or not it gained channels. It is
            // also indexed under its title key for the duplicate checks on the second list.
            prepared.add(event);
            String key = (String)referenceByHref.computeIfAbsent(event.channelId, new SportsMapperFunction(23));
            ((List)byReference.computeIfAbsent(key, new ValueMapper(2))).add(event);
          }

          // Maps each channel id to the first-list events that carry that channel, for the second
          // duplicate test.
          HashMap mediaByStream = new HashMap();
          for (Object item : prepared) {
            EpgProgram event = (EpgProgram)item;
            ArrayList date = event.events;
            for (int index = 0, count = date.size(); index < count; index++) {
              MediaItem channel = (MediaItem)date.get(index);
              ((List)mediaByStream.computeIfAbsent(channel.id, new ValueMapper(3))).add(event);
            }
          }

          // Events added from this list are never indexed, so two entries of this list never
          // suppress each other; only first-list events can mark them as duplicates.
          for (Object item : channels) {
            EpgProgram event = (EpgProgram)item;
            if (dialog.disposed || generation != dialog.requestGeneration || Thread.currentThread().isInterrupted()) {
              merged = Collections.EMPTY_LIST;
              break collect;
            }

            boolean duplicate = false;
            String href = (String)referenceByHref.computeIfAbsent(event.channelId, new SportsMapperFunction(23));
            List intervalMatches = (List)byReference.getOrDefault(href, Collections.EMPTY_LIST);
            // Same grouping key and a start within 45 minutes: merge the channels into the kept event.
            for (Object candidate : intervalMatches) {
              EpgProgram kept = (EpgProgram)candidate;
              // For example, a kept event at 20:00 and an event at 20:40 are 40 minutes apart and
              // merge. An event at 20:50 is 50 minutes away and is skipped.
              if (Math.abs(kept.startTime - event.startTime) > 2700000L) {
                continue;
              }
              // Only channels with no id match in the kept event are copied in. The first kept
              // event close enough in time takes them, and the search stops there.
              ArrayList client = event.events;
              for (int index = 0, count = client.size(); index < count; index++) {
                MediaItem channel = (MediaItem)client.get(index);
                if (kept.events.stream().noneMatch(new ChannelIdPredicate(1, channel))) {
                  kept.events.add(channel);
                }
              }
              duplicate = true;
              break;
            }

            // Same category on a shared channel, a start within 90 minutes and a title score of at least 85.
            if (!duplicate) {
              ArrayList client = event.events;
              for (int index = 0, count = client.size(); index < count; index++) {
                MediaItem channel = (MediaItem)client.get(index);
                List programs = (List)mediaByStream.getOrDefault(channel.id, Collections.EMPTY_LIST);
                for (Object candidate : programs) {
                  EpgProgram kept = (EpgProgram)candidate;
                  // The category and 5400000 ms tests run first, so a title is scored only when
                  // both pass. Scores from MultiFunction(2, kept) are cached per kept event and
                  // per title, so each pair is scored once per run.
                  if (kept.channelName.equals(event.channelName) && Math.abs(kept.startTime - event.startTime) <= 5400000L
                    && ((Integer)((Map)similarityCache.computeIfAbsent(kept, new ValueMapper(4)))
                      .computeIfAbsent(event.channelId, new MultiFunction(2, kept))).intValue() >= 85) {
                    duplicate = true;
                    break;
                  }
                }
                if (duplicate) {
                  break;
                }
              }
            }
            if (!duplicate) {
              prepared.add(event);
            }
          }

          // The combined list is sorted by LongKeyExtractor(7)'s key before
          // EventUtils.mergeDuplicates builds the final list.
          prepared.sort(Comparator.comparingLong(new LongKeyExtractor(7)));
          merged = EventUtils.mergeDuplicates(prepared);
        }
        // elapsedRealtime is not affected by changes to the wall clock. The generation travels
        // with the list and the duration to the dialog's handler.
        long elapsed = SystemClock.elapsedRealtime() - start;
        dialog.uiHandler.post(new DeferredSeekTask(dialog, merged, generation, elapsed, 0));
        return;
      }
      case 3:
    }

    // Reached for kind 3 and for any other kind the switch does not handle. The fields are read as
    // dialog, action label, optional channel, program id and flag.
    RecordingsDialog dialog = (RecordingsDialog)target;
    String action = (String)payload;
    MediaItem seriesChannel = (MediaItem)extra;
    int programId = requestId;
    boolean hasSeriesKey = enabled;
    ArrayList entries = dialog.channels;
    ArrayList rows = new ArrayList();
    // Stays empty on success. The catch replaces it with a message whose wording depends on the
    // action.
    String emptyMessage = "";
    // Try-with-resources closes both databases whether the load succeeds or throws.
    try (WatchDatabase db = new WatchDatabase(dialog.getContext());
         PlaylistDatabase playlistDb = new PlaylistDatabase(dialog.getContext()))
    {
      // For Catch-up, settings from the playlist database are copied onto the dialog's own channel
      // objects in place before any rows are built. Other actions skip this through an empty map.
      Map catchupMap = action.equals("Catch-up") ? playlistDb
        .loadCatchupChannels() : Collections.EMPTY_MAP;
      for (Object entry : entries) {
        MediaItem channel = (MediaItem)entry;
        MediaItem source = (MediaItem)catchupMap.get(channel.id);
        if (source != null) {
          channel.genre = source.genre;
          channel.author = source.author;
          channel.viewCount = source.viewCount;
          channel.weight = source.weight;
        }
      }
      if (action.equals("Continue watching")) {
        rows = db.getResumes();
      }
      else if (action.equals("Recurring")) {
        ArrayList<RecurringRule> recurringRules = db.getRecurringRules();
        for (RecurringRule rule : recurringRules) {
          MediaItem2 row = new MediaItem2();
          row.id = rule.id;
          row.type = "series";
          row.provider = rule.source;
          row.sourceId = rule.channel;
          row.streamUrl = rule.title;
          row.backdropUrl = rule.enabled ? "enabled" : "paused";
          row.genre = rule.description();
          // The row starts at the first value rule.starts returns for now and 14, or at 0 if it
          // returns none. The end adds duration minutes: a start of 1000 with duration 30 ends at
          // 1000 + 1800000 = 1801000.
          List<Long> starts = rule.starts(System.currentTimeMillis(), 14);
          row.startTime = (starts.isEmpty() ? 0L : ((Long)starts.get(0)).longValue());
          row.endTime = (row.startTime + rule.duration * 60000L);
          rows.add(row);
        }
      } else if (action.equals("Catch-up")) {
        // With no channel given, one row is listed per channel that has catch-up. With a channel,
        // its archived programmes are fetched using the playlist it belongs to.
        if (seriesChannel == null) {
          Map archiveMap = db.getArchiveMap();
          for (Object entry : entries) {
            MediaItem channel = (MediaItem)entry;
            String id = channel.id;
            StreamInfo archive = (StreamInfo)archiveMap.get(id);
            // A channel is skipped only if the archive map gives it no positive archiveDays and
            // AppUtils.supportsCatchup also rejects it.
            if (((archive == null) || (archive.count <= 0)) &&
              (!AppUtils.supportsCatchup(channel)))
            {
              continue;
            }

            MediaItem2 item = new MediaItem2();
            item.id = ("channel:" + id);
            item.type = "channel";
            item.sourceId = id;
            item.provider = channel.sourceType;
            item.streamUrl = channel.name;
            // The days come from the archive map entry whenever one exists, even if its days are
            // zero or less. Otherwise they come from the channel's catchupDays.
            item.duration = (archive == null ? channel.viewCount : archive.count);

            rows.add(item);
          }
        }
        else {
          String source = seriesChannel.sourceType;
          Playlist playlist = null;
          ArrayList playlists = dialog.playlists;
          for (Iterator iterator = playlists.iterator(); iterator.hasNext(); ) { Playlist candidate = (Playlist)iterator.next();
            if (candidate.playlistId.equals(source)) {
              playlist = candidate;
              break;
            }
          }

          // A channel whose source matches no playlist throws here, and the catch below turns that
          // into the catch-up error message.
          if (playlist == null) {
            throw new IllegalStateException();
          }

          ArrayList<Programme> programs = new ArchiveUrls(dialog.getContext(), 2).fetchProgrammes(seriesChannel, playlist);

          for (Programme program : programs) {
            rows.add(MediaItem2.fromArchive(seriesChannel, program));
          }
        }
      }
      else {
        // Any other action label, including Recordings and Scheduled, lists every recording.
        rows.addAll(db.getAllRecordings());
      }
    }
    catch (Exception exception) {
      // Rows collected before the failure are still posted along with the message.
      emptyMessage = action.equals("Catch-up") ? "No playable archive was returned. Check availability or choose another channel." : "Could not read the saved library. Try again.";
    }

    // Only Recordings and Scheduled rows are ordered. They sort first by ThresholdScorer's int for
    // the current time, then by SortKey's long for that time, then by ValueMapper(15)'s key.
    if ((action.equals("Recordings")) || (action.equals("Scheduled"))) {
      long now = System.currentTimeMillis();
      rows.sort(Comparator.comparingInt(new ThresholdScorer(now)).thenComparingLong(new SortKey(now)).thenComparing(new ValueMapper(15)));
    }

    // Results always go back through the dialog's handler, after success or failure, with the
    // program id, action, channel and flag unchanged.
    dialog.handler.post(new ChannelUpdateTask2(dialog, programId, action, seriesChannel, hasSeriesKey, emptyMessage, rows));
  }

  /**
   * Builds a kind 2 job. When it runs, its request id is compared with the activity's
   * detailSeq.
   */
  public SessionTask(VodLibraryActivity activity, int requestId, MediaItem2 selected, boolean resume, ArrayList items)
  {
    this.kind = 2;
    this.target = activity;
    this.requestId = requestId;
    this.payload = selected;
    this.enabled = resume;
    this.extra = items;
  }

  /**
   * Builds the recordings job with kind 3. Because run treats every unhandled kind the same way,
   * the only requirement is that the value is not 0, 1 or 2.
   */
  public SessionTask(RecordingsDialog dialog, String action, MediaItem seriesChannel, int programId, boolean hasSeriesKey)
  {
    this.kind = 3;
    this.target = dialog;
    this.payload = action;
    this.extra = seriesChannel;
    this.requestId = programId;
    this.enabled = hasSeriesKey;
  }
}
