/*
 * The options TaskRunner's task 6 fills for the session link's image loading: the context, the
 * largest image size in pixels (-1 for no limit) and an on switch.
 */
package selection;

import android.content.Context;

public final class TrackSelectorOptions {
    public Context context;
    public int maxSize;
    public boolean enabled;
}
