/*
 * A Function whose rule is picked by kind. Kind 0 labels one version of a VOD title in the
 * "Playback source" dialog with the name of the playlist it comes from. Kind 2 scores a title
 * against the sports event in target, and kind 3 with the event's TitleMatcher in target.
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
        switch (kind) {
            case 2:
                return new sorting.TitleMatcher((EpgProgram) target).titleScore((String) value);
            case 3:
                return ((sorting.TitleMatcher) target).titleScore((String) value);
        }
        VodLibraryActivity activity = (VodLibraryActivity) target;
        // Every version shown has an entry in titleSources, as openDetail's Source button needs.
        return activity.titleSources.get((XtreamVod.Title) value).playlist.name;
    }
}
