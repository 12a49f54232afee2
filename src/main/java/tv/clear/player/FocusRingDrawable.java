/*
 * Background drawable that paints a translucent rounded fill while the view is focused or pressed,
 * and a rounded outline while selected is set. Both can show at once. All sizes scale with the
 * density passed in, so a 12-unit corner becomes 24 pixels at density 2.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class FocusRingDrawable extends Drawable
{
   public boolean focused;
   public final Paint paint;
   public final float scale;
   public boolean selected;
   private int alpha = 255;

   public FocusRingDrawable(float density)
   {
      super();
      // Flag 1 is Paint.ANTI_ALIAS_FLAG, which keeps the rounded corners smooth.
      paint = new Paint(1);
      scale = density;
      paint.setColor(-7746401);
   }

   @Override
   public final void draw(Canvas canvas)
   {
      Rect bounds = getBounds();
      boolean isFocused = focused;
      float f = scale;
      Paint paint = this.paint;
      if(isFocused)
      {
         paint.setStyle(Paint.Style.FILL);
         paint.setColor(864668831);
         paint.setAlpha((864668831 >>> 24) * alpha / 255);
         canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 12.0f * f, f * 12.0f, paint);
      }
      if(selected)
      {
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(1.5f * f);
         paint.setColor(-1217934);
         paint.setAlpha((-1217934 >>> 24) * alpha / 255);
         // The outline is inset by one scale unit and its stroke is 1.5 units wide. Half the
         // stroke (0.75 units) therefore stays inside the bounds.
         canvas.drawRoundRect(bounds.left + f, bounds.top + f, bounds.right - f, bounds.bottom - f, 12.0f * f, f * 12.0f, paint);
         paint.setStyle(Paint.Style.FILL);
      }
   }

   @Override
   public final int getOpacity()
   {
      // -3 is PixelFormat.TRANSLUCENT.
      return -3;
   }

   @Override
   public final boolean isStateful()
   {
      return true;
   }

   @Override
   public final boolean onStateChange(int[] stateSet)
   {
      boolean active = false;
      for(int state : stateSet)
      {
         if(state == android.R.attr.state_focused || state == android.R.attr.state_pressed)
         {
            active = true;
         }
      }
      // Returning false when nothing changed avoids an extra redraw. selected is never derived
      // from the state set here.
      if(active == this.focused)
      {
         return false;
      }
      this.focused = active;
      invalidateSelf();
      return true;
   }

   @Override
   public final void setAlpha(int alpha)
   {
      this.alpha = alpha;
      invalidateSelf();
   }

   @Override
   public final void setColorFilter(ColorFilter colorFilter)
   {
      paint.setColorFilter(colorFilter);
      invalidateSelf();
   }
}
