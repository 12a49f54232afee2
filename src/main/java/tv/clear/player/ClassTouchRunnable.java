/*
 * A Runnable holding a mode chosen at construction; run switches on the mode, and no branch has
 * any effect, so executing it costs only the scheduling.
 */
package tv.clear.player;

public final class ClassTouchRunnable implements Runnable
{
    public final int mode;

    public ClassTouchRunnable(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final void run()
    {
        // None of the modes does any work.
        switch (mode)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                break;
            }
            default:
            {
            }
        }
    }
}
