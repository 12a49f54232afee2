/*
 * Runs one of four guide-management actions for the dialog, chosen by kind. Kinds 0 and 1 update
 * guides and then refresh the status display. Kinds 2 and 3 pass the selected playlist to a
 * settings callback.
 */
package tv.clear.player;

public final class ListActionTask implements Runnable {
    public final int kind;
    public final GuideManagementDialog owner;

    public ListActionTask(GuideManagementDialog dialog, int control) {
        kind = control;
        owner = dialog;
    }

    @Override public final void run() {
        switch (kind) {
            // Updates every playlist in turn, then refreshes the status once after all of them.
            case 0: {
                GuideManagementDialog d = owner;
                for (Playlist playlist : d.playlistItems) {
                    d.guideService.enqueue(playlist);
                }
                d.refreshStatus();
                break;
            }
            case 1: {
                GuideManagementDialog d = owner;
                d.guideService.enqueue(d.selectedPlaylist);
                d.refreshStatus();
                break;
            }
            case 2: {
                GuideManagementDialog d = owner;
                d.itemListener.accept(d.selectedPlaylist);
                break;
            }
            // pendingSettings may be null, and then this kind does nothing.
            default: {
                GuideManagementDialog d = owner;
                ActivityCallback callback = d.pendingSettings;
                if (callback != null) callback.accept(d.selectedPlaylist);
                break;
            }
        }
    }
}
