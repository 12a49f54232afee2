/*
 * Packs five unrelated UI callbacks into one Runnable and picks the behaviour by taskId. The
 * meaning of target, payload and flag depends on that id. Each case casts target and payload to
 * the types its caller must have supplied, so a mismatched id and argument set fails with a
 * ClassCastException when run is called. Cases 0 and 2 react to finished guide or playlist updates
 * on a MainActivity, case 1 finishes a network folder save, and case 3 starts catalogue loading
 * for every playlist. Any other id applies a watched-state change and reloads the sources.
 */
package tv.clear.player;

import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

public final class MultiTaskRunnable
        implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    public MultiTaskRunnable(int taskId, Object target, Object payload, boolean flag) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    /**
     * Always builds task 1; the boolean comes second and the folder third, unlike the field order
     * of the general constructor.
     */
    public MultiTaskRunnable(SmbFolderDialog dialog, boolean saved, NetworkFolder folder) {
        this.taskId = 1;
        this.target = dialog;
        this.flag = saved;
        this.payload = folder;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                GuideStateStore updater = (GuideStateStore) target;
                String playlistId = (String) payload;
                boolean managedPlaylist = flag;
                // Stops if the updater was cancelled or the activity is destroyed, so a late
                // callback never touches views that are gone.
                if (updater.closed) break;
                MainActivity activity = updater.listener.owner;
                if (activity.isDestroyed()) break;
                Dialog palette = activity.channelOrganizer;
                // Only an organizer dialog that is on screen is refreshed; a null or hidden one is
                // left alone.
                if (palette != null && palette.isShowing()) {
                    ((GuideManagementDialog) activity.channelOrganizer).refreshStatus();
                }
                // For a managed playlist the channel cache is dropped and the list and group
                // dialog are rebuilt, and no status message is shown.
                if (managedPlaylist) {
                    ChannelCache playlistCache = activity.epgUpdater;
                    if (playlistCache != null) {
                        playlistCache.invalidate();
                    }
                    activity.scheduleListRefresh();
                    activity.refreshGroupDialog();
                    break;
                }
                // Otherwise an error is shown only when the guide is hidden, a guide updater
                // exists and its state for this playlist reads "error"; the state's payload is the
                // message text.
                if (activity.guideVisible) break;
                GuideStateStore guideUpdater = activity.guideUpdater;
                if (guideUpdater == null) break;
                GuideUpdateStatus guideState = guideUpdater.getState(playlistId);
                if (!((String) guideState.status).equals("error")) break;
                activity.showStatus((String) guideState.payload);
                break;
            }
            case 1: {
                SmbFolderDialog dialog = (SmbFolderDialog) target;
                boolean saved = flag;
                NetworkFolder savedFolder = (NetworkFolder) payload;
                TextView message = dialog.errorView;
                // A dialog that is no longer showing is ignored, so its buttons and fields are not
                // changed after it closes.
                if (!dialog.isShowing()) break;
                dialog.saving = false;
                dialog.saveButton.setEnabled(true);
                PairingServer callback = dialog.task;
                // The dialog's task, when there is one, learns the outcome before the message
                // changes, on success or failure.
                if (callback != null) {
                    callback.setResult(saved);
                }
                if (saved) {
                    dialog.folder = savedFolder;
                    message.setText((CharSequence) "Recording folder saved.");
                    // Without a task the dialog closes at once; with one, the success message
                    // stays for 2.5 seconds before PhoneSetupTask2 with id 3 runs.
                    if (dialog.task == null) {
                        dialog.dismiss();
                        break;
                    }
                    dialog.handler.postDelayed((Runnable) new PhoneSetupTask2(dialog, 3), 2500L);
                    break;
                }
                message.setText((CharSequence) "Couldn't save this folder. Try again.");
                break;
            }
            case 2: {
                PlaylistUpdateTracker updater = (PlaylistUpdateTracker) target;
                String playlistId = (String) payload;
                boolean succeeded = flag;
                if (updater.closed) break;
                MainActivity activity = updater.listener.owner;
                if (activity.isDestroyed()) break;
                if (succeeded) {
                    // On success the channel cache is cleared and the library reloaded before the
                    // status names the playlist.
                    activity.epgUpdater.invalidate();
                    activity.loadLibrary(false);
                    activity.showStatus("Playlist updated \u00b7 " + activity.playlistName(playlistId));
                    break;
                }
                if (activity.guideVisible) break;
                // On failure, with the guide hidden, a stored per-playlist error from preferences
                // is shown, or an "Updating playlist" message when none is stored.
                String error = activity.prefs.getString("playlist_error_" + playlistId, "");
                activity.showStatus(error.isEmpty() ? "Updating playlist \u00b7 " + activity.playlistName(playlistId) : error);
                break;
            }
            case 3: {
                VodLibraryActivity activity = (VodLibraryActivity) target;
                ArrayList<Playlist> playlists = (ArrayList<Playlist>) payload;
                boolean forceRefresh = flag;
                // With no playlists the loading flag is cleared and the empty message explains
                // what to add; no load tasks start.
                if (playlists.isEmpty()) {
                    activity.loading = false;
                    activity.emptyMessage.setText((CharSequence) "Add an Xtream Codes playlist in Settings to browse this catalogue.");
                    break;
                }
                // The one-element array is a mutable counter shared by every VodLoadTask in this
                // round, starting at the playlist count, e.g. 3 for three playlists.
                int[] pendingCount = new int[]{playlists.size()};
                // Incrementing sourceIndex gives this round a new load id, which each task
                // receives along with the shared list and counter.
                int loadId = ++activity.sourceIndex;
                HashSet<String> activeSources = new HashSet<String>();
                for (Playlist playlist : playlists) {
                    activeSources.add(playlist.playlistId);
                }
                // Catalogues for playlists no longer in the list are dropped before the new loads
                // start.
                activity.sources.keySet().retainAll(activeSources);
                for (Playlist source : playlists) {
                    activity.POSTERS.execute((Runnable) new VodLoadTask(activity, source, forceRefresh, loadId, playlists, pendingCount));
                }
                break;
            }
            default: {
                VodLibraryActivity activity = (VodLibraryActivity) target;
                Runnable markWatched = (Runnable) payload;
                boolean watched = flag;
                // The payload runs synchronously first, so loadSources sees the changed watched
                // state; the toast text follows the flag.
                markWatched.run();
                activity.loadSources();
                Toast.makeText(activity, (CharSequence) (watched ? "Episodes marked watched" : "Episodes marked unwatched"), (int) 0).show();
            }
        }
    }
}
