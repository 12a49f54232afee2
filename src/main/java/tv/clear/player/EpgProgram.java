/*
 * One guide slot for a channel, with a fixed start, end and channel data, plus mutable match
 * details such as teams, scores, status, goals and events. isLiveAt decides whether the slot
 * counts as live at a given time, getKey builds a string key for it, and withUrl copies the slot
 * under a new URL.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class EpgProgram
{
    public final long startTime;
    public final long endTime;
    public final String channelId;
    public final String channelName;
    public final String channelUrl;
    public String homeTeam = "";
    public String awayTeam = "";
    public String homeScore = "";
    public String awayScore = "";
    public String league = "";
    public String venue = "";
    public String round = "";
    public String referee = "";
    public String commentary = "";
    public String summary = "";
    public String status = "";
    public final ArrayList< String> goals = new ArrayList< String>();
    public final ArrayList<MediaItem> events = new ArrayList<MediaItem>();
    public boolean fixture;
    public String cachedKey;

    public EpgProgram(long start, long end, String tvgId, String name, String url)
    {
        channelId = tvgId;
        channelName = name;
        channelUrl = url;
        startTime = start;
        endTime = end;
    }

    public final boolean isLiveAt(long timeMs)
    {
        // Live needs startTime <= time < endTime and a status that is not finished, cancelled,
        // postponed or not started. Status is matched case-insensitively, so "FT" fails, and an
        // empty status passes. The channel id must also not contain replay, highlights or classic.
        if (timeMs < startTime || timeMs >= endTime) return false;
        String s = status.toLowerCase( java.util.Locale.ROOT);
        if (s.contains("finished") || s.equals("ft") || s.equals("aet")
                || s.contains("cancel") || s.contains("postpon")
                || s.equals("ns") || s.equals("not started")) return false;
        String id = channelId.toLowerCase( java.util.Locale.ROOT);
        return !id.contains("replay") && !id.contains("highlights") && !id.contains("classic");
    }

    public final String getKey()
    {
        // Fixture keys depend only on homeTeam and are rebuilt on every call. Other keys are built
        // once from the normalized channel id and the start time, then cached.
        if (fixture) return "fixture:" + homeTeam;
        if (cachedKey == null)
            cachedKey = "epg:" + SportClassifier.normalizeTitle(channelId)
                    + ":" + startTime;
        return cachedKey;
    }

    public final EpgProgram withUrl(String newUrl)
    {
        // The copy runs channelName through AppUtils.mapSportCategory and gets its own goal and
        // event lists holding the same strings. It keeps cachedKey, which still matches because
        // the channel id and start time are unchanged.
        EpgProgram p = new EpgProgram(startTime, endTime, channelId,
                AppUtils.mapSportCategory(channelName), newUrl);
        p.homeTeam = homeTeam;
        p.awayTeam = awayTeam;
        p.homeScore = homeScore;
        p.awayScore = awayScore;
        p.league = league;
        p.venue = venue;
        p.round = round;
        p.referee = referee;
        p.commentary = commentary;
        p.summary = summary;
        p.status = status;
        p.fixture = fixture;
        p.cachedKey = cachedKey;
        p.goals.addAll(goals);
        p.events.addAll(events);
        return p;
    }
}
