/*
 * Hosts the movie or show library browser for a TV remote, switching between the two through the
 * "shows" intent flag. onCreate builds a browse screen with a preview header, a hidden search
 * field and a horizontal title row, then starts loadCatalogue on the IO executor. buildCatalogue
 * merges per-playlist catalogues into one list and refreshFilter hands a snapshot of the current
 * filters to the FILTER executor. Selecting a title leads to openDetail, which swaps the browse
 * layout for a detail page, and playback goes through startPlayback. D-pad handling in
 * dispatchKeyEvent opens and closes a two-panel sidebar, and detailSeq and requestGeneration stamp
 * background work with the page or filter state that started it.
 */
package tv.clear.player;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All fields are touched on the main thread except requestGeneration, which is volatile because
 * refreshFilter hands its value to the FILTER executor.
 */
public final class VodLibraryActivity extends androidx.activity.ComponentActivity {
    // Matches a name ending in a year in parentheses, e.g. "Name (2020)".
    public static final Pattern YEAR_SUFFIX = Pattern.compile("^(.+?)\\s*\\(((?:19|20)[0-9]{2})\\)$");
    /**
     * launchingPlayback stops a second launch while one is pending; sidebarExpanded tracks whether
     * the nav rail is at its wide width.
     */
    public boolean showMode, autoRefresh = true, watchlistOnly, sortAlphabetically, loading, catalogueFailed, pendingRefresh, pendingLoadFlag, pendingSyncFlag, launchingPlayback, sidebarExpanded;
    public long openedAt;
    /**
     * categoryFilter, browseTitleKey and browseRowKey start from saved preferences in onCreate;
     * browseTitleKey uses the playbackKey form "playlistId:titleId" that focusTitle compares
     * against.
     */
    public String categoryFilter = "", browseTitleKey = "", browseRowKey = "", backdropUrl = "", playbackKeyCache;
    public BitmapCache artworkCache, posterCache;
    public ArtBackdropView backdropView;
    public FrameLayout rootLayout;
    public LinearLayout contentLayout, browseLayout, detailLayout, sidebarList, categoryLayout, continueSection, continueRow, scrollContent;
    public ScrollView sidebarScroll;
    /**
     * focusAnchor is a 1x1 focusable view that takes focus when no title exists; returnFocus and
     * detailFocusReturn hold the view to refocus when the sidebar or detail page closes.
     */
    public View focusAnchor, selectedCategoryButton, returnFocus, detailFocusReturn;
    public EditText searchField;
    public TextView emptyMessage, detailTitleView, detailCategoryView, detailPlotView, rowsHeading;
    public RecyclerView titleList, episodeList;
    public Button resumeButton, playFromStartButton, nextEpisodeButton;
    public volatile int requestGeneration;
    /**
     * detailSeq is bumped on every openDetail and closeDetail, so a value captured by a task
     * equals it only while the same detail page is still open.
     */
    public int detailSeq, sourceIndex, lastFocusIndex;
    public XtreamVod.Catalogue catalogue;
    public XtreamVod.Title detailTitle;
    public ChannelKey nextEpisode, resumeEpisode;
    /**
     * IO, LOOKUP, FILTER and PLAYBACK are single-threaded, so their tasks run one at a time in
     * submit order; posters and backdrops each get three threads to load in parallel.
     */
    public final ExecutorService IO = Executors.newSingleThreadExecutor(), POSTERS = Executors.newFixedThreadPool(3), BACKDROPS = Executors.newFixedThreadPool(3), LOOKUP = Executors.newSingleThreadExecutor(), FILTER = Executors.newSingleThreadExecutor(), PLAYBACK = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These tasks are kept as fields because Handler.removeCallbacks only cancels the exact
     * instance that was posted, which showPreview, openDetail and onPause rely on.
     */
    public final VodLibraryTask refreshRunnable = new VodLibraryTask(this, 7), detailArtworkRunnable = new VodLibraryTask(this, 10), pauseRunnable = new VodLibraryTask(this, 8);
    public final ArrayList POSTER_QUEUE = new ArrayList<>();
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Keyed by playlistId in insertion order; buildCatalogue reads it by the order it is given,
     * not by this map's order.
     */
    public final LinkedHashMap<String, CatalogueCacheKey> sources = new LinkedHashMap<>();
    /**
     * Keyed by object identity because buildCatalogue makes a fresh copy of each title, so the
     * same id from two playlists stays two entries, each pointing to its own source.
     */
    public final IdentityHashMap<XtreamVod.Title, CatalogueCacheKey> titleSources = new IdentityHashMap<>();
    /**
     * Maps a catalogKey to every title that shares it; openDetail shows a Source button and
     * startPlayback collects alternatives from the same list.
     */
    public Map<String, List<XtreamVod.Title>> titlesByKey = Collections.emptyMap();
    public List<XtreamVod.Title> visibleTitles = Collections.emptyList();
    public Map<String, Long> resumePositions = Collections.emptyMap();
    public List<ChannelKey> episodes = Collections.emptyList();
    public final HashMap<Integer, Button> episodeButtons = new HashMap<>();
    // The section rows (label and list), created once by VodCatalogueRefresh in sectionNames order.
    public final ArrayList<ViewPair> rowHolders = new ArrayList<>();
    public final collection.LruIndexMap recentEntries = new collection.LruIndexMap(12, 0.75F, true, 2);
    public final TitleAdapter gridAdapter = new TitleAdapter(this, null);

