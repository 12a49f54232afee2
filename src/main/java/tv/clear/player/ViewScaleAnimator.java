/*
 * Moves a ViewMorphLayout's content from its start bounds towards its final bounds on each frame
 * of a 0-to-1 ValueAnimator. The layout size is left alone while the animation runs: the content
 * is scaled from its top-left corner to the interpolated size, and MotionTimingListener applies
 * the real final size when the run ends.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.view.View;

public final class ViewScaleAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final ViewMorphLayout owner;
    public final float startLeft;
    public final int endLeft;
    public final float startTop;
    public final int endTop;
    public final int startWidth;
    public final int endWidth;
    public final int startHeight;
    public final int endHeight;

    public ViewScaleAnimator(ViewMorphLayout owner, float startLeft, int endLeft, float startTop, int endTop,
            int startWidth, int endWidth, int startHeight, int endHeight) {
        this.owner = owner;
        this.startLeft = startLeft;
        this.endLeft = endLeft;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float f = (Float) animation.getAnimatedValue();
        View content = owner.content;
        float width = startWidth + (endWidth - startWidth) * f;
        float height = startHeight + (endHeight - startHeight) * f;
        content.setPivotX(0f);
        content.setPivotY(0f);
        content.setX(startLeft + (endLeft - startLeft) * f);
        content.setY(startTop + (endTop - startTop) * f);
        // A content view not yet laid out keeps its scale, so nothing divides by zero.
        if (content.getWidth() > 0 && content.getHeight() > 0) {
            content.setScaleX(width / content.getWidth());
            content.setScaleY(height / content.getHeight());
        }
    }
}
