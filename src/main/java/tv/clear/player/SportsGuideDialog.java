/*
 * Builds a full-screen sports browser with three linked columns (sport, competition, events) over
 * a list of EpgProgram listings. The listings can be narrowed by date, status, availability,
 * follow state and search text. show() calls startLoading, which queues background work on
 * fetchExecutor; fetched listings come back through requestRefresh and applyEvents, and only the
 * newest requestGeneration is accepted. applyFilters fills the sport column, rebuildSports the
 * competition column and refreshRows the event column, all from filteredEvents(), whose result is
 * cached per 30-second bucket and which also regroups eventsBySport. Browse and follow choices
 * persist in the "sports_guide" preferences, and choosing an event leads to showChannelMenu and
 * its chooser, search and follow dialogs.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.sports.PeriodicRefresh;
import app.dispatch.DialogActionTask;
import app.dispatch.SessionTask;

/**
 * Fields without volatile are read and written by the methods below, which also touch views; the
 * volatile flags are the ones a task on one of the executors can check directly.
 */
public final class SportsGuideDialog extends ComponentDialog {
  /**
   * Zero, used as the top and bottom padding of emptyPanel.
   */
  public static final int UNSET_VALUE = 0;
  public final SharedPreferences prefs;
  public final BitmapCache repository;
  public final LinearLayout root;
  public final EventListRow sportColumn;
  public final EventListRow competitionColumn;
  public final EventListRow eventColumn;
  public final LinearLayout emptyPanel;
  public final LoadingSpinnerView loadingSpinner;
  public final TextView emptyMessage;
  public final TextView refreshBanner;
  public final Button followingButton;
  /**
   * Filled in the constructor with copy() of each channel passed in; prefetchUpcoming snapshots it
   * and showChannelMenu searches it for the previously watched channel.
   */
  public final ArrayList<MediaItem> playlistChannels;
  public final PlaybackListener selectionListener;
  /**
   * Two threads, so the two startup tasks queued by startLoading can run at once; prefetch and
   * preview-save tasks share this pool, and every executor is shut down in dismiss() once released
   * is set.
   */
  public final ExecutorService fetchExecutor = Executors.newFixedThreadPool(2, new SportsThreadFactory(10));
  public final ExecutorService filterExecutor = Executors.newSingleThreadExecutor(new SportsThreadFactory(0));
  /**
   * A single thread runs each RefreshTask queued by requestRefresh in submission order.
   */
  public final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(new SportsThreadFactory(10));
  public final ExecutorService lookupExecutor = Executors.newSingleThreadExecutor(new SportsThreadFactory(10));
  public final LeagueBadgeIndex fetcher;
  /**
   * Every delayed post below goes through this handler, so dismiss() can drop them all with one
   * removeCallbacksAndMessages(null).
   */
  public final Handler uiHandler = new Handler(Looper.getMainLooper());
  public final HashMap<String, String> logoUrls = new HashMap<>();
  public final HashMap<String, String> channelLabels = new HashMap<>();
  /**
   * Competitions of the selected sport with an event live at rebuild time; cleared and refilled by
   * rebuildSports.
   */
  public final HashSet<String> liveKeys = new HashSet<>();
  public String lastQuery = "";
  /**
   * Keyed by AppUtils.recordingKey; prefetchUpcoming skips any event whose key is
   * present.
   */
  public final ConcurrentHashMap<String, List> failedKeys = new ConcurrentHashMap<>();
  /**
   * While false, requestRefresh asks RefreshTask for its quick-cache path and refreshRows marks
   * every row signature as pending.
   */
  public boolean dataLoaded;
  public boolean refreshFailed;
  public final HashSet<String> dismissedKeys = new HashSet<>();
  public final SportsGuideTask relayoutRunnable = new SportsGuideTask(this, 0);
  public Runnable tickRunnable = new SportsGuideTask(this, 1);
  public final SportsGuideTask refreshTick = new SportsGuideTask(this, 2);
  /**
   * Posted 30 seconds after startLoading on uiHandler.
   */
  public final PeriodicRefresh periodicRefresh = new PeriodicRefresh(4, this);
  public boolean started;
  public int requestCounter;
  /**
   * The listings currently offered, replaced wholesale by applyEvents or syncEvents;
   * filteredEvents reads only this list.
   */
  public List<EpgProgram> events = new ArrayList<>();
  /**
   * Events of selectedLeague within selectedSport, as shown in the event column.
   */
  public List<EpgProgram> visibleRows = new ArrayList<>();
  public boolean loading = true;
  public boolean released;
  public String selectedSport = "";
  public String selectedLeague = "";
  public String searchQuery = "";
  /**
   * updateButtons maps the three date buttons to values 2, 3 and 0, so 2 is Today, 3 Tomorrow and
   * 0 All Dates.
   */
  public int browseDate;
  /**
   * 1 selects the Live button and 2 Starting soon; 0 leaves both unselected.
   */
  public int browseStatus;
  public boolean browseAvailable;
  public boolean favouritesOnly;
  public boolean prefetchEnabled;
  public volatile boolean stopped;
  public final ArrayList<Button> filterButtons = new ArrayList<>();
  /**
   * Filled by filteredEvents from its result, keyed by channelName, so it always matches the list
   * last returned.
   */
  public final HashMap<String, List<EpgProgram>> eventsBySport = new HashMap<>();
  /**
   * Events of selectedSport keyed by channelUrl; refreshRows rebuilds it only when the filtered
   * list or the sport changes.
   */
  public final HashMap<String, List<EpgProgram>> eventsByCompetition = new HashMap<>();
  public String lastSport = "";
  public int lastFilter;
  /**
   * Compared by identity with the list filteredEvents returns, which is reused within a 30-second
   * bucket.
   */
  public List<EpgProgram> lastRows;
  public String focusedChannelKey = "";
  public String focusedChannel = "";
  /**
   * Set once the sport column has been given initial focus, so later rebuilds never steal focus.
   */
  public boolean focusRequested;
  /**
   * Per-row change signatures from the previous refreshRows call, compared index by index.
   */
  public ArrayList<String> lastRowKeys = new ArrayList<>();
  public boolean rowsDirty;
  public boolean firstRowsLogged;
  /**
   * elapsedRealtime of the last preview-save submission; applyEvents allows one per 2000 ms.
   */
  public long lastPrefetchMs;
  public boolean refreshPending;
  /**
   * Set by prefetchUpcoming before submitting its task and cleared there if the pool rejects it;
   * while set, no new prefetch starts.
   */
  public boolean fetchingEvents;
  /**
   * While non-null, prefetchUpcoming only requests a refresh instead of starting its own fetch.
   */
  public volatile MediaIndex activeLoader;
  /**
   * Master copies that requestRefresh snapshots before handing them to a background thread.
   */
  public ArrayList<EpgProgram> allEvents = new ArrayList<>();
  public List<EpgProgram> allChannels = new ArrayList<>();
  public ArrayList<EpgProgram> cachedRows;
  /**
   * now / 30000 at the time cachedRows was built; null cachedRows forces a rebuild regardless of
   * the key.
   */
  public long cachedRowsKey;
  public final HashMap<String, Object> pendingPrefs = new HashMap<>();
  /**
   * savePreferences writes pendingPrefs only while this is true.
   */
  public boolean savePending;
  public volatile boolean prefetching;
  public final SportsGuideTask stateRunnable = new SportsGuideTask(this, 3);
  public final SportsGuideTask deferredRunnable = new SportsGuideTask(this, 4);
  /**
   * True while deferredRunnable is still scheduled; flushPendingRender runs it early and
   * applyFilters cancels it.
   */
  public boolean deferredOpen;
  public long openStartMs;
  public long renderStartMs;
  public long lastFetchStartedMs;
  /**
   * Incremented by each requestRefresh; applyEvents drops any result carrying an older value.
   */
  public volatile int requestGeneration;
  /**
   * Generation whose listings are on screen; a mismatch with requestGeneration marks rows as
   * pending.
   */
  public int shownGeneration;
  /**
   * Inputs to AppUtils.computeRetryDelay; throttleStartMs is 0 when no update is being
   * held back.
   */
  public long throttleBaseMs;
  public long throttleStartMs;
  /**
   * The same pair for refreshTick's relabelling of the rows on screen.
   */
  public long lastAttemptMs;
  public long pendingTimestamp;
  public DeferredSeekTask pendingRefresh;
  /**
   * Set first in the released teardown so work finishing afterwards is ignored by applyEvents,
   * prefetchUpcoming and syncEvents.
   */
  public volatile boolean disposed;

