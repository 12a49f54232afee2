/*
 * What an Xtream account check hands on: the stream output format that parseUserInfo picked, with
 * the kind of the value.
 */
package g0;

public final class AccountFormat {
    public final int kind;
    public final String outputFormat;

    public AccountFormat(String value, int kind) {
        this.outputFormat = value;
        this.kind = kind;
    }
}
