/*
 * Carries three untyped arguments and a task number, and on run() performs the one small task that
 * number selects, casting the arguments to the types that task expects. Several tasks come in
 * pairs across threads: a blocking task (database, network or disk) finishes its work and posts a
 * follow-up task or runnable to a main-thread Handler, and the follow-up rechecks a closed,
 * disposed or destroyed flag before it touches any state. Other tasks apply results to activities
 * and dialogs, or write preferences and database rows. Tasks 24 to 28 run in private helpers, and
 * any other number falls through to a recording callback.
 */
package tv.clear.player;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import app.storage.ArchiveUrls;
import analysis.TitleAnalysisCache;
import playlist.TitleMatcher;
import app.sports.FixturesCache;
import app.player.adapter.XtreamCredentials;
import tv.clear.player.XtreamVod.Catalogue;
import tv.clear.player.XtreamVod.Title;

/**
 * Each instance is single-use data: the three arguments are fixed at construction and run() only
 * reads them, so the same object can be posted to a Handler or executor without further setup.
 */
public final class TaskRunnable2 implements Runnable {

    /**
     * Selects the switch case in run(); values above 28, or negative ones, reach the default
     * recording-callback branch.
     */
    public final int taskKind;
    /**
     * The meaning and runtime type of each argument depend on taskKind, and a mismatch only shows
     * up as a ClassCastException inside run().
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Takes the arguments in field order, with the task number last.
     */
    public TaskRunnable2(Object firstArg, Object secondArg, Object thirdArg, int taskKind) {
        this.taskKind = taskKind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    // The first list is stored as the third argument and the second list as the second argument.
    public TaskRunnable2(Object firstArg, ArrayList thirdArg, ArrayList secondArg, int taskKind) {
        this.taskKind = taskKind;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        // Every case starts by casting the three fields, so the caller must have built this object
        // with the argument order that case reads.
        switch(taskKind) {
case 0: {
            // Rebuilds the continue-watching row from the resume positions, which must have been
            // fetched for the given key set.
            VodLibraryActivity this$0 = (VodLibraryActivity) firstArg; Set<String> keys = (Set<String>) secondArg; ArrayList<MediaItem2> positions = (ArrayList) thirdArg;
            // Ignore results for a source set that changed in the meantime.
            if (!keys.equals(this$0.sources.keySet())) return;
            // Insertion order follows the list, and a duplicate id keeps its first slot but takes
            // the later position value.
            Map<String, Long> resume = new LinkedHashMap<>();
            for (MediaItem2 p : positions) resume.put(p.id, p.watchedMs);
            this$0.resumePositions = resume;
            this$0.updateResumeButton();
            // Reads the tag of the focused card before the row is cleared, so the card with the
            // same id can take focus again once it is rebuilt.
            View focused = this$0.continueRow.findFocus();
            Object focusedId = focused == null ? null : focused.getTag();
            this$0.continueRow.removeAllViews();
            // The lookup key is the playlist id, a newline, and the title name, and putIfAbsent
            // keeps the first title when two share a key; every catalogue title is expected to
            // have an entry in titleSources.
            Map<String, Title> titles = new HashMap<>();
            if(this$0.catalogue != null) for(Title t : this$0.catalogue.titles())
                    titles.putIfAbsent(this$0.titleSources.get(t).playlist.playlistId+"\n"+t.name(), t);
            // Only the first 10 positions get cards, while resumePositions still holds all of
            // them.
            for(MediaItem2 p : positions.subList(0, Math.min(10, positions.size()))) {
                LinearLayout card = AppUtils.createVerticalLayout(this$0);
                card.setPadding(AppUtils.dpToPx(this$0,10), AppUtils.dpToPx(this$0,3), AppUtils.dpToPx(this$0,10), AppUtils.dpToPx(this$0,6));
                card.setFocusable(true); card.setTag(p.id);
                card.setBackground(this$0.focusBackground());
                card.setContentDescription(p.streamUrl + ", resume at " + AppUtils.formatDuration(p.watchedMs));
                // Fixed 208 by 133 dp cards with a 7 dp gap to the right of each.
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this$0,208), AppUtils.dpToPx(this$0,133));
                cardParams.rightMargin = AppUtils.dpToPx(this$0,7); this$0.continueRow.addView(card, cardParams);

                Title separator = titles.get(p.provider+"\n"+p.streamUrl);
                // In show mode an entry such as "Series · Episode 3" that finds no title is
                // retried with the text before the last " · ", here "Series"; split > 0 rules out
                // a separator at the very start.
                if(separator == null && this$0.showMode) {
                    int split = p.streamUrl.lastIndexOf(" · ");
                    if(split > 0) separator = titles.get(p.provider+"\n"+p.streamUrl.substring(0, split));
                }
                if(separator != null) {
                    ArtworkView2 art = new ArtworkView2(this$0, this$0.artworkCache, true);
                    art.setBackground(AppUtils.createRoundedBackground(0xFF19252C,8,this$0)); art.setClipToOutline(true); art.setFillArtwork(true);
                    // Uses the backdrop when it is set and the poster otherwise.
                    art.setItem(VodLibraryActivity.toTitleItem(separator, separator.backdrop().isEmpty() ? separator.poster() : separator.backdrop()));
                    // Height 0 with weight 1 makes the artwork take whatever height the label,
                    // progress bar and remaining-time text leave over.
                    card.addView(art, new LinearLayout.LayoutParams(-1, 0, 1));
                    card.setOnFocusChangeListener(new FocusChangeHandler(this$0, separator, 0));
                } else {
                    View fallback = new View(this$0); fallback.setBackground(AppUtils.createRoundedBackground(0xFF19252C,8,this$0));
                    card.addView(fallback, new LinearLayout.LayoutParams(-1, 0, 1));
                }
                TextView label = AppUtils.createLabel(this$0, p.streamUrl, 13, -1); label.setPadding(0,0,0,0); label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(label, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this$0,22)));
                // Progress is on a 0 to 1000 scale, for example 30 minutes into 90 gives 1 800 000
                // * 1000 / 5 400 000 = 333; max(1, duration) avoids dividing by zero and min caps
                // positions past the end at 1000.
                ProgressBar progress = new ProgressBar(this$0, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000); progress.setProgress((int)Math.min(1000L, p.watchedMs * 1000L / Math.max(1L, p.duration))); progress.setProgressTintList(ColorStateList.valueOf(0xFF89CC9F));
                card.addView(progress, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this$0,4)));
                // Zero or negative when the duration is unknown or already passed, and then no
                // remaining-time label is added.
                long remaining = p.duration - p.watchedMs;
                if (remaining > 0) {
                    // Minutes are rounded up and at least 1: 61 000 ms gives (61 000 + 59 999) /
                    // 60 000 = 2 min, and 500 ms gives 1 min.
                    TextView remainingLabel = AppUtils.createLabel(this$0,
                            helpers.StringBuilderHelper.appendCount(new StringBuilder(),
                                    Math.max(1L, (remaining + 59_999L) / 60_000L), " min left"),
                            11, 0xFFB5C3CB);
                    remainingLabel.setPadding(0, 0, 0, 0);
                    card.addView(remainingLabel, new LinearLayout.LayoutParams(
                            -1, AppUtils.dpToPx(this$0, 17)));
                }
                card.setOnClickListener(new ActionClickListener(this$0, p, 11));
                // Focus is restored only if the previously focused id is still among the first ten
                // cards.
                if(p.id.equals(focusedId)) card.requestFocus();
            }
            // Hidden in watchlist-only mode or when there are no positions at all.
            this$0.continueSection.setVisibility(this$0.watchlistOnly || positions.isEmpty() ? View.GONE : View.VISIBLE);
            break;
        }
