/*
 * The box that DialogActionTask kind 0 hands to its ApplyListener, holding the value the listener
 * applies.
 */
package app.dispatch;

public final class Holder {
    public Object value;
}
