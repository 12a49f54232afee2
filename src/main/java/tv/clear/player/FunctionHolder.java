/*
 * Holds the function that FixturesCache.apply forwards its request to.
 */
package tv.clear.player;

public final class FunctionHolder {
    public Object function;
}
