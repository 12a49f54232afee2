/*
 * Holds a TextView together with a RecyclerView as one value, with equality, hashing and the
 * string form all taken from the two view references.
 */
package tv.clear.player;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public final class ViewPair extends helpers.StringBuilderHelper {

    public final TextView textView;
    public final RecyclerView recyclerView;

    public ViewPair(TextView textView, RecyclerView recyclerView) {
        this.textView = textView;
        this.recyclerView = recyclerView;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;

        // A null argument fails instanceof, so equals(null) is always false.
        if (other instanceof ViewPair) {
            ViewPair matchedOther = (ViewPair) other;
            result = Objects.equals(textView, matchedOther.textView)
                    && Objects.equals(recyclerView, matchedOther.recyclerView);
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Objects.hashCode maps a null field to 0, so a pair of two nulls hashes to 0 and matches
        // any other pair that is equal under equals.
        return 31 * Objects.hashCode(textView) + Objects.hashCode(recyclerView);
    }

    @Override
    public final String toString() {
        Object[] values = {textView, recyclerView};
        // The two labels line up by index with values, giving text such as "ViewPair[a=<textView>,
        // b=<recyclerView>]".
        String[] names = "a;b".isEmpty() ? new String[0] : "a;b".split(";");
        StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName()).append("[");

        for (int i = 0; i < names.length; i++) {
            result.append(names[i])
                    .append("=")
                    .append(values[i]);
            if (i != names.length - 1) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }
}
