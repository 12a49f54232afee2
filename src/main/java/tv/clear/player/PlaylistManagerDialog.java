/*
 * Builds a side panel that lists saved playlists as rows, each showing its name, its channel count
 * and one of two source kinds. The constructor lays out a fixed title, a scrolling row container
 * and a hint footer. render rebuilds only that container from the lists it is given, so it can be
 * called again whenever they change. It keeps focus on the same playlist across rebuilds.
 */
package tv.clear.player;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

import java.util.List;
import java.util.function.Consumer;

public final class PlaylistManagerDialog extends ComponentDialog {
  public final Consumer listener;
  public final LinearLayout playlistContainer;
  public PlaylistManagerDialog(MainActivity activity, Consumer listener) {
    super(activity);
    this.listener = listener;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(18), dp(18), dp(18), dp(12));
    root.setBackgroundColor(0xFF19252C);
    TextView title = new TextView(activity);
    title.setText("Manage playlists");
    title.setTextColor(Color.WHITE);
    title.setTextSize(21);
    root.addView(title);
    ScrollView scrollView = new ScrollView(activity);
    playlistContainer = new LinearLayout(activity);
    playlistContainer.setOrientation(LinearLayout.VERTICAL);
    scrollView.addView(playlistContainer);
    // Height 0 with weight 1 lets the scroll area take all space left between title and footer, so
    // a long list scrolls instead of pushing the footer away.
    root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView footer = new TextView(activity);
    footer.setText("Choose a playlist to rename, reorder, refresh or remove");
    footer.setTextSize(11);
    footer.setTextColor(0xFFB5C3CB);
    root.addView(footer);
    setContentView(root);
  }
  public final int dp(int value) {
    // Converts density-independent units to pixels, rounded to nearest: at density 1.5, dp(18)
    // gives 27 and dp(64) gives 96.
    return Math.round(value * getContext().getResources().getDisplayMetrics().density);
  }
  public final void render(List<Playlist> playlists, List<MediaItem> channels) {
    View focused = getCurrentFocus();
    // The focused row's tag is read before removeAllViews, because the old views are thrown away
    // and only the tag survives to find the matching new row.
    Object focusedTag = focused == null ? null : focused.getTag();
    LinearLayout container = playlistContainer;
    container.removeAllViews();
    for (Playlist playlist : playlists) {
      int channelCount = 0;
      for (MediaItem channel : channels) {
        // A channel counts for a playlist when its sourceType equals the playlist id, so each
        // render scans every channel once per playlist.
        if (channel.sourceType.equals(playlist.playlistId)) channelCount++;
      }
      // The kind on the second line depends only on whether the url field equals the literal
      // "xtream"; any other value gets the M3U label.
      String label = playlist.name + "\n" + channelCount + " channels · " + (playlist.url.equals("xtream") ? "Xtream Codes" : "M3U playlist");
      TaskRunner task = new TaskRunner(this, playlist, 11);
      Button row = new Button(getContext());
      row.setText(label);
      row.setTextSize(12);
      row.setAllCaps(false);
      row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
      row.setTextColor(Color.WHITE);
      row.setPadding(dp(10), 0, dp(8), 0);
      row.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
      row.setOnClickListener(new ClickHandler(2, task));
      // The tag is built from the playlist id, so the rebuilt row for the same playlist gets an
      // equal tag and findViewWithTag can find it below.
      row.setTag("playlist_" + playlist.playlistId);
      container.addView(row, new LinearLayout.LayoutParams(-1, dp(64)));
    }
    // Restore focus to the previously focused row, or fall back to the first one.
    if (!playlists.isEmpty()) {
      View target = focusedTag == null ? null : container.findViewWithTag(focusedTag);
      if (target != null) target.requestFocus();
      else container.getChildAt(0).requestFocus();
    }
    if (playlists.isEmpty()) {
      TextView empty = new TextView(getContext());
      empty.setText("No saved playlists. Use Settings → Playlist → Add playlist.");
      empty.setTextColor(0xFFB5C3CB);
      empty.setPadding(0, dp(16), 0, 0);
      container.addView(empty);
    }
  }
  @Override public final void show() {
    super.show();
    Window window = getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.setDimAmount(0.55f);
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    // The panel sits at the right edge, 350 dp wide and full height, over a 55 percent dim.
    window.setGravity(Gravity.END);
    window.setLayout(dp(350), -1);
  }
}
