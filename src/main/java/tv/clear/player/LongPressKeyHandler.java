/*
 * Turns centre and enter key events into clicks and long clicks. The first key-down starts a
 * delayed task set to the system long-press timeout. A repeat key-down that reports a long press
 * fires performLongClick once. Key-up performs a click only when this handler saw the press and no
 * long click was fired. Other keys cancel any pending press and are passed on. Detaching the view
 * cancels the posted task.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Turns centre and enter key presses into clicks and long clicks on a view.
 */
public final class LongPressKeyHandler implements View.OnKeyListener, View.OnAttachStateChangeListener {
  public final TextView view;

  public LongPressKeyHandler(TextView view) {
    this.view = view;
    view.addOnAttachStateChangeListener(this);
  }

  public boolean pressed;
  public boolean longPressFired;
  public final DispatchRunnable longPressTask = new DispatchRunnable(1, this);

  /**
   * This removes the posted task and resets both flags, so the next press starts clean.
   */
  public final void cancelLongPress() {
    view.removeCallbacks(this.longPressTask);
    pressed = false;
    longPressFired = false;
  }

  @Override
  public final void onViewAttachedToWindow(View attached) {
  }

  @Override
  public final void onViewDetachedFromWindow(View detached) {
    cancelLongPress();
  }

  @Override
  public final boolean onKey(View target, int keyCode, KeyEvent event) {
    boolean clickAllowed = true;
    // For any other key, a key-down cancels the pending press, and false lets other listeners
    // handle the event.
    if (keyCode != 23 && keyCode != 66) {
      if (event.getAction() == 0) {
        cancelLongPress();
      }

      return false;
    }

    if (event.getAction() == 0) {
      // Only the first key-down starts the timer; repeats of the same press do not restart it.
      if (event.getRepeatCount() == 0) {
        this.cancelLongPress();
        this.pressed = true;
        this.view.postDelayed(this.longPressTask, (long) ViewConfiguration.getLongPressTimeout());
      }

      if (event.isLongPress() && this.pressed && !this.longPressFired) {
        this.longPressFired = true;
        // The posted task is removed here, so a long press is not handled twice.
        this.view.removeCallbacks(this.longPressTask);
        this.view.performLongClick();
      }

      return true;
    } else {
      if (event.getAction() == 1) {
        boolean shouldClick = clickAllowed;
        if (!this.pressed || this.longPressFired) {
          shouldClick = false;
        }

        this.cancelLongPress();
        // A cancelled key-up, such as one interrupted by the system, never produces a click.
        if (shouldClick && !event.isCanceled()) {
          this.view.performClick();
        }
      }

      return true;
    }
  }
}
