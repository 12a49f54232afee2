/*
 * Holds four values with equality over all of them. equals compares each field with
 * Objects.equals, so null fields are allowed, and the fourth list compares element by element in
 * order. hashCode is the 31-based polynomial of the field hashes, so equal instances hash alike.
 * toString prints Quad[a=…, b=…, c=…, d=…].
 */
package tv.clear.player;

import helpers.StringBuilderHelper;

import java.util.List;
import java.util.Objects;

public final class Quad extends StringBuilderHelper {
    public final String first;
    public final String second;
    public final String third;
    public final List fourth;

    public Quad(String first, String second, String third, List fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Quad) {
            Quad quad = (Quad) obj;
            if (Objects.equals(this.first, quad.first) && Objects.equals(this.second, quad.second) && Objects.equals(this.third, quad.third) && Objects.equals(this.fourth, quad.fourth)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal to ((h1*31 + h2)*31 + h3)*31 + h4, where h1 to h4 are the hashes of first through
        // fourth and a null field counts as 0.
        return Objects.hashCode(this.fourth) + ((Objects.hashCode(this.third) + ((Objects.hashCode(this.second) + (Objects.hashCode(this.first) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        Object[] values = {this.first, this.second, this.third, this.fourth};
        // The labels a, b, c and d line up by index with values, so the loop below pairs each
        // label with the field in the same position.
        String[] names = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(Quad.class.getSimpleName());
        sb.append("[");
        for (int index = 0; index < names.length; index++) {
            sb.append(names[index]);
            sb.append("=");
            sb.append(values[index]);
            if (index != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
