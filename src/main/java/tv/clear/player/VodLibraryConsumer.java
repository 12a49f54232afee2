/*
 * Receives a catalogue cache key and hands it to a CatalogueResultTask posted through the
 * activity. The task also gets the position, playlist and item list captured at construction.
 */
package tv.clear.player;

import vod.CatalogueResultTask;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class VodLibraryConsumer implements Consumer {
    public final VodLibraryActivity activity;
    public final int position;
    public final Playlist group;
    public final ArrayList items;

    public VodLibraryConsumer(VodLibraryActivity activity, int position, Playlist group, ArrayList items) {
        this.activity = activity;
        this.position = position;
        this.group = group;
        this.items = items;
    }

    @Override
    public final void accept(Object obj) {
        CatalogueCacheKey key = (CatalogueCacheKey) obj;
        Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
        VodLibraryActivity activity = this.activity;
        int position = this.position;
        Playlist group = this.group;
        ArrayList items = this.items;
        // accept does no work on the result itself; everything happens in the posted task.
        activity.postRunnable(new CatalogueResultTask(activity, position, group, key, items));
    }
}
