/*
 * Creates threads named ViewGoSports, each running the task inside a k_2 built with the stored
 * priority.
 */
package tv.clear.player;

import java.util.concurrent.ThreadFactory;

public final class SportsThreadFactory implements ThreadFactory {
    public final int priority;

    public SportsThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(new androidx.activity.k_2(this.priority, r), "ViewGoSports");
    }
}
