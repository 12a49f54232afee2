/*
 * The VOD watched marks kept in the "vod-watched" preferences, where a watched item's id is stored
 * as true; record marks one id. Opened for a single write in try-with-resources, so close has
 * nothing to release.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;

public final class HistoryStore implements AutoCloseable {
    public final SharedPreferences preferences;

    public HistoryStore(Context context) {
        this.preferences = context.getSharedPreferences("vod-watched", Context.MODE_PRIVATE);
    }

    public void record(String id) {
        preferences.edit().putBoolean(id, true).apply();
    }

    @Override
    public void close() {
    }
}
