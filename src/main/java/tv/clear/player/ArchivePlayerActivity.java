/*
 * Plays an archived programme, a recording or a VOD item full screen, with a bottom control panel,
 * D-pad and media-key seeking, throttled progress saves and a fallback to alternate sources.
 * launch packs the item and its alternate routes into intent extras, and onCreate rebuilds the
 * item from them, builds the views and the player, then starts loading through the single-thread
 * worker. Archive seeks build a new catchup stream at a rounded offset kept in baseOffset, so a
 * position is always baseOffset plus the player's own position. onStop saves progress, releases
 * the player and finishes, so the screen never outlives being hidden.
 */
package tv.clear.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.media3.datasource.DefaultDataSource;

import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import app.storage.ArchiveUrls;
import common.DeferredTask;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.BundledExtractorsAdapter;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.common.MediaItem.DrmConfiguration;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import ui.PaneClickListener;
import androidx.media3.ui.PlayerView;

/**
 * Most fields are public, and every helper task and listener below is constructed with this
 * activity, so they all work on the same state.
 */
@SuppressWarnings("deprecation")
public final class ArchivePlayerActivity extends androidx.activity.ComponentActivity
{
    public static final int DEFAULT_FLAG = 0;

    /**
     * Set to null once onStop releases it, so the methods here check it for null before use.
     */
    public ExoPlayer player;
    public StreamInfoView posterView;
    public ArtworkView2 transportBar;
    public LoadingSpinnerView loadingView;
    public LinearLayout controlsLayout;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public TextView timeView;
    public TextView errorView;
    public Button retryButton;
    public SeekBar seekBar;
    public IconLabelButton playButton;
    public MediaItem2 currentItem;
    public MediaItem sourceInfo;
    public Playlist provider;
    public StreamInfo session;
    /**
     * Resume point read from the position extra, which launch sets to zero when fromStart is true.
     */
    public long startPosition;
    /**
     * Length of the programme available so far, computed once in onCreate; seekTo clamps against
     * it and saveProgress reports it.
     */
    public long durationMs;
    /**
     * Start requested by the last load, raised by showPlaybackError to the furthest position
     * reached.
     */
    public long lastPosition;
    /**
     * Offset of the loaded catchup stream from the programme start; it stays zero for non-archive
     * items.
     */
    public long baseOffset;
    /**
     * elapsedRealtime of the last save, used for the 5000 ms throttle.
     */
    public long lastSaveTime;
    /**
     * Index into the flattened alternate_routes list, where a route takes five entries starting at
     * this index.
     */
    public int alternateIndex;
    public String status = "";
    /**
     * While set, saveProgress skips saving; seekTo clears it.
     */
    public boolean pendingSeek;
    public boolean released;
    public BitmapCache archiveStore;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so loads and progress saves run one at a time in the order they are
     * submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ArchivePlayerTask hideControlsTask = new ArchivePlayerTask(this, 3);
    public final DeferredTask focusHandler = new DeferredTask(2, this);

    /**
     * Binds the player's track summary and format to posterView and does nothing when either is
     * missing; both reads follow verifyApplicationThread, so this must run on the player's
     * application thread.
     */
    public static void refreshTrackInfo(ArchivePlayerActivity activity)
    {
        ExoPlayer player = activity.player;
        if (player != null)
        {
            StreamInfoView posterView = activity.posterView;
            if (posterView != null)
            {
                Format summary = player.getVideoFormat();
                ExoPlayer current = activity.player;
                posterView.updateInfo(summary, current.getAudioFormat(), 0.0F);
            }
        }
    }

    public static void launch(Context context, MediaItem2 item, boolean fromStart, List alternates)
    {
        // Archive items go no further unless requirePro passes; onCreate repeats the check
        // with hasProAccess.
        if ("archive".equals(item.type) && !AppUtils.requirePro(context, 14))
            return;
        Intent intent = new Intent(context, ArchivePlayerActivity.class);
        intent.putExtra("id", item.id);
        intent.putExtra("kind", item.type);
        intent.putExtra("source", item.provider);
        intent.putExtra("channel", item.sourceId);
        intent.putExtra("title", item.streamUrl);
        intent.putExtra("start", item.startTime);
        intent.putExtra("end", item.endTime);
        intent.putExtra("position", fromStart ? 0L : item.watchedMs);
        // Each alternate route is flattened into five consecutive entries.
        ArrayList<String> routes = new ArrayList<>();
        for (MediaItem2 route : (List<MediaItem2>) alternates)
        {
            // Two alternates give ten strings, and the start and end times are stored as decimal
            // text.
            routes.add(route.id);
            routes.add(route.provider);
            routes.add(route.sourceId);
            routes.add(Long.toString(route.startTime));
            routes.add(Long.toString(route.endTime));
        }
        intent.putStringArrayListExtra("alternate_routes", routes);
        context.startActivity(intent);
    }

