/*
 * The value EntitlementVerifier's no-argument constructor keeps as its delegate: a kind number and
 * nothing else.
 */
package support;

public final class Marker {
    public final int kind;

    public Marker(int kind) { this.kind = kind; }
}
