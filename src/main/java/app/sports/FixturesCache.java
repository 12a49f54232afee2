/*
 * Holds several unrelated helpers in one class, each working on the two untyped slots first and
 * second, which the constructor fills according to mode. One group seals and unseals an
 * entitlement record with an AES-GCM key from the Android keystore, storing it in
 * SharedPreferences and binding it to an identity string as associated data. Another loads eight
 * days of sports fixtures from per-day JSON cache files or the network, streams partial results to
 * a consumer and writes a binary offline snapshot. The rest track view holders in a sorted
 * long-keyed array and a holder-to-GroupIndex map, test child bounds, assemble SMB settings and
 * route media tracks.
 */
package app.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.recyclerview.widget.RecyclerView;

import arrays.ArrayCopy;
import collection.ArraySentinels;
import androidx.collection.SimpleArrayMap;
import collection.LongKeyedArray;
import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo;
import androidx.media3.common.ParserException;
import java.io.InputStream;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.TrackOutput;
import com.google.common.base.Function;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.upstream.ParsingLoadable.Parser;
import androidx.media3.exoplayer.source.SampleQueue;
import search.BinarySearch;
import com.hierynomus.smbj.SmbConfig;
import helpers.StringBuilderHelper;
import tv.clear.player.AppUtils;
import tv.clear.player.CacheFileFilter;
import tv.clear.player.DialogDismissTask;
import tv.clear.player.EpgProgram;
import tv.clear.player.FunctionHolder;
import tv.clear.player.ItemList;
import tv.clear.player.LongKeyExtractor;
import tv.clear.player.MainActivity;
import tv.clear.player.PlaylistSetupDialog;
import tv.clear.player.ProMediaSource;
import tv.clear.player.ScheduleKey2;
import tv.clear.player.SportsApi;
import tv.clear.player.TaskRunnable2;

// The two object slots are used according to mode.
public class FixturesCache implements Parser, Function {
    public final int mode;
    /**
     * Holds, depending on the caller: a FunctionHolder or ManifestParser, another FixturesCache, a
     * View, SharedPreferences, the cache directory File, a KeyedArrayMap, a BoundsCallback, an
     * SmbConfig.Builder or an int[] of track types.
     */
    public Object first;
    /**
     * Paired with first: a PlaylistSetupDialog or MainActivity, an atom List, the associated-data
     * bytes, a SportsApi, a LongKeyedArray, a BoundsState or a SampleStore[].
     */
    public Object second;

    public FixturesCache(int mode) {
        this.mode = mode;
    }

    /**
     * Forwards the request to the ObjectFunction held by the FunctionHolder in first, so first
     * must hold a FunctionHolder whose function is an ObjectFunction.
     */
    @Override
    public Object apply(Object request) {
        return ((Function) ((FunctionHolder) this.first).function).apply(request);
    }

    /**
     * Delegates parsing to the parser in first, then returns a copy of the manifest built with the
     * atom list in second. A null or empty list returns the parsed manifest unchanged.
     */
    @Override
    public Object parse(Uri dataSpec, InputStream factory) throws ParserException, IOException {
        FilterableManifest mediaSource = (FilterableManifest) ((Parser) this.first).parse(dataSpec, factory);
        List atoms = (List) this.second;
        return atoms != null && !atoms.isEmpty()
                ? (FilterableManifest) mediaSource.copy(atoms)
                : mediaSource;
    }

    /**
     * Mode 2 forwards the message to the nested FixturesCache. Every other mode posts a
     * TaskRunnable2 that carries this object, the message and the View in first to the dialog's UI
     * handler, so the work runs on that handler's thread.
     */
    public void showMessage(String message) {
        switch (this.mode) {
            case 2:
                ((FixturesCache) this.first).showMessage(message);
                return;
            default:
                ((PlaylistSetupDialog) this.second).uiHandler.post(new TaskRunnable2(this, message, (View) this.first, 15));
                return;
        }
    }

