/*
 * A listener of the session link; EMPTY does nothing and fills every listener slot in
 * TaskRunner's task 6.
 */
package metadata;

public final class PlaybackListener {
    public static final PlaybackListener EMPTY = new PlaybackListener();
}
