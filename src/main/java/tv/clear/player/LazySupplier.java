/*
 * Supplies a value chosen by kind. Kind 0 builds the activity's player with its buffer profile and
 * volume setting and logs how long that took; any other kind builds a settings label for a
 * seek-shortcut key.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.function.Supplier;

public final class LazySupplier implements Supplier {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public LazySupplier(Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) primary;
                Context context = (Context) secondary;
                long start = SystemClock.elapsedRealtime();
                ExoPlayer player = activity.buildPlayer(context, activity.bufferProfile, activity.appVolumeEnabled);
                Log.d("ClearTVPerf", "player_warmup_ms=" + (SystemClock.elapsedRealtime() - start));
                return player;
            }
            default: {
                String key = (String) primary;
                SharedPreferences prefs = (SharedPreferences) secondary;
                String label;
                // Any key other than media and leftright gets the Up / Down label. For example,
                // leftright with seeking enabled gives "Left / Right shortcuts · On".
                if (key.equals("media")) label = "Rewind / Forward media buttons";
                else if (key.equals("leftright")) label = "Left / Right shortcuts";
                else label = "Up / Down shortcuts";
                return label + " · " + (AppUtils.isSeekEnabled(prefs, key) ? "On" : "Off");
            }
        }
    }
}
