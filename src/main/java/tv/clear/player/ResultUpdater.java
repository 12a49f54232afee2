/*
 * Applies a fetched ItemList to a SportsGuideDialog, with mode choosing how the new events combine
 * with the old ones. Every mode does nothing once the dialog is disposed, and every other mode
 * ends with requestRefresh. Mode 0 replaces allEvents with mergeWithFetched, enables prefetch and
 * calls syncEvents. Mode 1 merges the fetched events into the existing allEvents through
 * mergeEvents and also calls syncEvents. Mode 2 and the default clear loading and set
 * refreshFailed to whether count is above zero without calling syncEvents; mode 2 merges when
 * count is above zero and replaces otherwise, while the default always replaces.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class ResultUpdater implements Runnable {
    public final int mode;
    public final SportsGuideDialog target;
    public final ItemList request;

    public ResultUpdater(SportsGuideDialog sportsGuideDialog, ItemList itemList, int mode) {
        this.mode = mode;
        this.target = sportsGuideDialog;
        this.request = itemList;
    }

    @Override
    public final void run() {
        ArrayList events;
        boolean hasItems = false;
        switch (this.mode) {
            case 0:
                SportsGuideDialog sportsGuideDialog = this.target;
                ItemList itemList = this.request;
                if (!sportsGuideDialog.disposed) {
                    sportsGuideDialog.prefetchEnabled = true;
                    sportsGuideDialog.allEvents = sportsGuideDialog.mergeWithFetched(itemList.items);
                    if (sportsGuideDialog.allEvents.isEmpty()) {
                    }
                    sportsGuideDialog.syncEvents();
                    sportsGuideDialog.requestRefresh();
                    return;
                }
                return;
            case 1:
                SportsGuideDialog sportsGuideDialog2 = this.target;
                ItemList itemList2 = this.request;
                if (!sportsGuideDialog2.disposed) {
                    sportsGuideDialog2.allEvents = SportsGuideDialog.mergeEvents(sportsGuideDialog2.allEvents, sportsGuideDialog2.mergeWithFetched(itemList2.items));
                    sportsGuideDialog2.syncEvents();
                    sportsGuideDialog2.requestRefresh();
                    return;
                }
                return;
            case 2:
                SportsGuideDialog sportsGuideDialog3 = this.target;
                ItemList itemList3 = this.request;
                if (!sportsGuideDialog3.disposed) {
                    sportsGuideDialog3.loading = false;
                    if (itemList3.count > 0) {
                        // count above zero keeps the existing events and merges the new ones in; a
                        // zero count replaces allEvents with the fetched items alone.
                        events = SportsGuideDialog.mergeEvents(sportsGuideDialog3.allEvents, sportsGuideDialog3.mergeWithFetched(itemList3.items));
                    } else {
                        events = sportsGuideDialog3.mergeWithFetched(itemList3.items);
                    }
                    sportsGuideDialog3.allEvents = events;
                    if (itemList3.count > 0) {
                        hasItems = true;
                    }
                    sportsGuideDialog3.refreshFailed = hasItems;
                    events.isEmpty();
                    sportsGuideDialog3.requestRefresh();
                    return;
                }
                return;
            default:
                SportsGuideDialog sportsGuideDialog4 = this.target;
                ItemList itemList4 = this.request;
                if (!sportsGuideDialog4.disposed) {
                    sportsGuideDialog4.allEvents = sportsGuideDialog4.mergeWithFetched(itemList4.items);
                    sportsGuideDialog4.loading = false;
                    if (itemList4.count > 0) {
                        hasItems = true;
                    }
                    sportsGuideDialog4.refreshFailed = hasItems;
                    sportsGuideDialog4.requestRefresh();
                    return;
                }
                return;
        }
    }
}
