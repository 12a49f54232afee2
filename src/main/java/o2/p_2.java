/*
 * The platform session behind a legacy stub; a tells whether it is active.
 */
package o2;

public class p_2 {
    public Compat a;

    public interface Compat {
        boolean isActive();
    }
}
