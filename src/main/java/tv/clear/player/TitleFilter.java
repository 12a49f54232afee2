/*
 * A filter whose rule is set by kind; each kind expects its own input type.
 */
package tv.clear.player;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Predicate: {@code kind 0} ⇒ title added() > 0, {@code 1} ⇒ title rating() > 0, otherwise string length() < 3. */
public final class TitleFilter implements Predicate {
    public final int kind;

    public TitleFilter(int control) {
        kind = control;
    }

    @Override public final boolean test(Object input) {
        Pattern re;
        switch (kind) {
            case 0:
                XtreamVod.Title t = (XtreamVod.Title) input;
                re = VodLibraryActivity.YEAR_SUFFIX;
                return t.added() > 0L;
            case 1:
                XtreamVod.Title u = (XtreamVod.Title) input;
                re = VodLibraryActivity.YEAR_SUFFIX;
                return u.rating() > 0.0;
            default:
                // Any other kind expects a String. For example, "ab" passes and "abc" fails. Input
                // of the wrong type throws ClassCastException.
                return ((String) input).length() < 3;
        }
    }
}
