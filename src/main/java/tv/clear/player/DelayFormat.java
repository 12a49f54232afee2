/*
 * The audio delay in milliseconds of the playing channel, which TimeOffsetRenderer adds to the
 * playback clock of every video buffer; MainActivity holds one as audioSync.
 */
package tv.clear.player;

public final class DelayFormat {
    public volatile int value;

    /** Labels a delay for the sync button and the settings summary: "0 ms", "+50 ms", "−100 ms". */
    public static String formatDelay(int ms) {
        return ms == 0 ? "0 ms" : (ms > 0 ? "+" : "\u2212") + Math.abs(ms) + " ms";
    }
}
