/*
 * Runs one of three jobs by action. Action 0 reschedules MainActivity's sync task for a deadline,
 * and action 1 hands a time to scheduleAt. The default builds the sports guide index in stages: it
 * filters sport channels, posts a quick result from within 90 minutes of now, then a full result
 * from six hours back to 48 hours ahead, each through the dialog's uiHandler. Between stages it
 * stops once the dialog is disposed or the thread is interrupted. Finally it prunes the title
 * analysis cache and rewrites its file.
 */
package tv.clear.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import analysis.TitleAnalysisCache;
import digest.DigestState;

public final class SportsIndexTask implements Runnable {
   public final int action;
   public final Object target;
   /**
    * For action 0 a deadline on the SystemClock.elapsedRealtime clock; for the default action the
    * time that centres the guide windows.
    */
   public final long time;

   public SportsIndexTask(int action, long time, Object target) {
      this.action = action;
      this.target = target;
      this.time = time;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0:
            MainActivity mainActivity = (MainActivity)this.target;
            long deadline = this.time;
            // Nothing happens when the activity is in the background or destroyed.
            if (mainActivity.foreground && !mainActivity.isDestroyed()) {
               mainActivity.mainHandler.removeCallbacks(mainActivity.syncTask);
               // Removing first keeps a single pending sync. A deadline 5000 ms ahead posts it for
               // 5000 ms, while one already past leaves it removed with nothing posted.
               long delay = deadline - SystemClock.elapsedRealtime();
               if (delay > 0L) {
                  mainActivity.mainHandler.postDelayed(mainActivity.syncTask, delay);
               }
            } else {
               return;
            }

            return;
         case 1:
            MainActivity.scheduleAt((MainActivity)this.target, this.time);
            break;
         default:
            SportsGuideDialog sportsGuideDialog = (SportsGuideDialog)this.target;
            long now = this.time;
            long startedAt = SystemClock.elapsedRealtime();
            ArrayList<MediaItem> candidates = new ArrayList();
            Iterator channels = sportsGuideDialog.playlistChannels.iterator();

            while(channels.hasNext()) {
               MediaItem channel = (MediaItem)channels.next();
               // Only channels the classifier accepts are queried, and the same candidate list
               // feeds both passes.
               if (SportClassifier.isSportProgramme(channel)) {
                  candidates.add(channel);
               }
            }

            // The cache is loaded once and shared by both passes, then pruned and saved at the
            // end.
            TitleAnalysisCache cache = TitleAnalysisCache.load(new File(sportsGuideDialog.getContext().getCacheDir(), "sports-title-analysis.bin"));

            // quick pass over the programmes around now
            try {
               PlaylistDatabase playlistDatabase = new PlaylistDatabase(sportsGuideDialog.getContext());
               boolean cancelled = false;

               try {
                  // 5400000 ms is 90 minutes on each side of now.
                  ArrayList<MediaItem> liveChildren = playlistDatabase.loadGuideForChannels(now - 5400000L, now + 5400000L, candidates);
                  if (sportsGuideDialog.disposed || Thread.currentThread().isInterrupted()) {
                     cancelled = true;
                  } else {
                     MediaIndex mediaIndex = new MediaIndex(liveChildren, cache);
                     // The dialog gets a first index and upcoming events early, before the slower
                     // full load.
                     sportsGuideDialog.uiHandler.post(new PlayerUpdateTask(sportsGuideDialog, mediaIndex, 0));
                     List<EpgProgram> upcoming = SportClassifier.collectUpcoming(liveChildren, now, cache, false);
                     sportsGuideDialog.uiHandler.post(new TaskRunner(sportsGuideDialog, upcoming, 26));
                     Log.d("ClearTVPerf", "sports_live_pass_ms=" + (SystemClock.elapsedRealtime() - startedAt));
                  }
               } catch (Throwable e) {
                  try {
                     playlistDatabase.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }

                  throw e;
               }

               playlistDatabase.close();
               // The return waits until after close so a cancelled quick pass does not leave the
               // database open.
               if (cancelled) {
                  return;
               }
            } catch (Exception e) {
            }

            if (sportsGuideDialog.disposed || Thread.currentThread().isInterrupted()) {
               return;
            }

            // full pass over the wider time range
            ArrayList<MediaItem> listItems = new ArrayList();

            try {
               PlaylistDatabase playlistDatabase = new PlaylistDatabase(sportsGuideDialog.getContext());

               try {
                  if (!sportsGuideDialog.disposed) {
                     // 21600000 ms is six hours back and 172800000 ms is 48 hours ahead; a failure
                     // leaves the list empty.
                     listItems.addAll(playlistDatabase.loadGuideForChannels(now - 21600000L, now + 172800000L, candidates));
                  }
               } catch (Throwable e) {
                  try {
                     playlistDatabase.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }

                  throw e;
               }

               playlistDatabase.close();
            } catch (Exception e) {
            }

            Log.d("ClearTVPerf", "sports_database_ms=" + (SystemClock.elapsedRealtime() - startedAt) + " candidates=" + candidates.size() + " loaded=" + listItems.size());
            SystemClock.elapsedRealtime();
            if (sportsGuideDialog.disposed || Thread.currentThread().isInterrupted()) {
               return;
            }

            long indexStart = SystemClock.elapsedRealtime();
            // An empty full load falls back to the dialog's raw channel list for both the index
            // and the events.
            MediaIndex mediaIndex = new MediaIndex(listItems.isEmpty() ? sportsGuideDialog.playlistChannels : listItems, cache);
            Log.d("ClearTVPerf", "sports_index_ms=" + (SystemClock.elapsedRealtime() - indexStart));
            if (sportsGuideDialog.disposed || Thread.currentThread().isInterrupted()) {
               return;
            }

            sportsGuideDialog.uiHandler.post(new PlayerUpdateTask(sportsGuideDialog, mediaIndex, 1));
            SystemClock.elapsedRealtime();
            long eventStart = SystemClock.elapsedRealtime();
            // The last argument is true here and false in the quick pass.
            List<EpgProgram> events = SportClassifier.collectUpcoming(listItems.isEmpty() ? sportsGuideDialog.playlistChannels : listItems, now, cache, true);
            Log.d("ClearTVPerf", "sports_events_ms=" + (SystemClock.elapsedRealtime() - eventStart) + " events=" + events.size() + " groups_rebuilt=" + ((DigestState)cache.digest).misses + " groups_reused=" + ((DigestState)cache.digest).hits);
            SystemClock.elapsedRealtime();
            // Posted before the next cancellation check, so the dialog receives the full results
            // even if disposal follows.
            sportsGuideDialog.uiHandler.post(new TaskRunnable(sportsGuideDialog, listItems, mediaIndex, events, 6));
            if (sportsGuideDialog.disposed || Thread.currentThread().isInterrupted()) {
               return;
            }

            // Same fallback as above, so pruning keeps entries for whatever list the index was
            // built from.
            if (listItems.isEmpty()) {
               listItems = sportsGuideDialog.playlistChannels;
            }

            // drop cached entries for names and titles that are no longer present
            Set<String> activeReferences = new HashSet();
            // Channel names and programme titles together form the set of keys worth keeping.
            Iterator channelEntries = listItems.iterator();

            while(channelEntries.hasNext()) {
               MediaItem channelEntry = (MediaItem)channelEntries.next();
               activeReferences.add(channelEntry.name);
               Iterator programmes = channelEntry.children.iterator();

               while(programmes.hasNext()) {
                  Programme programme = (Programme)programmes.next();
                  activeReferences.add(programme.title);
               }
            }

            ((HashMap)cache.titleTokens).keySet().retainAll(activeReferences);
            ((HashMap)cache.channelTitles).keySet().retainAll(activeReferences);
            ((HashMap)cache.eventTypes).keySet().retainAll(activeReferences);
            ((HashMap)cache.leagues).keySet().retainAll(activeReferences);
            ((HashMap)cache.groups).keySet().removeIf(new FilterPredicate(6, activeReferences));
            Context context = sportsGuideDialog.getContext();
            File file = new File(context.getCacheDir(), "sports-title-analysis.bin");
            HashMap leagues = (HashMap)cache.leagues;
            HashMap eventTypes = (HashMap)cache.eventTypes;
            // The temporary path is the cache path with ".tmp" appended.
            File temp = new File(file + ".tmp");

            // write to a temporary file first, then move it over the cache file
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
               // After this header come three maps, then event types as key and boolean pairs,
               // then leagues as key, count and strings, then the digest. Any reader must expect
               // this order.
               output.writeInt(1448363826);
               TitleAnalysisCache.writeMap(output, (HashMap)cache.titleTokens);
               TitleAnalysisCache.writeMap(output, (HashMap)cache.channelTitles);
               TitleAnalysisCache.writeMap(output, (HashMap)cache.groups);
               // More than 60000 entries in either map aborts the write through the catch, leaving
               // the old cache file in place.
               if (eventTypes.size() > 60000 || leagues.size() > 60000) {
                  throw new IOException();
               }

               output.writeInt(eventTypes.size());
               Iterator entries = eventTypes.entrySet().iterator();

               while(entries.hasNext()) {
                  Map.Entry entry = (Map.Entry)entries.next();
                  // ensureActive runs before every entry; an exception from it abandons the write
                  // and deletes the temporary file.
                  TitleAnalysisCache.ensureActive();
                  output.writeUTF((String)entry.getKey());
                  output.writeBoolean((Boolean)entry.getValue());
               }

               output.writeInt(leagues.size());
               entries = leagues.entrySet().iterator();

               while(entries.hasNext()) {
                  Map.Entry entry = (Map.Entry)entries.next();
                  TitleAnalysisCache.ensureActive();
                  output.writeUTF((String)entry.getKey());
                  output.writeInt(((Set<?>)entry.getValue()).size());
                  Iterator values = ((Set)entry.getValue()).iterator();

                  while(values.hasNext()) {
                     String league = (String)values.next();
                     output.writeUTF(league);
                  }
               }

               ((DigestState)cache.digest).write(output);
            } catch (Exception e) {
               // A partial temporary file is removed so it is never moved over the cache.
               temp.delete();
               return;
            }

            try {
               TitleAnalysisCache.ensureActive();
               // The cache file is replaced only after the temporary file was written completely;
               // if the move fails, the temporary file is deleted.
               Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
               temp.delete();
            }
            break;
      }

   }
}
