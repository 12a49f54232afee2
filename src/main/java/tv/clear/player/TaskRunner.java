/*
 * Runs many small, unrelated jobs through one Runnable. The constructor stores a target object, an
 * argument and a task number, and run() casts target and argument to the types that task expects
 * before acting on them. Background jobs read or write PlaylistDatabase, WatchDatabase, preference
 * files or a socket, then post their results to the owner's main or UI handler. Other tasks only
 * update dialogs or activities, and most first check that the owner is still showing or not
 * disposed. The two update jobs publish their thread and playlist id on the owner so another
 * thread can interrupt them, and they always clear that state and their inProgress entry when they
 * end.
 */
package tv.clear.player;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.ComponentDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.recyclerview.widget.RecyclerView;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import app.storage.ArchiveUrls;
import tasks.ChannelMatchTask;
import androidx.media3.common.Player;
import app.sports.FixturesCache;
import app.sports.PeriodicRefresh;
import helpers.StringBuilderHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several background or UI tasks, selected by {@link #taskId}.
 */
public final class TaskRunner implements Runnable {
   /**
    * Selects the branch of run(). Numbers outside 0 to 28 fall to the default branch, which
    * expects a VodLibraryActivity target and a RecyclerView argument.
    */
   public final int taskId;
   /**
    * The object the task acts on. Its required type depends on taskId, and a mismatch throws
    * ClassCastException when run() casts it.
    */
   public final Object target;
   /**
    * Per-task input, also cast in run(). For task 12 it is the client socket, which the task
    * closes.
    */
   public final Object argument;

   public TaskRunner(Object target, Object argument, int taskId) {
      this.taskId = taskId;
      this.target = target;
      this.argument = argument;
   }

   /**
    * Runs task 13 on the calling thread: it reloads one playlist and records the outcome in
    * preferences under keys suffixed with the playlist id. It sets currentPlaylist and
    * updateThread first so that code elsewhere can find and interrupt this update while it runs.
    */
   private final void refreshPlaylist() {
      PlaylistUpdateTracker tracker = (PlaylistUpdateTracker) this.target;
      String playlistId = (String) this.argument;
      tracker.currentPlaylist = playlistId;
      tracker.updateThread = Thread.currentThread();

      try {
         // An id already marked stale is abandoned before any database work, and the
         // InterruptedIOException goes to the catch branch like any other failure.
         if (tracker.staleKeys.contains(playlistId)) {
            throw new InterruptedIOException();
         }

         // Try-with-resources closes the database even when the lookup or update throws.
         try (PlaylistDatabase db = new PlaylistDatabase(tracker.context)) {
            // A missing playlist aborts with IOException, which ends in the error branch and
            // leaves the stored channels unchanged.
            if (db.findPlaylist(playlistId) == null) {
               throw new IOException();
            }
            Playlist playlist = db.findPlaylist(playlistId);
            if (playlist == null) {
               throw new IOException("Playlist removed");
            }
            db.refreshPlaylist(playlist, true);
         }

         // Success is recorded only if the tracker was not released and the id was not marked
         // stale during the update; otherwise the result is dropped without any message.
         if (!tracker.closed && !tracker.staleKeys.contains(playlistId)) {
            // Stores the finish time, clears the error text and sets the phase to ready, then
            // tells the main thread with a true flag.
            tracker.prefs.edit().putLong("playlist_updated_" + playlistId, System.currentTimeMillis()).putString("playlist_error_" + playlistId, "").putString("playlist_phase_" + playlistId, "ready").apply();
            tracker.mainHandler.post(new MultiTaskRunnable(2, tracker, playlistId, true));
         }
      } catch (Exception e) {
         // Every failure, including a stale-id interruption, writes the error text and the error
         // phase unless the tracker was released.
         if (!tracker.closed) {
            tracker.prefs.edit().putString("playlist_error_" + playlistId, "Playlist could not update. Previous channels kept.").putString("playlist_phase_" + playlistId, "error").apply();
            tracker.mainHandler.post(new MultiTaskRunnable(2, tracker, playlistId, false));
         }
      } finally {
         // Reset before leaving so a later cancel request cannot target this thread after the
         // update has ended.
         tracker.updateThread = null;
         tracker.currentPlaylist = "";
         // Clear any interrupt raised to cancel this update.
         Thread.interrupted();
         // The id is removed from inProgress under the tracker's monitor, and only after all other
         // cleanup is done.
         synchronized (tracker) {
            tracker.inProgress.remove(playlistId);
         }
      }
   }

   /**
    * Runs task 23. For a fixture program it adds broadcast channel names from a per-day listing to
    * program.goals, then ranks playlist channels against the program and posts the list to the
    * dialog's UI handler. Non-fixture programs skip straight to ranking.
    */
   private final void loadGuideChannels() {
      SportsGuideDialog dialog = (SportsGuideDialog) this.target;
      EpgProgram program = (EpgProgram) this.argument;
      FixturesCache cache = new FixturesCache(dialog.getContext());
      boolean fixture = program.fixture;
      // This is the program's own list, so names added below change program.goals in place.
      ArrayList channels = program.goals;
      if (fixture) {
         // The listing file is keyed by the start day in UTC, which gives a name of the form
         // tv-yyyy-mm-dd.json. Near midnight the local day and the UTC day can differ.
         String date = Instant.ofEpochMilli(program.startTime).atZone(ZoneOffset.UTC).toLocalDate().toString();
         File file = new File((File) cache.first, StringBuilderHelper.concat("tv-", date, ".json").toString());
         JSONObject listing = null;

         try {
            // Only regular files under 12582912 bytes are read. A missing, oversized or unparsable
            // file leaves listing null, and read errors are swallowed.
            if (file.isFile() && file.length() < 12582912L) {
               listing = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
         } catch (Exception e) {
         }

         // The cached listing is fetched again once it is older than six hours.
         if (listing == null || System.currentTimeMillis() - file.lastModified() > 21600000L) {
            try {
               // A failed fetch, a response without tvevents, or a failed write is ignored, so an
               // older but readable listing is still used below.
               JSONObject fetched = cache.fetchSportsJson(date, 2);
               if (!fetched.has("tvevents")) {
                  throw new IOException();
               }

               // Only the tvevents array is kept and written back, which replaces the cached file
               // and refreshes its modification time.
               listing = new JSONObject().put("tvevents", fetched.optJSONArray("tvevents"));
               Files.write(file.toPath(), listing.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
            }
         }

         if (listing != null) {
            JSONArray events = listing.optJSONArray("tvevents");
            if (events != null) {
               for (int i = 0; i < events.length(); i++) {
                  JSONObject event = events.optJSONObject(i);
                  // An event matches when its idEvent, read through optTrimmedString, equals
                  // program.homeTeam (the event id). Empty channel names and names already present are skipped, so
                  // repeated runs do not duplicate entries.
                  if (event != null && program.homeTeam.equals(FixturesCache.optTrimmedString(event, "idEvent"))) {
                     String channel = FixturesCache.optTrimmedString(event, "strChannel");
                     if (!channel.isEmpty() && !channels.contains(channel)) {
                        channels.add(channel);
                     }
                  }
               }
            }
         }
      }

      // Without an activeLoader the candidates come from TeamNameMatcher.rankCandidates over
      // playlistChannels; otherwise the loader supplies them. Either way the list is posted with
      // code 26 to the UI handler.
      List candidates = dialog.activeLoader == null ? TeamNameMatcher.rankCandidates(program, dialog.playlistChannels) : dialog.activeLoader.search(program);
      dialog.uiHandler.post(new TaskRunnable2(dialog, program, candidates, 26));
   }

   /**
    * Runs task 27: unless the owning SportsGuideDialog has been disposed, it merges a fetched
    * ItemList into it and requests a refresh.
    */
   private final void applyChannelState() {
      PeriodicRefresh refresh = (PeriodicRefresh) this.target;
      ItemList result = (ItemList) this.argument;
      if (!((SportsGuideDialog) refresh.owner).disposed) {
         SportsGuideDialog dialog = (SportsGuideDialog) refresh.owner;
         // A positive count keeps the current allEvents and merges the fetched items into them,
         // while a count of zero replaces allEvents with the fetched items alone. For example,
         // count 3 keeps existing events and sets refreshFailed to true; count 0 rebuilds the list
         // and sets it to false.
         dialog.allEvents = result.count > 0 ? SportsGuideDialog.mergeEvents(dialog.allEvents, dialog.mergeWithFetched(result.items)) : dialog.mergeWithFetched(result.items);
         SportsGuideDialog owner = (SportsGuideDialog) refresh.owner;
         owner.refreshFailed = result.count > 0;
         owner.requestRefresh();
      }
   }

   /**
    * Runs task 28: collects stored watch entries whose key is in the given set and whose kind fits
    * the activity's mode, then hands the list back through postRunnable.
    */
   private final void loadVodMatches() {
      VodLibraryActivity activity = (VodLibraryActivity) this.target;
      Set keys = (Set) this.argument;
      Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
      ArrayList matches = new ArrayList<>();

      try (WatchDatabase db = new WatchDatabase(activity)) {
         ArrayList entries = db.getResumes();
         for (Object entry : entries) {
            MediaItem2 item = (MediaItem2) entry;
            // showMode selects episode entries and otherwise movie entries. An entry of another
            // kind is skipped even when its key matches.
            if (keys.contains(item.provider) && (activity.showMode ? "episode" : "movie").equals(item.type)) {
               matches.add(item);
            }
         }
      } catch (Exception e) {
      }

      // Posted even when the database failed. In that case matches holds whatever was collected
      // before the error, possibly nothing.
      activity.postRunnable(new TaskRunnable2(activity, keys, matches, 0));
   }

   /**
    * Each branch casts target and argument to its own types. Results travel only through fields
    * and posted runnables.
    */
   @Override
   public final void run() {
      switch (this.taskId) {
         case 0: {
            VodLibraryActivity activity = (VodLibraryActivity) this.target;
            XtreamVod.Title title = (XtreamVod.Title) this.argument;
            ChannelKey episode = activity.nextEpisode;
            // Nothing happens without a queued next episode. Otherwise that episode becomes the
            // resume point, the following episode is looked up from it, and playback starts with
            // false as the second argument.
            if (episode != null) {
               activity.resumeEpisode = episode;
               activity.findNextEpisode(title, episode);
               activity.startPlayback(activity.episodeRequest(title, episode), false);
            }
            return;
         }
         case 1: {
            ArchivePlayerActivity activity = (ArchivePlayerActivity) this.target;
            MediaItem2 item = (MediaItem2) this.argument;
            int mode = ArchivePlayerActivity.DEFAULT_FLAG;
            // The error is shown only if the activity is not finishing and currentItem is the very
            // object this task was created for, so a callback for an item that was already
            // replaced is ignored.
            if (!activity.isFinishing() && activity.currentItem == item) {
               activity.showPlaybackError();
            }
            return;
         }
         case 2: {
            ChannelStateCache stateCache = (ChannelStateCache) this.target;
            Playlist playlist = (Playlist) this.argument;
            Context context = stateCache.appContext;
            // Starts empty, so a failed database open still posts an empty progress map.
            HashMap progress = new HashMap<>();
            try (WatchDatabase db = new WatchDatabase(context)) {
               progress = db.getArchiveMap();
               Iterator iterator = progress.values().iterator();
               // Archive links are refreshed unless this playlist has an entry younger than eight hours.
               while (true) {
                  if (iterator.hasNext()) {
                     StreamInfo record = (StreamInfo) iterator.next();
                     // The loop stops at the first record for this playlist that is younger than
                     // 28800000 ms and skips the refresh. It reaches the refresh only after every
                     // record fails that test, including when there are no records.
                     if (!record.url.equals(playlist.playlistId) || System.currentTimeMillis() - record.timestamp >= 28800000L) {
                        continue;
                     }
                  } else {
                     new ArchiveUrls(context, 2).refresh(playlist);
                  }
                  // Progress is read again after the check so that the posted map includes
                  // anything the refresh wrote.
                  progress = db.getArchiveMap();
                  break;
               }
            } catch (Exception e) {
            }

            // The channel map and the progress are loaded independently. Either one stays empty if
            // its database fails, and the result is posted regardless.
            HashMap channelMap = new HashMap<>();
            try (PlaylistDatabase db = new PlaylistDatabase(context)) {
               channelMap = db.loadCatchupChannels();
            } catch (Exception e) {
            }

            stateCache.mainHandler.post(new TaskRunnable(stateCache, playlist, progress, channelMap, 0));
            return;
         }
         case 3: {
            ChannelCache cache = (ChannelCache) this.target;
            ListingPage page = (ListingPage) this.argument;
            ArrayList guide = null;
            try (PlaylistDatabase db = new PlaylistDatabase(cache.appContext)) {
               ArrayList entries = page.entries;
               // Loads guide data for the page window given by offset and size. guide stays null
               // on any failure, and the null is still posted with the page.
               guide = db.loadGuideForChannels(page.offset, page.totalCount, entries);
            } catch (Exception e) {
            }

            cache.mainHandler.post(new TaskRunnable2(cache, guide, page, 6));
            return;
         }
         case 4: {
            GuideManagementDialog dialog = (GuideManagementDialog) this.target;
            dialog.selectedPlaylist = (Playlist) this.argument;
            dialog.rebuildContent();
            return;
         }
         // Imports the guide for one playlist in the same pattern as refreshPlaylist: the running
         // thread and id are published on the store so the import can be interrupted, and finally
         // always clears them.
         case 5: {
            GuideStateStore store = (GuideStateStore) this.target;
            Playlist playlist = (Playlist) this.argument;
            String playlistId = playlist.playlistId;
            store.lastStatus = playlistId;
            store.worker = Thread.currentThread();
            // The one-element arrays are passed by reference, so the listener and this frame share
            // the same slots during the import.
            long[] progress = {0L};
            String[] status = {""};

            try {
               if (store.cancelledIds.contains(playlistId)) {
                  throw new InterruptedIOException();
               }

               ThrottledProgressUpdate listener = new ThrottledProgressUpdate(store, playlistId, status, progress);
               int count;
               try (PlaylistDatabase db = new PlaylistDatabase(store.context)) {
                  Playlist current = db.findPlaylist(playlistId);
                  // The playlist is read again inside the task, so a playlist deleted or left
                  // without a guide URL after queuing fails with a readable message.
                  if (current == null || current.group.isEmpty()) {
                     throw new IOException("Playlist is no longer available");
                  }
                  // count is the value importGuide returns, and it is published with the ready
                  // state.
                  count = db.importGuide(playlistId, current.group, listener);
               }

               // If the store was released during the import, the finished import is treated as
               // interrupted, so neither the timestamp nor the ready state is written.
               if (store.closed) {
                  throw new InterruptedIOException();
               }

               store.prefs.edit().putLong("guide_updated_" + playlistId, System.currentTimeMillis()).apply();
               store.setPhase(playlistId, "ready", count, "", true);
            } catch (Exception e) {
               // Worked cases. An IOException on a live store gives AppUtils.guideErrorMessage(e) and
               // state error. An InterruptedIOException for an id in cancelledIds gives the fixed
               // message and state interrupted, and for an id not in cancelledIds the fixed message
               // with state error. After a release, every exception gives the fixed message and
               // state interrupted.
               String message = !store.closed && !(e instanceof InterruptedIOException) ? AppUtils.guideErrorMessage(e) : "Update interrupted. Saved guide kept.";
               store.setPhase(playlistId, !store.closed && !store.cancelledIds.contains(playlistId) ? "error" : "interrupted", 0L, message, false);
            } finally {
               store.worker = null;
               store.lastStatus = "";
               // Clear any interrupt raised to cancel this update.
               Thread.interrupted();
               // As in refreshPlaylist, the id leaves inProgress last, under the store's monitor.
               synchronized (store) {
                  store.activeIds.remove(playlistId);
               }
            }
            return;
         }
         case 6: {
            MainActivity activity = (MainActivity) this.target;
            ExoPlayer player = (ExoPlayer) this.argument;
            // Cleared first, so this task is no longer recorded as pending even when the checks
            // below skip the setup.
            activity.pendingTask = null;
            // Skipped if the activity is destroyed or in the background, if the player was swapped
            // since scheduling, or if a link already exists. A player that is not yet ready is
            // also skipped, and nothing here retries.
            if (!activity.isDestroyed() && activity.foreground && activity.player == player && activity.sessionLink == null) {
               Player playbackPlayer = (Player) player;
               // 3: the player is ready.
               if (playbackPlayer.getPlaybackState() == 3) {
                  activity.sessionLink = new MediaSession.Builder(activity, playbackPlayer).build();
               }
            }
            return;
         }
         case 7: {
            MainActivity activity = (MainActivity) this.target;
            FixturesCache cache = (FixturesCache) this.argument;
            // Clears busy before the upgrade message is shown through the cache object.
            activity.busy = false;
            cache.showMessage("Adding a second playlist requires ViewGo Pro.");
            return;
         }
         case 8: {
            ChannelMatchTask task = (ChannelMatchTask) this.target;
            ArrayList items = (ArrayList) this.argument;
            MultiviewDialog dialog = (MultiviewDialog) task.owner;
            // Results are applied only while the multiview dialog is alive and its channel picker
            // is showing; otherwise they are dropped.
            if (!dialog.dismissed) {
               Dialog picker = dialog.channelPicker;
               if (picker != null && picker.isShowing()) {
                  ChannelGuideDialog guide = dialog.channelPicker;
                  // Indexes the results by id. When two results share an id, the later one wins.
                  HashMap byId = new HashMap<>();
                  for (Object entry : items) {
                     MediaItem item = (MediaItem) entry;
                     byId.put(item.id, item);
                  }

                  ArrayList allChannels = guide.allChannels;
                  // Only children is copied onto the existing channel objects, so those objects
                  // keep their identity. Channels with no matching result keep their old children.
                  for (Object entry : allChannels) {
                     MediaItem channel = (MediaItem) entry;
                     MediaItem updated = (MediaItem) byId.get(channel.id);
                     if (updated != null) {
                        channel.children = updated.children;
                     }
                  }

                  Set keys = byId.keySet();
                  // While a refresh is pending the keys are not pushed, and the list is left to
                  // that refresh.
                  if (!guide.refreshPending) {
                     guide.channelList.invalidateRows(keys);
                  }
               }
            }
            return;
         }
         case 9: {
            SmbFolderDialog dialog = (SmbFolderDialog) this.target;
            NetworkFolder folder = (NetworkFolder) this.argument;
            // saved turns false on any exception. The recording target is written only after
            // folder.save succeeds, and preference mode 0 keeps the library file private to the
            // app.
            boolean saved = true;
            try {
               folder.save(dialog.getContext());
               dialog.getContext().getSharedPreferences("library", 0).edit().putString("recording_target", "smb:" + folder.id).apply();
            } catch (Exception e) {
               saved = false;
            }

            // The outcome and the folder go back through the dialog's handler.
            dialog.handler.post(new MultiTaskRunnable(dialog, saved, folder));
            return;
         }
         case 10: {
            SmbFolderDialog dialog = (SmbFolderDialog) this.target;
            JSONObject values = (JSONObject) this.argument;
            // Fills every field from the JSON and saves, but only while the dialog is showing.
            // optString yields an empty string for a missing key, so an absent value clears its
            // field.
            if (dialog.isShowing()) {
               dialog.addressField.setText(values.optString("server"));
               dialog.shareField.setText(values.optString("folder"));
               dialog.nameField.setText(values.optString("name"));
               dialog.usernameField.setText(values.optString("username"));
               dialog.passwordField.setText(values.optString("password"));
               dialog.domainField.setText(values.optString("domain"));
               dialog.save();
            }
            return;
         }
         case 11: {
            PlaylistManagerDialog dialog = (PlaylistManagerDialog) this.target;
            Playlist playlist = (Playlist) this.argument;
            // Hands the chosen playlist to the dialog's listener on whatever thread runs this
            // task.
            dialog.listener.accept(playlist);
            return;
         }
         case 12: {
            PairingServer server = (PairingServer) this.target;
            // Serves one request on the socket. Try-with-resources closes the socket on every
            // path, including the early return after a 409.
            try (Socket socket = (Socket) this.argument) {
               // A 5000 ms read timeout makes a silent client throw, which drops the connection.
               socket.setSoTimeout(5000);
               InputStream inputStream = socket.getInputStream();
               String requestLine = PairingServer.readLine(inputStream);
               if (requestLine != null) {
                  String[] parts = requestLine.split(" ");
                  // An empty stream, or a request line that does not split into exactly three
                  // space-separated parts, gets no response at all.
                  if (parts.length == 3) {
                     HashMap headers = new HashMap<>();
                     int headerLength = 0;
                     // Headers end at a blank line or at the end of the stream. Names are
                     // lowercased in the ROOT locale and values are trimmed, lines with no colon
                     // after position 0 are ignored, and a repeated name keeps its last value.
                     while (true) {
                        String line = PairingServer.readLine(inputStream);
                        if (line == null || line.isEmpty()) {
                           break;
                        }
                        // Only header characters are counted, not line endings. Once the total
                        // passes 8192, the IOException drops the connection.
                        headerLength += line.length();
                        if (headerLength > 8192) {
                           throw new IOException();
                        }
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                           String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                           headers.put(name, line.substring(colon + 1).trim());
                        }
                     }

                     // The Host header must equal server.host exactly before any route is served,
                     // and a missing header fails this check.
                     if (!server.host.equals(headers.get("host"))) {
                        PairingServer.respond(socket, 403, "text/plain", "Invalid host");
                     } else if (parts[0].equals("GET") && parts[1].equals("/")) {
                        PairingServer.respond(socket, 200, "text/html; charset=utf-8",
                                server.page.replace("<div class=\"brand\">VIEWGO</div>",
                                        "<div class=\"brand\">" + server.brandName + "</div>"));
                     } else {
                        // Every other route needs an unexpired pairing and a matching
                        // x-clear-tv-token header. A missing token is compared as an empty string,
                        // and a wrong token gets the same expired text as a time-out.
                        String token = (String) headers.getOrDefault("x-clear-tv-token", "");
                        if (System.currentTimeMillis() <= server.deadlineMs) {
                           String expected = server.token;
                           Charset charset = StandardCharsets.UTF_8;
                           // Constant-time comparison of the pairing token.
                           if (MessageDigest.isEqual(expected.getBytes(charset), token.getBytes(charset))) {
                              String origin = (String) headers.get("origin");
                              if (origin != null && !origin.equals("http://" + server.host)) {
                                 PairingServer.respond(socket, 403, "text/plain", "Invalid origin");
                              } else if (parts[0].equals("GET") && parts[1].equals("/status")) {
                                 PairingServer.respond(socket, 200, "application/json", "{\"state\":\"" + server.state + "\"}");
                              } else if (parts[0].equals("POST") && parts[1].equals("/playlist")) {
                                 if (!((String) headers.getOrDefault("content-type", "")).startsWith("application/json")) {
                                    PairingServer.respond(socket, 415, "text/plain", "Use JSON");
                                 } else {
                                    // A non-numeric length throws and drops the connection. A
                                    // missing length reads as 0 and, like anything outside 2 to
                                    // 16384 bytes, gets the 413 response.
                                    int length = Integer.parseInt((String) headers.getOrDefault("content-length", "0"));
                                    if (length >= 2 && length <= 16384) {
                                       byte[] body = new byte[length];
                                       int offset = 0;
                                       // Reads until exactly length bytes have arrived. If the
                                       // stream ends early, EOFException is thrown.
                                       while (offset < length) {
                                          int read = inputStream.read(body, offset, length - offset);
                                          if (read < 0) {
                                             throw new EOFException();
                                          }
                                          offset += read;
                                       }

                                       Charset bodyCharset = StandardCharsets.UTF_8;
                                       String text = new String(body, bodyCharset);
                                       // Invalid JSON throws before the state check, so a bad body
                                       // drops the connection without claiming the single
                                       // submission.
                                       JSONObject playlist = new JSONObject(text);
                                       // The check and the claim happen together under the
                                       // server's monitor, so only one request can set state to
                                       // checking; later ones get 409.
                                       synchronized (server) {
                                          if (server.submitted || server.state.equals("success")) {
                                             PairingServer.respond(socket, 409, "text/plain", "Playlist already submitted");
                                             return;
                                          }
                                          server.submitted = true;
                                          server.state = "checking";
                                       }

                                       // The handler is called outside the lock, and the 202 reply
                                       // is sent only after it returns.
                                       server.callback.onResult(playlist);
                                       PairingServer.respond(socket, 202, "application/json", "{\"state\":\"checking\"}");
                                    } else {
                                       PairingServer.respond(socket, 413, "text/plain", "Request too large");
                                    }
                                 }
                              } else {
                                 PairingServer.respond(socket, 404, "text/plain", "Not found");
                              }
                           } else {
                              PairingServer.respond(socket, 403, "text/plain", "Pairing expired. Scan the TV code again.");
                           }
                        } else {
                           PairingServer.respond(socket, 403, "text/plain", "Pairing expired. Scan the TV code again.");
                        }
                     }
                  }
               }
            } catch (Exception e) {
               // A failed request only drops the connection.
            }
            return;
         }
         case 13:
            this.refreshPlaylist();
            return;
         // Fills the setup form from the pairing values and submits it if the dialog is showing
         // and not already checking a playlist. Otherwise the pairing server, if there is one, is
         // given a false result.
         case 14: {
            PlaylistSetupDialog dialog = (PlaylistSetupDialog) this.target;
            JSONObject values = (JSONObject) this.argument;
            LinkedHashMap fields = dialog.inputFields;
            if (dialog.isShowing() && !dialog.checkingPlaylist) {
               dialog.pendingUpdate = true;
               // Type xtream chooses the Xtream details step; any other or missing type chooses
               // the URL step.
               dialog.showDetailsStep(values.optString("type").equals("xtream"));
               ((EditText) fields.get("playlist_name")).setText(values.optString("name"));
               // Which fields are filled follows xtreamSelected as it stands after
               // showDetailsStep. Each key must exist in inputFields, or setText is called on a
               // null lookup.
               if (dialog.xtreamSelected) {
                  ((EditText) fields.get("xtream_server")).setText(values.optString("server"));
                  ((EditText) fields.get("xtream_username")).setText(values.optString("username"));
                  ((EditText) fields.get("xtream_password")).setText(values.optString("password"));
               } else {
                  ((EditText) fields.get("m3u_url")).setText(values.optString("url"));
                  ((EditText) fields.get("guide_url")).setText(values.optString("guide"));
               }

               dialog.submit();
            } else {
               PairingServer server = dialog.qrServer;
               if (server != null) {
                  server.setResult(false);
               }
            }
            return;
         }
         case 15: {
            ActivationDialog dialog = (ActivationDialog) this.target;
            ProMediaSource source = (ProMediaSource) this.argument;
            RecordingTimeGuard store = dialog.licenceStore;
            // Runs the licence check for the source, then reads its validation status, and posts
            // both numbers to the dialog's main handler with code 2.
            int result = store.execute(source, new DeviceDeactivator(2));
            int status = store.validationStatus(source);
            dialog.mainHandler.post(new ActionRunnable2(result, status, 2, dialog));
            return;
         }
         case 16: {
            ActivationDialog dialog = (ActivationDialog) this.target;
            PairingServer server = (PairingServer) this.argument;
            PairingServer current = dialog.refreshSession;
            // Closes only the session this task was created for. If the dialog already holds
            // another session or none, nothing changes.
            if (current == server && current != null) {
               current.close();
               dialog.refreshSession = null;
            }
            return;
         }
         case 17: {
            Context context = (Context) this.target;
            BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) this.argument;
            int requestCode = RecordingReceiver.REQUEST_CODE;
            // result.finish() sits in finally, so the broadcast is completed even if rescheduling
            // throws; the exception still propagates.
            try {
               RecordingScheduler.restoreRecordings(context, false);
            } finally {
               result.finish();
            }
            return;
         }
         case 18: {
            RecordingScheduleDialog dialog = (RecordingScheduleDialog) this.target;
            String error = (String) this.argument;
            // Ignored once the dialog has closed. An empty error string means the save worked, so
            // the callback runs and the dialog closes. A non-empty one is shown as hint text, and
            // the dialog stays open with saving re-enabled.
            if (dialog.isShowing()) {
               dialog.saveButton.setEnabled(true);
               if (error.isEmpty()) {
                  dialog.onSaved.run();
                  dialog.dismiss();
               } else {
                  dialog.hintText.setText(error);
               }
            }
            return;
         }
         case 19: {
            StatusDialog dialog = (StatusDialog) this.target;
            String query = (String) this.argument;
            // The query is applied right after it is set, with true passed to applyFilter.
            dialog.queryInput.setText(query);
            dialog.applyFilter(true);
            return;
         }
         case 20: {
            SharedPreferences preferences = (SharedPreferences) this.target;
            String key = (String) this.argument;
            // Stores the opposite of the current seek setting for key, so each run flips it. For a
            // key that is currently enabled, the stored value becomes false.
            preferences.edit().putBoolean("seek_" + key, !AppUtils.isSeekEnabled(preferences, key)).apply();
            return;
         }
         case 21: {
            SettingsSheet sheet = (SettingsSheet) this.target;
            Runnable action = (Runnable) this.argument;
            // The sheet is dismissed before the action runs.
            sheet.dismiss();
            action.run();
            return;
         }
         case 22: {
            SportsGuideDialog dialog = (SportsGuideDialog) this.target;
            // The favourites filter flips only when requirePro with code 17 returns true;
            // otherwise nothing changes.
            if (AppUtils.requirePro((MainActivity) this.argument, 17)) {
               dialog.favouritesOnly ^= true;
               dialog.applyFilters();
            }
            return;
         }
         case 23:
            this.loadGuideChannels();
            return;
         case 24: {
            SportsGuideDialog dialog = (SportsGuideDialog) this.target;
            HashMap fetched = (HashMap) this.argument;
            // Ignored once disposed. Otherwise it marks fetching as finished, merges the returned
            // map into failedKeys and refreshes, and it prefetches upcoming events only when the
            // map had entries.
            if (!dialog.disposed) {
               dialog.fetchingEvents = false;
               dialog.failedKeys.putAll(fetched);
               dialog.requestRefresh();
               if (!fetched.isEmpty()) {
                  dialog.prefetchUpcoming();
               }
            }
            return;
         }
         case 25: {
            SportsGuideDialog dialog = (SportsGuideDialog) this.target;
            Dialog searchDialog = (ComponentDialog) this.argument;
            // The query is cleared before the filters are reapplied, so the unfiltered-by-search
            // list shows.
            dialog.searchQuery = "";
            searchDialog.dismiss();
            dialog.applyFilters();
            return;
         }
         case 26: {
            SportsGuideDialog dialog = (SportsGuideDialog) this.target;
            List channels = (List) this.argument;
            // Only the first ranked list is taken. Once allChannels is non-empty, or the
            // the full data has loaded, later results are dropped.
            if (!dialog.disposed && !dialog.dataLoaded && dialog.allChannels.isEmpty()) {
               dialog.allChannels = channels;
               dialog.requestRefresh();
            }
            return;
         }
         case 27:
            this.applyChannelState();
            return;
         case 28:
            this.loadVodMatches();
            return;
         default: {
            VodLibraryActivity activity = (VodLibraryActivity) this.target;
            ViewGroup list = (RecyclerView) this.argument;
            Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
            // Moves focus to the first row only when no detail layout or sidebar exists and focus
            // still sits on focusAnchor. An empty list has no first child and is left alone.
            View firstChild = list.getChildAt(0);
            if (firstChild != null && activity.detailLayout == null && activity.sidebarScroll == null
                    && activity.getCurrentFocus() == activity.focusAnchor) {
               firstChild.requestFocus();
            }
            return;
         }
      }
   }
}
