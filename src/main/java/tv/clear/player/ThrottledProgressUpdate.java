/*
 * Forwards guide-update progress to a GuideStateStore and checks for cancellation on every call.
 * The one-element arrays hold the last reported phase and its time; they are shared with whoever
 * built them, so the throttling state lasts across calls.
 */
package tv.clear.player;

import android.os.SystemClock;

import java.io.InterruptedIOException;

public final class ThrottledProgressUpdate
{
    public final GuideStateStore owner;
    public final String key;
    public final String[] lastValues;
    public final long[] lastTimes;

    public ThrottledProgressUpdate(GuideStateStore owner, String key, String[] lastValues,
            long[] lastTimes)
    {
        this.owner = owner;
        this.key = key;
        this.lastValues = lastValues;
        this.lastTimes = lastTimes;
    }

    public final void reportProgress(String phase, long count) throws InterruptedIOException
    {
        GuideStateStore owner = this.owner;
        String id = key;
        String[] lastValues = this.lastValues;
        long[] lastTimes = this.lastTimes;
        // The cancel check runs before throttling, so even a report that would be skipped can
        // abort the update with an InterruptedIOException.
        if (owner.closed || owner.cancelledIds.contains(id)
                || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Guide update interrupted");
        long now = SystemClock.elapsedRealtime();
        // Only a repeat of the same phase within 400 ms is dropped, whatever its count: a phase
        // sent at 1000 is skipped at 1300 and sent again at 1450.
        if (phase.equals(lastValues[0]) && now - lastTimes[0] < 400)
            return;
        lastValues[0] = phase;
        lastTimes[0] = now;
        owner.setPhase(id, phase, count, "", false);
    }
}
