/*
 * Applies one deferred update to a RecordingsDialog, chosen by mode: mode 0 switches the filter
 * and reloads, and the other modes show text as a long toast and reload the list. Modes 2 and 3 do
 * nothing visible once the dialog is dismissed.
 */
package tv.clear.player;

/** Runnable that applies one of several updates to a {@link RecordingsDialog}, chosen by {@code mode}. */
public final class MessageTask implements Runnable {
  public final int mode;
  public final RecordingsDialog owner;
  public final String text;

  public MessageTask(RecordingsDialog owner, String text, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (mode) {
      // Setting a new filter also clears scheduledTitle and resets selectedId to an empty string,
      // so no earlier title or selected id carries over into the reload.
      case 0: {
        String title = text;
        RecordingsDialog owner = this.owner;
        owner.currentFilter = title;
        owner.scheduledTitle = null;
        owner.selectedId = "";
        owner.loadItems(true);
        return;
      }
      case 1:
        String message = text;
        // An empty text skips the toast but still reloads the list.
        if (!message.isEmpty()) {
          android.widget.Toast.makeText(owner.getContext(), message, android.widget.Toast.LENGTH_LONG).show();
        }
        owner.loadItems(true);
        return;
      // Unlike the other reload paths this passes false to loadItems. After dismissal it does
      // nothing at all.
      case 2:
        if (!owner.dismissed) {
          String message2 = text;
          if (!message2.isEmpty()) {
            android.widget.Toast.makeText(owner.getContext(), message2, android.widget.Toast.LENGTH_LONG).show();
          }
          owner.loadItems(false);
        }
        return;
      case 3:
        // loading is cleared before the dismissed check, so it is reset even when the dialog is
        // gone. This mode toasts the text without the empty check the other modes make.
        owner.loading = false;
        if (!owner.dismissed) {
          android.widget.Toast.makeText(owner.getContext(), text, android.widget.Toast.LENGTH_LONG).show();
          owner.loadItems(true);
        }
        return;
      // Same as mode 1: toast when the text is non-empty, then reload with true.
      default:
        String message3 = text;
        if (!message3.isEmpty()) {
          android.widget.Toast.makeText(owner.getContext(), message3, android.widget.Toast.LENGTH_LONG).show();
        }
        owner.loadItems(true);
    }
  }
}
