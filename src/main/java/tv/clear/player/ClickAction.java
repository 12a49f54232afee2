/*
 * Handles a click for one of two toggles, chosen by kind. It casts the three generic fields to
 * that kind's types, changes the state and relabels the button. Kind 0 adds a title to the stored
 * watchlist or removes it. Every other kind switches a password label between the real text and
 * masked dots.
 */
package tv.clear.player;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;

/**
 * Click handler for the watchlist toggle and the show-password toggle.
 */
public final class ClickAction implements View.OnClickListener {
  /**
   * Library activity, or the password visibility flag.
   */
  public final Object first;

  /**
   * Watchlist key, or the password label.
   */
  public final Object second;

  /**
   * Title to toggle, or the playlist holding the password.
   */
  public final Object third;

  /**
   * Button whose text reflects the new state.
   */
  public final Button button;

  /**
   * Selects which toggle runs.
   */
  public final int kind;

  public ClickAction(Object first, Object second, Object third, Button button, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.button = button;
  }

  @Override
  public final void onClick(View view) {
    int selected = kind;
    TextView buttonView = (TextView) button;
    Object thirdValue = third;
    Object secondValue = second;
    Object firstValue = first;
    switch (selected) {
      case 0:
        VodLibraryActivity activity = (VodLibraryActivity) firstValue;
        CatalogueCacheKey key = (CatalogueCacheKey) secondValue;
        XtreamVod.Title title = (XtreamVod.Title) thirdValue;
        HashSet ids = key.ids;
        String category = key.category;
        // add returns false when the id is already there, so one click puts the id in if it is
        // missing and takes it out if it is present.
        if (!ids.add(title.id())) {
          ids.remove(title.id());
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences("vod-watchlist", 0).edit();
        // An empty set removes the preference key instead of storing an empty set. Otherwise a new
        // HashSet is written, so later changes to ids do not alter the value being saved.
        if (ids.isEmpty()) {
          editor.remove(category);
        } else {
          editor.putStringSet(category, new HashSet(ids));
        }

        editor.apply();
        String label;
        // The label comes from the set that titleSources maps this title to, so that map must hold
        // an entry for the title.
        if (((CatalogueCacheKey) activity.titleSources.get(title)).ids.contains(title.id())) {
          label = "Remove from Watchlist";
        } else {
          label = "Add to Watchlist";
        }

        buttonView.setText(label);
        // In watchlist-only view, the list is filtered again so that a removed title disappears.
        if (activity.watchlistOnly) {
          activity.refreshFilter();
        }

        return;
      default:
        // A one-element array lets the shown flag stay the same across clicks while the field
        // itself is final.
        boolean[] shown = (boolean[]) firstValue;
        TextView passwordView = (TextView) secondValue;
        Playlist playlist = (Playlist) thirdValue;
        shown[0] ^= true;
        StringBuilder text = new StringBuilder("Password\n");
        Object password;
        if (shown[0]) {
          password = playlist.referrer;
        } else {
          password = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
        }

        text.append((String)password);
        passwordView.setText(text.toString());
        String toggleLabel;
        if (shown[0]) {
          toggleLabel = "Hide password";
        } else {
          toggleLabel = "Show password";
        }

        buttonView.setText(toggleLabel);
        return;
    }
  }
}
