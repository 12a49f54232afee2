/*
 * Applies a finished catalogue load to the VOD library screen. It drops results from a superseded
 * load, builds the section rows once and fills or reorders each row's adapter. It then publishes
 * the new title list and lookup map, prunes stale title sources, restores scroll and focus, and
 * updates the heading, preview and empty state. All of its state lives on the owning activity; the
 * fields are a snapshot handed over with the load, and the generation number ties them to one
 * request.
 */
package tv.clear.player;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VodCatalogueRefresh implements Runnable {
    public final VodLibraryActivity owner;
    public final int generation;
    public final Map<String, List<XtreamVod.Title>> grouped;
    public final ArrayList<XtreamVod.Title> titles;
    public final HashMap titlesByPlaybackKey;
    public final XtreamVod.Catalogue catalogue;
    public final CatalogueCacheKey behindTitle;
    public final XtreamVod.Title selectedTitle;
    public final View preparedFocus;
    public final String behindQuery;
    public final String behindCategory;

    public VodCatalogueRefresh(VodLibraryActivity owner, int generation, Map<String, List<XtreamVod.Title>> grouped,
                        ArrayList<XtreamVod.Title> titles, HashMap titlesByPlaybackKey,
                        XtreamVod.Catalogue catalogue, CatalogueCacheKey behindTitle, XtreamVod.Title selectedTitle,
                        View preparedFocus, String behindQuery, String behindCategory) {
        this.owner = owner;
        this.generation = generation;
        this.grouped = grouped;
        this.titles = titles;
        this.titlesByPlaybackKey = titlesByPlaybackKey;
        this.catalogue = catalogue;
        this.behindTitle = behindTitle;
        this.selectedTitle = selectedTitle;
        this.preparedFocus = preparedFocus;
        this.behindQuery = behindQuery;
        this.behindCategory = behindCategory;
    }

    @Override
    public void run() {
        VodLibraryActivity activity = owner;
        int generation = this.generation;
        Map<String, List<XtreamVod.Title>> grouped = this.grouped;
        ArrayList<XtreamVod.Title> titles = this.titles;
        HashMap byKey = this.titlesByPlaybackKey;
        XtreamVod.Catalogue catalogue = this.catalogue;
        CatalogueCacheKey behindTitle = this.behindTitle;
        XtreamVod.Title selectedTitle = this.selectedTitle;
        View preparedFocus = this.preparedFocus;
        String behindQuery = this.behindQuery;
        String behindCategory = this.behindCategory;

        // Results of an outdated load are dropped.
        if (generation != activity.requestGeneration) return;
        // Section rows are created only on the first run, one label and one horizontal list per
        // section name. Later runs reuse rowHolders by index, so sectionNames() must return the
        // same names in the same order every time.
        List<String> names = activity.sectionNames();
        if (activity.rowHolders.isEmpty()) {
            for (int i = 0; i < names.size(); i++) {
                // Each section takes two children after the first child of scrollContent: for i =
                // 0 the label goes to index 1 and the list to 2, for i = 1 to 3 and 4, and so on.
                int insert = i * 2;
                TextView title = AppUtils.createLabel(activity, names.get(i), 19, -1);
                activity.scrollContent.addView(title, insert + 1);
                RecyclerView recycler = new RecyclerView(activity);
                recycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                recycler.setItemAnimator(null);
                recycler.setHasFixedSize(true);
                // Every row shares the activity's recycled view pool, so a tile released by one
                // row can be bound in another.
                recycler.setRecycledViewPool(activity.recycledViewPool);
                activity.scrollContent.addView(recycler, insert + 2,
                        new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 204)));
                activity.rowHolders.add(new ViewPair(title, recycler));
            }
        }
        // Unless pendingSyncFlag is set, artwork is requested for up to the first six titles of
        // the first non-empty section in the map's iteration order. Each request uses the poster,
        // or the backdrop when the poster is empty, and the break stops after that one section.
        if (!activity.pendingSyncFlag) {
            for (List<XtreamVod.Title> sectionTitles : grouped.values()) {
                if (!sectionTitles.isEmpty()) {
                    for (XtreamVod.Title item : sectionTitles.subList(0, Math.min(6, sectionTitles.size()))) {
                        activity.artworkCache.load(null, item.poster().isEmpty() ? item.backdrop() : item.poster());
                    }
                    break;
                }
            }
        }
        // A section missing from grouped counts as empty, and an empty section hides its label and
        // list together.
        for (int i = 0; i < names.size(); i++) {
            ViewPair row = activity.rowHolders.get(i);
            List<XtreamVod.Title> sectionTitles = grouped.getOrDefault(names.get(i), Collections.emptyList());
            row.textView.setVisibility(sectionTitles.isEmpty() ? View.GONE : View.VISIBLE);
            row.recyclerView.setVisibility(sectionTitles.isEmpty() ? View.GONE : View.VISIBLE);
            // A row that already has a TitleAdapter gets its list swapped in place; a row seen for
            // the first time gets a new adapter.
            RecyclerView.Adapter<?> adapter = row.recyclerView.getAdapter();
            if (adapter instanceof TitleAdapter) {
                TitleAdapter titleAdapter = (TitleAdapter) adapter;
                List<XtreamVod.Title> rowTitles = sectionTitles;
                // A focused row keeps its current order so focus does not jump; new titles go to the end.
                if (row.recyclerView.hasFocus() && !sectionTitles.isEmpty()) {
                    // Fresh titles are keyed by playback key in section order. Each one is removed
                    // when placed, so whatever remains afterwards is new to the row.
                    LinkedHashMap<String, XtreamVod.Title> freshByKey = new LinkedHashMap<>();
                    for (XtreamVod.Title item : sectionTitles) {
                        freshByKey.put(activity.playbackKey(item), item);
                    }
                    HashSet<String> keysInView = new HashSet<>();
                    for (XtreamVod.Title item : titleAdapter.getItems()) {
                        keysInView.add(activity.playbackKey(item));
                    }
                    // These are titles that left this section but still exist elsewhere in the
                    // full list, limited to keys already on screen, so they keep their place
                    // instead of vanishing under focus.
                    HashMap<String, XtreamVod.Title> released = new HashMap<>();
                    for (XtreamVod.Title item : titles) {
                        String key = activity.playbackKey(item);
                        if (keysInView.contains(key)) released.put(key, item);
                    }

                    // Example: the row shows A, B, C and the new section is C, D, A. A and C take
                    // their fresh objects in the old order, B stays only if its key is still in
                    // titles, and D is appended, giving A, B, C, D or, with B gone everywhere, A,
                    // C, D.
                    rowTitles = new ArrayList<>(sectionTitles.size());
                    for (XtreamVod.Title item : titleAdapter.getItems()) {
                        String key = activity.playbackKey(item);
                        XtreamVod.Title replacement = freshByKey.remove(key);
                        if (replacement == null) replacement = released.get(key);
                        if (replacement != null) rowTitles.add(replacement);
                    }
                    rowTitles.addAll(freshByKey.values());
                }
                // The whole list is replaced and every tile rebound; no per-item diff is computed.
                titleAdapter.items = rowTitles;
                titleAdapter.notifyDataSetChanged();
            } else {
                row.recyclerView.setAdapter(new TitleAdapter(activity, sectionTitles));
            }
        }
        // An adapter created with a null list reads visibleTitles through getItems, so these
        // assignments must come before the notifyDataSetChanged calls that rebind it.
        activity.visibleTitles = titles;
        activity.titlesByKey = byKey;
        // The catalogue timing is logged once, on the first refresh that yields any titles;
        // pendingLoadFlag then blocks later logging.
        if (!activity.pendingLoadFlag && !titles.isEmpty()) {
            activity.pendingLoadFlag = true;
            activity.logTiming("catalogue", activity.openedAt);
        }
        // This set compares by reference identity. titleSources therefore keeps only entries keyed
        // by these exact objects, from the new catalogue or the open detail view, and an equal
        // title object from an earlier load is dropped.
        Collection<XtreamVod.Title> retainedTitles = Collections.newSetFromMap(new IdentityHashMap<>());
        retainedTitles.addAll(catalogue.titles());
        XtreamVod.Title detailTitle = activity.detailTitle;
        if (detailTitle != null) retainedTitles.add(detailTitle);
        activity.titleSources.keySet().retainAll(retainedTitles);
        activity.gridAdapter.notifyDataSetChanged();
        // Find the previously selected title from the same playlist, else start at the top.
        int focusIndex = 0;
        // A candidate matches only with the selected title's id and a source from behindTitle's
        // playlist, so the same id in another playlist is skipped.
        if (behindTitle != null) {
            for (int i = 0; i < titles.size(); i++) {
                XtreamVod.Title candidate = titles.get(i);
                if (candidate.id().equals(selectedTitle.id()) && activity.titleSources.get(candidate)
                        .playlist.playlistId.equals(behindTitle.playlist.playlistId)) {
                    focusIndex = i;
                    break;
                }
            }
        }
        // lastFocusIndex is updated only while a detail title is open; otherwise it keeps its
        // earlier value.
        if (activity.detailTitle != null) activity.lastFocusIndex = focusIndex;
        activity.titleList.scrollToPosition(focusIndex);
        // The focus task goes through titleList's message queue, so it runs after this method
        // returns. It is posted only when a focus was prepared and neither the detail layout nor
        // the sidebar is showing.
        if (preparedFocus != null && activity.detailLayout == null && activity.sidebarScroll == null) {
            activity.titleList.post(new ActionRunnable2(generation, focusIndex, 3, activity));
        }
        activity.updateEmptyMessage(titles.isEmpty());
        activity.rowsHeading.setVisibility(titles.isEmpty() ? View.GONE : View.VISIBLE);
        activity.titleList.setVisibility(titles.isEmpty() ? View.GONE : View.VISIBLE);
        // The heading shows the watchlist first, then a non-empty search query, then the
        // category's display name. When the category id is missing from the catalogue it falls
        // back to All Shows or All Movies, and behindQuery must not be null.
        activity.rowsHeading.setText(activity.watchlistOnly ? "Watchlist"
                : !behindQuery.isEmpty() ? "Search results"
                : catalogue.categories().getOrDefault(behindCategory, activity.showMode ? "All Shows" : "All Movies"));
        if (activity.detailLayout != null) return;
        if (!titles.isEmpty()) {
            activity.showPreview(titles.get(focusIndex));
            // Focus is restored only when it still rests on the anchor view and a browse title key
            // was saved. The shown row whose label text equals browseRowKey is tried first, with
            // the last such row winning, then the main title list.
            if (activity.autoRefresh && activity.getCurrentFocus() == activity.focusAnchor
                    && !activity.browseTitleKey.isEmpty()) {
                RecyclerView target = activity.titleList;
                for (ViewPair row : activity.rowHolders)
                    if (row.recyclerView.isShown() && activity.browseRowKey.contentEquals(row.textView.getText()))
                        target = row.recyclerView;
                if (activity.focusTitle(target)) {
                    activity.autoRefresh = false;
                    return;
                }
                if (target != activity.titleList && activity.focusTitle(activity.titleList)) {
                    activity.autoRefresh = false;
                    return;
                }
            }
            // If restoring failed while a load is still running with a saved key, autoRefresh
            // stays set so a later refresh can try again.
            if (!activity.autoRefresh || (activity.loading && !activity.browseTitleKey.isEmpty()))
                return;
            activity.autoRefresh = false;
            // With focus still parked on the anchor, a task posted to the first visible section
            // row, or to the main list when no row is visible, moves it there.
            if (activity.getCurrentFocus() == activity.focusAnchor) {
                View preferred = activity.titleList;
                for (ViewPair row : activity.rowHolders)
                    if (row.recyclerView.getVisibility() == View.VISIBLE) {
                        preferred = row.recyclerView;
                        break;
                    }
                preferred.post(new TaskRunner(activity, preferred, 29));
            }
        } else {
            // With no titles, the detail panel shows a plain heading, pending detail artwork work
            // is cancelled and the backdrop URL is set to empty.
            activity.detailTitleView.setText(activity.watchlistOnly ? "Watchlist" : activity.showMode ? "Shows" : "Movies");
            activity.detailCategoryView.setText("");
            activity.detailPlotView.setText("");
            activity.mainHandler.removeCallbacks(activity.detailArtworkRunnable);
            activity.backdropView.setArtUrl("");
        }
    }
}
