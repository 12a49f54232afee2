/*
 * Runs deferred focus changes and result updates for several screens, and mode decides both the
 * type that target is cast to and what arg1 and arg2 mean. Modes 0 and 1 move focus with an offset
 * shifted by one, mode 2 applies an activation request's outcome to an ActivationDialog, and any
 * other mode refocuses a library title.
 */
package tv.clear.player;

import android.view.View;
import android.widget.TextView;

import helpers.StringBuilderHelper;

public final class ActionRunnable2 implements Runnable {
    public final int mode;
    public final Object target;
    public final int arg1;
    public final int arg2;

    public ActionRunnable2(int arg1, int arg2, int mode, Object target) { this.mode = mode;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            MainActivity activity = (MainActivity)target;
            int index = arg1;
            int offset = arg2;
            // The row offset is shifted up by one, so an arg2 of 2 focuses offset 3.
            activity.focusChannelRow(index, offset + 1);
            return;
        }
        case 1: {
            ((RetentionPickerDialog)target).focusItem(arg1, arg2 - 1);
            return;
        }
        case 2: {
            ActivationDialog dialog = (ActivationDialog)target;
            int requestGeneration = arg1;
            int code = arg2;
            TextView statusView = dialog.statusView;
            // onDone runs for generation 6 or for any code that isSuccessCode rejects, even when
            // the dialog is already dismissed; only the UI update below requires the dialog to
            // still be open.
            if (requestGeneration == 6 || !StringBuilderHelper.isSuccessCode(code)) dialog.onDone.run();
            if (!dialog.dismissed) {
                dialog.verifying = false;
                dialog.applyState(code);
                // Only generation 6 takes its text from activationMessage and moves focus to the
                // enter button when there is one; every other value shows the fixed deactivation
                // text.
                if (requestGeneration == 6) { statusView.setText(AppUtils.activationMessage(requestGeneration));
                    View enterButton = dialog.enterButton;
                    if (enterButton != null) enterButton.requestFocus();
                } else { statusView.setText("Lumora couldn't confirm deactivation. Check your devices in My Account."); }
            }
            return;
        }
        default: {
            VodLibraryActivity activity = (VodLibraryActivity)target;
            int generation = arg1;
            int titleIndex = arg2;
            // Focus is applied only while the posted generation still matches and neither the
            // detail layout nor the sidebar is open, so a post left over from an older request
            // does nothing.
            if (generation == activity.requestGeneration && activity.detailLayout == null && activity.sidebarScroll == null)
                activity.focusTitleAt(titleIndex);
            return;
        }
        }
    }
}