case 1: {
            VodLibraryActivity this$0 = (VodLibraryActivity) firstArg; Title p = (Title) secondArg; ChannelKey resume = (ChannelKey) thirdArg;
            // Stores the resume episode before computing the next episode from it, then starts
            // playback of the request built for that same episode.
            this$0.resumeEpisode = resume; this$0.findNextEpisode(p, resume); this$0.startPlayback(this$0.episodeRequest(p, resume), false);
            break;
        }
case 2: {
            File cacheFile = (File) firstArg; String cacheKey = (String) secondArg; Catalogue fresh = (Catalogue) thirdArg;
            // The full catalogue is always written under the plain key.
            PlaybackRequests.saveToDisk(cacheFile, cacheKey, fresh);
            // A catalogue with more than 512 titles also gets a "-preview" entry holding all
            // categories and only its first 512 titles, so 2000 titles yield a 512-title preview;
            // exactly 512 writes no preview.
            if (fresh.titles().size() > 512) {
                PlaybackRequests.saveToDisk(cacheFile, cacheKey + "-preview",
                        new Catalogue(fresh.categories(), fresh.titles().subList(0, 512)));
            }
            break;
        }
        case 3: {
            ChannelStateCache this$0 = (ChannelStateCache) firstArg;
            MediaItem channel = (MediaItem) secondArg;
            Playlist playlist = (Playlist) thirdArg;
            Object state = null;
            try {
                // Runs off the main thread; any exception leaves state null, which task 4 treats
                // as a finished attempt with nothing to store.
                state = new ArchiveUrls(this$0.appContext, 2).loadProgrammes(channel, playlist);
            } catch (Exception ignored) {}
            Object result = state;
            // Hands the result to task 4 on the main handler, so the cache maps are updated on
            // that handler's thread.
            this$0.mainHandler.post(new TaskRunnable2(this$0, channel, result, 4));
            break;
        }
        case 4: {
            ChannelStateCache this$0 = (ChannelStateCache) firstArg;
            MediaItem channel = (MediaItem) secondArg;
            List<Programme> programmes = (List<Programme>) thirdArg;
            LinkedHashMap<String, List<Programme>> guide = this$0.recentStates;
            // The channel leaves seenKeys before the closed and null checks, so a failed or late
            // load never leaves it marked as in progress.
            this$0.seenKeys.remove(channel.id);
            if (this$0.closed) break;
            // The attempt time is recorded even when the load returned nothing.
            this$0.lastStates.put(channel.id, System.currentTimeMillis());
            if (programmes == null) break;
            guide.put(channel.id, programmes);
            while (guide.size() > 32) guide.remove(guide.keySet().iterator().next());
            // The listener is told only when new programmes were actually stored.
            this$0.listener.run();
            break;
        }
        case 5: {
            BitmapCache cache = (BitmapCache) firstArg;
            String url = (String) secondArg;
            Bitmap bitmap = (Bitmap) thirdArg;
            // Writes the bitmap to the disk cache under its URL.
            cache.saveToDisk(url, bitmap);
            break;
        }
        case 6: {
            ChannelCache this$0 = (ChannelCache) firstArg;
            List<MediaItem> channels = (List<MediaItem>) secondArg;
            ListingPage page = (ListingPage) thirdArg;
            LinkedHashMap<String, TimedLabel> cache = this$0.entries;
            // Clears the in-flight markers before the closed check, so a shut-down cache is not
            // left looking busy.
            this$0.writing = false;
            this$0.current = null;
            if (this$0.closed) break;
            // A page is used only if its pageIndex and pageSize still match the current generation
            // and sequence; stale or null results are skipped but still reach submitPending.
            if (channels != null && page.pageIndex == this$0.generation && page.pageSize == this$0.sequence) {
                for (MediaItem channel : channels) {
                    String key1 = channel.id;
                    String value1 = ChannelCache.cacheKey(channel);
                    TimedLabel l1 = new TimedLabel();
                    // TimedLabel fields carry page data here: startMs holds the page offset and
                    // endMs the total count.
                    l1.startMs = page.offset; l1.endMs = page.totalCount; l1.title = value1;
                    cache.put(key1, l1);
                }
                while (cache.size() > 256) cache.remove(cache.keySet().iterator().next());
                HashSet<String> cachedIds = new HashSet<>(cache.keySet());
                MainActivity activity = this$0.store.owner;
                if (!activity.isDestroyed()) {
                    activity.prepareGuideUpdate();
                    // Drop guide data of channels that left the cache, except the one being previewed.
                    Iterator iterator = activity.guideChannels.iterator();
                    while (iterator.hasNext()) {
                        MediaItem loaded = (MediaItem) iterator.next();
                        if (!cachedIds.contains(loaded.id)) {
                            // The channel now being previewed keeps its programmes even when it
                            // has left the cache.
                            MediaItem playing = activity.currentChannel;
                            if (playing != null && playing.id.equals(loaded.id)) continue;
                            // Empties the programmes as well as dropping the channel, so any other
                            // holder of this item also stops showing them.
                            loaded.children = Collections.EMPTY_LIST;
                            iterator.remove();
                        }
                    }
                    activity.mergeChannels(channels, false);
                    // The guide-ready timing is logged once per activity, on the first page that
                    // is applied.
                    if (!activity.guideReadyLogged) {
                        activity.guideReadyLogged = true;
                        Log.d("ClearTVPerf", "guide_ready_ms="
                                + (SystemClock.elapsedRealtime() - activity.startTimeMs));
                    }
                }
            }
            // Starts the next queued request; a closed cache breaks out before this line and stops
            // the chain.
            this$0.submitPending();
            break;
        }
        case 7: {
            MainActivity this$0 = (MainActivity) firstArg;
            MediaItem channel = (MediaItem) secondArg;
            MediaItem2 recording = (MediaItem2) thirdArg;
            // Drops the result if the activity is gone, the guide is hidden, or the user has moved
            // to another channel since the lookup began.
            if (this$0.isDestroyed() || !this$0.guideVisible
                    || this$0.currentChannel == null
                    || !this$0.currentChannel.id.equals(channel.id)) break;
            // A found recording opens the archive player; null means no start-over stream, which
            // is reported in a toast.
            if (recording != null) ArchivePlayerActivity.launch(this$0, recording, true,
                    java.util.Collections.emptyList());
            else Toast.makeText(this$0, "Watch from start is not available for this programme",
                    Toast.LENGTH_LONG).show();
            break;
        }
        case 8: {
            MainActivity this$0 = (MainActivity) firstArg; FixturesCache fixturesCache = (FixturesCache) secondArg; TitleMatcher req = (TitleMatcher) thirdArg;
            Handler handler = this$0.mainHandler;
            // A fresh random id means findPlaylist normally returns null; the else branch only
            // covers a row already stored under that id.
            String id = java.util.UUID.randomUUID().toString();
            try {
                Playlist old = this$0.playlistDb.findPlaylist(id);
                // When playlists already exist and hasProAccess(this$0, 9) is false, TaskRunner
                // task 7 is posted and nothing is written.
                if (!this$0.playlistDb.loadPlaylists().isEmpty() && !AppUtils.hasProAccess(this$0, 9)) {
                    handler.post(new TaskRunner(this$0, fixturesCache, 7));
                    break;
                }
                int position;
                if (old == null) {
                    // The next free position is MAX(position) + 1, and 0 for an empty table
                    // because COALESCE turns the missing maximum into -1.
                    try (Cursor c = this$0.playlistDb.getReadableDatabase().rawQuery(
                            "SELECT COALESCE(MAX(position),-1)+1 FROM playlists", null)) {
                        c.moveToFirst();
                        position = c.getInt(0);
                    }
                } else {
                    position = old.position;
                }
                // A null login triple makes an m3u playlist with empty credentials; otherwise an
                // xtream playlist takes its three login fields.
                XtreamCredentials login = req.fourth;
                Playlist playlist = new Playlist(id, (String) req.first,
                        position, login == null ? "m3u" : "xtream", (String) req.second, (String) req.third,
                        login == null ? "" : (String) login.first, login == null ? "" : (String) login.second,
                        login != null ? (String) login.third : "");
                // The count from the refresh goes to PlaylistApplyRunnable together with freshly
                // loaded playlists and channels.
                int count = this$0.playlistDb.refreshPlaylist(playlist, false);
                ArrayList<Playlist> playlists = this$0.playlistDb.loadPlaylists();
                ArrayList<MediaItem> channels = this$0.playlistDb.loadAllChannels();
                handler.post(new PlaylistApplyRunnable(this$0, playlists, channels, id,
                        fixturesCache, count, req, playlist));
            } catch (Exception playlistLoadError) {
                // Any failure, including one from refreshPlaylist, is handed to task 9 on the main
                // handler.
                handler.post(new TaskRunnable2(this$0, playlistLoadError, fixturesCache, 9));
            }
            break;
        }
        case 9: {
            MainActivity this$0 = (MainActivity) firstArg;
            Exception playlistLoadError = (Exception) secondArg;
            FixturesCache fixturesCache = (FixturesCache) thirdArg;
            if (!this$0.isDestroyed()) {
                // Clears the loading flag so another playlist can be tried; the rejected-login
                // message is chosen only for PlaylistIoException.
                this$0.busy = false;
                String message = playlistLoadError instanceof PlaylistIoException
                        ? "Provider login was rejected. Check the account details. Existing playlists are kept."
                        : "Could not load this playlist. Check the source and connection. Existing playlists are kept.";
                this$0.showStatus(message);
                // The same message goes both to the activity status and to the fixtures cache.
                fixturesCache.showMessage(message);
            }
            break;
        }
        case 10: {
            MainActivity this$0 = (MainActivity) firstArg;
            Playlist playlist = (Playlist) secondArg;
            HashSet<String> removed = (HashSet<String>) thirdArg;
            String id = playlist.playlistId;
            // Stops preview playback when the playing channel belongs to the removed playlist.
            if (this$0.currentChannel != null && this$0.currentChannel.sourceType.equals(id)) {
                this$0.releasePlayer();
                this$0.currentChannel = null;
                this$0.spinner.setVisibility(View.GONE);
                this$0.loadingLabel.setText("Choose a channel for preview");
                this$0.loadingLabel.setVisibility(View.VISIBLE);
            }
            // Removes the deleted channel ids from the comma-joined recent list, and drops "last"
            // when it names one of them.
            ArrayList<String> recent = AppUtils.parseCategoryIds(this$0.prefs.getString("recent", ""));
            recent.removeAll(removed);
            SharedPreferences.Editor editor = this$0.prefs.edit().putString("recent", String.join(",", recent));
            if (removed.contains(this$0.prefs.getString("last", ""))) editor.remove("last");
            // The "legacy" playlist also clears its single-source preference keys.
            if (id.equals("legacy")) editor.remove("playlist").remove("guide").remove("source_mode")
                    .remove("xtream_server").remove("xtream_username").remove("xtream_password")
                    .remove("playlist_name");
            editor.apply();
            SharedPreferences.Editor preferences = this$0.prefs.edit();
            // Removes the 2 × 8 per-playlist guide and playlist keys built for this id.
            for (String scope : new String[]{"guide", "playlist"})
                for (String field : new String[]{"hours", "start", "days", "updated", "attempt", "error", "phase", "progress"})
                    preferences.remove(AppUtils.buildPrefKey(scope, field, id));
            preferences.apply();
            try (WatchDatabase archive = new WatchDatabase(this$0)) {
                // Scheduled or active recordings of this source are cancelled before its rows are
                // removed, so no alarm or download outlives the playlist.
                for (MediaItem2 pending : archive.getAllRecordings()) {
                    if (id.equals(pending.provider)
                            && (pending.backdropUrl.equals("scheduled")
                            || RecordingScheduler.isActiveState(pending.backdropUrl))) {
                        RecordingScheduler.cancel2(this$0, pending);
                    }
                }
                archive.removeBySource(id);
            }
            this$0.collapsedPlaylists.remove(id);
            this$0.prefs.edit().putStringSet("collapsed_playlists", new HashSet<>(this$0.collapsedPlaylists)).apply();
            // Resets the playlist, group and search filters when the removed playlist was
            // selected.
            if (this$0.selectedPlaylist.equals(id)) {
                this$0.selectedPlaylist = this$0.groupFilter = this$0.searchQuery = "";
            }
            break;
        }
        case 11: {
            MainActivity this$0 = (MainActivity) firstArg; String id = (String) secondArg; String name = (String) thirdArg;
            // Renames by id after normalizing the name; an unknown id updates zero rows without
            // error.
            ContentValues values = new ContentValues();
            values.put("name", AppUtils.normalizePlaylistName(name));
            this$0.playlistDb.getWritableDatabase().update("playlists", values, "id=?", new String[]{id});
            break;
        }
