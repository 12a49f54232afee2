/*
 * The sports feed client marker that the fixtures loader keeps beside its cache directory; kind
 * is the value its constructor was given.
 */
package tv.clear.player;

public final class SportsApi {
    public final int kind;

    public SportsApi(int kind) {
        this.kind = kind;
    }
}
