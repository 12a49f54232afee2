/*
 * Click listener for a numbered button, chosen by kind. Kind 1 is the archive player's transport
 * row: 0 restarts from the beginning, 1 and 3 step back and forward by the seek step, 2 toggles
 * play and pause, and 4 leaves the player to return to live TV. Kind 4 is a number in the
 * retention picker's list, which becomes the picked value.
 */
package ui;

import android.view.View;

import tv.clear.player.ArchivePlayerActivity;
import tv.clear.player.MixedListAdapter;
import tv.clear.player.RetentionPickerDialog;

public final class PaneClickListener implements View.OnClickListener {
    public final Object target;
    public final int index;
    public final int kind;

    public PaneClickListener(Object target, int index, int kind) {
        this.target = target;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1: {
                ArchivePlayerActivity activity = (ArchivePlayerActivity) target;
                if (activity.player == null) return;
                switch (index) {
                    case 0:
                        activity.seekTo(0L);
                        break;
                    case 1:
                        activity.seekTo(activity.getPlaybackPosition() - activity.seekStepMs(false));
                        break;
                    case 2:
                        if (activity.player.isPlaying())
                            activity.player.pause();
                        else
                            activity.player.play();
                        activity.showControls();
                        break;
                    case 3:
                        activity.seekTo(activity.getPlaybackPosition() + activity.seekStepMs(true));
                        break;
                    default:
                        activity.finish();
                        break;
                }
                break;
            }
            default: {
                MixedListAdapter adapter = (MixedListAdapter) target;
                ((RetentionPickerDialog) adapter.source).setValue(index);
                break;
            }
        }
    }
}
