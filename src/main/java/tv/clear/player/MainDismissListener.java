/*
 * When a dialog is dismissed, returns the main activity to its overlay at the saved action index.
 * This happens only when restoreOnDismiss is set and the activity still shows the guide.
 */
package tv.clear.player;

import android.content.DialogInterface;

public final class MainDismissListener implements DialogInterface.OnDismissListener
{
   public final MainActivity activity;
   public final boolean restoreOnDismiss;
   public final int selection;

   public MainDismissListener(MainActivity mainActivity, boolean restoreOnDismiss, int selection)
   {
      activity = mainActivity;
      this.restoreOnDismiss = restoreOnDismiss;
      this.selection = selection;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface)
   {
      if(restoreOnDismiss)
      {
         MainActivity activity = this.activity;
         // The finishing and destroyed checks keep the overlay from being shown on an activity
         // that is going away.
         if(activity.guideVisible && !activity.isFinishing() && !activity.isDestroyed())
         {
            activity.focusedActionIndex = selection;
            activity.showOverlay(false);
            activity.setOverlayMode(0, false);
         }
         return;
      }
      int mode = MainActivity.DEFAULT_MODE;
   }
}
