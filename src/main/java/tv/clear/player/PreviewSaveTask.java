/*
 * Runs one of three jobs for a sports guide dialog over an event list, chosen by mode. Mode 0
 * hands the list to the dialog and reapplies its filters unless the dialog was disposed, logging
 * the time since it opened. The other modes write cache snapshots keyed by the dialog's search
 * query.
 */
package tv.clear.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public final class PreviewSaveTask implements Runnable {
  public final int mode;
  public final SportsGuideDialog owner;
  public final ArrayList list;
  public PreviewSaveTask(SportsGuideDialog owner, ArrayList list, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.list = list;
  }
  @Override
  public final void run() {
    SportsGuideDialog dialog = owner;
    switch (mode) {
      case 0:
        if (!dialog.disposed) {
          dialog.events = list;
          dialog.applyFilters();
          Log.d("ClearTVPerf", "sports_preview_ms=" + (SystemClock.elapsedRealtime() - dialog.openStartMs));
        }
        break;
      case 1: {
        Context context = dialog.getContext();
        // lastQuery is read when the task runs, not when it was built; an empty query skips
        // saving.
        String query = dialog.lastQuery;
        long now = System.currentTimeMillis();
        // Locking on the AppUtils class keeps snapshot writes from these tasks from
        // overlapping.
        synchronized (AppUtils.class) {
          if (!query.isEmpty()) AppUtils.saveGuideSnapshot(new File(context.getCacheDir(), "sports-preview.bin"), query, AppUtils.buildPreview(list, now), now);
        }
        break;
      }
      default: {
        Context context = dialog.getContext();
        String query = dialog.lastQuery;
        long now = System.currentTimeMillis();
        synchronized (AppUtils.class) {
          // Lists over 50000 entries are not saved at all, neither the preview nor the full
          // prepared list.
          if (!query.isEmpty() && list.size() <= 50000) {
            ArrayList preview = AppUtils.buildPreview(list, now);
            AppUtils.saveGuideSnapshot(new File(context.getCacheDir(), "sports-preview.bin"), query, preview, now);
            AppUtils.saveGuideSnapshot(new File(context.getCacheDir(), "sports-prepared.bin"), query, list, now);
          }
        }
      }
    }
  }
}
