/*
 * View holder that exposes its TextView as label and attaches a LongPressKeyHandler built around
 * that same view.
 */
package tv.clear.player;

import android.widget.TextView;

import app.sports.ViewHolderBase;

public final class TextViewHolder extends ViewHolderBase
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
