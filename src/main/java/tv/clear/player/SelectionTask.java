/*
 * Stores the chosen channel key on the SportsGuideDialog, dismisses the first dialog in the shared
 * array, and reopens the channel chooser for the same program and items with a PresenterRunnable
 * built from extras. The dialog is read from the array only when run executes, so dialogs[0] must
 * be set by then.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class SelectionTask implements Runnable {
  public final SportsGuideDialog host;
  public final ArrayList items;
  public final SettingsDialog[] dialogs;
  public final EpgProgram option;
  public final ArrayList extras;
  public final String value;

  public SelectionTask(
      SportsGuideDialog host,
      String value,
      SettingsDialog[] dialogs,
      EpgProgram option,
      ArrayList items,
      ArrayList extras) {
    this.host = host;
    this.value = value;
    this.dialogs = dialogs;
    this.option = option;
    this.items = items;
    this.extras = extras;
  }

  @Override
  public final void run() {
    SportsGuideDialog host = this.host;
    host.focusedChannelKey = this.value;
    this.dialogs[0].dismiss();
    host.showChannelChooser(
        this.option,
        this.items,
        new PresenterRunnable(host, this.option, this.extras, 1));
  }
}
