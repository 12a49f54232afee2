/*
 * Saves a number picked in a settings sheet. Kind 0 stores the recording after-margin and kind 1
 * the before-margin, both into the SharedPreferences given as target; any other kind stores the
 * playback buffer profile of the MainActivity given as target, used from the next tune.
 */
package tv.clear.player;

import android.content.SharedPreferences;

import java.util.function.IntConsumer;

public final class PrefSaver implements IntConsumer {
    public final int kind;
    public final Object target;

    public PrefSaver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(int value) {
        switch (kind) {
            case 0:
                ((SharedPreferences) target).edit().putInt("recording_after", value).apply();
                return;
            case 1:
                ((SharedPreferences) target).edit().putInt("recording_before", value).apply();
                return;
            default:
                MainActivity activity = (MainActivity) target;
                activity.prefs.edit().putInt("buffer_profile", value).apply();
                activity.bufferProfile = value;
        }
    }
}
