/*
 * Builds the visible VOD list for one refresh request and hands the result back to the activity.
 * run first drops the request if the activity's request generation has moved on. It then filters
 * the catalogue by category, selection and search text, collapses titles that share a catalogue
 * key, and optionally sorts them by name and buckets them into the activity's named sections. The
 * filtered list, sections and duplicate groups are posted in a VodCatalogueRefresh, together with
 * the unchanged selection, title and view fields.
 */
package tv.clear.player;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class VodFilterTask implements Runnable {
    public final VodLibraryActivity activity;
    public final int requestId;
    public final XtreamVod.Catalogue catalogue;
    public final String category;
    public final Set selectedTitles;
    public final String query;
    /**
     * Looked up by title identity when deciding whether a catalogue-key group counts as
     * duplicates.
     */
    public final IdentityHashMap keyByTitle;
    public final boolean sortByName;
    public final boolean groupByCategory;
    public final CatalogueCacheKey selection;
    public final XtreamVod.Title title;
    public final View view;

    public VodFilterTask(
            VodLibraryActivity activity,
            int requestId,
            XtreamVod.Catalogue catalogue,
            String category,
            Set selectedTitles,
            String query,
            IdentityHashMap keyByTitle,
            boolean sortByName,
            boolean groupByCategory,
            CatalogueCacheKey selection,
            XtreamVod.Title title,
            View view
    ) {
        this.activity = activity;
        this.requestId = requestId;
        this.catalogue = catalogue;
        this.category = category;
        this.selectedTitles = selectedTitles;
        this.query = query;
        this.keyByTitle = keyByTitle;
        this.sortByName = sortByName;
        this.groupByCategory = groupByCategory;
        this.selection = selection;
        this.title = title;
        this.view = view;
    }

    public final void run() {
        VodLibraryActivity activity = this.activity;
        int requestId = this.requestId;
        XtreamVod.Catalogue catalogue = this.catalogue;
        String category = this.category;
        Set selectedTitles = this.selectedTitles;
        String query = this.query;
        IdentityHashMap keyByTitle = this.keyByTitle;
        boolean sortByName = this.sortByName;
        boolean groupByCategory = this.groupByCategory;
        CatalogueCacheKey selection = this.selection;
        XtreamVod.Title title = this.title;
        View view = this.view;
        Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
        ArrayList filtered = new ArrayList();
        // A newer request has changed requestGeneration, so this result would be stale and nothing
        // is posted.
        if (requestId != activity.requestGeneration) {
            return;
        }
        List titles = catalogue.titles();
        int size = titles.size();
        for (int i = 0; i < size; i++) {
            XtreamVod.Title t = (XtreamVod.Title) titles.get(i);
            // An empty category or query, or a null selection, means no restriction. The name is
            // lowercased but the query is not, so name "Alien" becomes "alien" and matches "ali"
            // but never "Ali".
            if ((category.isEmpty() || category.equals(t.category()))
                    && (selectedTitles == null || selectedTitles.contains(t))
                    && (query.isEmpty() || t.name().toLowerCase(Locale.ROOT).contains(query))) {
                filtered.add(t);
            }
        }

        // Groups the whole catalogue, not only the filtered titles, by catalogKey. Titles with an
        // empty key are never grouped.
        Map groups = new HashMap();
        List catalogTitles = catalogue.titles();
        int n = catalogTitles.size();
        for (int k = 0; k < n; k++) {
            XtreamVod.Title t = (XtreamVod.Title) catalogTitles.get(k);
            String key = VodLibraryActivity.catalogKey(t);
            if (!key.isEmpty()) {
                ((List) groups.computeIfAbsent(key, key1 -> new ArrayList())).add(t);
            }
        }
        HashMap duplicates = new HashMap();
        Iterator it = groups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            List members = (List) entry.getValue();
            // A group counts as duplicates only if it has at least two members and every member
            // maps to a different value in keyByTitle. Two members sharing a value, including two
            // missing ones that both map to null, disqualify it.
            if (members.size() >= 2) {
                Set seenKeys = new HashSet();
                int size1 = members.size();
                for (int i1 = 0; i1 < size1; i1++) {
                    XtreamVod.Title t = (XtreamVod.Title) members.get(i1);
                    seenKeys.add(keyByTitle.get(t));
                }
                if (seenKeys.size() == members.size()) {
                    duplicates.put((String) entry.getKey(), members);
                }
            }
        }

        // Keep only the first title of each duplicate group.
        Set alreadyKept = new HashSet();
        // This runs in catalogue order before any sorting, so the earliest entry of each duplicate
        // key survives. alreadyKept.add returns false for every later entry with that key, which
        // removes it.
        filtered.removeIf(t -> {
            String key = VodLibraryActivity.catalogKey((XtreamVod.Title) t);
            return duplicates.containsKey(key) && !alreadyKept.add(key);
        });

        if (sortByName) {
            // List.sort is stable, so names that are equal ignoring case keep their catalogue
            // order.
            filtered.sort(Comparator.comparing(XtreamVod.Title::name, String.CASE_INSENSITIVE_ORDER));
        }

        Map sections = Collections.emptyMap();
        if (groupByCategory) {
            List names = activity.sectionNames();
            LinkedHashMap groupedTitles = new LinkedHashMap();
            Iterator iterator = names.iterator();
            while (iterator.hasNext()) {
                groupedTitles.put((String) iterator.next(), new ArrayList());
            }

            int titleCount = filtered.size();
            for (int i = 0; i < titleCount; i++) {
                XtreamVod.Title t = (XtreamVod.Title) filtered.get(i);
                String cat = t.category();
                // Only the trimmed text after the last separator character is matched against the
                // cases below.
                int pipe = cat.lastIndexOf(124);
                if (pipe >= 0) {
                    cat = cat.substring(pipe + 1).trim();
                }

                // A title whose section name has no entry in groupedTitles is dropped by the null
                // check below. Indices 0 to 3 are read here and index 4 in the fallback, so
                // sectionNames must hold at least five names.
                String sectionName = "";
                switch (cat) {
                    case "newly added":
                    case "recently added":
                        sectionName = (String) names.get(0);
                        break;
                    case "most watched":
                    case "most watched movies":
                    case "most watched shows":
                        sectionName = (String) names.get(1);
                        break;
                    case "popular movies":
                    case "popular series":
                    case "popular shows":
                        sectionName = (String) names.get(2);
                        break;
                    case "recently aired":
                    case "trending":
                    case "trending movies":
                        sectionName = (String) names.get(3);
                }

                // Trending categories are left out in show mode, and recently aired is left out
                // otherwise. Each section takes at most 24 titles, and any further ones are
                // ignored.
                if ((activity.showMode || !cat.equals("recently aired"))
                        && (!activity.showMode || !cat.equals("trending") && !cat.equals("trending movies"))) {
                    List items = (List) groupedTitles.get(sectionName);
                    if (items != null && items.size() < 24) {
                        items.add(t);
                    }
                }
            }

            //Fallback.
            if (((List) groupedTitles.get(names.get(0))).isEmpty()) {
                groupedTitles.put((String) names.get(0),
                        (List) filtered.stream().filter(new TitleFilter(0)).sorted(Comparator.comparingLong(XtreamVod.Title::added).reversed()).limit(24).collect(Collectors.toList()));
            }

            // If the third section is empty, up to 24 rated titles, highest rating first, are
            // stored under the fifth name. Titles with no rating (0) are filtered out first.
            if (((List) groupedTitles.get(names.get(2))).isEmpty()) {
                groupedTitles.put((String) names.get(4),
                        (List) filtered.stream().filter(new TitleFilter(1)).sorted(Comparator.comparingDouble(XtreamVod.Title::rating).reversed()).limit(24).collect(Collectors.toList()));
            }

            sections = groupedTitles;
        }
        // When grouping is off, sections stays an empty map.
        activity.postRunnable(new VodCatalogueRefresh(activity, requestId, sections, filtered, duplicates, catalogue, selection, title, view, query, category));
    }
}
