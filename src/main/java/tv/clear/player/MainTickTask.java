/*
 * Three repeating main-thread jobs picked by mode: a one-second progress update, a 30-second clock
 * and programme refresh, and a one-minute library and guide check. Each re-posts itself on
 * mainHandler and stops once the activity is destroyed.
 */
package tv.clear.player;

import android.os.SystemClock;
import android.text.format.DateFormat;

import java.util.Date;

/** Periodic main-screen refresh tasks that re-post themselves on the main handler. */
public final class MainTickTask implements Runnable {
	public final int mode;
	public final MainActivity activity;

	public MainTickTask(final MainActivity activity, final int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override public void run() {
		var activity = this.activity;
		switch (mode) {
			case 0:
			// Returning without re-posting ends this loop for good, so something else must post it
			// again when the overlay returns.
			if (!activity.guideVisible || activity.overlayMode != 2 || activity.isDestroyed()) return;
			activity.updateProgressDisplay();
			activity.mainHandler.postDelayed(this, 1000);
			break;
			case 1:
			final var clock = activity.clock;
			if (activity.isDestroyed()) return;
			MainActivity.setLabelText(activity.groupNameLabel, DateFormat.format("EEE, h:mm a", new Date()));
			final var now = System.currentTimeMillis();
			// The programme info is rebound only once the clock is initialized, and only while the
			// guide is hidden.
			if (clock.initialized) {
				clock.start(now);
				final var channel = activity.selectedChannel;
				if (channel != null && !activity.guideVisible) activity.bindProgrammeInfo(channel, TimeWindow.findEntryAt(clock.lastTime, channel.children));
			}
			activity.updateNowPlayingMarkers();
			if (activity.guideVisible) activity.updateOverlayInfo();
			activity.mainHandler.postDelayed(this, 30_000);
			break;
			default:
			if (activity.isDestroyed()) return;
			// Reload at most every 15 minutes, and only while nothing is queued in the guide updater.
			if (!activity.busy && activity.foreground) {
				final var updater = activity.guideUpdater;
				var idle = true;
				if (updater != null) {
					// The queue is read under the updater's own lock.
					synchronized (updater) {
						idle = updater.activeIds.isEmpty();
					}
				}
				if (idle && SystemClock.elapsedRealtime() - activity.lastSeekMs >= 900_000) activity.loadLibrary(false);
			}
			// Guides refresh and checks run every minute, even when no library reload happens.
			activity.refreshGuides();
			activity.runPeriodicChecks();
			activity.mainHandler.postDelayed(this, 60_000);
			break;
		}
	}
}
