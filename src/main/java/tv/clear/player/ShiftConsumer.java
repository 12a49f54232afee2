/*
 * An integer callback whose action depends on kind, with the three Object fields cast to that
 * kind's expected types, so a mismatched constructor call fails with ClassCastException inside
 * accept. Kind 0 nudges the current item's audio offset one step in the sign's direction, saves it
 * per item, relabels the sync button and rebuilds the settings rows. Any other kind stores a guide
 * day count for a playlist, runs the callback and refreshes the dialog's status.
 */
package tv.clear.player;

import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.util.function.IntConsumer;

public final class ShiftConsumer implements IntConsumer {
    public final int kind;
    public final Object owner;
    public final Object tag;
    public final Object items;

    public ShiftConsumer(Object owner, Object tag, Object items, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.tag = tag;
        this.items = items;
    }

@Override
    public final void accept(int value) {
        switch (kind) {
            case 0: { 
        MainActivity activity = (MainActivity) owner;
        MediaItem current = (MediaItem) tag;
        SettingsDialog[] rowRef = (SettingsDialog[]) items;
        // Audio shift moves in 50 ms steps, clamped to +/-1000 ms.
        activity.audioSync.value = Math.max(-1000, Math.min(1000, activity.audioSync.value + (value < 0 ? -50 : 50)));
        // Each item keeps its own offset, keyed by its id.
        activity.prefs.edit().putInt("audio_shift_ms_" + current.id, activity.audioSync.value).apply();
        if (activity.syncButton != null) activity.syncButton.setLabel(DelayFormat.formatDelay(activity.audioSync.value));
        SettingsDialog row = rowRef[0];
        ViewGroup rows = row.rowContainer;
        // Defaults to row 0 when nothing has focus; if several rows reported focus, the last one
        // would win.
        int focused = 0;
        for (int index = 0; index < rows.getChildCount(); index++) {
            if (rows.getChildAt(index).hasFocus()) {
                focused = index;
            }
        }
        // Rebuild while keeping the focused row.
        row.rebuildRows(focused);
     }
    break;
            default: { 
        UpdateOptionsDialog dialog = (UpdateOptionsDialog) owner;
        String playlistId = (String) tag;
        ReloadAction callback = (ReloadAction) items;
        SharedPreferences prefs = dialog.prefs;
        // Out-of-range values throw before anything is saved, so neither the callback nor the
        // refresh runs.
        if (value < 0 || value > 7) {
            throw new IllegalArgumentException("Use 0 to 7 days");
        }
        prefs.edit().putInt(AppUtils.buildPrefKey("guide", "days", playlistId), value).apply();
        callback.run();
        dialog.refreshStatus();
     }
    }
}
}
