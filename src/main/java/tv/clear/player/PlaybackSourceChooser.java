/*
 * Shows a "Playback source" single-choice dialog with one label per source, built by MultiFunction
 * from the activity. The row for title is preselected; indexOf returns -1 when title is not in the
 * list, so nothing is checked then. A click is handed to VodTitleClickListener along with the
 * list, the title and both indices.
 */
package tv.clear.player;

import android.app.AlertDialog;

import java.util.List;
import java.util.regex.Pattern;

public final class PlaybackSourceChooser implements Runnable {
    public final VodLibraryActivity activity;
    public final List sources;
    public final XtreamVod.Title title;
    public final int selectedIndex;
    public final int sourceIndex;

    public PlaybackSourceChooser(VodLibraryActivity vodLibraryActivity, List list, XtreamVod.Title title, int selectedIndex, int sourceIndex) {
        this.activity = vodLibraryActivity;
        this.sources = list;
        this.title = title;
        this.selectedIndex = selectedIndex;
        this.sourceIndex = sourceIndex;
    }

    @Override
    public final void run() {
        Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
        List list = sources;
        String[] labels = (String[]) list.stream().map(new MultiFunction(0, activity)).toArray(new StringArrayFactory());
        new AlertDialog.Builder(activity).setTitle("Playback source").setSingleChoiceItems(labels, list.indexOf(title), new VodTitleClickListener(activity, list, title, selectedIndex, sourceIndex)).show();
    }
}
