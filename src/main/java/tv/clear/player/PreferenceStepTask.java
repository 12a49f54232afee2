/*
 * Opens a number input for a recording margin. Kind 0 edits recording_before and any other kind
 * edits recording_after, each starting at the stored value (0 if unset). These are the same keys
 * whose summaries PreferenceSummarySupplier modes 0 and 1 show.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStepTask implements Runnable
{
   public final Context context;
   public final int kind;
   public final SharedPreferences preferences;

   public PreferenceStepTask(Context context, SharedPreferences sharedPreferences, int kind)
   {
      this.kind = kind;
      this.context = context;
      preferences = sharedPreferences;
   }

   @Override
   public final void run()
   {
      switch(kind)
      {
         case 0:
            SharedPreferences sharedPreferences = preferences;
            int before = sharedPreferences.getInt("recording_before", 0);
            PrefSaver prefSaver = new PrefSaver(1, sharedPreferences);
            // Passes 30 here and 60 for the after margin, along with the key and a PrefSaver of
            // kind 1 (kind 0 for the after margin).
            SettingsSheet.showNumberInput(context, "Start before programme", "Extra time before scheduled programmes", before, 30, "recording_before", prefSaver);
            return;
         default:
            SharedPreferences sharedPreferences2 = preferences;
            int after = sharedPreferences2.getInt("recording_after", 0);
            PrefSaver prefSaver2 = new PrefSaver(0, sharedPreferences2);
            SettingsSheet.showNumberInput(context, "Stop after programme", "Extra time after the programme ends", after, 60, "recording_after", prefSaver2);
            return;
      }
   }
}
