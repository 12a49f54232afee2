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
    * The per-type back handling is not in these sources, so the press is handed on as if this
    * callback were not registered.
    */
   @Override
   public void handleOnBackPressed()
   {
      setEnabled(false);
      ((OnBackPressedDispatcherOwner) target).getOnBackPressedDispatcher().onBackPressed();
      setEnabled(true);
   }
}
