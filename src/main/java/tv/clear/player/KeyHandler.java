/*
 * Handles D-pad keys for several dialogs through one OnKeyListener, with kind picking both the
 * branch and the type target must have. Kinds 0, 1 and 4 take a MixedListAdapter whose source is
 * the dialog, the rest take the dialog itself, and a mismatch fails the cast. Each branch returns
 * true for both the down and up events of the keys it claims but acts only on ACTION_DOWN. One
 * press therefore acts once, and the key never reaches the default focus search.
 */
package tv.clear.player;

/** Key listener whose {@code kind} selects which dialog's D-pad handling applies. */
public final class KeyHandler implements android.view.View.OnKeyListener {
  public final int kind;
  public final java.lang.Object target;

  public KeyHandler(int kind, java.lang.Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent event) {
    switch (kind) {
      case 0:
        MixedListAdapter adapter = (MixedListAdapter) target;
        ChannelManagerDialog dialog = (ChannelManagerDialog) adapter.source;
        boolean handled = false;
        // In the channel manager, unless showOnly is set, LEFT jumps focus to addButton and RIGHT
        // jumps it to removeButton.
        if (!dialog.showOnly && (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT)) {
          handled = true;
          if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? dialog.addButton : dialog.removeButton).requestFocus();
          }
        }
        return handled;
      case 1:
        MixedListAdapter adapter2 = (MixedListAdapter) target;
        GroupManagerDialog manager = (GroupManagerDialog) adapter2.source;
        // The key is passed on outside reorder mode, with no focused row, while saving, or for
        // non-D-pad keys. Otherwise all four directions are consumed even when no move happens, so
        // focus stays on the row.
        if (!manager.reorderMode || manager.focusedIndex < 0 || manager.saving || (keyCode != android.view.KeyEvent.KEYCODE_DPAD_UP && keyCode != android.view.KeyEvent.KEYCODE_DPAD_DOWN && keyCode != android.view.KeyEvent.KEYCODE_DPAD_LEFT && keyCode != android.view.KeyEvent.KEYCODE_DPAD_RIGHT)) {
          return false;
        }
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
          int moveFrom = manager.focusedIndex;
          // UP and DOWN step by one, LEFT jumps to the first row and RIGHT to the last. With 5
          // groups and row 2 focused, RIGHT gives moveTo 4.
          int moveTo = keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP
              ? manager.focusedIndex - 1
              : keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                  ? manager.focusedIndex + 1
                  : keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                      ? 0 : manager.groups.size() - 1;
          androidx.recyclerview.widget.RecyclerView.Adapter adapter3 = manager.adapter;
          // Out-of-range targets, such as UP on row 0 (moveTo -1), and moves onto the same row are
          // ignored.
          if (!manager.saving && moveTo >= 0 && moveTo < manager.groups.size() && moveFrom != moveTo) {
            manager.layoutManager.saveAnchor(manager.rowsView);
            if (moveFrom >= 0 && moveFrom < manager.groups.size() && moveTo >= 0 && moveTo < manager.groups.size()) {
              // remove then add moves one element: for [A,B,C,D,E], moving 2 to 4 gives
              // [A,B,D,E,C]. The call that follows gets start min(2,4)=2 and count |2-4|+1=3,
              // spanning rows 2 to 4, all of which changed position.
              manager.groups.add(moveTo, manager.groups.remove(moveFrom));
            }
            manager.focusedIndex = moveTo;
            adapter3.notifyItemMoved(moveFrom, moveTo);
            adapter3.notifyItemRangeChanged(
                Math.min(moveFrom, moveTo),
                Math.abs(moveFrom - moveTo) + 1);
            manager.scrollToRow(moveTo);
          }
        }
        return true;
      case 2:
        MultiviewDialog dialog2 = (MultiviewDialog) target;
        boolean handled2 = false;
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
          handled2 = true;
          if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            dialog2.paneLayouts[dialog2.focusedPane].requestFocus();
          }
        }
        return handled2;
      case 3:
        ChannelGuideDialog dialog3 = (ChannelGuideDialog) target;
        boolean handled3 = false;
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
          handled3 = true;
          if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            dialog3.restoreScroll();
          }
        }
        return handled3;
      case 4:
        MixedListAdapter adapter4 = (MixedListAdapter) target;
        ChannelGuideDialog dialog4 = (ChannelGuideDialog) adapter4.source;
        boolean handled4 = false;
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
          handled4 = true;
          if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            // The key is read before groupPanel is hidden and written back after, so restoreScroll
            // sees the value from before the visibility change.
            String selectedChannelKey = dialog4.selectedChannelKey;
            dialog4.groupPanel.setVisibility(8);
            dialog4.selectedChannelKey = selectedChannelKey;
            dialog4.restoreScroll();
          }
        }
        return handled4;
      default:
        RecordingsDialog dialog5 = (RecordingsDialog) target;
        boolean handled5 = false;
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
          handled5 = true;
          if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            dialog5.scrollToSelected();
          }
        } else if (dialog5.recordingsMode && keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
          handled5 = true;
          if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            dialog5.refreshTask.run();
          }
        }
        return handled5;
    }
  }
}
