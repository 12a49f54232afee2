/*
 * Opens the player's menus and screens from on-screen buttons, with action picking which. The
 * track and shift menus follow one pattern: options go into a LinkedHashMap from section title to
 * entries, which is wrapped in a SettingsDialog. That dialog is stored as actionsMenu, handed to
 * onDialogDismiss and opened at the same section key. A one-element array is created before the
 * dialog so option runnables built earlier share the slot the dialog is later stored in.
 */
package tv.clear.player;

/** Click listener whose {@code action} selects which player menu or screen to open. */
public final class MenuClickListener implements android.view.View.OnClickListener {
  public final int action;
  public final MainActivity activity;

  public MenuClickListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(android.view.View view) {
    switch (action) {
      case 0:
        MainActivity activity = this.activity;
        if (activity.player == null) {
          return;
        }
        final MainActivity self = activity;
        self.hideOverlay();
        // Handed to the option runnables while still empty; menu[0] is set below, before the menu
        // opens.
        final SettingsDialog[] menu = new SettingsDialog[1];
        java.util.ArrayList<ActionItem> items = new java.util.ArrayList<ActionItem>();
        // This entry is always first, so the menu has one option even when no audio group is
        // found.
        items.add(new ActionItem("Automatic audio", new SubtitleMenuRunnable(self, menu, 3)));
        com.google.common.collect.UnmodifiableListIterator<androidx.media3.common.Tracks.Group> groups = self.player.getCurrentTracks().getGroups().listIterator(0);
        while (groups.hasNext()) {
          androidx.media3.common.Tracks.Group group = groups.next();
          // Track type 1: audio
          if (group.getType() != 1) {
            continue;
          }
          // Only supported tracks get an entry. The fallback label uses the 1-based index, so the
          // third track becomes "Audio 3".
          for (int i = 0; i < group.length; i++) {
            if (group.isTrackSupported(i)) {
              androidx.media3.common.Format format = group.getTrackFormat(i);
              String title = format.label;
              int channels = format.channelCount;
              // The fallback order is the format's own label, then its language, then the
              // numbered label.
              if (title == null) {
                title = format.language != null ? format.language : "Audio " + (i + 1);
              }
              // Two channels add " · Stereo", six add " · 6 ch", and zero or fewer add nothing.
              if (channels > 0) {
                title += " · " + (channels == 2 ? "Stereo" : channels + " ch");
              }
              if (group.isTrackSelected(i)) {
                title += " · Selected";
              }
              items.add(new ActionItem(title, new n2.AudioTrackAction(self, group, i, menu, 2)));
            }
          }
        }
        // LinkedHashMap keeps sections in insertion order, and its key must match the string later
        // passed to openSection.
        java.util.LinkedHashMap<String, java.util.List<ActionItem>> panels = new java.util.LinkedHashMap<String, java.util.List<ActionItem>>();
        panels.put("Audio tracks", items);
        SettingsDialog dialog = new SettingsDialog(self, "Audio", panels);
        dialog.makeRounded();
        menu[0] = dialog;
        self.actionsMenu = menu[0];
        self.onDialogDismiss(menu[0]);
        menu[0].openSection("Audio tracks");
        return;
      case 1:
        int i2 = MainActivity.DEFAULT_MODE;
        this.activity.openCatchUp(null);
        return;
      case 2:
        int i3 = MainActivity.DEFAULT_MODE;
        MainActivity activity2 = this.activity;
        // Multiview needs requirePro to pass for 15, no open channelSwitcher, and a current
        // channel. If any check fails, this branch returns without doing anything more.
        if (!AppUtils.requirePro(activity2, 15) || activity2.channelSwitcher != null || activity2.currentChannel == null) {
          return;
        }
        // Channels whose thumb starts with "demo:" get a short toast instead of multiview.
        if (activity2.currentChannel.thumb.startsWith("demo:")) {
          android.widget.Toast.makeText(activity2, "Choose a live channel before opening multiview", 0).show();
        } else {
          activity2.hideOverlay();
          // The pending zapRunnable is removed and remoteZapActive cleared before releasePlayer,
          // so a queued zap does not run after the player is released.
          activity2.mainHandler.removeCallbacks(activity2.zapRunnable);
          activity2.remoteZapActive = false;
          activity2.releasePlayer();
          activity2.channelSwitcher = new MultiviewDialog(activity2, activity2.prefs, activity2.channels, activity2.currentChannel, activity2.imageLoader, new ActivityCallback(activity2, 1));
          activity2.channelSwitcher.show();
        }
        return;
      case 3:
        if (this.activity.player != null && this.activity.currentChannel != null) {
          // Without the system picture-in-picture feature, only a toast is shown and the overlay
          // stays.
          if (!this.activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            android.widget.Toast.makeText(this.activity, "Picture-in-picture is not supported by this TV", android.widget.Toast.LENGTH_LONG).show();
          } else {
            this.activity.hideOverlay();
            try {
              // A 16:9 ratio is requested. A false result and both exceptions below lead to the
              // same unavailable toast, after the overlay has already been hidden.
              if (!this.activity.enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().setAspectRatio(new android.util.Rational(16, 9)).build())) {
                android.widget.Toast.makeText(this.activity, "Picture-in-picture is currently unavailable on this TV", android.widget.Toast.LENGTH_LONG).show();
              }
            } catch (IllegalStateException e) {
              android.widget.Toast.makeText(this.activity, "Picture-in-picture is currently unavailable on this TV", android.widget.Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
              android.widget.Toast.makeText(this.activity, "Picture-in-picture is currently unavailable on this TV", android.widget.Toast.LENGTH_LONG).show();
            }
          }
        }
        return;
      case 4:
        if (this.activity.player != null && this.activity.currentChannel != null) {
          this.activity.hideOverlay();
          // The channel is captured when the menu opens, so adjustments go to that channel even if
          // currentChannel changes while the menu is up.
          final MediaItem shiftChannel = this.activity.currentChannel;
          final SettingsDialog[] adjuster = new SettingsDialog[1];
          final ShiftConsumer adjust = new ShiftConsumer(this.activity, shiftChannel, adjuster, 0);
          final java.util.LinkedHashMap<String, java.util.List<ActionItem>> controls = new java.util.LinkedHashMap<String, java.util.List<ActionItem>>();
          // AcceptRunnable steps 0 and 1 share the one ShiftConsumer, which is also set as
          // closeAction below.
          controls.put("Audio shift", java.util.Arrays.asList(
              new ActionItem("Audio earlier  −50 ms", new AcceptRunnable(adjust, 0)),
              new ActionItem("Audio later  +50 ms", new AcceptRunnable(adjust, 1)),
              new ActionItem("Reset to 0 ms", new MenuActionTask(this.activity, shiftChannel, adjuster)),
              new ActionItem("Done", new DismissRunnable(adjuster, 0))));
          SettingsDialog dialog2 = new SettingsDialog(this.activity, "Audio shift", controls);
          dialog2.makeRounded();
          dialog2.headerProvider = new AudioSummaryProvider(this.activity, 0);
          dialog2.subtitleOverride = "Left/Right adjusts 50 ms. Saved for this channel.\n− brings audio earlier; + delays audio.";
          dialog2.closeAction = adjust;
          adjuster[0] = dialog2;
          this.activity.actionsMenu = adjuster[0];
          this.activity.onDialogDismiss(adjuster[0]);
          adjuster[0].openSection("Audio shift");
        }
        return;
      case 5:
        MainActivity activity3 = this.activity;
        if (activity3.player == null) {
          return;
        }
        final MainActivity self2 = activity3;
        self2.hideOverlay();
        final SettingsDialog[] menu2 = new SettingsDialog[1];
        java.util.ArrayList<ActionItem> items2 = new java.util.ArrayList<ActionItem>();
        // The off and automatic entries are always listed first, ahead of the tracks.
        items2.add(new ActionItem("Subtitles off", new SubtitleMenuRunnable(self2, menu2, 0)));
        items2.add(new ActionItem("Automatic subtitles", new SubtitleMenuRunnable(self2, menu2, 1)));
        int subtitleTracks = 0;
        com.google.common.collect.UnmodifiableListIterator<androidx.media3.common.Tracks.Group> groups2 = self2.player.getCurrentTracks().getGroups().listIterator(0);
        while (groups2.hasNext()) {
          androidx.media3.common.Tracks.Group group2 = groups2.next();
          // Track type 3: text
          if (group2.getType() != 3) {
            continue;
          }
          for (int i4 = 0; i4 < group2.length; i4++) {
            // Only supported tracks are counted, so subtitleTracks can stay 0 even when text
            // groups exist.
            if (group2.isTrackSupported(i4)) {
              subtitleTracks++;
              androidx.media3.common.Format format2 = group2.getTrackFormat(i4);
              String title2 = format2.label;
              String language = format2.language;
              if (title2 == null) {
                // Without a title, the language code is shown by name in the default locale, e.g.
                // "de" as German in an English locale. Without either, the 1-based index gives
                // "Subtitle 1" for the first track.
                title2 = language != null ? new java.util.Locale(language).getDisplayLanguage() : "Subtitle " + (i4 + 1);
              }
              if (group2.isTrackSelected(i4)) {
                title2 += " · Selected";
              }
              items2.add(new ActionItem(title2, new j0.SubtitleTrackAction(self2, format2, group2, i4, menu2)));
            }
          }
        }
        // With no usable track a placeholder entry is added, worded by demoPreview.
        if (subtitleTracks == 0) {
          items2.add(new ActionItem(self2.demoPreview ? "No subtitle tracks supplied by this channel" : "Subtitle tracks are loading", new ClassTouchRunnable(0)));
        }
        java.util.LinkedHashMap<String, java.util.List<ActionItem>> panels2 = new java.util.LinkedHashMap<String, java.util.List<ActionItem>>();
        panels2.put("Subtitles", items2);
        SettingsDialog dialog3 = new SettingsDialog(self2, "Subtitles", panels2);
        dialog3.makeRounded();
        menu2[0] = dialog3;
        self2.actionsMenu = menu2[0];
        self2.onDialogDismiss(menu2[0]);
        menu2[0].openSection("Subtitles");
        return;
      case 6:
        MainActivity activity4 = this.activity;
        // The toggled state is stored for selectedPlaylist before the group header is updated.
        activity4.playlistCollapsed = !activity4.playlistCollapsed;
        this.activity.setGroupCollapsed(this.activity.selectedPlaylist, this.activity.playlistCollapsed);
        this.activity.updateGroupHeader();
        return;
      case 7:
        int i5 = MainActivity.DEFAULT_MODE;
        this.activity.openRecordingsOrCatchUp(null, "Scheduled");
        return;
      case 8:
        int i6 = MainActivity.DEFAULT_MODE;
        this.activity.showSettingsMenu();
        return;
      default:
        MainActivity activity5 = this.activity;
        if (activity5.guideVisible && activity5.currentChannel != null) {
          android.app.Dialog current = activity5.channelSheet;
          // A second press while the channel sheet is showing does nothing.
          if (current == null || !current.isShowing()) {
            activity5.hideOverlay();
            activity5.requestLibrary();
            // The dialog gets its own copy of channels. If there are none, it gets just the
            // current channel, so its list is never empty.
            java.util.ArrayList<MediaItem> items3 = new java.util.ArrayList<MediaItem>(activity5.channels);
            if (items3.isEmpty()) {
              items3.add(activity5.currentChannel);
            }
            activity5.channelSheet = new ChannelGuideDialog(activity5, items3, activity5.currentChannel, activity5.visiblePlaylists(), activity5.imageLoader, new PlaybackListener(activity5, 0));
            activity5.channelSheet.show();
          }
        }
    }
  }
}
