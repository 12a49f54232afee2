/*
 * Runs one of several UI actions chosen by kind, casting target and payload to the types that
 * action expects. Kinds 0 to 2 act on a VodLibraryActivity, and kinds 3 and 4 refresh a single
 * adapter row. Kinds 5 and 7 and the default act on a RecordingsDialog, and kind 6 forwards a
 * playlist's id and name to a PickerCallback.
 */
package tv.clear.player;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public final class ActionRunnable3 implements Runnable
{
	public final int kind;

	public final Object target;

	public final Object payload;

	public ActionRunnable3(Object target, Object payload, int kind)
	{
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public void run()
	{
		switch(this.kind)
		{
			case 0:
			{
				VodLibraryActivity activity = (VodLibraryActivity) this.target;
				Runnable callback = (Runnable) this.payload;

				// The callback is skipped once the activity is finishing or destroyed.
				if(!activity.isFinishing() && !activity.isDestroyed())
				{
					callback.run();
				}

				return;
			}

			case 2:
			{
				VodLibraryActivity activity = (VodLibraryActivity) this.target;
				Map.Entry selected = (Map.Entry) this.payload;

				activity.categoryFilter = (String) selected.getKey();
				activity.closeSidebar();
				activity.refreshFilter();

				return;
			}

			case 1:
			{
				VodLibraryActivity activity = (VodLibraryActivity) this.target;
				String resumeId = (String) this.payload;

				// The database is closed by try-with-resources before the reload task is posted.
				try(WatchDatabase db = new WatchDatabase(activity))
				{
					db.removeResume(resumeId);
				}

				activity.postRunnable(new VodLibraryTask(activity, 0));

				return;
			}

			case 3:
			{
				TitleAdapter adapter = (TitleAdapter) this.target;
				LayoutHolder holder = (LayoutHolder) this.payload;
				int position = holder.getBindingAdapterPosition();

				// A position of -1 is skipped, so only a real row index reaches notifyItemChanged.
				if(position != -1)
				{
					adapter.notifyItemChanged(position);
				}

				return;
			}

			case 4:
			{
				VodAdapter adapter = (VodAdapter) this.target;
				LayoutHolder holder = (LayoutHolder) this.payload;
				int position = holder.getBindingAdapterPosition();

				if(position != -1)
				{
					adapter.notifyItemChanged(position);
				}

				return;
			}

			case 5:
			{
				RecordingsDialog dialog = (RecordingsDialog) this.target;
				SettingsDialog[] holder = (SettingsDialog[]) this.payload;

				holder[0].dismiss();

				Context context = dialog.getContext();
				Intent intent = new Intent(context, RecordingFolderActivity.class);
				context.startActivity(intent);

				return;
			}

			case 6:
			{
				PickerCallback callback = (PickerCallback) this.target;
				Playlist message = (Playlist) this.payload;
				callback.accept(message.playlistId, message.name);
				return;
			}
			case 7:
			{
				RecordingsDialog dialog = (RecordingsDialog) this.target;
				dialog.catchUpChannel = (MediaItem) this.payload;
				// Clearing selectedId before loadItems(true) reloads the list for the new catch-up
				// channel with nothing selected.
				dialog.selectedId = "";
				dialog.loadItems(true);
				return;
			}

			default:
			{
				RecordingsDialog dialog = (RecordingsDialog) this.target;
				RecurringRule rule = (RecurringRule) this.payload;
				String error = "";
				try
				{
					// The rule's enabled flag is toggled and the rule is saved; any exception is
					// turned into a message for the user instead of being thrown.
					rule.enabled = !rule.enabled;
					RecordingScheduler.addRecurringRule(dialog.getContext(), rule);
				}
				catch(Exception e)
				{
					error = "Could not change schedule. Check storage and permissions.";
				}
				String message = error;
				// The message is posted through the dialog's handler, so it is sent even when
				// empty.
				dialog.handler.post(new MessageTask(dialog, message, 2));
			}
		}
	}
}
