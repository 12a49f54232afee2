/*
 * A session command a request is checked against instead of a plain command code.
 */
package app.dispatch;

public class Filter {
}
