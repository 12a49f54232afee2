/*
 * Turns the keyboard's Done action into a click on the given button and returns true only for
 * IME_ACTION_DONE, so every other action falls through to the default handling; all kind values
 * behave the same.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EditorDoneClickListener implements TextView.OnEditorActionListener
{
	public final int kind;
	public final Button button;

	public EditorDoneClickListener(Button button, int kind)
	{
		this.kind = kind;
		this.button = button;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		switch(this.kind)
		{
			case 0:
			{
				boolean handled = (actionId == EditorInfo.IME_ACTION_DONE);

				if(handled)
				{
					this.button.performClick();
				}

				return handled;
			}

			default:
			{
				boolean handled = (actionId == EditorInfo.IME_ACTION_DONE);
				if(handled)
				{
					this.button.performClick();
				}

				return handled;
			}
		}
	}
}
