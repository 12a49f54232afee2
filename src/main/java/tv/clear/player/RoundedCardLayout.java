/*
 * Vertical LinearLayout that draws its own rounded gradient card behind its children, with a
 * stroke and an elevation shadow. After each layout it fits the card to the vertical span of the
 * visible children plus a margin, then refreshes the outline and redraws so the shadow follows the
 * card.
 */
package tv.clear.player;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public final class RoundedCardLayout extends LinearLayout {

    public final GradientDrawable background;
    public final Rect tempRect = new Rect();
    public final float density;

    {
        // An instance initializer runs before the constructor body, so density is already set when
        // dp is called in the constructor.
        Resources resources = getResources();
        density = resources.getDisplayMetrics().density;
    }

    public RoundedCardLayout(MainActivity activity) {
        super(activity);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // A LinearLayout without a background skips onDraw by default; this makes the card drawing
        // in onDraw run.
        setWillNotDraw(false);

        background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xff19252c, 0xff101d26});
        background.setCornerRadius(dp(20));
        // Math.max keeps the stroke at least 1 px even when dp(1) rounds down to 0.
        background.setStroke(Math.max(1, dp(1)), 0x70576d79);
        setElevation(dp(5));
        setOutlineProvider(new RoundedOutlineProvider(this));
    }

    public final int dp(int value) {
        return Math.round(value * density);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        background.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The span starts inverted and is narrowed by the visible children. With none, it stays
        // inverted: at density 2 and height 200, top becomes max(16, 172) = 172 and bottom becomes
        // min(184, 28) = 28.
        int startY = getHeight();
        int endY = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            if (child.getTop() < startY) {
                startY = child.getTop();
            }
            if (child.getBottom() > endY) {
                endY = child.getBottom();
            }
        }

        int sideInset = dp(7);
        // Example at density 2 with children spanning 40 to 160 in a 200 px view: top = max(16, 40
        // - 28) = 16 and bottom = min(184, 160 + 28) = 184, so the card is padded 14dp but kept at
        // least 8dp inside the edges.
        int panelTop = Math.max(dp(8), startY - dp(14));
        int panelRight = getWidth() - dp(7);
        int panelBottom = Math.min(getHeight() - dp(8), endY + dp(14));
        tempRect.set(sideInset, panelTop, panelRight, panelBottom);
        background.setBounds(tempRect);
        invalidateOutline();
        invalidate();
    }
}
