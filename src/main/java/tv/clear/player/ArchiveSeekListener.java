/*
 * Turns seek bar movement into archive playback seeks. While the thumb is being dragged, the
 * released flag suppresses seeks, and a single seek is made when the drag ends.
 */
package tv.clear.player;

import android.widget.SeekBar;

/** Seeks the archive player from the seek bar. */
public final class ArchiveSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ArchivePlayerActivity activity;

    public ArchiveSeekListener(ArchivePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ArchivePlayerActivity activity = this.activity;
        if (fromUser && !activity.released) {
            // Progress is read as thousandths of the duration, so 250 with durationMs 3,600,000
            // seeks to 900,000 ms. The long cast keeps the product from overflowing an int.
            activity.seekTo(((long) progress) * activity.durationMs / 1000);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.released = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        ArchivePlayerActivity activity = this.activity;
        activity.released = false;
        activity.seekTo(((long) seekBar.getProgress()) * activity.durationMs / 1000);
    }
}
