/*
 * Loads one playlist's video-on-demand catalogue or prepares playback references for a chosen
 * item, depending on which constructor built the task. Phase 0 tries the in-memory cache, then the
 * on-disk copy, then a network fetch, and may hand interim catalogues to a VodLibraryConsumer
 * before the final result. Phase 1 refreshes the resume position and builds one reference per
 * selected title. Both phases end by posting a task to the activity through postRunnable, so the
 * work in run is meant to happen off the main thread.
 */
package tv.clear.player;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.dispatch.SessionTask;

/** Runnable capturing a slot load: phase 0 fetches and parses the catalogue; phase 1 refreshes the resume position and builds playable references. */
public final class VodLoadTask implements Runnable {
	/**
	 * Chooses the branch in run: 0 for the catalogue load, any other value for the playback
	 * branch. The constructor sets it and fixes how source, payload, extra and slot are cast.
	 */
	public final int phase;
	public final VodLibraryActivity activity;
	public final Object source;
	public final Object payload;
	public final Object extra;
	public final int slot;
	public final boolean forceRefresh;

	/**
	 * Catalogue-load constructor: source holds the playlist, payload the item list, extra the
	 * generation array.
	 */
	public VodLoadTask(final VodLibraryActivity activity, final Playlist playlist, final boolean forceRefresh, final int sourceSlot, final ArrayList<Playlist> sourceItems, final int[] generation) {
		this.phase = 0;
		this.activity = activity;
		this.source = playlist;
		this.forceRefresh = forceRefresh;
		slot = sourceSlot;
		payload = sourceItems;
		extra = generation;
	}

	/**
	 * Playback constructor: slot holds the generation number here, not a slot index, and extra
	 * holds the episode position.
	 */
	public VodLoadTask(final VodLibraryActivity activity, final boolean forceRefresh, final MediaItem2 section, final IdentityHashMap<XtreamVod.Title, CatalogueCacheKey> selected, final ChannelKey position, final int generation) {
		this.phase = 1;
		this.activity = activity;
		this.forceRefresh = forceRefresh;
		this.source = section;
		this.payload = selected;
		this.extra = position;
		slot = generation;
	}

