/*
 * Makes D-pad Left close the first settings dialog and, in recordings mode, post the recordings
 * dialog's refresh task to its root layout.
 */
package tv.clear.player;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final RecordingsDialog owner;
    public final SettingsDialog[] dialogs;

    public BackKeyListener(RecordingsDialog owner, SettingsDialog[] dialogs) {
        this.owner = owner;
        this.dialogs = dialogs;
    }

    @Override
    public final boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        // Every other key returns false, so the dialog's normal key handling still applies.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
            return false;
        }
        // Both the down and up events of Left are consumed, but the work runs only on down, so one
        // press acts once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dialogs[0].dismiss();
            RecordingsDialog r = owner;
            if (r.recordingsMode) {
                r.rootLayout.post(r.refreshTask);
            }
        }
        return true;
    }
}