    /*
    Returns the keystore key for the stored entitlement, creating it only when allowed.
     */
    public static SecretKey getEntitlementKey(boolean create) throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {

        // The Android keystore must be loaded, with null parameters, before its aliases can be
        // queried.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);


        if (ks.containsAlias("viewgo.pro.entitlement.aes.v1")) {
            return (SecretKey) ks.getKey("viewgo.pro.entitlement.aes.v1", null);
        }
        // Decryption calls this with create false, so a missing key fails here with IOException
        // and never creates a new key that could not open the stored data.
        if (!create){
            throw new IOException("Entitlement storage key unavailable");
        }
        // Create a new AES-GCM key in the Android keystore
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM with no padding and to encrypt and decrypt, so it cannot be
        // used for any other cipher mode.
        kg.init(new KeyGenParameterSpec.Builder("viewgo.pro.entitlement.aes.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /**
     * Mode 2 runs the nested FixturesCache first, then posts a DispatchRunnable to the activity's
     * main handler. Other modes post a DialogDismissTask to the dialog's UI handler.
     */
    public void run() {
        switch (this.mode) {
            case 2:
            ((FixturesCache) this.first).run();
            ((MainActivity) this.second).mainHandler.post(new tv.clear.player.DispatchRunnable(2, this));
                return;
            default:
                ((PlaylistSetupDialog) this.second).uiHandler.post(new DialogDismissTask(this, 0));
                return;
        }
    }

    // Only https URLs with a host are accepted; anything else becomes "".
    public static String normalizeImageUrl(String url) {
        // A null or malformed url makes URI.create throw, and the catch turns that into "". For
        // example, an http link returns "" because only the scheme https is accepted.
        try {
            URI uri = URI.create(url);

            if (!"https".equals(uri.getScheme()))
                return "";

            if (uri.getHost() == null)
                return "";

            // TheSportsDB image rule
            if (uri.getHost().endsWith("thesportsdb.com") &&
                    uri.getPath().contains("/images/media/")) {

                // The check keeps the suffix from being added twice, so a URL that already ends in
                // /small comes back unchanged.
                if (!url.endsWith("/small")) {
                    url = url + "/small";
                }
            }

            return url;

        } catch (Exception e) {
            return "";
        }
    }
    /*
    Reads and decrypts the stored entitlement; null when none is stored.
     */
    public ScheduleKey2 loadEntitlement() throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The stored value has the form base64(IV) + ":" + base64(ciphertext with tag), as written
        // by saveEntitlement.
        String stored = ((SharedPreferences) this.first).getString("sealed", "");
        if (stored.isEmpty()) {
            return null;
        }
        // The length cap rejects oversized preference data before any decoding or decryption is
        // attempted.
        if (stored.length() > 32_768) {
            throw new IOException("Invalid stored entitlement");
        }
        // The limit of -1 keeps trailing empty parts, so "a:b:c" yields three parts and is
        // rejected, while "a:" yields two.
        String[] parts = stored.split(":", -1);
        if (parts.length != 2) {
            throw new IOException("Invalid stored entitlement");
        }
        Base64.Decoder decoder = Base64.getDecoder();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Passing false means this read never creates a key. The 128-bit tag length must match the
        // one used when encrypting.
        cipher.init(Cipher.DECRYPT_MODE, getEntitlementKey(false),
                new GCMParameterSpec(/* tag bits */ 128, decoder.decode(parts[0])));
        // The associated data is the identity bytes from the constructor. If they differ from the
        // bytes used when sealing, doFinal fails the tag check and throws, so a record only opens
        // for the same identity.
        cipher.updateAAD((byte[]) this.second);
        JsonObject root = AppUtils.parseLicenseObject(
                cipher.doFinal(decoder.decode(parts[1])));
        // The fields are read back in the same order saveEntitlement writes them. A missing
        // "deactivated" key means false, because saveEntitlement only writes it when the flag is
        // set.
        return new ScheduleKey2(
                AppUtils.readDeviceUuid(root, "device"),
                root.get("token").getAsString(),
                root.get("elapsed").getAsLong(),
                root.get("boot").getAsInt(),
                root.has("deactivated") && root.get("deactivated").getAsBoolean());
    }

    public void saveEntitlement(ScheduleKey2 license) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Serialises the license to JSON, encrypts it with AES-GCM using the identity bytes as
        // associated data, and stores "IV:ciphertext" under "sealed".
        JsonObject root = new JsonObject();
        root.addProperty("device", license.deviceId);
        root.addProperty("token", license.entitlement);
        root.add("elapsed", new JsonPrimitive(license.elapsedRealtimeMs));
        root.add("boot", new JsonPrimitive(license.bootCount));
        if (license.revoked) {
            root.add("deactivated", new JsonPrimitive(true));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates a fresh one for each call. getIV then returns
        // it so it can be stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getEntitlementKey(true));
        cipher.updateAAD((byte[]) this.second);
        Base64.Encoder encoder = Base64.getEncoder();
        String sealed = encoder.encodeToString(cipher.getIV())
                + ":"
                + encoder.encodeToString(
                cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8)));
        // commit writes synchronously and returns false on failure. The failure is turned into an
        // IOException so the caller knows nothing was stored.
        if (!((SharedPreferences) this.first).edit().putString("sealed", sealed).commit()) {
            throw new IOException("Could not save entitlement");
        }
    }

