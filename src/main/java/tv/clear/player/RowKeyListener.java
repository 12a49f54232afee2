/*
 * Handles D-pad keys for one button in a row of a ControlBarLayout. Left and right move focus to
 * the neighbouring button, stopping at the row ends. Up focuses the timeline seek bar, and down
 * calls setOverlayMode(0, true). For all four keys both the press and the release are consumed,
 * and only the press (action 0, ACTION_DOWN) acts.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;

public final class RowKeyListener implements View.OnKeyListener
{
    public final MainActivity activity;
    public final int rowIndex;
    public final ControlBarLayout rowContainer;

    public RowKeyListener(final MainActivity activity, final ControlBarLayout rowContainer, final int rowIndex) {
        this.activity = activity;
        this.rowContainer = rowContainer;
        this.rowIndex = rowIndex;
    }

    @Override
    public final boolean onKey(final View view, final int n, final KeyEvent keyEvent) {
        int defaultMode = MainActivity.DEFAULT_MODE;
        if (n == 21 || n == 22) {
            if (keyEvent.getAction() == 0) {
                final int last = this.rowContainer.getChildCount() - 1;
                int index = this.rowIndex;
                // KEYCODE_DPAD_RIGHT (22) steps +1 and left steps -1. For example, rowIndex 0 with
                // left gives max(0, -1) = 0, so focus stays on the first button.
                int i = (n == 22) ? 1 : -1;
                this.rowContainer.getChildAt(Math.max(0, Math.min(last, index + i))).requestFocus();
            }
            return true;
        }
        if (n == 19) {
            if (keyEvent.getAction() == 0) {
                this.activity.timelineSeek.requestFocus();
                return true;
            }
            return true;
        }
        else {
            if (n != 20) {
                // Any other key returns false so that normal handling applies.
                return false;
            }
            if (keyEvent.getAction() == 0) {
                this.activity.setOverlayMode(0, true);
                return true;
            }
            return true;
        }
    }
}
