/*
 * Holds a translucent ChannelRowView that uses the guide model's logos, plus sheet and shown
 * fields that the constructor leaves at their defaults.
 */
package tv.clear.player;

import android.content.Context;

public final class LogoOverlay
{
   public MediaItem sheet;
   public boolean shown;
   public final ChannelRowView view;

   public LogoOverlay(ChannelGuideView channelGuideView, Context context)
   {
      view = new ChannelRowView(context);
      view.setTranslucent(true);
      view.setLogos(channelGuideView.model.logos);
   }
}
