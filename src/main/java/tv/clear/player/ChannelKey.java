/*
 * Immutable value holding a rank, a total and four strings, with equality and hashing over all six
 * fields so two instances with the same values compare equal and can share hash-map slots.
 */
package tv.clear.player;

import java.util.Objects;

import helpers.StringBuilderHelper;

public final class ChannelKey extends StringBuilderHelper {
    public final String key;
    public final String label;
    public final int rank;
    public final int total;
    public final String url;
    public final String agent;

    public ChannelKey(int rank, int total, final String key, final String label, String url, String agent) {
        this.key = key;
        this.label = label;
        this.rank = rank;
        this.total = total;
        this.url = url;
        this.agent = agent;
    }

    @Override
    public final boolean equals(final Object o) {
        // A null argument fails instanceof and returns false; because the class is final, no
        // subclass can make equality one-sided.
        if (!(o instanceof ChannelKey)) {
            return false;
        }
        final ChannelKey channelKey = (ChannelKey)o;
        if (this.rank != channelKey.rank || this.total != channelKey.total || !Objects.equals(this.key, channelKey.key) || !Objects.equals(this.label, channelKey.label) || !Objects.equals(this.url, channelKey.url) || !Objects.equals(this.agent, channelKey.agent)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same six fields as equals with the usual 31 multiplier, starting from rank, so
        // equal keys always produce equal hashes; null strings contribute 0 through
        // Objects.hashCode.
        return (31 * (31 * (31 * (31 * (31 * this.rank + this.total) + Objects.hashCode(this.key)) + Objects.hashCode(this.label)) + Objects.hashCode(this.url)) + Objects.hashCode(this.agent));
    }

    @Override
    public final String toString() {
        final Object[] values = {this.key, this.label, this.rank, this.total, this.url, this.agent};
        // Each name is paired with the value at the same position in values, so the two orders
        // must stay aligned when a field is added or moved.
        final String[] names = "a;b;c;d;e;f".length() == 0 ? new String[0] : "a;b;c;d;e;f".split(";");
        final StringBuilder builder = new StringBuilder();
        builder.append(ChannelKey.class.getSimpleName());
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
