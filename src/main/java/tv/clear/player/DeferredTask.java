/*
 * Runs one of four unrelated jobs chosen by kind, carrying its inputs in the untyped primary,
 * secondary, tertiary and flag fields, which each branch casts back to concrete types. Kind 0
 * fetches episode lists for several series and writes their watched marks. Kind 1 applies a
 * freshly loaded channel catalogue to MainActivity. Kind 2 activates or revalidates a licence and
 * then wipes the entered code. Any other kind feeds programme data into a SportsGuideDialog. Kinds
 * 0 and 2 hand their outcome back through a posted Runnable, while kind 1 and the default branch
 * change activity and dialog fields in place.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.player.adapter.XtreamCredentials;

/** Bundled background tasks. */
public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 have their own cases, and every other value falls to
     * the sports-guide default.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final boolean flag;
    public final Object tertiary;

    /**
     * Arguments arrive as primary, secondary, tertiary, flag, which is not the order the fields
     * are declared in. Each branch of run reads them under its own casts, so a kind that does not
     * match its payload fails with a ClassCastException.
     */
    public DeferredTask(final int kind, final Object primary, final Object secondary, final Object tertiary, final boolean flag) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.flag = flag;
        this.tertiary = tertiary;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final VodLibraryActivity activity = (VodLibraryActivity) primary;
                // Maps each series to the client and playlist it came from. IdentityHashMap
                // compares keys by reference, so two equal titles from different sources stay
                // separate entries.
                final IdentityHashMap<XtreamVod.Title, CatalogueCacheKey> seriesById = (IdentityHashMap<XtreamVod.Title, CatalogueCacheKey>) secondary;
                final boolean watched = flag;
                final Runnable callback = (Runnable) tertiary;
                final Map<String, Boolean> updates = new HashMap<>();
                final List<String> showIds = new ArrayList<>();
                // Every series is fetched before anything is written. A failure, or an empty
                // episode list for any one series, jumps to the catch and leaves both the resume
                // table and the preferences untouched.
                try { for (Map.Entry<XtreamVod.Title, CatalogueCacheKey> entry : seriesById.entrySet()) {
                    final XtreamVod.Title s = entry.getKey();
                    final CatalogueCacheKey key = entry.getValue();
                    final XtreamCredentials c = key.client;
                    final Playlist p = key.playlist;
                    final Quad d = PlaybackRequests.fetchDetails(c, s, true);
                    final List<ChannelKey> eps = d.fourth;
                    if (eps.isEmpty()) throw new IOException("No episodes");
                    // Keys are scoped by playlist. For example, playlist 7 and series 42 give
                    // show:7:42, and each episode becomes episode:7:<ep.key>. Duplicates from
                    // overlapping series simply overwrite the same map entry.
                    updates.put("show:" + p.playlistId + ":" + s.id(), watched);
                    for (ChannelKey ep : eps) {
                        final String epId = "episode:" + p.playlistId + ":" + ep.key;
                        updates.put(epId, watched);
                        showIds.add(epId);
                    }
                }
                // Marking as watched also drops the stored resume positions of every collected
                // episode; unmarking keeps them.
                if (watched) try (WatchDatabase db = new WatchDatabase(activity)) {
                    for (String id : showIds) db.removeResume(id);
                }
                final SharedPreferences.Editor editor = activity.getSharedPreferences("vod-watched", Context.MODE_PRIVATE).edit();
                // A watched mark is stored as true, and an unwatched one is stored by deleting the
                // key, so an absent key means not watched.
                updates.forEach((key, value) -> { if (value) editor.putBoolean(key, true); else editor.remove(key); });
                editor.apply();
                activity.postRunnable(new MultiTaskRunnable(4, activity, callback, watched));
            } catch (Exception e) {
                // The callback is passed only to the success task; the failure path posts
                // VodLibraryTask kind 9 without it.
                activity.postRunnable(new VodLibraryTask(activity, 9));
            }
                break;
            }
            case 1: {
                final MainActivity a = (MainActivity) primary;
                final ArrayList<Playlist> pls = (ArrayList<Playlist>) secondary;
                final boolean fw = flag;
                final ArrayList<MediaItem> fa = (ArrayList<MediaItem>) tertiary;
                // A catalogue that arrives after the activity is destroyed is dropped without
                // touching any state.
                if (a.isDestroyed()) break;
                a.loadingLibrary = false;
                a.lastSeekMs = SystemClock.elapsedRealtime();
                a.playlistSources = pls;
                a.epgUpdater.invalidate();
        // fw picks the first-load path. That path is guarded by autoplayPending, which it then
        // sets, so it applies the list at most once, and it restores programmes only while
        // restorePending is set. The other path always restores and applies.
        if (fw) {
            if (!a.isDestroyed() && !a.autoplayPending) {
            a.autoplayPending = true;
            if (a.restorePending) a.restoreProgrammes(fa);
            // Copies the children of the current channel onto its fresh copy in the new list,
            // matched by id, so replacing the list does not lose them.
            for (int ifa = 0; ifa < fa.size(); ifa++) {
                if (a.currentChannel != null && fa.get(ifa).id.equals(a.currentChannel.id)) fa.get(ifa).children = a.currentChannel.children;
            }
            a.applyChannelList(fa);
            a.applyChannelFilter();
            // Preview and focus move to the current channel only when the guide is hidden, the
            // focus controller is in mode 1 and no restore is pending.
            if (!a.guideVisible && a.focusController.mode == 1 && !a.restorePending) {
                a.refreshPreview();
                a.focusCurrentChannel();
            }
            a.showStatus("Channels ready · loading saved guide…");
            // Measures from startTimeMs on the same elapsedRealtime clock, so wall-clock changes
            // do not skew the logged value.
            Log.d("ClearTVPerf", "catalogue_ready_ms=" + (SystemClock.elapsedRealtime() - a.startTimeMs));
            }
        } else {
            a.restoreProgrammes(fa);
            a.applyChannelList(fa);
            a.applyChannelFilter();
        }
        a.refreshDialogs();
        a.refreshGroupDialog();
        a.scheduleListRefresh();
                // Schedules ActivityActionRunnable 8 five seconds after every catalogue
                // application, whichever path ran.
                a.mainHandler.postDelayed(new ActivityActionRunnable(a, 8), 5000);
                // The welcome choice appears only on the first-load path, and only when both the
                // loaded list and savedSources are empty.
                if (fa.isEmpty() && fw && a.savedSources.isEmpty()) {
                    new ChoiceDialog(a, "Welcome to ViewGo", "welcome_title",
                            "Add your playlist to start watching, or explore the demo. Demo channels do not play.", null,
                            new RunnableKey("Add playlist", "welcome_add", new MainActivityTask2(a, 15)),
                            new RunnableKey("Try demo", "welcome_demo", new MainActivityTask2(a, 16)),
                            new RunnableKey("Later", "welcome_later", new ClassTouchRunnable(0))).show();
                }
                break;
            }
            case 2: {
                final ActivationDialog d = (ActivationDialog) primary;
                final boolean rebind = flag;
                final ProMediaSource src = (ProMediaSource) secondary;
                // The code array is wiped in the finally block whether activation succeeds, fails
                // or throws. It is also wiped on the rebind path, where it is never read.
                final char[] code = (char[]) tertiary;
                int state;
                try {
                    // Rebind only validates the existing licence for src; otherwise the code is
                    // wrapped in a CallbackAdapter and enrolled. An exception leaves run
                    // before any state is posted.
                    state = rebind ? d.licenceStore.validate(src) : d.licenceStore.execute(src, new CallbackAdapter(3, code));
                } finally {
                    Arrays.fill(code, (char) 0);
                }
                d.mainHandler.post(new androidx.activity.k_2(d, state, 4));
                break;
            }
            default: {
                final SportsGuideDialog dialog = (SportsGuideDialog) primary;
                final List<EpgProgram> programmes = (List<EpgProgram>) secondary;
                    final boolean domestic = flag;
                    final List<EpgProgram> channels = (List<EpgProgram>) tertiary;
                    // A disposed dialog ignores late results.
                    if (dialog.disposed) break;
                    if (programmes != null) {
                    // Incrementing requestGeneration and copying it into shownGeneration marks
                    // this result as the newest one shown. The three booleans below all take the
                    // value of domestic.
                    dialog.requestGeneration++;
                    dialog.shownGeneration = dialog.requestGeneration;
                    dialog.refreshPending = domestic;
                    dialog.prefetching = domestic;
                    dialog.dataLoaded = domestic;
                    final List<EpgProgram> fixtures = new ArrayList<>();
                    final List<EpgProgram> eventChannels = new ArrayList<>();
                    // Splits programmes by their fixture flag. Fixtures are merged into allEvents
                    // and their recording keys are added to dismissedKeys, the rest replace
                    // allChannels, and events still receives the whole unsplit list.
                    for (EpgProgram programme : programmes) (programme.fixture ? fixtures : eventChannels).add(programme);
                    dialog.allEvents = SportsGuideDialog.mergeEvents(fixtures, dialog.allEvents);
                    for (EpgProgram fixture : fixtures) dialog.dismissedKeys.add(AppUtils.recordingKey(fixture));
                    dialog.allChannels = eventChannels;
                    dialog.events = programmes;
                    dialog.applyFilters();
                } else {
                    // With no programmes only the channel list is replaced, and a refresh is
                    // requested only when that list is non-empty.
                    dialog.allChannels = channels;
                    if (!channels.isEmpty()) dialog.requestRefresh();
                }
                break;
            }
        }
    }

    /**
     * Shortcut for kind 2 that puts the dialog, rebind flag, source and code into the fields the
     * activation branch reads.
     */
    public DeferredTask(final ActivationDialog dialog, final boolean rebind, final ProMediaSource source, final char[] code) {
        this.kind = 2;
        this.primary = dialog;
        this.flag = rebind;
        this.secondary = source;
        this.tertiary = code;
    }
}
