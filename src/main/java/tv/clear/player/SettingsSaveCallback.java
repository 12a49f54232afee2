/*
 * Runs once a channel settings save finishes, copying the saved flags into the dialog rows and
 * refreshing the list and status.
 */
package tv.clear.player;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

/** Consumer applying the result of a settings save to the dialog rows. */
public final class SettingsSaveCallback implements Consumer<Boolean> {
	public final ChannelManagerDialog target;
	public final LinkedHashMap<String, Boolean> values;
	public final int scrollY;

	public SettingsSaveCallback(final ChannelManagerDialog target, final LinkedHashMap<String, Boolean> values, final int scrollY) {
		this.target = target;
		this.values = values;
		this.scrollY = scrollY;
	}

	@Override public void accept(final Boolean saved) {
		final var dialog = target;
		// Cleared before anything else, so the dialog leaves its saving state whether the save
		// worked or not.
		dialog.saving = false;
		// Only a successful save updates the rows; after a failure the previous values stay.
		if (saved) for (final var item : dialog.names) {
			if (values.containsKey(item.id)) {
				// In showOnly mode the saved flag sets visibility (selected); otherwise it sets
				// favorite. Rows whose id is absent from values are left as they are.
				if (dialog.showOnly) item.selected = values.get(item.id);
				else item.favorite = values.get(item.id);
			}
		}
		dialog.rowAdapter.notifyDataSetChanged();
		dialog.updateStatus();
		if (!saved) dialog.statusText.setText("Could not save. Your previous settings are kept.");
		// A negative scrollY skips the task that would otherwise be posted to rowList for the next
		// animation frame.
		if (scrollY >= 0) dialog.rowList.postOnAnimation(new androidx.activity.k_2(dialog, scrollY, 3));
	}
}
