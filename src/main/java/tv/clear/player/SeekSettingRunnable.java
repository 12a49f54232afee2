/*
 * Stores a chosen seek step in the "library" preferences under seek_forward or seek_back,
 * depending on direction, then dismisses the settings dialog.
 */
package tv.clear.player;

import android.content.Context;

public final class SeekSettingRunnable implements Runnable {
    public final Context context;
    public final boolean forward;
    public final int seconds;
    public final SettingsDialog[] dialogHolder;

    public SeekSettingRunnable(Context context, boolean forward, int seconds, SettingsDialog[] dialogHolder) {
        this.context = context;
        this.forward = forward;
        this.seconds = seconds;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run() {
        this.context.getSharedPreferences("library", 0).edit().putInt(this.forward ? "seek_forward" : "seek_back", this.seconds).apply();
        // The holder's first slot must already hold the dialog when this runs, or run throws a
        // NullPointerException.
        this.dialogHolder[0].dismiss();
    }
}
