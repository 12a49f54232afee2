/*
 * Validates and stores a retention value in hours, then runs the caller's action and refreshes the
 * settings, in that order.
 */
package tv.clear.player;

import android.content.SharedPreferences;

import java.util.function.IntConsumer;

/** Saves the chosen number of retention hours and refreshes the settings. */
public final class RetentionHoursConsumer implements IntConsumer {
    public final UpdateOptionsDialog owner;
    public final String prefix;
    public final String id;
    public final ReloadAction onChanged;

    public RetentionHoursConsumer(UpdateOptionsDialog owner, String prefix, String id,
            ReloadAction onChanged) {
        this.owner = owner;
        this.prefix = prefix;
        this.id = id;
        this.onChanged = onChanged;
    }

    @Override
    public final void accept(int value) {
        UpdateOptionsDialog owner = this.owner;
        SharedPreferences preferences = owner.prefs;
        // Both 0 and 168 are accepted. Anything outside that range throws before a preference is
        // written, so neither onChanged nor refresh runs.
        if (value < 0 || value > 168) {
            throw new IllegalArgumentException("Use 0 to 168 hours");
        }
        // The key is built by prefKey from prefix, "hours" and id.
        preferences.edit().putInt(AppUtils.buildPrefKey(prefix, "hours", id), value).apply();
        onChanged.run();
        owner.refreshStatus();
    }
}
