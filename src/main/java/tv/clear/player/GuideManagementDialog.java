/*
 * Shows a side panel in one of two modes, chosen by selectedPlaylist. One mode lists the playlists
 * as buttons, each with its guide status; the other is a detail view for one playlist, with
 * coverage figures, a progress bar and action buttons. setSources copies the playlists, reduces
 * the channels into per-source counts, then calls rebuildContent to recreate the views for the
 * current mode. refreshStatus creates no views; it writes text, visibility and enabled state from
 * guideService and those counts. That is why it can run after each rebuild, on show and whenever
 * the window regains focus.
 */
package tv.clear.player;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** Side panel for refreshing each playlist's guide and adjusting its time offset. */
public final class GuideManagementDialog extends ComponentDialog {
    /**
     * Queried by playlistId on every refreshStatus call for the update state, last-success time
     * and status text.
     */
    public final GuideStateStore guideService;
    public final ActivityCallback itemListener;
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout playlistContainer;
    /**
     * Kept only for the reference comparison in setSources; the same list objects mean nothing is
     * recomputed.
     */
    public List playlists;
    public ArrayList<Playlist> playlistItems = new ArrayList<>();
    public List channels;
    /**
     * These three exist only in the detail view. rebuildContent nulls them before building, and
     * refreshStatus touches them only after confirming that view is built.
     */
    public Button refreshGuideButton;
    public Button offsetButton;
    public ProgressBar progressBar;
    /**
     * Per-source Bounds built in setSources: x counts channels, y those with any programme, width
     * those airing something now, timestamp the latest programme end, height the rank of the last
     * channel seen. refreshStatus looks it up by playlistId, so a channel counts for a playlist
     * when its sourceType equals that id.
     */
    public final HashMap channelStats = new HashMap<>();
    /**
     * Insertion order makes the first value the first playlist's button, which receives default
     * focus.
     */
    public final LinkedHashMap<String, Button> playlistButtons = new LinkedHashMap<>();
    /**
     * Holds exactly three labels in the detail view and none in the list view; refreshStatus
     * checks the size before writing.
     */
    public final ArrayList<TextView> statusViews = new ArrayList<>();
    /**
     * CounterSnapshot per playlistId; when one is present it replaces the channelStats counts in
     * the detail view.
     */
    public final HashMap coverageByPlaylist = new HashMap<>();
    /**
     * Both flags only change the first status line: loading text wins, and the failure text shows
     * only while no snapshot exists.
     */
    public boolean coverageLoading;
    public boolean coverageFailed;
    public Playlist selectedPlaylist;
    public ActivityCallback pendingSettings;


