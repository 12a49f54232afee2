/*
 * Rows of one sports guide column (EventListRow). The sport column shows the sport's icon and its
 * number of events, the competition column the competition with its badge and a live mark, and
 * the event column the event's title, time, status, channel count and team badges. Focus picks a
 * row (section.onPick), a click picks and opens it (ActionClickListener 8) and a long press offers
 * following it (FollowLongClickListener).
 */
package tv.clear.player;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Each adapter serves one column: the section it is built with is compared with the dialog's
 * sportColumn and competitionColumn to pick the binding, and any other section is bound as the
 * event column. section.items holds each row's name.
 */
public final class ChannelListAdapter2 extends RecyclerView.Adapter<ChannelItemViewHolder> {
    public final EventListRow section;
    public final MainActivity activity;

    public ChannelListAdapter2(EventListRow section, MainActivity activity) {
        this.section = section;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return section.items.size();
    }

    @Override
    public long getItemId(int position) {
        // The name's hash times 31, plus the position, so equal names at different positions get
        // different ids. For example, hash 7 at position 2 gives 219.
        return section.items.get(position).hashCode() * 31L + position;
    }

    @Override
    public ChannelItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the row's views and listeners are built here; their content is set in
        // onBindViewHolder. The children go in this order: icon, primary artwork, the text column,
        // secondary artwork, badge, then status.
        SportsGuideDialog dialog = section.parent;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setPadding(dialog.dp(10), dialog.dp(8), dialog.dp(10), dialog.dp(8));
        row.setBackground(AppUtils.createRoundedBackground(Color.TRANSPARENT, 9, activity));
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        ImageView icon = new ImageView(activity);
        row.addView(icon, new LinearLayout.LayoutParams(dialog.dp(22), dialog.dp(22)));
        ArtworkView primary = new ArtworkView(activity, dialog.repository);
        row.addView(primary, new LinearLayout.LayoutParams(dialog.dp(24), dialog.dp(24)));
        LinearLayout text = AppUtils.createVerticalLayout(activity);
        text.setPadding(dialog.dp(8), 0, dialog.dp(8), 0);
        android.widget.TextView title = AppUtils.createLabel(activity, "", 13, Color.WHITE);
        title.setTag("sports_label");
        text.addView(title);
        android.widget.TextView subtitle = AppUtils.createLabel(activity, "", 10, 0xffb5c3cb);
        text.addView(subtitle);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        ArtworkView secondary = new ArtworkView(activity, dialog.repository);
        row.addView(secondary, new LinearLayout.LayoutParams(dialog.dp(24), dialog.dp(24)));
        ArtworkView2 badge = new ArtworkView2(activity, dialog.repository, false);
        badge.setVisibility(View.GONE);
        row.addView(badge, new LinearLayout.LayoutParams(dialog.dp(24), dialog.dp(24)));
        android.widget.TextView status = AppUtils.createLabel(activity, "", 10, 0xff89cc9f);
        row.addView(status);
        ChannelItemViewHolder holder = new ChannelItemViewHolder(row, icon, badge, title, subtitle, primary, secondary, status);
        row.setOnClickListener(new ActionClickListener(this, holder, 8));
        // The position is read when focus arrives, because the holder is reused for other rows. It
        // is -1 while the holder is not bound, so such a row does not call onPick.
        row.setOnFocusChangeListener((view, focused) -> {
            view.setBackground(AppUtils.createRoundedBackground(focused ? 0x3389cc9f : Color.TRANSPARENT, 9, activity));
            int position = holder.getBindingAdapterPosition();
            if (focused && position >= 0) section.onPick.onIndexChanged(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ChannelItemViewHolder holder, int position) {
        SportsGuideDialog dialog = section.parent;
        String name = section.items.get(position);
        // Set on every bind rather than in onCreateViewHolder, because the row's name changes each
        // time the holder is recycled.
        holder.itemView.setOnLongClickListener(new FollowLongClickListener(this, holder, name));
        // The row at section.selectedIndex gets its own title colour; every other row is white.
        holder.titleText.setTextColor(position == section.selectedIndex ? -7746401 : -1);
        // The icon, both artwork views and the status are cleared first, so nothing from an
        // earlier binding of this holder stays visible. Each branch below then shows only what it
        // needs.
        holder.icon.setVisibility(View.GONE);
        holder.primaryAction.setVisibility(View.GONE);
        holder.secondaryAction.setVisibility(View.GONE);
        holder.statusText.setText("");
        if (section == dialog.sportColumn) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(new SportIconDrawable(name));
            holder.titleText.setText(name);
            int count = dialog.eventsBySport.getOrDefault(name, Collections.emptyList()).size();
            // An empty list gives a blank subtitle, 1 gives "1 event" and 3 gives "3 events".
            holder.subtitleText.setText(count == 0 ? "" : count + (count == 1 ? " event" : " events"));
            holder.itemView.setContentDescription(name);
        } else if (section == dialog.competitionColumn) {
            holder.primaryAction.setVisibility(View.VISIBLE);
            // Java evaluates resolveLabel before getOrDefault runs, even when logoUrls has the
            // name. The saved logo wins; otherwise the resolved label is used.
            holder.primaryAction.setText(dialog.logoUrls.getOrDefault(name,
                    dialog.fetcher.resolveLabel(dialog.selectedSport, name, "")));
            holder.titleText.setText(name);
            boolean live = dialog.liveKeys.contains(name);
            holder.subtitleText.setText(live ? "Live now" : "");
            holder.itemView.setContentDescription(name + (live ? ", live now" : ""));
        } else if (position < dialog.visibleRows.size()) {
            EpgProgram row = dialog.visibleRows.get(position);
            long now = System.currentTimeMillis();
            boolean live = row.isLiveAt(now);
            DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
            // A live event starts with "Live · ". A start less than 24 h from now, including a
            // start in the past, shows only the time range. A start 30 h away gets the medium date
            // in front of the times.
            String when = (live ? "Live · " : row.startTime - now < 86_400_000L ? ""
                    : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(row.startTime)) + " ")
                    + time.format(new Date(row.startTime)) + "–" + time.format(new Date(row.endTime));
            int channels = row.events.size();
            holder.titleText.setText(row.channelId);
            // The channel count is added only when there is at least one channel. For example, 2
            // channels gives "18:00–20:00 · 2 channels".
            holder.subtitleText.setText(when + (channels == 0 ? "" : " · " + channels + (channels == 1 ? " channel" : " channels")));
            holder.statusText.setText(row.status);
            if (row.fixture) {
                holder.primaryAction.setVisibility(View.VISIBLE);
                holder.secondaryAction.setVisibility(View.VISIBLE);
                // A fixture's first artwork uses the referee, then the round, and falls back to
                // the label resolved from the event's competition fields and awayTeam.
                holder.primaryAction.setText(!row.referee.isEmpty() ? row.referee
                        : !row.round.isEmpty() ? row.round
                        : dialog.fetcher.resolveLabel(row.channelName, row.channelUrl, row.awayTeam));
                holder.secondaryAction.setText(row.commentary);
            }
            // The spoken description is the title plus the same time text, without the channel
            // count or the status.
            holder.itemView.setContentDescription(row.channelId + ", " + when);
        }
    }
}
