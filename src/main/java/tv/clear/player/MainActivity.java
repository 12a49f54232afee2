/*
 * The launcher activity: a browse screen made of a nav rail, a group list and a channel list with
 * a preview box, a player that moves between that box and the full screen, plus an overlay with
 * the playing channel, now/next, a clock and the player actions. onCreate opens the playlist
 * database, builds every view in code, starts the clock and library ticks and then loads the
 * saved playlists and channels on ioExecutor; the result comes back through mainHandler as
 * DeferredTask kind 1, which applies the channel list and, with nothing saved, offers playlist
 * setup. guideVisible is true while the player is full screen; the browse screen is shown
 * otherwise. busy guards playlist changes, so only one runs at a time on backgroundExecutor.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ordering.ChannelSorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Fields are public because the task, listener and dialog classes built with this activity read
 * and write them directly. Several callers know the same state under different names, so a few
 * fields are kept as aliases of one another and are always assigned together.
 */
public final class MainActivity extends ComponentActivity {
    public static final int DEFAULT_MODE = 0;
    /** Group key of the Favourites row of the group list, which lists the favourites of every playlist. */
    public static final String FAVOURITES_GROUP = "\u2605 Favourites";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread for all database and network work, so playlist changes, loads and saves run one
     * at a time in submit order; backgroundExecutor and executor are the same executor.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService backgroundExecutor = ioExecutor, executor = ioExecutor;
    public SharedPreferences prefs;
    /**
     * One PlaylistDatabase opened in onCreate and closed in onDestroy, under the names its callers
     * use.
     */
    public PlaylistDatabase playlistDb, onBackCallback, database, dbHelper;
    public BitmapCache imageLoader;
    public ChannelStateCache catchupManager;
    /** epgUpdater and guideLoader are one ChannelCache, which loads guide data for a range of channels. */
    public ChannelCache epgUpdater, guideLoader;
    public GuideStateStore guideUpdater;
    public PlaylistUpdateTracker playlistUpdater;

    /**
     * Every channel of every playlist in database order; channels, allChannels, entries and
     * restorableChannels always hold the same list. guideChannels holds those of them that were
     * given programmes by the guide cache, which empties and drops the ones that leave it.
     */
    public ArrayList<MediaItem> channels = new ArrayList<>(), allChannels = channels, entries = channels, restorableChannels = channels;
    /** The channels given programmes from the guide cache; TaskRunnable2 6 drops those that leave it. */
    public ArrayList<MediaItem> guideChannels = new ArrayList<>();
    /**
     * Rows of the channel list after the playlist, group, search and hidden filters;
     * visibleChannels is the same list.
     */
    public ArrayList<MediaItem> filteredChannels = new ArrayList<>(), visibleChannels = filteredChannels;
    public ArrayList<Playlist> playlistSources = new ArrayList<>(), savedSources = new ArrayList<>();
    /**
     * Rows of the group list: groupLabels holds the text and focusItems the ChannelGroup2 behind
     * each row, one header row per playlist followed by its groups unless it is collapsed.
     */
    public ArrayList<String> groupLabels = new ArrayList<>();
    public ArrayList<ChannelGroup2> focusItems = new ArrayList<>();
    public final HashSet<String> collapsedPlaylists = new HashSet<>(), flaggedPlaylists = new HashSet<>();
    /**
     * selectedPlaylist and groupFilter are empty for all playlists and all groups; searchQuery,
     * textFilter and filterQuery are the same search text under three names.
     */
    public String selectedPlaylist = "", groupFilter = "", searchQuery = "", textFilter = "", filterQuery = "", filterCategory = "", recentKey = "", playlistScope = "", mode = "TV", viewMode = "TV";
    public ChannelGroup2 selectedGroup;
    /** Browse position saved by onSaveInstanceState; MainActivityTask2 18 restores it once the channels are in. */
    public SavedViewState savedState;
    public String savedSelection = "";
    /** Channel number typed on the number keys; numberZap tunes it 1.5 s after the last digit. */
    public String numberEntry = "";
    public final Runnable numberZap = () -> { for (MediaItem item : channels) if (!item.hidden && !item.selected && item.index + 1 == Integer.parseInt(numberEntry)) { tuneChannel(item, false); break; } numberEntry = ""; };

    public MediaItem currentChannel, selectedChannel, currentEntry;
    public Programme selectedProgramme;
    public MediaItem2 pendingRecording;
    /**
     * clock and timeWindow are one TimeWindow: the browsed guide time shared by the channel rows.
     */
    public TimeWindow clock, timeWindow;
    public ExoPlayer player;
    public BackgroundLoader playerCache;
    public MediaSession sessionLink;
    public TaskRunner pendingTask;
    public int bufferProfile, zapIndex = -1, focusedActionIndex, overlayMode, lastFocusedIndex;
    public boolean appVolumeEnabled = true, autoRestart = true;

    /**
     * guideVisible and fullscreen are the same state: the player fills the screen and the browse
     * screen is hidden.
     */
    public boolean guideVisible, fullscreen, overlayShown, navExpanded, foreground, busy, loadingLibrary, loadingPlaylist, updateRunning, savingOrder, reorderMode, restorePending, autoplayPending, fullListApplied, startupGroupShown, guideReadyLogged, guideLaunchPending, demoPreview, pipExitPending, okLongPressing, longPressFired, remoteZapActive, stalled, playlistCollapsed, selectedFlagged;
    public long startTimeMs, lastSeekMs, loadStartMs;
    public ChannelSorter reorderSession;

    public FrameLayout rootLayout, playerContainer;
    public View playerView, overlayView, playlistPanel, fallbackFocus, timelineSeek;
    public LinearLayout browseLayout, navRail, actionRow, recentRow, transportRow;
    public HorizontalScrollView actionScroll;
    public RecyclerView channelRecycler, channelList, groupList;
    public ChannelListAdapter channelAdapter, groupAdapter;
    public TextView groupNameLabel, channelNameLabel, programmeLabel, nextLabel, statusLabel, loadingLabel, recordingBadge, reorderHint;
    /** The overlay's own playing channel, now/next and clock, which updateOverlayInfo writes. */
    public TextView overlayNameLabel, overlayProgrammeLabel, overlayNextLabel, overlayClockLabel;
    public LoadingSpinnerView spinner;
    public ContentLoadingProgressBar loadingIndicator;
    public IconLabelButton syncButton;
    public CacheStats frameStats = new CacheStats();
    public ValueAnimator overlayAnimator;
    public ViewTreeObserver.OnDrawListener drawListener;

    public final NavState focusController = new NavState();
    public final ActivityActionRunnable dismissRunnable = new ActivityActionRunnable(this, 4), zapRunnable = new ActivityActionRunnable(this, 3);
    public final PlaybackListener overlayRunnable = new PlaybackListener(this, 1);
    public final Runnable syncTask = new MainActivityTask2(this, 28);
    /** Audio delay of the playing channel, which the player's TimeOffsetRenderer reads. */
    public final DelayFormat audioSync = new DelayFormat();
    /** Reconnect watchdog of the live player; closed with it in releasePlayer. */
    public StreamRetryController retryController;
    /** Moves the player between its preview bounds and the full screen (MainActivityTask2 24). */
    public ViewMorphLayout playbackController;

    public StatusDialog searchDialog;
    public VoiceSearchListener voiceSearch;
    public Dialog channelSheet, optionsDialog, playlistDialog, channelOrganizer;
    public MultiviewDialog channelSwitcher;
    public GuideOffsetDialog guideOffsetDialog;
    /**
     * The playlist setup form. Not playlistDialog, which DispatchRunnable 2 closes as soon as a
     * playlist is added: the form closes itself (DialogDismissTask), 2 s later after a phone
     * submission so the phone's page can still read the result from /status.
     */
    public PlaylistSetupDialog setupDialog;
    public SettingsDialog actionsMenu, settingsMenu;
    /** The nav rail buttons in rail order; each carries a String[] tag whose index 1 is its label. */
    public final ArrayList<NavButton> navButtonList = new ArrayList<>();
    public ActivityResultLauncher<String> permissionLauncher;
    public ActivityResultLauncher<Intent> sectionLauncher;

