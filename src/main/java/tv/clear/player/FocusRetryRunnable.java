/*
 * Tries to focus a RecyclerView row by reposting itself with postOnAnimation until a view holder
 * exists or a try cap is reached. Opcode 0 works for MoveLayoutManager: it counts tries in attempt
 * and looks up the row at position. Opcodes 1 and 2 work for ChannelGuideDialog and
 * VodLibraryActivity: they swap the roles, looking up the row at attempt and counting tries in
 * position. Each stops early when its owner's state shows focus should no longer move.
 */
package tv.clear.player;

import androidx.recyclerview.widget.RecyclerView;

public final class FocusRetryRunnable implements Runnable {
    public final int opcode;
    /**
     * Cast according to opcode: MoveLayoutManager for 0, ChannelGuideDialog for 1, and
     * VodLibraryActivity for any other value.
     */
    public final Object target;
    public final RecyclerView view;
    public final int attempt;
    public final int position;

    public FocusRetryRunnable(Object target, RecyclerView view, int attempt, int position, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.view = view;
        this.attempt = attempt;
        this.position = position;
    }

    @Override
    public final void run() {
        int position = this.position;
        Object target = this.target;
        int opcode = this.opcode;
        int attempt = this.attempt;
        RecyclerView view = this.view;
        switch (opcode) {
            case 0: {
                MoveLayoutManager engine = (MoveLayoutManager) target;
                // The busy wait (cap 20) and the missing-holder wait (cap 5) share one counter.
                // After six busy frames, a missing holder at attempt 6 already fails the cap of 5
                // and the retry stops.
                if (view.hasPendingAdapterUpdates() || view.isComputingLayout() || view.isLayoutRequested()) {
                    if (attempt < 20) {
                        view.postOnAnimation(new FocusRetryRunnable(engine, view, attempt + 1, position, 0));
                        return;
                    } else {
                        return;
                    }
                } else {
                    RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                        return;
                    } else if (attempt < 5) {
                        view.postOnAnimation(new FocusRetryRunnable(engine, view, attempt + 1, position, 0));
                        return;
                    } else {
                        return;
                    }
                }
            }
            case 1: {
                ChannelGuideDialog dialog = (ChannelGuideDialog) target;
                // Stops if a guide refresh is pending. Otherwise it reposts until the counter
                // reaches 12, which is twelve reposts when starting from 0.
                if (dialog.refreshPending) {
                    return;
                }
                RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(attempt);
                if (holder != null) {
                    holder.itemView.requestFocus();
                    return;
                } else if (position >= 12) {
                    return;
                } else {
                    view.postOnAnimation(new FocusRetryRunnable(dialog, view, attempt, position + 1, 1));
                    return;
                }
            }
            default: {
                VodLibraryActivity activity = (VodLibraryActivity) target;
                // Gives up when the activity is finishing, a detail or sidebar view exists, or
                // focus has left focusAnchor. This keeps a late retry from moving focus away from
                // where it now is. The try cap here is 8.
                if (activity.isFinishing() || activity.detailLayout != null || activity.sidebarScroll != null) {
                    return;
                }
                if (activity.getCurrentFocus() != activity.focusAnchor) {
                    return;
                }
                RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(attempt);
                if (holder != null) {
                    holder.itemView.requestFocus();
                    return;
                } else if (position >= 8) {
                    return;
                } else {
                    view.postOnAnimation(new FocusRetryRunnable(activity, view, attempt, position + 1, 2));
                    return;
                }
            }
        }
    }
}
