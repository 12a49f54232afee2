/*
 * Shows one playlist's interim catalogue (a stale disk copy, a preview or the first batch of a
 * fetch) while its load is still running, on the main thread. A result from a load round that is
 * no longer current is dropped.
 */
package vod;

import java.util.ArrayList;

import tv.clear.player.CatalogueCacheKey;
import tv.clear.player.Playlist;
import tv.clear.player.VodLibraryActivity;

public final class CatalogueResultTask implements Runnable {
    public final VodLibraryActivity activity;
    public final int position;
    public final Playlist group;
    public final CatalogueCacheKey key;
    public final ArrayList items;

    public CatalogueResultTask(VodLibraryActivity activity, int position, Playlist group,
            CatalogueCacheKey key, ArrayList items) {
        this.activity = activity;
        this.position = position;
        this.group = group;
        this.key = key;
        this.items = items;
    }

    @Override
    public final void run() {
        // position is the load round's sourceIndex, as in CatalogLoadTask.
        if (position != activity.sourceIndex) return;
        activity.sources.put(group.playlistId, key);
        activity.buildCatalogue(items);
    }
}
