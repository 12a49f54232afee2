/*
 * Keeps an in-memory index from leagues to badge image URLs, filled by indexLeagues from league
 * JSON and read by resolveLabel. Keys take the form "id:<idLeague>" or "<sport
 * category>:<normalized name>". A lookup tries the id first and falls back to the category plus
 * the canonical name. requestSport queues at most one LeagueCacheTask per sport on a single-thread
 * executor. close marks the index closed, stops both executors and clears the main-thread handler.
 */
package tv.clear.player;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sports.FixturesCache;

public final class LeagueBadgeIndex implements AutoCloseable {
    public final DispatchRunnable pendingDispatch = new DispatchRunnable(10, this);
    public final FixturesCache helper;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SportsGuideTask settings;
    public final ConcurrentHashMap<String, String> badgeCache = new ConcurrentHashMap<>();
    /**
     * Remembers every sport name already requested and is never cleared, so each sport is queued
     * at most once per instance.
     */
    public final HashSet<String> requestedSports = new HashSet<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Has exactly one worker thread, and its queue is a TaskQueue.
     */
    public final ThreadPoolExecutor lookupExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new TaskQueue(1));
    public volatile boolean closed;

    public LeagueBadgeIndex(MainActivity activity, SportsGuideTask session) {
        this.helper = new FixturesCache(activity);
        this.settings = session;
    }

    /**
     * A non-empty leagueKey such as "4328" is tried as "id:4328" first. Otherwise the sport is
     * mapped to its category and the competition reduced to its canonical, normalized name. A miss
     * returns "", never null.
     */
    public final String resolveLabel(String sport, String competition, String leagueKey) {
        String badge;
        ConcurrentHashMap<String, String> badgeCache = this.badgeCache;
        if (leagueKey == null || leagueKey.isEmpty()) {
            badge = null;
        } else {
            badge = badgeCache.get("id:" + leagueKey);
        }
        if (badge != null) {
            return badge;
        }
        String category = AppUtils.mapSportCategory(sport);
        competition = AppUtils.canonicalLeagueName(competition);
        return badgeCache.getOrDefault(category + ":" + TeamNameMatcher.normalizeText(competition), "");
    }

    /**
     * Skips entries that are not objects, have no detected sport or have no usable image. A
     * missing or literal "null" strBadge falls back to strLogo. Later entries overwrite earlier
     * ones under the same key.
     */
    public final void indexLeagues(JSONArray leagues) {
        for (int index = 0; index < leagues.length(); index++) {
            JSONObject league = leagues.optJSONObject(index);
            if (league == null) {
                continue;
            }
            String name = league.optString("strLeague", "");
            String sport = AppUtils.detectSportCategory(league.optString("strSport", ""), name);
            if (sport.isEmpty()) {
                continue;
            }
            String badge = league.optString("strBadge", "");
            if (badge.isEmpty() || badge.equals("null")) {
                badge = league.optString("strLogo", "");
            }
            badge = FixturesCache.normalizeImageUrl(badge);
            if (badge.isEmpty()) {
                continue;
            }
            String leagueId = league.optString("idLeague", "");
            if (!leagueId.isEmpty()) {
                ConcurrentHashMap<String, String> cache = badgeCache;
                String key = "id:" + leagueId;
                cache.put(key, badge);
            }
            // Each badge is stored under the raw name, the canonical name and every alias. For
            // example, "A; B|C" yields A, B and C after trimming, and empty pieces are skipped.
            putBadge(sport, name, badge);
            putBadge(sport, AppUtils.canonicalLeagueName(name), badge);
            String aliases = league.optString("strLeagueAlternate", "");
            for (String alias : aliases.split("[;|]")) {
                if (!alias.trim().isEmpty()) {
                    putBadge(sport, alias.trim(), badge);
                }
            }
        }
    }

    /**
     * Builds the same category and normalized-name key that resolveLabel reads.
     */
    public final void putBadge(String sport, String competition, String badge) {
        competition = AppUtils.mapSportCategory(sport) + ":" + TeamNameMatcher.normalizeText(competition);
        badgeCache.put(competition, badge);
    }


    @Override
    public final void close() {
        // The flag is set first so requestSport stops queuing. shutdownNow interrupts running work
        // and drops anything queued.
        closed = true;
        lookupExecutor.shutdownNow();
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Maps the category to the name used for fetching, so "F1" becomes "Motorsport" and "NRL"
     * becomes "Rugby". An unmatched category keeps the caller's original string. "Other sport" and
     * names already in requestedSports are skipped, and add marks a sport before queuing, so a
     * rejected submit is never retried.
     */
    public final void requestSport(String sport) {
        if (closed || sport.isEmpty()) {
            return;
        }
        String category = AppUtils.mapSportCategory(sport);
        switch (category) {
            case "Soccer":
                sport = "Soccer";
                break;
            case "Motorsport":
            case "F1":
                sport = "Motorsport";
                break;
            case "Rugby":
            case "NRL":
                sport = "Rugby";
                break;
            case "Australian football":
                sport = "Australian Football";
                break;
            case "American football":
                sport = "American Football";
                break;
            case "Ice hockey":
                sport = "Ice Hockey";
                break;
            default:
                break;
        }
        if (sport.equals("Other sport") || !requestedSports.add(sport)) {
            return;
        }
        try {
            executor.execute(new LeagueCacheTask(this, sport, 0));
        } catch (RejectedExecutionException e) {
            // Ignored once the executor has been shut down by close().
        }
    }

}
