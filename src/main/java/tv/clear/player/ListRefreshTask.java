/*
 * Runs a selection command on a ChannelSelector. Kind 0 selects every listed row, kind 1 clears
 * the selection, and kinds 2 and 3 save with true or false. Select and clear do nothing while
 * saving is set, and after a change they refresh the rows and the status text.
 */
package tv.clear.player;

import java.util.Iterator;

public final class ListRefreshTask implements Runnable {
   public final ChannelManagerDialog owner;

   public final int kind;

   public ListRefreshTask(ChannelManagerDialog owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            if (!this.owner.saving) {
               Iterator iterator = this.owner.names.iterator();

               while(iterator.hasNext()) {
                  MediaItem row = (MediaItem)iterator.next();
                  this.owner.selected.add(row.id);
               }

               this.owner.rowAdapter.notifyDataSetChanged();
               this.owner.updateStatus();
            }
            break;
         case 1:
            if (!this.owner.saving) {
               this.owner.selected.clear();
               this.owner.rowAdapter.notifyDataSetChanged();
               this.owner.updateStatus();
            }
            break;
         case 2:
            this.owner.saveSelection(true);
            break;
         default:
            // Any kind above 2 saves with false.
            this.owner.saveSelection(false);
      }

   }
}
