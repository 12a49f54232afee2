/*
 * Delivers a list result to MainActivity. Mode 0 stores it as the playlist sources and refreshes
 * the dialogs. Any other mode installs it as the channel list, reapplies the filter and shows the
 * demo library status. Both paths do nothing once the activity is destroyed, so a result that
 * arrives after teardown is dropped.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ArrayList list;

    public MainActivityTask(MainActivity activity, ArrayList list, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                int defaultMode = MainActivity.DEFAULT_MODE;
                if (mainActivity.isDestroyed()) {
                    return;
                }
                mainActivity.playlistSources = this.list;
                mainActivity.refreshDialogs();
                return;
            }
        }
        MainActivity mainActivity = this.activity;
        int defaultMode = MainActivity.DEFAULT_MODE;
        if (mainActivity.isDestroyed()) {
            return;
        }
        // busy is cleared before the new list is applied and then filtered.
        mainActivity.busy = false;
        mainActivity.applyChannelList(this.list);
        mainActivity.applyChannelFilter();
        mainActivity.showStatus("Demo library \u00b7 sample listings, no playable streams");
    }
}
