/*
 * Immutable value pairing a category map with a list of VOD titles, with equality, hashing and
 * text built from both fields.
 */
package tv.clear.player;

import java.util.List;
import java.util.Map;
import java.util.Objects;

final class XtreamVod$Catalogue {
    private final Map<String, String> categories;
    private final List<XtreamVod$Title> titles;
    public XtreamVod$Catalogue(Map<String, String> categories, List<XtreamVod$Title> titles) {
        // The map and list are kept as passed, not copied, so later changes made through the
        // caller's references show here.
        this.categories = categories;
        this.titles = titles;
    }

    public final Map<String, String> categories() { return categories; }
    public final List<XtreamVod$Title> titles() { return titles; }
    @Override public final boolean equals(Object o) {
        return o instanceof XtreamVod$Catalogue that
                && Objects.equals(categories, that.categories)
                && Objects.equals(titles, that.titles);
    }

    @Override public final int hashCode() {
        return 31 * Objects.hashCode(categories) + Objects.hashCode(titles);
    }

    @Override public final String toString() {
        return XtreamVod$Catalogue.class.getSimpleName()
                + "[categories=" + categories + ", titles=" + titles + "]";
    }

}
