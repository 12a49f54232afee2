/*
 * Runnable for the recording folder browser. Actions 0 and 1 both call showFolders with the stored
 * file and dialog array. Any other action saves file as the local recording target, dismisses the
 * first dialog in files and refreshes the shown path.
 */
package tv.clear.player;

import java.io.File;

public final class RecordingFolderTask2 implements Runnable {
    public final int action;
    public final RecordingFolderActivity activity;
    public final File file;
    public final SettingsDialog[] files;

    public RecordingFolderTask2(RecordingFolderActivity activity, File file, SettingsDialog[] files, int action) {
        this.action = action;
        this.activity = activity;
        this.file = file;
        this.files = files;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                int n = RecordingFolderActivity.DEFAULT_MODE;
                this.activity.showFolders(this.file, this.files);
                return;
            }
            case 1: {
                int n = RecordingFolderActivity.DEFAULT_MODE;
                this.activity.showFolders(this.file, this.files);
                return;
            }
        }
        int n = RecordingFolderActivity.DEFAULT_MODE;
        // Stored under recording_target in the "library" preferences as the absolute path prefixed
        // with "local:", for example local:/sdcard/Movies; apply writes in the background.
        this.activity.getSharedPreferences("library", 0).edit().putString("recording_target", "local:" + this.file.getAbsolutePath()).apply();
        // files[0] must hold a dialog here, or this line throws.
        this.files[0].dismiss();
        this.activity.refreshPathText();
    }
}