    /**
     * Which pane holds the D-pad: mode 1 is the channel list and 2 the group list; focusState
     * follows the same value.
     */
    public static final class NavState { public int mode = 1, focusState = 1; }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        startTimeMs = SystemClock.elapsedRealtime();
        prefs = getSharedPreferences("library", 0);
        playlistDb = onBackCallback = database = dbHelper = new PlaylistDatabase(this);
        // The watch database is read once on ioExecutor for a recording already running, which
        // ActivityCallback 4 shows on the badge and the channel rows.
        ioExecutor.execute(new ActiveRecordingLoad(this, null, false));
        bufferProfile = prefs.getInt("buffer_profile", 0);
        appVolumeEnabled = prefs.getBoolean("app_volume", true);
        selectedPlaylist = prefs.getString("selected_playlist", "");
        collapsedPlaylists.addAll(prefs.getStringSet("collapsed_playlists", new HashSet<>()));
        restorePending = true;
        if (state != null && state.containsKey("channel")) savedState = new SavedViewState(state.getString("selection", ""), state.getString("query", ""), state.getString("category", ""), state.getString("channel", ""), state.getString("top", ""), state.getInt("offset"), state.getLong("position"), state.getLong("time"));
        clock = timeWindow = new TimeWindow(System.currentTimeMillis());
        imageLoader = new BitmapCache(this);
        catchupManager = new ChannelStateCache(this, new ActivityActionRunnable(this, 8));
        epgUpdater = guideLoader = new ChannelCache(this, new MainActivityCallback(this, 0));
        guideUpdater = new GuideStateStore(this, new MainActivityCallback(this, 0));
        playlistUpdater = new PlaylistUpdateTracker(this, new MainActivityCallback(this, 0));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityCallback(this, 2));
        sectionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 1));
        getWindow().getDecorView().setSystemUiVisibility(5894);

        // The player, with its spinner and loading text, is moved by playbackController between
        // the browse screen's preview box and the full screen; the overlay is drawn on top of it.
        rootLayout = new FrameLayout(this); rootLayout.setBackgroundColor(0xFF0B1219);
        playerContainer = new FrameLayout(this); playerContainer.setBackgroundColor(0xFF000000);
        playerView = new SurfaceView(this);
        playerContainer.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        spinner = new LoadingSpinnerView(this); spinner.setVisibility(View.GONE);
        playerContainer.addView(spinner, new FrameLayout.LayoutParams(dp(40), dp(40), 17));
        loadingLabel = makeLabel(14, 0xFFB5C3CB, "Choose a channel for preview"); loadingLabel.setGravity(17);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(-2, -2, 17); loadingParams.topMargin = dp(36);
        playerContainer.addView(loadingLabel, loadingParams);

        // Browse screen: the nav rail, the group list and the channel list side by side.
        browseLayout = new LinearLayout(this); browseLayout.setBackgroundColor(0xE60B1219);
        rootLayout.addView(browseLayout, new FrameLayout.LayoutParams(-1, -1));
        navRail = AppUtils.createVerticalLayout(this); navRail.setBackgroundColor(0xFF0F1A20);
        navRail.setPadding(dp(6), dp(8), dp(6), dp(8));
        LogoView logo = new LogoView(this); navRail.addView(logo, new LinearLayout.LayoutParams(-1, dp(40)));
        for (String label : List.of("Search", "TV", "Movies", "Shows", "Recordings", "Sports Guide", "Settings")) {
            NavButton nav = new NavButton(this, label); nav.setBackground(NavButton.createBackground(this));
            nav.setSelected(label.equals("TV")); nav.setOnClickListener(new NavClick(this, label));
            nav.setOnFocusChangeListener(new FocusHandler(this, 0)); nav.setTag(new String[]{"", label}); navButtonList.add(nav);
            navRail.addView(nav, new LinearLayout.LayoutParams(-1, dp(38)));
        }
        browseLayout.addView(navRail, new LinearLayout.LayoutParams(dp(56), -1));

        LinearLayout groupsColumn = AppUtils.createVerticalLayout(this); groupsColumn.setPadding(dp(10), dp(16), dp(6), dp(10));
        playlistPanel = groupsColumn;
        groupNameLabel = makeLabel(12, 0xFFB5C3CB, ""); groupsColumn.addView(groupNameLabel);
        groupList = new RecyclerView(this); groupList.setLayoutManager(new LinearLayoutManager(this));
        groupList.setItemAnimator(null); groupAdapter = new ChannelListAdapter(this, 1); groupList.setAdapter(groupAdapter);
        groupsColumn.addView(groupList, new LinearLayout.LayoutParams(-1, 0, 1));
        browseLayout.addView(groupsColumn, new LinearLayout.LayoutParams(dp(190), -1));

        // The channels column: the previewed channel's header beside the preview box, then the list.
        LinearLayout channelsColumn = AppUtils.createVerticalLayout(this); channelsColumn.setPadding(dp(6), dp(16), dp(16), dp(10));
        LinearLayout header = new LinearLayout(this), headerInfo = AppUtils.createVerticalLayout(this);
        channelNameLabel = makeLabel(20, 0xFFFFFFFF, ""); channelNameLabel.setTypeface(Typeface.DEFAULT_BOLD); channelNameLabel.setSingleLine(true);
        channelNameLabel.setEllipsize(TextUtils.TruncateAt.END); headerInfo.addView(channelNameLabel);
        programmeLabel = makeLabel(13, 0xFF89CC9F, ""); programmeLabel.setSingleLine(true); headerInfo.addView(programmeLabel);
        nextLabel = makeLabel(12, 0xFFB5C3CB, ""); nextLabel.setSingleLine(true); headerInfo.addView(nextLabel);
        recordingBadge = makeLabel(11, 0xFFFF6B6B, ""); recordingBadge.setVisibility(View.GONE); headerInfo.addView(recordingBadge);
        reorderHint = makeLabel(11, 0xFFB5C3CB, ""); reorderHint.setVisibility(View.GONE); headerInfo.addView(reorderHint);
        View previewBox = new View(this);
        header.addView(headerInfo, new LinearLayout.LayoutParams(0, -2, 1)); header.addView(previewBox, new LinearLayout.LayoutParams(dp(240), dp(135)));
        channelsColumn.addView(header);
        channelRecycler = channelList = new RecyclerView(this); channelRecycler.setLayoutManager(new MoveLayoutManager());
        channelRecycler.setItemAnimator(null); channelAdapter = new ChannelListAdapter(this, 0); channelAdapter.setHasStableIds(true);
        channelRecycler.setAdapter(channelAdapter);
        channelsColumn.addView(channelRecycler, new LinearLayout.LayoutParams(-1, 0, 1));
        statusLabel = makeLabel(11, 0xFFB5C3CB, ""); statusLabel.setSingleLine(true); channelsColumn.addView(statusLabel);
        loadingIndicator = new ContentLoadingProgressBar(this); channelsColumn.addView(loadingIndicator, new LinearLayout.LayoutParams(-1, dp(4)));
        browseLayout.addView(channelsColumn, new LinearLayout.LayoutParams(0, -1, 1));
        fallbackFocus = channelRecycler;
        playbackController = new ViewMorphLayout(this, playerContainer, previewBox);
        rootLayout.addView(playbackController, new FrameLayout.LayoutParams(-1, -1));

        // Overlay over the full-screen player: the action row, a row of recent channels and the
        // catch-up transport row, one of which is shown at a time by setOverlayMode.
        LinearLayout overlay = AppUtils.createVerticalLayout(this); overlay.setGravity(80);
        overlay.setPadding(dp(34), dp(20), dp(34), dp(22)); overlay.setBackgroundColor(0x99000000);
        overlay.setVisibility(View.INVISIBLE); overlayView = overlay;
        overlayClockLabel = makeLabel(14, 0xFFB5C3CB, ""); overlay.addView(overlayClockLabel);
        overlayNameLabel = makeLabel(22, 0xFFFFFFFF, ""); overlayNameLabel.setTypeface(Typeface.DEFAULT_BOLD); overlay.addView(overlayNameLabel);
        overlayProgrammeLabel = makeLabel(15, 0xFF89CC9F, ""); overlay.addView(overlayProgrammeLabel);
        overlayNextLabel = makeLabel(13, 0xFFB5C3CB, ""); overlay.addView(overlayNextLabel);
        actionScroll = new HorizontalScrollView(this); actionScroll.setHorizontalScrollBarEnabled(false);
        actionRow = new LinearLayout(this); actionScroll.addView(actionRow);
        String[] actions = {"Audio", "Catch-up", "Multiview", "Picture in picture", "Audio shift", "Subtitles", "Guide"};
        IconType[] icons = {IconType.SETTINGS, IconType.REPLAY, IconType.TV, IconType.SHOWS, IconType.SETTINGS, IconType.SETTINGS, IconType.PLAYLIST};
        int[] menuActions = {0, 1, 2, 3, 4, 5, 9};
        for (int i = 0; i < actions.length; i++) {
            IconLabelButton button = new IconLabelButton(this, icons[i], actions[i], new MenuClickListener(this, menuActions[i]));
            button.setFocusable(true); button.setOnKeyListener(new KeyHandler2(this, i, 0));
            button.setOnFocusChangeListener(new FocusHandler(this, 1));
            if (i == 4) syncButton = button;
            actionRow.addView(button);
        }
        recentRow = new LinearLayout(this); recentRow.setVisibility(View.GONE);
        transportRow = new LinearLayout(this); transportRow.setVisibility(View.GONE);
        transportRow.setOnKeyListener(new KeyNavListener(this, 1));
        String[] transport = {"Replay", "Rewind", "Live", "Forward"};
        IconType[] transportIcons = {IconType.REPLAY, IconType.REWIND, IconType.LIVE, IconType.FORWARD};
        for (int i = 0; i < transport.length; i++) {
            IconLabelButton button = new IconLabelButton(this, transportIcons[i], transport[i], null);
            button.setFocusable(true); button.setOnKeyListener(new KeyNavListener(this, 1));
            transportRow.addView(button);
        }
        timelineSeek = transportRow.getChildAt(2);
        overlay.addView(transportRow); overlay.addView(actionScroll); overlay.addView(recentRow);
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);

        // The first draw is timed by FirstDrawListener, which then resumes playback of the last
        // channel.
        drawListener = new FirstDrawListener(this);
        playerContainer.getViewTreeObserver().addOnDrawListener(drawListener);
        mainHandler.post(new MainTickTask(this, 1));
        mainHandler.postDelayed(new MainTickTask(this, 2), 60_000);
        showStatus("Loading saved channels…");
        loadLibrary(true);
    }

    /** Saves the browse position that MainActivityTask2 18 restores after a recreation. */
    @Override public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (selectedChannel == null || channelRecycler == null) return;
        LinearLayoutManager layout = (LinearLayoutManager) channelRecycler.getLayoutManager();
        int top = layout.findFirstVisibleItemPosition(); View topView = layout.findViewByPosition(top);
        out.putString("selection", selectedPlaylist); out.putString("query", searchQuery); out.putString("category", groupFilter);
        out.putString("channel", selectedChannel.id); out.putString("top", top >= 0 && top < filteredChannels.size() ? filteredChannels.get(top).id : "");
        out.putInt("offset", topView == null ? 0 : topView.getTop()); out.putLong("position", clock.windowStart); out.putLong("time", clock.lastTime);
    }

    @Override public final void onResume() { super.onResume(); foreground = true; refreshOnResume(); }
    @Override public final void onPause() { foreground = false; super.onPause(); }
    @Override public final void onStop() { releasePlayer(); super.onStop(); }

    /**
     * Pending main-thread work is dropped and the executor stopped before the caches and the
     * database close, so no task reaches a closed store.
     */
    @Override public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null); releasePlayer(); ioExecutor.shutdownNow();
        new CloseTask(this, 0).run();
        for (AutoCloseable c : new AutoCloseable[]{catchupManager, epgUpdater, guideUpdater, playlistUpdater, imageLoader}) {
            try { if (c != null) c.close(); } catch (Exception ignored) { }
        }
        if (playlistDb != null) playlistDb.close();
        super.onDestroy();
    }

    public final int dp(int value) { return AppUtils.dpToPx(this, value); }
    public final TextView makeLabel(int size, int color, String text) { return AppUtils.createLabel(this, text, size, color); }
    public static void setLabelText(TextView label, CharSequence text) { if (label != null && !TextUtils.equals(label.getText(), text)) label.setText(text); }

    /**
     * Focused rows get a green outline over a lighter fill and selected rows the lighter fill; a
     * new drawable is built on every call so rows never share one.
     */
    public final StateListDrawable focusedButtonDrawable() {
        GradientDrawable focused = AppUtils.createRoundedBackground(0xFF29424A, 8, this); focused.setStroke(dp(2), 0xFF89CC9F);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_selected}, AppUtils.createRoundedBackground(0xFF223D34, 8, this));
        states.addState(new int[]{}, AppUtils.createRoundedBackground(0x00000000, 8, this));
        return states;
    }

    /**
     * Reads playlists and channels on ioExecutor and posts DeferredTask kind 1, which applies them;
     * a failed read posts ActivityActionRunnable 11. firstLoad picks DeferredTask's first-load
     * path. A call while a load is running is ignored.
     */
    public final void loadLibrary(boolean firstLoad) {
        if (loadingLibrary) return; loadingLibrary = true;
        ioExecutor.execute(new LibraryLoad(this, firstLoad));
    }

    /** Worker side of loadLibrary. */
    public static final class LibraryLoad implements Runnable {
        public final MainActivity activity; public final boolean firstLoad;
        public LibraryLoad(MainActivity activity, boolean firstLoad) { this.activity = activity; this.firstLoad = firstLoad; }
        @Override public final void run() {
            MainActivity a = activity;
            try {
                ArrayList<Playlist> playlists = a.playlistDb.loadPlaylists();
                ArrayList<MediaItem> loaded = a.playlistDb.loadAllChannels();
                if (firstLoad) a.savedSources = playlists;
                a.mainHandler.post(new DeferredTask(1, a, playlists, loaded, firstLoad));
                if (firstLoad) a.mainHandler.post(a::runStartUpdates);
            } catch (Exception e) {
                a.mainHandler.post(new ActivityActionRunnable(a, 11));
            }
        }
    }

    /** Reads the active recording from WatchDatabase on a worker, then delivers it on the main thread. */
    public static final class ActiveRecordingLoad implements Runnable {
        public final MainActivity activity; public final MediaItem2 recording; public final boolean deliver;
        public ActiveRecordingLoad(MainActivity activity, MediaItem2 recording, boolean deliver) { this.activity = activity; this.recording = recording; this.deliver = deliver; }
        @Override public final void run() {
            if (deliver) { if (!activity.isDestroyed()) new ActivityCallback(activity, 4).accept(recording); return; }
            MediaItem2 active = null;
            try (WatchDatabase db = new WatchDatabase(activity)) { active = db.getActiveRecording(); } catch (Exception ignored) { }
            activity.mainHandler.post(new ActiveRecordingLoad(activity, active, true));
        }
    }

    /** Reloads only the playlists, which MainActivityTask mode 0 stores as playlistSources. */
    public final void reloadPlaylists() { executor.execute(new MainActivityTask2(this, 10)); }

    /**
     * Installs a new channel list under all its names and rebuilds the group rows; the rows of the
     * channel list change only in applyChannelFilter.
     */
    public final void applyChannelList(ArrayList<MediaItem> list) {
        channels = allChannels = entries = restorableChannels = list;
        guideChannels = new ArrayList<>(); for (MediaItem item : list) if (!item.children.isEmpty()) guideChannels.add(item);
        fullListApplied = true;
        if (savedState != null) mainHandler.post(new MainActivityTask2(this, 18));
        // The last channel plays again once the first frame has drawn and the channels are in.
        if (drawListener == null && player == null && currentChannel == null) resumePlayback();
        if (currentChannel != null) for (MediaItem item : list) if (item.id.equals(currentChannel.id)) currentChannel = currentEntry = item;
        rebuildGroups();
        refreshCatchupStates();
    }

    /**
     * Loads each playlist's catch-up states into catchupManager (TaskRunner 2, which first renews
     * an Xtream playlist's archive list once it is eight hours old); ActivityActionRunnable 8 then
     * copies them onto the channels.
     */
    public final void refreshCatchupStates() {
        if (catchupManager != null && !catchupManager.closed) for (Playlist playlist : playlistSources) catchupManager.executor.execute(new TaskRunner(catchupManager, playlist, 2));
    }

    /**
     * Builds the group rows: a Favourites row while any visible channel is a favourite, then per
     * playlist with channels a header row and, unless the playlist is collapsed, one row per group
     * that is not hidden, in the saved group order (startIndex) and otherwise first-seen order.
     */
    public final void rebuildGroups() {
        ArrayList<String> labels = new ArrayList<>(); ArrayList<ChannelGroup2> items = new ArrayList<>();
        LinkedHashMap<String, LinkedHashMap<String, Integer>> groups = new LinkedHashMap<>();
        for (Playlist playlist : playlistSources) groups.put(playlist.playlistId, new LinkedHashMap<>());
        for (MediaItem item : channels) if (!item.hidden) groups.computeIfAbsent(item.sourceType, key -> new LinkedHashMap<>()).merge(item.url, item.startIndex >= 0 ? item.startIndex : Integer.MAX_VALUE, Math::min);
        for (MediaItem item : channels) if (item.favorite && !item.hidden && !item.selected) { labels.add("★ Favourites"); items.add(new ChannelGroup2("", "Favourites", FAVOURITES_GROUP, false)); break; }
        for (String playlistId : groups.keySet()) {
            if (groups.get(playlistId).isEmpty()) continue;
            String name = playlistName(playlistId);
            labels.add(collapsedPlaylists.contains(playlistId) ? "▸ " + name : name);
            items.add(new ChannelGroup2(playlistId, name, "", true));
            if (collapsedPlaylists.contains(playlistId)) continue;
            ArrayList<String> ordered = new ArrayList<>(groups.get(playlistId).keySet()); ordered.sort(Comparator.comparingInt(groups.get(playlistId)::get));
            for (String group : ordered) { labels.add(group); items.add(new ChannelGroup2(playlistId, group, group, false)); }
        }
        groupLabels = labels; focusItems = items;
        if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
        updateGroupHeader();
    }

    /**
     * Keeps the channels of the selected playlist and group that are not hidden (group or channel)
     * and match the search text, then refreshes the list; an empty selection keeps every playlist
     * or group, and the Favourites row keeps the favourites of every playlist.
     */
    public final void applyChannelFilter() {
        String query = searchQuery.trim().toLowerCase(Locale.ROOT);
        ArrayList<MediaItem> rows = new ArrayList<>();
        for (MediaItem item : channels) {
            if (item.hidden || item.selected) continue;
            if (!selectedPlaylist.isEmpty() && !selectedPlaylist.equals(item.sourceType)) continue;
            if (groupFilter.equals(FAVOURITES_GROUP) ? !item.favorite : !groupFilter.isEmpty() && !groupFilter.equals(item.url)) continue;
            if (!query.isEmpty() && !item.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            rows.add(item);
        }
        filteredChannels = visibleChannels = rows;
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
        if (rows.isEmpty() && channels.isEmpty()) showStatus(playlistSources.isEmpty() ? "No playlist yet · open Settings to add one" : "No channels in this playlist");
    }

    /** Applies filterQuery and filterCategory as the search text and group, in the saved playlist while a restore runs. */
    public final void applyFilters() { if (savedState != null) selectedPlaylist = savedSelection; searchQuery = textFilter = filterQuery; groupFilter = filterCategory; applyChannelFilter(); }
    public final void updateChannelList() { if (channelAdapter != null) channelAdapter.notifyDataSetChanged(); updateGroupHeader(); }

    /** Shows one group row's channels: a header shows its whole playlist. */
    public final void selectGroup(ChannelGroup2 group) {
        selectedGroup = group; selectedPlaylist = group.playlistId; groupFilter = group.header ? "" : group.group;
        searchQuery = textFilter = filterQuery = "";
        prefs.edit().putString("selected_playlist", selectedPlaylist).apply();
        applyChannelFilter(); updateGroupHeader();
    }

    /**
     * Opens the group manager of a playlist: reorderMode moves groups, otherwise OK switches a
     * group on or off. Each change is saved through runPlaylistUpdate (ActivityBiConsumer 1).
     * Groups are numbered in the provider's order, so a group list back in that order with none
     * hidden counts as the default order.
     */
    public final void showGroupChannels(String playlistId, boolean reorderMode) {
        ArrayList<MediaItem> byPosition = new ArrayList<>(allChannels);
        byPosition.sort(Comparator.comparingInt(item -> item.index));
        ArrayList groups = AppUtils.groupChannelsByCategory(playlistId, byPosition);
        if (groups.isEmpty()) { showStatus("Choose a playlist with channels first"); return; }
        new GroupManagerDialog(this, playlistName(playlistId), groups, reorderMode, groupFilter, new ActivityBiConsumer(this, playlistId, 1)).show();
    }

    /** Stores the collapsed playlists and rebuilds the group rows. */
    public final void setGroupCollapsed(String playlistId, boolean collapsed) {
        if (collapsed) collapsedPlaylists.add(playlistId); else collapsedPlaylists.remove(playlistId);
        prefs.edit().putStringSet("collapsed_playlists", new HashSet<>(collapsedPlaylists)).apply();
        rebuildGroups();
    }

    /** The group header shows the selected playlist and group, e.g. "News · Sports". */
    public final void updateGroupHeader() {
        if (groupNameLabel == null) return;
        String name = selectedPlaylist.isEmpty() ? "All playlists" : playlistName(selectedPlaylist);
        channelNameLabel.setContentDescription(groupFilter.isEmpty() ? name : name + " · " + groupFilter);
    }

    public final boolean isSinglePlaylist() { return playlistSources.size() <= 1; }

    /** The saved name of a playlist, or the id itself when none is loaded with that id. */
    public final String playlistName(String playlistId) {
        for (Playlist playlist : playlistSources) if (playlist.playlistId.equals(playlistId)) return playlist.name;
        return playlistId.equals("legacy") || playlistId.isEmpty() ? "Current playlist" : playlistId;
    }

    public final List<Playlist> visiblePlaylists() { return playlistScope.isEmpty() ? playlistSources : AppUtils.filterPlaylists(playlistScope, playlistSources); }

    /**
     * Tunes a channel: the last channel and the recent list are saved, the player is rebuilt for
     * the channel's stream and, when openFullscreen is set, the player goes full screen.
     */
    public final void tuneChannel(MediaItem channel, boolean openFullscreen) {
        if (channel == null) return;
        boolean same = currentChannel != null && currentChannel.id.equals(channel.id) && player != null && !retryController.failed;
        currentChannel = currentEntry = selectedChannel = channel;
        zapIndex = filteredChannels.indexOf(channel);
        ArrayList<String> recent = (ArrayList<String>) AppUtils.parseCategoryIds(prefs.getString("recent", ""));
        recent.remove(channel.id); recent.add(0, channel.id); while (recent.size() > 12) recent.remove(recent.size() - 1);
        prefs.edit().putString("last", channel.id).putString("recent", String.join(",", recent)).apply();
        if (!same) {
            releasePlayer(); loadStartMs = SystemClock.elapsedRealtime();
            loadingLabel.setVisibility(View.GONE); spinner.setVisibility(View.VISIBLE);
            showLoadingMessage("Loading channel");
            if (channel.thumb.startsWith("demo:")) { spinner.setVisibility(View.GONE); loadingLabel.setText("Demo channel · no stream"); loadingLabel.setVisibility(View.VISIBLE); }
            else {
                // The channel's saved audio shift and the volume control setting apply before the
                // player is built; LazySupplier kind 0 builds the player through buildPlayer and
                // logs how long it took.
                audioSync.value = prefs.getInt("audio_shift_ms_" + channel.id, 0);
                appVolumeEnabled = prefs.getBoolean("app_volume", true);
                player = (ExoPlayer) new LazySupplier(this, this, 0).get();
                player.setVideoSurfaceView((SurfaceView) playerView);
                player.addListener(new PlayerEventListener(this));
                player.setVideoFrameMetadataListener(new BitrateListener(this));
                // Retries go through MainActivityTask2 20 (a fresh source for currentChannel) and
                // messages through MainActivityCallback's onConfirm.
                retryController = new StreamRetryController(this, player, new MainActivityTask2(this, 20), new MainActivityCallback(this, 0));
                player.setMediaSource(AppUtils.buildMediaSource(this, channel));
                player.prepare(); player.setPlayWhenReady(true);
                retryController.start();
            }
        }
        updateChannelHeader(); updateNowPlayingMarkers();
        if (openFullscreen) setGuideVisible(true);
    }

    /** Tunes the channel played before the current one: the second of the saved recent ids. */
    public final void tuneLastChannel() {
        ArrayList recent = AppUtils.parseCategoryIds(prefs.getString("recent", ""));
        if (recent.size() > 1) for (MediaItem item : channels) if (item.id.equals(recent.get(1))) { tuneChannel(item, false); return; }
    }

    /** Plays the channel saved as "last" again, if it is still in the list. */
    public final void resumePlayback() {
        if (player != null || currentChannel != null) { if (currentChannel != null && player == null) tuneChannel(currentChannel, false); return; }
        String last = prefs.getString("last", "");
        for (MediaItem item : channels) if (item.id.equals(last)) { tuneChannel(item, false); return; }
    }

    public final void releasePlayer() { if (retryController != null) { retryController.close(); retryController = null; } if (player != null) { player.release(); player = null; } if (sessionLink != null) { sessionLink.release(); sessionLink = null; } }

    /**
     * Builds the live player: ClearRenderersFactory keeps the audio decoded when the app controls
     * the volume and shifts video by audioSync, the buffer profile's BufferConfig sets the load
     * control, with app volume on the stored app_volume_level (0–100) becomes the gain, and
     * subtitles stay off while the subtitle menu's subtitles_enabled is false.
     */
    public final ExoPlayer buildPlayer(Context context, int profile, boolean appVolume) {
        BufferConfig buffer = BufferConfig.forLevel(profile);
        ExoPlayer built = new ExoPlayer.Builder(context, new ClearRenderersFactory(context, appVolume, audioSync))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(buffer.startLimit, buffer.endLimit, buffer.lowLimit, buffer.highLimit).build())
                .build();
        built.setVolume(appVolume ? prefs.getInt("app_volume_level", 100) / 100f : 1f);
        built.setTrackSelectionParameters(built.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.getBoolean("subtitles_enabled", true)).build());
        return built;
    }
    public final void stopPlayback() { if (player != null) player.stop(); }

    /**
     * Full screen hides the browse screen, moves the player from its preview box to the full
     * screen and gives the player view the focus, which it only takes in full screen.
     */
    public final void setGuideVisible(boolean visible) {
        guideVisible = fullscreen = visible;
        browseLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        playbackController.setExpanded(visible, true); playerView.setFocusable(visible);
        if (visible) { playerView.requestFocus(); updateOverlayInfo(); } else { hideOverlay(); focusCurrentChannel(); }
    }

    /**
     * Shows the overlay at focusedActionIndex; animate fades it in. setOverlayMode chooses which
     * row is visible.
     */
    public final void showOverlay(boolean animate) {
        if (!guideVisible) return;
        overlayShown = true; overlayView.setVisibility(View.VISIBLE); updateOverlayInfo();
        if (overlayAnimator != null) overlayAnimator.cancel();
        if (animate) { overlayView.setAlpha(0f); overlayView.animate().alpha(1f).setDuration(150).start(); } else overlayView.setAlpha(1f);
        setOverlayMode(overlayMode, false);
    }

    public final void hideOverlay() { overlayShown = false; if (overlayView != null) overlayView.setVisibility(View.INVISIBLE); if (guideVisible) playerView.requestFocus(); }
    public final void closeOverlay() { hideOverlay(); overlayMode = 0; }
    public final void toggleOverlay(boolean animate) { if (overlayShown) hideOverlay(); else showOverlay(animate); }
    public final void applyOverlayProgress(Float value) { overlayView.setAlpha(value); }
    public final void setGuideProgress(float value) { overlayView.setAlpha(value); if (value <= 0f) hideOverlay(); }

    /**
     * Mode 0 shows the action row and focuses the saved action, 1 the recent channels and 2 the
     * catch-up transport row, whose progress ticks every second while it is shown.
     */
    public final void setOverlayMode(int mode, boolean animate) {
        boolean ticking = overlayMode == 2 && overlayShown;
        overlayMode = mode;
        actionScroll.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        recentRow.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        transportRow.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        if (mode == 0) { View target = actionRow.getChildAt(Math.max(0, Math.min(actionRow.getChildCount() - 1, focusedActionIndex))); if (target != null) target.requestFocus(); }
        else if (mode == 1 && recentRow.getChildCount() > 0) recentRow.getChildAt(0).requestFocus();
        else if (mode == 2) { timelineSeek.requestFocus(); if (!ticking) mainHandler.post(new MainTickTask(this, 0)); }
        if (animate && overlayView.getVisibility() == View.VISIBLE) { overlayView.setAlpha(0.6f); overlayView.animate().alpha(1f).setDuration(120).start(); }
    }

    /** Rebuilds the recent-channel buttons from the saved recent ids, newest first. */
    public final void refreshRecentRow() {
        recentRow.removeAllViews();
        for (Object id : AppUtils.parseCategoryIds(prefs.getString("recent", ""))) {
            for (MediaItem item : channels) {
                if (!item.id.equals(id)) continue;
                TextView button = makeLabel(13, 0xFFFFFFFF, item.name); button.setFocusable(true); button.setClickable(true);
                button.setPadding(dp(12), 0, dp(12), 0); button.setGravity(16); button.setBackground(focusedButtonDrawable());
                button.setOnClickListener(new ChannelPick(this, item)); button.setOnKeyListener(new KeyNavListener(this, 0));
                recentRow.addView(button, new LinearLayout.LayoutParams(-2, dp(40)));
                break;
            }
        }
    }

    /** Click on a recent-channel button: tunes it and goes back to the action row. */
    public static final class ChannelPick implements View.OnClickListener {
        public final MainActivity activity; public final MediaItem channel;
        public ChannelPick(MainActivity activity, MediaItem channel) { this.activity = activity; this.channel = channel; }
        @Override public final void onClick(View view) { activity.tuneChannel(channel, true); activity.setOverlayMode(0, false); }
    }

    /** Nav rail click: TV and Search stay here, the other sections open their screens. */
    public static final class NavClick implements View.OnClickListener {
        public final MainActivity activity; public final String section;
        public NavClick(MainActivity activity, String section) { this.activity = activity; this.section = section; }
        @Override public final void onClick(View view) {
            switch (section) {
                case "TV": activity.switchToTv(); break;
                case "Search": activity.openSearch(); break;
                case "Movies": case "Shows": activity.openVodLibrary(section.equals("Shows")); break;
                case "Recordings": activity.openCatchUp(null); break;
                case "Sports Guide": activity.showSportsGuide(); break;
                default: activity.showSettingsMenu(); break;
            }
        }
    }

    /** Writes the playing channel and its now and next programmes into the header. */
    public final void updateChannelHeader() {
        MediaItem channel = guideVisible || selectedChannel == null ? currentChannel : selectedChannel;
        if (channel == null) { setLabelText(channelNameLabel, ""); return; }
        bindProgrammeInfo(channel, TimeWindow.findEntryAt(System.currentTimeMillis(), channel.children));
    }

    /**
     * Shows a channel's name and the given programme with its time range, and the programme after
     * it, in the browse screen's header; a null programme shows the channel's guide as unavailable.
     */
    public final void bindProgrammeInfo(MediaItem channel, Programme programme) { bindProgrammeInfo(channel, programme, channelNameLabel, programmeLabel, nextLabel); }
    public static void bindProgrammeInfo(MediaItem channel, Programme programme, TextView nameLabel, TextView nowLabel, TextView nextLabel) {
        setLabelText(nameLabel, channel.name);
        setLabelText(nowLabel, programme == null ? "No guide information" : AppUtils.formatTimeRange(programme.startTime, programme.endTime) + "  " + programme.title);
        Programme next = programme == null ? null : TimeWindow.findEntryAt(programme.endTime, channel.children);
        setLabelText(nextLabel, next == null || next == programme ? "" : "Next · " + DateFormat.format("h:mm a", next.startTime) + "  " + next.title);
    }

    /** The overlay's clock, and the playing channel with its now and next programmes. */
    public final void updateOverlayInfo() {
        setLabelText(overlayClockLabel, DateFormat.format("EEE, h:mm a", new Date()));
        if (currentChannel != null) bindProgrammeInfo(currentChannel, TimeWindow.findEntryAt(System.currentTimeMillis(), currentChannel.children), overlayNameLabel, overlayProgrammeLabel, overlayNextLabel);
    }
    public final void updateProgressDisplay() { updateOverlayInfo(); }
    public final void updateClock() { setLabelText(groupNameLabel, DateFormat.format("EEE, h:mm a", new Date())); }
    public final void updateNowPlayingMarkers() { if (channelAdapter != null) channelAdapter.notifyDataSetChanged(); }
    public final void refreshPreview() { updateChannelHeader(); }
    public final void refreshUi() { applyChannelFilter(); updateChannelHeader(); }
    public final void refreshViews() { rebuildGroups(); applyChannelFilter(); }
    /** Shows the channels of the newly selected playlist and the first of its rows. */
    public final void loadPlaylist() { applyChannelFilter(); updateGroupHeader(); focusChannelRow(0, 0); }
    public final void refreshLayout() { updateChannelList(); }
    public final void onChannelsChanged(MediaItem channel) { updateNowPlayingMarkers(); if (guideVisible) updateOverlayInfo(); }
    /**
     * Replaces the channel list, filters it again and schedules the guide load for its fresh
     * channels, or otherwise gives the channels the programmes loaded for their copies, matched by
     * id, and redraws the rows as they stand, so a channel being moved keeps its row.
     */
    public final void mergeChannels(List<MediaItem> loaded, boolean replace) {
        if (replace) { applyChannelList(new ArrayList<>(loaded)); scheduleListRefresh(); }
        else for (MediaItem item : loaded) for (MediaItem old : channels) if (old.id.equals(item.id)) { old.children = item.children; if (!guideChannels.contains(old)) guideChannels.add(old); break; }
        if (replace) applyChannelFilter(); else updateNowPlayingMarkers();
        updateChannelHeader();
        if (channelSheet instanceof ChannelGuideDialog && channelSheet.isShowing()) ((ChannelGuideDialog) channelSheet).channelList.invalidateRows(null);
    }
    public final void prepareGuideUpdate() { }
    public final void restoreProgrammes(ArrayList<MediaItem> loaded) {
        // Programmes already loaded for a channel are carried over to its fresh copy, matched by id.
        for (MediaItem item : loaded) for (MediaItem old : channels) if (old.id.equals(item.id) && item.children.isEmpty()) { item.children = old.children; break; }
        restorePending = false;
    }

    /** Shows a line in the status bar of the browse screen. */
    public final void showStatus(String message) { if (statusLabel != null) statusLabel.setText(message); }
    public final void showMessage(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); showStatus(message); }

    /** Shows the spinner with a loading message over the player. */
    public final void showLoadingMessage(String message) { spinner.setVisibility(View.VISIBLE); loadingLabel.setText(message); loadingLabel.setVisibility(View.VISIBLE); }

    /** Moves the focus to the row of the playing channel, or the first row. */
    public final void focusCurrentChannel() { focusChannelRow(currentChannel == null ? 0 : Math.max(0, filteredChannels.indexOf(currentChannel)), 0); }
    public final void focusChannelIndex(int index) { focusChannelRow(index, 0); }
    public final void focusGuide() { setGuideVisible(false); }

    /**
     * Scrolls a row into view and focuses it; a row that is not laid out yet is tried again on the
     * next animation frame, up to 20 times.
     */
    public final void focusChannelRow(int index, int attempt) {
        if (filteredChannels.isEmpty()) { channelRecycler.requestFocus(); return; }
        int position = Math.max(0, Math.min(filteredChannels.size() - 1, index));
        RecyclerView.ViewHolder holder = channelRecycler.findViewHolderForAdapterPosition(position);
        if (holder != null) { holder.itemView.requestFocus(); return; }
        if (attempt == 0) channelRecycler.scrollToPosition(position);
        if (attempt < 20) channelRecycler.postOnAnimation(new ActionRunnable2(position, attempt, 0, this));
    }

    /** Mode 1 gives the channel list the D-pad and 2 the group list. */
    public final void setNavMode(int mode, boolean requestFocus) {
        focusController.mode = focusController.focusState = mode;
        if (requestFocus && mode == 2) mainHandler.post(new FocusRetry(this, 0));
    }

    /** Widens the nav rail and shows the labels of its buttons. */
    public final void setNavExpanded(boolean expanded) {
        navExpanded = expanded;
        ViewGroup.LayoutParams params = navRail.getLayoutParams(); params.width = dp(expanded ? 150 : 56); navRail.setLayoutParams(params);
        for (int i = 1; i < navRail.getChildCount(); i++) ((NavButton) navRail.getChildAt(i)).setExpanded(expanded);
    }

    public final void expandNavAndFocus() { setGuideVisible(false); setNavExpanded(true); navRail.getChildAt(2).requestFocus(); }
    public final void switchToTv() { if (guideVisible) setGuideVisible(false); mode = viewMode = "TV"; setNavExpanded(false); focusCurrentChannel(); }
    public final void closeSection() { switchToTv(); }
    public final void showDefault() { selectedPlaylist = prefs.getString("selected_playlist", ""); groupFilter = ""; applyChannelFilter(); }
    public final void restoreFocus() { savedState = null; setNavMode(1, false); }
    public final void onIdle() { focusCurrentChannel(); }

    /**
     * Opens the playlist setup; the dialog reports through a MainActivityCallback, and its
     * background work runs on ioExecutor.
     */
    public final void promptPlaylistSetup() {
        if (setupDialog != null && setupDialog.isShowing()) return;
        setupDialog = new PlaylistSetupDialog(this, new MainActivityCallback(this, 0));
        setupDialog.show();
    }

    /** "Add playlist" on the welcome choice. */
    public final void updateState() { promptPlaylistSetup(); }
    public final void openDialog(Object unused) { promptPlaylistSetup(); }

    public final boolean isUpdateRunning() { return updateRunning || busy; }
    public final boolean isUpdateInProgress() { return isUpdateRunning(); }

    /**
     * Runs a playlist change on backgroundExecutor once nothing else is running; afterwards the
     * playlists and channels are reloaded and onSuccess runs on the main thread.
     */
    public final void runWhenIdle(Runnable task, Runnable onSuccess) {
        if (busy) { showStatus("Wait for the current playlist change to finish"); return; }
        busy = true;
        backgroundExecutor.execute(new TaskRunnable(this, task, onSuccess, new ClassTouchRunnable(0), 2));
    }

    /**
     * Saves a playlist's groups (ChannelGroup, in their new order, with their hidden flags) on
     * backgroundExecutor through ChannelUpdateTask2, which then applies them to the channel list;
     * when the group list has the D-pad, its focus comes back to the selected group's row.
     */
    public final void runPlaylistUpdate(String playlistId, List<Integer> order, Consumer callback) {
        if (busy) { callback.accept(Boolean.FALSE); return; }
        busy = true;
        backgroundExecutor.execute(new ChannelUpdateTask2(this, playlistId, order, focusController.mode == 2, selectedGroup == null ? "" : selectedGroup.label, lastFocusedIndex, callback));
    }

    /** Queues a guide update for one playlist; the guide updater refuses one that is already queued. */
    public final void refreshGuideFor(Playlist playlist) { showStatus(guideUpdater.enqueue(playlist) ? "Updating guide · " + playlist.name : "Guide update already queued or no guide source"); }

    /** Queues the guide of each playlist whose guide is older than its update interval in hours. */
    public final void refreshGuides() { for (Playlist playlist : playlistSources) if (isDue(playlist, "guide")) guideUpdater.enqueue(playlist); }

    /** Starts the playlist update of each playlist whose update interval has passed, unless busy. */
    public final void runPeriodicChecks() { if (busy) return; for (Playlist playlist : playlistSources) if (isDue(playlist, "playlist")) playlistUpdater.startUpdate(playlist); }

    /**
     * True when the interval of kind "guide" or "playlist" is set and has passed since the last
     * update, and 30 minutes have passed since the last attempt (the due time UpdateOptionsDialog shows).
     */
    public final boolean isDue(Playlist playlist, String kind) { int hours = AppUtils.readGuideHours(prefs, kind, playlist.playlistId); long now = System.currentTimeMillis(); return hours > 0 && now - prefs.getLong(AppUtils.buildPrefKey(kind, "updated", playlist.playlistId), 0L) >= hours * 3600000L && now - prefs.getLong(AppUtils.buildPrefKey(kind, "attempt", playlist.playlistId), 0L) >= 30 * 60_000L; }

    /** Once a launch, after the first load: the playlists and guides whose "Update on app start" is on. */
    public final void runStartUpdates() { for (Playlist playlist : playlistSources) { if (AppUtils.isGuideAutoStart(prefs, "playlist", playlist.playlistId)) playlistUpdater.startUpdate(playlist); if (AppUtils.isGuideAutoStart(prefs, "guide", playlist.playlistId)) guideUpdater.enqueue(playlist); } }
    public final void refreshOnResume() { if (!channels.isEmpty()) updateNowPlayingMarkers(); }
    /** Updates the group header and re-renders an open playlist manager with the current playlists and channels. */
    public final void refreshDialogs() { updateGroupHeader(); if (optionsDialog instanceof PlaylistManagerDialog && optionsDialog.isShowing()) ((PlaylistManagerDialog) optionsDialog).render(playlistSources, channels); }
    public final void refreshGroupDialog() { rebuildGroups(); }
    public final void scheduleListRefresh() { mainHandler.removeCallbacks(syncTask); mainHandler.postDelayed(syncTask, 300); }
    public final void requestLibrary() { playerView.setKeepScreenOn(player != null); }
    public final void returnToLive() { if (currentChannel != null) tuneChannel(currentChannel, false); }

    /** Shows a status line for the stored recording size, or -1 when it could not be read. */
    public static void scheduleRefresh(MainActivity activity, long bytes) { activity.showStatus(bytes < 0 ? "Saved data size unavailable" : "Saved data · " + bytes / 1048576 + " MB"); }

    /** Posts the sports sync for the given elapsedRealtime, replacing a pending one. */
    public static void scheduleAt(MainActivity activity, long time) { activity.mainHandler.post(new SportsIndexTask(0, time, activity)); }

    /**
     * A picked channel row or programme: a finished programme plays as catch-up; otherwise the
     * channel is previewed, and picked again while it plays it opens full screen.
     */
    public static void onProgrammeSelected(MainActivity activity, MediaItem channel, Programme programme) {
        if (programme == null || programme.endTime > System.currentTimeMillis()) { activity.tuneChannel(channel, activity.player != null && activity.currentChannel != null && activity.currentChannel.id.equals(channel.id)); return; }
        activity.selectedProgramme = programme; activity.bindProgrammeInfo(channel, programme); ArchivePlayerActivity.launch(activity, MediaItem2.fromArchive(channel, programme), false, new ArrayList<>());
    }

    /** Pro: records the programme with the recording margins (from now, for an hour, without one), or opens a custom recording. */
    public final void showRecordMenu(MediaItem channel, Programme programme) {
        if (!AppUtils.requirePro(this, 13)) return;
        SettingsSheet sheet = new SettingsSheet(this, "Record", programme == null ? channel.name : programme.title);
        sheet.addButton("Record this programme", new TaskRunner(sheet, (Runnable) () -> backgroundExecutor.execute(new RecordRunnable(this, channel, programme, 3_600_000L)), 21));
        sheet.addButton("Custom recording", new TaskRunner(sheet, (Runnable) () -> new RecordingScheduleDialog(this, channel, null, new MainActivityTask2(this, 0)).show(), 21));
        sheet.show();
    }
    /** Long press on a channel: favourite, move within its group, recording and audio sync. */
    public final void showChannelActions(MediaItem channel) {
        SettingsDialog[] dialogs = new SettingsDialog[1];
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>(); ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(new LabelSupplier(0, channel), new ChannelFavouriteToggle(this, channel)));
        items.add(new ActionItem("Move channel", new MenuActionTask(this, dialogs, channel, 4)));
        items.add(new ActionItem("Record", new MenuActionTask(this, dialogs, channel, 2)));
        items.add(new ActionItem("Record this programme", new MenuActionTask(this, dialogs, channel, 3)));
        items.add(new ActionItem("Reset audio sync", new MenuActionTask(this, channel, dialogs)));
        sections.put(channel.name, items);
        dialogs[0] = new SettingsDialog(this, channel.name, sections);
        dialogs[0].openSection(channel.name);
    }

    /** The favourite item of the channel menu. */
    public static final class ChannelFavouriteToggle implements Runnable {
        public final MainActivity activity; public final MediaItem channel;
        public ChannelFavouriteToggle(MainActivity activity, MediaItem channel) { this.activity = activity; this.channel = channel; }
        @Override public final void run() { activity.toggleFavourite(channel); }
    }

    /**
     * Flips a channel's favourite flag at once in the list, the menu's copy and the playing
     * channel, then saves it with FavouriteUpdateTask on backgroundExecutor, which puts the old
     * flag back if the write fails.
     */
    public final void toggleFavourite(MediaItem channel) {
        MediaItem item = channel;
        for (MediaItem candidate : channels) if (candidate.id.equals(channel.id)) item = candidate;
        boolean favourite = item.favorite;
        item.favorite = channel.favorite = !favourite;
        if (currentChannel != null && currentChannel.id.equals(item.id)) currentChannel.favorite = !favourite;
        rebuildGroups(); applyChannelFilter();
        backgroundExecutor.execute(new FavouriteUpdateTask(this, item, favourite, channel, 1));
    }

    /**
     * The main menu: playlists, guide, recording and app settings, as one SettingsDialog whose
     * items run ActivityActionRunnable codes.
     */
    public final void showSettingsMenu() {
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem("Add playlist", new ActivityActionRunnable(this, 20)));
        items.add(new ActionItem("Manage playlists", new ActivityActionRunnable(this, 22)));
        items.add(new ActionItem("Channels and groups", new ActivityActionRunnable(this, 23)));
        items.add(new ActionItem("Guide", new ActivityActionRunnable(this, 26)));
        items.add(new ActionItem("Catch-up", new ActivityActionRunnable(this, 14)));
        items.add(new ActionItem("Recording", new ActivityActionRunnable(this, 9)));
        items.add(new ActionItem(new AudioSummaryProvider(this, 1), new ActivityActionRunnable(this, 15)));
        items.add(new ActionItem(new AudioSummaryProvider(this, 2), new ActivityActionRunnable(this, 16)));
        items.add(new ActionItem(new AudioSummaryProvider(this, 3), new ActivityActionRunnable(this, 17)));
        items.add(new ActionItem(new AudioSummaryProvider(this, 4), new ActivityActionRunnable(this, 18)));
        items.add(new ActionItem("Your remote", new ActivityActionRunnable(this, 19)));
        items.add(new ActionItem("ViewGo Pro", new ActivityActionRunnable(this, 13)));
        items.add(new ActionItem("About", new ActivityActionRunnable(this, 21)));
        sections.put("Settings", items);
        SettingsDialog dialog = new SettingsDialog(this, "Settings", sections);
        actionsMenu = settingsMenu = dialog;
        // From full screen the overlay comes back at the saved action; from the browse screen the
        // focus returns to the Settings button of the nav rail.
        if (guideVisible) dialog.setOnDismissListener(new MainDismissListener(this, true, focusedActionIndex));
        else dialog.setOnDismissListener(new DismissListener(this, new SettingsDialog[]{dialog}, 0));
        dialog.openSection("Settings");
    }

    public final void onDialogDismiss(SettingsDialog dialog) { dialog.setOnDismissListener(new MainDismissListener(this, true, focusedActionIndex)); }

    /**
     * Manage playlists: one row per playlist with its channel count, each opening that playlist's
     * actions (ActivityCallback 0); adding a playlist closes it as optionsDialog.
     */
    public final void showPlaylistPicker() {
        PlaylistManagerDialog dialog = new PlaylistManagerDialog(this, new ActivityCallback(this, 0));
        optionsDialog = dialog;
        dialog.render(playlistSources, channels);
        dialog.show();
    }

    /** Hands one playlist to an ActivityCallback. */
    public static final class PlaylistPick implements Runnable {
        public final Consumer consumer; public final Playlist playlist;
        public PlaylistPick(Consumer consumer, Playlist playlist) { this.consumer = consumer; this.playlist = playlist; }
        @Override public final void run() { consumer.accept(playlist); }
    }

    /**
     * The programme guide panel, kept in channelOrganizer: each playlist's guide status and
     * coverage, its updates, time offset (ActivityCallback 2) and update options (3). The saved
     * coverage of every playlist is read on the guide loader's executor and handed to
     * ActivityCallback 5.
     */
    public final void showChannelOrganizer() {
        GuideManagementDialog dialog = new GuideManagementDialog(this, playlistSources, channels, guideUpdater, new ActivityCallback(this, 2));
        dialog.pendingSettings = new ActivityCallback(this, 3);
        dialog.coverageLoading = true; epgUpdater.executor.execute(new androidx.activity.l_2(epgUpdater, new ActivityCallback(this, 5), 0, 5));
        channelOrganizer = dialog;
        dialog.show();
    }
    public final void showMenu() { showSettingsMenu(); }
    public final void showPanel(int mode, boolean requestFocus) { setNavMode(mode, requestFocus); }

    /**
     * Long press on a group row: a header opens its playlist's actions, the Favourites row none,
     * and any other row the group options: the group actions of GroupActionRunnable (reorder,
     * hide, add to or remove from favourites) and the channel and group managers of
     * ChannelOrderTask.
     */
    public static void showGroupActions(MainActivity activity, ChannelGroup2 group) {
        if (group.header) { for (Playlist playlist : activity.playlistSources) if (playlist.playlistId.equals(group.playlistId)) new ActivityCallback(activity, 0).accept(playlist); return; }
        if (group.group.equals(FAVOURITES_GROUP)) return;
        SettingsDialog[] dialogs = new SettingsDialog[1];
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>(); ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem("Reorder channels", new GroupActionRunnable(activity, dialogs, group, 0)));
        items.add(new ActionItem("Hide group", new GroupActionRunnable(activity, dialogs, group, 1)));
        items.add(new ActionItem("Add group to favourites", new GroupActionRunnable(activity, dialogs, group, 2)));
        items.add(new ActionItem("Remove group from favourites", new GroupActionRunnable(activity, dialogs, group, 3)));
        items.add(new ActionItem("Show / Hide channels", new ChannelOrderTask(activity, group, 2)));
        items.add(new ActionItem("Manage favourites", new ChannelOrderTask(activity, group, 3)));
        items.add(new ActionItem("Reset channel order", new ChannelOrderTask(activity, group, 4)));
        items.add(new ActionItem("Show / Hide groups", new ChannelOrderTask(activity, group, 0)));
        items.add(new ActionItem("Reorder groups", new ChannelOrderTask(activity, group, 1)));
        sections.put(group.label, items);
        dialogs[0] = new SettingsDialog(activity, group.label, sections);
        dialogs[0].openSection(group.label);
    }

    /**
     * Starts a channel-order session for a group, picking up channelId when it is one of the
     * group's channels; otherwise OK picks up the focused channel. Up and Down move it and OK saves.
     */
    public final void startChannelReorder(ChannelGroup2 group, String channelId) {
        selectGroup(group); reorderSession = new ChannelSorter(group.playlistId, group.group, channelId, channels); reorderMode = reorderSession.getOrder().contains(channelId); updateReorderHint();
        if (!reorderMode) showStatus("Choose a channel and press OK to move it");
        int row = 0;
        for (int i = 0; i < filteredChannels.size(); i++) if (filteredChannels.get(i).id.equals(channelId)) row = i;
        setNavMode(1, false); focusChannelRow(row, 0); updateNowPlayingMarkers();
    }

    /**
     * Opens the channel manager for one group's channels: showOnly switches channels on and off
     * (saved as hidden channels), otherwise the selection is added to or removed from favourites.
     * Saves go through ChannelUpdateTask 2, which applies them to the channel list.
     */
    public final void showFavouriteDialog(ChannelGroup2 group, boolean showOnly) {
        ArrayList<MediaItem> groupChannels = new ArrayList<>();
        for (MediaItem item : channels) if (item.sourceType.equals(group.playlistId) && item.url.equals(group.group)) groupChannels.add(item);
        new ChannelManagerDialog(this, playlistName(group.playlistId) + " · " + group.label, groupChannels, showOnly, new ChannelUpdateTask(this, group, showOnly)).show();
    }
    /** Asks before marking every channel of a group as favourite, or clearing it. */
    public final void confirmGroupFavourite(ChannelGroup2 group, boolean favourite) {
        SettingsSheet.showWithActions(this, (favourite ? "Add " : "Remove ") + group.label + (favourite ? " to favourites?" : " from favourites?"), "Applies to every channel of this group.", favourite ? "Add" : "Remove", "Cancel", new FavouriteUpdater(this, group, favourite, 0));
    }
    /**
     * Update options of kind "playlist" or "guide" for one playlist, or with an empty id the global
     * guide defaults; a change reloads what ReloadAction 1 reloads for that kind.
     */
    public final void showGuideAction(String kind, String playlistId, String title) { new UpdateOptionsDialog(this, title, kind, playlistId, new ReloadAction(this, kind, 1)).show(); }

    /** Channel search, with voice input through VoiceSearchListener. */
    public final void openSearch() {
        searchDialog = new StatusDialog(this, prefs, channels, imageLoader, new MainActivityCallback(this, 0), new ActivityActionRunnable(this, 29));
        // Closing the dialog, or Back while it listens, stops voice search.
        searchDialog.dismissAction = new CloseTask(this, 0);
        searchDialog.show();
    }

    /**
     * Starts voice search, or stops the one that is listening; on a device without speech
     * recognition the search dialog says so instead.
     */
    public final void toggleVoiceSearch() {
        boolean wasListening = voiceSearch != null && voiceSearch.listening;
        new CloseTask(this, 0).run();
        if (searchDialog == null || !searchDialog.isShowing()) return;
        if (wasListening) { searchDialog.setListening("Voice search stopped", false); return; }
        voiceSearch = new VoiceSearchListener(this, searchDialog);
        if (voiceSearch.recognizer == null) {
            new CloseTask(this, 0).run();
            searchDialog.setListening("Voice search isn't available on this device. Use the keyboard.", false);
            searchDialog.voiceButton.requestFocus();
            return;
        }
        voiceSearch.listening = true;
        searchDialog.setListening("Starting voice search…", true);
        voiceSearch.recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true).putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
    }

    public final void openVodLibrary(boolean shows) { sectionLauncher.launch(new Intent(this, VodLibraryActivity.class).putExtra("shows", shows)); }
    public final void openCatchUp(MediaItem channel) { openRecordingsOrCatchUp(channel, null); }
    /** Opens the recordings dialog on the given section (Catch-up, Scheduled, ...). */
    public final void openRecordingsOrCatchUp(MediaItem channel, String section) { RecordingsDialog dialog = new RecordingsDialog(this, channels, playlistSources, imageLoader, channel); if (section != null) dialog.currentFilter = section; dialog.show(); }
    public final void showSportsGuide() { new SportsGuideDialog(this, channels, imageLoader, new PlaybackListener(this, 0)).show(); }
    public final void updateRecordingState() { recordingBadge.setVisibility(pendingRecording == null ? View.GONE : View.VISIBLE); }
    public final void updateReorderHint() { reorderHint.setVisibility(reorderMode ? View.VISIBLE : View.GONE); reorderHint.setText("Up / Down moves the channel\nOK saves · Back cancels"); }
    public final void seekTimeshift(boolean forward) { if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() + (forward ? 1 : -1) * AppUtils.readSeekSeconds(prefs, forward) * 1000L)); }
    public final void handleCatchUpSeek() { lastSeekMs = SystemClock.elapsedRealtime(); updateProgressDisplay(); }

    /**
     * Keys of the browse screen and the full-screen player: number keys tune a channel by its
     * number and Last channel the previous one; in full screen, OK opens the overlay, Up and Down
     * zap when remote_zap is on, Left opens the recent channels, Right returns to the previous
     * channel, and Back closes the overlay and then the player. On the browse screen Back goes
     * from the channel list to the groups and then the nav rail, from where it leaves the app.
     */
    public final boolean handleKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int code = event.getKeyCode();
        if (reorderSession != null && !guideVisible && handleReorderKey(code)) return true;
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // Digits typed less than 1.5 s apart (up to four) make one channel number, the number
            // its row shows; the first channel that is not hidden with that number is tuned.
            numberEntry = (numberEntry.length() < 4 ? numberEntry : "") + (code - KeyEvent.KEYCODE_0);
            showStatus(numberEntry); mainHandler.removeCallbacks(numberZap); mainHandler.postDelayed(numberZap, 1500);
            return true;
        }
        if (code == KeyEvent.KEYCODE_LAST_CHANNEL) { tuneLastChannel(); return true; }
        if (guideVisible) {
            if (code == KeyEvent.KEYCODE_BACK) { if (overlayShown) hideOverlay(); else setGuideVisible(false); return true; }
            if (overlayShown) return false;
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { focusedActionIndex = 0; overlayMode = 0; showOverlay(true); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) { refreshRecentRow(); overlayMode = 1; showOverlay(true); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { tuneLastChannel(); return true; }
            if ((code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) && prefs.getBoolean("remote_zap", true) && !filteredChannels.isEmpty()) {
                // The zap is tuned 400 ms after the last key, so holding the key skips channels.
                int step = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1;
                zapIndex = Math.floorMod((remoteZapActive ? zapIndex : Math.max(0, filteredChannels.indexOf(currentChannel))) + step, filteredChannels.size());
                remoteZapActive = true; showStatus(filteredChannels.get(zapIndex).name);
                mainHandler.removeCallbacks(zapRunnable); mainHandler.postDelayed(zapRunnable, 400);
                return true;
            }
            return false;
        }
        if (code == KeyEvent.KEYCODE_BACK && channelRecycler.hasFocus() && !groupLabels.isEmpty()) { setNavMode(2, true); return true; }
        if (code == KeyEvent.KEYCODE_BACK && (channelRecycler.hasFocus() || groupList.hasFocus())) { setNavExpanded(true); navRail.getChildAt(2).requestFocus(); return true; }
        return false;
    }

    /**
     * Keys of a channel-order session on the browse screen. While a channel is picked up
     * (reorderMode), Up and Down move it and OK saves the group's order through
     * ChannelOrderRunnable; after a save OK picks up the focused channel. Back drops an unsaved
     * move, or ends the session. Other keys go on as usual.
     */
    public final boolean handleReorderKey(int code) {
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        if (savingOrder) return ok || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
        if (code == KeyEvent.KEYCODE_BACK) {
            reorderMode = false; reorderSession = null;
            ((MoveLayoutManager) channelRecycler.getLayoutManager()).scrollLocked = false;
            applyChannelFilter(); updateReorderHint(); focusCurrentChannel();
            return true;
        }
        if (reorderMode && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) { moveReorderChannel(code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1); return true; }
        if (!ok) return false;
        if (reorderMode) saveChannelOrder();
        else if (selectedChannel != null && filteredChannels.contains(selectedChannel) && reorderSession.getOrder().contains(selectedChannel.id)) { reorderSession = new ChannelSorter(reorderSession.playlistId, reorderSession.group, selectedChannel.id, channels); reorderMode = true; updateReorderHint(); updateNowPlayingMarkers(); }
        return true;
    }

    /**
     * Moves the picked-up channel one visible row up (step -1) or down (step 1) in the channel
     * list and to the matching place in the session's order, which also holds the group's hidden
     * channels.
     */
    public final void moveReorderChannel(int step) {
        String id = reorderSession.channelId;
        int row = -1;
        for (int i = 0; i < filteredChannels.size(); i++) if (filteredChannels.get(i).id.equals(id)) row = i;
        int target = row + step;
        if (row < 0 || target < 0 || target >= filteredChannels.size()) return;
        ArrayList<String> order = reorderSession.getOrder();
        order.remove(id);
        int at = order.indexOf(filteredChannels.get(target).id);
        order.add(step > 0 ? at + 1 : at, id);
        filteredChannels.add(target, filteredChannels.remove(row));
        channelAdapter.notifyItemMoved(row, target);
        channelRecycler.scrollToPosition(target);
    }

    /** Saves the session's order on backgroundExecutor; busy and savingOrder hold other work until it ends. */
    public final void saveChannelOrder() {
        if (busy) { showStatus("Wait for the current playlist change to finish"); return; }
        savingOrder = busy = true;
        reorderHint.setText("Saving…");
        backgroundExecutor.execute(new ChannelOrderRunnable(this, reorderSession, 0));
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent event) { return handleKey(event) || super.dispatchKeyEvent(event); }
}
