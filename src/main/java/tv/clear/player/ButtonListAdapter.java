/*
 * Lists MediaItem entries for the sports guide dialog as one-line buttons whose text joins the
 * item's name, title and url. Buttons are created blank in onCreateViewHolder and filled in
 * onBindViewHolder. A click hands the item, the shared selectedFlags array and the popup to a
 * ChannelPickClickListener.
 */
package tv.clear.player;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.ComponentDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** Adapter showing each item as a single-line button. */
public final class ButtonListAdapter extends RecyclerView.Adapter {
	public final SportsGuideDialog host;
	public final ArrayList items;
	public final EpgProgram listener;
	public final boolean[] selectedFlags;
	public final ComponentDialog popup;

	public ButtonListAdapter(SportsGuideDialog host, ArrayList items, EpgProgram listener, boolean[] selectedFlags, ComponentDialog popup) {

		this.host = host;
		this.items = items;
		this.listener = listener;
		this.selectedFlags = selectedFlags;
		this.popup = popup;
	}

	@Override public int getItemCount() { return items.size(); }

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// items is a raw list, so every element must be a MediaItem or this cast fails at bind
		// time.
		MediaItem item = (MediaItem) items.get(position);
		Button button = (Button) holder.itemView;
		button.setText(item.name + " · " + item.title + " · " + item.url);
		// A new listener is set on every bind, so a recycled button always acts on the item it
		// currently shows.
		button.setOnClickListener(new ChannelPickClickListener(this, listener, item, selectedFlags, popup));
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Button button = AppUtils.createActionButton(host.getContext(), "", new ClassTouchRunnable(0));
		button.setSingleLine(true);
		button.setEllipsize(TextUtils.TruncateAt.END);
		// The width is -1 (MATCH_PARENT) and the height is a fixed 44dp. Long text is cut with a
		// trailing ellipsis instead of wrapping.
		button.setLayoutParams(new RecyclerView.LayoutParams(-1, host.dp(44)));
		return new SimpleViewHolder(button);
	}

}
