/*
 * Kind 0 scrolls the owner to its selected item, unless the owner has already been dismissed. Any
 * other kind marks the owner dismissed and stops its pending and background work.
 */
package tv.clear.player;

import android.content.DialogInterface;

/** Dismiss listener for RecordingsDialog; the kind selects the behaviour. */
public final class DismissListener
        implements DialogInterface.OnDismissListener {
    public final int kind;
    public final RecordingsDialog owner;

    public DismissListener(RecordingsDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                RecordingsDialog recordingsDialog = owner;
                if (!recordingsDialog.dismissed) {
                    recordingsDialog.scrollToSelected();
                }
                break;
            }
            default: {
                RecordingsDialog recordingsDialog2 = owner;
                // Set first, so a kind 0 listener that fires afterwards skips scrolling.
                recordingsDialog2.dismissed = true;
                // Bumping the generation makes any generation value captured earlier differ from
                // the current one.
                recordingsDialog2.loadGeneration++;
                // A null token removes every pending callback and message on the handler.
                // shutdownNow then interrupts running tasks and drops queued ones.
                recordingsDialog2.handler.removeCallbacksAndMessages(null);
                recordingsDialog2.executor.shutdownNow();
                break;
            }
        }
    }
}
