/*
 * Runs one recording-folder action for RecordingFolderActivity, chosen by mode: open the system
 * folder picker, open the SMB folder dialog, list saved network folders, or finish the activity.
 * Each list is a SettingsDialog built from a LinkedHashMap that maps section titles to ActionItem
 * lists, and it opens straight at its only section. The item actions are created before their
 * dialog exists, so they receive a one-element array that is filled with the dialog afterwards.
 */
package tv.clear.player;

import android.content.ActivityNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class RecordingFolderTask implements Runnable {
    public final RecordingFolderActivity activity;
    public final int mode;
    public RecordingFolderTask(RecordingFolderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 launches the picker with no starting location, and only
            // ActivityNotFoundException leads to the fallback list.
            case 0:
                try {
                    activity.folderPicker
                            .launch(null);
                } catch (ActivityNotFoundException missing) {
                    // No system folder picker: offer the app's own storage directories instead.
                    LinkedHashMap sections = new LinkedHashMap();
                    ArrayList devices = new ArrayList();
                    SettingsDialog[] dialogHolder = new SettingsDialog[1];
                    int deviceIndex = 0;
                    for (File directory :
                            RecordingScheduler
                                    .storageDirs(
                                            activity)) {
                        // The first directory from storageDirs is labelled internal storage, and
                        // every later one is labelled device or USB storage.
                        int currentIndex = deviceIndex++;
                        devices.add(
                                new ActionItem(
                                        currentIndex == 0
                                                ? "Internal app storage"
                                                : "Device / USB app storage",
                                        new RecordingFolderTask2(
                                                activity,
                                                directory,
                                                dialogHolder,
                                                1)));
                    }
                    // A LinkedHashMap keeps sections in insertion order; here there is a single
                    // section.
                    sections.put("Device storage", devices);
                    dialogHolder[0] =
                            new SettingsDialog(
                                    activity,
                                    "Select folder",
                                    sections);
                    dialogHolder[0].openSection("Device storage");
                    activity.statusText.setText(
                            "This TV has no system folder picker. Browse available Orbit storage below.");
                    return;
                }
                return;
            // Mode 1 opens the SMB folder dialog, with DismissListener3 in mode 2 attached to run
            // when it closes.
            case 1:
                SmbFolderDialog dialog =
                        new SmbFolderDialog(
                                activity);
                dialog.setOnDismissListener(
                        new DismissListener3(2, activity));
                dialog.show();
                return;
            // Mode 2 lists every saved network folder, and with none saved the section is empty.
            case 2:
                java.util.ArrayList actions = new java.util.ArrayList();
                final SettingsDialog[] dialogHolder =
                        new SettingsDialog[1];
                for (NetworkFolder folder :
                        NetworkFolder.saved(
                                activity)) {
                    actions.add(
                            new ActionItem(
                                    folder.name,
                                    new TaskRunnable2(
                                            activity,
                                            folder,
                                            dialogHolder,
                                            17)));
                }
                final LinkedHashMap sections =
                        new LinkedHashMap();
                sections.put("Saved folders", actions);
                dialogHolder[0] =
                        new SettingsDialog(
                                activity,
                                "Network folders",
                                sections);
                dialogHolder[0].openSection("Saved folders");
                return;
            // Any other mode finishes the activity.
            default:
                activity.finish();
        }
    }
}
