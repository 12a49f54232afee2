/*
 * Callback that receives a string and a flag when the user confirms.
 */
package tv.clear.player;

public interface ConfirmListener {
    void onConfirm(String arg1, boolean arg2);
}
