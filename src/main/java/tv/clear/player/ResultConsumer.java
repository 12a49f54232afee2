/*
 * Consumer used in two flows. Mode 0 takes a new title for the playlist whose id is the argument
 * and writes it everywhere that playlist's title is held. Other modes take a RecurringRule and
 * open a RecordingScheduleDialog for the MediaItem argument.
 */
package tv.clear.player;

import java.util.List;
import java.util.function.Consumer;

/** Applies a new playlist title, or opens the schedule dialog for a recurring rule. */
public final class ResultConsumer implements Consumer {
	public final int mode; public final Object target, argument;

	public ResultConsumer(Object target, Object argument, int mode) {
		this.mode = mode; this.target = target; this.argument = argument;
	}

	@Override public void accept(Object value) {
		switch (mode) {
			case 0: {
				MainActivity activity = (MainActivity) target;
				String id = (String) argument, title = (String) value;
				// Only the "legacy" id also stores the title in preferences under "playlist_name".
				if (id.equals("legacy")) activity.prefs.edit().putString("playlist_name", title).apply();
				for (MediaItem channel : (List<MediaItem>) activity.allChannels) if (channel.sourceType.equals(id)) channel.title = title;
				for (int i = 0; i < activity.playlistSources.size(); i++) {
					Playlist source = (Playlist) activity.playlistSources.get(i);
					// Playlist entries are replaced with a copy that carries the new title and
					// keeps every other field.
					if (source.playlistId.equals(id))
						activity.playlistSources.set(i, new Playlist(source.playlistId, title, source.position, source.url,
							source.logoUrl, source.group, source.epgId, source.userAgent, source.referrer));
				}
				activity.recentKey = ""; activity.updateGroupHeader();
				// Further work for the rename is handed to runWhenIdle, so it runs when the
				// activity is idle.
				activity.runWhenIdle(new TaskRunnable2(activity, id, title, 11), new ClassTouchRunnable(0));
				break;
			}
			default:
				new RecordingScheduleDialog(((RecordingsDialog) target).getContext(), (MediaItem) argument, (RecurringRule) value,
					new RecordingActions((RecordingsDialog) target, 11)).show();
				break;
		}
	}

}
