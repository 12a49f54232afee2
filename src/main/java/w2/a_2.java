/*
 * Applies media items with a start position to a player: with no start index the player's own
 * position is reset to the first item's default, otherwise the given index and position are used.
 */
package w2;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import app.dispatch.x_2;

public final class a_2 {
    private a_2() { }

    public static void g0(Player player, x_2 state) {
        if (state.startIndex == C.INDEX_UNSET) player.setMediaItems(state.mediaItems, true);
        else player.setMediaItems(state.mediaItems, state.startIndex, state.startPositionMs);
    }
}
