/*
 * Holds a translucent ChannelRowView that uses the guide model's logos, plus channel and bound
 * fields that the constructor leaves at their defaults.
 */
package tv.clear.player;

import android.content.Context;

public final class LogoOverlay
{
   public MediaItem channel;
   public boolean bound;
   public final ChannelRowView view;

   public LogoOverlay(ChannelGuideView channelGuideView, Context context)
   {
      view = new ChannelRowView(context);
      view.setTranslucent(true);
      view.setLogos(channelGuideView.model.actionListener);
   }
}
