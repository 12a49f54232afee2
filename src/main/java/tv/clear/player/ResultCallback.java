/*
 * Completes a group save for a SaveController. The saving flag is cleared first. On failure, the
 * toggled group is flipped back and the hint is replaced with an error. On success in reorder
 * mode, the reorder state is cleared and the view returns to the row that had focus. A negative
 * index skips both the revert and the final scroll.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.function.Consumer;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Handles the result of a save: reverts the toggled group on failure and leaves reorder mode on success.
 */
public final class ResultCallback implements Consumer {
  public final GroupManagerDialog owner;
  public final int index;

  public ResultCallback(GroupManagerDialog owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public final void accept(Object result) {
    boolean saved = (Boolean) result;
    GroupManagerDialog controller = this.owner;
    RecyclerView.Adapter adapter = controller.adapter;
    ArrayList groups = controller.groups;
    controller.saving = false;
    if (!saved) {
      // This undoes the optimistic toggle so the list again matches the state that was stored.
      if (this.index >= 0) {
        ((ChannelGroup) groups.get(this.index)).hidden = !((ChannelGroup) groups.get(this.index)).hidden;
      }
    }

    adapter.notifyDataSetChanged();
    controller.updateHint();
    if (!saved) {
      // This is set after updateHint, so it replaces the normal hint text.
      controller.hintView.setText("Could not save. Please try again.");
    }

    if (saved && controller.reorderMode) {
      // The index is read before focusedIndex is reset to -1, so the scroll goes to the row that
      // was focused.
      int focused = controller.focusedIndex;
      controller.focusedIndex = -1;
      controller.layoutManager.scrollLocked = false;
      controller.pendingGroups = null;
      adapter.notifyDataSetChanged();
      controller.updateHint();
      controller.scrollToRow(focused);
    }

    if (this.index >= 0) {
      controller.scrollToRow(this.index);
    }
  }
}
