/*
 * Receives the interim fixture lists that FixturesCache.loadFixtures publishes while it loads
 * and hands each to the sports guide on its UI handler through ResultUpdater with this mode.
 * Made for a GuideOffsetDialog, it receives whether the offset was saved: the dialog closes on
 * success and unlocks with a message otherwise.
 */
package tv.clear.player;

import java.util.function.Consumer;

public final class ResultConsumer2 implements Consumer {
    public final SportsGuideDialog dialog;
    public final GuideOffsetDialog offsetDialog;
    public final int mode;

    public ResultConsumer2(SportsGuideDialog dialog, int mode) {
        this.dialog = dialog;
        this.offsetDialog = null;
        this.mode = mode;
    }

    public ResultConsumer2(GuideOffsetDialog dialog, int mode) {
        this.dialog = null;
        this.offsetDialog = dialog;
        this.mode = mode;
    }

    @Override
    public void accept(Object result) {
        if (offsetDialog != null) {
            offsetDialog.hintView.post(() -> {
                if (Boolean.TRUE.equals(result)) {
                    offsetDialog.dismiss();
                } else {
                    offsetDialog.locked = false;
                    offsetDialog.hintView.setText("The offset could not be saved");
                }
            });
            return;
        }
        dialog.uiHandler.post(new ResultUpdater(dialog, (ItemList) result, mode));
    }
}
