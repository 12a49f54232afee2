/*
 * The payload a TimedItem carries.
 */
package app.dispatch;

public class b2_2 {
}
