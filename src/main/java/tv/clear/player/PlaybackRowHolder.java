/*
 * Keeps the views of one playback list row so binding code can reach them directly. The row
 * LinearLayout goes to the RecyclerView.ViewHolder base, and each child view is stored once in a final field.
 */
package tv.clear.player;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PlaybackRowHolder extends RecyclerView.ViewHolder
{
    public final ImageButton button;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ProgressBar progressBar;
    public final ArtworkView2 details;
    public final TextView timeView;

    public PlaybackRowHolder(LinearLayout row, TextView title, TextView subtitle,
            ProgressBar progress, ArtworkView2 sized, TextView time, ImageButton delete)
    {
        super(row);
        // The button passed in as delete is exposed under the name button.
        button = delete;
        titleView = title;
        subtitleView = subtitle;
        progressBar = progress;
        details = sized;
        timeView = time;
    }
}
