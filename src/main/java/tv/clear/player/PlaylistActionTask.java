/*
 * Carries out the choice made in a playlist's action dialog. The kind picks one action on the
 * stored playlist: mark it as the free playlist, rename it, run one of two pro-only tasks, start
 * an update, refresh its guide, or ask to remove it. Most actions first dismiss the dialog in
 * element 0 of the shared array, then hand the work to MainActivity, SettingsSheet or ActionTask.
 * Rename and remove stop after the dismissal while the activity reports an update in progress.
 */
package tv.clear.player;

import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Runs one of the actions offered in a playlist's action dialog; the kind selects the action. */
public final class PlaylistActionTask implements Runnable {
    /**
     * Selects the action in run(). Values 0 to 5 each have their own case, and any other value
     * shows the remove confirmation.
     */
    public final int kind;
    public final MainActivity activity;
    public final Playlist playlist;
    /**
     * Only element 0 is read, and only inside run(), so it must hold the open dialog by the time
     * the action runs.
     */
    public final SettingsDialog[] dialogs;

    /**
     * Always builds a kind 0 task, which stores the playlist as the free playlist.
     */
    public PlaylistActionTask(MainActivity activity, Playlist playlist,
            SettingsDialog[] settingsDialogArr) {
        this.kind = 0;
        this.activity = activity;
        this.playlist = playlist;
        this.dialogs = settingsDialogArr;
    }

    public PlaylistActionTask(MainActivity activity, SettingsDialog[] settingsDialogArr,
            Playlist playlist, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialogs = settingsDialogArr;
        this.playlist = playlist;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    MainActivity activity = this.activity;
                    Playlist playlist = this.playlist;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    String str = playlist.playlistId;
                    // Written with apply(), so the new value is already in memory when
                    // reloadPlaylists() runs, even though the disk write finishes later.
                    activity.getSharedPreferences("library", 0).edit().putString("free_playlist", str).apply();
                    settingsDialogArr[0].dismiss();
                    activity.reloadPlaylists();
                    return;
                }
            case 1:
                {
                    MainActivity activity = this.activity;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    Playlist playlist = this.playlist;
                    // The dialog is dismissed before the update check, so a blocked rename still
                    // closes the dialog without opening the sheet.
                    settingsDialogArr[0].dismiss();
                    String str = playlist.playlistId;
                    if (!activity.isUpdateInProgress()) {
                        String playlistName = activity.playlistName(str);
                        // Bound to this playlist's id and handed to the Save action together with
                        // the field and the sheet.
                        ResultConsumer big = new ResultConsumer(activity, str, 0);
                        SettingsSheet sheet = new SettingsSheet(activity, "Rename playlist",
                                "Choose a name that is easy to recognise in your guide.");
                        TextView label = sheet.makeText(11, -4865077, "Playlist name");
                        ViewGroup content = sheet.contentLayout;
                        content.addView(label);
                        EditText editView = new EditText(activity);
                        editView.setTag("rename_playlist_name");
                        // The field starts with the current name, and select-all-on-focus lets the
                        // user replace it in one go.
                        editView.setText(playlistName);
                        editView.setHint("Playlist name");
                        editView.setTextSize(15.0f);
                        editView.setTextColor(-1);
                        editView.setHintTextColor(-4865077);
                        editView.setSingleLine(true);
                        editView.setSelectAllOnFocus(true);
                        editView.setInputType(8193);
                        // Names longer than 60 characters can be neither typed nor pasted.
                        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
                        editView.setImeOptions(301989894);
                        editView.setPadding(sheet.dp(10), 0, sheet.dp(10), 0);
                        editView.setBackground(new FocusRingDrawable(activity.getResources().getDisplayMetrics().density));
                        content.addView(editView, new LinearLayout.LayoutParams(-1, sheet.dp(48)));
                        Button addButton = sheet.addButton("Save", new TaskRunnable2(editView, sheet, big,
                                22));
                        addButton.setTag("sheet_primary");
                        editView.setOnEditorActionListener(new EditorDoneClickListener(addButton, 1));
                        sheet.addButton("Cancel", new DispatchRunnable(9, sheet));
                        sheet.show();
                        // Focus is requested only after show(), so the field belongs to the
                        // displayed sheet when it takes focus.
                        editView.requestFocus();
                    }
                    return;
                }
            case 2:
                {
                    MainActivity activity = this.activity;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    Playlist playlist = this.playlist;
                    // If requirePro returns false, the dialog stays open and nothing runs.
                    // Otherwise the dialog closes and an ActionTask of kind 5 is queued through
                    // runWhenIdle.
                    if (AppUtils.requirePro(activity, 10)) {
                        settingsDialogArr[0].dismiss();
                        activity.runWhenIdle(new ActionTask(activity, playlist, 5), new ClassTouchRunnable
                                (0));
                    }
                    return;
                }
            case 3:
                {
                    MainActivity activity = this.activity;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    Playlist playlist = this.playlist;
                    // Uses the same gate as kind 2, but queues an ActionTask of kind 6.
                    if (AppUtils.requirePro(activity, 10)) {
                        settingsDialogArr[0].dismiss();
                        activity.runWhenIdle(new ActionTask(activity, playlist, 6), new ClassTouchRunnable
                                (0));
                    }
                    return;
                }
            case 4:
                {
                    MainActivity activity = this.activity;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    Playlist playlist = this.playlist;
                    settingsDialogArr[0].dismiss();
                    // The order matters. A busy activity is reported first, then startUpdate is
                    // tried, and the refusal reason is looked up only when startUpdate returns
                    // false.
                    if (activity.busy) {
                        activity.showStatus("Wait for the current playlist change to finish");
                    } else if (activity.playlistUpdater.startUpdate(playlist)) {
                        activity.showStatus("Updating playlist · " + playlist.name);
                    } else {
                        PlaylistUpdateTracker playlistUpdateTracker = activity.playlistUpdater;
                        String str = playlist.playlistId;
                        String str2;
                        // Read while holding the tracker's monitor. A playlist already in
                        // inProgress gets the already-updating message, and any other refusal is
                        // reported as having no saved source.
                        synchronized (playlistUpdateTracker) {
                            str2 = playlistUpdateTracker.inProgress.contains(str)
                                    ? "This playlist is already updating"
                                    : "No saved source to update";
                        }
                        activity.showStatus(str2);
                    }
                    return;
                }
            case 5:
                {
                    MainActivity activity = this.activity;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    Playlist playlist = this.playlist;
                    settingsDialogArr[0].dismiss();
                    // Refreshes the guide for this playlist only.
                    activity.refreshGuideFor(playlist);
                    return;
                }
            default:
                {
                    MainActivity activity = this.activity;
                    SettingsDialog[] settingsDialogArr = this.dialogs;
                    Playlist playlist = this.playlist;
                    settingsDialogArr[0].dismiss();
                    // Only opens the confirmation sheet. The ActionTask of kind 4 is passed as its
                    // action, and nothing is removed here.
                    if (!activity.isUpdateInProgress()) {
                        SettingsSheet.showWithActions(activity,
                                "Remove " + playlist.name + "?",
                                "This playlist’s channels, favourites and guide will be removed. Other playlists stay unchanged.",
                                "Remove playlist", "Keep playlist",
                                new ActionTask(activity, playlist, 4));
                    }
                    return;
                }
        }
    }
}
