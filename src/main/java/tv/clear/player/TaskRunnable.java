/*
 * A general Runnable that carries four untyped slots and a kind; run() casts the slots to what
 * that kind expects and acts on them. Several kinds chain across handlers. Kind 2 runs a task,
 * reloads playlists and posts kind 4 to the activity's main handler through the five-argument
 * constructor. Kind 10 runs a supplier and posts kind 11 to the loader's handler. Most other kinds
 * first check that their owner is still open, or that the result belongs to the current request,
 * before applying it. Callers must fill the slots in exactly the order a kind casts them, or run()
 * throws ClassCastException.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class TaskRunnable implements Runnable {
    /**
     * Values 0 to 12 have their own cases; any other value runs the default branch, which clears
     * the guide schedule preferences.
     */
    public final int kind;
    /**
     * The meaning of the four slots depends entirely on kind; see each case.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public TaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // Entries matched for this playlist are removed before the new maps are merged, so
                // outdated entries go while fresh ones are never removed. Once the cache is
                // closed, nothing is applied and the listener is not run.
                ChannelStateCache states = (ChannelStateCache) first;
                Playlist playlist = (Playlist) second;
                HashMap<String, StreamInfo> newStates = (HashMap<String, StreamInfo>) third;
                HashMap<String, MediaItem> newChannels = (HashMap<String, MediaItem>) fourth;
                HashMap<String, MediaItem> cachedChannels = states.cachedChannels;
                HashMap<String, StreamInfo> cachedStates = states.states;
                if (!states.closed) {
                    cachedStates.entrySet().removeIf(new EntryMatchPredicate(playlist, 0));
                    cachedStates.putAll(newStates);
                    cachedChannels.entrySet().removeIf(new EntryMatchPredicate(playlist, 1));
                    cachedChannels.putAll(newChannels);
                    states.listener.run();
                }
                break;
            }

            case 1: {
                BitmapCache owner = (BitmapCache) first;
                String key = (String) second;
                PendingLoad pending = (PendingLoad) third;
                Bitmap bitmap = (Bitmap) fourth;
                // The result is dropped when the cache is closed or when a newer PendingLoad has
                // replaced this one for the key; the comparison is by identity.
                if (owner.closed || owner.pendingLoads.get(key) != pending) {
                    break;
                }
                // A null bitmap records the failure time instead of storing an image.
                if (bitmap != null) owner.memoryCache.put(key, bitmap);
                else owner.failedAt.put(key, System.currentTimeMillis());
                owner.pendingLoads.remove(key);
                for (View view : pending.listeners.keySet()) {
                    // A view is redrawn only if it is still bound to this key, since it may since
                    // have been rebound to another image.
                    if (view != null && key.equals(owner.viewKeys.get(view))) {
                        view.invalidate();
                    }
                }
                // Every deferred view is redrawn once and the set is emptied, whichever key
                // finished.
                for (View view : owner.deferredViews.keySet()) {
                    if (view != null) {
                        view.invalidate();
                    }
                }
                owner.deferredViews.clear();
                break;
            }

            case 2: {
                MainActivity activity = (MainActivity) first;
                Runnable task = (Runnable) second;
                Runnable onSuccess = (Runnable) third;
                ClassTouchRunnable onFailure = (ClassTouchRunnable) fourth;
                Handler mainHandler = activity.mainHandler;
                try {
                    // Any exception from the task or from either reload posts the failure action
                    // instead, and the success step never runs.
                    task.run();
                    ArrayList<Playlist> sources = activity.onBackCallback.loadPlaylists();
                    ArrayList<MediaItem> channels = activity.onBackCallback.loadAllChannels();
                    mainHandler.post(new TaskRunnable(activity, onSuccess, sources, channels, onFailure));
                } catch (Exception e) { mainHandler.post(new MainActivityTask2(activity, 25)); }
                break;
            }

            case 3: {
                MainActivity activity = (MainActivity) first;
                TaskRunnable2 task = (TaskRunnable2) second;
                final String playlistName = (String) third;
                Consumer<Boolean> errorHandler = (Consumer<Boolean>) fourth;
                Handler mainHandler = activity.mainHandler;
                try {
                    // This follows the same pattern as kind 2 for a single named playlist. Success
                    // posts TaskRunnable2 kind 13 with the reloaded channels, and failure posts
                    // SaveFailureTask kind 2; both carry the error handler.
                    task.run();
                    ArrayList<MediaItem> newChannelList = activity.onBackCallback.loadPlaylistChannels(playlistName);
                    mainHandler.post(new TaskRunnable2(activity, newChannelList, errorHandler, 13));
                } catch (Exception e) { mainHandler.post(new SaveFailureTask(activity, errorHandler, 2)); }
                break;
            }

            case 4: {
                MainActivity activity = (MainActivity) first;
                Runnable task = (Runnable) second;
                ArrayList<Playlist> sources = (ArrayList<Playlist>) third;
                ArrayList<MediaItem> channels = (ArrayList<MediaItem>) fourth;
                int updateToken = MainActivity.DEFAULT_MODE;
                // Nothing is applied once the activity is destroyed. Otherwise the busy flag is
                // cleared before the success callback runs, and then sources, programmes, guide
                // data, the channel list and the filter are applied in that order.
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    task.run();
                    activity.playlistSources = sources;
                    activity.restoreProgrammes(channels);
                    activity.epgUpdater.invalidate();
                    activity.applyChannelList(channels);
                    activity.applyChannelFilter();
                    // The guide is hidden when no channel is selected.
                    if (activity.currentChannel == null && activity.guideVisible) activity.setGuideVisible(false);
                    activity.refreshDialogs();
                    activity.showStatus("Playlists updated");
                }
                break;
            }

            case 5: {
                ActivationDialog owner = (ActivationDialog) first;
                ComponentDialog dialog = (ComponentDialog) second;
                String licenceText = (String) third;
                Context ownerContext = (Context) fourth;
                // A licence text is applied only while the same dialog is showing and an
                // activation session is waiting.
                if (owner.dismissed || owner.dialog != dialog || owner.activationSession == null) {
                    break;
                }
                // Text longer than 512 characters, or empty once all whitespace is removed (such
                // as "  \n "), fails the session.
                if (licenceText.length() > 512 || RecordingTimeGuard.WHITESPACE_PATTERN.matcher(licenceText).replaceAll("").toUpperCase(Locale.ROOT).isEmpty()) {
                    owner.activationSession.setResult(false);
                    break;
                }
                owner.licenceInput.setText(licenceText);
                owner.activationSession.setResult(true);
                // Any earlier refresh session is closed before the current session takes its
                // place. Setting activationSession to null makes any later delivery fail the first
                // check.
                if (owner.refreshSession != null) {
                    owner.refreshSession.close();
                    owner.refreshSession = null;
                }
                owner.refreshSession = owner.activationSession;
                owner.activationSession = null;
                // A TaskRunner of kind 16 for the new refresh session runs after 7000 ms (7 s).
                owner.mainHandler.postDelayed(new TaskRunner(owner, owner.refreshSession, 16), 7000);
                dialog.dismiss();
                owner.statusView.setText("Licence code added. Select Activate.");
                Toast.makeText(ownerContext, "Licence code added", Toast.LENGTH_SHORT).show();
                break;
            }

            case 6: {
                SportsGuideDialog dialog = (SportsGuideDialog) first;
                ArrayList<MediaItem> preparedChannels = (ArrayList<MediaItem>) second;
                MediaIndex preparedEpg = (MediaIndex) third;
                java.util.List<EpgProgram> preparedChannelList = (java.util.List<EpgProgram>) fourth;
                // Nothing is applied after the dialog is disposed. An empty prepared list skips
                // the replacement step but still marks the data loaded.
                if (!dialog.disposed) {
                    if (!preparedChannels.isEmpty()) {
                        ArrayList<MediaItem> playlist = dialog.playlistChannels;
                        HashMap<String, MediaItem> byId = new HashMap<>();
                        // With duplicate ids, the last prepared channel wins. Playlist channels
                        // with no match keep their original object and position.
                        for (MediaItem channel : preparedChannels) byId.put(channel.id, channel);
                        for (int index = 0; index < playlist.size(); index++) {
                            MediaItem replacement = byId.get(playlist.get(index).id);
                            if (replacement != null) playlist.set(index, replacement);
                        }
                    }
                    dialog.dataLoaded = true;
                    dialog.activeLoader = preparedEpg;
                    dialog.allChannels = preparedChannelList;
                    dialog.requestRefresh();
                }
                break;
            }

            case 7: {
                SportsGuideDialog dialog = (SportsGuideDialog) first;
                String followKey = (String) second;
                EpgProgram programme = (EpgProgram) third;
                SettingsDialog[] confirmDialog = (SettingsDialog[]) fourth;
                SharedPreferences prefs = dialog.prefs;
                // An absent key counts as false, so the first toggle enables following. The league
                // key gets the same value, and both labels are stored as "url · name".
                boolean enabled = !prefs.getBoolean(followKey, false);
                prefs.edit()
                        .putBoolean(followKey, enabled)
                        .putBoolean("league:" + SportsGuideDialog.followKey(programme), enabled)
                        .putString("follow_label:" + followKey, programme.channelUrl + " · " + programme.channelName)
                        .putString("follow_label:league:" + SportsGuideDialog.followKey(programme), programme.channelUrl + " · " + programme.channelName)
                        .apply();
                // confirmDialog[0] must be set before this runs.
                confirmDialog[0].dismiss();
                dialog.applyFilters();
                break;
            }

            case 8: {
                ArrayList<MediaItem> out = (ArrayList<MediaItem>) first;
                EditText filterInput = (EditText) second;
                java.util.List<MediaItem> indexed = (java.util.List<MediaItem>) third;
                RecyclerView.Adapter results = (RecyclerView.Adapter) fourth;
                // The output list is cleared and refilled in place, because the adapter reads it
                // directly. The query and the searched text go through the same normalization.
                out.clear();
                String query = TeamNameMatcher.normalizeText(filterInput.getText().toString());
                for (MediaItem item : indexed) {
                    if (item.selected || item.hidden) continue;
                    String searchable = TeamNameMatcher.normalizeText(item.name + " " + item.title);
                    if (searchable.contains(query)) {
                        out.add(item);
                        // At most 150 matches are collected.
                        if (out.size() >= 150) break;
                    }
                }
                results.notifyDataSetChanged();
                break;
            }

            case 9: {
                SportsGuideDialog dialog = (SportsGuideDialog) first;
                EpgProgram event = (EpgProgram) second;
                SettingsDialog[] menuDialog = (SettingsDialog[]) third;
                java.util.List<ChannelPosition> channelEvents = (java.util.List<ChannelPosition>) fourth;
                // Both the watch key and the competition key for the event are removed. The
                // channel menu is then dismissed and reopened so that it reflects the change.
                dialog.prefs.edit()
                        .remove("watch:" + event.getKey())
                        .remove(EventUtils.competitionKey(event))
                        .apply();
                dialog.focusedChannelKey = "";
                menuDialog[0].dismiss();
                dialog.showChannelMenu(event, channelEvents);
                break;
            }

            case 10: {
                BackgroundLoader owner = (BackgroundLoader) first;
                LazySupplier supplier = (LazySupplier) second;
                PlayerActionConsumer consumer = (PlayerActionConsumer) third;
                ActivityActionRunnable onComplete = (ActivityActionRunnable) fourth;
                Object produced = null;
                try {
                    // A failing supplier is treated as producing null, and kind 11 is posted
                    // either way.
                    produced = supplier.get();
                } catch (Exception ignored) {
                }
                owner.handler.post(new TaskRunnable(owner, produced, consumer, onComplete, 11));
                break;
            }

            case 11: {
                BackgroundLoader owner = (BackgroundLoader) first;
                Object produced = second;
                PlayerActionConsumer consumer = (PlayerActionConsumer) third;
                ActivityActionRunnable onComplete = (ActivityActionRunnable) fourth;
                // If the loader closed meanwhile, a non-null result goes straight to the consumer.
                // Otherwise it is kept as pending and the completion callback runs.
                owner.ready = false;
                if (owner.closed) {
                    if (produced != null) consumer.accept(produced);
                } else {
                    owner.pending = produced;
                    onComplete.run();
                }
                break;
            }

            case 12: {
                UpdateOptionsDialog dialog = (UpdateOptionsDialog) first;
                MainActivity activity = (MainActivity) second;
                String playlistId = (String) third;
                ReloadAction reload = (ReloadAction) fourth;
                SharedPreferences prefs = dialog.prefs;
                // The picker starts at the stored value and allows 0 to 7 days; changes go through
                // ShiftConsumer kind 1.
                int currentValue = AppUtils.readGuideDays(prefs, playlistId);
                ShiftConsumer onChanged = new ShiftConsumer(dialog, playlistId, reload, 1);
                new RetentionPickerDialog(activity, "Past days to keep EPG",
                        "Choose 0–7 days. Applied at the next guide update; the provider must supply past programmes.",
                        currentValue, 7, "guide_past_days", onChanged).show();
                break;
            }

            default: {
                UpdateOptionsDialog dialog = (UpdateOptionsDialog) first;
                String playlistId = (String) second;
                String prefix = (String) third;
                ReloadAction reload = (ReloadAction) fourth;
                SharedPreferences prefs = dialog.prefs;
                // apply() updates the in-memory preferences at once, so isGuideAutoStart below
                // already sees the three schedule keys removed.
                prefs.edit()
                        .remove(AppUtils.buildPrefKey(playlistId, "hours", prefix))
                        .remove(AppUtils.buildPrefKey(playlistId, "start", prefix))
                        .remove(AppUtils.buildPrefKey(playlistId, "days", prefix))
                        .apply();
                dialog.autoStartSwitch.setChecked(AppUtils.isGuideAutoStart(prefs, playlistId, prefix));
                reload.run();
                dialog.refreshStatus();
                break;
            }
        }
    }

    /** Builds the playlist update step (kind 4); the last argument is not kept. */
    public TaskRunnable(MainActivity activity, Runnable onSuccess, ArrayList<Playlist> sources, ArrayList<MediaItem> channels, ClassTouchRunnable onFailure) {
        // The slots mirror what case 4 casts: activity, success callback, sources and channels.
        this.kind = 4;
        this.first = activity;
        this.second = onSuccess;
        this.third = sources;
        this.fourth = channels;
    }
}
