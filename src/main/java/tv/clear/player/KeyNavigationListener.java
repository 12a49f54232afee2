/*
 * Handles D-pad keys for rows of a RecordingsDialog list. Kind 0: Left focuses row.itemView, and
 * Up/Down skip rows of view type 1, scroll to the target and post a FocusRetry2 carrying a new
 * requestCounter. Other kinds: Right goes to the row's visible button, Up from the first
 * selectable row goes to the options button, and Left in recordings mode runs refreshTask. Keys
 * are acted on only on ACTION_DOWN (0), but both down and up are consumed.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class KeyNavigationListener implements View.OnKeyListener {
    public final int kind;
    public final MixedListAdapter holder;
    public final PlaybackRowHolder row;

    public KeyNavigationListener(MixedListAdapter holder, PlaybackRowHolder row, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.row = row;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int kind = this.kind;
        PlaybackRowHolder row = this.row;
        MixedListAdapter holder = this.holder;
        switch (kind) {
            case 0: {
                RecordingsDialog dialog = (RecordingsDialog) holder.source;
                RecyclerView list = dialog.recyclerView;
                MixedListAdapter adapter = dialog.adapter;
                // Key code 21 is DPAD_LEFT; 19 and 20 below are DPAD_UP and DPAD_DOWN.
                if (keyCode == 21) {
                    if (event.getAction() == 0) {
                        row.itemView.requestFocus();
                    }
                    return true;
                } else if (keyCode == 19 || keyCode == 20) {
                    if (event.getAction() != 0) {
                        return true;
                    }
                    // Starts from row.getBindingAdapterPosition() and steps once, then keeps
                    // stepping while the index is in range and adapter.getItemViewType gives 1.
                    // Going down from 3 over types 1, 1, 0 at 4, 5, 6 stops at 6.
                    int position = row.getBindingAdapterPosition();
                    // Step in the key's direction past rows of view type 1.
                    while (true) {
                        if (keyCode == 19) {
                            position--;
                        } else {
                            position++;
                        }
                        if (position < 0 || position >= adapter.getItemCount()
                                || adapter.getItemViewType(position) != 1) {
                            break;
                        }
                    }
                    // Stepping above row 0 focuses the options button. Stepping past the end
                    // consumes the key and does nothing.
                    if (position < 0) {
                        dialog.optionsButton.requestFocus();
                        return true;
                    }
                    if (position < adapter.getItemCount()) {
                        list.scrollToPosition(position);
                        // The incremented generation goes into the retry, tying it to this key
                        // press.
                        int generation = ++dialog.requestCounter;
                        list.postOnAnimation(
                                new FocusRetry2(dialog, generation, position, 0, 1));
                    }
                    return true;
                } else {
                    return false;
                }
            }
            default: {
                View refresh = row.button;
                RecordingsDialog dialog = (RecordingsDialog) holder.source;
                // 22 is DPAD_RIGHT, and visibility 0 is VISIBLE.
                if (keyCode == 22 && refresh.getVisibility() == 0) {
                    if (event.getAction() == 0) {
                        refresh.requestFocus();
                    }
                    return true;
                }
                if (keyCode == 19) {
                    int position = row.getBindingAdapterPosition();
                    // A row counts as first selectable when every earlier row is a String header
                    // in recordings mode. At position 0 the loop never runs, so that row always
                    // qualifies.
                    boolean firstSelectable = true;
                    for (int p = 0; p < position; p++) {
                        if (!dialog.recordingsMode || !(dialog.visibleRows.get(p) instanceof String)) {
                            firstSelectable = false;
                            break;
                        }
                    }
                    if (firstSelectable) {
                        if (event.getAction() == 0) {
                            dialog.optionsButton.requestFocus();
                        }
                        return true;
                    }
                }
                // Keys not handled above return false so default handling goes on.
                if (!dialog.recordingsMode || keyCode != 21) {
                    return false;
                }
                if (event.getAction() == 0) {
                    dialog.refreshTask.run();
                }
                return true;
            }
        }
    }
}
