/*
 * Routes key presses from settings and status dialogs to the behaviour picked by kind. Each branch
 * acts on only one edge of a press, either down or up, but returns true for both edges. This way
 * the other edge is consumed too and never reaches the dialog's default handling. Returning false
 * hands unrelated keys back to the dialog.
 */
package tv.clear.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
   public final Dialog target;
   /**
    * Picks the onKey branch: 0 and 1 treat target as a SettingsDialog, and any other value casts
    * it to StatusDialog.
    */
   public final int kind;

   public DialogKeyListener(SettingsDialog settingsDialog, int kind) {
      this.kind = kind;
      this.target = settingsDialog;
   }

   public DialogKeyListener(StatusDialog statusDialog, ActivityActionRunnable activityActionRunnable) {
      this.kind = 2;
      this.target = statusDialog;
   }

   @Override
   public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
      switch (this.kind) {
         case 0: {
            androidx.activity.ComponentDialog dialog = (SettingsDialog)this.target;
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
               return false;
            }

            // left acts as back on this dialog
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
               dialog.getOnBackPressedDispatcher().onBackPressed();
            }

            // The up event for left is consumed as well, so one press acts only once.
            return true;
         }
         case 1: {
            SettingsDialog dialog = (SettingsDialog)this.target;
            ShiftConsumer stepListener = dialog.closeAction;
            boolean handled = true;
            // With a step listener set, left and right change a value by -1 or +1 on key down
            // instead of moving focus.
            if (stepListener != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
               if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                  dialog.closeAction.accept(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
               }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && dialog.currentSection != null && !dialog.showingDetail) {
               // leave the open sub page and return to the main page
               if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                  dialog.currentSection = null;
                  dialog.rebuildRows(dialog.selectedIndex);
               }
            } else {
               handled = false;
            }

            return handled;
         }
         default: {
            StatusDialog dialog = (StatusDialog)this.target;
            // While voice search is listening, back stops it on key up instead of closing the
            // dialog, then returns focus to the list.
            if (keyCode == KeyEvent.KEYCODE_BACK && dialog.listening) {
               if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                  dialog.dismissAction.run();
                  dialog.setListening("", false);
                  dialog.resultsList.requestFocus();
               }
            } else {
               // Search acts on key up, hiding the soft keyboard from the search field before
               // running the search action; with no action set the key is still consumed.
               if (keyCode != KeyEvent.KEYCODE_SEARCH) {
                  return false;
               }

               if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                  ActivityActionRunnable searchAction = dialog.keyHandler;
                  if (searchAction != null) {
                     ((InputMethodManager)dialog.getContext().getSystemService("input_method")).hideSoftInputFromWindow(dialog.queryInput.getWindowToken(), 0);
                     searchAction.run();
                  }
               }
            }

            return true;
         }
      }
   }
}
