/*
 * Button actions for a GuideOffsetDialog: 0 resets the offset to zero, 1 saves it, and any other
 * value closes the dialog. Every action is ignored while the dialog is locked.
 */
package tv.clear.player;

/** Reset, save and close actions of a GuideOffsetDialog. */
public final class DialogActionRunnable implements Runnable {
	public final int action; public final GuideOffsetDialog dialog;
	public DialogActionRunnable(GuideOffsetDialog dialog, int action) { this.action = action; this.dialog = dialog; }
	@Override public void run() { switch (action) {
		case 0: if (!dialog.locked) { dialog.offsetMinutes = 0; dialog.refreshLabels(); } break;
		// The dialog is locked before the callback, so further presses do nothing while the save
		// is pending. ResultConsumer2 receives the outcome.
		case 1: if (!dialog.locked) { dialog.locked = true; dialog.hintView.setText("Saving…");
			dialog.callback.accept(dialog.offsetMinutes, new ResultConsumer2(dialog, 0)); } break;
		default: if (!dialog.locked) dialog.dismiss(); break;
	} }

}
