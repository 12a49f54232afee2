/*
 * Supplies a label on demand. Mode 0 gives the favourite menu text for a channel, reading favorite
 * at call time so it matches the current state. Other modes return value cast to String.
 */
package tv.clear.player;

import java.util.function.Supplier;

public final class LabelSupplier implements Supplier {
    public final int mode;
    public final Object value;

    public LabelSupplier(int mode, Object value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object get() {
        int i = mode;
        Object obj = value;
        switch (i) {
            case 0:
                MediaItem m = (MediaItem) obj;
                int i2 = MainActivity.DEFAULT_MODE;
                return (String) (m.favorite ? "Remove from favourites" : "Add to favourites");
            default:
                return (String) obj;
        }
    }
}
