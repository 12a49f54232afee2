/*
 * Runs one of three follow-up steps, chosen by state according to which constructor built the
 * task. State 0 saves edited channel groups through onBackCallback.saveGroupPreferences. On success it posts
 * a state-1 task with the same arguments to mainHandler; if saving throws, it posts a
 * SaveFailureTask instead. State 1 writes the saved groups into the activity's channel list,
 * filters it again, can restore focus, and reports true to the callback. State 2 applies a loaded
 * recordings list to a RecordingsDialog, drops stale results, and rebuilds the status text,
 * selection and focus. Fields are typed Object because each state stores different kinds of value
 * in items, target and callback.
 */
package tv.clear.player;

import android.os.Handler;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class ChannelUpdateTask2 implements Runnable
{
    /**
     * Always 0, 1 or 2, set by the constructor; run() treats every value other than 0 and 1 as the
     * recordings case.
     */
    public final int state;
    public final Object target;
    public final Object items;
    public final String groupName;
    public final boolean reselect;
    public final String selectedName;
    public final int generation;
    public final Object callback;

    /**
     * Builds the state-1 step. It differs from the state-0 constructor only in putting items
     * before groupName, and that parameter order decides which overload is called.
     */
    public ChannelUpdateTask2(final MainActivity activity, final List items, final String groupName, final boolean reselect, final String selectedName, final int generation, final Consumer callback) {
        this.state = 1;
        this.target = activity;
        this.items = items;
        this.groupName = groupName;
        this.reselect = reselect;
        this.selectedName = selectedName;
        this.generation = generation;
        this.callback = callback;
    }

    public ChannelUpdateTask2(final MainActivity activity, final String groupName, final List items, final boolean reselect, final String selectedName, final int generation, final Consumer callback) {
        this.state = 0;
        this.target = activity;
        this.groupName = groupName;
        this.items = items;
        this.reselect = reselect;
        this.selectedName = selectedName;
        this.generation = generation;
        this.callback = callback;
    }

    /**
     * Builds the state-2 step. items holds the catch-up channel the load was for, which may be
     * null, and callback holds the loaded list; run() casts both back to those types.
     */
    public ChannelUpdateTask2(final RecordingsDialog dialog, final int generation, final String groupName, final MediaItem catchUpChannel, final boolean reselect, final String selectedName, final ArrayList items) {
        this.state = 2;
        this.target = dialog;
        this.generation = generation;
        this.groupName = groupName;
        this.items = catchUpChannel;
        this.reselect = reselect;
        this.selectedName = selectedName;
        this.callback = items;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0: {
                final MainActivity main = (MainActivity)this.target;
                final List list = (List)this.items;
                final Consumer consumer = (Consumer)this.callback;
                final Handler mainHandler = main.mainHandler;
                try {
                    main.onBackCallback.saveGroupPreferences(this.groupName, list);
                    // On success the same groups, flags and callback go to a state-1 task on the
                    // main handler, so the list update and the callback run there.
                    mainHandler.post(new ChannelUpdateTask2(main, list, this.groupName, this.reselect, this.selectedName, this.generation, consumer));
                }
                catch (Exception ex) {
                    // Any exception from saving is caught and turned into a posted SaveFailureTask
                    // that carries the same callback, so the exception never leaves run().
                    mainHandler.post(new SaveFailureTask(main, consumer, 0));
                }
                return;
            }
            case 1: {
                final MainActivity host = (MainActivity)this.target;
                final List savedGroups = (List)this.items;
                final Consumer<Boolean> consumer2 = (Consumer<Boolean>)this.callback;
                int defaultMode = MainActivity.DEFAULT_MODE;
                // If the activity was destroyed during the save, nothing is applied and the
                // callback is never called.
                if (host.isDestroyed()) {
                    return;
                }
                host.busy = false;
                final ArrayList<MediaItem> list2 = new ArrayList<MediaItem>(host.channels.size());
                final HashMap<String, ChannelGroup> hashMap = new HashMap<String, ChannelGroup>();
                final HashMap<String, Integer> map = new HashMap<String, Integer>();
                // Groups are indexed both by name and by list position; with duplicate names, the
                // later entry wins in both maps.
                for (int j = 0; j < savedGroups.size(); ++j) {
                    hashMap.put(((ChannelGroup)savedGroups.get(j)).name, (ChannelGroup)savedGroups.get(j));
                    map.put(((ChannelGroup)savedGroups.get(j)).name, j);
                }
                // When AppUtils.isDefaultOrder accepts the saved order, the copies get startIndex
                // -1 instead of a position.
                final boolean defaultOrder = AppUtils.isDefaultOrder(savedGroups);
                for (final MediaItem mediaItem : (List<MediaItem>)host.channels) {
                    final String sourceType = mediaItem.sourceType;
                    final String url = mediaItem.url;
                    // Only channels from the edited source whose url equals a saved group name are
                    // replaced, by copies carrying that group's hidden flag and position. For
                    // example, with groups [A, B] in custom order, an item whose url is B gets
                    // startIndex 1. Every other channel is kept as the same object, and the
                    // original order is preserved.
                    if (sourceType.equals(this.groupName) && hashMap.containsKey(url)) {
                        final MediaItem copy = mediaItem.copy();
                        copy.hidden = hashMap.get(url).hidden;
                        copy.startIndex = (defaultOrder ? -1 : map.get(url));
                        list2.add(copy);
                    }
                    else {
                        list2.add(mediaItem);
                    }
                }
                host.applyChannelList(list2);
                // If the edited playlist is the active one and the current group filter names a
                // group that is now hidden, the filter is cleared before refiltering.
                if (host.selectedPlaylist.equals(this.groupName)) {
                    for (final ChannelGroup channelGroup : (List<ChannelGroup>)savedGroups) {
                        if (channelGroup.name.equals(host.groupFilter) && channelGroup.hidden) {
                            host.groupFilter = "";
                        }
                    }
                }
                host.applyChannelFilter();
                host.recentKey = "";
                if (this.reselect) {
                    // The list reference is taken before setNavMode runs, and the search below
                    // reads it after that call.
                    final ArrayList<ChannelGroup2> visibleChannelGroups = host.focusItems;
                    host.setNavMode(2, true);
                    // generation serves as the fallback focus index when selectedName is not found
                    // in the list.
                    int index = this.generation;
                    for (int k = 0; k < visibleChannelGroups.size(); ++k) {
                        if (visibleChannelGroups.get(k).label.equals(this.selectedName)) {
                            index = k;
                            break;
                        }
                    }
                    // Clamps the index to the range 0 to size-1. With 5 entries and a fallback of
                    // 7, focus goes to 4; with no entries, min gives -1 and max raises it to 0.
                    host.focusChannelIndex(Math.max(0, Math.min(visibleChannelGroups.size() - 1, index)));
                }
                consumer2.accept(Boolean.TRUE);
                return;
            }
            default: {
                final RecordingsDialog recordingsDialog = (RecordingsDialog)this.target;
                final MediaItem mediaItem2 = (MediaItem)this.items;
                final ArrayList recordings = (ArrayList)this.callback;
                final TextView statusView = recordingsDialog.statusView;
                ArrayList<MediaItem2> visibleItems = recordingsDialog.recordings;
                final ArrayList<MediaItem2> allItems = recordingsDialog.allItems;
                // loading is cleared before the staleness checks, so it is reset even when this
                // result is thrown away.
                recordingsDialog.loading = false;
                // A dismissed dialog, or a loadGeneration that has moved on to a newer request,
                // makes this result stale, so it is dropped.
                if (recordingsDialog.dismissed || this.generation != recordingsDialog.loadGeneration) {
                    return;
                }
                // If the filter or the catch-up channel changed since the request, this result is
                // not applied and loadItems(true) runs instead.
                if (!recordingsDialog.currentFilter.equals(this.groupName) || recordingsDialog.catchUpChannel != mediaItem2) {
                    recordingsDialog.loadItems(true);
                    return;
                }
                // Holds today's local date in ISO form; it is compared with unusedLabel and stored
                // there, which marks the day the shown list was built.
                final String string = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate().toString();
                // Skip the refresh when today's recordings list came back unchanged
                Label_1262: {
                    // The early return is possible only in the plain Recordings view, with no
                    // message, no reselect, a list built today, and equal sizes.
                    if (!this.reselect && this.selectedName.isEmpty() && this.groupName.equals("Recordings") && recordingsDialog.unusedLabel.equals(string) && visibleItems.size() == recordings.size()) {
                        for (int l = 0; l < visibleItems.size(); ++l) {
                            final MediaItem2 existing = visibleItems.get(l);
                            final MediaItem2 updated = (MediaItem2) recordings.get(l);
                            // Any pair that differs in id, URLs, genre, source, provider, times,
                            // year, watched position or duration breaks out to the full refresh.
                            // So does an existing item whose backdropUrl
                            // RecordingScheduler.isActiveState accepts.
                            if (RecordingScheduler.isActiveState(existing.backdropUrl) || !Objects.equals(existing.id, updated.id) || !Objects.equals(existing.backdropUrl, updated.backdropUrl) || !Objects.equals(existing.streamUrl, updated.streamUrl) || !Objects.equals(existing.imageUrl, updated.imageUrl) || !Objects.equals(existing.genre, updated.genre) || !Objects.equals(existing.sourceId, updated.sourceId) || !Objects.equals(existing.provider, updated.provider) || existing.startTime != updated.startTime || existing.endTime != updated.endTime || existing.releaseYear != updated.releaseYear || existing.watchedMs != updated.watchedMs || existing.duration != updated.duration) {
                                break Label_1262;
                            }
                        }
                        // Every item matched, so the dialog is left exactly as it is.
                        return;
                    }
                }
                recordingsDialog.unusedLabel = string;
                // The dialog's own recordings list is refilled in place; applyFilters runs next,
                // and allItems is read only after that call.
                visibleItems.clear();
                visibleItems.addAll(recordings);
                recordingsDialog.applyFilters();
                String text;
                // A non-empty selectedName is shown as the status text word for word; otherwise
                // the text is the empty message or an item count.
                if (!this.selectedName.isEmpty()) {
                    text = this.selectedName;
                }
                else if (allItems.isEmpty()) {
                    text = RecordingsDialog.emptyMessage(this.groupName);
                }
                else {
                    String str;
                    if (this.groupName.equals("Catch-up") && mediaItem2 == null) {
                        if (allItems.size() == 1) {
                            str = "catch-up channel";
                        }
                        else {
                            str = "catch-up channels";
                        }
                    }
                    else if (allItems.size() == 1) {
                        str = "item";
                    }
                    else {
                        str = "items";
                    }
                    // For example, 3 items for channel News gives "3 items · News", and 1 item in
                    // Catch-up with no channel gives "1 catch-up channel".
                    text = allItems.size() + " " + str + ((mediaItem2 != null) ? (" \u00b7 " + mediaItem2.name) : "");
                }
                statusView.setText(text);
                MediaItem2 mediaItem3 = null;
                // Keeps the last item whose id equals selectedId and otherwise falls back to the
                // first item, so the selection survives a reload when that item is still present.
                for (final MediaItem2 mediaItem4 : allItems) {
                    if (mediaItem4.id.equals(recordingsDialog.selectedId)) {
                        mediaItem3 = mediaItem4;
                    }
                }
                if (mediaItem3 == null && !allItems.isEmpty()) {
                    mediaItem3 = allItems.get(0);
                }
                if (mediaItem3 != null) {
                    recordingsDialog.selectedId = mediaItem3.id;
                    // Details are redrawn only when the detail panel does not have focus, so a
                    // focused panel is not replaced under the user.
                    if (!recordingsDialog.detailPanel.hasFocus()) {
                        recordingsDialog.showDetails(mediaItem3);
                    }
                }
                else {
                    recordingsDialog.showEmptyState();
                }
                if (recordingsDialog.recordingsMode) {
                    // In recordings mode, visibility 8 (GONE) hides the status line when there are
                    // items and no message; otherwise it is shown with 0 (VISIBLE).
                    statusView.setVisibility((!allItems.isEmpty() && this.selectedName.isEmpty()) ? 8 : 0);
                    if (this.reselect && !recordingsDialog.optionsButton.hasFocus()) {
                        recordingsDialog.scrollToSelected();
                    }
                }
                else if (this.reselect) {
                    // With no items, focus moves to the first side navigation child; otherwise a
                    // RecordingActions of kind 4 is posted to the recycler view to run later.
                    if (allItems.isEmpty()) {
                        recordingsDialog.sideNav.getChildAt(0).requestFocus();
                    }
                    else {
                        recordingsDialog.recyclerView.post(new RecordingActions(recordingsDialog, 4));
                    }
                }
                return;
            }
        }
    }
}
