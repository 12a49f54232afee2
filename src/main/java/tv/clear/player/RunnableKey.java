/*
 * Value type holding a name, a tag and a Runnable. Equality and hashing cover all three fields, so
 * two keys built from the same parts match.
 */
package tv.clear.player;

import java.util.Objects;

public final class RunnableKey {
    public final String name;
    public final String tag;
    public final Runnable action;

    public RunnableKey(String name, String tag, Runnable action) {
        this.name = name;
        this.tag = tag;
        this.action = action;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof RunnableKey) {
            RunnableKey other = (RunnableKey)obj;
            // Objects.equals lets any field be null; action is compared through its own equals,
            // which for a Runnable without its own equality means the same instance.
            return Objects.equals(this.name, other.name) && Objects.equals(this.tag, other.tag) && Objects.equals(this.action, other.action);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Null fields hash to 0; for example, field hashes 1, 2 and 3 give (1 * 31 + 2) * 31 + 3 =
        // 1026.
        return (Objects.hashCode(this.name) * 31 + Objects.hashCode(this.tag)) * 31 + Objects.hashCode(this.action);
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{this.name, this.tag, this.action};
        // The labels are a, b and c rather than the field names, so the output reads
        // RunnableKey[a=name, b=tag, c=action].
        String[] names = "a;b;c".length() == 0 ? new String[]{} : "a;b;c".split(";");
        StringBuilder r = new StringBuilder();
        r.append(RunnableKey.class.getSimpleName()).append("[");
        int i = 0;
        while (i < names.length) {
            r.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                r.append(", ");
            }
            ++i;
        }
        r.append("]");
        return r.toString();
    }
}
