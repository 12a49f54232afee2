/*
 * Runs one of many unrelated small jobs, chosen by mode. The target must be the type that mode
 * expects, because each case casts it unchecked, and any unlisted mode falls through to dismissing
 * an UpdateOptionsDialog. The jobs include recording watch history, firing a held-key long press,
 * switching the selected playlist, closing dialogs, a pairing server's accept loop, and loading
 * guide data in the background and posting it to the UI handler.
 */
package tv.clear.player;

import android.app.Dialog;
import android.view.View;

import androidx.activity.ComponentDialog;

import app.sports.FixturesCache;
import app.sports.PeriodicRefresh;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

/** Runs one of several small actions on its target, chosen by mode. */
public final class DispatchRunnable implements Runnable {
	public final int mode; public final Object target;

	public DispatchRunnable(int mode, Object target) {
		this.mode = mode; this.target = target;
	}

	@Override public void run() {
		switch (mode) {
			case 0: {
				ArchivePlaybackListener listener = (ArchivePlaybackListener) target;
				ArchivePlayerActivity activity = listener.activity;
				// try-with-resources closes the HistoryStore even when record throws.
				try (HistoryStore store = new HistoryStore(activity)) { store.record(activity.currentItem.id); }
			} break;
			case 1: {
				LongPressKeyHandler handler = (LongPressKeyHandler) target;
				View view = handler.view;

				// The long press fires at most once per hold. The flag set next blocks repeats,
				// and the pending longPressTask callback is removed so it cannot run again.
				if (handler.pressed && view.isFocused() && view.hasWindowFocus() && handler.pressed && !handler.longPressFired) {
					handler.longPressFired = true;
					view.removeCallbacks(handler.longPressTask);
					view.performLongClick();
				}
			} break;
			case 2: {
				MainActivity activity = (MainActivity) ((FixturesCache) target).second;
				String playlistId = activity.selectedPlaylist;

				// All UI work is skipped if the activity was destroyed before this ran.
				if (!activity.isDestroyed()) {
					Dialog playlistDialog = activity.playlistDialog;
					if (playlistDialog != null) playlistDialog.dismiss();
					Dialog optionsDialog = activity.optionsDialog;
					if (optionsDialog != null) optionsDialog.dismiss();
					if (activity.overlayShown) activity.showOverlay(false);
					activity.selectedPlaylist = playlistId;
					// The selection is saved, and the group and text filters are reset before
					// loadPlaylist, so the new playlist is not shown through the old filters.
					activity.prefs.edit().putString("selected_playlist", playlistId).apply();
					activity.selectedFlagged = activity.flaggedPlaylists.contains(playlistId);
					activity.groupFilter = "";
					activity.textFilter = "";
					activity.loadPlaylist();
					activity.refreshViews();
				}
			} break;
			case 3: {
			MultiviewDialog dialog = (MultiviewDialog) target;

			dialog.auxDialog.dismiss(); dialog.dismiss(); break; }
			case 4: ((ComponentDialog) target).dismiss(); break;
			case 5: ((RetentionPickerDialog) target).dismiss(); break;
			case 6: ((ChannelGuideDialog) target).showGroupPanel(); break;
			case 7: {
				PairingServer server = (PairingServer) target;

				// Loops until server.closed is set, blocking in accept. A connection accepted
				// after deadlineMs closes both the client and the server. If the worker pool
				// rejects a task, only that client is dropped. An IOException closes the server
				// unless it is already closed.
				while (!server.closed) {
					try {
						Socket client = server.server.accept();
						if (System.currentTimeMillis() > server.deadlineMs) { client.close(); server.close(); break; }
						try { server.workers.execute(new TaskRunner(server, client, 12)); }
						catch (RejectedExecutionException busy) { client.close(); }
					} catch (IOException ex) {
						if (!server.closed) server.close();
					}
				}
			} break;
			case 8: {
				StreamSession session = (StreamSession) target;

				// The cancelled flag is set first, then any open connection is closed. Errors from
				// close are ignored.
				session.cancelled = true;
				if (session.connection != null) try { session.connection.close(); } catch (Exception ignored) {}
			} break;
			case 9: ((SettingsSheet) target).dismiss(); break;
			case 10: {
				LeagueBadgeIndex logos = (LeagueBadgeIndex) target;

				if (!logos.closed) logos.settings.run();
			} break;
			case 11: {
				PeriodicRefresh updater = (PeriodicRefresh) target;
				SportsGuideDialog host = (SportsGuideDialog) updater.owner;
				FixturesCache cache = new FixturesCache(host.getContext());
				long now = System.currentTimeMillis();
				ItemList loaded = AppUtils.loadGuideSnapshot((File) cache.first, now);
				// The cached snapshot is used unless it is null or its enabled flag is set; in
				// those cases fixtures are loaded fresh. The result is posted through uiHandler,
				// so the updater's follow-up runs on that handler's thread.
				if (loaded == null || loaded.enabled) loaded = cache.loadFixtures(now, true, null, false);
				host.uiHandler.post(new TaskRunner(updater, loaded, 27));
			} break;
			default: ((UpdateOptionsDialog) target).dismiss(); break;
		}
	}
}
