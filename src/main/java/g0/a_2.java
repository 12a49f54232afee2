/*
 * What an Xtream account check hands on: the stream output format that parseUserInfo picked, with
 * the kind of the value.
 */
package g0;

public final class a_2 {
    public final int L;
    public final String M;

    public a_2(String value, int kind) {
        this.M = value;
        this.L = kind;
    }
}
