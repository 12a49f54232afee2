/*
 * Binds one long value either to the owner's progress row, acting as an Applier, or to an
 * attribute lookup, acting as a ResultFactory. The type that target must have depends on which
 * role is used.
 */
package app.dispatch;

import model.Attribute;
import util.Keys;

public final class ValueBinder implements Applier, ResultFactory {

    public final int variant;
    public final Object target;
    public final long value;

    public ValueBinder(int variant, long value, Object owner) {
        this.variant = variant;
        target = owner;
        this.value = value;
    }

    @Override
    public void apply(Request request) {
        switch (variant) {
            // Variant 0 casts the value to int for setProgress, while every other variant seeks
            // with the full long.
            case 0: ((Owner) target).activity.progressRow.setProgress((int) value); break;
            default: ((Owner) target).activity.progressRow.seekTo(value); break;
        }
    }

    @Override
    public Object provide(BufferSizeHolder listener, Request request, int id) {
        Attribute attr = (Attribute) target;
        return listener.resolve(request, Keys.keyOf(attr), 0, value);
    }
}
