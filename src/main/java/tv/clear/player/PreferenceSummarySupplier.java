/*
 * Builds the one-line summary for a recording or seek setting. Modes 0 and 1 show the
 * recording_before and recording_after minutes, with 0 when unset. Mode 2 shows the rewind step
 * and any other mode the forward step, both read through readSeekSeconds.
 */
package tv.clear.player;

import android.content.SharedPreferences;

import java.util.function.Supplier;

public final class PreferenceSummarySupplier implements Supplier
{
   public final int mode;
   public final SharedPreferences preferences;

   public PreferenceSummarySupplier(SharedPreferences sharedPreferences, int mode)
   {
      this.mode = mode;
      preferences = sharedPreferences;
   }

   @Override
   public final Object get()
   {
      switch(mode)
      {
         case 0:
            // With recording_before set to 5, this reads "Start before programme · 5 min".
            return "Start before programme \u00b7 " + preferences.getInt("recording_before", 0) + " min";
         case 1:
            return "Stop after programme \u00b7 " + preferences.getInt("recording_after", 0) + " min";
         case 2:
            return "Rewind step \u00b7 " + AppUtils.readSeekSeconds(preferences, false) + " sec";
         default:
            return "Forward step \u00b7 " + AppUtils.readSeekSeconds(preferences, true) + " sec";
      }
   }
}
