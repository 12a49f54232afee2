/*
 * Moves a guide offset by a fixed step. Kind 0 passes the amount negated, so 15 becomes -15, and
 * any other kind passes it unchanged.
 */
package tv.clear.player;

/** Adjusts the guide offset down (kind 0) or up (other kinds) by a fixed amount. */
public final class OffsetRunnable implements Runnable {
    public final int kind;
    public final GuideOffsetDialog target;
    public final int amount;

    public OffsetRunnable(GuideOffsetDialog target, int amount, int kind) {
        this.kind = kind;
        this.target = target;
        this.amount = amount;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.adjustOffset(-amount);
                break;
            default:
                target.adjustOffset(amount);
                break;
        }
    }
}
