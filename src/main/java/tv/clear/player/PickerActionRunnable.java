/*
 * Carries one picker action for a multiview dialog together with a pane or channel index. Mode 0
 * starts playback for the index. Every other mode first dismisses the auxiliary dialog and then
 * acts.
 */
package tv.clear.player;

public final class PickerActionRunnable implements Runnable {
    public final int mode;
    public final MultiviewDialog picker;
    public final int index;

    public PickerActionRunnable(MultiviewDialog picker, int index, int mode) { this.mode = mode;
        this.picker = picker;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            MultiviewDialog startPlayback = picker;
            int i = index;
            startPlayback.startPlayback(i);
            return;
        }
        case 1: {
            MultiviewDialog multiviewDialog = picker;
            multiviewDialog.auxDialog.dismiss();
            MediaItem[] mediaItemArray = multiviewDialog.channels;
            int i = index;
            // index must lie within channels, or the array access throws.
            multiviewDialog.playChannel(i, mediaItemArray[i]);
            return;
        }
        case 2: {
            MultiviewDialog multiviewDialog = picker;
            multiviewDialog.auxDialog.dismiss();
            int i = index;
            multiviewDialog.showChannelPicker(i);
            return;
        }
        default: {
            MultiviewDialog multiviewDialog = picker;
            multiviewDialog.auxDialog.dismiss();
            int n2 = index;
            // focusedPane is set before dismiss, so the new value is already in place when the
            // dialog closes.
            multiviewDialog.focusedPane = n2;
            multiviewDialog.dismiss();
            return;
        }
        }
    }
}
