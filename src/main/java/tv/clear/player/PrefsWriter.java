/*
 * Writes one key/value pair into a SharedPreferences editor per call, so it can be passed to a
 * map's forEach; committing the editor is left to the caller.
 */
package tv.clear.player;

import android.content.SharedPreferences;

import java.util.function.BiConsumer;

public final class PrefsWriter implements BiConsumer {
    public final int kind;
    public final SharedPreferences.Editor editor;

    public PrefsWriter(SharedPreferences.Editor editor, int kind) {
        this.kind = kind;
        this.editor = editor;
    }

    @Override
    public final void accept(Object key, Object value) {
        String name = (String) key;
        switch (kind) {
            case 0:
                editor.putString(name, (String) value);
                return;
            default: {
                Boolean flag = (Boolean) value;
                // False removes the key instead of storing false, so an absent key means false. A
                // null value fails when it is unboxed.
                if (flag) editor.putBoolean(name, true);
                else editor.remove(name);
            }
        }
    }
}
