/*
 * A Function whose rule is picked by kind. Kind 0 labels one version of a VOD title in the
 * "Playback source" dialog with the name of the playlist it comes from.
 */
package tv.clear.player;

import java.util.function.Function;

public final class MultiFunction implements Function {
    public final int kind;
    public final Object target;

    public MultiFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object value) {
        VodLibraryActivity activity = (VodLibraryActivity) target;
        // Every version shown has an entry in titleSources, as openDetail's Source button needs.
        return activity.titleSources.get((XtreamVod.Title) value).playlist.name;
    }
}
