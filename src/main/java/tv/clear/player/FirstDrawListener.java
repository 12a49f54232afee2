/*
 * Logs startup time on the first frame the view tree draws and then posts one follow-up action to
 * the activity's main handler. The activity's guideLaunchPending flag makes this a one-shot even
 * though the listener stays registered.
 */
package tv.clear.player;

import android.os.SystemClock;
import android.util.Log;
import android.view.ViewTreeObserver;

public final class FirstDrawListener implements ViewTreeObserver.OnDrawListener {
    public final MainActivity activity;

    public FirstDrawListener(MainActivity activity) {
        this.activity = activity;
    }

@Override
    public final void onDraw() {
        MainActivity activity = this.activity;
        // Only the first draw is handled.
        if (activity.guideLaunchPending) return;
        // The flag is set before posting, so later draws return early and never post a second
        // action.
        activity.guideLaunchPending = true;
        Log.d("ClearTVPerf", "startup_first_draw_ms=" + (SystemClock.elapsedRealtime() - activity.startTimeMs));
        activity.mainHandler.post(new ActivityActionRunnable(activity, 10));
    }
}