case 12: {
            MainActivity this$0 = (MainActivity) firstArg; Playlist playlist = (Playlist) secondArg; Integer requestedOffset = (Integer) thirdArg;
            // A null offset means 0 minutes, and validateOffsetMinutes is called before any write.
            int offsetMinutes = requestedOffset == null ? 0 : requestedOffset;
            AppUtils.validateOffsetMinutes(offsetMinutes);
            // Throws when the playlist was deleted, so no settings row is stored for it.
            if (this$0.playlistDb.findPlaylist(playlist.playlistId) == null) {
                throw new IllegalArgumentException("Playlist is no longer available");
            }
            ContentValues values = new ContentValues();
            values.put("playlist_id", playlist.playlistId);
            values.put("offset_minutes", offsetMinutes);
            // With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced rather
            // than failing the insert.
            this$0.playlistDb.getWritableDatabase().insertWithOnConflict(
                    "guide_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        }
        case 13: {
            MainActivity this$0 = (MainActivity) firstArg; List<MediaItem> channels = (List<MediaItem>) secondArg; Consumer<Boolean> result = (Consumer<Boolean>) thirdArg;
            // On a destroyed activity nothing is applied and the callback is never called.
            if (!this$0.isDestroyed()) {
                this$0.busy = false;
                this$0.loadingIndicator.hide();
this$0.mergeChannels(channels, true); this$0.refreshGroupDialog(); result.accept(true);
            }
            break;
        }
        case 14: {
            MainActivity this$0 = (MainActivity) firstArg;
            ArrayList<Playlist> startupSelection = (ArrayList<Playlist>) secondArg;
            ArrayList<MediaItem> channels = (ArrayList<MediaItem>) thirdArg;
            // The startup subset is applied only if the full list has not been applied already and
            // the subset is not empty, so a late subset cannot replace the full list.
            if (!this$0.isDestroyed() && !this$0.fullListApplied && !channels.isEmpty()) {
                this$0.startupGroupShown = true;
                this$0.playlistSources = startupSelection;
                this$0.applyChannelList(channels);
                this$0.applyChannelFilter();
                // Preview and focus are refreshed only with the guide hidden and the channel list
                // holding the D-pad (nav mode 1).
                if (!this$0.guideVisible && this$0.focusController.mode == 1) {
                    this$0.refreshPreview(); this$0.focusCurrentChannel();
                }
                this$0.showStatus("Loading remaining saved channels…");
                Log.d("ClearTVPerf", "startup_group_ready_ms="
                        + (SystemClock.elapsedRealtime() - this$0.startTimeMs)
                        + " rows=" + channels.size());
            }
            break;
        }
        case 15: {
            FixturesCache context = (FixturesCache) firstArg;
            String message = (String) secondArg;
            View checkButton = (View) thirdArg;
            // The setup dialog is reached through the fixtures cache's second field.
            PlaylistSetupDialog self = (PlaylistSetupDialog) context.second;
            self.checkingPlaylist = false;
            Button next = self.nextButton; TextView status = self.feedbackView;
            // The QR server is told of the failure even if the dialog has already closed.
            if(self.qrServer != null) self.qrServer.setResult(false);
            // Nothing on screen is changed once the dialog is closed.
            if(!self.isShowing()) break;
            self.progressSpinner.setVisibility(View.GONE); status.setText(message.concat("\nYour entries are kept here. Correct them and retry.")); status.setTextColor(0xFFFFB4AB); status.setVisibility(View.VISIBLE);
            // Re-enables the inputs and buttons so the user can edit the kept entries and retry.
            for(EditText field : self.inputFields.values()) field.setEnabled(true);
            if(checkButton != null) checkButton.setEnabled(true);
            next.setText("Retry  ›"); next.setEnabled(true); self.backButton.setText("‹  Back"); next.requestFocus();
            break;
        }
        case 16: {
            ActivationDialog dialog = (ActivationDialog) firstArg;
            Context context = (Context) secondArg;
            Runnable notification = (Runnable) thirdArg;
            Handler handler = dialog.mainHandler;
            RecordingTimeGuard store = dialog.licenceStore;
            try {
                ProMediaSource identity = ProMediaSource.loadInstallationIdentity(context.getApplicationContext());
                // The status read before any validation is posted at once, so the dialog can show
                // it while validation runs.
                int before = store.validationStatus(identity);
                handler.post(new androidx.activity.l_2(
                        dialog, identity, before, 7));
                int status = store.validationStatus(identity);
                // Validation runs only when the status counts as activated (a8.b_2.a) or is 4;
                // otherwise the current status is kept.
                if (a8.b_2.a(status) || status == 4) {
                    status = store.validate(identity);
                }
                int after = store.validationStatus(identity);
                // Posts the before and after states, the validation result and the notification
                // runnable together.
                handler.post(new ChoiceUpdateRunnable(dialog, before, after, notification, status));
            } catch (Exception error) {
                // Any failure is reported through ActivationRunnable, and no status update is
                // posted.
                handler.post(new ActivationRunnable(dialog, 0));
            }
            break;
        }
        case 17: {
            RecordingFolderActivity this$0 = (RecordingFolderActivity) firstArg; NetworkFolder source = (NetworkFolder) secondArg; SettingsDialog dialog = ((SettingsDialog[]) thirdArg)[0];
            // The target is saved as "smb:" followed by the folder id before the dialog closes and
            // the path text refreshes.
            this$0.getSharedPreferences("library", Context.MODE_PRIVATE).edit().putString("recording_target", "smb:" + source.id).apply();
            dialog.dismiss(); this$0.refreshPathText();
            break;
        }
        case 18: {
            PeriodicRunner this$0 = (PeriodicRunner) firstArg;
            MainActivity activity = (MainActivity) secondArg;
            ActivityCallback callback = (ActivityCallback) thirdArg;
            // Stays null when the database read fails, and callers then receive null.
            MediaItem2 active = null;
            if (!this$0.closed) {
                try (WatchDatabase database = new WatchDatabase(activity)) {
                    active = database.getActiveRecording();
                } catch (Exception ignored) {
                }
                // Hands the result to task 19 on the main handler.
                this$0.mainHandler.post(
                        new TaskRunnable2(this$0, callback, active, 19));
            }
            break;
        }
        case 19: {
            PeriodicRunner this$0 = (PeriodicRunner) firstArg;
            ActivityCallback callback = (ActivityCallback) secondArg;
            MediaItem2 active = (MediaItem2) thirdArg;
            // Rechecks closed because the runner may have closed while the read was pending.
            if (!this$0.closed) callback.accept(active);
            break;
        }
        case 20: {
            Context appContext = (Context) firstArg;
            Intent intent = (Intent) secondArg;
            BroadcastReceiver.PendingResult asyncResult = (BroadcastReceiver.PendingResult) thirdArg;
            try {
                // The boot flag is true only for a boot-completed broadcast.
                boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
                RecordingScheduler.restoreRecordings(appContext, boot);
            } catch (RuntimeException ignored) {
                // A runtime failure is logged and swallowed, leaving the reconcile for a later
                // call.
                Log.i("ClearTVRecording", "alarm_reconcile_deferred");
            } finally {
                // The PendingResult is finished in every case, so the broadcast is always
                // released.
                asyncResult.finish();
            }
            break;
        }
        case 21: {
            // Re-read the recording from the database instead of trusting the launch snapshot,
            // so that a stop stored after launch ends a running download.
            RecordingService this$0 = (RecordingService) firstArg;
            String recordingId = (String) secondArg;
            MediaItem2 launchSnapshot = (MediaItem2) thirdArg;
            try (WatchDatabase db = new WatchDatabase(this$0)) {
                MediaItem2 stored = db.getRecordingById(recordingId);
                // Stops on shutdown, an earlier stop, a passed end time, a deleted row, or a
                // stored "stopping" state.
                if (this$0.shutdownRequested || this$0.stopRequested
                        || System.currentTimeMillis() >= launchSnapshot.endTime
                        || stored == null
                        || stored.backdropUrl.equals("stopping")) {
                    // Only a deleted row or a stored "stopping" state sets stopRequested; shutdown
                    // or reaching the end time leaves it as it was.
                    this$0.stopRequested = stored == null
                            || stored.backdropUrl.equals("stopping")
                            || this$0.stopRequested;
                    StreamSession live = this$0.streamSession;
                    if (live != null) {
                        // Marks the session cancelled before closing its connection, so a read
                        // that fails on the close is seen as cancelled.
                        live.cancelled = true;
                        StreamCloser connection = live.connection;
                        if (connection != null) {
                            try { connection.close(); } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {}
            break;
        }

case 22: {
            EditText field = (EditText) firstArg;
            SettingsSheet dialog = (SettingsSheet) secondArg;
            TextView status = dialog.subtitleView;
            ResultConsumer result = (ResultConsumer) thirdArg;
            String name = field.getText().toString();
            // A blank or whitespace-only name keeps the dialog open with an error and puts focus
            // back on the field.
            if (name.trim().isEmpty()) {
                status.setText("Enter a playlist name.");
                status.setTextColor(0xFFFFB4AB);
                field.requestFocus();
            } else {
                // The normalized name is delivered before the dialog closes.
                result.accept(AppUtils.normalizePlaylistName(name));
                dialog.dismiss();
            }
            break;
        }


        case 23: {
            SportsGuideDialog sheet = (SportsGuideDialog) firstArg;
            // The channels arrive in the third argument and the programmes in the second.
            List<MediaItem> channels = (ArrayList<MediaItem>) thirdArg;
            List<EpgProgram> programmes = (ArrayList<EpgProgram>) secondArg;
            Map<String, List<ChannelPosition>> result = new java.util.HashMap<>();
            try {
                List<MediaItem> sportChannels = new ArrayList<>();
                for (MediaItem channel : channels) {
                    // Returns without posting anything once the sheet is disposed or the thread is
                    // interrupted.
                    if (sheet.disposed || Thread.currentThread().isInterrupted()) return;
                    if (SportClassifier.isSportProgramme(channel)) sportChannels.add(channel.copy());
                }
                // The window spans every programme widened by 15 minutes on each side; with no
                // programmes it stays at MAX and MIN.
                long oldest = Long.MAX_VALUE;
                long newest = Long.MIN_VALUE;
                for (EpgProgram item : programmes) {
                    oldest = Math.min(oldest, item.startTime - 15 * 60_000L);
                    newest = Math.max(newest, item.endTime + 15 * 60_000L);
                }
                ArrayList<MediaItem> correlationChannels;
                try (PlaylistDatabase db = new PlaylistDatabase(sheet.getContext())) {
                    correlationChannels = db.loadGuideForChannels(
                            oldest, newest, sportChannels);
                }
                if (sheet.disposed || Thread.currentThread().isInterrupted()) return;
TitleAnalysisCache analysisCache = TitleAnalysisCache.load(new File(sheet.getContext().getCacheDir(), "sports-title-analysis.bin"));
                MediaIndex search = new MediaIndex(correlationChannels, analysisCache);
                for (EpgProgram item : programmes) {
                    if (sheet.disposed || Thread.currentThread().isInterrupted()) return;
                    List<ChannelPosition> matches = search.search(item);
                    // Programmes that share a recording key keep only the matches of the last one.
                    result.put(AppUtils.recordingKey(item), matches);
                }
            } catch (Exception ignored) {
            }
            // TaskRunner task 24 applies the map on the UI handler.
            sheet.uiHandler.post(new TaskRunner(sheet, result, 24));
            break;
        }

case 24: { resetSeenFlags(); break; }


        case 25: { applySearchText(); break; }

        case 26: { applyResult(); break; }

        case 27: { checkListings(); break; }

        case 28: { notifyRule(); break; }

        default: {
            // Reached by any task number outside 0 to 28.
            PickerCallback callback = (PickerCallback) firstArg;
            MediaItem2 recording = (MediaItem2) secondArg;
            String value = (String) thirdArg;
            // Passes the recording's channel id and the string argument on to the callback.
            callback.accept(recording.sourceId, value);
            break;
        }

        }
    }

    /**
     * Sets every id of the entry to false in one editor, then closes the first dialog, reapplies
     * the filters and reopens the following menu.
     */
    private void resetSeenFlags() {
            SportsGuideDialog this$0 = (SportsGuideDialog) firstArg;
            Map.Entry<String, List<String>> type = (Map.Entry<String, List<String>>) secondArg;
            SettingsDialog[] boxes = (SettingsDialog[]) thirdArg;

            android.content.SharedPreferences.Editor editor = this$0.prefs.edit();
            for (String id : type.getValue()) editor.putBoolean(id, false);
            editor.apply();
            boxes[0].dismiss(); this$0.applyFilters(); this$0.showFollowingMenu();
    }

    /**
     * Shows the channel menu only while the sheet is not disposed.
     */
    private void applyResult() {
            SportsGuideDialog this$0 = (SportsGuideDialog) firstArg;
            EpgProgram program = (EpgProgram) secondArg;
            List<ChannelPosition> resultChannels = (List<ChannelPosition>) thirdArg;
            if (!this$0.disposed) this$0.showChannelMenu(program, resultChannels);
    }

    /**
     * ROOT locale keeps lower-casing the same on every device locale, for example for a Turkish I.
     */
    private void applySearchText() {
            SportsGuideDialog this$0 = (SportsGuideDialog) firstArg;
            EditText field = (EditText) secondArg;
            Dialog labels = (androidx.activity.ComponentDialog) thirdArg;

            // The query is trimmed and lower-cased before filtering.
            this$0.searchQuery = field.getText().toString().trim().toLowerCase(Locale.ROOT);
            labels.dismiss(); this$0.applyFilters();
    }

    /**
     * Closes the picker, shows a toast, then runs the broadcaster lookup as TaskRunner task 23 on
     * fetchExecutor, off the UI thread.
     */
    private void checkListings() {
            SportsGuideDialog this$0 = (SportsGuideDialog) firstArg;
            SettingsDialog[] boxes = (SettingsDialog[]) secondArg;
            EpgProgram program = (EpgProgram) thirdArg;

            boxes[0].dismiss(); Toast.makeText(this$0.getContext(), "Checking broadcaster listings…", Toast.LENGTH_SHORT).show();
            this$0.fetchExecutor.execute(new TaskRunner(this$0, program, 23));
    }

    /**
     * Delivers the rule only while the recordings dialog is not dismissed.
     */
    private void notifyRule() {
        RecordingsDialog this$0 = (RecordingsDialog) firstArg;
        Consumer<RecurringRule> consumer = (Consumer<RecurringRule>) secondArg;
        RecurringRule r = (RecurringRule) thirdArg;
        if (!this$0.dismissed) consumer.accept(r);
    }
}
