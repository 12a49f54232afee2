/*
 * Posted to the main handler by ReloadAction with the channel its background lookup resolved, or
 * null when none was found. Kind 3 is the start-up resume, which yields to any channel tuned while
 * the lookup ran; kind 2 tunes the channel found for a plain lookup. Nothing happens once the
 * activity is destroyed or when no channel was found.
 */
package tv.clear.player;

public final class MainActivityTask3 implements Runnable {
    public final int kind;
    public final MainActivity host;
    public final MediaItem item;

    public MainActivityTask3(MainActivity host, MediaItem item, int kind) {
        this.kind = kind;
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        if (host.isDestroyed() || item == null) return;
        if (kind == 3 && (host.player != null || host.currentChannel != null)) return;
        host.tuneChannel(item, false);
    }
}
