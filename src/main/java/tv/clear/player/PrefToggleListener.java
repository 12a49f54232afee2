/*
 * Saves a checkbox's state as a boolean preference keyed by group, "start" and key. It then runs
 * the supplied refresh task and asks the dialog to refresh its status.
 */
package tv.clear.player;

import android.widget.CompoundButton;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final UpdateOptionsDialog owner;
    public final String group;
    public final String key;
    public final ReloadAction onChange;

    public PrefToggleListener(UpdateOptionsDialog owner, String group, String key, ReloadAction onChange) {
        this.owner = owner;
        this.group = group;
        this.key = key;
        this.onChange = onChange;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean on) {
        UpdateOptionsDialog dialog = owner;
        // apply() writes to disk in the background but updates the in-memory value at once, so the
        // refresh steps below already see the new value.
        dialog.prefs.edit().putBoolean(AppUtils.buildPrefKey(group, "start", key), on).apply();
        onChange.run();
        dialog.refreshStatus();
    }
}
