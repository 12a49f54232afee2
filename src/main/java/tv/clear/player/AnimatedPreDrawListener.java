/*
 * Before each draw pass, moves the ViewMorphLayout toward its target unless an animation is
 * already running, so a running one is never restarted. Returning true always lets the frame draw.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;

public final class AnimatedPreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
   public final ViewMorphLayout owner;

   public AnimatedPreDrawListener(ViewMorphLayout viewMorphLayout)
   {
      owner = viewMorphLayout;
   }

   @Override
   public final boolean onPreDraw()
   {
      ViewMorphLayout morphLayout = owner;
      ValueAnimator valueAnimator = morphLayout.animator;
      if(valueAnimator == null || !valueAnimator.isRunning())
      {
         morphLayout.animateToTarget(false);
      }
      return true;
   }
}
