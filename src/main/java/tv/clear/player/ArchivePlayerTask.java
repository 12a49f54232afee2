/*
 * Drives the archive and recording player by action code, reading and writing the
 * ArchivePlayerActivity's shared fields. The default action opens both databases and resolves the
 * channel, the next programme, and either the recording file or the archive source. It then posts
 * action 1 on success, or action 2 on any exception, to mainHandler. Action 1 fills the labels and
 * seeks to the start position, action 2 shows the unavailable message, action 3 hides the
 * controls, and action 0 switches to the next alternate route.
 */
package tv.clear.player;

import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.storage.ArchiveUrls;

public final class ArchivePlayerTask implements Runnable {
   public final int action;
   public final ArchivePlayerActivity activity;

   public ArchivePlayerTask(ArchivePlayerActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      ArchivePlayerActivity activity = this.activity;
      switch (this.action) {
         case 0:
            ArrayList routes = activity.getIntent().getStringArrayListExtra("alternate_routes");
            // The extra is a flat list with five strings per route: id, provider, source id, start
            // and end time. The check needs index+4 inside the list, so with 10 entries index 0
            // and then 5 succeed and index 10 stops.
            if (routes != null && activity.alternateIndex + 4 < routes.size()) {
               MediaItem2 item = new MediaItem2();
               item.id = (String)routes.get(activity.alternateIndex++);
               item.provider = (String)routes.get(activity.alternateIndex++);
               item.sourceId = (String)routes.get(activity.alternateIndex++);
               item.startTime = Long.parseLong((String)routes.get(activity.alternateIndex++));
               item.endTime = Long.parseLong((String)routes.get(activity.alternateIndex++));
               // Type and stream URL carry over from the item being replaced; the player's stop()
               // runs before the new item loads at the last position.
               item.type = activity.currentItem.type;
               item.streamUrl = activity.currentItem.streamUrl;
               activity.player.stop();
               activity.currentItem = item;
               activity.startLoading(item, activity.lastPosition);
            }
            break;
         case 1:
            if (activity.isFinishing()) {
               return;
            }

            // The activity may have finished or dropped its player while the lookup ran, and then
            // nothing is updated.
            if (activity.player == null) {
               return;
            }

            // Reads like "CATCH-UP  ·  name  ·  time range"; any type other than "archive" is
            // labelled as a recording, and a missing channel as a saved one.
            activity.subtitleView.setText((activity.currentItem.type.equals("archive") ? "CATCH-UP" : "RECORDING") + "  ·  " + (activity.sourceInfo == null ? "Saved channel" : activity.sourceInfo.name) + "  ·  " + AppUtils.formatTimeRange(activity.currentItem.startTime, activity.currentItem.endTime));
            if (activity.sourceInfo != null) {
               activity.transportBar.setItem(activity.sourceInfo);
            } else {
               // 8 is View.GONE; without a channel there is nothing to bind to the bar.
               activity.transportBar.setVisibility(8);
            }

            // The next-programme status wins, otherwise the channel title, or empty text when no
            // channel was found.
            activity.detailView.setText(activity.status.isEmpty() ? (activity.sourceInfo == null ? "" : activity.sourceInfo.title) : activity.status);
            activity.seekTo(activity.startPosition);
            activity.mainHandler.post(activity.focusHandler);
            activity.showControls();
            break;
         case 2:
            activity.loadingView.setVisibility(8);
            activity.errorView.setText("This programme is no longer available. Back to return.");
            break;
         case 3:
            activity.controlsLayout.setVisibility(8);
            break;
         default:
            Handler handler = activity.mainHandler;

            try (PlaylistDatabase playlistDatabase = new PlaylistDatabase(activity);
                 WatchDatabase recordingDatabase = new WatchDatabase(activity)) {
               activity.sourceInfo = playlistDatabase.findChannel(activity.currentItem.sourceId);
               if (activity.sourceInfo != null) {
                  // look four hours ahead for the programme that follows
                  List<MediaItem> result = playlistDatabase.loadGuideForChannels(activity.currentItem.endTime, activity.currentItem.endTime + 14400000L, Collections.singletonList(activity.sourceInfo.copy()));
                  // Only one channel is passed, so the first result holds its programmes; an empty
                  // result throws and ends in action 2.
                  Iterator iterator = result.get(0).children.iterator();

                  while (true) {
                     if (iterator.hasNext()) {
                        Programme item = (Programme)iterator.next();
                        // Programmes beginning before the current item ends are skipped; the first
                        // one starting at or after that end becomes the status and the loop stops.
                        if (item.startTime < activity.currentItem.endTime) {
                           continue;
                        }

                        activity.status = "Next · " + DateFormat.format("h:mm a", item.startTime) + " · " + item.title;
                        break;
                     }
                     break;
                  }
               }

               // A channel from a provider other than the item's is dropped only after the guide
               // lookup, so the status text may still come from it.
               if (activity.sourceInfo != null && !activity.sourceInfo.sourceType.equals(activity.currentItem.provider)) {
                  activity.sourceInfo = null;
               }

               if (activity.currentItem.type.equals("recording")) {
                  MediaItem2 item = recordingDatabase.getRecordingById(activity.currentItem.id);
                  if (item == null || !item.isComplete() || (!item.imageUrl.startsWith("smb:") && (!item.imageUrl.startsWith("content://") ? !RecordingScheduler.isRecordingFile(activity, item.imageUrl) || !(new File(item.imageUrl)).exists() : !DocumentUtils.canAccessUri(activity, item.imageUrl) || DocumentUtils.queryDisplayName(activity, Uri.parse(item.imageUrl)).isEmpty()))) {
                     throw new IllegalStateException();
                  }

                  activity.currentItem.imageUrl = item.imageUrl;
                  // Duration is clamped to at least 1, so an end equal to the start gives 1 rather
                  // than 0.
                  activity.durationMs = Math.max(1L, item.endTime - item.startTime);
               } else {
                  Playlist playlist = playlistDatabase.findPlaylist(activity.currentItem.provider);
                  activity.provider = playlist;
                  // Archive playback needs both the channel and its playlist; if either is
                  // missing, action 2 is posted.
                  if (activity.sourceInfo == null || playlist == null) {
                     throw new IllegalStateException();
                  }

                  // Xtream playlists resolve a session through ArchiveUrls; other playlists only
                  // need a channel that supports archive.
                  if (playlist.url.equals("xtream")) {
                     activity.session = (new ArchiveUrls(activity, 2)).resolve(activity.sourceInfo, activity.provider);
                  } else if (!AppUtils.supportsCatchup(activity.sourceInfo)) {
                     throw new IllegalStateException();
                  }
               }

               handler.post(new ArchivePlayerTask(activity, 1));
            } catch (Exception e) {
               handler.post(new ArchivePlayerTask(activity, 2));
            }
            break;
      }

   }
}
