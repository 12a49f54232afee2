/*
 * The audio delay in milliseconds that TimeOffsetRenderer adds to the playback clock of every
 * video buffer.
 */
package tv.clear.player;

public final class DelayFormat {
    public int delayMs;
}