  /**
   * Restores the saved sport and its league, then builds the header, the five filter buttons, the
   * three columns and an overlay panel inside the event column.
   */
  public SportsGuideDialog(MainActivity activity, List<MediaItem> channels, BitmapCache repository, PlaybackListener listener) {
    super(activity);
    this.selectionListener = listener;
    this.prefs = activity.getSharedPreferences("sports_guide", Context.MODE_PRIVATE);
    this.selectedSport = AppUtils.mapSportCategory(prefs.getString("selected_sport", ""));
    // Leagues are stored per sport as "selected_league:<sport>"; for Soccer the
    // "selected_league:Football" value is used when no Soccer entry exists.
    this.selectedLeague = prefs.getString("selected_league:" + selectedSport,
        selectedSport.equals("Soccer") ? prefs.getString("selected_league:Football", "") : "");
    // Date and status always start at Today and Live by updateButtons' mapping, while
    // availability, following and query are restored from preferences.
    this.browseDate = 2;
    this.browseStatus = 1;
    this.browseAvailable = prefs.getBoolean("browse_available", false);
    // The following filter is restored only when hasProAccess(activity, 17) returns true,
    // otherwise it starts off.
    this.favouritesOnly = AppUtils.hasProAccess(activity, 17) && prefs.getBoolean("browse_favourites", false);
    this.searchQuery = prefs.getString("browse_query", "");
    this.repository = repository;
    this.fetcher = new LeagueBadgeIndex(activity, new SportsGuideTask(this, 5));
    this.playlistChannels = new ArrayList<>();
    for (MediaItem c : channels) {
      playlistChannels.add(c.copy());
    }
    // Window features must be requested before setContentView, which happens at the end of the
    // constructor.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    root = AppUtils.createVerticalLayout(activity);
    root.setPadding(dp(28), dp(20), dp(28), dp(20));
    root.setBackgroundColor(0xff0b1219);
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBaselineAligned(false);
    TextView title = AppUtils.createLabel(activity, "Sports Guide", 25, Color.WHITE);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    followingButton = AppUtils.createActionButton(activity,
        AppUtils.withProLabel("Following", 17),
        new TaskRunner(this, activity, 22));
    followingButton.setTag("sports_following");
    header.addView(followingButton, new LinearLayout.LayoutParams(dp(92), dp(36)));
    Button optionsButton = AppUtils.createActionButton(activity, "Options",
        new SportsGuideTask(this, 6));
    header.addView(optionsButton, new LinearLayout.LayoutParams(dp(80), dp(40)));
    root.addView(header);
    LinearLayout toolbar = new LinearLayout(activity);
    toolbar.setBaselineAligned(false);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    // The toolbar scrolls sideways so all five filters stay reachable on narrow screens;
    // fillViewport lets the spacer stretch when they fit.
    HorizontalScrollView scroller = new HorizontalScrollView(activity);
    scroller.setHorizontalScrollBarEnabled(false);
    scroller.setFillViewport(true);
    scroller.addView(toolbar);
    root.addView(scroller, new LinearLayout.LayoutParams(-1, dp(40)));
    String[] labels = {"Today", "Tomorrow", "All Dates", "Live", "Starting soon"};
    LinearLayout dateGroup = new LinearLayout(this.getContext());
    dateGroup.setGravity(Gravity.CENTER_VERTICAL);
    dateGroup.setPadding(dp(3), dp(3), dp(3), dp(3));
    dateGroup.setBackground(AppUtils.createRoundedBackground(0xff19252c, 12, this.getContext()));
    toolbar.addView(dateGroup, new LinearLayout.LayoutParams(-2, dp(34)));
    for (int i = 0; i < 5; i++) {
      // Date filters sit in a grouped pill; status filters are pushed to the right edge.
      if (i == 3) {
        toolbar.addView(new View(this.getContext()), new LinearLayout.LayoutParams(0, dp(1), 1));
      }
      // The index is passed to the click handler so each button knows which filter it stands for.
      Button filter = AppUtils.createActionButton(this.getContext(), labels[i], new androidx.activity.k_2(this, i, 6));
      final int k = i;
      filter.setOnFocusChangeListener(new FocusHandler2(1, this));
      filter.setTextSize(11f);
      filter.setTag("sports_filter_" + i);
      filter.setPadding(dp(12), 0, dp(12), 0);
      // StateListDrawable takes the first matching state, so a button both focused and selected
      // shows the focused colour.
      StateListDrawable states = new StateListDrawable();
      states.addState(new int[] { android.R.attr.state_focused }, AppUtils.createRoundedBackground(0xff89cc9f, 9, this.getContext()));
      states.addState(new int[] { android.R.attr.state_selected }, AppUtils.createRoundedBackground(0x3389cc9f, 9, this.getContext()));
      // The empty state set matches every state, so it has to be added last as the fallback.
      states.addState(new int[0], AppUtils.createRoundedBackground(Color.TRANSPARENT, 9, this.getContext()));
      filter.setBackground(states);
      (i < 3 ? dateGroup : toolbar).addView(filter, new LinearLayout.LayoutParams(-2, dp(28)));
      // List position equals the label index, which updateButtons relies on when it maps indexes 0
      // to 4 onto browseDate and browseStatus.
      filterButtons.add(filter);
      filter.setOnKeyListener(new KeyHandler2(this, k, 3));
    }
    // Runs before the rest of the layout exists; it only touches followingButton and
    // filterButtons, both already built.
    updateButtons();
    refreshBanner = AppUtils.createLabel(activity, "", 10, 0xffb5c3cb);
    refreshBanner.setVisibility(View.GONE);
    root.addView(refreshBanner);
    // Created here but added to emptyPanel further down.
    emptyMessage = AppUtils.createLabel(activity, "Finding events in your programme guide…", 11, 0xffb5c3cb);
    View divider = new View(activity);
    divider.setBackgroundColor(0x3389cc9f);
    root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    LinearLayout columns = new LinearLayout(activity);
    columns.setBaselineAligned(false);
    columns.setPadding(0, dp(12), 0, 0);
    root.addView(columns, new LinearLayout.LayoutParams(-1, 0, 1));
    sportColumn = new EventListRow(this, activity, "SPORT",
        new SelectionListener(this, 3), new SelectionListener(this, 4));
    competitionColumn = new EventListRow(this, activity, "COMPETITION",
        new SelectionListener(this, 0),
        new SelectionListener(this, 1));
    eventColumn = new EventListRow(this, activity, "EVENTS · LIVE / UPCOMING",
        new DeviceDeactivator(4),
        new SelectionListener(this, 2));
    columns.addView(sportColumn, new LinearLayout.LayoutParams(dp(164), -1));
    LinearLayout.LayoutParams comp = new LinearLayout.LayoutParams(dp(220), -1);
    comp.leftMargin = dp(14);
    columns.addView(competitionColumn, comp);
    LinearLayout.LayoutParams events = new LinearLayout.LayoutParams(0, -1, 1);
    events.leftMargin = dp(14);
    columns.addView(eventColumn, events);
    // The event list is wrapped in a frame so the empty/loading panel can overlay it.
    RecyclerView list = eventColumn.list;
    // A view can have only one parent, so the list is removed from eventColumn before it goes into
    // the frame.
    eventColumn.removeView(list);
    ViewGroup listFrame = new FrameLayout(activity);
    listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
    emptyPanel = AppUtils.createVerticalLayout(activity);
    emptyPanel.setGravity(Gravity.CENTER);
    emptyPanel.setPadding(dp(24), UNSET_VALUE, dp(24), UNSET_VALUE);
    loadingSpinner = new LoadingSpinnerView(activity);
    emptyPanel.addView(loadingSpinner, new LinearLayout.LayoutParams(dp(28), dp(28)));
    emptyMessage.setGravity(Gravity.CENTER);
    emptyPanel.addView(emptyMessage);
    // Added after the list, so the frame draws it on top of the list.
    listFrame.addView(emptyPanel, new FrameLayout.LayoutParams(-1, -1));
    // Weight 1 with zero height lets the frame take the column's remaining height under its label.
    eventColumn.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
    getOnBackPressedDispatcher().addCallback(new CallbackRegistry(11, this));
    this.setOnDismissListener(new DismissListener3(5, this));
  }
  /**
   * Returns awayTeam when set, otherwise "<channelName>:<channelUrl>", for example "Rugby:Cup";
   * used as a competition label and inside "league:" follow keys.
   */
  public static String followKey(EpgProgram program) {
    return program.awayTeam.isEmpty() ? program.channelName + ":" + program.channelUrl : program.awayTeam;
  }
  /**
   * Later entries win by getKey() but keep the first one's position: base [A1, B1] with filtered
   * [B2, C2] gives [A1, B2, C2].
   */
  public static ArrayList<EpgProgram> mergeEvents(List<EpgProgram> base, List<EpgProgram> filtered) {
    LinkedHashMap<String, EpgProgram> byKey = new LinkedHashMap<>();
    for (EpgProgram p : base) byKey.put(p.getKey(), p);
    for (EpgProgram p : filtered) byKey.put(p.getKey(), p);
    return new ArrayList<>(byKey.values());
  }
  public static void installBackHandler(SettingsDialog detail) {
    detail.setOnKeyListener(new DialogKeyListener(detail, 0));
  }
  /**
   * Guarded by started, so showing the dialog again does not repeat the request, the 30-second
   * timer or the two startup tasks.
   */
  public final void startLoading() {
    if (started) return;
    started = true;
    this.openStartMs = renderStartMs = SystemClock.elapsedRealtime();
    fetcher.requestSport(selectedSport);
    PeriodicRefresh refreshRunnable = this.periodicRefresh;
    uiHandler.postDelayed(refreshRunnable, 30_000);
    SportsGuideTask refreshDefaultsTask = new SportsGuideTask(this, 7);
    Executor localExecutor = this.fetchExecutor;
    localExecutor.execute(refreshDefaultsTask);
    SportsGuideTask eventPrefetchTask = new SportsGuideTask(this, 8);
    localExecutor.execute(eventPrefetchTask);
  }
  /**
   * Copies allEvents and allChannels so the background task works on a fixed snapshot; a rejected
   * submission after shutdown is ignored.
   */
  public final void requestRefresh() {
    final int generation = ++requestGeneration;
    final boolean quickCache = !dataLoaded;
    final ArrayList<EpgProgram> events = new ArrayList<>(allEvents);
    final List<EpgProgram> channels = new ArrayList<>(allChannels);
    try {
      refreshExecutor.execute(new SessionTask(this, generation, events, channels, quickCache, 1));
    } catch (RejectedExecutionException ignored) {}
  }
  /**
   * Syncs the Following button and the five filter buttons with the current fields; called from
   * the constructor and from every applyFilters.
   */
  public final void updateButtons() {
    if (followingButton != null) {
      followingButton.setSelected(favouritesOnly);
      followingButton.setText(favouritesOnly ? "Following ✓" : "Following");
      followingButton.setContentDescription(favouritesOnly ? "Following, selected" : "Following");
    }
    int i = 0;
    while (i < filterButtons.size()) {
      // For example browseDate 3 selects button 1 (Tomorrow) and browseStatus 2 selects button 4
      // (Starting soon).
      boolean selected = i < 3 ? browseDate == new int[]{2, 3, 0}[i] : browseStatus == i - 2;
      Button button = filterButtons.get(i);
      button.setSelected(selected);
      button.setTextColor(new ColorStateList(new int[][]{
          {android.R.attr.state_focused},
          {android.R.attr.state_selected},
          new int[0]
      }, new int[]{0xff0b1219, 0xff89cc9f, 0xffb5c3cb}));
      button.setContentDescription(button.getText() + (selected ? ", selected" : ""));
      i++;
    }
  }
  /**
   * Always flushes pending preference writes first; when released is set it stops all executors,
   * closes the fetcher, drops posted callbacks and detaches root, returning before
   * super.dismiss().
   */
  @Override
  public final void dismiss() {
    savePreferences();
    if (released) {
      disposed = true;
      fetchExecutor.shutdownNow();
      refreshExecutor.shutdownNow();
      filterExecutor.shutdownNow();
      lookupExecutor.shutdownNow();
      fetcher.close();
      uiHandler.removeCallbacksAndMessages(null);
      if (root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
      return;
    }
    super.dismiss();
  }
  /**
   * Opens a second dialog, 420 dp wide at the right edge, where typed text filters entries into a
   * list of channels for the programme.
   */
  public final void showChannelSearch(EpgProgram program, ArrayList<?> entries, String programmeTitle, Runnable cancelled) {
    Context context = this.getContext();
    ComponentDialog host = new ComponentDialog(context);
    // Shared by the adapter and the dismiss listener, so the listener can tell whether a channel
    // was started before the dialog closed, and presumably whether cancelled should run.
    boolean[] launched = {false};
    host.setOnDismissListener(new DismissListener2(this, launched, cancelled, 1));
    LinearLayout layout = AppUtils.createVerticalLayout(this.getContext());
    layout.setPadding(dp(28), dp(20), dp(28), dp(20));
    layout.setBackgroundColor(0xff0b1219);
    layout.addView(AppUtils.createLabel(this.getContext(), programmeTitle + " · " + program.channelId, 20, Color.WHITE));
    EditText search = new EditText(this.getContext());
    search.setSingleLine(true);
    search.setTextColor(Color.WHITE);
    search.setHintTextColor(0xffb5c3cb);
    search.setHint("Search channels across playlists");
    search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    layout.addView(search);
    RecyclerView results = new RecyclerView(getContext(), null);
    results.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    results.setItemAnimator(null);
    layout.addView(results, new LinearLayout.LayoutParams(-1, 0, 1));
    ArrayList<MediaItem> shown = new ArrayList<>();
    ButtonListAdapter adapter = new ButtonListAdapter(this, shown, program, launched, host);
    results.setAdapter(adapter);
    TaskRunnable refresh = new TaskRunnable(shown, search, entries, adapter, 8);
    search.addTextChangedListener(new DelegatingTextWatcher(1, refresh));
    layout.addView(AppUtils.createActionButton(this.getContext(), "Back", new DispatchRunnable(4, host)));
    // Fills the results once before the first keystroke; later changes go through the text
    // watcher.
    refresh.run();
    host.setContentView(layout);
    host.show();
    // Window attributes are set after show(), once the dialog's window has been created.
    host.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    host.getWindow().setGravity(Gravity.END);
    host.getWindow().setLayout(dp(420), -1);
    search.requestFocus();
  }
  /**
   * Falls back to "<selectedSport>:<key>" when rebuildSports recorded no label for the key.
   */
  public final String labelFor(String key) {
    String fallback = selectedSport + ":" + key;
    return channelLabels.getOrDefault(key, fallback);
  }
  public final int dp(int pixels) {
    return AppUtils.dpToPx(this.getContext(), pixels);
  }
  /**
   * True when any stored flag covers the event: its mapped sport, its league or venue team key
   * when those fields are set, its followKey, or its sport and competition pair.
   */
  public final boolean isFollowed(EpgProgram program) {
    String sport = program.channelName;
    String competition = program.channelUrl;
    return prefs.getBoolean("sport:" + AppUtils.mapSportCategory(sport), false)
        || !program.league.isEmpty() && prefs.getBoolean(EventUtils.teamKey(program, true), false)
        || !program.venue.isEmpty() && prefs.getBoolean(EventUtils.teamKey(program, false), false)
        || prefs.getBoolean("league:" + followKey(program), false)
        || prefs.getBoolean("league:" + sport + ":" + competition, false)
        || sport.equals("Soccer") && prefs.getBoolean("league:Football:" + competition, false);
  }
  /**
   * Clears the flag before writing, so a second call does nothing until something sets savePending
   * again; apply() writes asynchronously.
   */
  public final void savePreferences() {
    if (!savePending) return;
    savePending = false;
    SharedPreferences.Editor editor = prefs.edit();
    pendingPrefs.forEach(new PrefsWriter(editor, 0));
    editor.apply();
  }
  /**
   * Runs a still-pending deferred open immediately so the columns are filled before focus moves
   * into them.
   */
  public final void flushPendingRender(boolean sportFocused) {
    if (deferredOpen) { uiHandler.removeCallbacks(deferredRunnable); deferredRunnable.run(); }
    if (sportFocused) competitionColumn.focusSelected(); else eventColumn.focusSelected();
  }
  /**
   * Needs pro feature 17; lists a follow toggle for the competition, then for league and venue
   * when those fields are set.
   */
  public final void showFollowMenu(EpgProgram program, PresenterRunnable dismissed) {
    if (!AppUtils.requirePro(this.getContext(), 17)) return;
    ArrayList<ActionItem> items = new ArrayList<>();
    // The item tasks are created before the dialog exists, so they get this one-slot array, filled
    // once the dialog is built.
    SettingsDialog[] optionsRef = new SettingsDialog[1];
    String competition = program.channelName;
    String cKey = program.channelUrl;
    // Same "league:<sport>:<competition>" form that isFollowed checks.
    String key = "league:" + competition + ":" + cKey;
    items.add(new ActionItem((prefs.getBoolean(key, false) ? "Unfollow · " : "Follow · ") + cKey, new TaskRunnable(this, key, program, optionsRef, 7)));
    boolean[] sides = {true, false};
    for (boolean leagueKey : sides) {
      String subject = leagueKey ? program.league : program.venue;
      if (!subject.isEmpty()) {
        String scope = EventUtils.teamKey(program, leagueKey);
        String prefix = prefs.getBoolean(scope, false) ? "Unfollow · " : "Follow · ";
        items.add(new ActionItem(prefix + subject, new DialogActionTask(this, scope, subject, program, optionsRef, 1)));
      }
    }
    LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
    sections.put("Following", items);
    optionsRef[0] = new SettingsDialog(getContext(), program.channelId, sections);
    optionsRef[0].openSection("Following");
    installBackHandler(optionsRef[0]);
    // The caller's dismissed callback runs only when one was given.
    if (dismissed != null) optionsRef[0].setOnDismissListener(new DismissListener(this, dismissed, 3));
  }
  /**
   * Lists every stored follow as one "Unfollow" item per label, sorted by the TreeMap.
   */
  public final void showFollowingMenu() {
    if (!AppUtils.requirePro(this.getContext(), 17)) return;
    TreeMap<String, List<String>> accounts = new TreeMap<>();
    Map<String, ?> all = prefs.getAll();
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      String key = entry.getKey();
      // A follow counts only when its value is Boolean true; its label comes from
      // "follow_label:<key>" or else the text after the first colon, so "sport:Rugby" shows as
      // "Rugby".
      if ((key.startsWith("team:") || key.startsWith("league:") || key.startsWith("sport:")) && Boolean.TRUE.equals(entry.getValue()))
        accounts.computeIfAbsent(prefs.getString("follow_label:" + key, key.substring(key.indexOf(':') + 1)), new ValueMapper(1)).add(key);
    }
    ArrayList<ActionItem> items = new ArrayList<>();
    SettingsDialog[] optionsRef = new SettingsDialog[1];
    for (Map.Entry<String, List<String>> group : accounts.entrySet())
      items.add(new ActionItem("Unfollow · " + group.getKey(), new TaskRunnable2(this, group, optionsRef, 24)));
    // With nothing followed, a single hint item stands in so the section is never empty.
    if (items.isEmpty()) items.add(new ActionItem("Hold OK on a sport, competition or fixture to follow it.", new DismissRunnable(optionsRef, 3)));
    LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
    sections.put("Following", items);
    optionsRef[0] = new SettingsDialog(getContext(), "Following", sections);
    optionsRef[0].openSection("Following");
    installBackHandler(optionsRef[0]);
  }
  /**
   * Starts a background match for events still worth fetching, unless the dialog is disposed or
   * stopped or a fetch is already running.
   */
  public final void prefetchUpcoming() {
    if (disposed || stopped || fetchingEvents) return;
    if (activeLoader != null) {
      requestRefresh();
      return;
    }
    long now = System.currentTimeMillis();
    // Only events that have not ended and start within the next 48 hours.
    ArrayList<EpgProgram> attemptedEvents = new ArrayList<>();
    for (EpgProgram program : allEvents) {
      String key = AppUtils.recordingKey(program);
      // Window check: endTime in the future and start no more than 172,800,000 ms (48 hours)
      // ahead, so an event starting 47 hours out qualifies and one 49 hours out does not.
      if (program.endTime > now && program.startTime <= now + 172_800_000L
          && !dismissedKeys.contains(key) && !failedKeys.containsKey(key)) {
        attemptedEvents.add(program.withUrl(program.channelUrl));
      }
    }
    if (attemptedEvents.isEmpty()) return;
    // Set before submission so a second call cannot queue a duplicate fetch.
    fetchingEvents = true;
    List<MediaItem> preview = new ArrayList<>(playlistChannels);
    try {
      fetchExecutor.execute(new TaskRunnable2(this, preview, attemptedEvents, 23));
    } catch (RejectedExecutionException ignored) {
      // Cleared on rejection so a later call can still start.
      fetchingEvents = false;
    }
  }
  /**
   * Applies every browse filter to events in order; any failed check drops the program.
   */
  public final List<EpgProgram> filteredEvents() {
    ArrayList<EpgProgram> visibleEvents = new ArrayList<>();
    long now = System.currentTimeMillis();
    // The filtered list is reused within the same 30-second bucket.
    if (cachedRows != null && cachedRowsKey == now / 30_000L) return cachedRows;
    // Buckets are fixed 30-second slices, so two calls only 2 seconds apart can still land in
    // different buckets and rebuild.
    cachedRowsKey = now / 30_000L;
    ScheduleWindow filter = new ScheduleWindow(now, ZoneId.systemDefault(), browseDate, browseStatus, browseAvailable);
    for (EpgProgram program : events) {
      // Programs that ended at or before the window's reference time are dropped first.
      if (program.endTime <= filter.timeMillis) continue;
      String online = program.channelId;
      // A program without channelId text, or whose channelId matches unavailablePattern, is never
      // listed.
      if (online == null || online.trim().isEmpty()
          || EventUtils.unavailablePattern.matcher(online).find()) continue;
      String status = program.status.toLowerCase(Locale.ROOT);
      // Whenever a status option is set, postponed, cancelled or abandoned fixtures are dropped,
      // matched by substring on the lowercased status.
      boolean unavailable = filter.option != 0 && (status.contains("postpon")
          || status.contains("cancel")
          || status.contains("abandon"));
      if (unavailable) continue;
      // With the availability filter on, a program needs at least one event entry that is neither
      // selected nor hidden.
      if (filter.enabled && program.events.stream().noneMatch(event -> !event.selected && !event.hidden)) {
        continue;
      }
      boolean currentDay = filter.dayCode == 1;
      boolean scheduledEvent = program.startTime > filter.timeMillis;
      boolean comesNext = program.startTime <= filter.timeMillis + 7_200_000L;
      // Under option 1 or dayCode 1 only programs live at timeMillis stay, and only if they are
      // fixtures or their channelId misses upcomingPattern; option 2 keeps starts after timeMillis
      // and within 7,200,000 ms, so from 10:00 a start at 11:30 stays while 12:30 or 09:50 does
      // not.
      if ((filter.option == 1 || currentDay)
          && !(program.isLiveAt(filter.timeMillis) && (program.fixture || !EventUtils.upcomingPattern.matcher(online.trim()).find()))
          || filter.option == 2 && !scheduledEvent
          || filter.option == 2 && !comesNext) continue;
      // A non-zero endMillis keeps only programs overlapping startMillis to endMillis.
      if (filter.endMillis != 0L
          && (program.startTime >= filter.endMillis || program.endTime <= filter.startMillis)) continue;
      // dayCode 4 drops programs starting 604,800,000 ms (7 days) or more after timeMillis.
      if (filter.dayCode == 4 && program.startTime >= filter.timeMillis + 604_800_000L) continue;
      if (favouritesOnly && !isFollowed(program)) continue;
      // The match is by substring against the lowercased channelId, sport and competition text.
      if (!searchQuery.isEmpty()
          && !(online + " " + program.channelName + " " + program.channelUrl)
              .toLowerCase(Locale.ROOT).contains(searchQuery)) continue;
      visibleEvents.add(program);
    }
    // Rebuilt only on a cache miss, so eventsBySport always matches the list last returned.
    eventsBySport.clear();
    for (EpgProgram p : visibleEvents) eventsBySport.computeIfAbsent(p.channelName, new ValueMapper(0)).add(p);
    cachedRows = visibleEvents;
    return visibleEvents;
  }
  /**
   * Returns withUrl copies of the fetched programs and carries over the event list of a previous
   * program with the same recordingKey when the new copy has none.
   */
  public final ArrayList<EpgProgram> mergeWithFetched(List<EpgProgram> fetched) {
    HashMap<String, EpgProgram> previousByKey = new HashMap<>();
    for (EpgProgram program : allEvents) previousByKey.put(AppUtils.recordingKey(program), program);
    ArrayList<EpgProgram> stored = new ArrayList<>();
    for (EpgProgram program : fetched) {
      EpgProgram original = program.withUrl(program.channelUrl);
      ArrayList<MediaItem> previews = original.events;
      EpgProgram previous = previousByKey.get(AppUtils.recordingKey(program));
      if (previous != null && previews.isEmpty()) previews.addAll(previous.events);
      stored.add(original);
    }
    // Removing before posting collapses a burst of merges into one relayout 100 ms after the last.
    if (refreshPending) {
      uiHandler.removeCallbacks(relayoutRunnable);
      uiHandler.postDelayed(relayoutRunnable, 100);
    }
    return stored;
  }
  /**
   * Takes a finished fetch onto the screen, dropping stale generations and holding back updates
   * that arrive within the throttle delay.
   */
  public final void applyEvents(List<EpgProgram> fetched, int generation, long startedAt) {
    if (disposed || generation != requestGeneration) return;
    // A newer result replaces any held-back one, so only the latest is ever applied.
    if (pendingRefresh != null) uiHandler.removeCallbacks(pendingRefresh);
    long now = SystemClock.elapsedRealtime();
    // Throttled updates are retried once the delay has passed.
    long wait = AppUtils.computeRetryDelay(now, throttleBaseMs, throttleStartMs);
    // A held update reposts the same arguments after wait ms; throttleStartMs records when holding
    // began and is kept across repeats.
    if (wait > 0) {
      if (throttleStartMs == 0L) throttleStartMs = now;
      pendingRefresh = new DeferredSeekTask(this, fetched, generation, startedAt, 1);
      uiHandler.postDelayed(pendingRefresh, wait);
      return;
    }
    throttleStartMs = 0L;
    pendingRefresh = null;
    if (disposed || generation != requestGeneration) return;
    long selectStart = SystemClock.elapsedRealtime();
    // cachedRows is cleared with it, so filteredEvents recomputes even inside the same 30-second
    // bucket.
    events = fetched;
    cachedRows = null;
    long current = SystemClock.elapsedRealtime();
    // At most one preview-save task per 2000 ms of elapsed time, and none for an empty list.
    if (!fetched.isEmpty() && current - lastPrefetchMs >= 2000) {
      lastPrefetchMs = current;
      ArrayList<EpgProgram> snapshot = new ArrayList<>(fetched);
      try {
        fetchExecutor.execute(new PreviewSaveTask(this, snapshot, 1));
      } catch (RejectedExecutionException ignored) {}
    }
    // The second preview task runs only after the first load, when enabled, and not while another
    // is running.
    if (dataLoaded && prefetchEnabled && !disposed && !prefetching) {
      prefetching = true;
      ArrayList<EpgProgram> snapshot = new ArrayList<>(fetched);
      try {
        fetchExecutor.execute(new PreviewSaveTask(this, snapshot, 2));
      } catch (RejectedExecutionException ignored) {}
    }
    // Updated before applyFilters so refreshRows sees rows as current instead of pending.
    shownGeneration = generation;
    applyFilters();
    Log.d("ClearTVPerf", "sports_prepare_ms=" + (selectStart - startedAt)
        + " sports_render_ms=" + (SystemClock.elapsedRealtime() - selectStart)
        + " listings=" + events.size()
        + " sports_open_ms=" + (SystemClock.elapsedRealtime() - openStartMs));
  }
  /**
   * Makes the window transparent, full size and undimmed, then starts loading; startLoading
   * ignores repeat calls.
   */
  @Override
  public final void show() {
    super.show();
    this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    this.getWindow().setLayout(-1, -1);
    this.getWindow().setDimAmount(0f);
    startLoading();
  }
  /**
   * Stores the channel both for this event ("watch:<key>") and for its competition;
   * showChannelMenu prefers the event entry when that channel is still offered.
   */
  public final void savePreferredChannel(EpgProgram program, MediaItem channel) {
    prefs.edit().putString("watch:" + program.getKey(), channel.id)
        .putString(EventUtils.competitionKey(program), channel.id).apply();
  }
  /**
   * Refills the competition column for selectedSport and then the event rows.
   */
  public final void rebuildSports() {
    if (started) fetcher.requestSport(selectedSport);
    logoUrls.clear();
    channelLabels.clear();
    liveKeys.clear();
    long now = System.currentTimeMillis();
    String sport = selectedSport;
    // CachedIdLookup orders first and names break ties case-insensitively; a TreeSet treats names
    // the comparator ranks equal as duplicates.
    Comparator<String> order = Comparator.comparingInt(new CachedIdLookup(new HashMap<>(), sport))
        .thenComparing(String.CASE_INSENSITIVE_ORDER);
    TreeSet<String> displayCompetitions = new TreeSet<>(order);
    // Called for its side effect of bringing eventsBySport up to date.
    filteredEvents();
    for (EpgProgram program : eventsBySport.getOrDefault(selectedSport, Collections.emptyList())) {
      displayCompetitions.add(program.channelUrl);
      // putIfAbsent keeps the label and logo of the first event seen for each competition.
      channelLabels.putIfAbsent(program.channelUrl, followKey(program));
      if (!program.round.isEmpty()) logoUrls.putIfAbsent(program.channelUrl, program.round);
      if (program.isLiveAt(now)) liveKeys.add(program.channelUrl);
    }
    // With no filters active, well-known competitions are always listed.
    if (searchQuery.isEmpty() && !favouritesOnly && !browseAvailable && browseStatus == 0 && browseDate == 0) {
      // Default competitions are added only when every filter is off, so the column is not empty
      // before listings arrive.
      displayCompetitions.addAll(
          switch (AppUtils.mapSportCategory(selectedSport)) {
            case "Basketball" -> Arrays.asList("NBA", "NBL", "WNBA", "NCAA Men’s Basketball",
                "NCAA Women’s Basketball", "EuroLeague");
            case "Australian football" -> Arrays.asList("AFL", "AFLW", "VFL");
            case "Soccer" -> Arrays.asList("Premier League", "UEFA Champions League", "A-League");
            case "Cricket" -> Arrays.asList("Sheffield Shield", "WBBL", "BBL");
            case "Ice hockey" -> Arrays.asList("NHL");
            case "Baseball" -> Arrays.asList("MLB");
            case "American football" -> Arrays.asList("NFL");
            default -> Collections.EMPTY_LIST;
          });
    }
    ArrayList<String> items = new ArrayList<>(displayCompetitions);
    competitionColumn.setItems(items);
    // When the saved league is missing, the first entry in comparator order is chosen, or "" when
    // the column is empty.
    if (!displayCompetitions.contains(selectedLeague)) {
      selectedLeague = displayCompetitions.isEmpty() ? "" : displayCompetitions.first();
    }
    if (!selectedLeague.isEmpty()) {
      competitionColumn.updateLabelColors(competitionColumn.items.indexOf(selectedLeague));
    }
    refreshRows();
  }
  /**
   * Refreshes the event column for selectedLeague, rebinding only rows whose content changed, then
   * updates the empty panel, spinner, messages and banner.
   */
  public final void refreshRows() {
    List<EpgProgram> items = filteredEvents();
    // Regrouping is skipped when filteredEvents returned the same cached list for the same sport.
    if (lastRows != items || !lastSport.equals(selectedSport)) {
      eventsByCompetition.clear();
      for (EpgProgram program : eventsBySport.getOrDefault(selectedSport, Collections.emptyList())) {
        eventsByCompetition.computeIfAbsent(program.channelUrl, new SportsMapperFunction(29)).add(program);
      }
      lastRows = items;
      lastSport = selectedSport;
    }
    visibleRows = eventsByCompetition.getOrDefault(selectedLeague, Collections.EMPTY_LIST);
    // Identity keys per row, including times and event count, so any change in them counts as a
    // different list.
    ArrayList<String> keys = new ArrayList<>();
    for (EpgProgram program : visibleRows)
      keys.add(program.getKey() + "|" + program.channelId + "|" + program.startTime
          + "|" + program.endTime + "|" + program.events.size());
    if (started && !firstRowsLogged && !visibleRows.isEmpty()) {
      firstRowsLogged = true;
      Log.d("ClearTVPerf", "sports_first_rows_ms=" + (SystemClock.elapsedRealtime() - openStartMs));
    }
    // Per-row state used to refresh only the rows whose content changed.
    ArrayList<String> updates = new ArrayList<>();
    // Change signatures covering live state, follow state, referee, commentary, event count and a
    // pending flag.
    for (EpgProgram program : visibleRows)
      updates.add(program.getKey() + "|" + program.isLiveAt(System.currentTimeMillis())
          + "|" + isFollowed(program) + "|" + program.referee + "|" + program.commentary
          + "|" + program.events.size() + "|" + (!dataLoaded || shownGeneration != requestGeneration || fetchingEvents));
    // When the identity keys are unchanged, setItems keeps the rows and only changed indexes are
    // passed to the adapter.
    boolean keepFocus = eventColumn.items.equals(keys);
    eventColumn.setItems(keys);
    if (keepFocus && !lastRowKeys.equals(updates)) {
      for (int i = 0; i < updates.size(); i++)
        if (i >= lastRowKeys.size() || !updates.get(i).equals(lastRowKeys.get(i)))
          eventColumn.adapter.notifyItemChanged(i);
    }
    // Saved even when the list changed, so the next call compares against the rows now shown.
    lastRowKeys = updates;
    emptyPanel.setVisibility(visibleRows.isEmpty() ? View.VISIBLE : View.GONE);
    loadingSpinner.setVisibility(loading && visibleRows.isEmpty() ? View.VISIBLE : View.GONE);
    boolean filterChanged = !searchQuery.isEmpty() || browseDate != 0
        || browseStatus != 0 || browseAvailable || favouritesOnly;
    boolean checking = browseAvailable && (!dataLoaded || shownGeneration != requestGeneration);
    // The spinner shows only over an empty list while loading or while availability matching is
    // still pending.
    loadingSpinner.setVisibility(visibleRows.isEmpty() && (loading || checking) ? View.VISIBLE : View.GONE);
    // Messages are chosen in order: empty following view, no listings at all (loading, failed or
    // none), matching in progress, filters excluding everything, or no events for the competition.
    emptyMessage.setText(favouritesOnly && visibleRows.isEmpty() && !loading && !checking
        ? "No followed events in this view. Hold OK on an event to follow its teams or competition, or change the date."
        : events.isEmpty() ? (loading ? "Loading your sports guide…"
            : refreshFailed ? "Refresh failed. Try again from Options."
            : "No sports events available. Try refreshing from Options.")
        : checking ? "Matching channels… Saved matches remain available."
        : filterChanged ? "No events match your options. Clear options or choose another date."
        : "No upcoming events for this competition.");
    refreshBanner.setText(refreshFailed
        ? "Refresh failed · showing saved results. Retry from Options." : "");
    // The failure banner appears only when saved events are still on screen; otherwise the empty
    // panel shows the failure.
    refreshBanner.setVisibility(refreshFailed && !events.isEmpty() ? View.VISIBLE : View.GONE);
    eventColumn.label.setText(selectedLeague.isEmpty() ? "EVENTS" : selectedLeague);
  }
  /**
   * Persists the browse state, rebuilds the sport column, cascades through rebuildSports to
   * refreshRows, and gives first focus once.
   */
  public final void applyFilters() {
    // Cancels a scheduled deferred open, since this rebuild supersedes it.
    uiHandler.removeCallbacks(deferredRunnable);
    deferredOpen = false;
    rowsDirty = false;
    cachedRows = null;
    prefs.edit().putInt("browse_date", browseDate).putInt("browse_status", browseStatus)
        .putBoolean("browse_available", browseAvailable)
        .putBoolean("browse_favourites", favouritesOnly).putString("browse_query", searchQuery).apply();
    updateButtons();
    TreeSet<String> sports = new TreeSet<>();
    // Default sports are shown only when every filter is off.
    if (searchQuery.isEmpty() && !favouritesOnly && !browseAvailable && browseStatus == 0 && browseDate == 0) {
      sports.addAll(Arrays.asList("Australian football", "NRL", "Cricket", "Soccer", "F1",
          "Rugby", "Basketball", "Baseball", "Ice hockey", "American football", "Fighting"));
    }
    for (EpgProgram program : filteredEvents()) sports.add(program.channelName);
    ArrayList<String> items = new ArrayList<>(sports);
    sportColumn.setItems(items);
    // An unavailable saved sport falls back to the alphabetically first one, or "" when there are
    // none.
    if (!sports.contains(selectedSport)) {
      selectedSport = sports.isEmpty() ? "" : sports.first();
    }
    if (!selectedSport.isEmpty()) {
      sportColumn.updateLabelColors(sportColumn.items.indexOf(selectedSport));
    }
    rebuildSports();
    // Initial focus goes to the sport column at most once, and only when nothing inside root
    // already has focus.
    if (!focusRequested && !sports.isEmpty()) {
      focusRequested = true;
      if (root.findFocus() == null) {
        sportColumn.focusSelected();
      }
    }
  }
  /**
   * Offers one Watch action per available channel plus a way back, then focuses the row for the
   * last focused channel.
   */
  public final void showChannelChooser(EpgProgram program, ArrayList<MediaItem> available, Runnable cancelled) {
    LinkedHashMap<String, List<ActionItem>> options = new LinkedHashMap<>();
    ArrayList<ActionItem> choices = new ArrayList<>();
    SettingsDialog[] optionsRef = new SettingsDialog[1];
    boolean[] launched = {false};
    int i = 0;
    while (i < available.size()) {
      MediaItem source = available.get(i);
      choices.add(new ActionItem("Watch · " + source.name,
          new DialogActionTask(this, source, program, launched, optionsRef, 2)));
      i++;
    }
    // Dismissing through this item differs from picking a channel, which the launched flag
    // records.
    choices.add(new ActionItem("Back to all channels", new DismissRunnable(optionsRef, 1)));
    options.put("Choose channel", choices);
    optionsRef[0] = new SettingsDialog(getContext(), program.channelId, options);
    optionsRef[0].openSection("Choose channel");
    installBackHandler(optionsRef[0]);
    int j = 0;
    while (j < available.size()) {
      String sourceId = available.get(j).id;
      // Rows are found by their "panel_row_<index>" tag so each can record its channel id on
      // focus.
      View row = optionsRef[0].getWindow().getDecorView().findViewWithTag("panel_row_" + j);
      if (row != null) row.setOnFocusChangeListener(new FocusChangeHandler(this, sourceId, 2));
      j++;
    }
    i = 0;
    while (i < available.size()) {
      if (available.get(i).id.equals(focusedChannel)) {
        // Posted to the row container so focus moves after the rows are laid out.
        SettingsDialog d = optionsRef[0]; int p = i; d.rowContainer.post(new androidx.activity.k_2(d, p, 8));
      }
      i++;
    }
    // The listener is told whether a channel was launched and receives cancelled to run otherwise.
    optionsRef[0].setOnDismissListener(new DismissListener2(this, launched, cancelled, 0));
  }
  /**
   * Shows allEvents directly only before any rows have appeared and while no refresh is pending.
   */
  public final void syncEvents() {
    if (disposed || firstRowsLogged || refreshPending || allEvents.isEmpty()) return;
    events = new ArrayList<>(allEvents); cachedRows = null; applyFilters();
  }
  /**
   * Builds the channel menu for an event: matched channels grouped by competition, with the
   * preferred channel first, followed by follow, search, record and reset actions.
   */
  public final void showChannelMenu(EpgProgram program, List<ChannelPosition> allMatches) {
    String key = "watch:" + program.getKey();
    String watchedId = prefs.getString(key, "");
    String leagueId = prefs.getString(EventUtils.competitionKey(program), "");
    ArrayList<ChannelPosition> channels = new ArrayList<>(allMatches);
    boolean hasWatchedContent = !watchedId.isEmpty();
    // Keep the previously watched channel on offer even if it was not matched.
    if (hasWatchedContent) {
      // The previously watched channel is added with position 101 only when it is not selected or
      // hidden and not among the matches.
      for (MediaItem watchedContent : playlistChannels)
        if (watchedContent.id.equals(watchedId) && !watchedContent.selected && !watchedContent.hidden
            && channels.stream().noneMatch(new ChannelIdPredicate(0, watchedContent))) {
          channels.add(new ChannelPosition(101, watchedContent));
          break;
        }
    }
    // The event's own choice wins only if that channel is actually offered; otherwise the
    // competition-level choice is preferred.
    hasWatchedContent = channels.stream().anyMatch(new ChannelFilterPredicate(watchedId, 1));
    String preferredId = hasWatchedContent ? watchedId : leagueId;
    ArrayList<ChannelPosition> sources = new ArrayList<>();
    HashSet<String> urls = new HashSet<>();
    // Skips selected or hidden channels and keeps one entry per channel id, first occurrence
    // winning.
    for (ChannelPosition source : channels) {
      MediaItem channel = source.channel;
      if (!channel.selected && !channel.hidden && urls.add(channel.id)) sources.add(source);
    }
    // Sorts with preferredId ranked first, then the other keys break ties.
    sources.sort(Comparator.comparingInt(new ChannelIndexFunction(1, preferredId))
        .thenComparingInt(new SortKeyFunction(6))
        .thenComparingInt(new SortKeyFunction(7))
        .thenComparing(new SportsMapperFunction(20))
        .thenComparing(new SportsMapperFunction(21)));
    ArrayList<ActionItem> choices = new ArrayList<>();
    SettingsDialog[] optionsRef = new SettingsDialog[1];
    Map<String, List<MediaItem>> groups = EventUtils.groupByCompetition(sources);
    for (Map.Entry<String, List<MediaItem>> group : groups.entrySet()) {
      ArrayList<MediaItem> competitionSources = new ArrayList<>(group.getValue());
      MediaItem first = competitionSources.get(0);
      String providerId = group.getKey();
      // Labels read title, resolution when it is not "Other formats", then a count such as "3
      // channels" or "1 channel".
      choices.add(new ActionItem(first.title + (EventUtils.resolutionLabel(first).equals("Other formats") ? "" : " · " + EventUtils.resolutionLabel(first)) + " · " + competitionSources.size() + " channel" + (competitionSources.size() == 1 ? "" : "s"),
          new SelectionTask(this, providerId, optionsRef, program, competitionSources, sources)));
    }
    // The combined list is offered only when more than one channel matched.
    if (sources.size() > 1) choices.add(new ActionItem("All matched channels",
        new ChannelActionTask(this, optionsRef, sources, program, 0)));
    if (!sources.isEmpty()) choices.add(new ActionItem("Search matching channels",
        new ChannelActionTask(this, optionsRef, sources, program, 1)));
    choices.add(new ActionItem("Follow teams / competition", new ChannelActionTask(this, optionsRef, program, sources, 2)));
    choices.add(new ActionItem(sources.isEmpty() ? "Find a channel in my playlists"
        : "Choose another channel", new ChannelActionTask(this, optionsRef, program, sources, 3)));
    // Broadcaster listings are checked only for fixtures whose goals field is empty.
    if (program.fixture && program.goals.isEmpty())
      choices.add(new ActionItem("Check broadcaster listings", new TaskRunnable2(this, optionsRef, program, 27)));
    if (!sources.isEmpty()) choices.add(new ActionItem(program.fixture
        ? "Record / schedule · estimated duration" : "Record / schedule this event",
        new ChannelActionTask(this, optionsRef, sources, program, 4)));
    // Reset appears only when an event or competition preference is stored.
    if (!watchedId.isEmpty() || !leagueId.isEmpty())
      choices.add(new ActionItem("Reset preferred channel", new TaskRunnable(this, program, optionsRef, allMatches, 9)));
    LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
    // The single section's title tells whether any channel matched, and openSection opens it
    // below.
    sections.put(sources.isEmpty() ? "No confident channel match" : "Suggested channels", choices);
    optionsRef[0] = new SettingsDialog(getContext(), program.channelId, sections);
    optionsRef[0].openSection(sections.keySet().iterator().next());
    // Focus returns to the group last focused, found by its key among the grouped sources; -1
    // leaves the default focus.
    int focused = new ArrayList<>(EventUtils.groupByCompetition(sources).keySet()).indexOf(focusedChannelKey);
    if (focused >= 0) { SettingsDialog d = optionsRef[0]; d.rowContainer.post(new androidx.activity.k_2(d, focused, 8)); }
    installBackHandler(optionsRef[0]);
  }
}
