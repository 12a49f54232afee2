/*
 * Handles a failed save by clearing the activity's busy flag and passing false to the callback.
 * Mode 0 also shows a status message.
 */
package tv.clear.player;

import java.util.function.Consumer;

/** Failure callback that clears the activity's busy flag and reports false to the caller. */
public final class SaveFailureTask implements Runnable {
	public final int mode;
	public final MainActivity activity;
	public final Consumer<Boolean> callback;

	public SaveFailureTask(final MainActivity activity, final Consumer<Boolean> callback, final int mode) {
		this.mode = mode;
		this.activity = activity;
		this.callback = callback;
	}

	@Override public void run() {
		var activity = this.activity;
		var onResult = (Consumer<Boolean>) callback;
		switch (mode) {
			case 0:
			// A destroyed activity skips everything, including the callback, so the caller gets no
			// result in that case.
			if (!activity.isDestroyed()) {
				activity.busy = false;
				onResult.accept(false);
				activity.showStatus("Group change could not be saved");
			}
			break;
			case 1:
			if (!activity.isDestroyed()) {
				activity.busy = false;
				onResult.accept(false);
			}
			break;
			default:
			if (!activity.isDestroyed()) {
				activity.busy = false;
				onResult.accept(false);
			}
			break;
		}
	}
}
