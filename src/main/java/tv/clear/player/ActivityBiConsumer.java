/*
 * Adapts two-argument callbacks to MainActivity, and mode decides how payload and the two
 * arguments are cast. Mode 0 starts a background job for a Playlist unless the activity is busy;
 * any other mode passes a playlist id and a number list to runPlaylistUpdate. Wrong argument types
 * end in a ClassCastException.
 */
package tv.clear.player;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ActivityBiConsumer implements BiConsumer
{
    public final MainActivity activity;
    public final Object payload;
    public final int mode;

    public ActivityBiConsumer(MainActivity activity, Object payload, int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void accept(Object object1, Object object2)
    {
        Object payload = this.payload;
        switch (mode)
        {
            case 0:
            {
                Playlist p = ( Playlist) payload;
                Integer n = ( Integer) object1;
                Consumer callback = ( Consumer) object2;
                TaskRunnable2 op = new TaskRunnable2(activity, p, n, 0xc);

                String playlistId = p.playlistId;

                // While busy is set, the callback gets false at once and no job is queued.
                // Otherwise busy is raised before the job goes to backgroundExecutor, so requests
                // that arrive in the meantime are refused.
                if (activity.busy)
                    callback.accept(Boolean.FALSE);
                else
                {
                    activity.busy = true;
                    activity.backgroundExecutor.execute(new TaskRunnable( activity, op, playlistId, callback, 0x3));
                }
                break;
            }
            default:
            {
                String playlistId = ( String) payload;
                List< Integer> numbers = ( List< Integer>) object1;
                Consumer  callback = ( Consumer  ) object2;
                activity.runPlaylistUpdate(playlistId, numbers, callback);
            }
        }
    }
}
