/*
 * Media items with a start index and position, the state a SessionResultCallback applies to the
 * player; startIndex C.INDEX_UNSET keeps the player's own position.
 */
package app.dispatch;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class x_2 {
    public List<MediaItem> mediaItems = new ArrayList<>();
    public int startIndex = C.INDEX_UNSET;
    public long startPositionMs = C.TIME_UNSET;
}
