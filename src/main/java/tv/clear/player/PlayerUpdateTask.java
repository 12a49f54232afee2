/*
 * A Runnable whose mode picks one of two static helpers at run time. Both helpers set activeLoader
 * before calling requestRefresh, so the refresh sees the new loader.
 */
package tv.clear.player;

/**
 * Hands a loader to the dialog and asks it to refresh, unless the dialog is disposed; in mode 0
 * also only while its data is not loaded yet.
 */
public final class PlayerUpdateTask implements Runnable {
    public final int mode;
    public final SportsGuideDialog player;
    public final MediaIndex source;

    public PlayerUpdateTask(final SportsGuideDialog player, final MediaIndex source, final int mode) { super(); this.mode = mode; this.player = player; this.source = source; }

    @Override
    public final void run() {
        switch (this.mode) {
            // Mode 0 is the first-load path and does nothing once dataLoaded is true, while every
            // other mode replaces the loader and refreshes even after loading.
            case 0: andAssignMenu(player, source);
                break;

            default: drawerOpened(player, source);
        }
    }

    private static void andAssignMenu(final SportsGuideDialog player, final MediaIndex loader) { if (!player.disposed && !player.dataLoaded) { player.activeLoader = loader; player.requestRefresh(); } }

    private static void drawerOpened(final SportsGuideDialog player, final MediaIndex loader) { if (!player.disposed) { player.activeLoader = loader; player.requestRefresh(); }}
}
