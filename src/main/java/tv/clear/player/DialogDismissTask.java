/*
 * Closes the playlist setup dialog in two steps. Step 0 reports success to the setup server and
 * schedules step 1, and step 1 dismisses the dialog if it is still showing.
 */
package tv.clear.player;

import app.sports.FixturesCache;

public final class DialogDismissTask implements Runnable {
    public final int kind;
    public final FixturesCache owner;

    public DialogDismissTask(FixturesCache holder, int control) {
        kind = control;
        owner = holder;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                PlaylistSetupDialog d = (PlaylistSetupDialog) owner.second;
                        PairingServer server = d.qrServer;
                        if (server != null) server.setResult(true);
                        // The dismiss waits 2000 ms only when an update is pending and the server
                        // still exists. Otherwise it is posted with no delay.
                        d.uiHandler.postDelayed(new DialogDismissTask(owner, 1), d.pendingUpdate && d.qrServer != null ? 2000L : 0L);
                break;
            }
            default: {
                PlaylistSetupDialog d = (PlaylistSetupDialog) owner.second;
                        // Checks isShowing first, so a dialog that has already closed is left
                        // alone.
                        if (d.isShowing()) d.dismiss();
                break;
            }
        }
    }
}
