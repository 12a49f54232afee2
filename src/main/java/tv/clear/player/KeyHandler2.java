/*
 * Routes D-pad and channel keys for several screens through one OnKeyListener. The kind value
 * decides how target is cast and handled, and index is the position of the view the listener is
 * attached to. Kind 0 drives MainActivity's action row and overlay modes, 1 moves between the two
 * MultiviewDialog panes and changes their channels, 2 steps a RetentionPickerDialog value, and any
 * other kind moves among SportsGuideDialog filter buttons. Returning true consumes the key; false
 * lets the view's default handling run.
 */
package tv.clear.player;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public final class KeyHandler2 implements View.OnKeyListener {
    public final int kind;
    public final Object target;
    public final int index;

    public KeyHandler2(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (this.kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) this.target;
                int i = MainActivity.DEFAULT_MODE;
                // 19 is KEYCODE_DPAD_UP; the mode change fires only on the first ACTION_DOWN, so
                // holding the key does not repeat it, yet the event is still consumed.
                if (keyCode == 19) {
                    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                        activity.focusedActionIndex = this.index;
                        activity.setOverlayMode(2, true);
                    }
                } else if (keyCode == 20) {
                    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                        activity.focusedActionIndex = this.index;
                        activity.refreshRecentRow();
                        // Overlay mode 1 is entered only when the refreshed recent row has more
                        // than one child.
                        if (activity.recentRow.getChildCount() > 1) {
                            activity.setOverlayMode(1, true);
                        }
                    }
                } else {
                    if (keyCode != 21 && keyCode != 22) {
                        return false;
                    }
                    if (event.getAction() == 0) {
                        // Left (21) or right (22) focuses the neighbouring child, clamped to the
                        // row; left on index 0 clamps back to child 0, so focus stays where it is.
                        activity.actionRow.getChildAt(Math.max(0, Math.min(activity.actionRow.getChildCount() - 1, this.index + (keyCode == 21 ? -1 : 1)))).requestFocus();
                    }
                }
                return true;
            }
            case 1 -> {
                MultiviewDialog dlg = (MultiviewDialog) this.target;
                if (keyCode == 21 || keyCode == 22) {
                    if (event.getAction() == 0) {
                        // Left always focuses pane 0 and right always pane 1, whichever pane owns
                        // the listener.
                        dlg.paneLayouts[keyCode == 21 ? 0 : 1].requestFocus();
                    }
                    return true;
                }
                if (keyCode == 19) {
                    if (event.getAction() == 0) {
                        dlg.watchButton.requestFocus();
                    }
                    return true;
                }
                // 166 and 167 are KEYCODE_CHANNEL_UP and KEYCODE_CHANNEL_DOWN; channel up walks
                // the list backwards.
                if (keyCode == 166 || keyCode == 167) {
                    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                        int direction = keyCode == 166 ? -1 : 1;
                        MediaItem[] selected = dlg.channels;
                        ArrayList<MediaItem> candidates = dlg.channelList;
                        if (!candidates.isEmpty()) {
                            // Index of this pane's current channel in the list, where the last
                            // match wins; it stays 0 when the pane is empty or its channel is
                            // absent.
                            int position = 0;
                            for (int i = 0; i < candidates.size(); i++) {
                                if (selected[this.index] != null && candidates.get(i).id.equals(selected[this.index].id)) {
                                    position = i;
                                }
                            }
                            // Tries each entry once, wrapping with floorMod, and skips demo:
                            // streams and the channel shown in the other pane (1 - index, so index
                            // must be 0 or 1). With 5 entries, position 0 and channel up, the
                            // first candidate is floorMod(-1, 5) = 4. If every entry is rejected,
                            // nothing changes but the key is still consumed.
                            for (int step = 1; step <= candidates.size(); step++) {
                                MediaItem candidate = candidates.get(Math.floorMod(position + step * direction, candidates.size()));
                                if (!candidate.thumb.startsWith("demo:") && (selected[1 - this.index] == null || !candidate.id.equals(selected[1 - this.index].id))) {
                                    dlg.playChannel(this.index, candidate);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    return true;
                }
                return false;
            }
            case 2 -> {
                MixedListAdapter adapter = (MixedListAdapter) this.target;
                adapter.getClass();
                if (keyCode == 21 || keyCode == 22) {
                    // Right passes index + 1 and left passes index - 1; the picker receives the
                    // raw neighbour, with no range check here.
                    if (event.getAction() == 0) {
                        ((RetentionPickerDialog) adapter.source).setValue(this.index + (keyCode == 22 ? 1 : -1));
                    }
                    return true;
                }
                return false;
            }
            default -> {
                SportsGuideDialog dlg = (SportsGuideDialog) this.target;
                final ArrayList<Button> filters = dlg.filterButtons;
                if (event.getAction() == 0) {
                    // Every key-down, handled or not, records the input time that holds back list
                    // updates (throttleBaseMs and lastAttemptMs).
                    dlg.throttleBaseMs = dlg.lastAttemptMs = SystemClock.elapsedRealtime();
                }
                if (keyCode == 21 || keyCode == 22 || keyCode == 20) {
                    if (event.getAction() == 0) {
                        if (keyCode == 20) {
                            dlg.sportColumn.focusSelected();
                        } else if (keyCode == 21) {
                            // Left on the first filter runs tickRunnable instead of moving focus;
                            // right on the last filter does nothing but is still consumed.
                            if (this.index == 0) {
                                dlg.tickRunnable.run();
                            } else {
                                filters.get(this.index - 1).requestFocus();
                            }
                        } else if (this.index + 1 < filters.size()) {
                            filters.get(this.index + 1).requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            }
        }
    }
}
