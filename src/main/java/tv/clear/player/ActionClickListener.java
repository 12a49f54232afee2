/*
 * Routes clicks from many lists and buttons through one listener. The constructor stores an owner,
 * an argument and a kind, and onClick casts owner and arg to the types that kind expects before
 * calling the activity or dialog behind them. Kinds 0 to 10 each handle one screen, and any other
 * value falls to the default branch, which plays a MediaItem2. The casts are unchecked, so every
 * caller must pair a kind with matching owner and arg types or the click throws
 * ClassCastException.
 */
package tv.clear.player;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

// Shared click listener; kind selects which owner/argument pair is handled.
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick and is fixed at construction, so one instance always performs
     * the same action.
     */
    public final int kind;
    public final Object owner;
    public final Object arg;

    public ActionClickListener(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                TitleAdapter a0 = (TitleAdapter) owner;
                LayoutHolder h0 = (LayoutHolder) arg;
                int idx0 = h0.getBindingAdapterPosition();
                // When getBindingAdapterPosition() gives -1 the click is ignored; the title's index
                // in visibleTitles is passed along and is -1 when the title is not in that list.
                if (idx0 != -1) {
                    XtreamVod.Title title = (XtreamVod.Title) a0.getItems().get(idx0);
                    VodLibraryActivity activity = a0.activity;
                    // h0.itemView is kept as detailFocusReturn only when the adapter's items are
                    // non-null; otherwise null is stored.
                    activity.detailFocusReturn = a0.items == null ? null : h0.itemView;
                    activity.openDetail(title, activity.visibleTitles.indexOf(title));
                }
                break;
            case 1:
                VodAdapter a1 = (VodAdapter) owner;
                ChannelKey episode = (ChannelKey) arg;
                VodLibraryActivity act = a1.activity;
                XtreamVod.Title series = a1.title;
                // resumeEpisode is set and findNextEpisode called before playback starts, so both
                // happen before startPlayback runs for this episode.
                act.resumeEpisode = episode;
                act.findNextEpisode(series, episode);
                act.startPlayback(act.episodeRequest(series, episode), false);
                break;
            case 2:
                MixedListAdapter a2 = (MixedListAdapter) owner;
                ToggleRowHolder h2 = (ToggleRowHolder) arg;
                ChannelManagerDialog dialog = (ChannelManagerDialog) a2.source;
                RecyclerView.Adapter listAdapter2 = dialog.rowAdapter;
                boolean saving2 = dialog.saving;
                HashSet<String> selected2 = dialog.selected;
                // Clicks are dropped while a save is in progress.
                if (!saving2) {
                    int idx2 = h2.getBindingAdapterPosition();
                    if (idx2 >= 0) {
                        MediaItem item = (MediaItem) dialog.names.get(idx2);
                        // In showOnly mode a toggle saves at once: a one-entry map from the item's
                        // id to its flipped selected flag goes to the callback, and saving is set
                        // first so repeated clicks are dropped while the save is pending.
                        if (dialog.showOnly) {
                            LinkedHashMap map2 = new LinkedHashMap();
                            map2.put(item.id, !item.selected);
                            if (!dialog.saving) {
                                dialog.saving = true;
                                dialog.updateStatus();
                                listAdapter2.notifyDataSetChanged();
                                dialog.callback.accept(map2, new SettingsSaveCallback(dialog, map2, idx2));
                            }
                        } else {
                            // Otherwise the id is toggled in the local selected set: remove
                            // returns false when the id was absent, and then it is added, so a
                            // first click adds the id and a second click removes it.
                            if (!selected2.remove(item.id)) {
                                selected2.add(item.id);
                            }
                            listAdapter2.notifyItemChanged(idx2);
                            dialog.updateStatus();
                        }
                    }
                }
                break;
            case 3:
                MixedListAdapter a3 = (MixedListAdapter) owner;
                SwitchRowHolder h3 = (SwitchRowHolder) arg;
                GroupManagerDialog gmd = (GroupManagerDialog) a3.source;
                boolean saving3 = gmd.saving;
                ArrayList<ChannelGroup> groups3 = gmd.groups;
                if (!saving3) {
                    int idx3 = h3.getBindingAdapterPosition();
                    if (idx3 == -1) {
                        return;
                    }
                    // Outside reorder mode a click flips the group's hidden flag and commits that
                    // index. In reorder mode the first click picks up the row: groups are copied
                    // to pendingGroups, focusedIndex records the row and the layout manager
                    // switches to reordering. A later click, when focusedIndex is already 0 or
                    // more, commits with -1.
                    if (!gmd.reorderMode) {
                        ((ChannelGroup) groups3.get(idx3)).hidden = !((ChannelGroup) groups3.get(idx3)).hidden;
                        GroupManagerDialog.commit(gmd, idx3);
                    } else if (gmd.focusedIndex >= 0) {
                        GroupManagerDialog.commit(gmd, -1);
                    } else {
                        gmd.pendingGroups = AppUtils.copyChannelGroups(groups3);
                        gmd.focusedIndex = idx3;
                        gmd.layoutManager.scrollLocked = true;
                        gmd.adapter.notifyItemChanged(idx3);
                        gmd.updateHint();
                        gmd.scrollToRow(idx3);
                    }
                }
                break;
            case 4:
                MainActivity a4 = (MainActivity) owner;
                MediaItem item4 = (MediaItem) arg;
                int mode4 = MainActivity.DEFAULT_MODE;
                a4.tuneChannel(item4, true);
                a4.showOverlay(false);
                break;
            case 5:
                ChannelListAdapter a5 = (ChannelListAdapter) owner;
                ChannelGroup2 group5 = (ChannelGroup2) arg;
                MainActivity ma5 = a5.activity;
                // A header click flips its collapse state: the new value is the opposite of
                // whether its playlist id is in collapsedPlaylists, so a collapsed header expands.
                if (group5.header) {
                    ma5.setGroupCollapsed(group5.playlistId, !ma5.collapsedPlaylists.contains(group5.playlistId));
                } else {
                    int mode5 = MainActivity.DEFAULT_MODE;
                    ma5.selectGroup(group5);
                    ma5.focusCurrentChannel();
                }
                break;
            case 6:
                MixedListAdapter a6 = (MixedListAdapter) owner;
                Option opt = (Option) arg;
                ChannelGuideDialog dlg = (ChannelGuideDialog) a6.source;
                // All three filter fields are set from the option before applyFilters runs, so it
                // sees the whole selection.
                dlg.selectedPlaylist = opt.playlistId;
                dlg.selectedGroup = opt.group;
                dlg.favouritesOnly = opt.favouritesOnly;
                dlg.applyFilters(true);
                break;
            case 7:
                MixedListAdapter a7 = (MixedListAdapter) owner;
                MediaItem item7 = (MediaItem) arg;
                StatusDialog dlg7 = (StatusDialog) a7.source;
                // The trimmed query is added to history and the dialog dismissed, then the host
                // activity switches to TV and tunes the chosen item.
                dlg7.addToHistory(dlg7.queryInput.getText().toString().trim());
                dlg7.dismiss();
                MainActivity target = dlg7.provider.owner;
                int mode7 = MainActivity.DEFAULT_MODE;
                target.switchToTv();
                target.tuneChannel(item7, true);
                break;
            case 8:
                ChannelListAdapter2 a8 = (ChannelListAdapter2) owner;
                ChannelItemViewHolder holder8 = (ChannelItemViewHolder) arg;
                EventListRow section = a8.section;
                int position8 = holder8.getBindingAdapterPosition();
                // Negative positions are skipped. Otherwise labels are recoloured and the position
                // goes to onPick and then to onClose.
                if (position8 >= 0) {
                    section.updateLabelColors(position8);
                    section.onPick.onIndexChanged(position8);
                    section.onClose.onIndexChanged(position8);
                }
                break;
            case 9:
                ChoiceDialog cd9 = (ChoiceDialog) owner;
                RunnableKey rk9 = (RunnableKey) arg;
                // The dialog is dismissed before the key's action runs.
                cd9.dismiss();
                rk9.action.run();
                break;
            case 10:
                VodLibraryActivity a10 = (VodLibraryActivity) owner;
                String action10 = (String) arg;
                // Returns RESULT_OK (-1) with the chosen string in the "section" extra, then
                // finishes the activity.
                a10.setResult(-1, new Intent().putExtra("section", action10));
                a10.finish();
                break;
            default:
                VodLibraryActivity a11 = (VodLibraryActivity) owner;
                MediaItem2 item11 = (MediaItem2) arg;
                a11.startPlayback(item11, false);
                break;
        }
    }
}
