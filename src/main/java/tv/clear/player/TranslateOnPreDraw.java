/*
 * A one-shot pre-draw listener that makes a view appear to slide from a previous horizontal
 * position into its new layout position. When the next frame is about to draw, it unregisters
 * itself. Then, if the owner's generation still matches the token captured at registration,
 * it offsets the view back to startX and animates the offset away.
 */
package tv.clear.player;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

public final class TranslateOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    public final ViewTreeObserver observer;
    public final PosterCardLayout owner;
    public final float startX;
    public final int expectedToken;
    public final View view;

    public TranslateOnPreDraw(PosterCardLayout owner, ViewTreeObserver observer, int token, View target, float startX) {
        this.owner = owner;
        this.observer = observer;
        expectedToken = token;
        view = target;
        this.startX = startX;
    }

    @Override
    public final boolean onPreDraw() {
        // The observer captured at registration may have been replaced, and removing a listener
        // from a dead observer is not allowed, so removal falls back to the view's current observer.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        // Skip the slide if the owner has been invalidated since this listener was registered.
        if (expectedToken != owner.generation) {
            return true;
        }

        float actualX = view.getLeft();
        // For example, startX 100 and a new left of 40 give a translation of 60, so the view first
        // draws at 100 and then eases to 40.
        view.setTranslationX(startX - actualX);
        view.animate()
                .translationX(0)
                .setDuration(120)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Returning true lets the current frame draw.
        return true;
    }
}