    public static String optTrimmedString(JSONObject event, String key) {
        String value = event.optString(key, "");
        // Missing keys give "", and the literal text "null" is also treated as empty. Any other
        // value is trimmed, so "  Final " becomes "Final".
        return "null".equals(value) ? "" : value.trim();
    }

    // Walks children from fromPosition towards boundsInParent; returns the first one matching
    // snapPreference, else the last one matching acceptableDivergence.
    public View findViewInBounds(int fromPosition, int boundsInParent, int snapPreference, int acceptableDivergence) {
        // Both bound checks reuse the one BoundsState in second. Each iteration overwrites its
        // four bounds and flags before calling matches().
        BoundsState helper = ((BoundsState) this.second);
        BoundsCallback layoutManager = ((BoundsCallback) this.first);
        int boxStart = layoutManager.parentStart();
        int boxEnd = layoutManager.parentEnd();
        // The end index is exclusive. With fromPosition 5 and boundsInParent 2 the loop visits 5,
        // 4 and 3.
        int direction = boundsInParent > fromPosition ? 1 : -1;
        View recommendedSnapView = null;
        for (int i = fromPosition; i != boundsInParent; i += direction) {
            View viewAtPosition;
            switch (layoutManager.kind) {
                case 0:
                    viewAtPosition = layoutManager.host.getChildAt(i);
                    break;
                default:
                    viewAtPosition = layoutManager.host.getChildAt(i);
            }
            int viewStart = layoutManager.childStart(viewAtPosition);
            int viewEnd = layoutManager.childEnd(viewAtPosition);
            helper.parentStart = boxStart;
            helper.parentEnd = boxEnd;
            helper.childStart = viewStart;
            helper.childEnd = viewEnd;
            // A zero preference skips this test. The first child that matches snapPreference ends
            // the search at once.
            if (snapPreference != 0) {
                helper.flags = snapPreference;
                if (helper.matches()) {
                    return viewAtPosition;
                }
            }
            // Each child matching acceptableDivergence replaces the previous candidate, so the
            // last match in walk order wins. The result is null when nothing matches.
            if (acceptableDivergence != 0) {
                helper.flags = acceptableDivergence;
                if (helper.matches()) {
                    recommendedSnapView = viewAtPosition;
                }
            }
        }
        return recommendedSnapView;
    }

    // Stores the post-layout info for a holder and marks it with flag 8.
    public void setPostCallback(RecyclerView.ViewHolder viewHolderBase, ItemHolderInfo postCallback) {
        // The GroupIndex is taken from GroupIndex.obtain() when the holder has no entry yet, and
        // takeCallback or removeHolder returns it to the pool.
        GroupIndex groupIndex = (GroupIndex) ((SimpleArrayMap) this.first).get(viewHolderBase);
        if (groupIndex == null) {
            groupIndex = GroupIndex.obtain();
            ((SimpleArrayMap) this.first).put(viewHolderBase, groupIndex);
        }
        groupIndex.postInfo = postCallback;
        // Bit 8 is the POST flag that takeCallback(holder, 8) consumes. Any other bits already set
        // stay as they are.
        groupIndex.flags |= 8;
    }

    /**
     * Loads the view's bounds and the parent's bounds into the shared BoundsState and tests them
     * against a fixed flag set.
     */
    public boolean matchesView(View view) {
        BoundsState helper = ((BoundsState) this.second);
        BoundsCallback layoutManager = ((BoundsCallback) this.first);
        int containerStart = layoutManager.parentStart();
        int containerEnd = layoutManager.parentEnd();
        int viewStart = layoutManager.childStart(view);
        int viewEnd = layoutManager.childEnd(view);
        helper.parentStart = containerStart;
        helper.parentEnd = containerEnd;
        helper.childStart = viewStart;
        helper.childEnd = viewEnd;
        helper.flags = 24579;
        return helper.matches();
    }

    /**
     * Clears only bit 1 and leaves the entry in the map, even when no other flags remain. A holder
     * with no entry is ignored.
     */
    public void clearFlag(RecyclerView.ViewHolder viewHolder) {
        GroupIndex groupIndex = (GroupIndex) ((SimpleArrayMap) this.first).get(viewHolder);
        if (groupIndex == null) {
            return;
        }
        groupIndex.flags &= ~1;
    }

