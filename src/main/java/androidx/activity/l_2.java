/*
 * Uses the same dispatch pattern as k_2 but with a second object argument: run switches on the
 * kind and casts the owner and payload to the types that branch expects. The branches deliver an
 * intent-sender failure, notify listener sets, forward events, refresh list items, collect
 * playlist catchup summaries, open a guide offset dialog, and move settings or list focus. The two
 * constructors store the same fields and differ only in argument order.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.util.Pair;

import androidx.activity.result.ActivityResultRegistry;
import androidx.recyclerview.widget.RecyclerView;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaSource;

import events.ListenerEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import task.ResponseStream;

import tv.clear.player.ActivationDialog;
import tv.clear.player.ActivityBiConsumer;
import tv.clear.player.ActivityCallback;
import tv.clear.player.AppUtils;
import tv.clear.player.ChannelCache;
import tv.clear.player.EventListRow;
import tv.clear.player.GuideOffsetDialog;
import tv.clear.player.MainActivity;
import tv.clear.player.MediaItem;
import tv.clear.player.Playlist;
import tv.clear.player.PlaylistDatabase;
import tv.clear.player.PrefSaver;
import tv.clear.player.Programme;
import tv.clear.player.ProMediaSource;
import tv.clear.player.SettingsDialog;
import tv.clear.player.SettingsSheet;
import tv.clear.player.VodLibraryActivity;

public final class l_2 implements Runnable {

    // Selects the action performed by run()
    public final int kind;

    // Object the action works on
    public final Object owner;

    // Integer argument of the action
    public final int position;

    // Second object argument of the action
    public final Object payload;

    public l_2(Object owner, int position, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
        this.payload = payload;
    }

    public l_2(Object owner, Object payload, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            // Calls dispatchResult with the request code, result code 0 and an intent carrying the
            // SendIntentException under the intent-sender extra.
            case 0:
                ((ActivityResultRegistry) owner).dispatchResult(position, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) payload));
                return;
            case 1:
                ListenerSet.Event event = (ListenerSet.Event) payload;
                // The copy-on-write set iterates over a snapshot, so listeners added or removed by
                // a callback do not affect this pass. Released entries are skipped; position -1
                // records no flag, and any other value is added to the entry's flags before the
                // event is invoked.
                Iterator it = ((CopyOnWriteArraySet) owner).iterator();
                while (it.hasNext()) {
                    ListenerEntry listenerEntry = (ListenerEntry) it.next();
                    if (!listenerEntry.released) {
                        if (position != -1) {
                            listenerEntry.flags.add(position);
                        }
                        listenerEntry.notified = true;
                        event.invoke(listenerEntry.listener);
                    }
                }
                return;
            case 2:
                // The pair's first element is passed as the Integer and its second as the
                // SourceId, with position appended.
                Pair pair = (Pair) payload;
                ((AnalyticsCollector) owner).onDrmSessionAcquired((Integer) pair.first, (MediaSource.MediaPeriodId) pair.second, position);
                return;
            case 3:
                DrmSessionEventListener.EventDispatcher eventContext = (DrmSessionEventListener.EventDispatcher) owner;
                ((DrmSessionEventListener) payload).onDrmSessionAcquired(eventContext.windowIndex, eventContext.mediaPeriodId, position);
                return;
            case 4:
                ((EventListRow) owner).adapter.notifyItemChanged(position, payload);
                return;
            case 5:
                ChannelCache channelCache = (ChannelCache) owner;
                ActivityCallback activityCallback = (ActivityCallback) payload;
                channelCache.getClass();
                HashMap hashMap = new HashMap();
                // Maps each playlist id to its catchup summary; try-with-resources closes the
                // database whether or not loading throws.
                try (PlaylistDatabase playlistDatabase = new PlaylistDatabase(channelCache.appContext)) {
                    ArrayList<Playlist> playlists = playlistDatabase.loadPlaylists();
                    int size = playlists.size();
                    for (int i = 0; i < size; i++) {
                        String id = playlists.get(i).playlistId;
                        hashMap.put(id, playlistDatabase.getCatchupSummary(id));
                    }
                } catch (Exception ignored) {
                    // Whatever was collected before the failure is still posted
                }
                // The map goes to the main handler with the original integer and callback, so the
                // callback side runs on that handler's thread.
                channelCache.mainHandler.post(new ResponseStream(channelCache, this.position, activityCallback, hashMap, 1));
                return;
            case 6:
                MainActivity mainActivity = (MainActivity) owner;
                Playlist playlist = (Playlist) payload;
                int mode = MainActivity.DEFAULT_MODE;
                // Nothing is shown once the activity is destroyed; otherwise the chosen selection
                // goes into a GuideOffsetDialog kept in guideOffsetDialog, with position as its
                // initial value and an ActivityBiConsumer bound to the activity and playlist.
                if (!mainActivity.isDestroyed()) {
                    List entries = mainActivity.entries;
                    String playlistId = playlist.playlistId;
                    MediaItem current = mainActivity.currentEntry;
                    String currentId = current == null ? "" : current.id;
                    Iterator iterator = entries.iterator();
                    // First usable entry of the playlist, used when the current one is not in it
                    MediaItem fallback = null;
                    Programme selection;
                    while (true) {
                        if (!iterator.hasNext()) {
                            selection = AppUtils.findCurrentProgramme(fallback);
                            break;
                        }
                        MediaItem entry = (MediaItem) iterator.next();
                        // Only entries of this playlist without their own guide offset and with a
                        // non-empty stream URL qualify; the current entry wins if it qualifies, then
                        // the first qualifying entry, or null when none does.
                        if (!entry.sourceType.equals(playlistId) || entry.groupId != null || entry.thumb.isEmpty()) {
                            continue;
                        }
                        if (entry.id.equals(currentId)) {
                            selection = AppUtils.findCurrentProgramme(entry);
                            break;
                        }
                        if (fallback == null) {
                            fallback = entry;
                        }
                    }
                    (mainActivity.guideOffsetDialog = new GuideOffsetDialog(mainActivity, playlist.name, position, selection, new ActivityBiConsumer(mainActivity, playlist, 0))).show();
                }
                return;
            case 7:
                ActivationDialog handler = (ActivationDialog) owner;
                ProMediaSource proMediaSource = (ProMediaSource) payload;
                // A dismissed dialog ignores the source; otherwise it is stored and the state
                // applied at once unless verifying, in which case a later k_2 kind 4 clears
                // verifying and applies its own state.
                if (!handler.dismissed) {
                    handler.verifier = proMediaSource;
                    if (!handler.verifying) {
                        handler.applyState(position);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                PrefSaver prefSaver = (PrefSaver) owner;
                SettingsSheet settingsSheet = (SettingsSheet) payload;
                // The value is saved before the sheet is dismissed.
                prefSaver.accept(position);
                settingsSheet.dismiss();
                return;
            case 9:
                SettingsDialog settingsDialog = (SettingsDialog) owner;
                String value = (String) payload;
                // Both selection fields are set before rebuildRows(0) so the redraw sees them together.
                settingsDialog.selectedIndex = position;
                settingsDialog.currentSection = value;
                settingsDialog.rebuildRows(0);
                return;
            default:
                VodLibraryActivity vodLibraryActivity = (VodLibraryActivity) owner;
                RecyclerView recyclerView = (RecyclerView) payload;
                Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
                vodLibraryActivity.getClass();
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                // Focus is requested only if this list is still the activity's current list, so a
                // run posted before the list was switched does nothing.
                if (viewHolder != null && recyclerView == vodLibraryActivity.episodeList) {
                    viewHolder.itemView.requestFocus();
                    return;
                }
                return;
        }
    }
}
