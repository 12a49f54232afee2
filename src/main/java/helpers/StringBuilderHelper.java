/*
 * Base of the app's value classes (each overrides equals, hashCode and toString) and the string
 * joins that their callers use.
 */
package helpers;

public abstract class StringBuilderHelper {

    public static StringBuilder concat(String first, String middle, String last) {
        return new StringBuilder(first).append(middle).append(last);
    }

    public static String concat(String prefix, int value) {
        return prefix + value;
    }

    public static String appendAndBuild(StringBuilder builder, String middle, String last) {
        return builder.append(middle).append(last).toString();
    }

    public static String appendAll(StringBuilder builder, String middle, String last) {
        return builder.append(middle).append(last).toString();
    }

    public static String appendCount(StringBuilder builder, long count, String last) {
        return builder.append(count).append(last).toString();
    }

    public static String buildText(StringBuilder builder, String middle, String last) {
        return builder.append(middle).append(last).toString();
    }
}
