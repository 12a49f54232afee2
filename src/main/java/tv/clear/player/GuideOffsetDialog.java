/*
 * Side-sheet dialog for editing a guide time offset in minutes. Step buttons call adjustOffset,
 * which clamps the value and calls refreshLabels. refreshLabels updates the value line and, when
 * an example programme is given, a before-and-after preview of its times. A null offset means the
 * playlist value is used, and any step turns it into a number. Reset, Save and Cancel go through
 * DialogActionRunnable with kinds 0, 1 and 2.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedDispatcher;

public final class GuideOffsetDialog extends ComponentDialog
{
   public final ActivityBiConsumer callback;
   public final Programme example;
   public final TextView hintView;
   public boolean locked;
   /**
    * Null stands for using the playlist offset. Otherwise the value is in minutes, kept between
    * -1440 and 1440 by adjustOffset.
    */
   public Integer offsetMinutes;
   public final TextView previewView;
   public final TextView valueView;

   public GuideOffsetDialog(Context context, String message, Integer currentOffset, Programme exampleProg, ActivityBiConsumer biConsumer)
   {
      super(context);
      offsetMinutes = currentOffset;
      example = exampleProg;
      callback = biConsumer;
      // Feature 1 is Window.FEATURE_NO_TITLE, and it has to be requested before setContentView.
      requestWindowFeature(1);
      LinearLayout screenLayout = new LinearLayout(context);
      screenLayout.setOrientation(LinearLayout.VERTICAL);
      screenLayout.setPadding(dp(20), dp(22), dp(20), dp(16));
      screenLayout.setBackgroundColor(-15129300);
      screenLayout.setTag("guide_offset_screen");
      
      TextView titleView = createTextView("Guide time offset", 21);
      screenLayout.addView(titleView);

      TextView descView = createTextView(message, 12);
      descView.setPadding(0, dp(10), 0, dp(16));
      screenLayout.addView(descView);

      valueView = createTextView("", 24);
      valueView.setTag("offset_value");
      screenLayout.addView(valueView);

      TextView noteView = createTextView("Positive values move programmes later. Channel values replace the playlist offset.", 11);
      screenLayout.addView(noteView);

      // Adds one row per step size, each with a minus and a plus button. The third OffsetRunnable
      // argument tells the two buttons apart.
      int[] steps = new int[] { 60, 5, 1 };
      for (int step : steps)
      {
         LinearLayout row = new LinearLayout(context);
         Button minusBtn = createButton("\u2212 " + step + " min", new OffsetRunnable(this, step, 0));
         row.addView(minusBtn, new LinearLayout.LayoutParams(0, dp(42), 1f));
         Button plusBtn = createButton("+ " + step + " min", new OffsetRunnable(this, step, 1));
         row.addView(plusBtn, new LinearLayout.LayoutParams(0, dp(42), 1f));
         screenLayout.addView(row);
      }

      Button resetBtn = createButton("Reset to zero", new DialogActionRunnable(this, 0));
      resetBtn.setTag("offset_reset");
      screenLayout.addView(resetBtn);

      previewView = createTextView("", 11);
      previewView.setTag("offset_preview");
      previewView.setPadding(0, dp(12), 0, dp(12));
      // Zero height with weight 1 lets the preview take all spare height, which pushes the hint
      // and the action row to the bottom.
      screenLayout.addView(previewView, new LinearLayout.LayoutParams(-1, 0, 1f));

      hintView = createTextView("", 11);
      screenLayout.addView(hintView);

      LinearLayout actionRow = new LinearLayout(context);
      Button saveBtn = createButton("Save", new DialogActionRunnable(this, 1));
      saveBtn.setTag("offset_save");
      actionRow.addView(saveBtn, new LinearLayout.LayoutParams(0, dp(42), 1f));
      Button cancelBtn = createButton("Cancel", new DialogActionRunnable(this, 2));
      actionRow.addView(cancelBtn, new LinearLayout.LayoutParams(0, dp(42), 1f));
      screenLayout.addView(actionRow);

      setContentView(screenLayout);
      OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
      dispatcher.addCallback(new CallbackRegistry(4, this));
      // Fills the value and preview text once, before the dialog is shown.
      refreshLabels();
   }

   public final void adjustOffset(int stepMinutes)
   {
      // While locked is set, steps are ignored and the labels stay as they are.
      if(locked)
         return;
      Integer current = offsetMinutes;
      // Null counts as 0, so the first step always gives a number. For example, null plus 60 gives
      // 60, and 1430 plus 60 is clamped to 1440.
      offsetMinutes = Math.max(-1440, Math.min(1440, (current == null ? 0 : current) + stepMinutes));
      refreshLabels();
   }

   public final Button createButton(String label, Runnable action)
   {
      Button btn = new Button(getContext());
      btn.setAllCaps(false);
      btn.setText(label);
      btn.setTextSize(12f);
      btn.setTextColor(Color.WHITE);
      btn.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
      btn.setOnClickListener(new RunnableClickListener(2, action));
      return btn;
   }

   public final int dp(int dp)
   {
      // Rounds to the nearest pixel, so 42 at density 1.5 gives 63.
      return Math.round((dp) * getContext().getResources().getDisplayMetrics().density);
   }

   public final void refreshLabels()
   {
      Integer current = offsetMinutes;
      int offset = current == null ? 0 : current;
      // The "Playlist ·" prefix appears only while the dialog has no offset of its own.
      String valueText = (offsetMinutes == null ? "Playlist \u00b7 " : "").concat(AppUtils.formatUtcOffset(offset));
      valueView.setText(valueText);
      if(example == null)
      {
         previewView.setText("The offset applies to saved and newly refreshed guide data. Original provider times are kept.");
         return;
      }
      // shiftTimeRange gives the displayed times, while the Provider line still reads the
      // example's own start and end.
      Programme shifted = AppUtils.shiftTimeRange(example, offset);
      String previewText = "Example \u00b7 " + example.title + "\nProvider: " + DateFormat.format("EEE HH:mm", example.startTime) + " \u2013 " + DateFormat.format("HH:mm", example.endTime) + "\nDisplayed: " + DateFormat.format("EEE HH:mm", shifted.startTime) + " \u2013 " + DateFormat.format("HH:mm", shifted.endTime);
      previewView.setText(previewText);
   }

   public final TextView createTextView(String text, int textSizeSp)
   {
      TextView tv = new TextView(getContext());
      tv.setText(text);
      tv.setTextSize(textSizeSp);
      tv.setTextColor(Color.WHITE);
      return tv;
   }

   @Override
   public final void show()
   {
      super.show();
      Window window = getWindow();
      // After super.show(), the window gets a transparent background, a 0.55 dim behind it, and a
      // dp(370)-wide, full-height (-1) panel at the end edge.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setDimAmount(0.55f);
      window.addFlags(2); // FLAG_DIM_BEHIND
      window.setGravity(8388613); // Gravity.END
      window.setLayout(dp(370), -1);
   }
}
