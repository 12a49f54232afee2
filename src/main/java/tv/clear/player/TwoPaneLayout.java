/*
 * Lays out exactly two children in one of two arrangements chosen by mode. Mode 0 stacks a short
 * header above the content. Any other mode puts an optional fixed-width side pane to the left of
 * the content. onMeasure sizes both children exactly through ChannelGuideDialog.measureExactly,
 * and onLayout then places them from those measured sizes, so layout relies on measure having run
 * first. The fixed sizes come from controls.dp.
 */
package tv.clear.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class TwoPaneLayout extends ViewGroup
{
   public final ChannelGuideDialog controls;
   public final int mode;

   public TwoPaneLayout(ChannelGuideDialog channelGuideDialog, Context context, int mode)
   {
      super(context);
      this.mode = mode;
      controls = channelGuideDialog;
   }

   @Override
   public final LayoutParams generateDefaultLayoutParams()
   {
      // Both branches give MATCH_PARENT (-1) in each direction, so mode makes no difference here.
      switch(mode)
      {
         case 0:
            return new ViewGroup.LayoutParams(-1, -1);
      }
      return new ViewGroup.LayoutParams(-1, -1);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom)
   {
      switch(mode)
      {
         case 0:
            // Header on top, content below it
            int measuredHeight = getChildAt(0).getMeasuredHeight();
            getChildAt(0).layout(0, 0, right - left, measuredHeight);
            getChildAt(1).layout(0, measuredHeight, right - left, bottom - top);
            return;
         default:
            // Optional side pane on the left, content filling the rest
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingBottom = (bottom - top) - getPaddingBottom();
            View childAt = getChildAt(0);
            // Visibility 8 is View.GONE. A gone side pane takes no room, and the content then
            // starts at the left padding.
            if(childAt.getVisibility() != 8)
            {
               childAt.layout(paddingLeft, paddingTop, childAt.getMeasuredWidth() + paddingLeft, paddingBottom);
               paddingLeft += childAt.getMeasuredWidth();
            }
            getChildAt(1).layout(paddingLeft, paddingTop, (right - left) - getPaddingRight(), paddingBottom);
            return;
      }
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      switch(mode)
      {
         case 0:
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // The header height is capped by the available height. With height 20 and
            // controls.dp(32) returning 64, the header gets 20 and the content 0.
            int min = Math.min(height, controls.dp(32));
            ChannelGuideDialog.measureExactly(getChildAt(0), width, min);
            ChannelGuideDialog.measureExactly(getChildAt(1), width, height - min);
            setMeasuredDimension(width, height);
            return;
         default:
            int fullWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int fullHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int innerWidth = Math.max(0, (fullWidth - getPaddingLeft()) - getPaddingRight());
            int innerHeight = Math.max(0, (fullHeight - getPaddingTop()) - getPaddingBottom());
            // With innerWidth 300 and controls.dp(174) returning 348, the side pane gets all 300
            // and the content 0. A gone pane leaves the full inner width to the content.
            int sideWidth = getChildAt(0).getVisibility() == 8 ? 0 : Math.min(innerWidth, controls.dp(174));
            // A zero width skips measuring the side pane. That happens when it is gone or when
            // padding leaves no inner width.
            if(sideWidth > 0)
               ChannelGuideDialog.measureExactly(getChildAt(0), sideWidth, innerHeight);
            ChannelGuideDialog.measureExactly(getChildAt(1), innerWidth - sideWidth, innerHeight);
            setMeasuredDimension(fullWidth, fullHeight);
            return;
      }
   }
}
