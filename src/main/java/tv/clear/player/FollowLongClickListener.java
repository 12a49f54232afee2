/*
 * Handles a long press on a row of the sports guide's columns. In the event column it opens the
 * follow menu for the programme at the holder's position. In the sport or competition column,
 * after the Pro check, it works out from shared preferences whether the row is already followed.
 * It then shows a Follow or Unfollow confirmation whose action receives every key involved. Long
 * presses in any other column are not consumed.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import helpers.StringBuilderHelper;

public final class FollowLongClickListener implements View.OnLongClickListener
{
   public final ChannelItemViewHolder binding;
   public final String name;
   public final ChannelListAdapter2 owner;

   public FollowLongClickListener(ChannelListAdapter2 owner, ChannelItemViewHolder binding, String name)
   {
      this.owner = owner;
      this.binding = binding;
      this.name = name;
   }

   @Override
   public final boolean onLongClick(View view)
   {
      EventListRow section = owner.section;
      SportsGuideDialog dialog = section.parent;
      if(section == dialog.eventColumn)
      {
         int position = binding.getPosition();
         // getPosition can be negative or beyond visibleRows, so the range is checked before
         // reading the row. Out of range, the press still counts as handled by the final return.
         if(position >= 0 && position < dialog.visibleRows.size())
         {
            dialog.showFollowMenu((EpgProgram) dialog.visibleRows.get(position), null);
            return true;
         }
      }
      else
      {
         EventListRow sportColumn = dialog.sportColumn;
         boolean followed = false;
         if(section != sportColumn && section != dialog.competitionColumn)
            return false;
         boolean isSport = section == sportColumn;
         SharedPreferences sharedPreferences = dialog.prefs;
         // When requirePro returns false, no dialog opens and the method still returns true below.
         if(AppUtils.requirePro(dialog.getContext(), 17))
         {
            String name = this.name;
            String key = isSport
               ? "sport:".concat(AppUtils.mapSportCategory(name))
               : "league:" + dialog.labelFor(name);
            // With selectedSport "Soccer" and name "Premier", key2 is "league:Soccer:Premier" and
            // key3 is "league:Football:Premier".
            String key2 = "league:" + dialog.selectedSport + ":" + name;
            // Older keys stored "Soccer" as "Football"
            String key3 = new StringBuilder("league:")
               .append(dialog.selectedSport.equals("Soccer") ? "Football" : dialog.selectedSport).append(":")
               .append(name).toString();
            // A sport counts as followed only by its own key, while a competition counts as
            // followed if any of its three keys is true.
            if(sharedPreferences.getBoolean(key, false) || !isSport && (sharedPreferences.getBoolean(key2, false) || sharedPreferences.getBoolean(key3, false)))
               followed = true;
            Context context = dialog.getContext();
            String title = new StringBuilder().append(followed ? "Unfollow " : "Follow ").append(name).append("?").toString();
            String noun = "competition";
            StringBuilder message;
            String suffix;
            if(followed)
            {
               message = new StringBuilder("Remove this ");
               if(isSport)
                  noun = "sport";
               suffix = " from Following?";
            }
            else
            {
               message = new StringBuilder("Include this ");
               if(isSport)
                  noun = "sport";
               suffix = " in your Following view. You can change this at any time.";
            }
            // FollowConfirmAction receives the current followed state and all three keys computed
            // here. Following a sport, for example, shows "Include this sport in your Following
            // view. You can change this at any time."
            SettingsSheet.showWithActions(context, title, StringBuilderHelper.appendAll(message, noun, suffix), followed ? "Unfollow" : "Follow", "Not now",
               new FollowToggleTask(dialog, key, followed, name, isSport, key2, key3)).titleView.setText("Sports Guide  /  Following");
            return true;
         }
      }
      return true;
   }
}
