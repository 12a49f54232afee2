/*
 * Horizontal bar that lets LinearLayout lay out its children and then repositions them, but only
 * when there are exactly eight. Widths including margins are summed separately for the first five
 * and the last three. The last three are placed flush against the right padding, and the first
 * five form a run centred near 36% of the width.
 */
package tv.clear.player;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class ControlBarLayout extends LinearLayout {
    public ControlBarLayout(Context context) {
        super(context);
    }

    // With exactly eight children, the first five are grouped near the centre
    // and the last three are aligned against the right edge.
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() != 8) {
            return;
        }
        int left = 0;
        int right = 0;
        for (int ci = 0; ci < 8; ci++) {
            View child = getChildAt(ci);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.getMarginStart() + lp.getMarginEnd();
            if (ci < 5) {
                left += w;
            } else {
                right += w;
            }
        }
        int usedWidth = getWidth();
        // Start of the right group, never below 0; for example, width 1000, right padding 20 and a
        // right group 300 wide give 680.
        int rightX = Math.max(0, (usedWidth - getPaddingRight()) - right);
        int centerStart = Math.round(getWidth() * 0.36f);
        // The left group is centred on 36% of the width but pulled left so it ends at least 20dp
        // before rightX, and it never starts inside the left padding. With a left group 400 wide,
        // 360 - 200 gives 160 and 680 - 20 - 400 at density 1 gives 260, so it starts at 160.
        int startX = Math.max(getPaddingLeft(), Math.min((rightX - Math.round(20.0f * getResources().getDisplayMetrics().density)) - left, centerStart - (left / 2)));
        int cursor = startX;
        for (int ci2 = 0; ci2 < 8; ci2++) {
            View child2 = getChildAt(ci2);
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) child2.getLayoutParams();
            // Child 5 jumps to rightX; children 6 and 7 follow on from the running cursor.
            int x = ci2 == 5 ? rightX : cursor;
            int cursor2 = x + lp2.getMarginStart();
            // Children are centred vertically, the first five are lifted by 8dp, and y never goes
            // below 0.
            int y = Math.max(0, ((getHeight() - child2.getMeasuredHeight()) / 2) - (ci2 < 5 ? Math.round(8.0f * getResources().getDisplayMetrics().density) : 0));
            child2.layout(cursor2, y, cursor2 + child2.getMeasuredWidth(), child2.getMeasuredHeight() + y);
            cursor = cursor2 + child2.getMeasuredWidth() + lp2.getMarginEnd();
        }
    }
}
