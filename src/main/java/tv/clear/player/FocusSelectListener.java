/*
 * Focus listener for rows of a MixedListAdapter whose source is a RecordingsDialog. When a row
 * gains focus, the dialog stores that item's id as selectedId and shows its details, and losing
 * focus does nothing.
 */
package tv.clear.player;

import android.view.View;

public final class FocusSelectListener implements View.OnFocusChangeListener {
    public final int kind;
    public final MixedListAdapter owner;
    public final MediaItem2 item;

    public FocusSelectListener(MixedListAdapter owner, MediaItem2 item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    public final void onFocusChange(View v, boolean hasFocus) {
        // Both branches do the same work, so every kind value behaves the same.
        switch (this.kind) {
            case 0:
                MixedListAdapter recordingsAdapter = this.owner;
                if (hasFocus) {
                    // The cast throws ClassCastException if the adapter's source is not a
                    // RecordingsDialog.
                    RecordingsDialog dialog = (RecordingsDialog) recordingsAdapter.source;
                    MediaItem2 rec = this.item;
                    dialog.selectedId = rec.id;
                    dialog.showDetails(rec);
                }
                break;
            default:
                MixedListAdapter adapter = this.owner;
                if (hasFocus) {
                    RecordingsDialog dialog = (RecordingsDialog) adapter.source;
                    MediaItem2 rec = this.item;
                    dialog.selectedId = rec.id;
                    dialog.showDetails(rec);
                }
                break;
        }
    }
}
