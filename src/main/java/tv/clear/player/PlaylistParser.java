/*
 * Parses an M3U channel list line by line into MediaItem entries. #EXTM3U attributes set default
 * catch-up values. #EXTINF and the #EXTGRP and #EXTVLCOPT tags fill pending fields, which the next
 * URL line uses and then resets. URLs are resolved against the playlist address, and only unique
 * http(s) URLs are kept. Each channel's id is the SHA-256 hex of its URL. Oversized input, HLS
 * media playlists, more than 50,000 channels, or an empty result make parse throw IOException.
 */
package tv.clear.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PlaylistParser {
  /**
   * Matches key="value" pairs, where the key uses word characters or hyphens and the value is any
   * text without a double quote.
   */
  public static final Pattern ATTRIBUTE_PATTERN =
      Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

  /**
   * Needs both a host and an http or https scheme, in any letter case; relative or host-less URIs
   * return false.
   */
  public static boolean isHttpUri(URI uri) {
    return uri.getHost() != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
  }

  public static String sha256Hex(String value) throws NoSuchAlgorithmException {
    byte[] hash =
        MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder result = new StringBuilder();
    char[] digits = "0123456789abcdef".toCharArray();
    for (byte item : hash) {
      int current = item & 0xff;
      // Writes each byte as two lowercase hex digits, high nibble first; for example, byte 0xAB
      // becomes "ab", so the result is always 64 characters.
      result.append(digits[current >>> 4]).append(digits[current & 0x0f]);
    }
    return result.toString();
  }

  public static ArrayList parse(InputStreamReader reader, URI playlistUri)
      throws IOException, NoSuchAlgorithmException {
    ArrayList playlist = new ArrayList();
    HashSet urls = new HashSet();
    BufferedReader lines = new BufferedReader(reader);
    String text;
    int lineNumber = 0;
    boolean sawUrl = false;
    String pendingName = "", pendingGroup = "", pendingLogo = "", pendingId = "";
    String pendingUserAgent = "", pendingReferrer = "";
    String headerTvgType = "", headerTvgSource = "", headerTvgDays = "", headerOffset = "";
    String tvgType = "", tvgSource = "", tvgDays = "", timeOffset = "";
    while ((text = lines.readLine()) != null) {
      // Caps input at 500,000 lines and 65,536 characters per line before any other processing.
      if (++lineNumber > 500000 || text.length() > 65536) {
        throw new IOException("Playlist is too large");
      }
      // A byte order mark is stripped from every line, not only the first, before the tags are
      // checked.
      String line = text.replace("\uFEFF", "").trim();
      // Tags of this form belong to HLS media playlists, so the whole parse is rejected.
      if (line.startsWith("#EXT-X-")) {
        throw new IOException("This is an HLS stream playlist, not a channel list");
      }
      if (line.startsWith("#EXTM3U")) {
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(line);
        // Later #EXTM3U lines start from the header values collected so far and override only the
        // attributes they name, so the header defaults build up across lines.
        tvgType = headerTvgType;
        tvgSource = headerTvgSource;
        tvgDays = headerTvgDays;
        timeOffset = headerOffset;
        while (matcher.find()) switch (matcher.group(1).toLowerCase(Locale.ROOT)) {
          case "catchup": tvgType = matcher.group(2); break;
          case "catchup-source": tvgSource = matcher.group(2); break;
          case "catchup-days": tvgDays = matcher.group(2); break;
          case "catchup-correction": timeOffset = matcher.group(2); break;
        }
        headerTvgType = tvgType; headerTvgSource = tvgSource; headerTvgDays = tvgDays; headerOffset = timeOffset;
        sawUrl = true;
      } else if (line.startsWith("#EXTINF:")) {
        int comma = -1;
        boolean quoted = false;
        // Scanning starts after "#EXTINF:" and ignores commas inside quotes. For example,
        // #EXTINF:-1 group-title="A,B",News splits at the comma before News, so the name is "News"
        // and attributes are read only from the part before it.
        for (int index = 8; index < line.length(); index++) {
          char item = line.charAt(index);
          if (item == '"') quoted = !quoted;
          if (item == ',' && !quoted) { comma = index; break; }
        }
        pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "";
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(comma >= 0 ? line.substring(0, comma) : line);
        pendingId = pendingGroup = pendingLogo = pendingUserAgent = pendingReferrer = "";
        tvgType = headerTvgType;
        tvgSource = headerTvgSource;
        tvgDays = headerTvgDays;
        timeOffset = headerOffset;
        while (matcher.find()) switch (matcher.group(1).toLowerCase(Locale.ROOT)) {
          case "tvg-id": pendingId = matcher.group(2); break;
          // tvg-name is used only when the text after the comma was empty.
          case "tvg-name": if (pendingName.isEmpty()) pendingName = matcher.group(2); break;
          case "tvg-logo": pendingLogo = matcher.group(2); break;
          case "group-title": pendingGroup = matcher.group(2); break;
          case "http-user-agent": pendingUserAgent = matcher.group(2); break;
          case "http-referrer":
          case "http-referer": pendingReferrer = matcher.group(2); break;
          case "catchup": tvgType = matcher.group(2); break;
          case "catchup-source": tvgSource = matcher.group(2); break;
          case "catchup-days":
          // timeshift is treated the same as catchup-days.
          case "timeshift": tvgDays = matcher.group(2); break;
          case "catchup-correction": timeOffset = matcher.group(2); break;
        }
        sawUrl = true;
      } else if (line.startsWith("#EXTGRP:")) {
        pendingGroup = line.substring(8).trim();
      } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
        // Takes everything after the first '=', so an '=' inside the value is kept.
        pendingUserAgent = line.substring(line.indexOf('=') + 1);
      } else if (line.startsWith("#EXTVLCOPT:http-referrer=") || line.startsWith("#EXTVLCOPT:http-referer=")) {
        pendingReferrer = line.substring(line.indexOf('=') + 1);
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        // Before any #EXTM3U or #EXTINF line only absolute http(s) lines count as channels
        if (!sawUrl && !(line.startsWith("https://") || line.startsWith("http://"))) continue;
        try {
          // Relative lines resolve against playlistUri. A line that fails to resolve throws
          // IllegalArgumentException and is skipped, but the pending fields are still reset below.
          URI streamUrl = playlistUri.resolve(line);
          if (isHttpUri(streamUrl) && urls.add(streamUrl.toString())) {
            // The limit is checked only for new unique URLs, so adding a 50,001st channel throws.
            if (playlist.size() >= 50000) throw new IOException("Maximum 50,000 channels");
            String id = sha256Hex(streamUrl.toString());
            if (pendingName.isEmpty()) pendingName = "Channel " + (playlist.size() + 1);
            if (pendingGroup.isEmpty()) pendingGroup = "Other";
            // The last argument is the 0-based position, taken before the add; a missing name
            // becomes "Channel N", where N is that position plus 1.
            playlist.add(new MediaItem(id, pendingName, pendingGroup, pendingId, streamUrl.toString(), pendingUserAgent, pendingReferrer, playlist.size()));
            MediaItem channel = (MediaItem)playlist.get(playlist.size()-1);
            channel.genre = tvgType.toLowerCase(Locale.ROOT); channel.author = tvgSource;
            // Catch-up days are 0 without a catch-up type, default to 1 when the type is set but
            // days are empty, and are clamped to 0–30, so "45" gives 30; non-numeric days leave
            // viewCount unset.
            try { channel.viewCount = tvgType.isEmpty() ? 0 : Math.max(0, Math.min(30, Integer.parseInt(tvgDays.isEmpty() ? "1" : tvgDays))); } catch(NumberFormatException ignored) {}
            // The correction is in hours and is turned into seconds clamped to ±86400, so "1.5"
            // gives 5400; an empty or non-numeric value throws and leaves weight unchanged.
            try { channel.weight = (int)Math.max(-86400, Math.min(86400, Double.parseDouble(timeOffset)*3600)); } catch(NumberFormatException ignored) {}
            // The logo is stored only when it is non-empty and resolves to an http(s) URI.
            try { URI icon = playlistUri.resolve(pendingLogo); if(!pendingLogo.isEmpty() && isHttpUri(icon)) ((MediaItem)playlist.get(playlist.size()-1)).description = icon.toString(); } catch(IllegalArgumentException ignored) {}
          }
        } catch (IllegalArgumentException ignored) {}
        // Per-channel fields return to empty and the catch-up values return to the header
        // defaults, so tags apply only to the next URL.
        pendingName = pendingGroup = pendingLogo = pendingId = pendingUserAgent = pendingReferrer = "";
        tvgType = headerTvgType; tvgSource = headerTvgSource; tvgDays = headerTvgDays; timeOffset = headerOffset;
      }
    }
    // An input with no usable http(s) channel is an error rather than an empty list.
    if (playlist.isEmpty()) {
      throw new IOException("No HTTP or HTTPS channels found");
    }
    return playlist;
  }
}
