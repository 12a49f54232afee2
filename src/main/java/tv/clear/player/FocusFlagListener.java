/*
 * Sets the dialog's xtreamSelected flag to a fixed value whenever the listened view gains focus.
 */
package tv.clear.player;

import android.view.View;

/** Listener routing dialog focus events into a named boolean flag. */
public final class FocusFlagListener implements View.OnFocusChangeListener {
	public final PlaylistSetupDialog target;
	public final boolean focused;

	public FocusFlagListener(final PlaylistSetupDialog target, final boolean focused) {
		this.target = target;
		this.focused = focused;
	}

	@Override public void onFocusChange(final View view, final boolean hasFocus) {
		// Losing focus leaves the flag as it is; only the next view to gain focus changes it.
		if (hasFocus) target.xtreamSelected = focused;
	}
}
