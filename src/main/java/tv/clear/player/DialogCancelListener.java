/*
 * Adapts a Runnable into a dialog cancel listener, running the stored action every time the dialog
 * is cancelled.
 */
package tv.clear.player;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final Runnable cancelAction;

   public DialogCancelListener(Runnable runnable) {
      this.cancelAction = runnable;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      this.cancelAction.run();
   }
}
