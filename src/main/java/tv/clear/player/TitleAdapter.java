/*
 * Binds catalogue titles to tiles in a horizontal list: artwork, a rounded rating, a watched tick
 * read from shared preferences, and click, long-click and focus handlers. Items come from the
 * adapter's own list, or from the activity's visibleTitles when that list is null, and
 * onViewRecycled undoes the per-bind state because tiles are pooled.
 */
package tv.clear.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class TitleAdapter extends RecyclerView.Adapter<LayoutHolder> {
    public final VodLibraryActivity activity;
    public List<XtreamVod.Title> items;

    public TitleAdapter(VodLibraryActivity activity, List<XtreamVod.Title> items) {
        this.activity = activity;
        this.items = items;
    }

    @NonNull
    @Override
    public LayoutHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return VodLibraryActivity.createTitleTile(activity, true);
    }

    @Override
    public void onBindViewHolder(@NonNull LayoutHolder holder, int position) {
        XtreamVod.Title title = getItems().get(position);
        View root = holder.itemView;
        TextView rating = holder.secondaryText;
        root.setTag(title);
        holder.item.setItem(VodLibraryActivity.toTitleItem(title,
                title.poster().isEmpty() ? title.backdrop() : title.poster()));
        rating.setVisibility(title.rating() > 0 ? View.VISIBLE : View.GONE);
        if (title.rating() > 0) {
            // The rating is rounded to one decimal: 7.46 becomes 74.6, rounds to 75 and shows as
            // 7.5. A rating of zero or below hides the view instead.
            double stars = Math.round(title.rating() * 10.0) / 10.0;
            rating.setText(Double.toString(stars));
        }
        // The key combines mode, source playlist id and title id, for example movie:3:42, so the
        // same id in another playlist is tracked separately. The title needs an entry in
        // titleSources.
        String watchedKey = (activity.showMode ? "show:" : "movie:")
                + activity.titleSources.get(title).playlist.playlistId + ":" + title.id();
        // The preference is read on every bind, so a change appears on the next rebind.
        boolean watched = activity.getSharedPreferences("vod-watched", Context.MODE_PRIVATE)
                .getBoolean(watchedKey, false);
        holder.primaryText.setText((watched ? "\u2713 " : "") + VodLibraryActivity.stripYearSuffix(title.name()));
        // Only in show mode is the title passed to the long-click handler; movies pass null.
        XtreamVod.Title showForWatched = activity.showMode ? title : null;
        root.setOnLongClickListener(new WatchedLongClickListener(activity, watchedKey, showForWatched,
                new ActionRunnable3(this, holder, 3)));
        root.setContentDescription(VodLibraryActivity.stripYearSuffix(title.name()));
        root.setOnFocusChangeListener(new FocusChangeHandler(this, holder, 1));
        root.setOnClickListener(new ActionClickListener(this, holder, 0));
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public void onViewRecycled(@NonNull LayoutHolder holder) {
        // A tile can move to another row through the shared pool, so artwork, listeners, any
        // running animation and the vertical offset are reset here.
        holder.item.setItem(null);
        View root = holder.itemView;
        root.setOnClickListener(null);
        root.setOnLongClickListener(null);
        root.setOnFocusChangeListener(null);
        root.animate().cancel();
        root.setTranslationY(0);
    }

    // Without its own list the adapter shows the activity's visible titles.
    public List<XtreamVod.Title> getItems() {
        return items == null ? activity.visibleTitles : items;
    }
}
