/*
 * Handles a pick in the "Playback source" dialog: the dialog closes, and when another version of
 * the title was picked it replaces the open detail page, keeping the browse position. A pick made
 * after the catalogues were loaded again (sourceIndex has moved on) only closes the dialog, since
 * the listed versions may no longer have a source.
 */
package tv.clear.player;

import android.content.DialogInterface;

import java.util.List;

public final class VodTitleClickListener implements DialogInterface.OnClickListener {
    public final VodLibraryActivity activity;
    public final List sources;
    public final XtreamVod.Title title;
    // The activity's sourceIndex when the dialog opened.
    public final int selectedIndex;
    // The title's position in the browse list, handed on to openDetail.
    public final int sourceIndex;

    public VodTitleClickListener(VodLibraryActivity activity, List sources, XtreamVod.Title title,
            int selectedIndex, int sourceIndex) {
        this.activity = activity;
        this.sources = sources;
        this.title = title;
        this.selectedIndex = selectedIndex;
        this.sourceIndex = sourceIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        XtreamVod.Title chosen = (XtreamVod.Title) sources.get(which);
        if (chosen == title || selectedIndex != activity.sourceIndex) return;
        activity.closeDetail();
        activity.openDetail(chosen, sourceIndex);
    }
}
