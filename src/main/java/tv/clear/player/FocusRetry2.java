/*
 * Focuses a row of a sports guide column once its view holder exists, retrying on later animation
 * frames up to ten times. A newer focus request (a larger parent.lastFilter serial) cancels it.
 * Kind 1, built with a RecordingsDialog, does the same for a recordings row against the dialog's
 * requestCounter, up to twelve times.
 */
package tv.clear.player;

import androidx.recyclerview.widget.RecyclerView;

public final class FocusRetry2 implements Runnable {
    public final EventListRow row;
    public final int serial;
    public final int position;
    public final int attempt;
    public final int kind;
    /** Set only by the RecordingsDialog constructor. */
    public final RecordingsDialog dialog;

    public FocusRetry2(EventListRow row, int serial, int position, int attempt, int kind) {
        this.row = row;
        this.dialog = null;
        this.serial = serial;
        this.position = position;
        this.attempt = attempt;
        this.kind = kind;
    }

    public FocusRetry2(RecordingsDialog dialog, int serial, int position, int attempt, int kind) {
        this.row = null;
        this.dialog = dialog;
        this.serial = serial;
        this.position = position;
        this.attempt = attempt;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (dialog != null) {
            if (dialog.dismissed || serial != dialog.requestCounter) return;
            RecyclerView.ViewHolder holder = dialog.recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.itemView.requestFocus();
            } else if (attempt < 12) {
                dialog.recyclerView.postOnAnimation(new FocusRetry2(dialog, serial, position, attempt + 1, kind));
            }
            return;
        }
        if (serial != row.parent.lastFilter) return;
        RecyclerView.ViewHolder holder = row.list.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else if (attempt < 10) {
            row.list.postOnAnimation(new FocusRetry2(row, serial, position, attempt + 1, kind));
        }
    }
}