	@SuppressWarnings("unchecked") @Override public void run() {
		switch (phase) {
			case 0: {
			final var activity = this.activity;
			final var playlist = (Playlist) source;
			final var forceRefresh = this.forceRefresh;
			final var selectedSlot = slot;
			final var items = (ArrayList<Playlist>) payload;
			final var generation = (int[]) extra;
			var result = (GroupFlagKey) null;
			final var consumer = new VodLibraryConsumer(activity, selectedSlot, playlist, items);
			try {
				final var client = PlaybackRequests.createClient(playlist);
				// The catalogue key hashes the playlist id, base API URL and show mode, so movies
				// and shows are cached apart. The watchlist key uses client.first and
				// client.second instead of the URL.
				final var key = PlaylistParser.sha256Hex(playlist.playlistId + "\n" + client.apiUrl("") + "\n" + activity.showMode);
				final var watchlistKey = PlaylistParser.sha256Hex(playlist.playlistId + "\n" + client.first + "\n" + client.second + "\n" + activity.showMode);
				final var preferences = activity.getSharedPreferences("vod-watchlist", 0);
				final var stored = preferences.getStringSet(watchlistKey, Collections.emptySet());
				// Copied into a new set, so later changes do not touch the set returned by the
				// preferences.
				final var watched = new HashSet<>(stored);
				var catalogue = (XtreamVod.Catalogue) null;
				// A forced refresh skips the memory and disk caches and always goes to the
				// network.
				if (!forceRefresh) {
					final var now = SystemClock.elapsedRealtime();
					synchronized (PlaybackRequests.class) {
						final var cached = (CatalogKey) PlaybackRequests.cache.get(key);
						// Memory entries store elapsedRealtime at insertion and count as fresh
						// under 300,000 ms (5 minutes). Example: stored at 1,000,000 and read at
						// 1,250,000 gives an age of 250,000, so it is used.
						if (cached != null && now - cached.version < 300_000L) catalogue = cached.catalog;
					}
				}
				if (catalogue == null) {
					final var cacheDir = new File(activity.getCacheDir(), "vod-catalogues-v1");
					catalogue = forceRefresh ? null : PlaybackRequests.loadFromDisk(cacheDir, key);
					var freshDisk = false;
					if (catalogue != null) {
						final var age = System.currentTimeMillis() - new File(cacheDir, key + ".json").lastModified();
						freshDisk = age >= 0 && age < 300_000L; // keep future timestamps out of the 5-minute fresh window
						final var diskEntry = new CatalogueCacheKey(playlist, client, watchlistKey, catalogue, watched);
						// A fresh disk copy becomes the result and no fetch happens; a stale one
						// goes to the consumer at once, and the fetch below replaces it.
						if (freshDisk) result = new GroupFlagKey(diskEntry, false);
						else {
							consumer.accept(diskEntry);
						}
					}
					// With no full copy on disk, a preview file under the key with the "-preview"
					// suffix can fill the screen while the fetch runs.
					if (catalogue == null && !forceRefresh) {
						var preview = PlaybackRequests.loadFromDisk(cacheDir, key + "-preview");
						if (preview != null) consumer.accept(new CatalogueCacheKey(playlist, client, watchlistKey, preview, watched));
					}
					if (!freshDisk) {
						final var started = SystemClock.elapsedRealtime();
						// Categories load in parallel on BACKDROPS while the title list is
						// streamed and parsed.
						final var categoriesTask = activity.BACKDROPS.submit(new VodCategoryLoader(activity, client));
						final XtreamVod.Catalogue fetched;
						try {
							final var showMode = activity.showMode;
							final var parseCallback = new CatalogueLoadConsumer(activity, playlist, started, catalogue, categoriesTask, consumer, client, watchlistKey, watched);
							final var url = client.apiUrl(showMode ? "get_series" : "get_vod_streams");
							final ArrayList<XtreamVod.Title> titles;
							// The response is capped at 67,108,864 bytes (64 MiB).
							try (final var response = AppUtils.openStream(url, 67108864L)) {
								titles = PlaybackRequests.parseTitles(new InputStreamReader(response.stream, StandardCharsets.UTF_8), showMode, parseCallback);
							}
							Log.i("PlayerVodPerf", (activity.showMode ? "shows" : "movies") + " source_slot=" + playlist.position + " full_fetch_ms=" + (SystemClock.elapsedRealtime() - started));
							Map<String, String> categories;
							try {
								// Waits at most 2 seconds. On timeout or failure the categories of
								// the previous catalogue are reused, or an empty map if there is
								// none.
								categories = (Map<String, String>) categoriesTask.get(2, TimeUnit.SECONDS);
							} catch (final TimeoutException | ExecutionException unavailable) {
								categories = catalogue == null ? Collections.emptyMap() : catalogue.categories();
							}
							if (categories.isEmpty() && catalogue != null) categories = catalogue.categories();
							fetched = new XtreamVod.Catalogue(categories, titles);
						} finally {
							// Cancels the category task on every path, including a parse failure,
							// so it never outlives this load.
							categoriesTask.cancel(true);
						}
						PlaybackRequests.cachePut(key, fetched, SystemClock.elapsedRealtime());
						// The fetched catalogue is handed on for disk work only while
						// LOOKUP is still running.
						if (!activity.LOOKUP.isShutdown()) activity.LOOKUP.execute(new TaskRunnable2(cacheDir, key, fetched, 2));
						// An unchanged catalogue yields a GroupFlagKey with a null entry, which
						// tells the receiver that nothing new needs showing.
						result = catalogue != null && catalogue.equals(fetched) ? new GroupFlagKey(null, false) : new GroupFlagKey(new CatalogueCacheKey(playlist, client, watchlistKey, fetched, watched), false);
					}
				} else result = new GroupFlagKey(new CatalogueCacheKey(playlist, client, watchlistKey, catalogue, watched), false);
			} catch (final Exception exception) {
				// Any failure above, including an interrupt while waiting for categories, becomes
				// a GroupFlagKey flagged true.
				result = new GroupFlagKey(null, true);
			}
			activity.postRunnable(new CatalogLoadTask(activity, selectedSlot, result, playlist, generation, items));
			break;
			}
			default: {
			final var activity = this.activity;
			final var forceRefresh = this.forceRefresh;
			final var stored = (MediaItem2) source;
			final var selected = (IdentityHashMap<XtreamVod.Title, CatalogueCacheKey>) payload;
			final var position = (ChannelKey) extra;
			final var generation = slot;
			// Without a forced refresh, the stored resume position replaces watchedMs. Database
			// errors are ignored, so watchedMs keeps its old value.
			if (!forceRefresh) try (final var db = new WatchDatabase(activity)) {
				final var resume = db.getResumeById(stored.id);
				if (resume != null) stored.watchedMs = resume.watchedMs;
			} catch (Exception ignored) {
			}
			final var entries = new ArrayList<MediaItem2>();
			for (final var entry : selected.entrySet()) {
				final var title = (XtreamVod.Title) entry.getKey();
				final var playlist1 = (CatalogueCacheKey) entry.getValue();
				// Movies get one reference per selected title. Episodes get one only when position
				// is present with a positive total. Any other type yields an empty list.
				if ("movie".equals(stored.type)) {
					entries.add(PlaybackRequests.newVideoRef(playlist1.playlist, false, title.id(), title.extension(), stored.streamUrl));
				} else if ("episode".equals(stored.type) && position != null && position.total > 0) {
					final var entry1 = PlaybackRequests.newVideoRef(playlist1.playlist, true, title.id(), title.extension(), stored.streamUrl);
					entry1.startTime = position.rank;
					entry1.endTime = position.total;
					entries.add(entry1);
				}
			}
			activity.postRunnable(new SessionTask(activity, generation, stored, forceRefresh, entries));
			break;
			}
		}
	}
}
