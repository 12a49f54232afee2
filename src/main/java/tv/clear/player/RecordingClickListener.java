/*
 * Routes taps on a recordings row to the RecordingsDialog held as h.source: it either asks to
 * delete the recording or selects it, shows its details, and then plays it or offers a menu.
 */
package tv.clear.player;

import android.view.View;
import android.view.ViewGroup;

public final class RecordingClickListener implements View.OnClickListener{
		/** Dispatch key: 0 asks to delete the recording, anything else selects it. */ public final int action;
		public RecordingClickListener(MixedListAdapter h,MediaItem2 i,int action){this.h=h;item=i;this.action=action;}
		/**
		 * The delete sheet opens only while the dialog is neither loading nor dismissed, and it is
		 * kept as headerView. When selecting outside recordingsMode, the tap only focuses the
		 * first focusable detail control. Otherwise a complete item whose backdropUrl is not an
		 * active state plays, and any other item opens the recording menu.
		 */
		@Override public void onClick(View v){switch(action){case 0:RecordingsDialog d=((RecordingsDialog)h.source);if(!d.loading&&!d.dismissed){SettingsSheet sheet=SettingsSheet.showWithActions(d.getContext(),"Delete recording?",item.streamUrl+"\n\nThis removes the recording file and its saved entry.","Delete","Keep",new RecordingTask2(d,item,5));sheet.titleView.setText("Recordings");d.headerView=sheet;}break;default:RecordingsDialog d2=((RecordingsDialog)h.source);d2.selectedId=item.id;ViewGroup p=d2.detailPanel;d2.showDetails(item);if(!d2.recordingsMode){for(int i=0;i<p.getChildCount();i++) if(p.getChildAt(i).isFocusable()){p.getChildAt(i).requestFocus();break;}break;}if(item.isComplete()&&!RecordingScheduler.isActiveState(item.backdropUrl))d2.playItem(item,false);else RecordingsDialog.showRecordingMenu(d2,item);}}
		public final MixedListAdapter h;
		/** The recording this row's action applies to. */
		public final MediaItem2 item;
	}
