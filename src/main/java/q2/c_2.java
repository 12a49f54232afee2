/*
 * Position helper for the one-based codes that the licence status and Pro feature numbers use.
 */
package q2;

public final class c_2 {

    /**
     * Zero-based position of a one-based code: status 2 gives 1 and status 1 gives 0, so callers
     * switch on the position rather than on the code.
     */
    public static int a(int code) {
        return code - 1;
    }
}
