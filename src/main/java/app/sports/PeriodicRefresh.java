/*
 * A Runnable that a dialog posts on its handler, with kind picking the dialog's job. Kind 3 asks a
 * channel guide's listener for the guide of the channels in view. Kind 4 is the
 * sports guide's periodic fixtures refresh: unless the guide is disposed it loads the fixtures on
 * fetchExecutor (DispatchRunnable 11, whose result TaskRunner 27 merges) and runs again five
 * minutes later, when the cached days stop counting as fresh. Kind 5 reloads a RecordingsDialog
 * every three seconds, without moving focus, until it is dismissed, so active recordings show
 * their progress.
 */
package app.sports;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import tv.clear.player.ChannelGuideDialog;
import tv.clear.player.DispatchRunnable;
import tv.clear.player.MediaItem;
import tv.clear.player.RecordingsDialog;
import tv.clear.player.SportsGuideDialog;

public final class PeriodicRefresh implements Runnable {
    public final int kind;
    public final Object owner;

    public PeriodicRefresh(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                // The channel guide asks its listener for the programmes of the channels its row
                // pool can show from the current scroll position, over the two hours the
                // timeline shows.
                ChannelGuideDialog dialog = (ChannelGuideDialog) owner;
                ArrayList<MediaItem> shown = dialog.visibleChannels;
                int first = Math.min(shown.size(), dialog.channelList.scrollOffset / Math.max(1, dialog.dp(36)));
                int end = Math.min(shown.size(), first + dialog.channelList.rows.size());
                long from = dialog.clock.windowStart;
                dialog.listener.onRangeChanged(new ArrayList<>(shown.subList(first, end)), from, from + 7200000L);
                return;
            }
            case 4: {
                SportsGuideDialog dialog = (SportsGuideDialog) owner;
                if (dialog.disposed) return;
                try {
                    dialog.fetchExecutor.execute(new DispatchRunnable(11, this));
                } catch (RejectedExecutionException ignored) {
                    return;
                }
                dialog.uiHandler.removeCallbacks(this);
                dialog.uiHandler.postDelayed(this, 300_000L);
                return;
            }
            case 5: {
                RecordingsDialog dialog = (RecordingsDialog) owner;
                if (dialog.dismissed) return;
                dialog.loadItems(false);
                dialog.handler.postDelayed(this, 3_000L);
                return;
            }
        }
    }
}
