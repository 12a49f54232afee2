/*
 * Gives FixturesCache's bounds checks the parent's and a child's start and end along one axis of
 * a LayoutManager: kind 0 is horizontal (left and right), any other kind vertical (top and
 * bottom). A child's bounds are its decorated bounds widened by its margins.
 */
package app.sports;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class BoundsCallback {
    public int kind;
    public RecyclerView.LayoutManager host;

    public int parentStart() {
        return kind == 0 ? host.getPaddingLeft() : host.getPaddingTop();
    }

    public int parentEnd() {
        return kind == 0 ? host.getWidth() - host.getPaddingRight() : host.getHeight() - host.getPaddingBottom();
    }

    public int childStart(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return kind == 0 ? host.getDecoratedLeft(view) - params.leftMargin : host.getDecoratedTop(view) - params.topMargin;
    }

    public int childEnd(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return kind == 0 ? host.getDecoratedRight(view) + params.rightMargin : host.getDecoratedBottom(view) + params.bottomMargin;
    }
}