    /**
     * The flag must be 4 (PRE) or 8 (POST). Any other value whose bit is set throws
     * IllegalArgumentException.
     */
    public ItemHolderInfo takeCallback(RecyclerView.ViewHolder viewHolder, int flag) {
        SimpleArrayMap map = (SimpleArrayMap) this.first;
        ItemHolderInfo postCallback = null;
        int index = map.indexOfKey(viewHolder);
        if (index >= 0) {
            GroupIndex groupIndex = (GroupIndex) map.valueAt(index);
            // Returns null when the holder has no entry or when the requested bit is not set, so
            // each stored info can be taken only once.
            if (groupIndex != null && (groupIndex.flags & flag) != 0) {
                groupIndex.flags &= ~flag;
                if (flag == 4) {
                    ItemHolderInfo preCleanupAction = groupIndex.preInfo;
                    postCallback = preCleanupAction;
                } else {
                    if (flag != 8) {
                        throw new IllegalArgumentException("Must provide flag PRE or POST");
                    }
                    ItemHolderInfo postCleanupAction = groupIndex.postInfo;
                    postCallback = postCleanupAction;
                }
                // The entry is dropped only when neither PRE nor POST remains. For example, with
                // flags 12, taking 4 leaves 8 and keeps the entry; taking 8 afterwards leaves 0,
                // and the GroupIndex is cleared and returned to the pool.
                if ((groupIndex.flags & 12) == 0) {
                    map.removeAt(index);
                    groupIndex.flags = 0;
                    groupIndex.preInfo = null;
                    groupIndex.postInfo = null;
                    GroupIndex.pool.release(groupIndex);
                }
                return postCallback;
            }
        }
        return null;
    }

