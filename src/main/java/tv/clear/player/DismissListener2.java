/*
 * Runs a callback when a sports guide dialog is dismissed, unless the action was already handled
 * or the owner has been disposed. handled is a one-element array shared with the code that created
 * this listener, so setting handled[0] elsewhere suppresses the callback. Every mode applies the
 * same check.
 */
package tv.clear.player;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int mode;
    public final SportsGuideDialog owner;
    public final boolean[] handled;
    public final Runnable callback;

    public DismissListener2(SportsGuideDialog owner, boolean[] handled, Runnable callback, int mode) { this.mode = mode;
        this.owner = owner;
        this.handled = handled;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
        case 0: {
            SportsGuideDialog owner = this.owner;
            boolean[] handled = this.handled;
            Runnable callback = this.callback;
            if (!handled[0] && !owner.disposed)
                callback.run();
            return;
        }
        default: {
            SportsGuideDialog owner = this.owner;
            boolean[] handled = this.handled;
            Runnable callback = this.callback;
            if (!handled[0] && !owner.disposed)
                callback.run();
            return;
        }
        }
    }
}
