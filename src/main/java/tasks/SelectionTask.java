/*
 * Click on a playlist type option of the setup form: mode 2 opens the details step for that type
 * (xtream true for Xtream Codes, false for M3U).
 */
package tasks;

import tv.clear.player.PlaylistSetupDialog;

public final class SelectionTask implements Runnable {
    public final PlaylistSetupDialog dialog;
    public final boolean xtream;
    public final int mode;

    public SelectionTask(PlaylistSetupDialog dialog, boolean xtream, int mode) {
        this.dialog = dialog;
        this.xtream = xtream;
        this.mode = mode;
    }

    @Override
    public final void run() {
        dialog.showDetailsStep(xtream);
    }
}
