/*
 * A remote user of the platform session; a.b is its process id.
 */
package o2;

public class w_2 {
    public Info a;

    public static class Info {
        public int b;
    }
}
