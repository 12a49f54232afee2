/*
 * Keeps a LeagueBadgeIndex fed with league records cached as JSON files in the FixturesCache
 * directory. Each task reads the same file and passes the data to owner.indexLeagues. It then
 * reposts owner.pendingDispatch 60 ms later, so a burst of updates leads to one dispatch. The
 * owner's closed flag is checked before each step because the task may finish after the owner is
 * closed.
 */
package tv.clear.player;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import app.sports.FixturesCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mode 0 indexes the cached league list and queues mode 1; mode 1 refreshes the cache when it is
 * missing or a week old, then indexes it.
 */
public final class LeagueCacheTask implements Runnable {
  public final LeagueBadgeIndex owner;
  public final String leagueName;
  public final int mode;

  public LeagueCacheTask(LeagueBadgeIndex owner, String leagueName, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.leagueName = leagueName;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
    LeagueBadgeIndex owner = this.owner;
    String leagueName = this.leagueName;
    JSONArray leagues = null;
    FixturesCache cache = owner.helper;
    // Lower-cases the league name and replaces each run of non-alphanumeric characters with one
    // dash: Premier League becomes leagues-premier-league.json.
    File cached = new File((File) cache.first,
        "leagues-" + leagueName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".json");
    try {
      // Files of 4 MiB or more, and any read or parse error, count as no cache.
      if (cached.isFile() && cached.length() < 4L * 1024 * 1024)
        leagues =
            new JSONArray(
                new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
    if (leagues == null) leagues = new JSONArray();
    if (!owner.closed) {
      // Only a non-empty list is indexed and dispatched here; the refresh task is queued either
      // way.
      if (leagues.length() > 0) {
        owner.indexLeagues(leagues);
        // Removing the pending callback first keeps at most one dispatch queued, pushed back to 60
        // ms after the latest indexing.
        owner.handler.removeCallbacks(owner.pendingDispatch);
        owner.handler.postDelayed(owner.pendingDispatch, 60L);
      }
      if (!owner.closed)
        try {
          owner.lookupExecutor.execute(new LeagueCacheTask(owner, leagueName, 1));
        } catch (RejectedExecutionException ignored) {}
    }
        break;
      }

      default: {
    LeagueBadgeIndex owner = this.owner;
    String leagueName = this.leagueName;
    JSONArray leagues = null;
    FixturesCache cache = owner.helper;
    long now = System.currentTimeMillis();
    File cached = new File((File) cache.first,
        "leagues-" + leagueName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".json");
    try {
      if (cached.isFile() && cached.length() < 4L * 1024 * 1024)
        leagues =
            new JSONArray(
                new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
    // A last-modified time ahead of now also forces a refetch, as does an unreadable file.
    if (leagues == null || now < cached.lastModified()
        || now - cached.lastModified() >= 7L * 24 * 60 * 60 * 1000)
      try {
        JSONObject input = cache.fetchSportsJson(leagueName, 3);
        // A response without a countries key counts as a failure, so the previously read list is
        // kept.
        if (!input.has("countries")) throw new IOException();
        JSONArray countries = input.optJSONArray("countries");
        JSONArray custom = new JSONArray();
        if (countries != null)
          for (int index = 0; index < countries.length(); index++) {
            JSONObject source = countries.optJSONObject(index);
            if (source != null) {
              JSONObject item = new JSONObject();
              // Only these six fields survive per entry, each passed through optTrimmedString.
              for (String key :
                  new String[] {
                    "idLeague",
                    "strLeague",
                    "strLeagueAlternate",
                    "strSport",
                    "strBadge",
                    "strLogo"
                  })
                item.put(key, FixturesCache.optTrimmedString(source, key));
              custom.put(item);
            }
          }
        // The new list is written to a .tmp sibling and then moved over the cache file; the
        // timestamp is set to the same now used in the age check.
        File temporary = new File(cached.getPath() + ".tmp");
        Files.write(
            temporary.toPath(), custom.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(
            temporary.toPath(), cached.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        cached.setLastModified(now);
        leagues = custom;
      } catch (Exception ignored) {
        if (leagues == null) leagues = new JSONArray();
      }
    if (!owner.closed) {
      owner.indexLeagues(leagues);
      owner.handler.removeCallbacks(owner.pendingDispatch);
      owner.handler.postDelayed(owner.pendingDispatch, 60L);
    }
        break;
      }
    }
  }
}
