/*
 * Holds a type, a target and a listener list, with enabled always true after construction.
 * CopyOnWriteArrayList lets the listeners be iterated while entries are added or removed.
 */
package tv.clear.player;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackRegistry
{
   public androidx.activity.w_2 changeCallback;
   public final boolean enabled;
   public final CopyOnWriteArrayList listeners;
   public final int type;
   public final Object target;

   public CallbackRegistry(int type, Object target)
   {
      this.type = type;
      this.target = target;
      enabled = true;
      listeners = new CopyOnWriteArrayList();
   }
}
