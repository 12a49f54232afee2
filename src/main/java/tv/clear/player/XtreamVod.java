/*
 * Holds the VOD value types: a title and a catalogue of titles.
 */
package tv.clear.player;

import java.util.List;
import java.util.Map;
import java.util.Objects;

final class XtreamVod {
    /*
     * Immutable value holding one VOD title's fields, compared, hashed and printed field by field.
     */
    static final class Title {
        private final String id;
        private final String name;
        private final String category;
        private final String poster;
        private final String backdrop;
        private final String plot;
        private final String extension;
        private final long added;
        private final double rating;
        private final String externalId;
        private final String year;
        public Title(String id, String name, String category, String poster,
                        String backdrop, String plot, String extension, long added,
                        double rating, String externalId, String year) {
            // Every field is stored as given with no checks; null strings are accepted by equals,
            // hashCode and toString through Objects and concatenation.
            this.id = id;
            this.name = name;
            this.category = category;
            this.poster = poster;
            this.backdrop = backdrop;
            this.plot = plot;
            this.extension = extension;
            this.added = added;
            this.rating = rating;
            this.externalId = externalId;
            this.year = year;
        }

        public final String id() { return id; }
        public final String name() { return name; }
        public final String category() { return category; }
        public final String poster() { return poster; }
        public final String backdrop() { return backdrop; }
        public final String plot() { return plot; }
        public final String extension() { return extension; }
        public final long added() { return added; }
        public final double rating() { return rating; }
        public final String externalId() { return externalId; }
        public final String year() { return year; }
        @Override public final boolean equals(Object o) {
            // The primitive fields are compared first with ==, then every reference field with
            // Objects.equals, so two titles are equal only when all eleven fields match.
            return o instanceof Title that
                    && added == that.added && rating == that.rating
                    && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                    && Objects.equals(category, that.category)
                    && Objects.equals(poster, that.poster)
                    && Objects.equals(backdrop, that.backdrop)
                    && Objects.equals(plot, that.plot)
                    && Objects.equals(extension, that.extension)
                    && Objects.equals(externalId, that.externalId)
                    && Objects.equals(year, that.year);
        }

        @Override public final int hashCode() {
            // Uses the same eleven fields as equals, starting from added, so equal titles hash
            // alike.
            int hash = Long.hashCode(added);
            hash = 31 * hash + Double.hashCode(rating);
            // Each step multiplies by 31 and adds the next field's hash, and a null string adds 0.
            hash = 31 * hash + Objects.hashCode(id);
            hash = 31 * hash + Objects.hashCode(name);
            hash = 31 * hash + Objects.hashCode(category);
            hash = 31 * hash + Objects.hashCode(poster);
            hash = 31 * hash + Objects.hashCode(backdrop);
            hash = 31 * hash + Objects.hashCode(plot);
            hash = 31 * hash + Objects.hashCode(extension);
            hash = 31 * hash + Objects.hashCode(externalId);
            return 31 * hash + Objects.hashCode(year);
        }

        @Override public final String toString() {
            // Lists every field in constructor order under the simple class name, printing nulls as
            // null.
            return Title.class.getSimpleName()
                    + "[id=" + id + ", name=" + name + ", category=" + category
                    + ", poster=" + poster + ", backdrop=" + backdrop + ", plot=" + plot
                    + ", extension=" + extension + ", added=" + added + ", rating=" + rating
                    + ", externalId=" + externalId + ", year=" + year + "]";
        }

    }

    /*
     * Immutable value pairing a category map with a list of VOD titles, with equality, hashing and
     * text built from both fields.
     */
    static final class Catalogue {
        private final Map<String, String> categories;
        private final List<Title> titles;
        public Catalogue(Map<String, String> categories, List<Title> titles) {
            // The map and list are kept as passed, not copied, so later changes made through the
            // caller's references show here.
            this.categories = categories;
            this.titles = titles;
        }

        public final Map<String, String> categories() { return categories; }
        public final List<Title> titles() { return titles; }
        @Override public final boolean equals(Object o) {
            return o instanceof Catalogue that
                    && Objects.equals(categories, that.categories)
                    && Objects.equals(titles, that.titles);
        }

        @Override public final int hashCode() {
            return 31 * Objects.hashCode(categories) + Objects.hashCode(titles);
        }

        @Override public final String toString() {
            return Catalogue.class.getSimpleName()
                    + "[categories=" + categories + ", titles=" + titles + "]";
        }

    }
}
