/*
 * Builds a full-screen dialog that lists recordings, scheduled, catch-up and continue-watching
 * entries, with a search field, playlist, channel and date filters, and a side panel with details
 * for the selected entry. loadItems passes the current filter, the catch-up channel and a
 * generation token to a SessionTask on a single background thread. applyFilters narrows the loaded
 * recordings list into allItems, and in recordings mode it also builds visibleRows with group
 * headers. It then refreshes the status line and the detail panel. showDetails rebuilds that panel
 * and its buttons for one item, choosing them by type, state string and current filter. In
 * recordings mode, dismiss stops pending work and detaches the layout instead of closing the
 * dialog.
 */
package tv.clear.player;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.SessionTask;
import app.sports.PeriodicRefresh;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RecordingsDialog extends ComponentDialog {
    /**
     * Labels the filter buttons show when no filter of that kind is set; showFilterMenu builds its
     * own "All ..." texts rather than reading these constants.
     */
    private static final String ALL_PLAYLISTS = "All playlists";
    private static final String ALL_CHANNELS = "All channels";
    private static final String ALL_DATES = "All dates";
    /**
     * Compared with currentFilter in several places to switch to Resume wording, the watched-time
     * label and the remove action.
     */
    private static final String CONTINUE_WATCHING = "Continue watching";

    /**
     * Each channel passes through copy() before it is stored; channelsById indexes these same
     * stored objects.
     */
    public final ArrayList<MediaItem> channels = new ArrayList<>();
    public final ArrayList<Playlist> playlists;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BitmapCache imageLoader;
    public Runnable refreshTask = new RecordingActions(this, 10);
    /**
     * In recordings mode, String entries are group headers and MediaItem2 entries are items;
     * outside recordings mode applyFilters only clears this list, so it stays empty.
     */
    public final ArrayList<Object> visibleRows = new ArrayList<>();
    public final MixedListAdapter adapter = new MixedListAdapter(this, 5);
    public final LinearLayout rootLayout;
    public final LinearLayout sideNav;
    public final LinearLayout mainColumn;
    public final TextView titleView;
    public final TextView statusView;
    public final Button scheduledButton;
    public final EditText searchField;
    public final LinearLayout filterBar;
    public final Button playlistsButton;
    public final Button channelsButton;
    public final Button datesButton;
    public final Button optionsButton;
    public final RecyclerView recyclerView;
    public final LinearLayout detailPanel;
    /**
     * The full loaded set that applyFilters reads; filtering never changes it.
     */
    public final ArrayList<MediaItem2> recordings = new ArrayList<>();
    /**
     * Filtered subset, sorted only in the Recordings view; selection and scrolling outside
     * recordings mode index into it.
     */
    public final ArrayList<MediaItem2> allItems = new ArrayList<>();
    /**
     * Filter inputs; an empty string means that filter is off.
     */
    public String searchText = "";
    public String channelFilter = "";
    public String playlistFilter = "";
    public String dateFilter = "";
    public final HashMap<String, MediaItem> channelsById = new HashMap<>();
    /**
     * Name of the current view, which drives the title, empty messages and detail actions; it
     * starts as Catch-up when a catch-up channel is given.
     */
    public String currentFilter = "Recordings";
    /**
     * Id of the item whose details are shown; kept across filter passes so the same item stays
     * selected while it still matches.
     */
    public String selectedId = "";
    public String unusedLabel = "";
    public String scheduledTitle;
    public final PeriodicRefresh hideTask = new PeriodicRefresh(5, this);
    /**
     * Set by loadItems before it submits work; while true, further loads return at once and
     * applyFilters leaves the detail panel as it is.
     */
    public boolean loading;
    /**
     * Once dismiss sets this, loadItems never submits again, which matters because the executor is
     * shut down at that point.
     */
    public boolean dismissed;
    public boolean recordingsMode;
    /**
     * Increased by each scrollToSelected call; the new value travels with that call's FocusRetry2.
     */
    public int requestCounter;
    /**
     * Increased by every loadItems call and by dismiss; each load task receives the value current
     * at submit time, so any later increase makes older tokens differ.
     */
    public int loadGeneration;
    /**
     * When true, dismiss closes the dialog normally even in recordings mode.
     */
    public boolean pinned;
    /**
     * Guards the one-time initial load in show.
     */
    public boolean shown;
    public SettingsSheet headerView;
    public SettingsDialog menu;
    public MediaItem catchUpChannel;

    /**
     * Builds the whole view tree up front, and nothing loads until the first show. With duplicate
     * channel ids, channelsById keeps the last channel.
     */
    public RecordingsDialog(MainActivity activity, List<MediaItem> channelList, List<Playlist> playlists, BitmapCache images, MediaItem catchUpChannel) {
        super(activity);
        for (MediaItem item : channelList) channels.add(item.copy());
        this.playlists = new ArrayList<>(playlists);
        this.imageLoader = images;
        this.catchUpChannel = catchUpChannel;
        if (catchUpChannel != null) {
            currentFilter = "Catch-up";
        }
        for (MediaItem channel : channels) channelsById.put(channel.id, channel);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = AppUtils.createVerticalLayout(activity);
        rootLayout.setPadding(dp(28), dp(20), dp(28), dp(20));
        rootLayout.setBackgroundColor(0xff0b1219);
        LinearLayout header = new LinearLayout(activity);
        titleView = AppUtils.createLabel(activity, "Your TV", 26, 0xffffffff);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Switches between Scheduled and Recordings and reloads; the button starts hidden, and
        // loadItems keeps it hidden.
        scheduledButton = AppUtils.createActionButton(activity, "Scheduled", () -> {
            currentFilter = "Scheduled".equals(currentFilter) ? "Recordings" : "Scheduled";
            loadItems(true);
        });
        scheduledButton.setVisibility(View.GONE);
        optionsButton = AppUtils.createActionButton(activity, "Options", new RecordingActions(this, 14));
        optionsButton.setOnFocusChangeListener(new FocusHandler2(3, this));
        header.addView(optionsButton, new LinearLayout.LayoutParams(dp(80), dp(40)));
        // Header buttons never move focus further up
        for (Button button : new Button[]{scheduledButton, optionsButton}) {
            // setNextFocusUpId needs a real id, so each header button gets a generated id and then
            // names itself as the up target.
            button.setId(View.generateViewId());
            button.setNextFocusUpId(button.getId());
        }
        optionsButton.setOnKeyListener(new KeyHandler(5, this));
        rootLayout.addView(header);
        statusView = AppUtils.createLabel(activity, "", 11, 0xffb5c3cb);
        rootLayout.addView(statusView);

        LinearLayout body = new LinearLayout(activity);
        body.setPadding(0, dp(14), 0, 0);
        rootLayout.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        sideNav = AppUtils.createVerticalLayout(activity);
        sideNav.setPadding(0, 0, dp(18), 0);
        body.addView(sideNav, new LinearLayout.LayoutParams(dp(166), ViewGroup.LayoutParams.MATCH_PARENT));
        final String MAIN_SECTION = "Recordings";
        // Returns to the main Recordings view and reloads.
        sideNav.addView(AppUtils.createActionButton(activity, MAIN_SECTION, () -> {
            currentFilter = MAIN_SECTION;
            loadItems(true);
        }));
        // An empty label with weight 1 acts as a spacer that pushes the two buttons below to the
        // bottom of the side column. It is child 1, which makes the recurring-schedules button
        // child 2, the index loadItems uses to show or hide it.
        sideNav.addView(AppUtils.createLabel(activity,
                "",
                12, 0xffb5c3cb),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        sideNav.addView(AppUtils.createActionButton(activity, "Manage recurring schedules", new RecordingActions(this, 0)));
        sideNav.addView(AppUtils.createActionButton(activity, "Recording settings", new CloseTask(activity, 1)));

        mainColumn = AppUtils.createVerticalLayout(activity);
        body.addView(mainColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        searchField = new EditText(activity);
        searchField.setSingleLine(true);
        searchField.setTextSize(13);
        searchField.setTextColor(0xffffffff);
        searchField.setHintTextColor(0xffb5c3cb);
        searchField.setHint("Search programmes or channels");
        searchField.setTag("watch_search");
        // The keyboard shows a search action and stays out of fullscreen and extract mode, so the
        // list stays visible while typing.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mainColumn.addView(searchField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        searchField.addTextChangedListener(new DelegatingTextWatcher(3, this));

        filterBar = new LinearLayout(activity);
        playlistsButton = AppUtils.createActionButton(activity, ALL_PLAYLISTS, () -> showFilterMenu("Playlist"));
        channelsButton = AppUtils.createActionButton(activity, ALL_CHANNELS, () -> showFilterMenu("Channel"));
        datesButton = AppUtils.createActionButton(activity, ALL_DATES, () -> showFilterMenu("Date"));
        for (Button button : new Button[]{playlistsButton, channelsButton, datesButton}) {
            button.setTextSize(10);
            filterBar.addView(button, new LinearLayout.LayoutParams(0, dp(38), 1f));
        }
        mainColumn.addView(filterBar);
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // With no item animator, rows that are rebuilt on every filter pass appear without change
        // animations.
        recyclerView.setItemAnimator(null);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        mainColumn.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The detail panel scrolls on its own, in a fixed 245dp column to the right of the list.
        final ScrollView sidePanelScroll = new ScrollView(activity);
        detailPanel = AppUtils.createVerticalLayout(activity);
        detailPanel.setPadding(dp(18), dp(14), dp(18), dp(14));
        detailPanel.setBackground(AppUtils.createRoundedBackground(0xff19252c, 14, activity));
        sidePanelScroll.addView(detailPanel);
        final LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(dp(245), ViewGroup.LayoutParams.MATCH_PARENT);
        detailParams.leftMargin = dp(14);
        body.addView(sidePanelScroll, detailParams);

        setContentView(rootLayout);
        getOnBackPressedDispatcher().addCallback(new CallbackRegistry(14, this));
        setOnDismissListener(new DismissListener(this, 1));
    }

    /**
     * Builds a one-section menu for a recording, titled with the item's streamUrl. The holder
     * array lets each RecordingMenuAction reach the dialog, which is created only after the
     * actions list is built. Watch entries need a complete item that is not actively recording.
     * Stop or cancel takes precedence over delete, and delete is offered only for type recording.
     * For example, an actively recording item gets only Stop recording.
     */
    public static void showRecordingMenu(RecordingsDialog owner, MediaItem2 item) {
        final SettingsDialog[] holder = new SettingsDialog[1];
        final ArrayList<ActionItem> actions = new ArrayList<>();
        if (item.isComplete() && !RecordingScheduler.isActiveState(item.backdropUrl)) {
            actions.add(new ActionItem("Watch", new RecordingMenuAction(owner, holder, item, 0)));
            actions.add(new ActionItem("Watch from start", new RecordingMenuAction(owner, holder, item, 1)));
        }
        if (item.backdropUrl.equals("scheduled") || RecordingScheduler.isActiveState(item.backdropUrl)) {
            actions.add(new ActionItem(RecordingScheduler.isActiveState(item.backdropUrl) ? "Stop recording" : "Cancel recording",
                    new RecordingMenuAction(owner, holder, item, 2)));
        } else if (item.type.equals("recording")) {
            actions.add(new ActionItem("Delete recording", new RecordingMenuAction(owner, holder, item, 3)));
        }
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
        sections.put("Recording", actions);
        holder[0] = new SettingsDialog(owner.getContext(), item.streamUrl, sections);
        holder[0].openSection("Recording");
    }

    /**
     * Maps an epoch-millisecond time to Today, Yesterday or a short weekday, month and day text,
     * comparing local dates in the system zone. The comparison clamps negative times to the epoch,
     * while the fallback text formats the raw value. For example, a time late yesterday evening
     * gives Yesterday even when it is less than 24 hours ago.
     */
    public static String dayLabel(long time) {
        LocalDate day = Instant.ofEpochMilli(Math.max(0L, time)).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        if (day.equals(today)) return "Today";
        if (day.equals(today.minusDays(1))) return "Yesterday";
        return DateFormat.format("EEE, MMM d", time).toString();
    }

    /**
     * Any filter not listed here, including Recordings, gets the default message.
     */
    public static String emptyMessage(String filter) {
        if (filter.equals(CONTINUE_WATCHING)) return "Unfinished catch-up programmes and recordings appear here.";
        if (filter.equals("Catch-up")) return "Check your playlists to find channels with catch-up.";
        if (filter.equals("Recurring")) return "No recurring schedules. Hold OK on a channel and choose Custom date, time & repeat.";
        if (filter.equals("Scheduled")) return "No scheduled or active recordings. Choose a programme in the guide.";
        return "No recordings yet. Record a live programme to get started.";
    }

    @Override
    public final void dismiss() {
        // Embedded in recordings mode: stop pending work and detach the layout instead of closing
        if (recordingsMode && !pinned) {
            dismissed = true;
            // Increasing the generation makes the token held by any running load differ from the
            // current one.
            loadGeneration++;
            // Drops everything posted on the main handler, such as the delayed hideTask.
            handler.removeCallbacksAndMessages(null);
            // shutdownNow interrupts the running task; because dismissed is set first, loadItems
            // can no longer submit to the stopped executor.
            executor.shutdownNow();
            // The layout is removed from whatever parent holds it, so it no longer shows there.
            ViewParent parent = rootLayout.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootLayout);
            }
            return;
        }
        super.dismiss();
    }

    /**
     * Rebuilds allItems from recordings using all four filters and the search text, and in
     * recordings mode also rebuilds visibleRows. It then refreshes the adapter, the status line
     * and the detail panel. The null check guards against a call made before the list view exists.
     */
    public final void applyFilters() {
        if (recyclerView == null) return;
        visibleRows.clear();
        String last = "";
        allItems.clear();
        for (MediaItem2 item : recordings) {
            MediaItem channel = channelsById.get(item.sourceId);
            String search = searchText;
            String exactChannel = channelFilter;
            String exactPlaylist = playlistFilter;
            String exactDate = dateFilter;
            // The channel filter must equal the item's sourceId and the playlist filter its
            // provider, both exactly.
            if (!exactChannel.isEmpty() && !exactChannel.equals(item.sourceId)) continue;
            if (!exactPlaylist.isEmpty() && !exactPlaylist.equals(item.provider)) continue;
            // The date filter is a local yyyy-MM-dd string in the system zone; while it is set,
            // items without a positive startTime never pass.
            if (!exactDate.isEmpty() && (item.startTime <= 0 || !exactDate.equals(Instant.ofEpochMilli(item.startTime).atZone(ZoneId.systemDefault()).toLocalDate().toString()))) continue;
            // Search text is matched against the streamUrl plus the channel's name and title, all
            // lowercased with the root locale.
            String haystack = (item.streamUrl + " " + (channel == null ? "" : channel.name + " " + channel.title)).toLowerCase(Locale.ROOT);
            boolean matches = true;
            // Every whitespace-separated token must appear somewhere in the haystack. An empty
            // search splits into one empty token, which is skipped, so everything matches. For
            // example, "news one" matches a programme named "Evening News" on a channel named
            // "Channel One".
            for (String token : search.trim().toLowerCase(Locale.ROOT).split("\\s+")) if (!token.isEmpty() && !haystack.contains(token)) matches = false;
            if (matches) allItems.add(item);
        }
        if (recordingsMode) {
            // Only the Recordings view is sorted: by state rank, then time, then ValueMapper. Other
            // views keep the loaded order.
            if (currentFilter.equals("Recordings")) {
                long now = System.currentTimeMillis();
                allItems.sort(Comparator.comparingInt(new ThresholdScorer(now))
                        .thenComparingLong(new SortKey(now))
                        .thenComparing(new ValueMapper(15)));
            }
            for (MediaItem2 item : allItems) {
                // Actively recording items go under Recording now, scheduled ones under Upcoming
                // plus their day, and the rest under their day label.
                String group = RecordingScheduler.isActiveState(item.backdropUrl) ? "Recording now"
                        : item.backdropUrl.equals("scheduled") ? "Upcoming · " + dayLabel(item.startTime) : dayLabel(item.startTime);
                // A header is added only when the group differs from the previous row's group, so
                // one group gets a single header only if its items are adjacent.
                if (!group.equals(last)) {
                    visibleRows.add(group);
                    last = group;
                }
                visibleRows.add(item);
            }
        }
        adapter.notifyDataSetChanged();
        // With nothing loaded, the status line keeps the text loadItems set; otherwise it reads,
        // for example, "3 of 12 · Recordings".
        if (!recordings.isEmpty()) {
            statusView.setText(allItems.size() + " of " + recordings.size() + " · " + currentFilter);
        }
        // While a load is running, neither the empty state nor any details are drawn.
        if (allItems.isEmpty() && !loading) {
            showEmptyState();
        } else if (!loading && !allItems.isEmpty() && !detailPanel.hasFocus()) {
            MediaItem2 visibleSelection = allItems.get(0);
            // Keeps the previous selection if it still passes the filters; otherwise it falls back
            // to the first item.
            for (MediaItem2 candidate : allItems) if (candidate.id.equals(selectedId)) visibleSelection = candidate;
            selectedId = visibleSelection.id;
            showDetails(visibleSelection);
        }
    }

    /**
     * Opens a menu of choices for Playlist, Channel or Date, and any other kind falls into the
     * date branch. The first entry always clears that filter. The dialog array lets actions built
     * before the dialog exists reach it.
     */
    public final void showFilterMenu(String kind) {
        final SettingsDialog[] dialog = new SettingsDialog[1];
        final PickerCallback selector = new PickerCallback(this, kind, dialog);
        final ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem("All " + (kind.equals("Playlist") ? "playlists" : kind.equals("Channel") ? "channels" : "dates"),
                new FilterOptionAction(selector, kind, 0)));
        if (kind.equals("Playlist")) {
            for (Playlist playlist : playlists) actions.add(new ActionItem(playlist.name, new ActionRunnable3(selector, playlist, 6)));
        } else if (kind.equals("Channel")) {
            // Channel choices come from the loaded recordings, deduplicated by sourceId in
            // first-seen order. While a playlist filter is set, only items with that provider are
            // listed.
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            for (MediaItem2 item : recordings) {
                if (!playlistFilter.isEmpty() && !playlistFilter.equals(item.provider)) continue;
                if (!ids.add(item.sourceId)) continue;
                MediaItem channel = channelsById.get(item.sourceId);
                // Items whose channel is missing from channelsById appear as Saved channel, so
                // several unknown sources can share that label.
                String name = channel == null ? "Saved channel" : channel.name;
                actions.add(new ActionItem(name, new TaskRunnable2(selector, item, name, 29)));
            }
        } else {
            // yyyy-MM-dd strings sort in date order, so reverse order lists the newest day first;
            // undated items are left out.
            TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
            for (MediaItem2 item : recordings) if (item.startTime > 0) days.add(Instant.ofEpochMilli(item.startTime).atZone(ZoneId.systemDefault()).toLocalDate().toString());
            for (String date : days) actions.add(new ActionItem(date, new FilterOptionAction(selector, date, 1)));
        }
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
        sections.put(kind, actions);
        dialog[0] = new SettingsDialog(getContext(), "Filter by " + kind.toLowerCase(Locale.ROOT), sections);
        dialog[0].openSection(kind);
    }

    /**
     * Clears and refills the detail panel for one item. Outside recordings mode, and for series in
     * any mode, it adds type-specific action buttons. In recordings mode, other items get a
     * read-only summary of time, state and genre.
     */
    public final void showDetails(MediaItem2 item) {
        detailPanel.removeAllViews();
        final MediaItem channel = channelsById.get(item.sourceId);
        // The logo appears only when the source channel is known.
        if (channel != null) {
            final ArtworkView2 logo = new ArtworkView2(getContext(), imageLoader, false);
            logo.setItem(channel);
            detailPanel.addView(logo, new LinearLayout.LayoutParams(dp(70), dp(48)));
        }
        detailPanel.addView(AppUtils.createLabel(getContext(), item.streamUrl, 18, 0xffffffff));
        detailPanel.addView(AppUtils.createLabel(getContext(),
                PlaybackRequests.isVodType(item.type)
                        ? item.type.equals("movie") ? "Movie" : "Episode"
                        : channel == null ? "Saved recording" : channel.name + "\n" + channel.title,
                11, 0xffb5c3cb));
        if (!recordingsMode || item.type.equals("series")) {
            if (item.type.equals("series")) {
                detailPanel.addView(AppUtils.createLabel(getContext(),
                        item.genre.startsWith("Open Clear TV ") ? "Open ViewGo " + item.genre.substring(14) : item.genre,
                        12, 0xffb5c3cb));
                detailPanel.addView(AppUtils.createLabel(getContext(), item.backdropUrl.toUpperCase(Locale.ROOT), 12, 0xff89cc9f));
                // Without its channel a series can only be described, so the method stops before
                // adding the schedule buttons.
                if (channel == null) {
                    detailPanel.addView(AppUtils.createLabel(getContext(), "Source channel is unavailable", 12, 0xffb5c3cb));
                    return;
                }
                detailPanel.addView(AppUtils.createActionButton(getContext(), "Edit schedule", new RecordingTask3(this, item, channel, 0)));
                // State enabled offers Pause series; any other state offers Resume series.
                detailPanel.addView(AppUtils.createActionButton(getContext(), item.backdropUrl.equals("enabled") ? "Pause series" : "Resume series",
                        new RecordingTask2(this, item, 7)));
                detailPanel.addView(AppUtils.createActionButton(getContext(), "Delete series", new RecordingTask2(this, item, 8)));
                return;
            }
            // The time range is shown only for dated programmes; channel rows and VOD items have
            // none.
            if (!item.type.equals("channel") && !PlaybackRequests.isVodType(item.type)) {
                detailPanel.addView(AppUtils.createLabel(getContext(), AppUtils.formatTimeRange(item.startTime, item.endTime), 11, 0xffb5c3cb));
            }
            if (item.type.equals("channel")) {
                // Channel rows show their duration value as advertised days and offer programme
                // browsing.
                detailPanel.addView(AppUtils.createLabel(getContext(), item.duration + " days advertised by provider", 12, 0xffb5c3cb));
                detailPanel.addView(AppUtils.createActionButton(getContext(), "Browse programmes", new ActionRunnable3(this, channel, 7)));
            } else {
                if (!item.backdropUrl.isEmpty()) {
                    // The year value is appended, formatted by formatFileSize, only when it is
                    // positive.
                    detailPanel.addView(AppUtils.createLabel(getContext(),
                            item.backdropUrl.toUpperCase(Locale.ROOT) + (item.releaseYear > 0 ? " · " + Formatter.formatFileSize(getContext(), item.releaseYear) : ""),
                            11, 0xff89cc9f));
                }
                if (!item.genre.isEmpty()) {
                    detailPanel.addView(AppUtils.createLabel(getContext(), item.genre, 11, 0xffffffff));
                }
                if (currentFilter.equals(CONTINUE_WATCHING)) {
                    detailPanel.addView(AppUtils.createLabel(getContext(), AppUtils.formatDuration(item.watchedMs) + " watched", 12, 0xffb5c3cb));
                }
                // Play buttons always appear for archive items and in Continue watching; otherwise
                // they appear only for complete items that are not actively recording.
                if (item.type.equals("archive") || item.isComplete() && !RecordingScheduler.isActiveState(item.backdropUrl)
                        || currentFilter.equals(CONTINUE_WATCHING)) {
                    detailPanel.addView(AppUtils.createActionButton(getContext(), currentFilter.equals(CONTINUE_WATCHING) ? "Resume" : "Watch", () -> playItem(item, false)));
                    detailPanel.addView(AppUtils.createActionButton(getContext(), "Watch from start", () -> playItem(item, true)));
                }
                // Only one removal action is offered, checked in this order: stop or cancel for
                // scheduled or active items, then removal from Continue watching, then deletion of
                // plain recordings.
                if (item.backdropUrl.equals("scheduled") || RecordingScheduler.isActiveState(item.backdropUrl)) {
                    detailPanel.addView(AppUtils.createActionButton(getContext(), RecordingScheduler.isActiveState(item.backdropUrl) ? "Stop recording" : "Cancel recording",
                            new RecordingTask2(this, item, 2)));
                } else if (currentFilter.equals(CONTINUE_WATCHING)) {
                    detailPanel.addView(AppUtils.createActionButton(getContext(), "Remove from Continue watching", new RecordingTask2(this, item, 3)));
                } else if (item.type.equals("recording")) {
                    detailPanel.addView(AppUtils.createActionButton(getContext(), "Delete recording", new RecordingTask2(this, item, 4)));
                }
            }
        } else {
            String when;
            // Finished items show their start time, plus the duration when it is positive;
            // scheduled or active items show their range.
            if (!item.backdropUrl.equals("scheduled") && !RecordingScheduler.isActiveState(item.backdropUrl)) {
                when = DateFormat.format("EEE d MMM · h:mm a", item.startTime).toString()
                        + (item.duration > 0 ? " · " + AppUtils.formatDuration(item.duration) : "");
            } else {
                when = AppUtils.formatTimeRange(item.startTime, item.endTime);
            }
            detailPanel.addView(AppUtils.createLabel(getContext(), when, 12, 0xffb5c3cb));
            if (!item.backdropUrl.isEmpty()) {
                // The state's first letter is capitalised, so scheduled becomes Scheduled; the
                // isEmpty check keeps substring(0, 1) from failing.
                detailPanel.addView(AppUtils.createLabel(getContext(),
                        item.backdropUrl.substring(0, 1).toUpperCase(Locale.ROOT) + item.backdropUrl.substring(1)
                                + (item.releaseYear > 0 ? " · " + Formatter.formatFileSize(getContext(), item.releaseYear) : ""),
                        11, 0xff89cc9f));
            }
            if (!item.genre.isEmpty()) {
                detailPanel.addView(AppUtils.createLabel(getContext(),
                        item.genre.startsWith("Open Clear TV ") ? "Open ViewGo " + item.genre.substring(14) : item.genre,
                        11, 0xffbda9a2));
            }
        }
    }

    public final int dp(int v) { return AppUtils.dpToPx(getContext(), v); }

    /**
     * Replaces the detail panel with a title and the message for currentFilter. Recordings mode
     * shows text only; otherwise Catch-up adds an availability check, and every view gets a
     * Refresh button that reloads.
     */
    public final void showEmptyState() {
        detailPanel.removeAllViews();
        if (recordingsMode) {
            detailPanel.addView(AppUtils.createLabel(getContext(), "Your recordings", 18, 0xffffffff));
            detailPanel.addView(AppUtils.createLabel(getContext(), emptyMessage(currentFilter), 12, 0xffb5c3cb));
            return;
        }
        detailPanel.addView(AppUtils.createLabel(getContext(), "Ready when you are", 18, 0xffffffff));
        detailPanel.addView(AppUtils.createLabel(getContext(), emptyMessage(currentFilter), 12, 0xffb5c3cb));
        if (currentFilter.equals("Catch-up")) {
            detailPanel.addView(AppUtils.createActionButton(getContext(), "Check catch-up availability", new RecordingActions(this, 5)));
        }
        detailPanel.addView(AppUtils.createActionButton(getContext(), "Refresh", () -> loadItems(true)));
    }

    /**
     * Finds the list position of selectedId: in visibleRows for recordings mode, so header rows
     * count, and in allItems otherwise. With no items, focus goes to Options instead.
     */
    public final void scrollToSelected() {
        if (allItems.isEmpty()) { optionsButton.requestFocus(); return; }
        int position = -1;
        for (int i = 0; i < (recordingsMode ? visibleRows.size() : allItems.size()); i++) {
            Object item = recordingsMode ? visibleRows.get(i) : allItems.get(i);
            if (item instanceof MediaItem2 && ((MediaItem2) item).id.equals(selectedId)) { position = i; break; }
        }
        // In recordings mode with no match, the first item row is used, skipping leading headers;
        // for example, rows [Today header, A, B] with an unknown id give position 1.
        if (position < 0 && recordingsMode) for (int i = 0; i < visibleRows.size(); i++) if (visibleRows.get(i) instanceof MediaItem2) { position = i; break; }
        // Outside recordings mode a miss leaves -1, which is clamped to 0.
        final int target = Math.max(0, position);
        recyclerView.scrollToPosition(target);
        // Each call takes a new requestCounter value and posts it, together with the target
        // position, for the next animation frame.
        final int token = ++requestCounter;
        recyclerView.postOnAnimation(new FocusRetry2(this, token, target, 0, 1));
    }

    /**
     * Starts a background load for the current filter unless the dialog is dismissed or a load is
     * already running. The filter and catch-up channel are captured first, so later changes do not
     * alter the submitted task. The single-thread executor runs loads one at a time in submit
     * order, and openPicker is passed through to the task.
     */
    public final void loadItems(boolean openPicker) {
        if (dismissed || loading) return;
        loading = true;
        final int token = ++loadGeneration;
        final String filter = currentFilter;
        final MediaItem channel = catchUpChannel;
        titleView.setText(filter);
        // The side column shows only outside recordings mode and not in Catch-up.
        sideNav.setVisibility(!recordingsMode && !filter.equals("Catch-up") ? View.VISIBLE : View.GONE);
        scheduledButton.setText(filter.equals("Scheduled") ? "Recordings" : "Scheduled");
        scheduledButton.setVisibility(View.GONE);
        // Child 2 is the Manage recurring schedules button, shown only for Scheduled and
        // Recurring.
        sideNav.getChildAt(2).setVisibility(filter.equals("Scheduled") || filter.equals("Recurring") ? View.VISIBLE : View.GONE);
        if (filter.equals("Catch-up")) {
            statusView.setText(channel == null ? "Choose a channel with provider catch-up" : "Checking archive · " + channel.name);
        } else {
            statusView.setText("Saved on this device · each playlist stays separate");
        }
        executor.execute(new SessionTask(this, filter, channel, token, openPicker));
    }

    /**
     * Archive items whose source channel is gone cannot play and only show a toast. A plain Watch
     * outside Continue watching goes through RecordingTask2 on the executor. Watch from start, and
     * Resume in Continue watching, launch ArchivePlayerActivity directly with the restart flag.
     */
    public final void playItem(MediaItem2 item, boolean restart) {
        if (item.type.equals("archive") && channelsById.get(item.sourceId) == null) {
            Toast.makeText(getContext(), "The source channel was removed", Toast.LENGTH_LONG).show();
            return;
        }
        if (!restart && !currentFilter.equals(CONTINUE_WATCHING)) {
            executor.execute(new RecordingTask2(this, item, 6));
            return;
        }
        ArchivePlayerActivity.launch(getContext(), item, restart, Collections.emptyList());
    }

    @Override
    public final void show() {
        super.show();
        // The window is adjusted after super.show so that it exists: transparent, full screen and
        // without dimming.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setDimAmount(0f);
        // Only the first show loads items and posts hideTask after 3 seconds; later shows keep the
        // current content.
        if (!shown) {
            shown = true;
            loadItems(true);
            handler.postDelayed(hideTask, 3_000L);
        }
    }
}
