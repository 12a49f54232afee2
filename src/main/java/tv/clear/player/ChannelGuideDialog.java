/*
 * Full-screen channel guide with a group panel on the left and a timeline header above a channel
 * list on the right. rebuildRows turns allChannels and the playlists into group rows. applyFilters
 * narrows allChannels to visibleChannels by the selected playlist, group and favourites flag. It
 * then re-indexes the ChannelGuideView, which reads visibleChannels and selectedChannelKey back
 * through its model field. restoreScroll brings the selected channel into view, and every filter
 * pass or show reschedules scrollSyncTask on the main-thread handler, replacing any pending run.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.sports.PeriodicRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class ChannelGuideDialog
        extends ComponentDialog {
    public static final int flags = 0;
    public final ChannelEventListener listener;
    public final BitmapCache actionListener;
    /**
     * Every channel given to the constructor; filtering reads it but never removes from it.
     */
    public final ArrayList<MediaItem> allChannels = new ArrayList<>();
    /**
     * The channels currently listed, rebuilt by applyFilters; ChannelGuideView row numbers index
     * into this list.
     */
    public final ArrayList<MediaItem> visibleChannels = new ArrayList<>();
    /**
     * Group panel rows: for each playlist a header, a Favourites row, then one row per group in
     * first-seen order.
     */
    public final ArrayList<Option> groupRows = new ArrayList<>();
    public final TimeWindow clock = new TimeWindow(System.currentTimeMillis());
    public final LinearLayout groupPanel;
    public final RecyclerView groupList;
    public final MixedListAdapter groupAdapter;
    public final Button filterButton;
    public final Handler handler;
    public final TextView emptyText;
    public final ChannelGuideView channelList;
    public final TimelineView channelPreview;
    public boolean favouritesOnly;
    public String selectedPlaylist;
    public String selectedGroup;
    /**
     * Id of the highlighted channel, empty when nothing is visible; defaultChannelKey keeps the
     * channel that was current when the dialog opened.
     */
    public String selectedChannelKey;
    public String defaultChannelKey;
    public final PeriodicRefresh scrollSyncTask = new PeriodicRefresh(3, ChannelGuideDialog.this);
    /**
     * Position in groupRows of the row that matches the active playlist, group and favourites
     * setting, used to scroll and focus the group panel.
     */
    public int selectedIndex;
    public long lastShownTime;
    public boolean refreshPending;

    public ChannelGuideDialog(Context context, ArrayList<MediaItem> channels, MediaItem currentChannel, List<Playlist> playlists, BitmapCache actions, ChannelEventListener channelListener) {
        super(context);
        this.groupAdapter = new MixedListAdapter((ChannelGuideDialog)this, 3);
        this.handler = new Handler(Looper.getMainLooper());
        this.selectedPlaylist = "";
        this.selectedGroup = "";
        this.selectedChannelKey = "";
        this.defaultChannelKey = "";
        this.listener = channelListener;
        this.actionListener = actions;
        this.requestWindowFeature((int) 1);
        // With a current channel the guide opens on its playlist and group with it selected;
        // otherwise both filters stay empty, which lets every playlist and group through.
        if (currentChannel != null) {
            this.selectedChannelKey = this.defaultChannelKey = currentChannel.id;
            this.selectedPlaylist = currentChannel.sourceType;
            this.selectedGroup = currentChannel.url;
        }
        TwoPaneLayout layout = new TwoPaneLayout((ChannelGuideDialog)this, (Context)context, (int) 1);
        layout.setPadding(this.dp((int) 18), this.dp((int) 16), this.dp((int) 18), this.dp((int) 16));
        layout.setBackgroundColor(-1509223911);
        layout.setTag((Object)"playback_guide");
        this.groupPanel = AppUtils.createVerticalLayout((Context)context);
        this.groupPanel.setPadding(0, 0, this.dp((int) 14), 0);
        this.groupPanel.addView((View)AppUtils.createLabel((Context)context, (String) "Groups", (int) 16, (int) -1));
        this.groupList = new RecyclerView(context, null);
        this.groupList.setLayoutManager((RecyclerView.LayoutManager)new FocusLayoutManager(1));
        this.groupList.setItemAnimator(null);
        this.groupList.setAdapter((RecyclerView.Adapter)this.groupAdapter);
        this.groupPanel.addView((View)this.groupList, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, 0, 1.0f));
        layout.addView((View)this.groupPanel, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(this.dp((int) 174), -1));
        ViewGroup right = new TwoPaneLayout((ChannelGuideDialog)this, (Context)context, (int) 0);
        layout.addView((View)right, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0, -1, 1.0f));
        this.channelPreview = new TimelineView((ChannelGuideDialog)this, (Context)context);
        FrameLayout header = new FrameLayout(context);
        header.addView((View)this.channelPreview, (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(-1, -1));
        this.filterButton = AppUtils.createActionButton((Context)context, (String) "Groups", (Runnable)new DispatchRunnable(6, (ChannelGuideDialog)this));
        this.filterButton.setTextSize(11.0f);
        this.filterButton.setOnKeyListener((View.OnKeyListener)new KeyHandler(3, (ChannelGuideDialog)this));
        header.addView((View)this.filterButton, (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(this.dp((int) 72), -1, 8388613));
        right.addView((View)header, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, this.dp((int) 32)));
        FrameLayout content = new FrameLayout(context);
        right.addView((View)content, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.channelList = new ChannelGuideView((ChannelGuideDialog)this, (Context)context);
        content.addView((View)this.channelList, (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(-1, -1));
        this.emptyText = AppUtils.createLabel((Context)context, (String) "No channels in this group", (int) 15, (int) -4865077);
        this.emptyText.setGravity(17);
        content.addView((View)this.emptyText, (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(-1, -1));
        this.setContentView((View)layout);
        this.getOnBackPressedDispatcher().addCallback(new CallbackRegistry(7, (ChannelGuideDialog)this));
        this.setOnDismissListener(new DismissListener3(1, (ChannelGuideDialog)this));
        // Channels are copied in before rows and filters are built, because both read allChannels;
        // the first filter pass does not restore the scroll position.
        this.allChannels.addAll(channels);
        this.rebuildRows(playlists);
        this.applyFilters(false);
    }

    /**
     * Converts density-independent pixels to pixels; each channel row below is dp(36) tall.
     */
    public final int dp(int value) {
        return AppUtils.dpToPx((Context)this.getContext(), (int) value);
    }

    /**
     * Negative sizes are clamped to 0, and both specs use the EXACTLY measure mode.
     */
    public static void measureExactly(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec((int)Math.max((int) 0, (int) width), (int) 1073741824), (int)View.MeasureSpec.makeMeasureSpec((int)Math.max((int) 0, (int) height), (int) 1073741824));
    }

    public final void applyFilters(boolean preservePosition) {
        this.visibleChannels.clear();
        for (MediaItem channel : this.allChannels) {
            // A channel is skipped when it is selected or hidden, or when a playlist is chosen and
            // it belongs to another. It is also skipped when it fails the last test: in favourites
            // mode it must be a favourite and the group is ignored, otherwise the group must be
            // empty or equal its url.
            if (channel.selected || channel.hidden || !this.selectedPlaylist.isEmpty() && !this.selectedPlaylist.equals(channel.sourceType) || !(this.favouritesOnly ? channel.favorite : this.selectedGroup.isEmpty() || this.selectedGroup.equals(channel.url))) continue;
            this.visibleChannels.add(channel);
        }
        // If no visible channel passes matcher 0, the selection falls back to the default key when
        // matcher 1 finds a match, else to the first visible channel, else to "".
        if (this.visibleChannels.stream().noneMatch(new ChannelSelectionMatcher((ChannelGuideDialog)this, (int) 0))) {
            this.selectedChannelKey = this.visibleChannels.stream().anyMatch(new ChannelSelectionMatcher((ChannelGuideDialog)this, (int) 1)) ? this.defaultChannelKey : (this.visibleChannels.isEmpty() ? "" : this.visibleChannels.get(0).id);
        }
        // Re-index the visible channels and keep the scroll offset inside the new content height
        ChannelGuideView channelList = this.channelList;
        ChannelGuideDialog model = channelList.model;
        HashMap rows = channelList.rowsByChannel;
        rows.clear();
        ArrayList<MediaItem> shown = model.visibleChannels;
        for (int index = 0; index < shown.size(); ++index) {
            rows.put(shown.get(index).id, index);
        }
        // A selected key with no row maps to row 0.
        channelList.selectedIndex = (Integer) rows.getOrDefault(model.selectedChannelKey, 0);
        int offset = channelList.scrollOffset;
        // Keeps the offset between 0 and content height minus viewport height, e.g. 10 rows of 36
        // dp at 2 px per dp is 720 px, so a 500 px viewport caps the offset at 220.
        channelList.scrollOffset = Math.max(0, Math.min(offset, Math.max(0, model.dp(36) * shown.size() - channelList.visibleListHeight())));
        channelList.currentChannel = null;
        channelList.refreshRows();
        // The empty label is VISIBLE only when no channel passed the filter, otherwise GONE.
        this.emptyText.setVisibility(this.visibleChannels.isEmpty() ? 0 : 8);
        if (preservePosition) {
            // Only callers asking to keep position run restoreScroll, which opens the group panel
            // when the list is empty.
            this.restoreScroll();
        }
        this.scheduleScrollSync();
    }

    public final void restoreScroll() {
        Integer selected = 0;
        // With nothing to list, the group panel is shown instead of moving the channel list.
        if (this.visibleChannels.isEmpty()) {
            this.showGroupPanel();
            return;
        }
        ChannelGuideView channelList = this.channelList;
        // selectChannel receives the visible channel at the key's row, or the first one when the
        // key has no row.
        channelList.selectChannel(this.visibleChannels.get((Integer) channelList.rowsByChannel.getOrDefault(this.selectedChannelKey, selected)));
        ChannelGuideDialog model = channelList.model;
        if (model.visibleChannels.isEmpty()) {
            return;
        }
        // The row is looked up again after selectChannel and placed at the top, e.g. row 5 gives
        // an offset of dp(36) times 5, which clampScroll then keeps in range.
        int row = channelList.selectedIndex = (Integer) channelList.rowsByChannel.getOrDefault(model.selectedChannelKey, selected);
        channelList.scrollOffset = model.dp(36) * row;
        channelList.clampScroll();
        channelList.refreshRows();
        channelList.postOnAnimation(new FocusRetry(channelList, 1));
    }

    public final void rebuildRows(List<Playlist> playlists) {
        this.groupRows.clear();
        // The linked map keeps playlists in the given order and includes them even with no
        // channels; channels from a source not in the list add an entry after them.
        LinkedHashMap<String, List<MediaItem>> channelsBySource = new LinkedHashMap<String, List<MediaItem>>();
        for (Playlist playlist : playlists) {
            channelsBySource.put(playlist.playlistId, new ArrayList<>());
        }
        for (MediaItem channel : this.allChannels) {
            if (channel.selected || channel.hidden) continue;
            channelsBySource.computeIfAbsent(channel.sourceType, new SportsMapperFunction(18)).add(channel);
        }
        for (Map.Entry<String, List<MediaItem>> source : channelsBySource.entrySet()) {
            // The header title falls back to the first channel's title, or "Playlist" when there
            // is none, and is replaced by the matching playlist's name, with the last match
            // winning.
            String name = source.getValue().isEmpty() ? "Playlist" : source.getValue().get(0).title;
            for (Playlist playlist : playlists) {
                if (!playlist.playlistId.equals(source.getKey())) continue;
                name = playlist.name;
            }
            this.groupRows.add(new Option(source.getKey(), "", name, false, true));
            this.groupRows.add(new Option(source.getKey(), "", "Favourites", true, false));
            LinkedHashSet<String> groups = new LinkedHashSet<String>();
            for (MediaItem item : source.getValue()) {
                groups.add(item.url);
            }
            for (String group : groups) {
                this.groupRows.add(new Option(source.getKey(), group, group, false, false));
            }
        }
        // Header rows never match; if no row matches the current filter, selectedIndex keeps its
        // earlier value.
        for (int index = 0; index < this.groupRows.size(); ++index) {
            Option row = this.groupRows.get(index);
            if (row.header || !row.playlistId.equals(this.selectedPlaylist) || !row.group.equals(this.selectedGroup) || row.favouritesOnly != this.favouritesOnly) continue;
            this.selectedIndex = index;
        }
        this.groupAdapter.notifyDataSetChanged();
    }

    public final void scheduleScrollSync() {
        // Removing before posting means several calls within 60 ms lead to a single run.
        this.handler.removeCallbacks(this.scrollSyncTask);
        this.handler.postDelayed(this.scrollSyncTask, 60L);
    }

    public final void showGroupPanel() {
        this.groupPanel.setVisibility(0);
        int savedIndex = this.selectedIndex;
        // The list moves to the saved row first, then a FocusRetryRunnable for the same row is
        // posted for the next animation frame.
        this.groupList.scrollToPosition(savedIndex);
        RecyclerView recyclerView = this.groupList;
        int n = this.selectedIndex;
        recyclerView.postOnAnimation((Runnable)new FocusRetryRunnable((ChannelGuideDialog)this, (RecyclerView)recyclerView, (int)n, (int) 0, (int) 1));
        this.channelPreview.invalidate();
    }

    @Override
    public final void show() {
        super.show();
        // Window settings are applied after super.show; they make the background transparent,
        // remove dimming and animations, and fill the screen.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().clearFlags(2);
        this.getWindow().setDimAmount(0.0f);
        this.getWindow().setWindowAnimations(0);
        this.getWindow().setLayout(-1, -1);
        // Each show starts with the group panel hidden and records the clock's window start before
        // restoring the scroll position.
        this.groupPanel.setVisibility(8);
        this.lastShownTime = this.clock.windowStart;
        this.restoreScroll();
        this.scheduleScrollSync();
    }

}
