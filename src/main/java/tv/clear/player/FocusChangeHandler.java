/*
 * Reacts to focus changes in the VOD library and the sports guide, picking the behaviour by kind
 * and casting both targets to the types that kind expects. Library kinds show the focused title's
 * details, and kind 1 also lifts the card and schedules a delayed refresh. Sports kinds record the
 * focused panel or event. Both delayed tasks are debounced by removing the pending callback before
 * reposting, so fast focus movement runs each task once after it settles.
 */
package tv.clear.player;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
   public final int kind;
   public final Object first;
   public final Object second;

   /**
    * first and second must match kind: activity and title, adapter and holder, dialog and panel
    * name, or column holder and row holder.
    */
   public FocusChangeHandler(Object first, Object second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      switch (this.kind) {
         case 0: {
            VodLibraryActivity activity = (VodLibraryActivity)this.first;
            XtreamVod.Title title = (XtreamVod.Title)this.second;
            if (hasFocus) {
               activity.showPreview(title);
            }
            break;
         }
         case 1: {
            TitleAdapter titleAdapter = (TitleAdapter)this.first;
            LayoutHolder holder = (LayoutHolder)this.second;
            VodLibraryActivity activity = titleAdapter.activity;
            // Raises the focused card by 2 dp and puts it back on focus loss, over 100 ms.
            view.animate().translationY(hasFocus ? -AppUtils.dpToPx(activity, 2) : 0.0F).setDuration(100L).start();
            if (!hasFocus) {
               return;
            }

            int pos = holder.getBindingAdapterPosition();
            // A value of -1 ends handling without showing any title.
            if (pos == -1) {
               return;
            }

            XtreamVod.Title item = (XtreamVod.Title)titleAdapter.getItems().get(pos);
            activity.showPreview(item);
            Runnable refreshTask = activity.pauseRunnable;
            Handler handler = activity.mainHandler;
            // Watchlist-only mode and an active search skip recording the browse position and the
            // refresh.
            if (activity.watchlistOnly || activity.searchField.getText().length() != 0) {
               return;
            }

            activity.browseTitleKey = activity.playbackKey(item);
            RecyclerView recyclerView = (RecyclerView)view.getParent();
            // find the label of the row that holds the focused title
            ArrayList rows = activity.rowHolders;
            int size = rows.size();
            String label = "";

            // Rows are matched by RecyclerView identity; if none matches, the label stays empty.
            for (int i = 0; i < size; i++) {
               ViewPair pair = (ViewPair)rows.get(i);
               if (pair.recyclerView == recyclerView) {
                  label = pair.textView.getText().toString();
                  break;
               }
            }

            activity.browseRowKey = label;
            activity.pendingRefresh = false;
            handler.removeCallbacks(refreshTask);
            activity.autoRefresh = true;
            // A new focus within 220 ms cancels the pending refresh and starts the wait again.
            handler.postDelayed(refreshTask, 220L);
            break;
         }
         case 2: {
            SportsGuideDialog sportsGuideDialog = (SportsGuideDialog)this.first;
            String panel = (String)this.second;
            if (hasFocus) {
               sportsGuideDialog.focusedChannel = panel;
            }
            break;
         }
         default: {
            ChannelListAdapter2 columnHolder = (ChannelListAdapter2)this.first;
            ChannelItemViewHolder holder = (ChannelItemViewHolder)this.second;
            EventListRow column = columnHolder.section;
            if (hasFocus) {
               int pos = holder.getBindingAdapterPosition();
               if (pos >= 0) {
                  column.updateLabelColors(pos);
                  SportsGuideDialog dialog = column.parent;
                  // Only the dialog's main event column saves, and only for an index inside its
                  // event list.
                  if (column == dialog.eventColumn && pos < dialog.visibleRows.size()) {
                     // remember the focused event and save it after a short delay
                     String key = ((EpgProgram)dialog.visibleRows.get(pos)).getKey();
                     // The key is per sport and league, as "selected_event:" + sport + ":" +
                     // league, so each pair keeps its own choice.
                     dialog.pendingPrefs.put("selected_event:" + dialog.selectedSport + ":" + dialog.selectedLeague, key);
                     dialog.savePending = true;
                     Handler handler = dialog.uiHandler;
                     Runnable saveTask = dialog.stateRunnable;
                     handler.removeCallbacks(saveTask);
                     // Writing is deferred until 350 ms after the last focus change, with
                     // savePending set in the meantime.
                     handler.postDelayed(saveTask, 350L);
                  }

                  column.onPick.onIndexChanged(pos);
               }
            }
            break;
         }
      }

   }
}
