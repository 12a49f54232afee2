/*
 * Runs one operation on a Playlist for MainActivity, with action picking which: moving it in the
 * order, showing its channels or guide actions, showing its source parameters, or deleting it.
 * Deletion has two stages. Action 4 stops running updates for the playlist and collects its
 * channel ids. It then hands action 7, which falls to the default branch and removes the stored
 * rows in one transaction, to runWhenIdle along with the follow-up.
 */
package tv.clear.player;

/** Runnable whose {@code action} selects which operation to perform on a playlist. */
public final class ActionTask implements Runnable {
  public final int action;
  public final MainActivity activity;
  public final Playlist item;

  public ActionTask(MainActivity activity, Playlist item, int action) {
    this.action = action;
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        MainActivity activity = this.activity;
        Playlist playlist = item;
        // The offset is looked up in the calling thread and passed on with a post to mainHandler,
        // so the follow-up runs on that handler's looper.
        int entries = activity.onBackCallback.getGuideOffset(playlist.playlistId);
        activity.mainHandler.post(new androidx.activity.l_2(activity, playlist, entries, 6));
        return;
      case 1:
        MainActivity activity2 = this.activity;
        Playlist playlist2 = item;
        int i = MainActivity.DEFAULT_MODE;
        activity2.showGroupChannels(playlist2.playlistId, false);
        return;
      case 2:
        MainActivity activity3 = this.activity;
        Playlist playlist3 = item;
        int i2 = MainActivity.DEFAULT_MODE;
        StyledDialog dialog = new StyledDialog(activity3);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        android.widget.LinearLayout panel = new android.widget.LinearLayout(activity3);
        panel.setOrientation(android.widget.LinearLayout.VERTICAL);
        panel.setPadding(dialog.dp(20), dialog.dp(22), dialog.dp(20), dialog.dp(16));
        panel.setBackgroundColor(0xff19252c);
        // A url of exactly "xtream" marks an Xtream Codes source, and the dialog then shows epgId,
        // userAgent and a masked password. Any other url shows logoUrl as the M3U address.
        boolean xtream = playlist3.url.equals("xtream");
        panel.addView(dialog.label(xtream ? "Xtream Codes parameters" : "Playlist source", 21));
        panel.addView(dialog.label(playlist3.name, 13));
        if (xtream) {
          panel.addView(dialog.label("Server URL\n" + playlist3.epgId, 14));
          panel.addView(dialog.label("Username\n" + playlist3.userAgent, 14));
          final android.widget.TextView password = dialog.label("Password\n••••••••", 14);
          password.setTag("parameters_password");
          panel.addView(password);
          android.widget.Button reveal = dialog.button("Show password");
          reveal.setTag("parameters_reveal");
          final boolean[] visible = {false};
          reveal.setOnClickListener(new ClickAction(visible, password, playlist3, reveal, 1));
          panel.addView(reveal);
        } else {
          panel.addView(dialog.label("M3U playlist\n" + playlist3.logoUrl, 14));
        }
        android.widget.Button close = dialog.button("Back");
        close.setOnClickListener(new ClickHandler(3, dialog));
        panel.addView(close);
        android.widget.ScrollView scroller = new android.widget.ScrollView(activity3);
        scroller.setBackgroundColor(0xff19252c);
        scroller.addView(panel);
        dialog.setContentView(scroller);
        // FLAG_SECURE keeps this dialog, which can reveal the password, out of screenshots and
        // non-secure displays.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        return;
      case 3:
        MainActivity activity4 = this.activity;
        Playlist playlist4 = item;
        int i3 = MainActivity.DEFAULT_MODE;
        activity4.showGuideAction("playlist", playlist4.playlistId, playlist4.name);
        return;
      case 4:
        MainActivity activity5 = this.activity;
        Playlist playlist5 = item;
        // Mark the playlist as cancelled and interrupt the worker if it is handling it.
        GuideStateStore guideUpdater = activity5.guideUpdater;
        String playlistId = playlist5.playlistId;
        synchronized (guideUpdater) {
          guideUpdater.cancelledIds.add(playlistId);
          Thread workerThread = guideUpdater.worker;
          // The worker is interrupted only when it is busy with this very playlist. Otherwise,
          // adding the id to cancelledIds under the lock is all that happens.
          if (playlistId.equals(guideUpdater.lastStatus) && workerThread != null) {
            workerThread.interrupt();
          }
        }
        // Same for the playlist updater.
        PlaylistUpdateTracker playlistUpdater = activity5.playlistUpdater;
        String updateId = playlist5.playlistId;
        synchronized (playlistUpdater) {
          playlistUpdater.staleKeys.add(updateId);
          Thread updateThread = playlistUpdater.updateThread;
          if (updateId.equals(playlistUpdater.currentPlaylist) && updateThread != null) {
            updateThread.interrupt();
          }
        }
        // Remember which local channel identities belong to the deleted playlist.
        java.util.HashSet<String> channelIds = new java.util.HashSet<String>();
        // Ids are gathered before the stored rows are removed, by matching sourceType against the
        // playlist id. A playlist with no channels yields an empty set.
        for (MediaItem channel : (java.util.List<MediaItem>) activity5.channels) {
          if (channel.sourceType.equals(playlist5.playlistId)) {
            channelIds.add(channel.id);
          }
        }
        // Delete the playlist's stored data, then run the follow-up with the removed channel ids.
        activity5.runWhenIdle(new ActionTask(activity5, playlist5, 7),
          new TaskRunnable2(activity5, playlist5, channelIds, 10));
        return;
      case 5:
        MainActivity activity6 = this.activity;
        Playlist playlist6 = item;
        // Moves the playlist one place earlier; action 6 moves it one place later.
        activity6.onBackCallback.movePlaylist(playlist6.playlistId, -1);
        return;
      case 6:
        MainActivity activity7 = this.activity;
        Playlist playlist7 = item;
        activity7.onBackCallback.movePlaylist(playlist7.playlistId, 1);
        return;
      default:
        MainActivity activity8 = this.activity;
        Playlist playlist8 = item;
        android.database.sqlite.SQLiteOpenHelper store = activity8.onBackCallback;
        String id = playlist8.playlistId;
        // All deletes share one transaction. If any of them throws, setTransactionSuccessful is
        // never reached and endTransaction in finally rolls everything back.
        android.database.sqlite.SQLiteDatabase database = store.getWritableDatabase();
        database.beginTransaction();
        try {
          PlaylistDatabase.clearPlaylistGuide(database, id);
          // Channels are found through channel_playlists, so this must run before the
          // channel_playlists rows are deleted on the next line. In the other order, the subquery
          // would match nothing.
          database.execSQL("DELETE FROM channels WHERE id IN (SELECT channel_id FROM channel_playlists WHERE playlist_id=?)", new Object[] {id});
          database.delete("channel_playlists", "playlist_id=?", new String[] {id});
          database.delete("playlists", "id=?", new String[] {id});
          database.delete("catchup_channels", "playlist_id=?", new String[] {id});
          database.delete("group_preferences", "playlist_id=?", new String[] {id});
          database.delete("channel_order", "playlist_id=?", new String[] {id});
          database.delete("channel_preferences", "playlist_id=?", new String[] {id});
          database.delete("guide_channels", "playlist_id=?", new String[] {id});
          database.delete("guide_settings", "playlist_id=?", new String[] {id});
          database.delete("channel_guide", "playlist_id=?", new String[] {id});
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
    }
  }
}
