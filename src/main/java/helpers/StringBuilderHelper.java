/*
 * Base of the app's value classes (each overrides equals, hashCode and toString) and the string
 * joins that their callers use, with the licence status checks the activation dialog uses.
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

    /**
     * Whether a licence status counts as activated (2 or 3, as a8.b_2.a); ActivationDialog shows
     * the activated panel only for these.
     */
    public static boolean isActivated(int status) {
        return a8.b_2.a(status);
    }

    /**
     * Whether the status read after a deactivation attempt still shows an activated device; any
     * other status means the Pro state changed and the dialog's onDone must run.
     */
    public static boolean isSuccessCode(int status) {
        return a8.b_2.a(status);
    }
}
