/*
 * The archive player's progress tick, run on its main handler as focusHandler: it moves the seek
 * bar and the time label to the current position, keeps the play button's icon in step with the
 * player, saves progress (saveProgress throttles the saves) and posts itself again a second later
 * for as long as the player lives. Kind 2 is the only kind built.
 */
package common;

import tv.clear.player.AppUtils;
import tv.clear.player.ArchivePlayerActivity;
import tv.clear.player.IconType;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ArchivePlayerActivity activity = (ArchivePlayerActivity) target;
        // onStop releases the player and clears the handler, so a tick after that does nothing.
        if (activity.player == null || activity.isFinishing()) return;
        long position = activity.getPlaybackPosition();
        // While the thumb is dragged the bar stays where it is held; the progress is thousandths
        // of durationMs, so 900,000 of 3,600,000 ms gives 250.
        if (!activity.released)
            activity.seekBar.setProgress((int) Math.min(1000L, position * 1000L / Math.max(1L, activity.durationMs)));
        activity.timeView.setText(AppUtils.formatDuration(position) + " / " + AppUtils.formatDuration(activity.durationMs));
        if (activity.playButton != null)
            activity.playButton.setIcon(activity.player.isPlaying() ? IconType.PAUSE : IconType.PLAY);
        activity.saveProgress(false);
        activity.mainHandler.removeCallbacks(this);
        activity.mainHandler.postDelayed(this, 1000L);
    }
}
