/*
 * A set of option flags, given as one int; ScopedResources keeps one as its default.
 */
package construct;

public final class Options {
    public final int flags;

    public Options(int flags) { this.flags = flags; }
}
