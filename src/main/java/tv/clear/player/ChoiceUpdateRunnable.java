/*
 * Runs action when b_2.a is true for either code. Then, unless the ActivationDialog is dismissed
 * or verifying, it passes a state to applyState.
 */
package tv.clear.player;

import a8.b_2;

public final class ChoiceUpdateRunnable implements Runnable {
    public final int first;
    public final int second;
    public final Runnable action;
    public final int flags;
    public final ActivationDialog owner;

    public ChoiceUpdateRunnable(ActivationDialog owner, int first, int second, Runnable action, int flags) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.action = action;
        this.flags = flags;
    }

    @Override
    public final void run() {
        if (b_2.a(this.first) || b_2.a(this.second)) {
            this.action.run();
        }
        ActivationDialog owner = this.owner;
        if (owner.dismissed || owner.verifying) {
            return;
        }
        int state = this.second;
        int phase = this.first;
        int flags = this.flags;
        // Equal codes are skipped unless flags is 5. With flags 5 and b_2.a false for second, 5 is
        // applied in place of second.
        if (state == phase && flags != 5) {
            return;
        }
        int next = state;
        if (!b_2.a(next) && flags == 5) {
            next = flags;
        }
        owner.applyState(next);
    }
}
