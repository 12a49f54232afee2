/*
 * A side-panel dialog for choosing channels of one playlist, either to show or hide them
 * (showOnly) or to add or remove them as favourites. It keeps its own channel list and a set of
 * selected ids, shown through a MixedListAdapter. Button actions are ListRefreshTask instances
 * told apart by a number. Saving hands a map of id to flag to the LoadCallback, and the saving
 * flag blocks further saves.
 */
package tv.clear.player;

import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class ChannelManagerDialog extends ComponentDialog {
    public final ArrayList<MediaItem> names = new ArrayList<>();
    public final HashSet<String> selected = new HashSet<>();
    public final MixedListAdapter rowAdapter = new MixedListAdapter(this);
    public final TextView statusText;
    public final RecyclerView rowList;
    public final boolean showOnly;
    public final ChannelUpdateTask callback;
    public boolean saving;
    public Button addButton;
    public Button removeButton;

    public ChannelManagerDialog(MainActivity appContext, String playlistName, ArrayList<MediaItem> channels, boolean showOnly, ChannelUpdateTask callback) {
        super(appContext);
        // names holds the results of copy(), not the caller's channel objects.
        for (MediaItem channel : channels) names.add(channel.copy());
        this.showOnly = showOnly;
        this.callback = callback;
        // 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        requestWindowFeature(1);

        LinearLayout root = new LinearLayout(appContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(20), dp(18), dp(14));
        root.setBackgroundColor(0xFF19252C);
        root.setTag("channel_manager");
        root.addView(makeText(showOnly ? "Show / Hide channels" : "Manage favourites", 21));
        TextView subtitle = makeText(playlistName, 12);
        subtitle.setPadding(0, dp(8), 0, dp(10));
        root.addView(subtitle);
        statusText = makeText("", 10);
        statusText.setPadding(0, dp(6), 0, dp(12));
        root.addView(statusText);

        // Selection and add/remove buttons exist only in favourites mode; in showOnly mode
        // addButton and removeButton stay null.
        if (!showOnly) {
            LinearLayout row = new LinearLayout(appContext);
            row.addView(makeButton("Select all", new ListRefreshTask(this, 0)), new LinearLayout.LayoutParams(0, dp(38), 1));
            row.addView(makeButton("Clear selection", new ListRefreshTask(this, 1)), new LinearLayout.LayoutParams(0, dp(38), 1));
            root.addView(row);
        }
        rowList = new RecyclerView(appContext, null);
        rowList.setTag("channel_management_rows");
        rowList.setLayoutManager(new LinearLayoutManager(appContext, 1, false));
        rowList.setItemAnimator(null);
        rowList.setAdapter(rowAdapter);
        // Zero height with weight 1 lets the list take whatever vertical space the header and
        // buttons leave.
        root.addView(rowList, new LinearLayout.LayoutParams(-1, 0, 1));
        if (!showOnly) {
            LinearLayout actions = new LinearLayout(appContext);
            addButton = makeButton("Add selected", new ListRefreshTask(this, 2));
            addButton.setTag("favourites_add");
            removeButton = makeButton("Remove selected", new ListRefreshTask(this, 3));
            removeButton.setTag("favourites_remove");
            actions.addView(addButton, new LinearLayout.LayoutParams(0, dp(42), 1));
            actions.addView(removeButton, new LinearLayout.LayoutParams(0, dp(42), 1));
            root.addView(actions);
        }
        root.addView(makeText("Back to group options", 10));
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(new CallbackRegistry(1, this));
        updateStatus();
    }

    public final void saveSelection(boolean favourites) {
        // An empty selection only shows a hint. A save already in progress is ignored without a
        // message.
        if (saving || selected.isEmpty()) {
            if (!saving) statusText.setText("Select at least one channel.");
            return;
        }
        // Every selected id maps to the same favourites argument. LinkedHashMap keeps the set's
        // iteration order.
        LinkedHashMap<String, Boolean> values = new LinkedHashMap<>();
        for (String id : selected) values.put(id, favourites);
        if (saving) return;
        // saving is set, and the status shows Saving…, before the callback runs, so a click during
        // the save is rejected by the check above.
        saving = true;
        updateStatus();
        rowAdapter.notifyDataSetChanged();
        callback.accept(values, new SettingsSaveCallback(this, values, -1));
    }

    public final Button makeButton(String text, Runnable action) {
        Button b = new Button(getContext());
        b.setAllCaps(false);
        b.setText(text);
        b.setTextSize(11);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
        b.setOnClickListener(new RunnableClickListener(0, action));
        return b;
    }

    public final int dp(int value) {
        // Rounds to whole pixels: at density 1.5, dp(38) is 57 and dp(18) is 27.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public final TextView makeText(String text, int size) {
        TextView result = new TextView(getContext());
        result.setText(text);
        result.setTextSize(size);
        result.setTextColor(0xFFFFFFFF);
        return result;
    }

    public final void updateStatus() {
        statusText.setText(saving ? "Saving…" : showOnly
                ? "OK turns a channel on or off · Saved automatically"
                : selected.size() + " selected · OK selects · Left/Right for Add/Remove");
    }

    @Override
    public final void show() {
        // Window settings are applied after super.show(): a transparent background, a 55% dim
        // behind, and a panel 390 dp wide and full height docked to the end edge.
        super.show();
        Window w = getWindow();
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.setDimAmount(0.55f);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setGravity(Gravity.END);
        w.setLayout(dp(390), -1);
    }
}
