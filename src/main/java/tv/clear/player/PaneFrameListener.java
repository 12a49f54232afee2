/*
 * Player listener for one multiview pane: it logs a first-frame line tagged ClearTVPerf, and on
 * state 3 it hides that pane's status view and loading indicator.
 */
package tv.clear.player;

import android.util.Log;

import androidx.media3.common.Player;

public final class PaneFrameListener implements Player.Listener {
    public final MultiviewDialog panes;
    /**
     * Index into the dialog's statusViews and loadingIndicators arrays, so it must be in range for
     * both.
     */
    public final int pane;

    public PaneFrameListener(MultiviewDialog panes, int pane) {
        this.panes = panes;
        this.pane = pane;
    }

    @Override
    public final void onRenderedFirstFrame() {
        Log.d("ClearTVPerf", "multiview_first_frame pane=" + pane);
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // State 3: the pane is ready, so its status text and loading indicator are hidden.
        if (state == 3) {
            MultiviewDialog md = panes;
            // 8 is View.GONE, so the hidden views also take no space.
            md.statusViews[pane].setVisibility(8);
            md.loadingIndicators[pane].setVisibility(8);
        }
    }
}
