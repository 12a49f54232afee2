/*
 * Shows a side panel for either reordering channel groups or switching them on and off, working on
 * the list that AppUtils.copyChannelGroups returns for the passed groups. The constructor builds
 * the layout, picks the row whose group name equals s2 as the starting row, and wires the adapter
 * and layout manager. show() sizes the window and then scrolls to that row. commit passes a
 * further copy of the edited groups to onCommit with a SaveResultConsumer. While saving is set,
 * repeat commits are refused and the hint reads Saving….
 */
package tv.clear.player;

import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class GroupManagerDialog extends ComponentDialog
{
    public final MixedListAdapter adapter;
    public final ActivityBiConsumer onCommit;
    public final MoveLayoutManager layoutManager;
    public final boolean reorderMode;
    /**
     * List that the rows and commit work on; onCommit receives a further copy of it rather than
     * this list itself.
     */
    public final ArrayList groups;
    public final RecyclerView rowsView;
    public final TextView hintView;
    public int initialIndex;
    public boolean saving;
    /**
     * updateHint treats any value of 0 or more as a move in progress and -1 as no group picked.
     */
    public int focusedIndex;
    public ArrayList pendingGroups;

    public GroupManagerDialog(final MainActivity mainActivity, final String s, final ArrayList list, final boolean reorderMode, final String s2, final ActivityBiConsumer onCommit) {
        super(mainActivity);
        this.adapter = new MixedListAdapter(this);
        this.focusedIndex = -1;
        this.groups = AppUtils.copyChannelGroups(list);
        this.reorderMode = reorderMode;
        this.onCommit = onCommit;
        // There is no break, so with duplicate names the last match wins; if nothing matches,
        // initialIndex keeps its default of 0.
        for (int i = 0; i < this.groups.size(); ++i) {
            if (((ChannelGroup)this.groups.get(i)).name.equals(s2)) {
                this.initialIndex = i;
            }
        }
        this.layoutManager = new MoveLayoutManager();
        // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView
        // runs.
        this.requestWindowFeature(1);
        final LinearLayout contentView = new LinearLayout(mainActivity);
        contentView.setOrientation(1);
        contentView.setPadding(this.dp(18), this.dp(20), this.dp(18), this.dp(14));
        contentView.setBackgroundColor(-15129300);
        contentView.setTag("group_manager");
        contentView.addView(this.createTextView(reorderMode ? "Reorder groups" : "Show / Hide groups", 21));
        final TextView textView = this.createTextView(s, 12);
        textView.setTextColor(-4865077);
        textView.setPadding(0, this.dp(8), 0, this.dp(10));
        contentView.addView(textView);
        (this.hintView = this.createTextView("", 10)).setPadding(0, this.dp(8), 0, this.dp(10));
        contentView.addView(this.hintView);
        (this.rowsView = new RecyclerView(mainActivity, null)).setTag("group_editor_rows");
        this.rowsView.setLayoutManager(this.layoutManager);
        this.rowsView.setPreserveFocusAfterLayout(false);
        // Reorder mode animates row moves over 160 ms with change animations turned off; toggle
        // mode sets no animator, so rows update in place without animation.
        if (reorderMode) {
            final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            itemAnimator.setSupportsChangeAnimations(false);
            itemAnimator.setMoveDuration(160L);
            this.rowsView.setItemAnimator(itemAnimator);
        }
        else {
            this.rowsView.setItemAnimator(null);
        }
        this.rowsView.setAdapter(this.adapter);
        // Width MATCH_PARENT and height 0 with weight 1, so the list takes whatever height the
        // title, text, hint and footer leave.
        contentView.addView(this.rowsView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        final TextView textView2 = this.createTextView("Back to group options", 10);
        textView2.setPadding(0, this.dp(12), 0, 0);
        contentView.addView(textView2);
        if (reorderMode) {
            final GradientDrawable background = new GradientDrawable();
            background.setColor(1074467353);
            background.setCornerRadius(this.dp(8));
            background.setStroke(this.dp(1), -7746401);
            this.hintView.setPadding(this.dp(10), this.dp(10), this.dp(10), this.dp(10));
            this.hintView.setBackground(background);
        }
        this.setContentView(contentView);
        this.getOnBackPressedDispatcher().addCallback(new CallbackRegistry(2, this));
        // The hint text changes only when updateHint runs, so callers must rerun it after changing
        // saving or focusedIndex.
        this.updateHint();
    }

    /**
     * Does nothing while a save is already running. The adapter and the Saving… hint are refreshed
     * before onCommit is called, so the panel shows the saving state first; n goes to the
     * SaveResultConsumer. saving is not cleared here.
     */
    public static void commit(final GroupManagerDialog groupManagerDialog, final int n) {
        if (groupManagerDialog.saving) {
            return;
        }
        groupManagerDialog.saving = true;
        groupManagerDialog.adapter.notifyDataSetChanged();
        groupManagerDialog.updateHint();
        groupManagerDialog.onCommit.accept(AppUtils.copyChannelGroups(groupManagerDialog.groups), new ResultCallback(groupManagerDialog, n));
    }

    public final int dp(final int n) {
        // Converts dp to pixels with rounding; for example, 18 dp at density 2.0 becomes 36 px,
        // and 390 dp at density 1.5 becomes 585 px.
        return Math.round(n * this.getContext().getResources().getDisplayMetrics().density);
    }

    public final void scrollToRow(final int n) {
        // Rows out of range, and any call made while the dialog is not showing, are ignored; this
        // is why show() scrolls only after super.show().
        if (n < 0 || n >= this.groups.size() || !this.isShowing()) {
            return;
        }
        this.layoutManager.scrollToAnchor(this.rowsView, n);
    }

    public final TextView createTextView(final String s, final int n) {
        final TextView textView = new TextView(this.getContext());
        textView.setText(s);
        textView.setTextSize(n);
        textView.setTextColor(-1);
        return textView;
    }

    public final void updateHint() {
        String hintView;
        if (this.saving) {
            hintView = "Saving\u2026";
        }
        else if (this.reorderMode) {
            hintView = ((this.focusedIndex >= 0) ? "OK \u2013 Save selection\nUp/Down \u2013 Move\nLeft/Right \u2013 Move to top/bottom\nBack \u2013 Cancel move" : "OK \u2013 Move highlighted group\nUp/Down \u2013 Choose a group\nBack \u2013 Done");
        }
        else {
            hintView = "OK turns a group on or off \u00b7 Saved automatically";
        }
        this.hintView.setText(hintView);
    }

    @Override
    public final void show() {
        super.show();
        final Window window = this.getWindow();
        window.setBackgroundDrawableResource(17170445);
        window.setDimAmount(0.55f);
        window.addFlags(2);
        window.setGravity(8388613);
        // Sets the panel to a fixed width of 390 dp and the full window height.
        window.setLayout(this.dp(390), -1);
        this.scrollToRow(this.initialIndex);
    }
}
