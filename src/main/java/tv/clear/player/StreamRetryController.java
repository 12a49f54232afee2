/*
 * Watches one player for errors, loading changes and play-state changes and drives reconnect
 * attempts with three watchdog tasks on the main-thread handler. It registers with the player when
 * built and unregisters in close. start arms a 5 s start task. A state-3 event clears any pending
 * retry and records the player position, and a loading event arms a 30 s timeout. Errors either
 * schedule a backoff retry, at most four times, or set failed and report a message through
 * statusListener. Recovery is possible only between start and cancelTimers or close.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;

public final class StreamRetryController implements Player.Listener, AutoCloseable {
    public final Player player;
    public final Handler handler;
    public final Runnable onReady;
    public final ConfirmListener statusListener;
    public final NetworkAvailability networkCheck;

    public boolean active;
    public boolean reconnecting;
    public boolean failed;
    public int attempt;
    public boolean released;
    /**
     * -1 marks 'not set'; start and cancelTimers reset it.
     */
    public long retryStart = -1L;
    public long readyPosition = -1L;

    public final ReconnectWatchdogRunnable retryTask = new ReconnectWatchdogRunnable(this, 0);
    public final ReconnectWatchdogRunnable timeoutTask = new ReconnectWatchdogRunnable(this, 1);
    public final ReconnectWatchdogRunnable startTask = new ReconnectWatchdogRunnable(this, 2);

    public StreamRetryController(Context context, Player player, Runnable onReady,
                                 ConfirmListener statusListener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.networkCheck = new NetworkAvailability(context, 0);
        this.player = player;
        this.onReady = onReady;
        this.statusListener = statusListener;
        player.addListener(this);
    }

    public void start() {
        cancelTimers();
        // After close, start only clears timers and never re-arms.
        if (released) return;
        active = true;
        attempt = 0;
        failed = false;
        readyPosition = -1L;
        retryStart = -1L;
        handler.postDelayed(startTask, 5_000L);
    }

    public void cancelTimers() {
        active = false;
        reconnecting = false;
        retryStart = -1L;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(startTask);
    }

    @Override
    public void close() {
        cancelTimers();
        released = true;
        player.removeListener(this);
    }

    public boolean canRecover() {
        // Every recovery path goes through this gate, so nothing is retried after cancelTimers or
        // close, or while player.getPlayWhenReady() is false.
        return active && !released && player.getPlayWhenReady();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (active && state == 3) {
            handler.removeCallbacks(retryTask);
            reconnecting = false;
            retryStart = -1L;
            // Reaching state 3 ends the current reconnect and records where playback stood.
            readyPosition = player.getCurrentPosition();
        }
    }

    @Override
    public void onIsLoadingChanged(boolean loading) {
        // Every loading change drops the pending timeout; only loading=true while recoverable
        // re-arms it, so the timeout fires only after 30 s of continuous loading.
        handler.removeCallbacks(timeoutTask);
        if (canRecover() && loading) handler.postDelayed(timeoutTask, 30_000L);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!canRecover()) return;

        // Codes 1002 and 1003 are always retried, whatever the cause chain holds.
        var livePositionBehindLiveWindow =
                error.errorCode == 1002
                        || error.errorCode == 1003;

        // Network failures and 408/429/5xx HTTP responses are retried; anything else is reported.
        if (livePositionBehindLiveWindow
                || isRetryableError(error)) {
            scheduleRetry();
            return;
        }

        // Example: code 4003 gives the decode message, and 2004 with an HTTP 404 cause gives the
        // provider message.
        String message = error.errorCode >= 4000
                && error.errorCode < 5000
                ? "This device could not decode this stream. Try an HD channel or another stream."
                : error.errorCode == 2004
                ? "The provider rejected or could not find this stream. Check your playlist account or choose another channel."
                : "This stream could not play. Choose Retry stream or another channel.";
        // failed stops scheduleRetry from running again until start clears it.
        failed = true;
        reconnecting = false;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        statusListener.onConfirm(message, true);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (!active) return;
        // Pausing cancels any pending retry; resuming replays the player's current error, if any,
        // through onPlayerError.
        if (!playWhenReady) {
            handler.removeCallbacks(retryTask);
            handler.removeCallbacks(timeoutTask);
            reconnecting = false;
            retryStart = -1L;
        } else if (player.getPlayerError() != null) {
            onPlayerError(player.getPlayerError());
        }
    }

    public void scheduleRetry() {
        // reconnecting blocks a second schedule while one retry is pending.
        if (!canRecover() || reconnecting || failed) return;
        handler.removeCallbacks(timeoutTask);
        // attempt starts at 0 and is shown as attempt + 1 of 4.
        if (attempt < 4) {
            reconnecting = true;
            statusListener.onConfirm(networkCheck.getAsBoolean()
                            ? "Reconnecting · attempt " + (attempt + 1) + " of 4…"
                            : "Waiting for a network connection…",
                    false);
            // Exponential backoff: 1 s, 2 s, 4 s, 8 s.
            handler.postDelayed(retryTask, 1_000L << attempt);
        } else {
            // Once four attempts are used, the final message is sent with true, as with other
            // non-retryable errors.
            failed = true;
            reconnecting = false;
            handler.removeCallbacks(retryTask);
            handler.removeCallbacks(timeoutTask);
            statusListener.onConfirm("This stream is still unavailable. Choose Retry stream or another channel.", true);
        }
    }

    private static boolean isRetryableError(PlaybackException error) {
        return error.errorCode == 2000
                || error.errorCode == 2001
                || error.errorCode == 2002
                || isRetryableHttpError(error);
    }

    private static boolean isRetryableHttpError(PlaybackException error) {
        // Only code 2004 is checked for an HTTP status.
        if (error.errorCode != 2004) return false;
        Throwable cause = error.getCause();
        int depth = 0;
        // Follows at most 8 causes, and the first InvalidResponseCodeException found decides: 503 retries, 404 does not.
        while (cause != null && depth++ < 8) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException httpError) {
                int status = httpError.responseCode;
                return status == 408 || status == 429 || status >= 500;
            }
            cause = cause.getCause();
        }
        return false;
    }
}
