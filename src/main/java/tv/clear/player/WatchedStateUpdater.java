/*
 * Applies a watched or unwatched choice for a VOD title, closing the dialog first. With a
 * catalogue title, it gathers every title that shares its catalogue key, together with each one's
 * source. It hands these, with the flag and onDone, to PLAYBACK, which carries out the
 * rest. Without a title, it records the flag under watchedKey in the vod-watched preferences and
 * runs onDone straight away. When the choice is watched, it also schedules a follow-up on
 * IO.
 */
package tv.clear.player;

import android.content.SharedPreferences;

import androidx.activity.ComponentDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class WatchedStateUpdater implements Runnable {
    public final VodLibraryActivity activity;
    public final ComponentDialog dialog;
    public final XtreamVod.Title title;
    public final boolean watched;
    public final Runnable onDone;
    public final String watchedKey;

    public WatchedStateUpdater(VodLibraryActivity activity, ComponentDialog dialog, XtreamVod.Title title, boolean watched, Runnable onDone, String watchedKey) {
        this.activity = activity;
        this.dialog = dialog;
        this.title = title;
        this.watched = watched;
        this.onDone = onDone;
        this.watchedKey = watchedKey;
    }

    @Override
    public final void run() {
        Pattern idPattern = VodLibraryActivity.YEAR_SUFFIX;
        this.dialog.dismiss();
        VodLibraryActivity vodLibraryActivity = this.activity;
        XtreamVod.Title catalogTitle = this.title;
        boolean newWatched = this.watched;
        Runnable onDone = this.onDone;
        if (catalogTitle != null) {
            // Apply the change to every catalogue entry sharing this title's key
            Map titlesByKeyLocal = vodLibraryActivity.titlesByKey;
            String catalogKey = VodLibraryActivity.catalogKey(catalogTitle);
            // Builds the fallback used when the key is missing from titlesByKey: an unmodifiable
            // one-element list of this title, so the loop below always covers at least the chosen
            // title.
            Object[] elements = new Object[]{catalogTitle};
            int size = elements.length;
            ArrayList copy = new ArrayList(size);
            Object value = elements[0];
            Objects.requireNonNull(value);
            copy.add(value);
            List matchingTitles = (List)titlesByKeyLocal.getOrDefault(catalogKey, Collections.unmodifiableList(copy));
            // Keyed by object identity, so distinct title objects that compare equal still get
            // separate entries; a title missing from titleSources maps to null.
            IdentityHashMap sourcesByTitle = new IdentityHashMap();
            for (XtreamVod.Title matchTitle : (List<XtreamVod.Title>)matchingTitles) {
                sourcesByTitle.put(matchTitle, (CatalogueCacheKey)vodLibraryActivity.titleSources.get(matchTitle));
            }
            // onDone is not run here; it is handed to DeferredTask along with the flag.
            vodLibraryActivity.PLAYBACK.execute(new DeferredTask(0, vodLibraryActivity, sourcesByTitle, onDone, newWatched));
            return;
        }
        SharedPreferences preferences = vodLibraryActivity.getSharedPreferences("vod-watched", 0);
        SharedPreferences.Editor storedWatched = preferences.edit();
        String key = this.watchedKey;
        // Only true is stored; unwatching removes the key, so a missing key is the unwatched
        // state.
        if (newWatched) {
            storedWatched.putBoolean(key, true);
        } else {
            storedWatched.remove(key);
        }
        storedWatched.apply();
        // apply updates the in-memory preferences at once and writes later, so onDone already sees
        // the new value.
        onDone.run();
        if (newWatched) {
            // Only marking a title watched schedules the extra background work with the key.
            vodLibraryActivity.IO.execute(new ActionRunnable3(vodLibraryActivity, key, 1));
        }
    }
}
