/*
 * Finishes a guide overlay animation for MainActivity. Cancelling only sets a flag. When the
 * animation ends, the listener acts only if its animator is still the activity's current one: it
 * clears that reference and applies the target progress unless the animation was cancelled.
 */
package tv.clear.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public final class AnimationEndListener extends AnimatorListenerAdapter {
   public final float targetValue;
   public final MainActivity activity;
   public final ValueAnimator animator;
   public boolean cancelled;

   public AnimationEndListener(MainActivity mainActivity, ValueAnimator animator, float targetValue) {
      this.activity = mainActivity;
      this.animator = animator;
      this.targetValue = targetValue;
   }

   @Override
   public final void onAnimationCancel(Animator animator) {
      this.cancelled = true;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      // A newer animator may have replaced this one, and then its reference and progress must stay
      // untouched.
      if (this.activity.overlayAnimator == this.animator) {
         this.activity.overlayAnimator = null;
         if (!this.cancelled) {
            this.activity.setGuideProgress(this.targetValue);
         }
      }

   }
}
