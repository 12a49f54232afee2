/*
 * Collects channel listing pages and passes them, one at a time, to a single background executor
 * through TaskRunner. enqueueSave drops items already covered by an entry for the same time range
 * and content, and drops pages identical to the one in flight or the one waiting. invalidate and
 * close reset the shared state, and generation marks which reset a page belongs to.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Queues channel listing pages for a single background writer and skips items whose range is already covered. */
public final class ChannelCache implements AutoCloseable {
	/**
	 * Access-ordered map keyed by item id, so each get moves the entry to the most-recently-used
	 * end.
	 */
	public final LinkedHashMap<String, TimedLabel> entries = new LinkedHashMap<>(256, 0.75f, true);
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final Context appContext;
	public final MainActivityCallback store;
	public int generation;
	public boolean closed;
	public int sequence;
	public ListingPage current;
	public ListingPage pending;
	public boolean writing;

	public ChannelCache(final MainActivity activity, final MainActivityCallback store) {
		appContext = activity.getApplicationContext();
		this.store = store;
	}

	public static String cacheKey(final MediaItem item) {
		// Joins the fields that identify an item's content with '|'. A change in any of them makes
		// enqueueSave treat the item as new.
		return item.sourceType + "|" + item.image + "|" + item.quality + "|" + item.notes + "|" + item.groupId + "|" + item.rank;
	}

	public void submitPending() {
		// At most one page is written at a time. While writing is set, the newest page waits in
		// pending and a later enqueue replaces it.
		if (closed || writing) return;
		final var payload = pending;
		if (payload == null) return;
		pending = null;
		writing = true;
		current = payload;
		executor.execute(new TaskRunner(this, payload, 3));
	}

	public void invalidate() {
		generation++;
		sequence++;
		entries.clear();
		pending = null;
	}

	public void enqueueSave(final ArrayList<MediaItem> items, final long start, final long end) {
		if (closed) return;
		final var entries1 = new ArrayList<MediaItem>();
		for (final var item : items) {
			final var previous = entries.get(item.id);
			// An item is skipped only if its entry covers the whole range and its content matches.
			// Example: an entry spanning 100–500 covers a request for 200–400, but not one for
			// 50–400.
			if (previous == null || previous.startMs > start || previous.endMs < end || !previous.title.equals(cacheKey(item))) entries1.add(item.copy());
		}
		if (entries1.isEmpty()) return;
		final var token = new StringBuilder().append(start).append('|').append(end).append('|').append(generation);
		for (final var item : entries1) token.append('|').append(item.id).append(cacheKey(item));
		final var serialized = token.toString();
		// An identical token means the same items, range and generation are already being written
		// or waiting, so the page is dropped.
		if ((current != null && serialized.equals(current.token)) || (pending != null && serialized.equals(pending.token))) return;
		final var payload = new ListingPage();
		payload.token = serialized;
		payload.entries = entries1;
		payload.offset = start;
		payload.totalCount = end;
		// pageIndex carries the generation and pageSize carries a running sequence number, not
		// sizes.
		payload.pageIndex = generation;
		payload.pageSize = ++sequence;
		pending = payload;
		submitPending();
	}

	/**
	 * Stops the executor, drops queued main-thread callbacks and forgets all state. Later
	 * enqueueSave and submitPending calls do nothing.
	 */
	@Override public void close() {
		closed = true;
		executor.shutdownNow();
		mainHandler.removeCallbacksAndMessages(null);
		entries.clear();
		pending = null;
	}
}