    /**
     * j is the current time in epoch milliseconds. enabled allows network fetches, and
     * okhttpclient forces a fetch even for fresh files. The consumer gets sorted interim lists,
     * while the return value is the deduplicated final list.
     */
    public ItemList loadFixtures(long j, boolean enabled, Consumer<ItemList> consumer, boolean okhttpclient) {
        // Loads fixtures for eight days around today; each day comes from the on-disk cache
        // or, when allowed, from the network.
        File cacheCnt = (File) this.first;
        ArrayList<EpgProgram> accumulated = new ArrayList<>();
        boolean clock = false;
        boolean wasStaleDueToErrors = false;
        boolean networkFailed = false;
        boolean firstEmitted = false;
        // Days are computed in UTC, so cache file names do not depend on the device time zone.
        LocalDate today = Instant.ofEpochMilli(j).atZone(ZoneOffset.UTC).toLocalDate();

        // UTC dates in the order today, tomorrow, yesterday, then the following days.
        for (int day = 0; day < 8 && !Thread.currentThread().isInterrupted(); day++) {
            // The offsets come out as 0, 1, -1, 2, 3, 4, 5 and 6, which covers yesterday through
            // six days ahead, with today and tomorrow loaded first.
            int offset = day == 0 ? 0 : day == 1 ? 1 : day == 2 ? -1 : day - 1;
            String date = today.plusDays(offset).toString();
            File cntFile = new File(cacheCnt,StringBuilderHelper.concat("", date, ".json").toString());
            JSONObject snapshot = null;
            try {
                // Files of 12582912 bytes (12 MiB) or more are not read. They are treated like a
                // missing file, so snapshot stays null.
                if (cntFile.isFile() && cntFile.length() < 12582912L) {
                    snapshot = new JSONObject(new String(Files.readAllBytes(cntFile.toPath()),
                            StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // unreadable --> network instead
            }
            // Fresh means cached and modified within the last 300000 ms (five minutes). A
            // modification time later than j counts as not fresh.
            boolean fresh = snapshot != null && j - cntFile.lastModified() >= 0
                    && j - cntFile.lastModified() < 300_000L;
            // After the first network failure no more days are fetched in this call. The remaining
            // days use whatever is cached.
            if (enabled && (!fresh || okhttpclient) && !networkFailed) {
                try {
                    JSONObject respose = fetchSportsJson(date, 1);
                    // A response without "events" is treated as a failure, so the cached snapshot
                    // for that day is kept.
                    if (!respose.has("events")) {
                        throw new IOException();
                    }
                    // Only the events array is kept.
                    snapshot = new JSONObject().put("events", respose.optJSONArray("events"));
                    // Write to a temp file, then move it into place.
                    File tmpFile = new File(cntFile.getPath() + ".tmp");
                    // The temp file is moved over the target, so a reader never sees a
                    // half-written day file.
                    Files.write(tmpFile.toPath(), snapshot.toString().getBytes(StandardCharsets.UTF_8));
                    Files.move(tmpFile.toPath(), cntFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Stamping the file with j rather than the wall clock keeps the freshness
                    // check consistent with the time passed by the caller.
                    cntFile.setLastModified(j);
                    fresh = true;
                } catch (Exception ignored) {
                    networkFailed = true;
                    wasStaleDueToErrors = true;
                }
            }
            // Any day that is not fresh marks the final result as stale through clock.
            if (!fresh) {
                clock = true;
            }
            if (snapshot != null) {
                ArrayList<EpgProgram> forDay = new ArrayList<>();
                JSONArray events = snapshot.optJSONArray("events");
                // A null events array, which includes a JSON null, gives no rows for the day.
                for (int idx = 0; events != null && idx < events.length(); idx++) {
                    try {
                        JSONObject event = events.getJSONObject(idx);
                        // Events whose sport and league map to no category are skipped.
                        String sport = AppUtils.detectSportCategory(
                                event.optString("strSport"), event.optString("strLeague"));
                        if (sport.isEmpty()) {
                            continue;
                        }
                        String homeName = optTrimmedString(event, "strEvent");
                        String matchId = optTrimmedString(event, "idEvent");
                        // Rows with no event name or id, or with strPostponed set to "yes" in any
                        // letter case, are skipped.
                        if (homeName.isEmpty() || matchId.isEmpty() || "yes".equalsIgnoreCase(
                                optTrimmedString(event, "strPostponed"))) {
                            continue;
                        }
                        String stamp = optTrimmedString(event, "strTimestamp");
                        if (stamp.isEmpty()) {
                            // When strTimestamp is empty, the timestamp is built from the date and
                            // time fields. If both are empty the result is "T", which
                            // Instant.parse rejects, so the row is dropped by the catch.
                            stamp = optTrimmedString(event, "dateEvent") + "T"
                                    + optTrimmedString(event, "strTime");
                        }
                        // A timestamp with neither a trailing Z nor a sign six characters from the
                        // end, such as one ending in "15:00:00", gets "Z" appended and is read as
                        // UTC. One ending in "+01:00" keeps its offset.
                        if (!stamp.endsWith("Z") && (stamp.length() <= 6 || (stamp.charAt(
                                stamp.length() - 6) != '+' && stamp.charAt(
                                stamp.length() - 6) != '-'))) {
                            stamp += "Z";
                        }
                        long start = Instant.parse(stamp).toEpochMilli();
                        // Only fixtures starting between 6 hours (21600000 ms) before j and 7 days
                        // (604800000 ms) after j are kept.
                        if (start < j - 21_600_000L || start > j + 604_800_000L) {
                            continue;
                        }
                        String status = optTrimmedString(event, "strStatus");
                        String lc = status.toLowerCase(Locale.ROOT);
                        // Finished, full-time, after-extra-time and cancelled events are dropped.
                        // The checks use Locale.ROOT so that lower-casing does not depend on the
                        // device locale.
                        if (lc.contains("finished") || lc.equals("ft") || lc.equals(
                                "aet") || lc.equals("cancelled")) {
                            continue;
                        }
                        // Durations are estimates: 6 hours for Cricket and 3 hours for everything
                        // else. A start of 0 gives an end of 10800000 for non-cricket events.
                        long end = start + (sport.equals("Cricket")
                                ? 3_600_000L * 6 : 3_600_000L * 3);
                        // The EpgProgram fields below hold the event id, league id, team ids, team
                        // names and image URLs. The snapshot writer reads these same fields.
                        EpgProgram fixture = new EpgProgram(start, end, homeName, sport,AppUtils.canonicalLeagueName(
                                optTrimmedString(event, "strLeague")));
                        fixture.fixture = true;
                        fixture.homeTeam = matchId;
                        fixture.status = status;
                        fixture.awayTeam = optTrimmedString(event, "idLeague");
                        fixture.homeScore = optTrimmedString(event, "idHomeTeam");
                        fixture.awayScore = optTrimmedString(event, "idAwayTeam");
                        fixture.league = optTrimmedString(event, "strHomeTeam");
                        fixture.venue = optTrimmedString(event, "strAwayTeam");
                        fixture.round = normalizeImageUrl(optTrimmedString(event, "strLeagueBadge"));
                        fixture.referee = normalizeImageUrl(optTrimmedString(event, "strHomeTeamBadge" ));
                        fixture.commentary = normalizeImageUrl(optTrimmedString(event, "strAwayTeamBadge" ));
                        fixture.summary = normalizeImageUrl(optTrimmedString(event, "strThumb" ));
                        forDay.add(fixture);
                    } catch (Exception ignored) {
                        // One bad row must not hide the remaining fixtures for the day.
                    }
                }
                // A day's rows are added together only after the whole array has been parsed.
                accumulated.addAll(forDay);
            }
            // Publish the first non-empty result, and again once tomorrow has been loaded.
            if (consumer != null && !accumulated.isEmpty() && (!firstEmitted || day == 1)) {
                // The consumer gets a copy, so its list does not change as later days are added.
                // The interim list is always marked stale (true), and networkFailed sets its error
                // code.
                ArrayList<EpgProgram> lastSnapshot = new ArrayList<>(accumulated);
                lastSnapshot.sort(Comparator.comparingLong(new LongKeyExtractor(4)));
                consumer.accept(new ItemList(lastSnapshot, true, networkFailed ? 1 : 0));
                firstEmitted = true;
            }
        }
        // Delete cached files older than ten days.
        File[] stale = cacheCnt.listFiles(new CacheFileFilter(2));
        if (stale != null) {
            for (File file : stale) {
                // Files last modified more than 864000000 ms (ten days) before j are deleted. A
                // failed delete is ignored.
                if (j - file.lastModified() > 864_000_000L){
                    file.delete();
                }
            }
        }
        // Entries with the same key keep the position of their first occurrence and the value of
        // their last, so a fixture seen on two days appears once.
        LinkedHashMap<String, EpgProgram> deduped = new LinkedHashMap<>();
        for (EpgProgram event : accumulated) {
            deduped.put(event.getKey(), event);
        }
        ArrayList<EpgProgram> result = new ArrayList<>(deduped.values());
        result.sort(Comparator.comparingLong(new LongKeyExtractor(5)));
        // clock marks the list stale if any day was not fresh. wasStaleDueToErrors sets the second
        // code to 1 after a network failure.
        ItemList ItemList = new ItemList(result, clock, wasStaleDueToErrors ? 1 : 0);
        // Offline fallback snapshot, written only for a non-empty result.
        if (!result.isEmpty()) {
            File tmp = new File(cacheCnt, "snapshot.bin.tmp");
            File target = new File(cacheCnt, "snapshot.bin");
            try {
                // Results over 15000 entries skip the snapshot but are still returned.
                if (result.size() > 15_000) {
                    return ItemList;
                }
                try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(tmp)))) {
                    // The layout is the magic int, the time j, the stale flag, the count, and then
                    // for each entry three strings, start and end times, and eleven strings in a
                    // fixed order. A reader must use the same order.
                    output.writeInt(0x43545336); // file magic
                    output.writeLong(j);
                    output.writeBoolean(clock);
                    output.writeInt(result.size());
                    for (EpgProgram event : result) {
                        // writeUTF throws on null or on strings whose encoding exceeds 65535
                        // bytes. The catch below then deletes the temp file, and the previous
                        // snapshot.bin stays in place.
                        output.writeUTF(event.channelId);
                        output.writeUTF(event.channelName);
                        output.writeUTF(event.channelUrl);
                        output.writeLong(event.startTime);
                        output.writeLong(event.endTime);
                        for (String value : new String[]{event.homeTeam, event.awayTeam,
                                event.homeScore, event.awayScore, event.league, event.venue,
                                event.round, event.referee, event.commentary, event.summary,
                                event.status}) {
                            output.writeUTF(value);
                        }
                    }
                }
                // The move replaces snapshot.bin only after the stream has been closed and fully
                // written.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                // Ignore the snapshot rather than publishing a partial file.
                tmp.delete();
            }
        }
        return ItemList;
    }
    // type 1: fixtures, 2: broadcasters, 3: leagues.
    public JSONObject fetchSportsJson(String date, int type) {
        // Types 1 and 2 send the date as the d parameter, and type 3 sends it as s. Any other type
        // throws before a connection is made.
        try {
            if (type < 1 || type > 3) {
                throw new IllegalArgumentException("Unknown sports request type: " + type);
            }
            // The value is URL-encoded as UTF-8, so spaces and reserved characters in a search
            // string are escaped.
            String param = (type == 1 || type ==2 ?"?d=":"?s=") + URLEncoder.encode(date, "UTF-8");
            // The system property sports.base replaces the feed's address, for example with the
            // stand-in's loopback URL.
            String url =System.getProperty("sports.base", "https://api.sports-feed.example") + "/v1/sports/" + (type == 1 ? "fixtures" :
                    type ==2  ? "broadcasters": "leagues")  + param;
            // The whole response body is buffered in memory before parsing, and try-with-resources
            // closes the connection on every path.
            try (tv.clear.player.StreamConnection webviewConnection = AppUtils.openHttpStream(url,
                    12582912L, 6_000, 10_000, new String[]{"ExampleApp/1.0", ""})) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = webviewConnection.stream.read(buffer)) != -1) {
                    stream.write(buffer, 0, count);
                }
                return new JSONObject(stream.toString("UTF-8"));
            }
        } catch (Throwable thrown) {
            // The checked exceptions from encoding, I/O and parsing escape unchanged without being
            // declared. loadFixtures catches Exception, so it handles them.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Inserts or replaces a holder in the long-keyed array in second. Keys stay sorted in the
     * first count slots so that binary search works.
     */
    public void addOldHolder(long key, RecyclerView.ViewHolder holder) {
        LongKeyedArray holders = (LongKeyedArray) this.second;
        long[] keys = holders.keys;
        // A non-negative index is an exact match, and its value is replaced. A negative index is
        // the bitwise complement of the insertion point.
        int index = BinarySearch.indexOf(holders.count, key, keys);
        if (index >= 0) {
            holders.values[index] = holder;
            return;
        }
        int insertAt = ~index;
        int size = holders.count;
        Object deleted = ArraySentinels.DELETED;
        // If the insertion slot holds a DELETED marker, the key and value are written into it
        // directly without shifting anything.
        if (insertAt < size) {
            Object[] values = holders.values;
            if (values[insertAt] == deleted) {
                holders.keys[insertAt] = key;
                values[insertAt] = holder;
                return;
            }
        }
        // Compaction only runs when deleted markers exist and the arrays are full. Live entries
        // are moved left in order, and the insertion point is searched again because the indexes
        // have changed.
        if (holders.garbage) {
            long[] currentKeys = holders.keys;
            if (size >= currentKeys.length) {
                // Compact out deleted entries before growing.
                Object[] values = holders.values;
                int kept = 0;
                for (int i = 0; i < size; i++) {
                    Object value = values[i];
                    if (value != deleted) {
                        if (i != kept) {
                            currentKeys[kept] = currentKeys[i];
                            values[kept] = value;
                            values[i] = null;
                        }
                        kept++;
                    }
                }
                holders.garbage = false;
                holders.count = kept;
                insertAt = ~BinarySearch.indexOf(kept, key, holders.keys);
            }
        }
        int count = holders.count;
        if (count >= holders.keys.length) {
            // Grow to the next allocation-friendly size.
            int bytes = (count + 1) * 8;
            for (int shift = 4; shift < 32; shift++) {
                int candidate = (1 << shift) - 12;
                if (bytes <= candidate) {
                    bytes = candidate;
                    break;
                }
            }
            int newSize = bytes / 8;
            holders.keys = Arrays.copyOf(holders.keys, newSize);
            holders.values = Arrays.copyOf(holders.values, newSize);
        }
        // The keys from insertAt up to count move right by one to open the slot.
        // ArrayCopy.copyRange moves the values.
        int moved = holders.count - insertAt;
        if (moved != 0) {
            long[] currentKeys = holders.keys;
            int shiftedStart = insertAt + 1;
            System.arraycopy(currentKeys, insertAt, currentKeys, shiftedStart, moved);
            Object[] values = holders.values;
            ArrayCopy.copyRange(shiftedStart, insertAt, holders.count, values, values);
        }
        // count grows only after the key and value have been written.
        holders.keys[insertAt] = key;
        holders.values[insertAt] = holder;
        holders.count++;
    }

    /**
     * Builds the SmbConfig from the SmbConfig.Builder held in first.
     */
    public SmbConfig buildConfig() {
        return ((SmbConfig.Builder) this.first).build();
    }

    /**
     * The array is scanned from the end, and only the last slot holding this holder is marked
     * DELETED. The garbage flag lets addOldHolder compact the array later.
     */
    public void removeHolder(RecyclerView.ViewHolder holder) {
        LongKeyedArray holders = (LongKeyedArray) this.second;
        for (int i = holders.size() - 1; i >= 0; i--) {
            if (holder != holders.valueAt(i)) {
                continue;
            }
            Object[] values = holders.values;
            Object deleted = ArraySentinels.DELETED;
            if (values[i] != deleted) {
                values[i] = deleted;
                holders.garbage = true;
            }
            break;
        }
        // The holder's GroupIndex is reset and returned to the pool whatever its flags are, unlike
        // takeCallback, which waits until both bits are cleared.
        GroupIndex groupIndex = (GroupIndex) ((SimpleArrayMap) this.first).remove(holder);
        if (groupIndex != null) {
            groupIndex.flags = 0;
            groupIndex.preInfo = null;
            groupIndex.postInfo = null;
            GroupIndex.pool.release(groupIndex);
        }
    }

    /**
     * first and second are parallel arrays: the track type at index i maps to the SampleStore at
     * index i, and the first match wins.
     */
    public TrackOutput trackFor(int trackType) {
        int[] trackTypes = (int[]) this.first;
        for (int i = 0; i < trackTypes.length; i++) {
            if (trackType == trackTypes[i]) {
                return ((SampleQueue[]) this.second)[i];
            }
        }
        // An unknown track type is logged and gets a new DiscardingTrackSink, not an exception.
        Log.w("BaseMediaChunkOutput", "Unmatched track of type: " + trackType);
        return new DiscardingTrackOutput();
    }

    /**
     * A timeout of 0 means no timeout. Negative values are rejected before the unit is converted.
     */
    public void setSocketTimeout(long timeout, TimeUnit unit) {
        ((SmbConfig.Builder) this.first).withSoTimeout(timeout, unit);
    }

    // The boolean only selects this overload.
    public FixturesCache(int mode, Object first, Object second, boolean overload) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    /**
     * The parameters come in the reverse order of the boolean overload: second first, then first,
     * then mode.
     */
    public FixturesCache(Object second, Object first, int mode) {
        this.mode = mode;
        this.second = second;
        this.first = first;
    }

    /**
     * Mode 4 is the entitlement store used by loadEntitlement and saveEntitlement.
     */
    public FixturesCache(Context context, ProMediaSource identity) {
        this.mode = 4;
        // The mode value 0 opens the preferences as private to the app.
        this.first = context.getSharedPreferences("pro_entitlement_v1", 0);
        // The two identity parts joined with ":" become the GCM associated data, so changing
        // either part makes the stored record impossible to decrypt.
        this.second = ((String) identity.first + ":" + (String) identity.second).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Mode 1 holds the holder map in first and the long-keyed holder array in second.
     */
    public FixturesCache() {
        this.mode = 1;
        this.first = new SimpleArrayMap();
        LongKeyedArray holders = new LongKeyedArray();
        // Initial capacity of 10 entries, rounded up to an allocation-friendly size.
        int shift = 4;
        int bytes;
        while (true) {
            bytes = 80;
            if (shift >= 32) {
                break;
            }
            bytes = (1 << shift) - 12;
            if (80 <= bytes) {
                break;
            }
            shift++;
        }
        // 80 bytes (10 longs) rounds up to 116, giving an initial capacity of 14 slots.
        int capacity = bytes / 8;
        holders.keys = new long[capacity];
        holders.values = new Object[capacity];
        this.second = holders;
    }

    /**
     * Mode 5 is the fixtures loader, and first is the cache directory that loadFixtures reads and
     * writes.
     */
    public FixturesCache(Context context) {
        this.mode = 5;
        File cacheDir = new File(context.getCacheDir(), "sports-fixtures");
        SportsApi api = new SportsApi(3);
        this.first = cacheDir;
        this.second = api;
        // The result of mkdirs is ignored. If the directory cannot be created, later reads fail
        // and are handled in loadFixtures.
        cacheDir.mkdirs();
    }

    /**
     * Mode 0 pairs a BoundsCallback with one BoundsState that findViewInBounds and matchesView
     * reuse for every check.
     */
    public FixturesCache(BoundsCallback callback) {
        this.mode = 0;
        this.first = callback;
        BoundsState state = new BoundsState();
        state.flags = 0;
        this.second = state;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so the
        // original Throwable is thrown unchanged. The RuntimeException return type only lets
        // callers write throw.
        throw (T) thrown;
    }

}
