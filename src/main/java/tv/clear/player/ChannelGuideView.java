/*
 * Shows a channel list as a fixed pool of recycled rows placed by vertical translation over
 * model.visibleChannels, with an info bar pinned under the list for the selected channel's current
 * and next programme. D-pad keys change selectedIndex, clampScroll moves scrollOffset to keep it
 * in view, and refreshRows rebinds rows to the channels that fall in the visible band. onLayout
 * ends by calling refreshRows, so rows appear only once the view has a size. The refreshing flag
 * is shared by refreshRows and the focus request in dispatchKeyEvent, so a rebind can't start
 * while either is running.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.player.adapter.PlayerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ChannelGuideView extends ViewGroup {
	public final ChannelGuideDialog model;
	/**
	 * The pool never grows after construction, so a channel is shown only while a free row exists
	 * for it.
	 */
	public final ArrayList rows = new ArrayList();
	public final HashMap rowsByChannel = new HashMap();
	public final PlayerAdapter clickHandler = new PlayerAdapter(29, this);
	public final ProgramInfoView infoBar;
	public int selectedIndex;
	/**
	 * Pixels scrolled from the top of the list; row n is drawn at n * dp(36) - scrollOffset.
	 */
	public int scrollOffset;
	/**
	 * These three hold what the info bar last showed and are compared by reference to skip
	 * needless updates.
	 */
	public MediaItem currentChannel;
	public Programme currentProgramme;
	public Programme nextProgramme;
	public boolean refreshing;

	public ChannelGuideView(ChannelGuideDialog model, Context context) {
		super(context);
		this.model = model;
		this.setClipChildren(true);
		// 262144 is FOCUS_AFTER_DESCENDANTS, so a row gets focus before this group takes it
		// itself.
		this.setDescendantFocusability(262144);
		// Enough rows to cover the screen plus four spare, never fewer than 12; e.g. 1080 pixels
		// with 72-pixel rows gives 1080 / 72 + 4 = 19. The max(1, …) guards against a zero
		// divisor.
		int rowCount = Math.max(12, context.getResources().getDisplayMetrics().heightPixels/ Math.max(1, model.dp(36)) + 4);

		for(int count = 0; count < rowCount; ++count) {
			LogoOverlay row = new LogoOverlay(this, context);
			rows.add(row);
			ChannelRowView rowView = row.view;
			addView(rowView);
			rowView.setVisibility(4);
		}

		this.infoBar = new ProgramInfoView(model, context);
		// Kept out of accessibility traversal, although updateInfoBar still gives it a content
		// description.
		infoBar.setImportantForAccessibility(2);
		this.infoBar.setBackgroundColor(-435482087);
		this.addView(this.infoBar);
		this.infoBar.setVisibility(4);
	}

	/**
	 * Moves scrollOffset just enough to bring the selected row inside the list area, then clamps
	 * it to between 0 and the total row height minus the list height. With 72-pixel rows, a
	 * 600-pixel list and 20 channels, selecting index 10 gives top 720; 720 + 72 > 600, so the
	 * offset becomes 192, under the limit 1440 - 600 = 840. With 5 channels the limit is negative
	 * and the offset is forced to 0.
	 */
	public final void clampScroll() {
		ArrayList channels = this.model.visibleChannels;
		if (!channels.isEmpty() && this.getHeight() != 0) {
			int top = this.selectedIndex * model.dp(36);
			if (top < this.scrollOffset) {
				this.scrollOffset = top;
			} else if (top + model.dp(36) > this.scrollOffset+ this.visibleListHeight()) {
				this.scrollOffset = top+ model.dp(36) - visibleListHeight();
			}
			int offset = this.scrollOffset;
			int size = channels.size();
			int maxOffset = model.dp(36) * size - this.visibleListHeight();
			this.scrollOffset = Math.max(0, Math.min(offset, Math.max(0, maxOffset)));
		}
	}

	public final void refreshRows() {
		ArrayList rows = ChannelGuideView.this.rows;
		ChannelGuideDialog model = ChannelGuideView.this.model;
		ArrayList channels = model.visibleChannels;
		// Skipped while already running or before the view has a size.
		if (refreshing || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		refreshing = true;
		try {
			ArrayList visibleSportsPrograms = new ArrayList();
			HashSet visibleKeys = new HashSet();
			// Starts at the first channel whose row can overlap the top edge and stops at the
			// first row starting below the list area.
			int i = scrollOffset / Math.max(1, model.dp(36));
			for ( ; i < channels.size(); ++i) {
				int top = i * model.dp(36) - scrollOffset;
				if (top >= visibleListHeight()) {
					break;
				}
				if (top + model.dp(36) > 0) {
					visibleSportsPrograms.add(i);
					visibleKeys.add(((MediaItem) channels.get(i)).id);
				}
			}
			// Every row is marked free, then claimed again below; rows left unclaimed are hidden
			// at the end.
			for (Object oo : rows) {
				((LogoOverlay) oo).bound = false;
			}
			for (Object index : visibleSportsPrograms) {
				int n = (Integer) index;
				MediaItem channel = (MediaItem) channels.get(n);
				// First choice is a free row already holding this channel's id, so it keeps its
				// binding and focus.
				LogoOverlay match = null;
				for (Object oo : rows) {
					LogoOverlay row = (LogoOverlay) oo;
					if (row.bound) continue;
					if (row.channel != null && row.channel.id.equals(channel.id)) {
						match = row;
						break;
					}
				}

				// Otherwise reuse a free row whose channel is no longer on screen.
				if (match == null) {
					for (Object oo : rows) {
						LogoOverlay row = (LogoOverlay) oo;
						if (!row.bound) {
							// A free row whose channel is still visible is skipped, so it stays
							// available when that channel's own index comes up later in this pass.
							if (row.channel != null && visibleKeys.contains(row.channel.id)) continue;
							match = row;
							break;
						}
					}
				}

				// With no free row left, the channel is simply not drawn this pass.
				if (match != null) {
					ChannelRowView rowView = match.view;
					match.bound = true;
					// Reference comparison: a row matched by id but holding a different MediaItem
					// object is rebound too.
					if (match.channel != channel) {
						// Focus is dropped first so it doesn't stay on a row that now shows
						// another channel.
						if (rowView.hasFocus()) {
							rowView.clearFocus();
						}

						match.channel = channel;
						rowView.bind(channel, model.clock, channel.id.equals(model.defaultChannelKey), clickHandler);
					}

					// Runs on every pass, so a change of model.defaultChannelKey reaches rows that
					// keep their channel.
					rowView.setCurrentChannel(model.defaultChannelKey);
					rowView.setTranslationY((float)(n * model.dp(36) - scrollOffset));
					rowView.setVisibility(0);
				}
			}
			for (Object oo : rows) {
				LogoOverlay row = (LogoOverlay) oo;
				if (!row.bound) {
					row.view.setVisibility(4);
				}
			}

			this.infoBar.setVisibility(!channels.isEmpty() ? 0 : 4);
			this.updateInfoBar();
		} finally {
			// Cleared in finally so an exception while binding doesn't leave every later refresh
			// skipped.
			refreshing = false;
		}
	}

	 /**
	  * Redraws bound rows whose channel id is in keys, or all bound rows when keys is null.
	  */
	 public final void invalidateRows(Set keys) {
		 Iterator iterator = rows.iterator();

		 LogoOverlay row;
		 while(iterator.hasNext()) {
			 row = (LogoOverlay)iterator.next();
			 if (row.bound && (keys == null || keys.contains(row.channel.id))) {
				 row.view.invalidate();
			 }
		 }

		 this.updateInfoBar();
	 }

	public final int visibleListHeight() {
		return Math.max(0, this.getHeight() - this.model.dp(84));
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		final ChannelGuideDialog model = this.model;
		final ArrayList channels = model.visibleChannels;
		int keyCode = event.getKeyCode();
		// Up and down move the selection; left and right select the current channel.
		if (keyCode != 19 && keyCode != 20) {
			if ((keyCode == 21 || keyCode == 22) && event.getAction() == 0 && !channels.isEmpty()) {
				this.selectChannel((MediaItem) channels.get(selectedIndex));
			}
			return super.dispatchKeyEvent(event);
		} else if (event.getAction() == 0 && !channels.isEmpty()) {
			if (keyCode == 19 && selectedIndex == 0) {
				model.filterButton.requestFocus();
				return true;
			}

			int delta = keyCode == 20 ? 1 : -1;
			int size = channels.size();
			// Clamped, so down on the last row leaves the selection where it is.
			selectedIndex = Math.max(0, Math.min(size - 1, selectedIndex + delta));
			model.selectedChannelKey = ((MediaItem) channels.get(selectedIndex)).id;
			int oldOffset = this.scrollOffset;
			this.clampScroll();
			// Rows need rebinding only when the band moved; otherwise the selected row is already
			// bound.
			if (scrollOffset != oldOffset) {
				this.refreshRows();
			}
			// Makes any refreshRows reached while focus moves return early.
			refreshing = true;
			try {
				for (Object oo : rows) {
					LogoOverlay row = (LogoOverlay) oo;
					if (row.bound && row.channel.id.equals(model.selectedChannelKey)) {
						row.view.requestFocus();
						break;
					}
				}
			} finally {
				refreshing = false;
			}

			this.updateInfoBar();
			model.scheduleScrollSync();
		}

		return true;
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		ChannelGuideDialog model = this.model;
		ArrayList channels = model.visibleChannels;
		// Only ACTION_DOWN above the info bar maps to a channel; e.g. y = 100 with offset 192 and
		// 72-pixel rows gives (100 + 192) / 72 = index 4. selectedIndex isn't changed here, and
		// the event still reaches the children.
		if (event.getActionMasked() == 0 && event.getY() < (float)this.visibleListHeight()) {
			int index = ((int)event.getY() + scrollOffset) / Math.max(1, model.dp(36));
			if (index >= 0 && index < channels.size()) {
				this.selectChannel((MediaItem)channels.get(index));
			}
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Finds the programme airing at model.clock.lastTime and the first entry, in list order,
	 * starting at or after its end, then rewrites the bar only when the channel or either
	 * programme object changed.
	 */
	public final void updateInfoBar() {
		final ChannelGuideDialog model = this.model;
		final ArrayList channels = model.visibleChannels;
		if (channels.isEmpty()) {
			return;
		}
		if (selectedIndex < 0 || selectedIndex >= channels.size()) {
			return;
		}

		final MediaItem channel = (MediaItem) channels.get(selectedIndex);
		final List programs = channel.children;
		final Programme curr = TimeWindow.findEntryAt(model.clock.lastTime, programs);
		Programme next = null;
		// Without a current programme no next one is looked for, so the detail line falls back to
		// the channel's title and url.
		if (curr != null) {
			Iterator iterator = channel.children.iterator();

			while(iterator.hasNext()) {
				Programme candidate = (Programme)iterator.next();
				if (candidate.startTime >= curr.endTime) {
					next=candidate;
					break;
				}
			}
		}
		if (this.currentChannel != channel || this.currentProgramme != curr || this.nextProgramme != next) {
			this.currentChannel = channel;
			this.currentProgramme = curr;
			this.nextProgramme = next;
			final String title = curr == null ? channel.name : curr.title;
			String text = curr == null ? "Programme information unavailable" : AppUtils.formatTimeRange(curr.startTime, curr.endTime);
			String description = next == null ? channel.title + " \u00b7 " + channel.url : "Next: " + next.title + " \u00b7 " + DateFormat.format("h:mm a", next.startTime);
			ProgramInfoView infoBar = this.infoBar;
			infoBar.logoView.setItem(channel);
			// Text is replaced and lastWidth reset to -1 only when some string differs, so an
			// unchanged bar isn't invalidated.
			if (!infoBar.title.equals(title) || !infoBar.subtitle.equals(text) || !infoBar.description.equals(description)) {
				infoBar.title = title;
				infoBar.subtitle = text;
				infoBar.description = description;
				infoBar.lastWidth = -1;
				infoBar.invalidate();
			}
			infoBar.setContentDescription(title + ", " + text + ", " + description);
		}
	}

	/**
	 * Without pro access the counter is 0; with it, the larger of the stored guide days for the
	 * channel's source type and channel.state. Selection and scroll are left untouched.
	 */
	public final void selectChannel(MediaItem channel) {
		final boolean pro = AppUtils.hasProAccess(this.getContext(), 12);
		this.model.clock.windowLength = pro ? 172800000L : 7200000L;
		this.model.clock.counter = pro ? Math.max(AppUtils.readGuideDays(this.getContext().getSharedPreferences("library", 0), channel.sourceType), channel.state) : 0;
	}

	@Override
	public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(-1, -2);
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Iterator iterator = rows.iterator();

		while(iterator.hasNext()) {
			LogoOverlay row = (LogoOverlay)iterator.next();
			// Every row is laid out at the top; its vertical place comes only from translationY in
			// refreshRows.
			row.view.layout(0, 0, right - left, model.dp(36));
		}

		int infoTop = this.visibleListHeight();
		int infoBottom = this.visibleListHeight();
		infoBottom += this.model.dp(84);
		this.infoBar.layout(0, infoTop, right - left, infoBottom);
		// Layout is when width and height are first known, so rows are bound here.
		this.refreshRows();
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		ArrayList rowList = this.rows;
		ChannelGuideDialog dialog = this.model;
		Iterator iterator = rowList.iterator();

		while(iterator.hasNext()) {
			LogoOverlay row = (LogoOverlay)iterator.next();
			ChannelGuideDialog.measureExactly(row.view, width, dialog.dp(36));
		}

		int infoHeight = this.model.dp(84);
		ChannelGuideDialog.measureExactly(this.infoBar, width, infoHeight);
		this.setMeasuredDimension(width, height);
	}

	@Override
	public final boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
		// Returning false stops a focused row from asking ancestors to scroll; scrolling happens
		// only through scrollOffset.
		return false;
	}

}
