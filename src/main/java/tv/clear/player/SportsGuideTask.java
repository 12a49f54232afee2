package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;

import app.sports.FixturesCache;
import androidx.recyclerview.widget.RecyclerView;

public final class SportsGuideTask implements Runnable {
    public final SportsGuideDialog dialog;
    public final int action;

    public SportsGuideTask(SportsGuideDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                dialog.prefetchUpcoming();
                return;
            case 1:
                dialog.dismiss();
                return;
            case 2: {
                SportsGuideDialog dialog = this.dialog;
                if (dialog.disposed) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                long delay = AppUtils.computeRetryDelay(
                        now, dialog.lastAttemptMs, dialog.pendingTimestamp);
                if (delay > 0L) {
                    if (dialog.pendingTimestamp == 0L) dialog.pendingTimestamp = now;
                    dialog.uiHandler.postDelayed(dialog.refreshTick, delay);
                    return;
                }
                dialog.pendingTimestamp = 0L;
                // Refresh the labels of the rows currently on screen in both columns.
                for (EventListRow list : new EventListRow[]{dialog.competitionColumn, dialog.eventColumn}) {
                    LinearLayoutManager layout = (LinearLayoutManager) list.list.getLayoutManager();
                    int first = layout.findFirstVisibleItemPosition();
                    int last = layout.findLastVisibleItemPosition();
                    if (first < 0 || last < first) {
                        continue;
                    }
                    for (int i = first; i <= last; i++) {
                        RecyclerView.ViewHolder holder = list.list.findViewHolderForAdapterPosition(i);
                        if (!(holder instanceof ChannelItemViewHolder) || i >= list.items.size()) {
                            continue;
                        }
                        ChannelItemViewHolder item = (ChannelItemViewHolder) holder;
                        if (list == dialog.competitionColumn) {
                            String sport = list.items.get(i);
                            item.primaryAction.setText(dialog.logoUrls.getOrDefault(sport,
                                    dialog.fetcher.resolveLabel(dialog.selectedSport, sport, "")));
                        } else if (i < dialog.visibleRows.size()) {
                            EpgProgram row = dialog.visibleRows.get(i);
                            if (!row.fixture) {
                                continue;
                            }
                            item.primaryAction.setText(
                                    !row.referee.isEmpty() ? row.referee
                                            : !row.round.isEmpty() ? row.round
                                            : dialog.fetcher.resolveLabel(row.channelName, row.channelUrl, row.awayTeam));
                            item.secondaryAction.setText(row.commentary);
                        }
                    }
                }
                return;
            }
            case 3:
                dialog.savePreferences();
                return;
            case 4: {
                dialog.deferredOpen = false;
                boolean rebuild = dialog.rowsDirty;
                dialog.rowsDirty = false;
                if (rebuild) {
                    dialog.rebuildSports();
                } else {
                    dialog.refreshRows();
                }
                return;
            }
            case 5:
                if (dialog.disposed || dialog.competitionColumn == null) {
                    return;
                }
                dialog.uiHandler.removeCallbacks(dialog.refreshTick);
                dialog.uiHandler.postDelayed(dialog.refreshTick, 80L);
                return;
            case 6: {
                ArrayList<ActionItem> items = new ArrayList<>();
                SettingsDialog[] ref = new SettingsDialog[1];
                items.add(new ActionItem("Channels available · " + (dialog.browseAvailable ? "On" : "Off"),
                        new MenuActionTask2(dialog, ref, 0)));
                items.add(new ActionItem("Show all statuses", new MenuActionTask2(dialog, ref, 1)));
                items.add(new ActionItem(dialog.refreshFailed
                        ? "Last refresh failed · saved results kept"
                        : dialog.loading
                        ? "Refreshing · saved results remain visible"
                        : "Saved sports guide is available",
                        new DismissRunnable(ref, 2)));
                items.add(new ActionItem("Manage followed sports, teams and competitions",
                        new MenuActionTask2(dialog, ref, 2)));
                items.add(new ActionItem("Search events", new MenuActionTask2(dialog, ref, 3)));
                items.add(new ActionItem("Choose date", new MenuActionTask2(dialog, ref, 4)));
                items.add(new ActionItem(AppUtils.withProLabel(
                        "Following only · " + (dialog.favouritesOnly ? "On" : "Off"), 17),
                        new MenuActionTask2(dialog, ref, 5)));
                items.add(new ActionItem("Clear options", new MenuActionTask2(dialog, ref, 6)));
                items.add(new ActionItem("Refresh sports guide", new MenuActionTask2(dialog, ref, 7)));
                LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
                sections.put("Sports Guide options", items);
                ref[0] = new SettingsDialog(dialog.getContext(), "Options", sections);
                ref[0].openSection("Sports Guide options");
                SportsGuideDialog.installBackHandler(ref[0]);
                return;
            }
            case 7: {
                SportsGuideDialog dialog2 = this.dialog;
                long time = System.currentTimeMillis();
                FixturesCache cache = new FixturesCache(dialog2.getContext());
                ResultConsumer2 callback = new ResultConsumer2(dialog2, 1);
                ItemList fixtures = AppUtils.loadGuideSnapshot((File) cache.first, time);
                if (fixtures == null) {
                    fixtures = cache.loadFixtures(time, false, callback, false);
                }
                dialog2.uiHandler.post(new ResultUpdater(dialog2, fixtures, 0));
                try {
                    dialog2.fetchExecutor.execute(new RecordRunnable(dialog2, cache, time, callback));
                    return;
                } catch (RejectedExecutionException ignored) {
                    return;
                }
            }
            case 8: {
                SportsGuideDialog dialog3 = this.dialog;
                long time2 = System.currentTimeMillis();
                long start = SystemClock.elapsedRealtime();
                Context context = dialog3.getContext();
                List<MediaItem> channels = dialog3.playlistChannels;
                String sourceSignature = "";
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    OutputStream output = new BufferedOutputStream(
                            new DigestOutputStream(new NullOutputStream(1), digest), 32 * 1024);
                    TreeSet<String> sources = new TreeSet<>();
                    for (MediaItem channel : channels) {
                        sources.add(channel.sourceType);
                        String encoded = channel.id + "\u0000" + channel.name + "\u0000" + channel.url + "\u0000"
                                + channel.thumb + "\u0000" + channel.image + "\u0000" + channel.quality + "\u0000"
                                + channel.notes + "|" + channel.selected + "|" + channel.hidden + "|"
                                + (channel.groupId != null ? channel.groupId : channel.rank);
                        output.write(encoded.getBytes(StandardCharsets.UTF_8));
                    }
                    SharedPreferences prefs = context.getSharedPreferences("library", 0);
                    for (String source : sources) {
                        String revision = prefs.getString("guide_data_revision_" + source,
                                Long.toString(prefs.getLong("guide_updated_" + source, 0L)));
                        output.write((source + ":" + revision).getBytes(StandardCharsets.UTF_8));
                    }
                    output.flush();
                    StringBuilder signature = new StringBuilder(64);
                    char[] hex = "0123456789abcdef".toCharArray();
                    for (byte value : digest.digest()) {
                        int unsigned = value & 0xff;
                        signature.append(hex[unsigned >>> 4]).append(hex[unsigned & 15]);
                    }
                    sourceSignature = signature.toString();
                } catch (Exception ignored) {
                }
                dialog3.lastQuery = sourceSignature;
                Log.d("ClearTVPerf", "sports_signature_ms=" + (SystemClock.elapsedRealtime() - start));
                ArrayList previewRows = EventUtils.mergeDuplicates(AppUtils.readGuideSnapshotEntries(
                        new File(dialog3.getContext().getCacheDir(), "sports-preview.bin"),
                        dialog3.lastQuery,
                        dialog3.playlistChannels,
                        time2));
                if (previewRows != null && !previewRows.isEmpty()) {
                    dialog3.uiHandler.post(new PreviewSaveTask(dialog3, previewRows, 0));
                }
                start = SystemClock.elapsedRealtime();
                ArrayList prepared = EventUtils.mergeDuplicates(AppUtils.readGuideSnapshotEntries(
                        new File(dialog3.getContext().getCacheDir(), "sports-prepared.bin"),
                        dialog3.lastQuery,
                        dialog3.playlistChannels,
                        time2));
                boolean cachePrepared = false;
                if (prepared != null) {
                    // The prepared cache counts as fresh for one hour after the time stored in its header.
                    try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(
                            new File(dialog3.getContext().getCacheDir(), "sports-prepared.bin"))))) {
                        if (input.readInt() == 1447514932) {
                            long savedAt = input.readLong();
                            cachePrepared = time2 >= savedAt && time2 - savedAt < 3600000L;
                        }
                    } catch (IOException ignored) {
                    }
                }
                Log.d("ClearTVPerf", "sports_cache_read_ms=" + (SystemClock.elapsedRealtime() - start));
                List rows = prepared != null ? prepared
                        : previewRows != null ? previewRows
                        : Collections.emptyList();
                dialog3.uiHandler.post(new DeferredTask(3, dialog3, prepared, rows, cachePrepared));
                if (cachePrepared) {
                    return;
                }
                synchronized (dialog3) {
                    if (!dialog3.stopped && !dialog3.disposed) {
                        dialog3.stopped = true;
                        dialog3.prefetching = false;
                        dialog3.dataLoaded = false;
                        dialog3.lookupExecutor.execute(new SportsIndexTask(2, time2, dialog3));
                    }
                }
                return;
            }
            default: {
                SportsGuideDialog dialog4 = this.dialog;
                ItemList result = new FixturesCache(dialog4.getContext())
                        .loadFixtures(System.currentTimeMillis(), true, null, true);
                dialog4.uiHandler.post(new ResultUpdater(dialog4, result, 3));
                return;
            }
        }
    }
}
