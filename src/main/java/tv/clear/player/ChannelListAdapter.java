/*
 * Feeds one of two lists from shared MainActivity state, chosen by mode. Mode 0 binds channel rows
 * from filteredChannels; any other mode binds group labels from groupLabels, paired with
 * ChannelGroup2 entries in focusItems. getItemCount() reports the size of whichever list the mode
 * uses. getItemId() gives each row a 64-bit id hashed from its content. onCreateViewHolder()
 * builds a row view and onBindViewHolder() fills it from the activity's current channel,
 * recording, reorder and filter state.
 */
package tv.clear.player;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class ChannelListAdapter extends RecyclerView.Adapter {
    public final int mode;
    public final MainActivity activity;

    public ChannelListAdapter(MainActivity activity, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.activity = activity;
                setHasStableIds(true);
                break;
            default:
                this.activity = activity;
        }
    }

    @Override
    public final int getItemCount() {
        switch (mode) {
            case 0:
                return activity.filteredChannels.size();
            default:
                return activity.groupLabels.size();
        }
    }

    @Override
    public final long getItemId(int position) {
        switch (mode) {
            case 0: {
                String id = ((MediaItem) activity.filteredChannels.get(position)).id;
                // 64-bit FNV-1a over the id's chars: xor each char in, then multiply by the FNV
                // prime. The row id therefore follows the channel's id string rather than its
                // position in the filtered list.
                long hash = 0xcbf29ce484222325L;
                for (int i = 0; i < id.length(); i++) {
                    hash ^= id.charAt(i);
                    hash *= 0x100000001b3L;
                }
                return hash;
            }
            default: {
                ArrayList<ChannelGroup2> g = activity.focusItems;
                // groupLabels can be longer than focusItems. Trailing rows with no ChannelGroup2
                // simply use their position as the id.
                if (position >= g.size()) {
                    return position;
                }
                ChannelGroup2 gr = g.get(position);
                // Joins the fields that identify a group. For example, playlist p1, not the all
                // group, group News gives "p1|false|News", so the same group name in two playlists
                // hashes differently.
                String id = gr.playlistId + "|" + gr.header + "|" + gr.group;
                long hash2 = 0xcbf29ce484222325L;
                for (int i2 = 0; i2 < id.length(); i2++) {
                    hash2 ^= id.charAt(i2);
                    hash2 *= 0x100000001b3L;
                }
                return hash2;
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case 0: {
                ChannelRowView row = (ChannelRowView) holder.itemView;
                MainActivity a = activity;
                MediaItem channel = (MediaItem) a.filteredChannels.get(position);
                boolean wide = a.prefs.getBoolean("roomy_guide", false);
                // 38 dp normally, 48 dp with the roomy_guide preference. The height is only
                // changed and relaid out when it differs, so rebinding a row that is already sized
                // costs no layout pass.
                int rowHeight = a.dp(wide ? 48 : 38);
                if (row.getLayoutParams().height != rowHeight) {
                    row.getLayoutParams().height = rowHeight;
                    row.requestLayout();
                }
                row.bind(channel, a.clock, a.currentChannel != null && a.currentChannel.id.equals(channel.id), a.overlayRunnable);
                String key = channel.id;
                row.setRecording(a.pendingRecording != null && a.pendingRecording.sourceId.equals(key));
                row.setReordering(a.reorderSession != null && a.reorderMode && a.reorderSession.channelId.equals(key));
                break;
            }
            default: {
                TextViewHolder th = (TextViewHolder) holder;
                LongPressKeyHandler h = th.helper;
                TextView l = th.label;
                h.cancelLongPress();
                MainActivity a2 = activity;
                ArrayList<ChannelGroup2> g = a2.focusItems;
                ArrayList<String> lab = a2.groupLabels;
                // Rows past the end of focusItems get a ChannelGroup2 built on the spot from their
                // label, in the selected playlist and not marked as the all group.
                ChannelGroup2 gr = position < g.size() ? g.get(position) : new ChannelGroup2(a2.selectedPlaylist, lab.get(position), lab.get(position), false);
                String label = gr.label;
                String group = gr.group;
                String p = gr.playlistId;
                boolean allGroup = gr.header;
                l.setText(label);
                l.setTypeface(null, Typeface.NORMAL);
                // Indent is 8 dp for the all group, otherwise 20 dp when only one playlist is
                // shown and 10 dp when there are several.
                l.setPadding(a2.dp(allGroup ? 8 : a2.isSinglePlaylist() ? 20 : 10), 0, a2.dp(8), 0);
                l.setContentDescription(allGroup ? gr.label : a2.playlistName(p) + ", " + group);
                // A row is highlighted when its playlist is selected and the filter matches. The
                // all group matches an empty groupFilter; any other group matches when groupFilter
                // equals its name.
                l.setSelected(a2.selectedPlaylist.equals(p) && (allGroup ? a2.groupFilter.isEmpty() : a2.groupFilter.equals(group)));
                l.setOnClickListener(new ActionClickListener(this, gr, 5));
                l.setOnLongClickListener(new LongClickHandler(this, gr, 0));
                l.setOnFocusChangeListener(new FocusChangeHandler2(this, th, gr, 0));
                l.setOnKeyListener(new PlayerKeyListener(this, th, gr));
                break;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MainActivity a = activity;
        switch (mode) {
            case 0: {
                ChannelRowView row = new ChannelRowView(a);
                row.setLogos(a.imageLoader);
                // Width -1 is match-parent. The 38 dp height is only a starting value;
                // onBindViewHolder() resizes the row when roomy_guide is on.
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, a.dp(38)));
                return new SimpleViewHolder(row);
            }
            default: {
                int style = MainActivity.DEFAULT_MODE;
                TextView l = a.makeLabel(12, -1, "");
                l.setGravity(16);
                l.setSingleLine(true);
                l.setEllipsize(TextUtils.TruncateAt.END);
                l.setFocusable(true);
                l.setClickable(true);
                l.setBackground(a.focusedButtonDrawable());
                l.setLayoutParams(new RecyclerView.LayoutParams(-1, a.dp(30)));
                return new TextViewHolder(l);
            }
        }
    }
}