    /**
     * Builds the detail page in place of the browse layout: a header row with the mode label and a
     * Back button, a text block 60% of the screen wide, then a button row. Pending refresh and
     * artwork callbacks are removed first so they cannot change the backdrop after the page opens.
     */
    public final void openDetail(XtreamVod.Title t, int p) { long s = SystemClock.elapsedRealtime(); lastFocusIndex = p; detailTitle = t; String tab = showMode ? "Shows" : "Movies"; mainHandler.removeCallbacks(refreshRunnable); mainHandler.removeCallbacks(detailArtworkRunnable); if (tab.equals("Continue watching")) backdropView.setArtUrl("");
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(searchField.getWindowToken(), 0); browseLayout.setVisibility(8); detailLayout = AppUtils.createVerticalLayout(this); contentLayout.addView(detailLayout, new LinearLayout.LayoutParams(-1, -1));
        // Back gets focus here, but for movies the Play button takes it over further down.
        LinearLayout back = new LinearLayout(this); back.setGravity(16); detailLayout.addView(back); TextView hero = AppUtils.createLabel(this, tab, 23, -1); hero.setMaxLines(2); back.addView(hero, new LinearLayout.LayoutParams(0, -2, 1)); Button b = addButton(back, "Back", new VodLibraryTask(this, 6)); b.setTag("detail-back"); b.requestFocus();
        // The sequence number is captured before loading starts, so VodLoadTask2 gets the value
        // for this page. The backdrop is cleared and then set, falling back to the poster when the
        // title has no backdrop.
        final LinearLayout c = detailLayout; final int sq = ++detailSeq; mainHandler.removeCallbacks(detailArtworkRunnable); backdropView.setArtUrl(""); backdropView.setArtUrl(t.backdrop().isEmpty() ? t.poster() : t.backdrop());
        LinearLayout text = AppUtils.createVerticalLayout(this); text.setGravity(16); int iw = (int) (getResources().getDisplayMetrics().widthPixels * 0.60f); c.addView(text, new LinearLayout.LayoutParams(iw, 0, 1));
        TextView summaryTitle = AppUtils.createLabel(this, stripYearSuffix(t.name()), 35, -1); summaryTitle.setTypeface(Typeface.DEFAULT_BOLD); summaryTitle.setMaxLines(2); summaryTitle.setEllipsize(TextUtils.TruncateAt.END); text.addView(summaryTitle);
        // Category names come from the catalogue's category map; a title whose key is not found
        // shows an empty line.
        TextView cat = AppUtils.createLabel(this, catalogue.categories().getOrDefault(t.category(), ""), 14, -7746401); text.addView(cat);
        TextView sum = AppUtils.createLabel(this, t.plot(), 15, -1); sum.setMaxLines(4); sum.setEllipsize(TextUtils.TruncateAt.END); text.addView(sum);
        // ins is a one-element holder passed to both Play actions and VodLoadTask2, so both
        // share the same details slot.
        LinearLayout buttons = new LinearLayout(this); c.addView(buttons); Quad[] ins = new Quad[1];
        // Movies only: playbackKeyCache holds the request id that updateResumeButton looks up in
        // resumePositions, which is why it is set before that call.
        if (!showMode) { playbackKeyCache = movieRequest(t, null).id; resumeButton = addButton(buttons, "Play", new TitleAction(this, t, ins, 0)); playFromStartButton = addButton(buttons, "Play from start", new TitleAction(this, t, ins, 1)); updateResumeButton(); resumeButton.requestFocus(); }
        // The watchlist label depends on whether the title's source lists its id. The Source
        // button appears only when at least two titles share this catalogKey, e.g. the same
        // external id offered by two playlists.
        CatalogueCacheKey source = titleSources.get(t); Button wl = addButton(buttons, titleSources.get(t).ids.contains(t.id()) ? "Remove from Watchlist" : "Add to Watchlist", new ClassTouchRunnable(2)); wl.setOnClickListener(new ClickAction(this, source, t, wl, 0)); List<XtreamVod.Title> versions = titlesByKey.getOrDefault(catalogKey(t), Collections.emptyList()); if (versions.size() > 1) addButton(buttons, "Source", new PlaybackSourceChooser(this, versions, t, sourceIndex, p));
        // The load key combines sourceIndex, playlist id and title id, e.g. "0:p1:42", and the
        // task also gets the views it fills and the start time for logTiming.
        String key = sourceIndex + ":" + source.playlist.playlistId + ":" + t.id(); PLAYBACK.execute(new VodLoadTask2(this, key, source.client, t, sq, ins, sum, cat, c, buttons, s));
    }
    /**
     * Logs elapsed time since startedAt with the mode as prefix, e.g. "movies detail_ms=240" for
     * stage "detail".
     */
    public final void logTiming(String stage, long startedAt) { Log.i("ViewGoVodPerf", (showMode ? "shows " : "movies ") + stage + "_ms=" + (SystemClock.elapsedRealtime() - startedAt)); }
    public final void startPlayback(MediaItem2 request, boolean fromStart) {
        // Page state is read on the main thread before handing off, so the IO task gets the
        // sequence, title and episode that were current when the user pressed Play.
        if (launchingPlayback) return; launchingPlayback = true; int sq = detailSeq; XtreamVod.Title title = detailTitle; ChannelKey episode = resumeEpisode;
        // Other sources of the same title, excluding the one being played.
        IdentityHashMap<XtreamVod.Title, CatalogueCacheKey> alternatives = new IdentityHashMap<>();
        // Titles without a source are skipped, and so are titles from the request's own playlist,
        // so only other playlists count as alternatives.
        if (title != null) for (XtreamVod.Title version : titlesByKey.getOrDefault(catalogKey(title), Collections.emptyList())) { CatalogueCacheKey source = titleSources.get(version); if (source != null && !source.playlist.playlistId.equals(request.provider)) alternatives.put(version, source); }
        IO.execute(new VodLoadTask(this, fromStart, request, alternatives, episode, sq));
    }
    // Key shared by one title across sources: the external id, else year and name.
    public static String catalogKey(XtreamVod.Title t) { if (t.externalId() != null && !t.externalId().isEmpty()) return t.externalId(); String name = t.name().trim().toLowerCase(Locale.ROOT), year = t.year(); Matcher m = YEAR_SUFFIX.matcher(name); if (m.matches()) { name = m.group(1).trim(); if (year == null || year.isEmpty()) year = m.group(2); } return year == null || year.isEmpty() ? "" : "name:" + year + ":" + name; }
    // Drops a repeated year, e.g. "Name (2020) (2020)" becomes "Name (2020)".
    public static String stripYearSuffix(String value) { String result = value; Matcher m = YEAR_SUFFIX.matcher(value.trim()); if (m.matches()) { Matcher inner = YEAR_SUFFIX.matcher(m.group(1)); if (inner.matches() && inner.group(2).equals(m.group(2))) result = m.group(1); } return result; }
    /**
     * Only id, name and description (the artwork URL) are filled; the other text fields are empty
     * and the number is 0.
     */
    public static MediaItem toTitleItem(XtreamVod.Title title, String artUrl) { MediaItem entry = new MediaItem(title.id(), title.name(), "", "", "", "", "", 0); entry.description = artUrl; return entry; }

