/*
 * Deferred call that passes the saved items, index and time to owner.applyEvents; every action
 * value leads to that same call.
 */
package tv.clear.player;

import java.util.List;

public final class DeferredSeekTask implements Runnable {
    public final int action;
    public final SportsGuideDialog owner;
    public final List items;
    public final int index;
    public final long time;

    public DeferredSeekTask(SportsGuideDialog owner, List items, int index, long time, int action) {
        this.action = action;
        this.owner = owner;
        this.items = items;
        this.index = index;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                owner.applyEvents(items, index, time);
                return;
            }
        }
        owner.applyEvents(items, index, time);
    }
}
