/*
 * Three tasks for StreamRetryController share its fields, chosen by opcode. Case 0 makes a
 * reconnect attempt. Case 1 clears attempt and failed when canRecover() and player.isPlaying()
 * are both true. The default is a stall check that reposts startTask every 5 seconds and calls
 * scheduleRetry after 20 seconds of continuous stall.
 */
package tv.clear.player;

import android.os.SystemClock;

import androidx.media3.common.Player;

public final class ReconnectWatchdogRunnable implements Runnable {
    public final int opcode;
    public final StreamRetryController watchdog;

    public ReconnectWatchdogRunnable(StreamRetryController holder, int opcode) {
        this.opcode = opcode;
        this.watchdog = holder;
    }

    @Override
    public final void run() {
        StreamRetryController watchdog = this.watchdog;
        switch (this.opcode) {
            case 0: {
                ConfirmListener confirm = watchdog.statusListener;
                // If recovery is not allowed, reconnecting is cleared. With no network, a waiting
                // status is shown and retryTask is reposted in 5 seconds, leaving reconnecting
                // set.
                if (!watchdog.canRecover()) {
                    watchdog.reconnecting = false;
                } else if (!watchdog.networkCheck.getAsBoolean()) {
                    confirm.onConfirm("Waiting for a network connection…", false);
                    watchdog.handler.postDelayed(watchdog.retryTask, 5000L);
                } else {
                    watchdog.reconnecting = false;
                    watchdog.attempt++;
                    // Resetting both markers to -1 makes the stall check start fresh after the
                    // reconnect.
                    watchdog.retryStart = -1L;
                    watchdog.readyPosition = -1L;
                    confirm.onConfirm("Reconnecting · attempt " + watchdog.attempt + " of 4…", false);
                    watchdog.onReady.run();
                }
                return;
            }
            case 1: {
                if (watchdog.canRecover() && watchdog.player.isPlaying()) {
                    watchdog.attempt = 0;
                    watchdog.failed = false;
                }
                return;
            }
            default: {
                Player player = watchdog.player;
                // Once inactive or released, the check returns without reposting, which ends the
                // loop.
                if (!watchdog.active || watchdog.released) {
                    return;
                }
                if (!watchdog.canRecover() || watchdog.reconnecting || watchdog.failed) {
                    // While a retry is in progress, has failed, or recovery is off, no stall is
                    // measured. The timer is cleared only when player.getPlayWhenReady() is false.
                    if (!player.getPlayWhenReady()) {
                        watchdog.retryStart = -1L;
                    }
                } else {
                    int state = player.getPlaybackState();
                    long position = player.getCurrentPosition();
                    // Buffering, ended, or playing without the position moving counts as stalled.
                    if (state == 2 || state == 4 || (player.isPlaying() && position == watchdog.readyPosition)) {
                        // retryStart marks the first stalled tick. A stall first seen at 100 s
                        // fires on the first tick at or after 120 s.
                        if (watchdog.retryStart < 0L) {
                            watchdog.retryStart = SystemClock.elapsedRealtime();
                        }
                        if (SystemClock.elapsedRealtime() - watchdog.retryStart >= 20000L) {
                            watchdog.scheduleRetry();
                            // Stores the position and reposts before returning, so checking
                            // continues while the retry runs.
                            watchdog.readyPosition = position;
                            watchdog.handler.postDelayed(watchdog.startTask, 5000L);
                            return;
                        }
                    } else {
                        watchdog.retryStart = -1L;
                    }
                    // Keeps this tick's position so the next tick can compare against it.
                    watchdog.readyPosition = position;
                }
                watchdog.handler.postDelayed(watchdog.startTask, 5000L);
                return;
            }
        }
    }
}
