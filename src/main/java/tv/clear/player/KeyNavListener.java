/*
 * Handles remote-control keys for two areas of the main screen, chosen by kind. It returns true
 * for each key it consumes, including key releases, so those keys never reach the default focus
 * handling.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;

public final class KeyNavListener implements View.OnKeyListener {
    public final int kind;
    public final MainActivity activity;

    public KeyNavListener(MainActivity host, int modeControl) {
        kind = modeControl;
        activity = host;
    }

    @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
        MainActivity host;
        switch (kind) {
            case 0:
                host = activity;
                boolean oneOf = false;
                    // Up (19) and down (20) are both consumed, but only up on key-down (action 0)
                    // changes the overlay mode. Down is swallowed without an action.
                    oneOf = keyCode == 19 || keyCode == 20;
                    if (oneOf && event.getAction() == 0 && keyCode == 19) {
                        host.setOverlayMode(0, true);
                    }
                return oneOf;
            default:
                host = activity;
                boolean handled = false;
                    // Left (21) and right (22) seek on key-down, forward when the key is right.
                    if (keyCode == 21 || keyCode == 22) {
                        if (event.getAction() == 0) host.seekTimeshift(keyCode == 22);
                        handled = true;
                    } else if (keyCode == 23 || keyCode == 66) {
                        if (event.getAction() == 1) host.handleCatchUpSeek();
                        handled = true;
                    } else if (keyCode == 20) {
                        if (event.getAction() == 0) {
                            host.handleCatchUpSeek();
                            host.transportRow.getChildAt(2).requestFocus();
                        }
                        handled = true;
                    }
                return handled;
        }
    }
}
