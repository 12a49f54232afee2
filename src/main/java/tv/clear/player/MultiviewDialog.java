/*
 * Shows two live channels side by side in a full-screen dialog, and only one pane has sound at a
 * time. The constructor builds both panes and their key handlers. show() starts the seed channel
 * in pane 0 and moves focus to pane 1. The channel picker calls playChannel(), which builds each
 * pane's player on first use and hands it to startPlayback(). focusedPane is the shared state:
 * focus changes, clicks and D-pad keys write it, and refreshPanes() reads it to route audio and
 * redraw borders and titles. dismiss() tears everything down once and sets dismissed, which later
 * playback calls check.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.viewgo.player.R;

public final class MultiviewDialog extends ComponentDialog {
    public final Context context;
    public final SharedPreferences prefs;
    public final ArrayList<MediaItem> channelList;
    public final BitmapCache callbacks;
    /**
     * Per-pane arrays, indexed 0 for the left pane and 1 for the right; a null channel or player
     * means that pane has no channel yet.
     */
    public final MediaItem[] channels = new MediaItem[2];
    public final ExoPlayer[] players = new ExoPlayer[2];
    public final StreamRetryController[] controllers = new StreamRetryController[2];
    public final PlayerView[] surfaces = new PlayerView[2];
    public final FrameLayout[] paneLayouts = new FrameLayout[2];
    public final TextView[] titleViews = new TextView[2];
    public final TextView[] statusViews = new TextView[2];
    public final LoadingSpinnerView[] loadingIndicators = new LoadingSpinnerView[2];
    public final ArtworkView2[] channelLogos = new ArtworkView2[2];
    public final Button watchButton;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ChannelGuideDialog channelPicker;
    public SettingsDialog auxDialog;
    /**
     * Set by the first dismiss(); playChannel() and startPlayback() return early once it is true,
     * so late callbacks cannot restart released players.
     */
    public boolean dismissed;
    /**
     * Always 0 or 1; selects the pane that gets audio, the highlighted border, and the pane that
     * Watch and Back check.
     */
    public int focusedPane;

    /**
     * seedChannel must be non-null because its name is read for pane 0's title; the channel list
     * is copied into a new ArrayList, so later changes to the caller's list do not affect the
     * picker.
     */
    public MultiviewDialog(Context context, SharedPreferences prefs, List<MediaItem> channelList,
                    MediaItem seedChannel, BitmapCache bitmapCache, ActivityCallback aux) {
        super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        this.context = context;
        this.prefs = prefs;
        this.channelList = new ArrayList<>(channelList);
        callbacks = bitmapCache;
        channels[0] = seedChannel;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(12));
        root.setBackgroundColor(0xFF0B1219);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createLabel(22, 0xFFFFFFFF, "Multiview");
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        watchButton = new Button(context);
        watchButton.setText("Watch selected channel");
        watchButton.setAllCaps(false);
        watchButton.setTextSize(12);
        watchButton.setTextColor(Color.WHITE);
        watchButton.setBackground(new FocusRingDrawable(context.getResources().getDisplayMetrics().density));
        top.addView(watchButton, new LinearLayout.LayoutParams(dpToPx(190), dpToPx(42)));
        // Closes only when the focused pane holds a channel; with focus on a still-empty pane 1
        // the click does nothing.
        watchButton.setOnClickListener(v -> { if (channels[focusedPane] != null) dismiss(); });
        root.addView(top);

        LinearLayout workspace = new LinearLayout(context);
        workspace.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(workspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        for (int i = 0; i < 2; i++) {
            // Copied into a final local so each listener below captures its own pane number
            // instead of the loop variable.
            final int pane = i;
            FrameLayout container = new FrameLayout(context);
            paneLayouts[pane] = container;
            container.setId(View.generateViewId());
            container.setFocusable(true);
            container.setFocusableInTouchMode(true);
            container.setClickable(true);
            container.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
            container.setClipToOutline(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // Only the left pane gets a right margin, which leaves a single 12 dp gap between the
            // two panes.
            if (pane == 0) params.rightMargin = dpToPx(12);
            workspace.addView(container, params);

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_VERTICAL);
            container.addView(column, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout paneHeader = new LinearLayout(context);
            paneHeader.setGravity(Gravity.CENTER_VERTICAL);
            paneHeader.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
            channelLogos[pane] = new ArtworkView2(context, callbacks, false);
            paneHeader.addView(channelLogos[pane], new LinearLayout.LayoutParams(dpToPx(32), dpToPx(26)));
            titleViews[pane] = createLabel(13, 0xFFFFFFFF, pane == 0 ? seedChannel.name : "Add a second channel");
            titleViews[pane].setPadding(dpToPx(10), 0, 0, 0);
            titleViews[pane].setSingleLine(true);
            titleViews[pane].setEllipsize(TextUtils.TruncateAt.END);
            paneHeader.addView(titleViews[pane], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            column.addView(paneHeader);

            FrameLayout videoArea = new FrameLayout(context);
            column.addView(videoArea, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The surface is inflated without being attached, then added to videoArea; it is made
            // unfocusable and blocks descendant focus so D-pad focus always lands on the pane
            // container.
            surfaces[pane] = (PlayerView) LayoutInflater.from(context)
                    .inflate(R.layout.playback_surface, videoArea, false);
            surfaces[pane].setUseController(false);
            surfaces[pane].setFocusable(false);
            surfaces[pane].setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            surfaces[pane].setKeepContentOnPlayerReset(true);
            videoArea.addView(surfaces[pane], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            statusViews[pane] = createLabel(13, 0xFFFFFFFF, pane == 0 ? "Connecting…" : "Press OK to choose a channel");
            statusViews[pane].setGravity(Gravity.CENTER);
            statusViews[pane].setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
            videoArea.addView(statusViews[pane], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingIndicators[pane] = new LoadingSpinnerView(context);
            loadingIndicators[pane].setVisibility(View.GONE);
            videoArea.addView(loadingIndicators[pane], new FrameLayout.LayoutParams(
                    dpToPx(32), dpToPx(32), Gravity.CENTER));
            // Moving focus onto a pane makes it the focused pane, so D-pad navigation alone moves
            // audio to that pane through refreshPanes().
            container.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) { focusedPane = pane; refreshPanes(); } });
            // OK/click and MENU both mark the pane as focused before opening the picker for that
            // same pane index.
            container.setOnClickListener(v -> { focusedPane = pane; refreshPanes(); showChannelPicker(pane); });
            container.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_MENU) { focusedPane = pane; refreshPanes(); showChannelPicker(pane); return true; }
                return false;
            });
        }
        TextView help = createLabel(11, 0xFFB5C3CB,
                "Left / Right  Audio & focus     OK  Channel options     Back  Watch selected channel");
        help.setGravity(Gravity.CENTER);
        root.addView(help, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(34)));
        // Left/Right on the Watch button set focusedPane directly (Left gives 0, Right gives 1)
        // without moving view focus; MENU opens the picker for whichever pane is current.
        watchButton.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusedPane = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : 1; refreshPanes(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) { showChannelPicker(focusedPane); return true; }
            return false;
        });
        setContentView(root);
        // Back follows the same rule as the Watch button: it closes only when the focused pane has
        // a channel, and is swallowed otherwise.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { if (channels[focusedPane] != null) dismiss(); }
        });
        // However the dialog closes, aux is given the focused pane's channel (null while that pane
        // is empty), and a null aux is skipped.
        setOnDismissListener(d -> { if (aux != null) aux.accept(channels[focusedPane]); });
    }

    /**
     * Cleanup runs only on the first call, guarded by dismissed, while super.dismiss() runs every
     * time. The flag is set first so callbacks fired during teardown see it. For each pane the
     * retry controller is closed and the surface detached before the player is released, and the
     * slot is nulled so startPlayback() finds no player.
     */
    @Override public void dismiss() {
        if (!dismissed) {
            dismissed = true;
            executor.shutdownNow();
            handler.removeCallbacksAndMessages(null);
            if (channelPicker != null) channelPicker.dismiss();
            if (auxDialog != null) auxDialog.dismiss();
            for (int i = 0; i < 2; i++) {
                if (controllers[i] != null) controllers[i].close();
                loadingIndicators[i].setVisibility(View.GONE);
                surfaces[i].setPlayer(null);
                if (players[i] != null) { players[i].release(); players[i] = null; }
            }
        }
        super.dismiss();
    }

    /**
     * When app volume is on (the default), volume keys change a stored 0–100 level instead of the
     * system volume; both down and up events return true, so the system never handles them.
     * Up/down step by 5 and clamp, so 98 up gives 100 and 3 down gives 0. Mute toggles between 0
     * and 100, so muting at 40 and then unmuting restores 100, not 40.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (prefs.getBoolean("app_volume", true) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int level = prefs.getInt("app_volume_level", 100);
                level = keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ? (level == 0 ? 100 : 0)
                        : Math.max(0, Math.min(100, level + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 5 : -5)));
                prefs.edit().putInt("app_volume_level", level).apply();
                // Applies the new level to the audio pane's player right away.
                refreshPanes();
                Toast.makeText(context, "ViewGo volume · " + level + "%", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        // Toggles only the focused pane's player, and only on the first down event, so holding the
        // key does not flip it repeatedly; the key is consumed even when that pane has no player.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && players[focusedPane] != null) {
                if (players[focusedPane].isPlaying()) players[focusedPane].pause(); else players[focusedPane].play();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the candidate list fresh on every call, so it always excludes the other pane's
     * current channel.
     */
    public void showChannelPicker(int index) {
        // Demo streams and the channel already shown in the other pane are not offered.
        ArrayList<MediaItem> candidates = new ArrayList<>();
        for (MediaItem channel : channelList) {
            if (channel.thumb.startsWith("demo:")) continue;
            MediaItem other = channels[1 - index];
            if (other != null && channel.id.equals(other.id)) continue;
            candidates.add(channel);
        }
        ArrayList entries;
        // try-with-resources closes the database as soon as the query returns.
        try (PlaylistDatabase database = new PlaylistDatabase(context)) {
            entries = database.loadPlaylists();
        }
        // An empty pane opens the picker positioned on pane 0's channel.
        MediaItem current = channels[index] == null ? channels[0] : channels[index];
        // The selection goes to playChannel() for the same pane index; the field keeps only the
        // latest picker, which is the one dismiss() closes.
        channelPicker = new ChannelGuideDialog(context, candidates, current, entries, callbacks,
                selected -> playChannel(index, selected));
        channelPicker.show();
    }

    /**
     * Clears the pane's current item and starts a fresh source for channels[index]. It is also the
     * retry action given to the pane's StreamRetryController, so it must stay a no-op after
     * dismissal or before the pane has a player.
     */
    public void startPlayback(int index) {
        ExoPlayer player = players[index];
        if (dismissed || player == null) return;
        player.clearMediaItems();
        player.setMediaSource(AppUtils.createPlayerDataSource(context, channels[index]));
        player.prepare();
        player.play();
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 3 dp is 4.5 and becomes 5 px; at density 2, 12
     * dp becomes 24 px.
     */
    public int dpToPx(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize(float) uses the default SP unit, so sizeSp follows the user's font-scale
     * setting.
     */
    public TextView createLabel(int sizeSp, int color, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Records the channel, then swaps the status text for the loading spinner. It reuses the
     * pane's player, or creates one on first use, and resets the retry controller before every
     * start.
     */
    public void playChannel(int index, MediaItem channel) {
        if (dismissed) return;
        channels[index] = channel;
        channelLogos[index].setItem(channel);
        statusViews[index].setVisibility(View.GONE);
        loadingIndicators[index].setContentDescription("Loading " + channel.name);
        loadingIndicators[index].setVisibility(View.VISIBLE);
        // A player and its controller are built only once per pane; later channel changes reuse
        // them.
        if (players[index] == null) {
            // Keeps 4 s to 12 s of media buffered, and starts playback after 1 s is buffered, or
            // after 2 s when recovering from a rebuffer.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(4000, 12000, 1000, 2000)
                    .setTargetBufferBytes(12582912)
                    .build();
            boolean appVolume = prefs.getBoolean("app_volume", true);
            ClearRenderersFactory renderersFactory = new ClearRenderersFactory(context, appVolume, new DelayFormat());
            ExoPlayer player = new ExoPlayer.Builder(context, renderersFactory)
                    .setLoadControl(loadControl)
                    .build();
            players[index] = player;
            // Panes start capped at 720p and silent until refreshPanes() picks the audio pane.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(4000000)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .build());
            // handleAudioFocus is false, so a silent pane does not request audio focus;
            // refreshPanes() turns it on for the audio pane only.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(), false);
            player.setVolume(0f);
            // The player pauses when audio becomes noisy, for example when headphones are
            // unplugged.
            player.setHandleAudioBecomingNoisy(true);
            surfaces[index].setPlayer(player);
            player.addListener(new PaneFrameListener(this, index));
            // The controller receives startPlayback as its retry action and a message callback
            // that hides the spinner and shows the text in the pane's status view.
            controllers[index] = new StreamRetryController(context, player,
                    () -> startPlayback(index),
                    (message, failed) -> {
                        loadingIndicators[index].setVisibility(View.GONE);
                        statusViews[index].setText(message);
                        statusViews[index].setVisibility(View.VISIBLE);
                    });
        }
        controllers[index].start();
        startPlayback(index);
        // Runs last so a newly built player in the audio pane is unmuted and the title shows the
        // new channel name.
        refreshPanes();
    }

    public void refreshPanes() {
        // Only one pane plays sound; the other is muted and its audio track disabled.
        int audioPane = channels[focusedPane] == null ? 0 : focusedPane;
        for (int i = 0; i < 2; i++) {
            ExoPlayer player = players[i];
            // Every non-audio pane with a player gets volume 0, its audio track disabled and no
            // audio focus; panes without a player are skipped.
            if (player != null && i != audioPane) {
                player.setVolume(0f);
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                        .build());
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(), false);
            }
        }
        ExoPlayer audioPlayer = players[audioPane];
        if (audioPlayer != null) {
            // The audio pane requests audio focus and re-enables its audio track, undoing the
            // muting applied when it was built or last unfocused.
            audioPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(), true);
            audioPlayer.setTrackSelectionParameters(audioPlayer.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .build());
            // With app volume on, the stored level becomes a gain, so a level of 40 gives 0.4f;
            // with it off the player stays at full gain and the system volume controls loudness.
            float volume = prefs.getBoolean("app_volume", true) ? prefs.getInt("app_volume_level", 100) / 100f : 1f;
            audioPlayer.setVolume(volume);
        }
        for (int i = 0; i < 2; i++) {
            // Borders are rebuilt on every refresh: the focused pane gets a 2 dp highlight stroke
            // and the other a 1 dp dimmer one.
            GradientDrawable border = new GradientDrawable();
            border.setColor(0xFF0B1219);
            border.setCornerRadius(dpToPx(12));
            border.setStroke(dpToPx(i == focusedPane ? 2 : 1), i == focusedPane ? 0xFF89CC9F : 0xFF42565F);
            paneLayouts[i].setBackground(border);
            String name = channels[i] == null ? "Add a second channel" : channels[i].name;
            // The Audio suffix appears only when the audio pane actually holds a channel.
            titleViews[i].setText(name + (i == audioPane && channels[i] != null ? "  ·  Audio" : ""));
            // The accessibility description names the pane number and channel, and marks the audio
            // pane even when it is still empty.
            paneLayouts[i].setContentDescription("Multiview pane " + (i + 1) + ", " + name
                    + (i == audioPane ? ", audio on" : ""));
        }
    }

    /**
     * Pane 0 starts playing only once the dialog is shown. Focus then goes to the empty pane 1, so
     * OK immediately offers a second channel, and refreshPanes() re-applies audio and borders for
     * that focus.
     */
    @Override public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Volume keys that dispatchKeyEvent does not consume adjust the media stream.
        window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        playChannel(0, channels[0]);
        paneLayouts[1].requestFocus();
        refreshPanes();
    }
}
