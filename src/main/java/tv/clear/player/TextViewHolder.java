/*
 * View holder that exposes its TextView as label and attaches a LongPressKeyHandler built around
 * that same view.
 */
package tv.clear.player;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder
{
   public final LongPressKeyHandler helper;
   public final TextView label;

   public TextViewHolder(TextView textView)
   {
      super(textView);
      label = textView;
      helper = new LongPressKeyHandler(textView);
   }
}
