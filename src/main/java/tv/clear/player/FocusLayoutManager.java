/*
 * A linear layout manager whose focus-driven scrolls always happen immediately.
 */
package tv.clear.player;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class FocusLayoutManager extends LinearLayoutManager {
    public FocusLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    @Override public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focused) {
        // Forces immediate to true, so bringing a focused child on screen jumps there instead of
        // animating.
        return super.requestChildRectangleOnScreen(parent, child, rect, true, focused);
    }
}
