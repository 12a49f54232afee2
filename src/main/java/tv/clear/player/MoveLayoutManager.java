/*
 * Vertical LinearLayoutManager that decides how focus changes scroll the list and can restore a
 * saved position. requestChildRectangleOnScreen moves focused ChannelRowView children in small
 * animated steps and blocks all scrolling while scrollLocked is set. saveAnchor stores anchor
 * values that the next scrollToAnchor uses once and then clears.
 */
package tv.clear.player;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class MoveLayoutManager extends LinearLayoutManager {

    public int anchorPosition = -1;

    public boolean scrollLocked;

    public int lastVisiblePos;

    public int focusOffset;

    public MoveLayoutManager() {
        super(null, 1, false);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView recyclerView, View view, Rect rect, boolean z, boolean z2) {
        // With scrollLocked set, no child can scroll the list. Other child types take the default
        // path with the immediate flag forced on, and rows do so unchanged when z is set or the
        // list lacks focus.
        if (!scrollLocked) if (!(view instanceof ChannelRowView)) return super.requestChildRectangleOnScreen(recyclerView, view, rect, true, z2);
            else if (z || !recyclerView.hasFocus()) return super.requestChildRectangleOnScreen(recyclerView, view, rect, z, z2);
                else {
                    final int a = view.getTop() + rect.top;
                    final int scrollY = a - view.getScrollY();
                    final int paddingTop = recyclerView.getPaddingTop();
                    final int height = recyclerView.getHeight();
                    final int paddingBottom = recyclerView.getPaddingBottom();
                    final int height2 = rect.height() + scrollY;
                    // the delta to bring the top edge into view
                    int dy = scrollY - paddingTop;
                    // same for the bottom edge
                    final int bottomDelta = height2 - (height - paddingBottom);
                    // dy keeps the negative top delta when the top edge is cut off, otherwise it
                    // is the bottom overflow or 0, e.g. top 40, rect height 100, paddingTop 10,
                    // height 120 and paddingBottom 10 give 30.
                    if (dy >= 0) dy = Math.max(0, bottomDelta);
                    // Moves larger than the child's height, or made while the list is already
                    // scrolling, fall back to the default with immediate set; a dy of 0 returns
                    // false.
                    if (dy != 0) if (Math.abs(dy) > view.getHeight() || recyclerView.getScrollState() != 0) return super.requestChildRectangleOnScreen(recyclerView, view, rect, true, z2);
                        else {
                            recyclerView.smoothScrollBy(0, dy, new DecelerateInterpolator(), 95);
                            return true;
                        }
                }
        return false
        ;
    }

    /**
     * Records findFirstVisibleItemPosition as anchorPosition, findLastCompletelyVisibleItemPosition
     * as lastVisiblePos, and the anchor view's top minus the top padding as focusOffset; missing
     * views give -1 and 0.
     */
    public final void saveAnchor(RecyclerView recyclerView) {
        anchorPosition = findFirstVisibleItemPosition();
        lastVisiblePos = findLastCompletelyVisibleItemPosition();
        View f = findViewByPosition(anchorPosition);
        focusOffset = f == null ? 0 : getDecoratedTop(f) - recyclerView.getPaddingTop();
    }

    public final void scrollToAnchor(RecyclerView recyclerView, int position) {
        // Without a saved anchor, the values are recomputed as in saveAnchor, and a lastVisiblePos
        // below the anchor is replaced by findLastVisibleItemPosition.
        int anchorPos = anchorPosition < 0 ? findFirstVisibleItemPosition() : anchorPosition;
        int lastVisiblePos;
        if (anchorPosition >= 0)
            lastVisiblePos = this.lastVisiblePos;
         else {
            lastVisiblePos = findLastCompletelyVisibleItemPosition();
        }
        if (lastVisiblePos < anchorPos)
            lastVisiblePos = findLastVisibleItemPosition();
        View view = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
        int height_delta = view == null ? 1 : view.getHeight();
        // scrollToPositionWithOffset gets offset 0 for a position above the anchor, and for a
        // position past lastVisiblePos the list height minus both paddings and the first child's
        // height, floored at 0, e.g. 600 - 20 - 20 - 80 = 480; otherwise the saved anchor is
        // reused with focusOffset.
        if (anchorPos < 0 || position < anchorPos)
            scrollToPositionWithOffset(position, 0);
         else if (position > lastVisiblePos)
            scrollToPositionWithOffset(position, Math.max(0, recyclerView.getHeight() - recyclerView.getPaddingBottom() - recyclerView.getPaddingTop() - height_delta));
        else
            if (anchorPosition >= 0)
                scrollToPositionWithOffset(anchorPosition, focusOffset);

        // The anchor is cleared so each save serves one restore only.
        anchorPosition = -1;
        recyclerView.postOnAnimation(new FocusRetryRunnable(this, recyclerView, 0, position, 0));
    }

}
