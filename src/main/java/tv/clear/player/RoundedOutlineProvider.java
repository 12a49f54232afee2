/*
 * Gives a view a rounded-rectangle outline from the card layout's tempRect with a 20 dp corner
 * radius; while that rect is empty, the outline is left unset.
 */
package tv.clear.player;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final RoundedCardLayout shape;

    public RoundedOutlineProvider(RoundedCardLayout shape) {
        this.shape = shape;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        RoundedCardLayout self = shape;
        if (!self.tempRect.isEmpty()) {
            outline.setRoundRect(self.tempRect, self.dp(20));
        }
    }
}
