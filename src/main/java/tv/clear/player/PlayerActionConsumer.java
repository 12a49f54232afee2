/*
 * Consumer whose kind picks the action. Kind 0 expects a Boolean, and any other kind casts its
 * argument to ExoPlayer and releases it.
 */
package tv.clear.player;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.function.Consumer;

public final class PlayerActionConsumer implements Consumer
{
   public final int kind;

   public PlayerActionConsumer(int kind)
   {
      this.kind = kind;
   }

   @Override
   public final void accept(Object obj)
   {
      switch(kind)
      {
         case 0:
            Boolean value = (Boolean) obj;
            int mode = MainActivity.DEFAULT_MODE;
            return;
         default:
            ((ExoPlayer) obj).release();
            return;
      }
   }
}
