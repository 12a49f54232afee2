/*
 * Listens to one animation and, when it finishes normally, applies the final bounds to the target
 * and logs the time since startTime under the tag ClearTVPerf.
 */
package tv.clear.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.util.Log;

public final class MotionTimingListener extends AnimatorListenerAdapter {
	public final ViewMorphLayout target;
	public final int startX;
	public final int startY;
	public final int endX;
	public final int endY;
	public final boolean returning;
	public final long startTime;
	public boolean cancelled;

	public MotionTimingListener(ViewMorphLayout target, int startX, int startY, int endX, int endY, boolean returning, long startTime) {
		this.target = target;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.returning = returning;
		this.startTime = startTime;
	}

	@Override
	public final void onAnimationCancel(Animator animator) {
		// Animator calls onAnimationEnd after a cancel too, so this flag keeps a cancelled run
		// from applying bounds or logging; it is never reset.
		this.cancelled = true;
	}

	@Override
	public final void onAnimationEnd(Animator animator) {
		if (!this.cancelled) {
			this.target.applyBounds((float)this.startX, (float)this.startY, this.endX, this.endY);
			// startTime must come from SystemClock.elapsedRealtime for this difference to be a
			// duration.
			long elapsed = SystemClock.elapsedRealtime() - this.startTime;
			Log.d("ClearTVPerf", (this.returning ? "guide_return_motion_ms=" : "fullscreen_motion_ms=") + elapsed);
		}
	}
}