    /**
     * Builds the header, a scrolling container and a footer hint, then registers the back
     * callback. setSources must come last because rebuildContent writes into playlistContainer and
     * titleView.
     */
    public GuideManagementDialog(MainActivity owner, List playlists,
                                 List channels, GuideStateStore guideService,
                                  ActivityCallback listener) {
        super(owner);
        this.guideService = guideService;
        this.itemListener = listener;
        requestWindowFeature(1);
        LinearLayout root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pixels(20), pixels(22), pixels(20), pixels(16));
        root.setBackgroundColor(-15129300);
        root.setTag("guide_management");
        titleView = createLabel("Programme guide", 21);
        root.addView(titleView);
        subtitleView = createLabel("Choose a playlist", 11);
        subtitleView.setPadding(0, pixels(8), 0, pixels(14));
        root.addView(subtitleView);
        ScrollView scrollView = new ScrollView(owner);
        scrollView.addView(playlistContainer = new LinearLayout(owner));
        playlistContainer.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the scroll view take all space left between header and
        // footer.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(createLabel("Back to return", 10));
        setContentView(root);
        OnBackPressedDispatcher backDispatcher = getOnBackPressedDispatcher();
        backDispatcher.addCallback(new CallbackRegistry(3, this));
        setSources(playlists, channels);
    }

    /**
     * Recomputes only when either list is a different object. Passing the same objects, even if
     * changed in place, just refreshes the text and keeps views and focus.
     */
    public final void setSources(List playlists, List channels) {
        if (this.playlists == playlists && this.channels == channels) {
            refreshStatus();
            return;
        }
        this.playlists = playlists;
        this.channels = channels;
        // The focused view's tag is captured before rebuildContent removes every view, so the
        // matching view in the new layout can be focused again.
        View focused = getCurrentFocus();
        Object focusedTag = focused == null ? null : focused.getTag();
        // The selection is carried across by id because playlistItems gets new references. If the
        // id has gone, selectedPlaylist stays null and the list view is shown.
        String selectedId = selectedPlaylist == null ? "" : selectedPlaylist.playlistId;
        playlistItems = new ArrayList<>(playlists);
        channelStats.clear();
        long now = System.currentTimeMillis();
        for (MediaItem channel : (List<MediaItem>) channels) {
            // Example: three channels of one source, two with programmes and one airing now, give
            // x 3, y 2 and width 1; height is overwritten each time.
            Bounds stats = (Bounds) channelStats.computeIfAbsent(channel.sourceType, key -> new Bounds());
            stats.x++; stats.height = channel.rank;
            if (!channel.children.isEmpty()) stats.y++;
            if (TimeWindow.findEntryAt(now, channel.children) != null) stats.width++;
            for (Programme programme : (List<Programme>) channel.children) {
                stats.timestamp = Math.max(stats.timestamp, programme.endTime);
            }
        }
        if (!selectedId.isEmpty()) {
            selectedPlaylist = null;
            for (Playlist playlist : playlistItems)
                if (playlist.playlistId.equals(selectedId)) selectedPlaylist = playlist;
        }
        rebuildContent();
        // Runs after rebuildContent's default focus, so a previously focused view, found by its
        // stable tag, wins.
        if (focusedTag != null) {
            View retry = getWindow().getDecorView().findViewWithTag(focusedTag);
            if (retry != null) retry.requestFocus();
        }
    }

    public final TextView createLabel(String text, int sizeSp) {
        TextView label = new TextView(getContext());
        label.setText(text); label.setTextSize(sizeSp);
        label.setTextColor(Color.WHITE);
        return label;
    }

    /**
     * Left-aligned text with a FocusRingDrawable scaled to screen density; a click runs action
     * through RunnableClickListener.
     */
    public final Button createActionButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setAllCaps(false); button.setText(text); button.setTextSize(12);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(pixels(10), 0, pixels(8), 0);
        button.setTextColor(Color.WHITE);
        button.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
        button.setOnClickListener(new RunnableClickListener(1, action));
        return button;
    }

    /**
     * Clears views, the button map, the labels and the detail widgets first, so refreshStatus
     * never writes to views from an earlier layout.
     */
    public final void rebuildContent() {
        playlistContainer.removeAllViews(); playlistButtons.clear(); statusViews.clear();
        refreshGuideButton = null; progressBar = null; offsetButton = null;
        String title = selectedPlaylist == null ? "Programme guide" : selectedPlaylist.name;
        titleView.setText(title);
        String subtitle = selectedPlaylist == null ? "Refresh and adjust each playlist independently"
                : "Programme guide / " + selectedPlaylist.name;
        subtitleView.setText(subtitle);
        if (selectedPlaylist == null) {
            for (Playlist playlist : playlistItems) {
                // Created with empty text; refreshStatus fills in the name and status afterwards.
                Button button = createActionButton("",
                        new TaskRunner(this, playlist, 4));
                button.setTag("guide_playlist_" + playlist.playlistId);
                playlistContainer.addView(button,
                        new LinearLayout.LayoutParams(-1, pixels(68)));
                playlistButtons.put(playlist.playlistId, button);
            }
            // With no playlists only a hint is shown, without a refresh-all button.
            if (playlistItems.isEmpty()) {
                playlistContainer.addView(createLabel(
                        "Add a playlist in Settings → Playlist.", 12));
            } else {
                Button refreshAll = createActionButton("Refresh all playlists",
                        new ListActionTask(this, 0));
                refreshAll.setTag("guide_refresh_all");
                playlistContainer.addView(refreshAll,
                        new LinearLayout.LayoutParams(-1, pixels(44)));
            }
        } else {
            // The three labels hold, in order: coverage counts, update and guide-end times, and
            // the update status.
            for (int index = 0; index < 3; index++) {
                TextView status = createLabel("", 12);
                status.setPadding(0, 0, 0, pixels(14));
                statusViews.add(status); playlistContainer.addView(status);
            }
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            playlistContainer.addView(progressBar, new LinearLayout.LayoutParams(-1, pixels(6)));
            refreshGuideButton = createActionButton("Refresh guide",
                    new ListActionTask(this, 1));
            refreshGuideButton.setTag("guide_refresh_one");
            playlistContainer.addView(refreshGuideButton,
                    new LinearLayout.LayoutParams(-1, pixels(44)));
            offsetButton = createActionButton("",
                    new ListActionTask(this, 2));
            offsetButton.setTag("guide_playlist_offset");
            playlistContainer.addView(offsetButton,
                    new LinearLayout.LayoutParams(-1, pixels(44)));
            Button epgOptions = createActionButton("EPG update options",
                    new ListActionTask(this, 3));
            epgOptions.setTag("guide_update_options");
            playlistContainer.addView(epgOptions,
                    new LinearLayout.LayoutParams(-1, pixels(44)));
        }
        // Filled before focusing, because the refresh button's enabled state decides whether it or
        // the offset button gets focus.
        refreshStatus();
        if (selectedPlaylist != null) {
            if (refreshGuideButton.isEnabled()) refreshGuideButton.requestFocus();
            else offsetButton.requestFocus();
        }
        else if (!playlistButtons.isEmpty()) {
            playlistButtons.values().iterator().next().requestFocus();
        }
    }

    /**
     * Zero means no time recorded; other values show as day, short month and 24-hour time.
     */
    public static String formatTime(long epochMs) {
        return epochMs == 0L
                ? "Not recorded"
                : DateFormat.format("d MMM, HH:mm", epochMs).toString();
    }

    /**
     * Converts density-independent units to rounded pixels; at density 1.5, 68 becomes 102.
     */
    public final int pixels(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Rereads state whenever the panel regains focus, e.g. after a window over it closes.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) refreshStatus();
    }

    public final void refreshStatus() {
        // Each button shows the name, then the status or, for an empty group, a missing-URL
        // notice, then the last successful update. In the detail view no buttons exist, so every
        // playlist is skipped.
        for (Playlist playlist : playlistItems) {
            Button button = playlistButtons.get(playlist.playlistId);
            if (button == null) continue;
            GuideUpdateStatus state = guideService.getState(playlist.playlistId);
            button.setText(playlist.name + "\n"
                    + (playlist.group.isEmpty() ? "No guide URL" : state.getStatusText())
                    + " · " + formatTime(state.remaining));
        }
        // The rest needs the built detail view; the size check also stops calls made between
        // selection and rebuild.
        if (selectedPlaylist == null || statusViews.size() != 3) return;
        GuideUpdateStatus state = guideService.getState(selectedPlaylist.playlistId);
        String status = (String) state.status, payload = (String) state.payload;
        String playlistId = selectedPlaylist.playlistId;
        Object statKey = playlistId;
        Bounds fallbackStats = new Bounds();
        Bounds stats = (Bounds) channelStats.getOrDefault(statKey, fallbackStats);
        Object coverageKey = playlistId;
        CounterSnapshot measuredCoverage = (CounterSnapshot) coverageByPlaylist.get(coverageKey);
        // A stored snapshot replaces the live counts field by field, including height, which
        // drives the offset label.
        if (measuredCoverage != null) {
            Bounds durableStats = new Bounds();
            durableStats.x = measuredCoverage.hits;
            durableStats.y = measuredCoverage.misses;
            durableStats.width = measuredCoverage.errors;
            durableStats.timestamp = measuredCoverage.lastUpdated;
            durableStats.height = measuredCoverage.retries;
            stats = durableStats;
        }
        statusViews.get(0).setText(stats.x + " channels\n" + stats.y
                + " with saved guide · " + stats.width + " with a current programme");
        if (coverageLoading) statusViews.get(0).setText(stats.x
                + " channels\nReading saved guide coverage…");
        else if (coverageFailed && measuredCoverage == null)
            statusViews.get(0).setText(stats.x
                    + " channels\nCoverage unavailable; reopen to retry.");
        statusViews.get(1).setText("Last successful update: " + formatTime(state.remaining)
                + "\nGuide extends to: " + formatTime(stats.timestamp));
        statusViews.get(2).setText(state.getStatusText()
                + (payload.isEmpty() ? "" : "\n" + payload));
        // While pending, the bar shows and refresh is disabled. An empty group also keeps refresh
        // disabled. The label becomes a retry prompt after an error or interrupted status.
        progressBar.setVisibility(state.isPending() ? View.VISIBLE : View.GONE);
        refreshGuideButton.setEnabled(!state.isPending() && !selectedPlaylist.group.isEmpty());
        refreshGuideButton.setText(state.isPending() ? "Update in progress" :
                status.equals("error") || status.equals("interrupted")
                        ? "Retry guide update" : "Refresh guide");
        offsetButton.setText("Playlist time offset · "
                + AppUtils.formatUtcOffset(stats.height));
    }

    /**
     * After super.show(), the window becomes a 390-unit-wide, full-height panel at the end edge
     * over a dimmed background; status and first-button focus are refreshed again.
     */
    @Override public void show() {
        super.show(); Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.55f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.END);
        window.setLayout(pixels(390), WindowManager.LayoutParams.MATCH_PARENT);
        refreshStatus();
        if (selectedPlaylist == null && !playlistButtons.isEmpty())
            playlistButtons.values().iterator().next().requestFocus();
    }
}
