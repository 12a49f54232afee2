/*
 * Runnable bound to one SearchDialog whose kind picks a single action: dismiss, reapply the
 * filter, close, hand off to the key handler, clear search history, or focus the first result.
 */
package tv.clear.player;

import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import org.json.JSONArray;

public final class SearchDialogAction implements Runnable {
    public final int kind;
    public final StatusDialog dialog;

    public SearchDialogAction(StatusDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.applyFilter(false);
                break;
            case 2:
                // An embedded dialog is closed through hideAction instead of being dismissed.
                if (dialog.embedded) {
                    dialog.hideAction.run();
                    break;
                } else {
                    dialog.dismiss();
                    break;
                }
            case 3:
                ActivityActionRunnable keyHandler3 = dialog.keyHandler;
                if (keyHandler3 != null) {
                    ((InputMethodManager) dialog.getContext().getSystemService("input_method")).hideSoftInputFromWindow(dialog.queryInput.getWindowToken(), 0);
                    keyHandler3.run();
                    break;
                }
                break;
            case 4:
                ArrayList<String> history4 = dialog.history;
                history4.clear();
                // The emptied list is stored under search_history as a JSON array before
                // refreshHistory, so the saved and shown history stay the same.
                dialog.prefs.edit().putString("search_history", new JSONArray(history4).toString()).apply();
                dialog.refreshHistory();
                break;
            default:
                dialog.focusResult(0);
                break;
        }
    }
}
