/*
 * Carries the steps of deleting a recording and of looking up a recurring rule for
 * RecordingsDialog, with kind choosing the step and primary and secondary holding its inputs. Kind
 * 0 starts a rule lookup by queuing kind 2 on the dialog's executor. Kinds 1 and 2 open
 * WatchDatabase and report back by posting to the dialog's handler. Any other kind, reached as 3
 * from kind 1, applies a deletion result to the dialog.
 */
package tv.clear.player;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.function.Consumer;

/** Bundled RecordingsDialog background/UI tasks. */
public final class RecordingTask3 implements Runnable {
    public final int kind;
    public final RecordingsDialog owner;
    public final Object primary;
    public final Object secondary;

    public RecordingTask3(final RecordingsDialog owner, final Object primary, final Object secondary, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final MediaItem2 r = (MediaItem2) primary;
                final MediaItem result = (MediaItem) secondary;
                final String id = r.id;
                // Only the item's id travels to the worker, paired with a ResultConsumer built
                // from owner and result.
                owner.executor.execute(new RecordingTask3(owner, id, new ResultConsumer(owner, result, 1), 2));
                break;
            }
            case 1: {
                final RecordingsDialog dialog = owner;
                final MediaItem2 r = (MediaItem2) primary;
                final String id = (String) secondary;
                // An empty string means success. It also stays empty when no recording with that
                // id exists any more, so the dialog then simply selects id.
                String error = "";
                try (WatchDatabase db = new WatchDatabase(dialog.getContext())) {
                final MediaItem2 current = db.getRecordingById(r.id);
                if (current != null) {
                    // Active or scheduled recordings are refused rather than deleted.
                    if (RecordingScheduler.isActiveState(current.backdropUrl) || current.backdropUrl.equals("scheduled")) {
                        error = "Stop or cancel the recording before deleting it.";
                    } else {
                        RecordingScheduler.delete2(dialog.getContext(), current);
                    }
                }
            } catch (Exception e) {
                // Any failure while opening, reading, deleting or closing the database maps to
                // this one storage message.
                error = "Reconnect the recording storage and try again.";
            }
                dialog.handler.post(new RecordingTask3(dialog, error, id, 3));
                break;
            }
            case 2: {
                final String id = (String) primary;
                final Consumer<RecurringRule> callback = (Consumer<RecurringRule>) secondary;
                try (WatchDatabase db = new WatchDatabase(owner.getContext())) {
                    // Posts only the first rule whose id matches. With no match nothing is posted,
                    // and the callback is never called.
                    for (RecurringRule r : db.getRecurringRules()) if (r.id.equals(id)) {
                        owner.handler.post(new TaskRunnable2(owner, callback, r, 28));
                        break;
                    }
                }
                break;
            }
            default: {
                final RecordingsDialog dialog = owner;
                final String error = (String) primary;
                final String id = (String) secondary;
                // loading is cleared before the dismissed check, so the flag resets even after the
                // dialog is gone.
                dialog.loading = false;
                if (dialog.dismissed) break;
                // A failure shows the message and keeps the old selection, while success selects
                // id; either way the list reloads.
                if (!error.isEmpty()) Toast.makeText(dialog.getContext(), error, Toast.LENGTH_LONG).show();
                else dialog.selectedId = id;
                dialog.loadItems(true);
                break;
            }
        }
    }
}
