/*
 * Callback that receives a new integer index; no range is fixed here.
 */
package tv.clear.player;

public interface IndexListener
{
    void onIndexChanged(int newIndex);
}
