/*
 * A key listener, one instance per mode, that moves focus between two fixed views of
 * ArchivePlayerActivity: playButton for mode 0 and seekBar for any other mode.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;

/**
 * Moves focus in the archive player: in mode 0, D-pad down focuses the view below; otherwise
 * D-pad up focuses the view above. The key is consumed either way.
 */
public final class DpadFocusListener implements View.OnKeyListener {

    public final int mode;
    public final ArchivePlayerActivity activity;

    public DpadFocusListener(final ArchivePlayerActivity activity, final int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final boolean onKey(final View view, final int code, final KeyEvent event) {
        boolean handled = false;
        ArchivePlayerActivity activity;
        switch (mode) {
            case 0:  activity = this.activity;

                // Both the press and the release of the matching key return true, but focus moves
                // only on ACTION_DOWN, so one press moves once. Any other key returns false and
                // goes on to normal handling.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        activity.playButton.requestFocus();
                    }
                    handled = true;
                }
                return handled;

            default: activity = this.activity;

                if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        activity.seekBar.requestFocus();
                    }
                    handled = true;
                }
                return handled;
        }
    }
}
