/*
 * One click listener that picks its action by kind and casts target to the matching type, so a
 * mismatched target throws ClassCastException on click. Kind 1 and the default dismiss dialogs,
 * and kind 2 runs a TaskRunner.
 */
package tv.clear.player;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ChannelRowView row = (ChannelRowView) target;
                // Reports the channel with its entry at the timeline's last time; nothing happens
                // without a channel.
                if (row.channel != null) row.listener.onProgressChanged(row.channel, TimeWindow.findEntryAt(row.timeline.lastTime, row.channel.children));
            break;
            case 1:
                MultiviewDialog multiview = (MultiviewDialog) target;
                multiview.dismiss();
            break;
            case 2:
                TaskRunner task = (TaskRunner) target;
                task.run();
            break;
            default:
                StyledDialog dialog = (StyledDialog) target;
                dialog.dismiss();
            break;
        }
    }
}
