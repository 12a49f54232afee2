/*
 * Draws a faint ring with a rotating 115-degree arc, and runs the animation only while the view is
 * attached and visible.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Spinning arc shown while a channel is loading. */
public final class LoadingSpinnerView extends View {
	public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF ringBounds = new RectF();
	public float sweepAngle;
	public ValueAnimator animator;

	public LoadingSpinnerView(final Context context) {
		super(context);
		setFocusable(false);
		setContentDescription("Loading channel");
		setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
	}

	/**
	 * Calling it again with the same value does nothing, so the lifecycle hooks below can call it
	 * freely.
	 */
	public void setSpinning(final boolean spinning) {
		if (spinning && animator == null) {
			animator = ValueAnimator.ofFloat(0f, 360f);
			// One full turn every 950 ms at constant speed, repeating until cancelled.
			animator.setDuration(950);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new AnimationUpdateListener(this, 1));
			animator.start();
		} else if (!spinning && animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setSpinning(isShown());
	}

	@Override public void onDetachedFromWindow() {
		// Stopped before super runs, so no animator keeps running after the view leaves the
		// window.
		setSpinning(false);
		super.onDetachedFromWindow();
	}

	@Override public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is 7.5% of the width, at least 2 px. Example: a 40 px view gets a 3 px stroke
		// and a 2.5 px inset.
		final var stroke = Math.max(2f, getWidth() * 0.075f);
		// Half the stroke plus 1 px keeps the round-capped stroke inside the view bounds.
		final var inset = stroke / 2f + 1f;
		ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(stroke);
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
		ringPaint.setColor(0x6642565F);
		canvas.drawOval(ringBounds, ringPaint);
		ringPaint.setColor(0xff89cc9f);
		// sweepAngle is the arc's start angle; the arc itself is always 115 degrees long.
		canvas.drawArc(ringBounds, sweepAngle, 115f, false, ringPaint);
	}

	@Override public void onVisibilityAggregated(final boolean isVisible) {
		super.onVisibilityAggregated(isVisible);
		// Needs both visibility and attachment, so a hidden but attached spinner uses no animator.
		setSpinning(isVisible && isAttachedToWindow());
	}
}
