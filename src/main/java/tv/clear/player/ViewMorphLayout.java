/*
 * Moves a single child between the on-screen bounds of a source view and this layout's full area.
 * setExpanded records the mode and calls animateToTarget. animateToTarget converts window
 * locations into this layout's coordinates and ignores a target equal to the cached last bounds.
 * It then either snaps with applyBounds or runs a ValueAnimator whose listeners receive both start
 * and end bounds. A pre-draw listener is registered at construction, and generation is bumped on
 * every mode change and on detach.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

public final class ViewMorphLayout extends FrameLayout {
    public final View source;
    public final View content;
    public final int[] sourceLocation = new int[2];
    public final int[] targetLocation = new int[2];
    public final AnimatedPreDrawListener preDrawListener;
    public ValueAnimator animator;
    /**
     * Together with the zero lastWidth, this means no bounds have been applied yet.
     */
    public int lastLeft = -1;
    public int lastTop;
    public int lastWidth;
    public int lastHeight;
    public int generation;
    public boolean expanded;

    public ViewMorphLayout(MainActivity context, FrameLayout content, View source) {
        super(context);
        preDrawListener = new AnimatedPreDrawListener(this);
        this.content = content;
        this.source = source;
        setClipChildren(true);
        setFocusable(false);
        // The content starts as a 1×1 placeholder, which animateToTarget treats as "not yet
        // sized".
        addView(content, new FrameLayout.LayoutParams(1, 1));
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Clears any leftover scale so the content shows at its real size. setLayoutParams, and the
     * layout pass it triggers, is only requested when the size actually changes.
     */
    public final void applyBounds(float x, float y, int width, int height) {
        content.setScaleX(1f);
        content.setScaleY(1f);
        content.setX(x);
        content.setY(y);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            content.setLayoutParams(params);
        }
    }

    public final void setExpanded(boolean nextExpanded, boolean animate) {
        generation++;
        expanded = nextExpanded;
        animateToTarget(animate);
    }

    public final void animateToTarget(boolean animate) {
        // Before the first layout there is nothing to measure against. The cache stays untouched,
        // so a later call still runs.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        source.getLocationInWindow(sourceLocation);
        getLocationInWindow(targetLocation);

        // Expanded fills this layout; otherwise the content tracks the source view's bounds.
        int left = expanded ? 0 : sourceLocation[0] - targetLocation[0];
        // For example, a source at window (300, 200) inside this layout at (100, 50) gives left
        // 200 and top 150.
        int top = expanded ? 0 : sourceLocation[1] - targetLocation[1];
        int width = expanded ? getWidth() : source.getWidth();
        int height = expanded ? getHeight() : source.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // A repeated target returns early, so an animation already heading there is not restarted.
        if (left == lastLeft && top == lastTop && width == lastWidth && height == lastHeight) {
            return;
        }
        lastLeft = left;
        lastTop = top;
        lastWidth = width;
        lastHeight = height;

        if (animator != null) {
            // Cancelling first keeps two animators from writing the same properties. The new run
            // starts from wherever the content currently is.
            animator.cancel();
            animator = null;
        }
        // Snap instead of animating when asked to, or when the content is still the 1-pixel
        // placeholder with nothing meaningful to animate from.
        if (!animate || content.getWidth() <= 1) {
            applyBounds(left, top, width, height);
            return;
        }

        final float startLeft = content.getX();
        final float startTop = content.getY();
        // The visual size is the layout size times the scale, so 400 px at scale 0.5 starts from
        // 200.
        final int startWidth = Math.round(content.getWidth() * content.getScaleX());
        final int startHeight = Math.round(content.getHeight() * content.getScaleY());
        final int finalLeft = left;
        final int finalTop = top;
        final int finalWidth = width;
        final int finalHeight = height;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);
        animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0.2f, 1f));
        animator.addUpdateListener(new ViewScaleAnimator(this, startLeft, finalLeft, startTop, finalTop,
                startWidth, finalWidth, startHeight, finalHeight));
        final long startedMs = SystemClock.elapsedRealtime();
        // Returning means moving back to the source view's bounds.
        final boolean returning = !expanded;
        animator.addListener(new MotionTimingListener(this, finalLeft, finalTop, finalWidth, finalHeight,
                returning, startedMs));
        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        generation++;
        if (animator != null) {
            // The field is not cleared here, so a later animateToTarget cancels the same animator
            // again before replacing it.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
