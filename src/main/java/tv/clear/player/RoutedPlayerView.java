/*
 * A player view that offers each key event to keyRouter first: when it returns true the event
 * counts as handled and the parent dispatch is skipped, otherwise, or with no router set, normal
 * dispatch runs.
 */
package tv.clear.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.function.Predicate;

import androidx.media3.ui.PlayerView;

public final class RoutedPlayerView extends PlayerView {
    public Predicate<KeyEvent> keyRouter;
    public RoutedPlayerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setKeyRouter(Predicate<KeyEvent> keyRouter) { this.keyRouter = keyRouter; }
    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        return keyRouter != null && keyRouter.test(event) || super.dispatchKeyEvent(event);
    }

}
