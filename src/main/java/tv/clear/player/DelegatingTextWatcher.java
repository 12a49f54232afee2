/*
 * Routes each text edit to one of four targets chosen by kind; the before- and after-change
 * callbacks do nothing. Kinds 0 and 2 debounce a pending search, kind 1 runs its task at once, and
 * any other kind refreshes a list synchronously.
 */
package tv.clear.player;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public final class DelegatingTextWatcher implements TextWatcher {
  public final int kind;
  public final Object target;
  public DelegatingTextWatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  @Override
  public final void afterTextChanged(Editable editable) {
    // Only text changes are handled.
  }
  @Override
  public final void beforeTextChanged(CharSequence query, int start, int count, int after) {
    // Only text changes are handled.
  }
  @Override
  public final void onTextChanged(CharSequence query, int start, int before, int count) {
    switch (kind) {
      case 0: {
        StatusDialog panel = (StatusDialog) target;
        Handler handler = panel.mainHandler;
        Runnable filterTask = panel.scheduledAction;
        // Removing the pending task before reposting restarts the 120 ms delay, so fast typing
        // runs one filter pass after the last keystroke.
        handler.removeCallbacks(filterTask);
        handler.postDelayed(filterTask, 120L);
        return;
      }
      case 1:
        ((TaskRunnable) target).run();
        return;
      case 2: {
        VodLibraryActivity activity = (VodLibraryActivity) target;
        // The generation counter is bumped on every edit, before the 140 ms search is rescheduled.
        activity.requestGeneration++;
        activity.mainHandler.removeCallbacks(activity.refreshRunnable);
        activity.mainHandler.postDelayed(activity.refreshRunnable, 140L);
        return;
      }
      default: {
        RecordingsDialog list = (RecordingsDialog) target;
        list.searchText = query.toString();
        list.applyFilters();
      }
    }
  }
}
