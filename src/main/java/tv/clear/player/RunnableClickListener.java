/*
 * Click listener that runs a Runnable. kind only records which screen built it; every kind runs
 * the action the same way.
 */
package tv.clear.player;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        action.run();
    }
}
