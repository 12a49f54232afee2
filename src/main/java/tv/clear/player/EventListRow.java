/*
 * One labelled column of a sports guide: a header over a vertical RecyclerView whose rows come
 * from items through ChannelListAdapter2, with selectedIndex marking the chosen entry. setItems
 * replaces the contents while trying to keep the previous selection, and focusSelected moves focus
 * into the list or, when it is empty, to the parent's first filter button.
 */
package tv.clear.player;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class EventListRow extends LinearLayout {
	public final SportsGuideDialog parent;
	public final RecyclerView list;
	public final ArrayList<String> items;
	public final ChannelListAdapter2 adapter;
	public final IndexListener onPick;
	public final IndexListener onClose;
	public final TextView label;
	public int selectedIndex;

	public EventListRow(SportsGuideDialog parent, MainActivity activity, String labelText, IndexListener onChange, IndexListener onClose) {
		super(activity);
		this.items = new ArrayList();
		this.parent = parent;
		this.onPick = onChange;
		this.onClose = onClose;
		// 1 is vertical.
		this.setOrientation(1);
		this.label = AppUtils.createLabel(activity, labelText, 10, -4865077);
		this.label.setPadding(parent.dp(10), parent.dp(10), 0, parent.dp(12));
		this.addView(this.label);
		this.list = new RecyclerView(activity, null);
		this.list.setLayoutManager(new LinearLayoutManager(activity, 1, false));
		this.list.setHasFixedSize(true);
		this.list.setItemViewCacheSize(12);
		// Cap the recycled views kept for view type 0 at 24.
		this.list.getRecycledViewPool().setMaxRecycledViews(0, 24);
		this.list.setItemAnimator(null);
		this.adapter = new ChannelListAdapter2(this, activity);
		this.adapter.setHasStableIds(true);
		this.list.setAdapter(this.adapter);
		this.addView(this.list, new LinearLayout.LayoutParams(-1, 0, 1.0F));
	}

	public final void setItems(ArrayList newItems) {
		// An equal list is ignored, so repeated updates don't reset selection or focus.
		if (this.items.equals(newItems)) {
			return;
		}
		final RecyclerView list = this.list;
		// Read before the contents change, because it decides afterwards whether to refocus.
		final boolean hadFocus = list.hasFocus();
		String previous = this.selectedIndex < items.size() ? (String) items.get(selectedIndex) : "";
		this.items.clear();
		this.items.addAll(newItems);
		// The old selection is found by value in the new list; if it is gone, indexOf gives -1 and
		// the index falls back to 0.
		selectedIndex = Math.max(0, this.items.indexOf(previous));
		// For the parent's event column the saved choice for the current sport and league wins:
		// the pending value first, else the stored preference, else an empty key. Its index is
		// looked up in parent.visibleRows, not in items.
		if (this == this.parent.eventColumn) {
			String keyName = "selected_event:" + this.parent.selectedSport + ":" + this.parent.selectedLeague;
			String channelId = (String)this.parent.pendingPrefs.get(keyName);
			previous = channelId == null ? this.parent.prefs.getString(keyName, "") : channelId;
			for (int n=0; n<parent.visibleRows.size(); ++n ) {
				if (((EpgProgram) parent.visibleRows.get(n)).getKey().equals(previous)) {
					selectedIndex = n;
					break;
				}
			}
			list.scrollToPosition(this.selectedIndex);
		}
		this.adapter.notifyDataSetChanged();
		if (hadFocus) {
			this.focusSelected();
		}

	}

	public final void focusSelected() {
		if (this.items.isEmpty()) {
			if (!parent.filterButtons.isEmpty()) {
				((Button)this.parent.filterButtons.get(0)).requestFocus();
			}

		} else {
			int selected = Math.min(this.selectedIndex, this.items.size() - 1);
			list.scrollToPosition(selected);
			// Each call increments parent.lastFilter, so every posted FocusRetry2 carries a new
			// serial along with the clamped index.
			int serial = ++parent.lastFilter;
			list.postOnAnimation(new FocusRetry2(this, serial, selected, 0, 0));
		}
	}

	public final void updateLabelColors(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// Only attached child views are recoloured; each one's position comes from
		// getChildAdapterPosition, or is -1 without one, and only the row at selectedIndex gets the
		// highlight color.
		for (int position = 0; position < list.getChildCount(); ++position) {
			View itemView = list.getChildAt(position);
			TextView label = (TextView)itemView.findViewWithTag("sports_label");
			if (label != null) {
				int index = list.getChildAdapterPosition(itemView);
				int color = index == selectedIndex ? -7746401 : -1;
				label.setTextColor(color);
			}
		}
	}

}
