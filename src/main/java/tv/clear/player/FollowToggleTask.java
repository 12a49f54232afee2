/*
 * Flips a followed item's state when run, taking the opposite of the state captured at
 * construction. It saves the new state and a display label to the dialog's preferences, and then
 * the dialog filters its list again.
 */
package tv.clear.player;

import android.content.SharedPreferences;

public final class FollowToggleTask implements Runnable {
    public final SportsGuideDialog owner;
    public final String key;
    public final boolean wasFollowing;
    public final String label;
    public final boolean hasAliases;
    public final String firstAltKey;
    public final String secondAltKey;

    public FollowToggleTask(SportsGuideDialog dialog, String id, boolean following, String matchup, boolean hasTeamAliases, String homeKey, String awayKey) {
        owner = dialog;
        key = id;
        wasFollowing = following;
        label = matchup;
        hasAliases = hasTeamAliases;
        firstAltKey = homeKey;
        secondAltKey = awayKey;
    }

    @Override public final void run() {
        SportsGuideDialog g = owner;
        // Works from the captured value rather than reading preferences again, so running the same
        // instance twice writes the same value both times.
        boolean next = !wasFollowing;
                    SharedPreferences.Editor editor = g.prefs.edit().putBoolean(key, next).putString("follow_label:" + key, label);
                    // Without aliases, the two extra keys get the same state. Their labels get " ·
                    // " plus the selected sport, so "A v B" in "Soccer" becomes "A v B · Soccer".
                    if (!hasAliases) {
                        editor.putBoolean(firstAltKey, next).putBoolean(secondAltKey, next)
                                .putString("follow_label:" + firstAltKey, label + " · " + g.selectedSport)
                                .putString("follow_label:" + secondAltKey, label + " · " + g.selectedSport);
                    }
                    // apply() writes asynchronously, and applyFilters then runs on the calling
                    // thread.
                    editor.apply();
                    g.applyFilters();
    }
}
