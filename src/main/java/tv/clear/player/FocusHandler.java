/*
 * Focus listener for two MainActivity views. In mode 0, gaining focus outside TV mode re-applies
 * the nav state; in other modes it scrolls the action row back to its start.
 */
package tv.clear.player;

import android.view.View;

/** Focus callbacks for MainActivity views. */
public final class FocusHandler implements View.OnFocusChangeListener {
	public final int mode;
	public final MainActivity activity;

	public FocusHandler(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override public void onFocusChange(View view, boolean focused) {
		switch (mode) {
			case 0:
				// Passing the current navExpanded value re-applies the existing state instead of
				// toggling it.
				if (focused) { if (!activity.mode.equals("TV")) activity.setNavExpanded(activity.navExpanded); }
				break;
			default:
				if (focused) activity.actionScroll.smoothScrollTo(0, 0);
				break;
		}
	}

}
