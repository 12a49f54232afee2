/*
 * Receives the value and label chosen in a recordings-filter picker. It stores them in the field
 * chosen by fieldKey and updates that filter's button, then closes the picker and re-filters the
 * list. Any key other than "Playlist" or "Channel" sets the date filter.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/** Applies the selected filter value and refreshes the list. */
public final class PickerCallback implements BiConsumer<String, String> {
	public final RecordingsDialog form;
	public final String fieldKey;
	public final SettingsDialog[] dialogHolder;

	public PickerCallback(RecordingsDialog form, String fieldKey, SettingsDialog[] dialogHolder) {
		this.form = form;
		this.fieldKey = fieldKey;
		this.dialogHolder = dialogHolder;
	}

	@Override public void accept(String value, String label) {
		RecordingsDialog dialog = form;
		ArrayList allItems = dialog.allItems;

		if (fieldKey.equals("Playlist")) { dialog.playlistFilter = value; dialog.playlistsButton.setText(label); }
		else if (fieldKey.equals("Channel")) { dialog.channelFilter = value; dialog.channelsButton.setText(label); }
		else { dialog.dateFilter = value; dialog.datesButton.setText(label); }
		// dialogHolder[0] must already hold the picker by the time a value is chosen, or this
		// dismiss fails.
		dialogHolder[0].dismiss();
		// The previous selection is cleared before filtering. Afterwards the first element of
		// allItems, if there is one, is shown in the details pane.
		dialog.selectedId = "";
		dialog.applyFilters();
		if (!allItems.isEmpty()) dialog.showDetails((MediaItem2) allItems.get(0));
	}

}
