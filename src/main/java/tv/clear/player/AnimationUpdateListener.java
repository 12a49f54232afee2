/*
 * Forwards each ValueAnimator frame's Float value to a target chosen by kind. Kind 0 sets
 * ChannelRowView.pulseAlpha and kind 1 sets LoadingSpinnerView.sweepAngle, each followed by
 * invalidate(). Any other kind passes the value to MainActivity.applyOverlayProgress.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.view.KeyEvent;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public AnimationUpdateListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int kind = this.kind;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0: {
                ChannelRowView view = (ChannelRowView) target;
                // The animator must produce Float values; any other type throws ClassCastException
                // here.
                view.pulseAlpha = (Float) animation.getAnimatedValue();
                view.invalidate();
                return;
            }
            case 1: {
                LoadingSpinnerView view = (LoadingSpinnerView) target;
                view.sweepAngle = (Float) animation.getAnimatedValue();
                view.invalidate();
                return;
            }
            default:
                MainActivity activity = (MainActivity) target;
                activity.applyOverlayProgress((Float) animation.getAnimatedValue());
        }
    }
}
