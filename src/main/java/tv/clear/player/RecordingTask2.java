/*
 * Runs one recordings action chosen by action, often by queuing a new instance of itself with
 * another action. Steps that open WatchDatabase or delete recording data are queued on the
 * dialog's executor, and their results are posted back through the dialog's handler. For example,
 * action 3 queues 9, which drops the resume entry and posts RecordingActions 9. The prompts for
 * actions 4 and 8 pass a new instance to SettingsSheet.showWithActions, and that instance queues
 * the executor step: 10 leads to 12, and 11 leads to the default case.
 */
package tv.clear.player;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Consumer;

public final class RecordingTask2 implements Runnable
{
   public final int action;
   public final RecordingsDialog host;
   public final MediaItem2 item;

   public RecordingTask2(RecordingsDialog recordingsDialog, MediaItem2 mediaItem, int action)
   {
      this.action = action;
      host = recordingsDialog;
      item = mediaItem;
   }

   @Override
   public final void run()
   {
      int action = this.action;
      MediaItem2 mediaItem = item;
      RecordingsDialog recordingsDialog = host;
      switch(action)
      {
         case 0:
            // Actions 0 and 1 differ only in the flag passed to playItem.
            recordingsDialog.playItem(mediaItem, false);
            return;
         case 1:
            recordingsDialog.playItem(mediaItem, true);
            return;
         case 2:
            RecordingScheduler.cancel2(recordingsDialog.getContext(), mediaItem);
            recordingsDialog.loadItems(false);
            return;
         case 3:
            recordingsDialog.executor.execute(new RecordingTask2(recordingsDialog, mediaItem, 9));
            return;
         case 4:
            SettingsSheet.showWithActions(recordingsDialog.getContext(), "Delete recording?", mediaItem.streamUrl, "Delete", "Keep", new RecordingTask2(recordingsDialog, mediaItem, 10));
            return;
         case 5:
         {
            // loading is set before the removal is queued, and RecordingTask3 receives the id of
            // the row to select next.
            recordingsDialog.loading = true;
            ArrayList allItems = recordingsDialog.allItems;
            int index = allItems.indexOf(mediaItem);
            // Select the neighbouring recording after removal
            String nextId = (index < 0 || allItems.size() <= 1) ? "" : ((MediaItem2) allItems.get(index + 1 >= allItems.size() ? index - 1 : index + 1)).id;
            recordingsDialog.executor.execute(new RecordingTask3(recordingsDialog, mediaItem, nextId, 1));
            return;
         }
         case 6:
            try(WatchDatabase watchDatabase = new WatchDatabase(recordingsDialog.getContext()))
            {
               // Only a stored resume record overwrites watchedMs, otherwise the item keeps its
               // own value. Action 13 then launches playback on the handler.
               MediaItem2 resumeById = watchDatabase.getResumeById(mediaItem.id);
               if(resumeById != null)
                  mediaItem.watchedMs = resumeById.watchedMs;
            }
            recordingsDialog.handler.post(new RecordingTask2(recordingsDialog, mediaItem, 13));
            return;
         case 7:
            recordingsDialog.executor.execute(new RecordingTask3(recordingsDialog, mediaItem.id, (Consumer<RecurringRule>) rule -> recordingsDialog.executor.execute(new ActionRunnable3(recordingsDialog, rule, 8)), 2));
            return;
         case 8:
            SettingsSheet.showWithActions(recordingsDialog.getContext(), "Delete recurring schedule?", "Future recordings will be cancelled. Saved recordings are kept.", "Delete", "Keep", new RecordingTask2(recordingsDialog, mediaItem, 11));
            return;
         case 9:
            try(WatchDatabase watchDatabase = new WatchDatabase(recordingsDialog.getContext()))
            {
               watchDatabase.removeResume(mediaItem.id);
            }
            recordingsDialog.handler.post(new RecordingActions(recordingsDialog, 9));
            return;
         case 10:
            recordingsDialog.executor.execute(new RecordingTask2(recordingsDialog, mediaItem, 12));
            return;
         case 11:
            recordingsDialog.executor.execute(new RecordingTask2(recordingsDialog, mediaItem, 16));
            return;
         case 12:
         {
            // The error stays empty when delete2 succeeds, and any exception replaces it with a
            // user message. MessageTask kind 4 is given either one.
            String error = "";
            try {
               RecordingScheduler.delete2(recordingsDialog.getContext(), mediaItem);
            } catch(Exception e) {
               error = "Stop the recording or reconnect its storage before deleting.";
            }
            recordingsDialog.handler.post(new MessageTask(recordingsDialog, error, 4));
            return;
         }
         case 13:
            ArchivePlayerActivity.launch(recordingsDialog.getContext(), mediaItem, false, Collections.emptyList());
            return;
         case 14:
            recordingsDialog.executor.execute(new RecordingTask2(recordingsDialog, mediaItem, 15));
            return;
         case 15:
         {
            String error = "";
            try {
               // This is the same deletion as action 12, with a different message and MessageTask
               // kind 1.
               RecordingScheduler.delete2(recordingsDialog.getContext(), mediaItem);
            } catch(Exception e) {
               error = "Reconnect the recording storage and try again.";
            }
            recordingsDialog.handler.post(new MessageTask(recordingsDialog, error, 1));
            return;
         }
         default:
         {
            // Reached by action 11, which queues 16, and by any other unhandled value.
            Context context = recordingsDialog.getContext();
            String recurringId = mediaItem.id;
            try(WatchDatabase watchDatabase = new WatchDatabase(context))
            {
               // Cancel the alarms of pending recordings that belong to this schedule
               Iterator it = watchDatabase.getAllRecordings().iterator();
               while(it.hasNext()) {
                  MediaItem2 recording = (MediaItem2) it.next();
                  // Only recordings whose plot holds this schedule id and whose backdropUrl is
                  // "scheduled" have their alarm cancelled. All other recordings are left
                  // untouched by this loop.
                  if(recording.plot.equals(recurringId) && recording.backdropUrl.equals("scheduled"))
                     context.getSystemService(AlarmManager.class).cancel(RecordingScheduler.alarmIntent(context, recording.id));
               }
               watchDatabase.cancelRecurring(recurringId);
            }
            recordingsDialog.handler.post(new RecordingActions(recordingsDialog, 3));
            return;
         }
      }
   }
}
