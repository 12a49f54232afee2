/*
 * Routes keyboard editor actions either to a search controller or to the library activity's
 * filter, chosen by kind.
 */
package tv.clear.player;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public EditorActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        switch (kind) {
            case 0: {
                StatusDialog controller = (StatusDialog) target;
                // Only the search action triggers a search; returning false for any other action
                // leaves it to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                controller.applyFilter(true);
                return true;
            }
            default: {
                // Handles every action id: hides the keyboard, cancels any pending refreshRunnable
                // so the filter is not recomputed a second time, refreshes at once and focuses the
                // first title.
                VodLibraryActivity activity = (VodLibraryActivity) target;
                InputMethodManager keyboard =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(activity.searchField.getWindowToken(), 0);
                activity.mainHandler.removeCallbacks(activity.refreshRunnable);
                activity.refreshFilter();
                activity.focusTitleAt(0);
                return true;
            }
        }
    }
}