    // Absolute position within the programme: offset of the current stream plus the player's position.
    public final long getPlaybackPosition()
    {
        // Returns 0 once the player is released; negative player positions count as zero, so
        // otherwise the result is never below baseOffset.
        if (player == null) return 0;
        return baseOffset + Math.max(0, player.getCurrentPosition());
    }

    public final void startLoading(MediaItem2 entry, long seconds)
    {
        // Clears the error state, shows the spinner and hands the load to ArchiveWorker on the
        // worker thread, storing the requested start in lastPosition.
        retryButton.setVisibility(View.GONE);
        errorView.setText("");
        loadingView.setVisibility(View.VISIBLE);
        lastPosition = seconds;
        Runnable task = new ArchiveWorker(this, entry, seconds, 0);
        worker.execute(task);
    }

    public final void saveProgress(boolean force)
    {
        // Saves only when an item is set, no seek is pending and the player is ready, so positions
        // from buffering or idle states are never stored.
        if (this.currentItem != null && this.player != null && !this.pendingSeek && this.player.getPlaybackState() == 3) // Player.STATE_READY
        {
            long currentTime = SystemClock.elapsedRealtime();
            // Unless forced, saves happen at most once per 5000 ms, e.g. with the last save at
            // 100000 a call at 103000 is skipped and one at 105000 saves.
            if (force || (currentTime - this.lastSaveTime) >= 5000L)
            {
                this.lastSaveTime = currentTime;
                long position = this.getPlaybackPosition();
                long duration = this.durationMs;
                MediaItem2 item = this.currentItem;
                // Position and duration are read here on the calling thread and BackgroundTask
                // receives the values, not the player.
                Runnable saveTask = new BackgroundTask(this, item, position, duration, 0);
                worker.execute(saveTask);
            }
        }
    }

