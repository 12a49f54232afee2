/*
 * Callbacks for item selection and removal, programme state and progress changes, dismissal and
 * refresh.
 */
package tv.clear.player;

public interface PlayerListener {
    void onItemSelected(MediaItem item);

    void onItemRemoved(MediaItem item);

    void onStateChanged(MediaItem item, Programme programme);

    void onProgressChanged(MediaItem item, Programme programme);

    void onDismiss();

    void onRefresh();
}
