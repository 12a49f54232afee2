/*
 * Matches a map entry whose value belongs to the given playlist. Kind 0 compares a StreamInfo
 * value's url with playlistId; any other kind compares a MediaItem value's sourceType.
 */
package tv.clear.player;

import java.util.Map;
import java.util.function.Predicate;

public final class EntryMatchPredicate implements Predicate {
    public final int kind;
    public final Playlist source;

    public EntryMatchPredicate(Playlist source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final boolean test(Object obj) {
        int kind = this.kind;
        Map.Entry entry = (Map.Entry) obj;
        switch (kind) {
            case 0:
                return ((StreamInfo) entry.getValue()).url.equals(source.playlistId);
            default:
                return ((MediaItem) entry.getValue()).sourceType.equals(source.playlistId);
        }
    }
}