    /**
     * Fills the preview header for the focused title. Artwork waits 160 ms and every call cancels
     * the pending load, so moving quickly along the row loads only the last title's art.
     */
    public final void showPreview(XtreamVod.Title title) {
        detailTitleView.setText(stripYearSuffix(title.name())); detailCategoryView.setText(catalogue.categories().getOrDefault(title.category(), "")); detailPlotView.setText(title.plot());
        mainHandler.removeCallbacks(detailArtworkRunnable); backdropUrl = title.backdrop().isEmpty() ? title.poster() : title.backdrop(); mainHandler.postDelayed(detailArtworkRunnable, 160);
    }

    /**
     * Builds one row tile: compact tiles are 116 dp wide and get an artwork-ready callback, full
     * tiles are 220 dp and fill their artwork. A badge hidden with GONE sits in the bottom-start
     * corner of the image, and the title strip below is a fixed 35 dp high.
     */
    public static LayoutHolder createTitleTile(VodLibraryActivity activity, boolean compact) {
        LinearLayout item = AppUtils.createVerticalLayout(activity); item.setFocusable(true); item.setClickable(true); item.setPadding(AppUtils.dpToPx(activity, 3), AppUtils.dpToPx(activity, 3), AppUtils.dpToPx(activity, 3), AppUtils.dpToPx(activity, 3)); item.setBackground(activity.focusBackground()); ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(AppUtils.dpToPx(activity, compact ? 116 : 220), -1); params.setMargins(AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 4)); item.setLayoutParams(params);
        ArtworkView2 image = new ArtworkView2(activity, activity.artworkCache, true); if (!compact) { image.setFillArtwork(true); } else { image.setArtworkReady(new VodLibraryTask(activity, 4)); } image.setBackground(AppUtils.createRoundedBackground(-15129300, 9, activity)); image.setClipToOutline(true); FrameLayout imageBox = new FrameLayout(activity); imageBox.addView(image, new FrameLayout.LayoutParams(-1, -1)); item.addView(imageBox, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView badge = AppUtils.createLabel(activity, "", 11, -1); badge.setPadding(AppUtils.dpToPx(activity, 5), AppUtils.dpToPx(activity, 2), AppUtils.dpToPx(activity, 5), AppUtils.dpToPx(activity, 2)); badge.setBackground(AppUtils.createRoundedBackground(-434559700, 5, activity)); badge.setVisibility(8); FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, 8388691); badgeParams.leftMargin = AppUtils.dpToPx(activity, 5); badgeParams.bottomMargin = AppUtils.dpToPx(activity, 5); imageBox.addView(badge, badgeParams);
        TextView title = AppUtils.createLabel(activity, "", 13, -1); title.setGravity(16); title.setPadding(AppUtils.dpToPx(activity, 4), 0, AppUtils.dpToPx(activity, 4), 0); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setMaxLines(2); item.addView(title, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 35)));
        return new LayoutHolder(item, image, title, badge);
    }

    /**
     * Keeps movie and show positions apart in one preferences file, e.g. "movies:category" and
     * "shows:category".
     */
    public final String prefKeyPrefix() { return showMode ? "shows:" : "movies:"; }
    /**
     * StateListDrawable uses the first state that matches, so focused is checked before selected
     * and the empty state set comes last as the default. Each call makes a new drawable so views
     * do not share one.
     */
    public final StateListDrawable focusBackground() { GradientDrawable fd = AppUtils.createRoundedBackground(-14073799, 10, this); fd.setStroke(AppUtils.dpToPx(this, 2), -7746401); StateListDrawable dr = new StateListDrawable(); dr.addState(new int[]{android.R.attr.state_focused}, fd); dr.addState(new int[]{android.R.attr.state_selected}, AppUtils.createRoundedBackground(-14073799, 10, this)); dr.addState(new int[]{}, AppUtils.createRoundedBackground(-15721178, 10, this)); return dr; }
    /**
     * Saves the focused view so closeSidebar can return to it. Builds the category panel first,
     * because rebuildCategories at the end needs both categoryLayout and sidebarList in place.
     */
    public final void buildSidebar() { returnFocus = getCurrentFocus(); sidebarScroll = new ScrollView(this); sidebarScroll.setFillViewport(true); sidebarScroll.setBackgroundColor(-15129300); LinearLayout cats = AppUtils.createVerticalLayout(this); cats.setPadding(AppUtils.dpToPx(this, 18), AppUtils.dpToPx(this, 22), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 20)); cats.addView(AppUtils.createLabel(this, "Categories", 20, -1)); categoryLayout = AppUtils.createVerticalLayout(this); cats.addView(categoryLayout); sidebarScroll.addView(cats);
        sidebarList = AppUtils.createVerticalLayout(this); sidebarList.setGravity(17); sidebarList.setPadding(AppUtils.dpToPx(this, 6), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 6), AppUtils.dpToPx(this, 8)); sidebarList.setBackgroundColor(-15721178); sidebarList.addView(new LogoView(this), new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this, 40)));
        // Child 0 of the rail is the logo, so the buttons sit at 1 to 7 in this order;
        // dispatchKeyEvent and setSidebarExpanded depend on it. Only the current mode's button is
        // marked selected.
        for (String label : List.of("Search", "TV", "Movies", "Shows", "Recordings", "Sports Guide", "Settings")) { NavButton nav = new NavButton(this, label); nav.setBackground(NavButton.createBackground(this)); nav.setSelected(label.equals(showMode ? "Shows" : "Movies")); nav.setOnClickListener(new ActionClickListener(this, label, 10)); sidebarList.addView(nav, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this, 38))); }
        // The rail is 56 dp wide at the start edge and the category panel is placed just past it.
        // FOCUS_BLOCK_DESCENDANTS on the browse layout stops D-pad focus from moving into the row
        // behind the sidebar.
        rootLayout.addView(sidebarList, new FrameLayout.LayoutParams(AppUtils.dpToPx(this, 56), -1, 8388611)); FrameLayout.LayoutParams sidebarParams = new FrameLayout.LayoutParams(AppUtils.dpToPx(this, 224), -1, 8388611); sidebarParams.leftMargin = AppUtils.dpToPx(this, 56); rootLayout.addView(sidebarScroll, sidebarParams); browseLayout.setDescendantFocusability(393216); rebuildCategories(); }

    @Override public final void onCreate(Bundle state) {
        // Restores the saved category, title and row keys for this mode before building views. The
        // backdrop is added to the root first so the content layout draws on top of it, and a 1x1
        // focus anchor is the first child of the browse layout.
        super.onCreate(state);openedAt=SystemClock.elapsedRealtime();showMode=getIntent().getBooleanExtra("shows",false);SharedPreferences ui=getSharedPreferences("vod-browse-position",0);categoryFilter=ui.getString(prefKeyPrefix().concat("category"),"");browseTitleKey=ui.getString(prefKeyPrefix().concat("title"),"");browseRowKey=ui.getString(prefKeyPrefix().concat("row"),"");getWindow().getDecorView().setSystemUiVisibility(5894);artworkCache=new BitmapCache(this,192,true);posterCache=new BitmapCache(this,1280,false);rootLayout=new FrameLayout(this);rootLayout.setBackgroundColor(-16051687);backdropView=new ArtBackdropView(this);rootLayout.addView(backdropView,new FrameLayout.LayoutParams(-1,-1));contentLayout=AppUtils.createVerticalLayout(this);contentLayout.setPadding(AppUtils.dpToPx(this,34),AppUtils.dpToPx(this,20),AppUtils.dpToPx(this,34),AppUtils.dpToPx(this,18));rootLayout.addView(contentLayout,new FrameLayout.LayoutParams(-1,-1));setContentView(rootLayout);browseLayout=AppUtils.createVerticalLayout(this);contentLayout.addView(browseLayout,new LinearLayout.LayoutParams(-1,-1));focusAnchor=new View(this);focusAnchor.setFocusable(true);focusAnchor.setContentDescription(showMode?"Shows":"Movies");browseLayout.addView(focusAnchor,new LinearLayout.LayoutParams(1,1));
        // The search field starts GONE; it gets a text watcher and an editor action listener.
        searchField=new EditText(this);searchField.setSingleLine(true);searchField.setTextSize(14);searchField.setTextColor(-1);searchField.setHintTextColor(-4865077);searchField.setHint(showMode?"Search shows":"Search movies");searchField.setInputType(1);searchField.setImeOptions(3);searchField.setBackground(focusBackground());searchField.setPadding(AppUtils.dpToPx(this,12),0,AppUtils.dpToPx(this,12),0);LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(-1,AppUtils.dpToPx(this,40));searchParams.leftMargin=AppUtils.dpToPx(this,8);browseLayout.addView(searchField,searchParams);searchField.setVisibility(8);searchField.addTextChangedListener(new DelegatingTextWatcher(2,this));searchField.setOnEditorActionListener(new EditorActionListener(1,this));emptyMessage=AppUtils.createLabel(this,"",13,-4865077);browseLayout.addView(emptyMessage);
        // The preview header is 58% of the screen wide and 166 dp tall, and starts with the
        // "Browse" text until showPreview fills it.
        LinearLayout detail=AppUtils.createVerticalLayout(this);detail.setGravity(16);int videoWidth=(int)(getResources().getDisplayMetrics().widthPixels*0.58f);browseLayout.addView(detail,new LinearLayout.LayoutParams(videoWidth,AppUtils.dpToPx(this,166)));detailCategoryView=AppUtils.createLabel(this,"",11,-7746401);detailCategoryView.setMaxLines(1);detailCategoryView.setEllipsize(TextUtils.TruncateAt.END);detailTitleView=AppUtils.createLabel(this,showMode?"Browse shows":"Browse movies",35,-1);detailTitleView.setTypeface(Typeface.DEFAULT_BOLD);detailTitleView.setMaxLines(2);detailTitleView.setEllipsize(TextUtils.TruncateAt.END);detail.addView(detailTitleView);detail.addView(detailCategoryView);detailPlotView=AppUtils.createLabel(this,"",12,-4865077);detailPlotView.setMaxLines(2);detailPlotView.setEllipsize(TextUtils.TruncateAt.END);detail.addView(detailPlotView);
        ScrollView rowScroll=new ScrollView(this);rowScroll.setVerticalScrollBarEnabled(false);rowScroll.setFillViewport(false);scrollContent=AppUtils.createVerticalLayout(this);rowScroll.addView(scrollContent);browseLayout.addView(rowScroll,new LinearLayout.LayoutParams(-1,0,1));
        // The continue-watching section starts GONE with an empty horizontal row.
        continueSection=AppUtils.createVerticalLayout(this);scrollContent.addView(continueSection, new LinearLayout.LayoutParams(-1, -2));continueSection.addView(AppUtils.createLabel(this,"Continue Watching",19,-1));HorizontalScrollView continueScroll=new HorizontalScrollView(this);continueScroll.setHorizontalScrollBarEnabled(false);continueSection.addView(continueScroll, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this,137)));continueScroll.addView(continueRow=new LinearLayout(this));continueSection.setVisibility(8);
        // A single horizontal RecyclerView without item animations holds the title tiles, in a
        // fixed 204 dp high strip.
        rowsHeading=AppUtils.createLabel(this,showMode?"Browse shows":"Browse movies",19,-1);rowsHeading.setPadding(0,AppUtils.dpToPx(this,6),0,AppUtils.dpToPx(this,5));scrollContent.addView(rowsHeading);titleList=new RecyclerView(this, null);titleList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));titleList.setHasFixedSize(true);titleList.setRecycledViewPool(recycledViewPool);titleList.setItemAnimator(null);titleList.setAdapter(gridAdapter);scrollContent.addView(titleList,new LinearLayout.LayoutParams(-1,AppUtils.dpToPx(this,204)));
        // Focus goes to the anchor first so no other view takes initial focus, and loading starts
        // only after the whole tree exists.
        focusAnchor.requestFocus();getOnBackPressedDispatcher().addCallback(this, new CallbackRegistry(13, this)); loadCatalogue(false); }

    /**
     * If a refresh is pending, the delayed pauseRunnable is cancelled and run at once, so its work
     * is done before the activity pauses.
     */
    @Override public final void onPause() { if (pendingRefresh) {mainHandler.removeCallbacks(pauseRunnable); pauseRunnable.run();} super.onPause(); }
    @Override public final void onResume() {
        // A task is posted 350 ms after resume; when a detail page is open the same kind of task
        // is posted again at 1600 ms.
        super.onResume(); mainHandler.postDelayed(new VodLibraryTask(this, 0), 350); if (detailLayout != null) {
            // With a resume episode, its season button (keyed by rank) is clicked unless already
            // selected, then its index in the episode adapter is passed to scrollToPosition and a
            // follow-up is posted; an index of -1 skips this.
            mainHandler.postDelayed(new VodLibraryTask(this, 0), 1600); if (resumeEpisode != null && episodeList != null) { Button b = episodeButtons.get(resumeEpisode.rank); if (b != null && !b.isSelected()) b.performClick(); RecyclerView list = episodeList; RecyclerView.Adapter a = list.getAdapter(); if (a instanceof VodAdapter) { int i = ((VodAdapter) a).items.indexOf(resumeEpisode); if (i >= 0) { list.scrollToPosition(i); list.post(new androidx.activity.l_2(this, list, i, 10)); } } }
            // For each RecyclerView that is a direct child of the detail page with a VodAdapter,
            // every attached child with a valid adapter position is passed to the adapter's
            // notifyItemChanged method.
            for (int k = 0; k < detailLayout.getChildCount(); k++) { View v = detailLayout.getChildAt(k); if (v instanceof RecyclerView) { RecyclerView rv = (RecyclerView) v; RecyclerView.Adapter a = rv.getAdapter(); if (a instanceof VodAdapter) { for (int ci = 0; ci < rv.getChildCount(); ci++) { int pos = rv.getChildAdapterPosition(rv.getChildAt(ci)); if (pos >= 0) ((VodAdapter) a).notifyItemChanged(pos); } } } }
        }
    }
    /**
     * Pending handler work is dropped and most executors are stopped with shutdownNow, which also
     * interrupts running tasks; LOOKUP uses shutdown, so tasks already queued there still run.
     */
    @Override public final void onDestroy() { mainHandler.removeCallbacksAndMessages(null); IO.shutdownNow(); FILTER.shutdownNow(); PLAYBACK.shutdownNow(); POSTERS.shutdownNow(); BACKDROPS.shutdownNow(); LOOKUP.shutdown(); if (artworkCache != null) artworkCache.close(); if (posterCache != null) posterCache.close(); super.onDestroy(); }
    /**
     * No-op when the state is unchanged. The rail goes from 56 dp to 140 dp and the category
     * panel's left margin follows, so the panels never overlap. Child 0 is cast to LogoView and
     * the rest to NavButton, per the order buildSidebar uses.
     */
    public final void setSidebarExpanded(boolean e) { if (sidebarExpanded == e) return; sidebarExpanded = e; int w = AppUtils.dpToPx(this, e ? 140 : 56); ViewGroup.LayoutParams lp = sidebarList.getLayoutParams(); lp.width = w; sidebarList.setLayoutParams(lp); ((LogoView) sidebarList.getChildAt(0)).setExpanded(e); for (int i = 1; i < sidebarList.getChildCount(); i++) ((NavButton) sidebarList.getChildAt(i)).setExpanded(e); FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) sidebarScroll.getLayoutParams(); flp.leftMargin = w; sidebarScroll.setLayoutParams(flp); }
    /**
     * Text priority is loading, then failure, then empty; e.g. loading with titles present shows
     * "Loading more titles…". The label is shown whenever loading, failed or empty.
     */
    public final void updateEmptyMessage(boolean empty) { if (loading) emptyMessage.setText(empty ? "Loading catalogue…" : "Loading more titles…"); else if (catalogueFailed) emptyMessage.setText("Some titles couldn't load. Select Refresh catalogue in Categories to retry."); else emptyMessage.setText(watchlistOnly ? "Your Watchlist has no titles in this view." : "No titles match this view."); emptyMessage.setVisibility(loading || catalogueFailed || empty ? 0 : 8); }
    /**
     * "All categories" with key "" always comes first, so focusTag always matches some button and
     * selectedCategoryButton is set before the final requestFocus. Focus moves only if the nav
     * rail did not hold it.
     */
    public final void rebuildCategories() { boolean hadFocus = sidebarList.hasFocus(); String tag = selectedCategoryButton == null ? categoryFilter : (String) selectedCategoryButton.getTag(); categoryLayout.removeAllViews(); LinkedHashMap<String, String> items = new LinkedHashMap<>(); items.put("", "All categories"); if (catalogue != null) items.putAll(catalogue.categories()); String focusTag = items.containsKey(tag) ? tag : items.containsKey(categoryFilter) ? categoryFilter : ""; for (Map.Entry<String, String> entry : items.entrySet()) { Button b = addButton(categoryLayout, entry.getValue(), new ActionRunnable3(this, entry, 2)); b.setTag(entry.getKey()); b.setSelected(categoryFilter.equals(entry.getKey())); b.getLayoutParams().width = -1; b.setGravity(8388627); b.setOnFocusChangeListener(new FocusHandler2(2, this)); if (focusTag.equals(entry.getKey())) selectedCategoryButton = b; } if (catalogue != null) addButton(categoryLayout, watchlistOnly ? "Show all" : "Watchlist", new VodLibraryTask(this, 11)).getLayoutParams().width = -1; addButton(categoryLayout, showMode ? "Search shows" : "Search movies", new VodLibraryTask(this, 1)).getLayoutParams().width = -1; addButton(categoryLayout, "Refresh catalogue", new VodLibraryTask(this, 2)).getLayoutParams().width = -1; if (catalogue != null) addButton(categoryLayout, sortAlphabetically ? "Use provider order" : "Sort A–Z", new VodLibraryTask(this, 3)).getLayoutParams().width = -1; if (!hadFocus) selectedCategoryButton.requestFocus(); }
    /**
     * A saved position above 0 turns Play into "Resume · duration" and shows Play from start;
     * otherwise the second button is GONE.
     */
    public final void updateResumeButton() { if (resumeButton == null || playFromStartButton == null) return; long p = resumePositions.getOrDefault(playbackKeyCache, 0L); resumeButton.setText(p > 0 ? "Resume · " + AppUtils.formatDuration(p) : "Play"); playFromStartButton.setVisibility(p > 0 ? 0 : 8); }
    /**
     * Picks the first episode after current that is not marked watched in "vod-watched", keyed by
     * its request id. If current is not in the list, indexOf gives -1 and the scan starts at 0;
     * e.g. current at index 2 with index 3 watched yields index 4.
     */
    public final void findNextEpisode(XtreamVod.Title t, ChannelKey current) { nextEpisode = null; int start = episodes.indexOf(current); for (int i = start + 1; i < episodes.size(); i++) { ChannelKey candidate = episodes.get(i); if (!getSharedPreferences("vod-watched", 0).getBoolean(episodeRequest(t, candidate).id, false)) { nextEpisode = candidate; break; } } if (nextEpisodeButton != null) nextEpisodeButton.setVisibility(nextEpisode == null ? 8 : 0); }
    /**
     * The index is clamped to the list, e.g. 7 with five titles becomes 4. If the list has a
     * holder at that index its view gets focus; otherwise scrollToPosition is called and a retry
     * is posted.
     */
    public final void focusTitleAt(int i) { if (visibleTitles.isEmpty()) { focusAnchor.requestFocus(); return; } i = Math.max(0, Math.min(i, visibleTitles.size() - 1)); RecyclerView.ViewHolder vh = titleList.findViewHolderForAdapterPosition(i); if (vh != null) vh.itemView.requestFocus(); else { titleList.scrollToPosition(i); titleList.post(new androidx.activity.k_2(this, i, 9)); } }
    /**
     * A second call while loading is ignored. The message says loading for the first load and
     * refreshing when a catalogue already exists.
     */
    public final void loadCatalogue(boolean forceRefresh) { if (loading) return; loading = true; catalogueFailed = false; emptyMessage.setText(catalogue == null ? "Loading catalogue…" : "Refreshing catalogue…"); emptyMessage.setVisibility(0); IO.execute(new l0.VodPlaylistsLoad(this, forceRefresh, 3)); }

    /**
     * Gives "playlistId:titleId", e.g. "p1:42"; the title must be in titleSources.
     */
    public final String playbackKey(XtreamVod.Title value) { return titleSources.get(value).playlist.playlistId + ":" + value.id(); }
    /**
     * Uses the extension of the chosen details (third) when given, else the title's own
     * extension.
     */
    public final MediaItem2 movieRequest(XtreamVod.Title t, Quad src) { return PlaybackRequests.newVideoRef(titleSources.get(t).playlist, false, t.id(), src == null ? t.extension() : src.third, t.name()); }
    /**
     * The display name joins the title and episode label, e.g. "Show · Pilot".
     */
    public final MediaItem2 episodeRequest(XtreamVod.Title t, ChannelKey key) { return PlaybackRequests.newVideoRef(titleSources.get(t).playlist, true, key.key, key.url, t.name() + " · " + key.label); }
    /**
     * rank is shown as the season and total as the episode, e.g. rank 2 and total 5 give "S2 E5".
     */
    public static String episodeLabel(ChannelKey key) { return "S" + key.rank + " E" + key.total; }
    /**
     * Posts to the main looper wrapped in an ActionRunnable3, so callers on worker threads can
     * reach the UI.
     */
    public final void postRunnable(Runnable r) { mainHandler.post(new ActionRunnable3(this, r, 0)); }

    public final Button addButton(LinearLayout parent, String label, Runnable action) {
        Button button = AppUtils.createActionButton(this, label, action);
        // Buttons keep one line, ellipsized, and grow with the text up to 210 dp.
        button.setBackground(focusBackground()); button.setStateListAnimator(null); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); button.setMinWidth(0); button.setMinimumWidth(0); button.setGravity(17); button.setMaxWidth(AppUtils.dpToPx(this, 210));
        // Buttons are 42 dp tall with an 8 dp gap to the right and are added to parent before
        // being returned.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, AppUtils.dpToPx(this, 42)); buttonParams.rightMargin = AppUtils.dpToPx(this, 8); parent.addView(button, buttonParams); return button;
    }
    /**
     * Nulling sidebarScroll is what marks the sidebar as closed for dispatchKeyEvent. The browse
     * layout goes back to FOCUS_AFTER_DESCENDANTS, and focus returns to the saved view if it is
     * still shown, else to the first title.
     */
    public final void closeSidebar() { rootLayout.removeView(sidebarScroll); rootLayout.removeView(sidebarList); sidebarList = null; sidebarExpanded = false; selectedCategoryButton = null; sidebarScroll = null; categoryLayout = null; browseLayout.setDescendantFocusability(262144); if (returnFocus != null && returnFocus.isShown()) returnFocus.requestFocus(); else focusTitleAt(0); returnFocus = null; }
    /**
     * Bumping detailSeq makes stale detail tasks hold an old number. The preview is restored for
     * lastFocusIndex, clamped to the list, and focus returns to detailFocusReturn only if its tag
     * is the same title object.
     */
    public final void closeDetail() { detailSeq++; contentLayout.removeView(detailLayout); detailLayout = null; XtreamVod.Title closedTitle = detailTitle; detailTitle = null; resumeButton = null; playFromStartButton = null; playbackKeyCache = null; nextEpisodeButton = null; nextEpisode = null; episodes = Collections.emptyList(); episodeButtons.clear(); episodeList = null; resumeEpisode = null; browseLayout.setVisibility(0); if (!visibleTitles.isEmpty()) showPreview(visibleTitles.get(Math.min(lastFocusIndex, visibleTitles.size() - 1))); if (detailFocusReturn != null && detailFocusReturn.isShown() && detailFocusReturn.getTag() == closedTitle) detailFocusReturn.requestFocus(); else focusTitleAt(lastFocusIndex); detailFocusReturn = null; }
    /**
     * Returns the five row names for the current mode, with the last three differing between shows
     * and movies.
     */
    public final List<String> sectionNames() { return showMode ? List.of("Recently Added", "Most Watched", "Popular Shows", "Recently Aired", "Top Rated Shows") : List.of("Recently Added", "Most Watched", "Popular Movies", "Trending", "Top Rated Movies"); }

    @Override public final boolean dispatchKeyEvent(KeyEvent e) {
        // Only ACTION_DOWN is handled here; key-up events pass straight on.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e); int code = e.getKeyCode();
        // DPAD_RIGHT with the sidebar open: from the rail it collapses the rail and moves to the
        // selected category, from the category panel it closes the sidebar.
        if (sidebarScroll != null && code == 22) { if (sidebarList.hasFocus()) { setSidebarExpanded(false); selectedCategoryButton.requestFocus(); } else closeSidebar(); return true; }
        // DPAD_LEFT from the category panel widens the rail and focuses the current mode's button,
        // index 3 for Movies or 4 for Shows.
        if (sidebarScroll != null && code == 21 && !sidebarList.hasFocus()) { setSidebarExpanded(true); int selected = showMode ? 4 : 3; sidebarList.getChildAt(selected).requestFocus(); return true; }
        // DPAD_LEFT on the first press only, with no sidebar or detail page and a loaded
        // catalogue, opens the sidebar from the anchor, the first continue tile, or position 0 of
        // a row. The walk up stops at the first RecyclerView or at scrollContent.
        if (code == 21 && e.getRepeatCount() == 0 && sidebarScroll == null && detailLayout == null && catalogue != null) { View focused = getCurrentFocus(); if (focused != null) { if (focused == focusAnchor || focused == continueRow.getChildAt(0)) { buildSidebar(); return true; } ViewParent parent = focused.getParent(); while (parent instanceof View) { View view = (View) parent; if (view instanceof RecyclerView) { View viewAtPosition = ((RecyclerView) view).findContainingItemView(focused); if ((viewAtPosition == null ? -1 : ((RecyclerView) view).getChildAdapterPosition(viewAtPosition)) == 0) { buildSidebar(); return true; } break; } if (view == scrollContent) break; parent = view.getParent(); } } }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Looks for the title whose playbackKey equals the saved browseTitleKey; on a match it calls
     * scrollToPosition and posts a FocusRetryRunnable, then returns true. It returns false for
     * other adapters or no match.
     */
    public final boolean focusTitle(RecyclerView recycler) { RecyclerView.Adapter adapter = recycler.getAdapter(); if (adapter instanceof TitleAdapter) { List<XtreamVod.Title> titles = ((TitleAdapter) adapter).getItems(); for (int i = 0; i < titles.size(); i++) { if (browseTitleKey.equals(playbackKey(titles.get(i)))) { recycler.scrollToPosition(i); recycler.postOnAnimation(new FocusRetryRunnable(this, recycler, i, 0, 2)); return true; } } } return false; }
    /**
     * Categories merge by trimmed lowercase name, so "Action" and "action " from two playlists
     * become one entry with the first spelling kept. The saved filter is cleared only once loading
     * ends and it no longer exists.
     */
    public final void buildCatalogue(ArrayList<Playlist> sourceOrder) { LinkedHashMap<String,String> categories=new LinkedHashMap<>(); ArrayList<XtreamVod.Title> list=new ArrayList<>(); for(Playlist playlist:sourceOrder){ CatalogueCacheKey source=sources.get(playlist.playlistId); if(source==null)continue; XtreamVod.Catalogue part=source.catalogue; for(XtreamVod.Title title:part.titles()){ String category=part.categories().getOrDefault(title.category(),"").trim(); String key=category.toLowerCase(Locale.ROOT); if(!key.isEmpty())categories.putIfAbsent(key,category); XtreamVod.Title copy=new XtreamVod.Title(title.id(),title.name(),key,title.poster(),title.backdrop(),title.plot(),title.extension(),title.added(),title.rating(),title.externalId(),title.year()); titleSources.put(copy,source); list.add(copy);}} catalogue=new XtreamVod.Catalogue(categories,list); if(!loading&&!categories.containsKey(categoryFilter))categoryFilter=""; if(categoryLayout!=null)rebuildCategories(); refreshFilter(); loadSources(); }
    /**
     * Does nothing with no sources or a finishing activity; the ids are copied into an immutable
     * set before going to IO.
     */
    public final void loadSources(){ if(sources.isEmpty()||isDestroyed()||isFinishing())return; Set<String> ids = Set.copyOf(sources.keySet()); IO.execute(new TaskRunner(this, ids, 28)); }
    public final void refreshFilter() {
    // Reads every input on the main thread, including an identity set of watchlisted titles and
    // each title's playlist id, and passes them to the FILTER task. The remembered title is the
    // focused row item, or the open detail title, which takes priority. browseDefault is true only
    // with no watchlist, category or search text.
    if (catalogue == null) return; int generation = ++requestGeneration; View focused = titleList.getFocusedChild(); XtreamVod.Title remembered = null; if (focused != null) { int position = titleList.getChildAdapterPosition(focused); if (position >= 0 && position < visibleTitles.size()) remembered = visibleTitles.get(position); } if (detailTitle != null) remembered = detailTitle; CatalogueCacheKey previewProvider = remembered == null ? null : titleSources.get(remembered); XtreamVod.Catalogue source = catalogue; String selectedCategory = categoryFilter, text = searchField.getText().toString().trim().toLowerCase(Locale.ROOT); Set<XtreamVod.Title> selectedWatchlist = watchlistOnly ? Collections.newSetFromMap(new IdentityHashMap<>()) : null; if (selectedWatchlist != null) for (XtreamVod.Title candidate : source.titles()) if (titleSources.get(candidate).ids.contains(candidate.id())) selectedWatchlist.add(candidate); IdentityHashMap<XtreamVod.Title, String> providers = new IdentityHashMap<>(); for (XtreamVod.Title item : source.titles()) providers.put(item, titleSources.get(item).playlist.playlistId); boolean sorted = sortAlphabetically, browseDefault = !watchlistOnly && selectedCategory.isEmpty() && text.isEmpty(); FILTER.execute(new VodFilterTask(this, generation, source, selectedCategory, selectedWatchlist, text, providers, sorted, browseDefault, previewProvider, remembered, focused));
    }
}
