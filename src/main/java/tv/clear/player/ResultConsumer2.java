/*
 * Receives the interim fixture lists that FixturesCache.loadFixtures publishes while it loads
 * and hands each to the sports guide on its UI handler through ResultUpdater with this mode.
 */
package tv.clear.player;

import java.util.function.Consumer;

public final class ResultConsumer2 implements Consumer<ItemList> {
    public final SportsGuideDialog dialog;
    public final int mode;

    public ResultConsumer2(SportsGuideDialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void accept(ItemList list) {
        dialog.uiHandler.post(new ResultUpdater(dialog, list, mode));
    }
}
