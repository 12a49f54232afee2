/*
 * String joins that the recording and catch-up paths call.
 */
package a8;

public final class b_2 {

    public static String h(String first, String second) {
        return first + second;
    }

    public static String k(StringBuilder builder, String middle, String last) {
        return builder.append(middle).append(last).toString();
    }
}
