/*
 * A copy of the session library's package-private MediaUtils method, which applies media items
 * with a start position to a player: with no start index the player's own position is reset to
 * the first item's default, otherwise the given index and position are used.
 */
package w2;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

public final class MediaUtils {
    private MediaUtils() { }

    public static void setMediaItemsWithStartIndexAndPosition(Player player, MediaSession.MediaItemsWithStartPosition state) {
        if (state.startIndex == C.INDEX_UNSET) player.setMediaItems(state.mediaItems, true);
        else player.setMediaItems(state.mediaItems, state.startIndex, state.startPositionMs);
    }
}
