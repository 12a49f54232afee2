/*
 * Receives the first batch of VOD entries for a source and logs the elapsed time since startTime.
 * When no catalogue was supplied, it builds one from the batch and the category map and hands it
 * to sink inside a CatalogueCacheKey. The category future is read only if it is already done, so
 * this callback never waits on it.
 */
package tv.clear.player;

import android.os.SystemClock;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import app.player.adapter.XtreamCredentials;

public final class CatalogueLoadConsumer implements Consumer {
    public final VodLibraryActivity activity;
    public final Playlist source;
    public final long startTime;
    public final XtreamVod.Catalogue catalogue;
    public final Future catalogueFuture;
    public final VodLibraryConsumer sink;
    public final XtreamCredentials loader;
    public final String query;
    public final HashSet seenKeys;

    public CatalogueLoadConsumer(
            VodLibraryActivity activity,
            Playlist source,
            long startTime,
            XtreamVod.Catalogue catalogue,
            Future catalogueFuture,
            VodLibraryConsumer sink,
            XtreamCredentials loader,
            String query,
            HashSet seenKeys) {
        this.activity = activity;
        this.source = source;
        this.startTime = startTime;
        this.catalogue = catalogue;
        this.catalogueFuture = catalogueFuture;
        this.sink = sink;
        this.loader = loader;
        this.query = query;
        this.seenKeys = seenKeys;
    }

    @Override
    public final void accept(Object obj) {
        List entries = (List) obj;
        Log.i("ViewGoVodPerf",
                (activity.showMode ? "shows" : "movies")
                        + " source_slot=" + source.position
                        + " first_batch_ms=" + (SystemClock.elapsedRealtime() - startTime));
        // When a catalogue already exists, only the timing log runs and sink is not called.
        if (catalogue == null) {
            // Stays empty if the future is unfinished or has failed, so the catalogue is built
            // with no categories.
            Map categories = Collections.EMPTY_MAP;
            Future future = catalogueFuture;
            if (future.isDone()) {
                try {
                    categories = (Map) future.get();
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without calling sink.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            sink.accept(new CatalogueCacheKey(source, loader, query,
                    new XtreamVod.Catalogue(categories, entries), seenKeys));
        }
    }
}
