/*
 * Runs after a VOD title's details are fetched, filling in the detail panel and, in show mode,
 * building the episode UI. That UI has Play/Continue and Next Episode buttons, season tabs and a
 * horizontal episode list. The activity's detailSeq acts as a request token, so a result from an
 * older selection is dropped. The episode offered is the one with the best-ranked resume entry; if
 * none has one, it is the first unwatched episode, and failing that the first episode.
 */
package tv.clear.player;

import android.content.Context;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/** Applies fetched VOD details only when their request is still current. */
public final class EpisodeListLoader implements Runnable {
	public final VodLibraryActivity activity;
	public final int requestId;
	public final Quad[] slots;
	public final Quad detail;
	public final TextView titleView, descriptionView;
	public final LinearLayout detailLayout, actionLayout;
	public final XtreamVod.Title title;
	public final long timestamp;

	public EpisodeListLoader(VodLibraryActivity activity, int requestId, Quad[] slots, Quad detail, TextView titleView,
		TextView descriptionView, LinearLayout detailLayout, LinearLayout actionLayout, XtreamVod.Title title, long timestamp) {

		this.activity = activity;
		this.requestId = requestId;
		this.slots = slots;
		this.detail = detail;
		this.titleView = titleView;
		this.descriptionView = descriptionView;
		this.detailLayout = detailLayout;
		this.actionLayout = actionLayout;
		this.title = title;
		this.timestamp = timestamp;
	}

	@Override public void run() {
		// A newer request has changed detailSeq, so this result is stale and must not overwrite
		// the panel.
		if (requestId != activity.detailSeq) return;
		// slots[0] hands the detail, even when it is null, to whoever holds this array.
		slots[0] = detail;
		if (detail != null) { titleView.setText(detail.first); descriptionView.setText(detail.second); }
		else descriptionView.setText("Details are unavailable from this provider.");
		// Non-show titles, or a failed detail load, stop after the text.
		if (!activity.showMode || detail == null) return;
		List<ChannelKey> episodes = detail.fourth;

		if (!episodes.isEmpty()) {
			TreeMap<Integer, List<ChannelKey>> seasons = new TreeMap<>();
			ChannelKey fallback = episodes.get(0), continueEpisode = null;
			HashMap<String, Integer> resumeRanks = new HashMap<>();
			// Each resume key gets a rank by its position in resumePositions' iteration order, so
			// the first key gets 0. The lowest rank wins, which means the chosen episode depends
			// on that map's order.
			for (String resumeKey : (Set<String>) activity.resumePositions.keySet()) resumeRanks.put(resumeKey, resumeRanks.size());
			int bestRank = Integer.MAX_VALUE;
			for (ChannelKey episode : episodes) {
				seasons.computeIfAbsent(episode.rank, k -> new ArrayList<>()).add(episode);
				Integer rank = resumeRanks.getOrDefault(activity.episodeRequest(title, episode).id, Integer.MAX_VALUE);
				// For example, with keys ordered A, B, C (ranks 0, 1, 2) and episodes matching B
				// and C, continueEpisode becomes the episode for B.
				if (rank < bestRank) { bestRank = rank; continueEpisode = episode; }
			}
			activity.episodes = episodes;
			// No episode has a resume entry. The first episode not marked in "vod-watched" is
			// picked, and if all are marked, the first episode is kept.
			if (bestRank == Integer.MAX_VALUE) {
				continueEpisode = fallback;
				for (ChannelKey episode : episodes)
					if (!activity.getSharedPreferences("vod-watched", Context.MODE_PRIVATE)
						.getBoolean(activity.episodeRequest(title, episode).id, false)) {
						continueEpisode = episode; break;
					}
			}
			Button next = activity.addButton(actionLayout, "Next Episode", new TaskRunner(activity, title, 0));
			activity.nextEpisodeButton = next; activity.findNextEpisode(title, continueEpisode);
			Button play = activity.addButton(actionLayout, bestRank != Integer.MAX_VALUE ? "Continue " + VodLibraryActivity.episodeLabel(continueEpisode)
				: "Play " + VodLibraryActivity.episodeLabel(continueEpisode), new TaskRunnable2(activity, title, continueEpisode, 1));
			// The play button is moved to index 0 so it comes before Next Episode and the other
			// actions.
			actionLayout.removeView(play); actionLayout.addView(play, 0);
			// Focus moves to play only when nothing in the panel holds focus or the back button
			// does, so a focus the user placed elsewhere is not taken.
			if (detailLayout.findFocus() == null || detailLayout.findFocus() == detailLayout.findViewWithTag("detail-back"))
				play.requestFocus();

			HorizontalScrollView tabScroller = new HorizontalScrollView(activity);
			tabScroller.setHorizontalScrollBarEnabled(false);
			LinearLayout tabs = new LinearLayout(activity);
			tabScroller.addView(tabs); detailLayout.addView(tabScroller);

			RecyclerView episodeList = new RecyclerView(activity, null);
			episodeList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
			episodeList.setItemAnimator(null);
			detailLayout.addView(episodeList, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(activity, 174)));
			activity.episodeList = episodeList;

			// The TreeMap gives seasons in ascending number order. The tab for continueEpisode's
			// season is clicked, so that season's episodes load into the list first.
			for (var season : seasons.entrySet()) {
				Button tab = activity.addButton(tabs, "Season " + season.getKey(), new ClassTouchRunnable(2));
				tab.setOnClickListener(new CategoryClickListener(activity, tabs, tab, episodeList, title, season));
				activity.episodeButtons.put(season.getKey(), tab);
				if (season.getKey() == continueEpisode.rank) tab.performClick();
			}
		} else detailLayout.addView(AppUtils.createLabel(activity, "This show has no available episodes.", 14, 0xFFB5C3CB));
		// Timing is logged only when episodes were actually shown.
		if (!episodes.isEmpty()) activity.logTiming("episodes", timestamp);
	}
}
