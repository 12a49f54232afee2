package tv.clear.player;

/**
 * Defers one call on a RetentionPickerDialog: kind 0 passes arg to setValue, and any other kind
 * calls focusItem with arg and 4.
 */
public final class ScheduledCall implements Runnable
{
    public final RetentionPickerDialog owner;

    public final int arg;
    public final int kind;

    public ScheduledCall(final RetentionPickerDialog owner, final int arg, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                owner.setValue(arg);
                break;
            default:
                owner.focusItem(this.arg, 4);
        }
    }
}
