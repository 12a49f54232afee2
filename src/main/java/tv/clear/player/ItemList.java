/*
 * Holder of an item list, an enabled flag and a count, where the count is stored as given and not
 * taken from items.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class ItemList
{
   public final boolean enabled;
   public final ArrayList items;
   public final int count;

   public ItemList(ArrayList items, boolean enabled, int count)
   {
      this.items = items;
      this.enabled = enabled;
      this.count = count;
   }
}
