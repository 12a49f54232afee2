/*
 * Merges one source's catalogue result into the library screen, as part of a load that may span
 * several sources sharing one pending counter. Results from a request that is no longer current
 * are dropped entirely. Otherwise the catalogue may be rebuilt and the empty message is updated.
 */
package tv.clear.player;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

/** Applies one source's catalogue load result if the request is still current. */
public final class CatalogLoadTask implements Runnable {
    public final VodLibraryActivity activity;
    public final int requestId;
    public final GroupFlagKey result;
    public final Playlist playlist;
    public final int[] pendingCount;
    public final ArrayList items;

    public CatalogLoadTask(VodLibraryActivity activity, int requestId, GroupFlagKey result,
            Playlist playlist, int[] pendingCount, ArrayList items) {
        this.activity = activity;
        this.requestId = requestId;
        this.result = result;
        this.playlist = playlist;
        this.pendingCount = pendingCount;
        this.items = items;
    }

    @Override
    public final void run() {
        VodLibraryActivity activity = this.activity;
        Map map = activity.sources;
        int i = activity.sourceIndex;
        // A newer request changes sourceIndex, so a stale result leaves the map, the counter and
        // the screen untouched.
        if (requestId == i) {
            GroupFlagKey vodLoadResult = result;
            CatalogueCacheKey catalogueBundle = vodLoadResult.group;
            // OR-ed in, so one failed source keeps the flag set for the rest of the request.
            activity.catalogueFailed |= vodLoadResult.flag;
            if (catalogueBundle != null) {
                map.put(playlist.playlistId, catalogueBundle);
            }
            int[] iArr = pendingCount;
            // Shared by every task of the request. With three sources the count goes 2, 1, 0, and
            // loading turns false only on the last result.
            iArr[0] = iArr[0] - 1;
            boolean z = iArr[0] > 0;
            activity.loading = z;
            // Rebuilds when this source added a bundle, or when this is the last result,
            // autoRefresh is set and at least one source succeeded.
            if (catalogueBundle != null || (!z && activity.autoRefresh && !map.isEmpty())) {
                activity.buildCatalogue(items);
            }
            if (activity.catalogue != null) {
                activity.updateEmptyMessage(activity.visibleTitles.isEmpty());
            }
            // Shown only after every source has reported and none produced a bundle.
            if (!activity.loading && map.isEmpty()) {
                activity.emptyMessage.setText("The provider catalogues are unavailable. Open Categories to refresh.");
                activity.emptyMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
