/*
 * Back callback holding a type and a target; it is enabled from construction, and the enabled
 * flag, cancellables and change callback are kept by OnBackPressedCallback.
 */
package tv.clear.player;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;

public final class CallbackRegistry extends OnBackPressedCallback
{
   public final int type;
   public final Object target;

   public CallbackRegistry(int type, Object target)
   {
      super(true);
      this.type = type;
      this.target = target;
   }

   /**
    * Apart from a group move in the group manager, the per-type back handling is not in these
    * sources, so the press is handed on as if this callback were not registered.
    */
   @Override
   public void handleOnBackPressed()
   {
      // Type 2, the group manager: Back while a group is picked up cancels the move, putting the
      // groups back as they were when it was picked up.
      if (type == 2 && ((GroupManagerDialog) target).focusedIndex >= 0 && !((GroupManagerDialog) target).saving)
      {
         GroupManagerDialog dialog = (GroupManagerDialog) target;
         int row = dialog.focusedIndex;
         dialog.groups.clear();
         dialog.groups.addAll(dialog.pendingGroups);
         dialog.focusedIndex = -1;
         dialog.pendingGroups = null;
         dialog.layoutManager.scrollLocked = false;
         dialog.adapter.notifyDataSetChanged();
         dialog.updateHint();
         dialog.scrollToRow(row);
         return;
      }
      setEnabled(false);
      ((OnBackPressedDispatcherOwner) target).getOnBackPressedDispatcher().onBackPressed();
      setEnabled(true);
   }
}
