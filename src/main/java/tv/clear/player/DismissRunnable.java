/*
 * A Runnable that dismisses the dialog in the first array slot; every mode takes the same action.
 * Holding an array lets the caller fill in the dialog after building the runnable.
 */
package tv.clear.player;

/** Dismisses the dialog held in the first slot of the array. */
public final class DismissRunnable implements Runnable {
    public final int mode;
    public final SettingsDialog[] dialogs;

    public DismissRunnable(SettingsDialog[] dialogs, int mode) {
        this.mode = mode;
        this.dialogs = dialogs;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                dialogs[0].dismiss();
                return;
            case 1:
                dialogs[0].dismiss();
                return;
            case 2:
                dialogs[0].dismiss();
                return;
            default:
                dialogs[0].dismiss();
                return;
        }
    }
}
