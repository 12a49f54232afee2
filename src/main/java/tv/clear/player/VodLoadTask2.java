/*
 * Loads the details of one VOD title on a background thread and posts the result back to the
 * activity. The LRU cache keyed by key is checked first, and the network fetch runs only on a
 * cache miss. An EpisodeListLoader carrying the details and all the captured views is then posted,
 * whether or not the fetch succeeded.
 */
package tv.clear.player;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import app.player.adapter.XtreamCredentials;

public final class VodLoadTask2 implements Runnable {
    public final VodLibraryActivity activity;
    public final String key;
    public final XtreamCredentials client;
    public final XtreamVod.Title title;
    public final int index;
    public final Quad[] slots;
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout listLayout;
    public final LinearLayout detailLayout;
    /**
     * Passed on unchanged to EpisodeListLoader.
     */
    public final long timestamp;

    public VodLoadTask2(VodLibraryActivity activity, String key, XtreamCredentials client, XtreamVod.Title title, int index, Quad[] slots, TextView titleView, TextView subtitleView, LinearLayout listLayout, LinearLayout detailLayout, long timestamp) {
        this.activity = activity;
        this.key = key;
        this.client = client;
        this.title = title;
        this.index = index;
        this.slots = slots;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.listLayout = listLayout;
        this.detailLayout = detailLayout;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        VodLibraryActivity activity = this.activity;
        String key = this.key;
        XtreamCredentials client = this.client;
        XtreamVod.Title title = this.title;
        int index = this.index;
        Quad[] slots = this.slots;
        TextView titleView = this.titleView;
        TextView subtitleView = this.subtitleView;
        LinearLayout listLayout = this.listLayout;
        LinearLayout detailLayout = this.detailLayout;
        long timestamp = this.timestamp;
        Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
        // On failure the loader still runs, with whatever details were obtained (possibly null)
        Quad details = null;
        try {

            // The cache is shared across threads, so each access locks on it; lookup and put use
            // separate locks, so two tasks with the same key can both fetch, and the later put
            // wins.
            synchronized (activity.recentEntries) {
                details = (Quad) activity.recentEntries.get(key);
            }

            if (details == null) {
                // The fetch runs outside the lock, so a slow request does not block other cache
                // users.
                details = PlaybackRequests.fetchDetails(client, title, activity.showMode);

                synchronized (activity.recentEntries) {
                    activity.recentEntries.put(key, details);
                }
            }
        } catch (Exception ignored) {
        }
        // Posts in every case, so the list loader always runs, even with null details after an
        // error.
        activity.postRunnable(new EpisodeListLoader(activity, index, slots, details, titleView, subtitleView, listLayout, detailLayout, title, timestamp));
    }
}
