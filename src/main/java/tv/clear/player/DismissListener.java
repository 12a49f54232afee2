/*
 * Handles the dismissal of four kinds of dialog, choosing the action by kind and casting target
 * and extra to that kind's types. Kinds 0 and 2 first check that the dialog being closed is still
 * the current one, so a stale dismissal does not move focus or close a newer session. Kind 1
 * passes a channel to a callback, and the default kind runs an action unless the guide has been
 * disposed. A listener made for a RecordingsDialog owner instead scrolls the owner to its selected
 * item for kind 0, unless it has already been dismissed; any other kind marks the owner dismissed
 * and stops its pending and background work.
 */
package tv.clear.player;

import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;

import androidx.activity.ComponentDialog;

/**
 * Restores focus or reports a selection when a dialog is dismissed.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
  /**
   * Object that owns the dismissed dialog.
   */
  public final Object target;
  /**
   * Second value used by the selected action.
   */
  public final Object extra;
  /**
   * Selects which dismiss action runs.
   */
  public final int kind;
  /**
   * Set only by the RecordingsDialog constructor.
   */
  public final RecordingsDialog owner;

  public DismissListener(Object target, Object extra, int kind) {
    this.kind = kind;
    this.target = target;
    this.extra = extra;
    this.owner = null;
  }

  public DismissListener(RecordingsDialog owner, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.target = null;
    this.extra = null;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    if (owner != null) {
        switch (kind) {
            case 0: {
                RecordingsDialog recordingsDialog = owner;
                if (!recordingsDialog.dismissed) {
                    recordingsDialog.scrollToSelected();
                }
                break;
            }
            default: {
                RecordingsDialog recordingsDialog2 = owner;
                // Set first, so a kind 0 listener that fires afterwards skips scrolling.
                recordingsDialog2.dismissed = true;
                // Bumping the generation makes any generation value captured earlier differ from
                // the current one.
                recordingsDialog2.loadGeneration++;
                // A null token removes every pending callback and message on the handler.
                // shutdownNow then interrupts running tasks and drops queued ones.
                recordingsDialog2.handler.removeCallbacksAndMessages(null);
                recordingsDialog2.executor.shutdownNow();
                break;
            }
        }
        return;
    }
    int selected = kind;
    int index = 0;
    switch (selected) {
      case 0:
        MainActivity activity = (MainActivity)target;
        SettingsDialog[] menus = (SettingsDialog[])extra;
        if (!activity.isDestroyed() && !activity.isFinishing()) {
          // If a newer settings menu has replaced this one, focus is left alone.
          if (activity.settingsMenu != menus[0]) {
            return;
          }

          if (activity.mode.equals("TV")) {
            activity.setNavMode(3, false);
          } else {
            activity.setNavExpanded(true);
          }

          ArrayList buttons = activity.navButtonList;

          int size;
          for(size = buttons.size(); index < size; ++index) {
            Button button = (Button)buttons.get(index);
            // Each nav button's tag must be a String[] with at least two entries; index 1 is
            // matched against "Settings".
            if ("Settings".equals(((String[])button.getTag())[1])) {
              button.requestFocus();
              return;
            }
          }
        }
        return;
      case 1:
        MultiviewDialog multiview = (MultiviewDialog)target;
        ActivityCallback callback = (ActivityCallback)extra;
        MediaItem[] channels = multiview.channels;
        MediaItem focused = channels[multiview.focusedPane];
        // An empty focused pane falls back to pane 0, and that pane may itself be null.
        if (focused == null) {
          focused = channels[0];
        }

        callback.accept(focused);
        return;
      case 2:
        ActivationDialog activation = (ActivationDialog)target;
        ComponentDialog closedDialog = (ComponentDialog)extra;
        if (activation.dialog != closedDialog) {
          return;
        }

        activation.dialog = null;
        PairingServer session = activation.activationSession;
        // The pairing session is closed and cleared only once; a later dismissal finds it null.
        if (session != null) {
          session.close();
          activation.activationSession = null;
        }

        // Focus goes back to the activate button only when the flow ended without being dismissed
        // or activated.
        if (!activation.dismissed && !activation.activated) {
          activation.activateButton.requestFocus();
        }
        return;
      default:
        SportsGuideDialog guide = (SportsGuideDialog)target;
        Runnable action = (Runnable)extra;
        if (!guide.disposed) {
          action.run();
        }

        return;
    }
  }
}
