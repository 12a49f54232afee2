/*
 * Runs one of three actions on a PlaylistSetupDialog, chosen by action: 0 ends phone setup, 1
 * advances the wizard, and any other value steps back or closes.
 */
package tv.clear.player;

public final class PhoneSetupTask implements Runnable {
    public final int action;
    public final PlaylistSetupDialog owner;

    public PhoneSetupTask(PlaylistSetupDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                PlaylistSetupDialog dialog0 = owner;
                // The server may be absent; when present it is closed before the address text is
                // replaced with the expiry notice and the QR image is cleared.
                if (dialog0.qrServer != null) {
                    dialog0.qrServer.close();
                }
                dialog0.phoneAddressView.setText("Phone setup expired. Reopen Add playlist for a fresh code.");
                dialog0.qrImage.setImageDrawable(null);
                return;
            }
            case 1: {
                PlaylistSetupDialog dialog1 = owner;
                // On the details step this submits; otherwise it moves to the details step for the
                // type held in xtreamSelected.
                if (dialog1.detailsStep) {
                    dialog1.submit();
                } else {
                    dialog1.showDetailsStep(dialog1.xtreamSelected);
                }
                return;
            }
            default: {
                PlaylistSetupDialog dialog2 = owner;
                // The dialog steps back to the type step only from the details step while no
                // playlist check is running. During a check, or on the type step, it is dismissed.
                if (!dialog2.checkingPlaylist && dialog2.detailsStep) {
                    dialog2.showTypeStep(true);
                    return;
                }
                dialog2.dismiss();
            }
        }
    }
}
