/*
 * Runs small RecordingsDialog actions by kind: switching the filter and reloading, opening filter
 * menus, reloading, dismissing, focusing the first row, running the catch-up check, and building
 * the options menu. Kinds 5 and 7 work as a pair. Kind 5 sets the loading flag, updates the status
 * text and queues kind 7 on the dialog's executor. Kind 7 counts catch-up channels per playlist
 * and posts the summary back through the dialog's handler. Any kind outside 0 to 13 opens the
 * options menu.
 */
package tv.clear.player;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.ArchiveUrls;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/// Runs one of the recordings dialog's actions, selected by `kind`.
public final class RecordingActions implements Runnable {
    public final int kind;
    public final RecordingsDialog owner;

    public RecordingActions(RecordingsDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Changing the filter clears selectedId so the reload does not keep a selection
                // from the previous view.
                owner.currentFilter = "Recurring";
                owner.selectedId = "";
                owner.loadItems(true);
                break;
            case 1:
                owner.showFilterMenu("Playlist");
                break;
            case 2:
                owner.showFilterMenu("Channel");
                break;
            case 3:
                owner.loadItems(true);
                break;
            case 4:
                // Focus the first row once it is laid out.
                RecyclerView.ViewHolder first = owner.recyclerView.findViewHolderForAdapterPosition(0);
                if (first != null) first.itemView.requestFocus();
                break;
            case 5:
                // Start the catch-up check in the background unless one is running.
                RecordingsDialog dialog = owner;
                // The loading flag stops a second check from being queued while one is still
                // running.
                if (!dialog.loading) {
                    dialog.loading = true;
                    dialog.statusView.setText("Checking provider catch-up availability…");
                    dialog.executor.execute(new RecordingActions(dialog, 7));
                }
                break;
            case 6:
                owner.loadItems(true);
                break;
            case 7:
                // Count catch-up channels across all playlists and report the result.
                RecordingsDialog worker = owner;
                int playlistCount = 0;
                int channelCount = 0;
                List<Playlist> playlists = worker.playlists; int playlistTotal = playlists.size();
                for (int index = 0; index < playlistTotal; index++) {
                    Playlist candidate = playlists.get(index);
                    try {
                        Context archiveContext = worker.getContext();
                        // A playlist counts as checked only if countCatchupChannels returns
                        // without throwing. For example, with three playlists where one fails and
                        // the others give 4 and 6, the message reads 2 playlists checked and 10
                        // channels.
                        channelCount += new ArchiveUrls(archiveContext,
                                2).countCatchupChannels(candidate);
                        playlistCount++;
                    } catch (Exception ignored) {
                        // Playlists that fail the check are skipped.
                    }
                }
                String message = playlistCount + " playlists checked · " + channelCount
                        + " channels advertise catch-up";
                // The result goes through the handler rather than being set on a view from this
                // executor thread.
                worker.handler.post(new MessageTask(worker, message, 3));
                break;
            case 8:
                owner.dismiss();
                break;
            case 9:
                owner.loadItems(true);
                break;
            case 10:
                owner.dismiss();
                break;
            case 11:
                owner.loadItems(true);
                break;
            case 12:
                owner.showFilterMenu("Date");
                break;
            case 13:
                // Toggles the filter: Scheduled goes to Recordings, and every other filter,
                // Recurring included, goes to Scheduled.
                owner.currentFilter = owner.currentFilter.equals("Scheduled") ? "Recordings" : "Scheduled";
                owner.selectedId = "";
                owner.loadItems(true);
                break;
            default:
                // Open the recording options menu.
                RecordingsDialog menuOwner = owner;
                LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
                // A one-element array lets the action and the key listener, which are created
                // before the dialog, reach it once menuRef[0] is set.
                SettingsDialog[] menuRef = new SettingsDialog[1];
                sections.put("Recording options", Arrays.asList(new ActionItem("Recordings folder",
                        new ActionRunnable3(menuOwner, menuRef, 5)), new ActionItem("Continue watching", () -> {
                            menuRef[0].dismiss();
                            new MessageTask(menuOwner, "Continue watching", 0).run();
                        })));
                SettingsDialog menu = new SettingsDialog(menuOwner.getContext(), "Options", sections);
                menuRef[0] = menu;
                menuOwner.menu = menu;
                menu.setOnKeyListener(new BackKeyListener(menuOwner, menuRef));
                menuRef[0].setOnDismissListener(new DismissListener(menuOwner, 0));
                // openSection shows the dialog directly in its only section, skipping the section
                // list.
                menuRef[0].openSection("Recording options");
                break;
        }
    }
}
