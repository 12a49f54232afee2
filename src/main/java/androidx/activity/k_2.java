/*
 * Packs one of several small UI and player actions into a Runnable so it can be posted to a
 * handler or view. The kind chosen by the constructor selects the branch in run, the target is
 * cast to the type that branch expects, and the integer serves as its position, request code or
 * priority. A kind paired with the wrong target fails with ClassCastException only when run
 * executes.
 */
package androidx.activity;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.exoplayer.ExoPlayer;

import androidx.recyclerview.widget.RecyclerView;

import tv.clear.player.ActivationDialog;
import tv.clear.player.ChannelManagerDialog;
import tv.clear.player.SettingsDialog;
import tv.clear.player.SportsGuideDialog;
import tv.clear.player.StatusDialog;
import tv.clear.player.VodLibraryActivity;


public final class k_2 implements Runnable {

    // Selects the action performed by run()
    public final int kind;

    // Object the action works on
    public final Object target;

    // Integer argument of the action
    public final int position;

    // Readiness reported by kind 1
    public boolean ready;

    // Synchronous result dispatched by kind 0
    private ActivityResultContract.SynchronousResult synchronousResult;

    /**
     * General constructor; the caller must pair the kind with a target of the matching type.
     */
    public k_2(Object target, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    public k_2(ExoPlayer session, int position, boolean flag) {
        this.kind = 1;
        this.target = session;
        this.position = position;
        this.ready = flag;
    }

    /**
     * Always builds kind 0, with the request code as the integer argument.
     */
    public k_2(ActivityResultRegistry registry, int requestCode, ActivityResultContract.SynchronousResult options) {
        this.kind = 0;
        this.target = registry;
        this.position = requestCode;
        this.synchronousResult = options;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int current;
        boolean changed = false;
        switch (kind) {
            // Dispatches the stored synchronous result for the request code: without a callback
            // it is kept as a pending result; with one it is delivered only if the key was still
            // launched, so a second run for the same key delivers nothing.
            case 0:
                ((ActivityResultRegistry) target).dispatchResult(position, this.synchronousResult.getValue());
                return;
            case 1:
                ExoPlayer session = (ExoPlayer) target;
                int slotIndex = session.getRendererType(position);
                session.getAnalyticsCollector().onRendererReadyChanged(position, slotIndex, this.ready);
                return;
            case 2:
                BackgroundThreadStateHandler<Integer> eventQueue = (BackgroundThreadStateHandler<Integer>) target;
                // The pending count is raised before the update is enqueued, and the new value is
                // applied to the queue right after.
                eventQueue.updateStateAsync(value -> position, value -> position);
                return;
            case 3:
                RecyclerView.ViewHolder holder = ((ChannelManagerDialog) target).rowList.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                    return;
                }
                return;
            case 4:
                ActivationDialog handler = (ActivationDialog) target;
                // The completion action runs for activated states (a8.b_2.a) and state 5 (revoked)
                // even when dismissed, but the state itself is applied only while not dismissed;
                // clearing verifying lets a later l_2 kind 7 apply states directly.
                if (a8.b_2.a(position) || position == 5) {
                    handler.onDone.run();
                }
                if (!handler.dismissed) {
                    handler.verifying = false;
                    handler.applyState(position);
                }
                return;
            case 5:
                ((StatusDialog) target).focusResult(position + 1);
                return;
            case 6:
                SportsGuideDialog sportsGuideDialog = (SportsGuideDialog) target;
                // Positions 0 to 2 pick view modes 2, 3 and 0, and mode 3 also clears the filter;
                // higher positions pick filter position minus 2, so position 3 selects filter 1.
                if (position < 3) {
                    int[] modes = {2, 3, 0};
                    int mode = modes[position];
                    sportsGuideDialog.browseDate = mode;
                    if (mode == 3) {
                        sportsGuideDialog.browseStatus = 0;
                    }
                } else {
                    int filter = position - 2;
                    if (sportsGuideDialog.browseStatus != filter) {
                        changed = true;
                    }
                    // Selecting the active filter again clears it
                    sportsGuideDialog.browseStatus = changed ? filter : 0;
                    // A nonzero filter moves view mode 3 or 5 back to 2; for example, with filter
                    // 0 and mode 3, position 4 sets filter 2 and mode 2.
                    if (sportsGuideDialog.browseStatus != 0 && ((current = sportsGuideDialog.browseDate) == 3 || current == 5)) {
                        sportsGuideDialog.browseDate = 2;
                    }
                }
                sportsGuideDialog.applyFilters();
                return;
            case 7:
                Runnable runnable = (Runnable) target;
                // The priority is set on whichever thread runs this and stays in effect after the
                // runnable returns.
                android.os.Process.setThreadPriority(position);
                runnable.run();
                return;
            case 8:
                SettingsDialog settingsDialog = (SettingsDialog) target;
                ViewGroup viewGroup = settingsDialog.rowContainer;
                // Ignored while the dialog is hidden or the index lies outside the container's
                // children, so a stale position never reaches getChildAt.
                if (!settingsDialog.isShowing() || position < 0 || position >= viewGroup.getChildCount()) {
                    return;
                }
                viewGroup.getChildAt(position).requestFocus();
                return;
            default:
                VodLibraryActivity vodLibraryActivity = (VodLibraryActivity) target;
                // Focus moves to the title only while no detail page is open, and only when
                // findViewHolderForAdapterPosition returns a holder for that position.
                if (vodLibraryActivity.detailLayout == null) {
                    RecyclerView.ViewHolder titleHolder = vodLibraryActivity.titleList.findViewHolderForAdapterPosition(position);
                    if (titleHolder != null) {
                        titleHolder.itemView.requestFocus();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Always builds kind 7: run sets the calling thread's priority and then runs the target.
     */
    public k_2(int priority, Runnable target) {
        this.kind = 7;
        this.position = priority;
        this.target = target;
    }
}