    public final void seekTo(long timeMs)
    {
        // VOD kinds accept a seek only after the player reports a positive duration; other kinds
        // accept it at once.
        if (this.currentItem != null && this.player != null
                && (!PlaybackRequests.isVodType(this.currentItem.type) || this.player.getDuration() > 0))
        {
            // The target is clamped to 0 through durationMs - 1000, e.g. with durationMs 3600000 a
            // request for 4000000 becomes 3599000 and one for -5000 becomes 0.
            long maxRewind = Math.max(0L, this.durationMs - 1000L);
            long newPosition = Math.max(0L, Math.min(timeMs, maxRewind));
            this.pendingSeek = false;

            if (this.currentItem.type.equals("archive"))
            {
                // Archive seeks need both the provider and the source info; without them the call
                // returns without showing the controls.
                if (this.provider != null && this.sourceInfo != null)
                {
                    // The rounded offset becomes the start of a new stream, e.g. newPosition
                    // 125500 gives baseOffset 120000 for Xtream and 125000 otherwise, so playback
                    // resumes at that boundary rather than at the exact request.
                    long MIN_LIVE_DVR_WINDOW = 60000L;
                    // Xtream catchup is addressed in whole minutes, other providers in whole seconds
                    if (this.provider.url.equals("xtream"))
                        baseOffset = (newPosition / MIN_LIVE_DVR_WINDOW) * MIN_LIVE_DVR_WINDOW;
                    else
                        baseOffset = (newPosition / 1000L) * 1000L;

                    String catchupUrl;
                    // Both builders receive the programme start shifted by baseOffset, its end and
                    // the current wall-clock time; on any exception the current stream keeps
                    // playing and only the message changes.
                    try
                    {
                        if (this.provider.url.equals("xtream"))
                            catchupUrl = ArchiveUrls.buildTimeshiftUrl(this.provider, this.session, this.currentItem.startTime + baseOffset, this.currentItem.endTime, System.currentTimeMillis());
                        else
                            catchupUrl = AppUtils.buildCatchupUrl(this.sourceInfo, this.currentItem.startTime + baseOffset, this.currentItem.endTime, System.currentTimeMillis());
                    }
                    catch (Exception ex)
                    {
                        this.errorView.setText("This archive is no longer available");
                        return;
                    }

                    // The new stream plays from its own zero, which is why getPlaybackPosition
                    // adds baseOffset; the user agent and referer come from sourceInfo.
                    MediaItem request = new MediaItem(currentItem.sourceId, currentItem.streamUrl, "", "", catchupUrl, sourceInfo.extra, sourceInfo.parent, 0);
                    player.setMediaSource(AppUtils.createPlayerDataSource(this, request));
                    player.prepare();
                    player.play();
                }
                else return;
            }
            else
            {
                // Recordings and VOD play on their own timeline, so no offset is added.
                this.baseOffset = 0;
                // Nothing loaded yet: set up the recording before seeking
                if (this.player.getCurrentTimeline().getWindowCount() == 0)
                {
                    // A VOD item with an empty timeline is not set up here, and the seek is
                    // dropped.
                    boolean isVod = PlaybackRequests.isVodType(this.currentItem.type);
                    if (isVod) return;

                    // In this branch imageUrl holds the recording location: a content URI, an SMB
                    // path, or otherwise a local file path.
                    if (this.currentItem.imageUrl.startsWith("content://"))
                    {
                        // An inaccessible content URI shows a message and drops the seek.
                        if (!DocumentUtils.canAccessUri(this, this.currentItem.imageUrl))
                        {
                            this.errorView.setText("Recording folder unavailable");
                            return;
                        }
                        this.player.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.parse(this.currentItem.imageUrl)));
                    }
                    else if (this.currentItem.imageUrl.startsWith("smb:"))
                    {
                        CallbackAdapter callback = new CallbackAdapter(0, this);
                        DefaultDataSource.Factory smbFactory = new DefaultDataSource.Factory(this, callback);
                        ExoPlayer pl2 = this.player;
                        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
                        ProgressiveMediaExtractor.Factory extractorsSupplier = playerId -> new BundledExtractorsAdapter(extractors);
                        Object lock = new Object();
                        DefaultLoadErrorHandlingPolicy loadPolicy = new DefaultLoadErrorHandlingPolicy();
                        // The SMB path must split into exactly three parts; parts 1 and 2 are
                        // rebuilt into a clearsmb URI that is read through smbFactory inside a
                        // ProgressiveMediaSource.
                        String[] parts = AppUtils.splitNetworkPath(this.currentItem.imageUrl);
                        if (parts.length != 3)
                            throw new IllegalArgumentException("Missing recording filename");
                        androidx.media3.common.MediaItem item = androidx.media3.common.MediaItem.fromUri(Uri.parse("clearsmb://" + parts[1] + "/" + parts[2]));
                        Objects.requireNonNull(item.localConfiguration);
                        Objects.requireNonNull(item.localConfiguration);
                        DrmConfiguration drmConfig = item.localConfiguration.drmConfiguration;
                        DrmSessionManager drmProvider;
                        // Without a DRM config the source uses DrmSessionManager.DRM_UNSUPPORTED; otherwise
                        // DefaultDrmSessionManagerProvider must return a non-null manager or requireNonNull
                        // throws.
                        if (drmConfig == null)
                        {
                            drmProvider = DrmSessionManager.DRM_UNSUPPORTED;
                        }
                        else
                        {
                            synchronized (lock)
                            {
                                DrmSessionManager sessionProvider;
                                if (!drmConfig.equals(null))
                                    sessionProvider = new DefaultDrmSessionManagerProvider().get(item);
                                else
                                    sessionProvider = null;
                                Objects.requireNonNull(sessionProvider);
                                drmProvider = sessionProvider;
                            }
                        }
                        pl2.setMediaSource(new ProgressiveMediaSource.Factory(smbFactory, extractorsSupplier, unused -> drmProvider, loadPolicy, 1048576).createMediaSource(item));
                    }
                    else
                    {
                        this.player.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.fromFile(new File(this.currentItem.imageUrl))));
                    }
                    // The newly set source is prepared before the seek below.
                    this.player.prepare();
                }

                // Seeks within the current item to the clamped position and resumes playback.
                int itemIndex = this.player.getCurrentMediaItemIndex();
                this.player.seekTo(itemIndex, newPosition);
                this.player.play();
            }
            // Every accepted seek shows the controls and restarts their hide timer.
            this.showControls();
        }
    }

    /**
     * Returns the step for the given direction from the library preferences, in milliseconds.
     */
    public final long seekStepMs(boolean forward) {
        int seconds = AppUtils.readSeekSeconds(getSharedPreferences("library", Context.MODE_PRIVATE), forward);
        // Xtream archive steps are at least 60 s because seekTo rounds Xtream offsets down to
        // whole minutes, e.g. a 10 s step from 125000 gives 135000, which rounds back to 120000.
        if (currentItem != null && currentItem.type.equals("archive") && provider != null && provider.url.equals("xtream"))
            seconds = Math.max(60, seconds);
        return seconds * 1000L;
    }

    /**
     * Each call restarts the 6000 ms delay for hideControlsTask, so repeated presses keep the
     * panel up; focus moves to the play button only when nothing in the panel already holds it.
     */
    public final void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.postDelayed(hideControlsTask, 6000);
        if (playButton != null && !controlsLayout.hasFocus()) playButton.requestFocus();
    }

    public final void showPlaybackError()
    {
        loadingView.setVisibility(View.GONE);
        // lastPosition keeps the larger of the last requested start and the current position.
        lastPosition = Math.max(lastPosition, getPlaybackPosition());
        ArrayList<String> routes = getIntent().getStringArrayListExtra("alternate_routes");
        // An alternate exists when a full five-entry route starts at alternateIndex, e.g. index 0
        // with 5 entries gives 4 < 5, while index 5 with 5 entries does not.
        boolean hasAlternate = routes != null && alternateIndex + 4 < routes.size();
        errorView.setText(hasAlternate ? "This source couldn't play the title."
                : "The provider could not play this title. Back to return.");
        showControls();
        // The retry button is shown and focused only when there is an alternate to try.
        retryButton.setVisibility(hasAlternate ? View.VISIBLE : View.GONE);
        if (hasAlternate)
            retryButton.requestFocus();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        int key = event.getKeyCode();
        // While the controls are hidden, both halves of a centre press are consumed and only the
        // release shows the controls, so the press never reaches a focused view.
        if (key == KeyEvent.KEYCODE_DPAD_CENTER && controlsLayout.getVisibility() != View.VISIBLE)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
                showControls();
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Play/pause toggles on key down whether or not the controls are visible.
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            {
                if (player != null)
                {
                    if (player.isPlaying())
                        player.pause();
                    else
                        player.play();
                }
                showControls();
                return true;
            }

            // Media rewind and fast-forward seek only when the media preference is on, with the
            // step taken from seekStepMs for the direction.
            boolean mediaKey = AppUtils.isSeekEnabled(getSharedPreferences("library", Context.MODE_PRIVATE), "media");
            if (mediaKey && (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
            {
                long offset = seekStepMs(key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                seekTo(getPlaybackPosition() + (key == KeyEvent.KEYCODE_MEDIA_REWIND ? -offset : offset));
                return true;
            }

            boolean leftRightKey = AppUtils.isSeekEnabled(getSharedPreferences("library", Context.MODE_PRIVATE), "leftright");
            boolean upDownKey = AppUtils.isSeekEnabled(getSharedPreferences("library", Context.MODE_PRIVATE), "updown");
            // Arrow keys seek only while the controls are hidden and their preference allows it;
            // right and down go forward. With the panel shown, the keys fall through to normal
            // focus navigation.
            boolean canUseArrowSeek = controlsLayout.getVisibility() != View.VISIBLE && (leftRightKey && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) || upDownKey && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN));
            if (canUseArrowSeek)
            {
                boolean forward = key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_DOWN;
                long offset = seekStepMs(forward);
                seekTo(getPlaybackPosition() + (forward ? offset : -offset));
                return true;
            }

            // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER covers the four arrows and the centre
            // key, so any navigation inside the panel delays hiding it by 6000 ms.
            if (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER)
            {
                mainHandler.removeCallbacks(hideControlsTask);
                mainHandler.postDelayed(hideControlsTask, 6000);
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Archive kinds without access close before any view or player is built.
        if ("archive".equals(getIntent().getStringExtra("kind")) && !AppUtils.hasProAccess(this, 14))
        {
            finish();
            return;
        }
        // Volume keys drive the music stream, the screen stays on, and the system bars are hidden
        // in sticky immersive mode.
        this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000000);

        PlayerView surface = (PlayerView) getLayoutInflater().inflate(tv.viewgo.player.R.layout.playback_surface, rootLayout, false);
        // The surface's own controller is turned off; controlsLayout below is used instead.
        surface.setUseController(false);
        rootLayout.addView(surface, new FrameLayout.LayoutParams(-1, -1));

        this.loadingView = new LoadingSpinnerView(this);
        FrameLayout.LayoutParams spinnerLayoutParams = new FrameLayout.LayoutParams(AppUtils.dpToPx(this, 44), AppUtils.dpToPx(this, 44), Gravity.CENTER);
        rootLayout.addView(this.loadingView, spinnerLayoutParams);
        this.errorView = AppUtils.createLabel(this, "", 14, -1);
        FrameLayout.LayoutParams errorLayoutParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        errorLayoutParams.topMargin = AppUtils.dpToPx(this, 24);
        rootLayout.addView(this.errorView, errorLayoutParams);
        this.retryButton = AppUtils.createActionButton(this, "Try another source", new ArchivePlayerTask(this, 0));
        FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(-2, AppUtils.dpToPx(this, 42), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        retryParams.topMargin = AppUtils.dpToPx(this, 64);
        rootLayout.addView(this.retryButton, retryParams);
        // Hidden until showPlaybackError finds an alternate.
        this.retryButton.setVisibility(View.GONE);

        this.controlsLayout = AppUtils.createVerticalLayout(this);
        this.controlsLayout.setPadding(AppUtils.dpToPx(this, 28), AppUtils.dpToPx(this, 16), AppUtils.dpToPx(this, 28), AppUtils.dpToPx(this, 16));
        GradientDrawable controlsDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x350B1219, 0xDC0B1219, 0xEF0B1219});
        controlsDrawable.setCornerRadius(AppUtils.dpToPx(this, 16));
        this.controlsLayout.setBackground(controlsDrawable);
        ViewGroup.MarginLayoutParams controlsLayoutParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        controlsLayoutParams.setMargins(AppUtils.dpToPx(this, 24), 0, AppUtils.dpToPx(this, 24), AppUtils.dpToPx(this, 20));
        rootLayout.addView(this.controlsLayout, controlsLayoutParams);

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        this.controlsLayout.addView(headerRow, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this, 68)));
        this.archiveStore = new BitmapCache(this);
        this.transportBar = new ArtworkView2(this, this.archiveStore, false);
        LinearLayout.LayoutParams artworkLayoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 60), AppUtils.dpToPx(this, 52));
        artworkLayoutParams.rightMargin = AppUtils.dpToPx(this, 18);
        headerRow.addView(this.transportBar, artworkLayoutParams);

        LinearLayout infoLayout = AppUtils.createVerticalLayout(this);
        headerRow.addView(infoLayout, new LinearLayout.LayoutParams(0, -2, 1.0f));
        this.titleView = AppUtils.createLabel(this, "", 21, -1);
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        infoLayout.addView(this.titleView);
        this.subtitleView = AppUtils.createLabel(this, "", 11, 0xFFB5C3CB);
        infoLayout.addView(this.subtitleView);
        this.detailView = AppUtils.createLabel(this, "", 11, 0xFFB5C3CB);
        this.detailView.setSingleLine(true);
        this.detailView.setEllipsize(TextUtils.TruncateAt.END);
        infoLayout.addView(this.detailView);

        this.posterView = new StreamInfoView(this);
        headerRow.addView(this.posterView, new LinearLayout.LayoutParams(-2, AppUtils.dpToPx(this, 52)));

        this.seekBar = new SeekBar(this);
        // Progress runs from 0 to 1000 and each key press moves 10, one percent of the range.
        this.seekBar.setMax(1000);
        this.seekBar.setKeyProgressIncrement(10);
        this.seekBar.setThumbTintList(ColorStateList.valueOf(0xFF89CC9F));
        this.seekBar.setOnKeyListener(new DpadFocusListener(this, 0));
        this.seekBar.setProgressTintList(ColorStateList.valueOf(0xFF89CC9F));
        LinearLayout.LayoutParams seekLayoutParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this, 22));
        seekLayoutParams.topMargin = AppUtils.dpToPx(this, 12);
        this.controlsLayout.addView(this.seekBar, seekLayoutParams);

        LinearLayout footerRow = new LinearLayout(this);
        footerRow.setGravity(Gravity.CENTER_VERTICAL);
        this.controlsLayout.addView(footerRow, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(this, 52)));
        this.timeView = AppUtils.createLabel(this, "", 15, -1);
        footerRow.addView(this.timeView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout leftGroup = new LinearLayout(this);
        leftGroup.setGravity(Gravity.CENTER);
        footerRow.addView(leftGroup, new LinearLayout.LayoutParams(-2, -1));
        LinearLayout rightGroup = new LinearLayout(this);
        rightGroup.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        footerRow.addView(rightGroup, new LinearLayout.LayoutParams(0, -1, 1.0f));
        IconType middleIcons[] = {IconType.REPLAY, IconType.REWIND, IconType.PLAY, IconType.FORWARD, IconType.LIVE};
        String[] mediaActions = new String[]{"From start", "Rewind", "Play / pause", "Forward", "Return to live"};

        // Each PaneClickListener gets its button index; index 2 becomes playButton, and index 4
        // goes to the right group and is left out for VOD kinds.
        for (int i = 0; i < middleIcons.length; ++i)
        {
            if (i == 4 && PlaybackRequests.isVodType(getIntent().getStringExtra("kind")))
                continue;

            IconLabelButton iconButton = new IconLabelButton(this, middleIcons[i], mediaActions[i], new PaneClickListener(this, i, 1));
            iconButton.setIconOnly(true);
            iconButton.applyCompactLayout();
            iconButton.setOnKeyListener(new DpadFocusListener(this, 1));
            if (i == 2)
                this.playButton = iconButton;
            if (i == 4)
                rightGroup.addView(iconButton);
            else
                leftGroup.addView(iconButton);
        }


        this.seekBar.setOnSeekBarChangeListener(new ArchiveSeekListener(this));
        this.setContentView(rootLayout);
        this.player = new ExoPlayer.Builder(this).build();
        surface.setPlayer(this.player);
        // The listener is registered before the load below is started.
        this.player.addListener(new ArchivePlaybackListener(this));

        Intent intent = getIntent();
        this.currentItem = new MediaItem2();
        this.currentItem.id = intent.getStringExtra("id");
        this.currentItem.type = intent.getStringExtra("kind");
        this.currentItem.provider = intent.getStringExtra("source");
        this.currentItem.sourceId = intent.getStringExtra("channel");
        this.currentItem.streamUrl = intent.getStringExtra("title");
        this.currentItem.startTime = intent.getLongExtra("start", 0L);
        this.currentItem.endTime = intent.getLongExtra("end", 0L);
        this.startPosition = intent.getLongExtra("position", 0L);
        // Uses the earlier of end and now, floored at 1 ms, e.g. a programme of 3600000 ms still
        // airing 1800000 ms after its start gives 1800000.
        this.durationMs = Math.max(1, Math.min(this.currentItem.endTime, System.currentTimeMillis()) - this.currentItem.startTime);
        this.titleView.setText(this.currentItem.streamUrl);

        // VOD kinds load straight from startPosition; other kinds start with ArchivePlayerTask on
        // the worker.
        if (PlaybackRequests.isVodType(this.currentItem.type))
        {
            this.startLoading(this.currentItem, this.startPosition);
        }
        else
        {
            Runnable task = new ArchivePlayerTask(this, 4);
            this.worker.execute(task);
        }

        getOnBackPressedDispatcher().addCallback(this, new CallbackRegistry(0, this));
    }

    @Override
    public final void onDestroy()
    {
        mainHandler.removeCallbacksAndMessages(null);
        // The player may already be null after onStop, so it is checked before release.
        if (player != null)
            player.release();
        if (archiveStore != null)
            archiveStore.close();
        // shutdown refuses new tasks but lets already queued tasks, such as a forced progress
        // save, still run.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onStop()
    {
        // The forced save must come before release, because saveProgress reads the live player's
        // state and position.
        saveProgress(true);
        if (player != null)
        {
            player.release();
            player = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        super.onStop();
        // The activity finishes whenever it stops, so playback is never resumed from the
        // background.
        if (!isFinishing())
            finish();
    }

}
