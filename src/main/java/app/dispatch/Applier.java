/*
 * A player change applied on behalf of a request.
 */
package app.dispatch;

public interface Applier {
    void apply(Request request);
}
