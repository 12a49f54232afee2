/*
 * Serves as a value key for a catalogue built from a playlist, credentials, a category, a
 * catalogue and a set of ids. equals and hashCode use all five components: playlist and category
 * may be null, while client, catalogue and ids must be non-null. toString labels the components a
 * to e rather than by their names.
 */
package tv.clear.player;

import java.util.HashSet;
import java.util.Objects;

import app.player.adapter.XtreamCredentials;

public final class CatalogueCacheKey {
    public final Playlist playlist;
    public final XtreamCredentials client;
    public final String category;
    public final XtreamVod.Catalogue catalogue;
    public final HashSet<String> ids;

    public CatalogueCacheKey(Playlist playlist, XtreamCredentials client,
                             String category, XtreamVod.Catalogue catalogue,
                             HashSet<String> ids) {
        this.playlist = playlist;
        this.client = client;
        this.category = category;
        this.catalogue = catalogue;
        this.ids = ids;
    }

    @Override
    public final boolean equals(Object other) {
        // ids is compared with HashSet.equals, so two keys holding the same ids in any order are
        // equal.
        if (other instanceof CatalogueCacheKey key) {
            return Objects.equals(playlist, key.playlist) && client.equals(key.client)
                    && Objects.equals(category, key.category) && catalogue.equals(key.catalogue)
                    && ids.equals(key.ids);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the five hashes as ((((p*31+c)*31+cat)*31+d)*31+ids), in the same order equals
        // compares them, so equal keys always hash alike.
        int hash = Objects.hashCode(playlist) * 31;
        hash = (client.hashCode() + hash) * 31;
        hash = (Objects.hashCode(category) + hash) * 31;
        hash = (catalogue.hashCode() + hash) * 31;
        return ids.hashCode() + hash;
    }

    @Override
    public final String toString() {
        Object[] values = {playlist, client, category, catalogue, ids};
        String[] names = "a;b;c;d;e".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(CatalogueCacheKey.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
