/*
 * Static helpers for a live-TV player: league and sport name normalisation, provider account and
 * channel loading over HTTP, XMLTV guide import, guide snapshot files, recording storage, catch-up
 * URLs and small view builders. Network data enters through openStream and openHttpStream, which
 * follow redirects by hand and cap body size, and then flows to parseUserInfo, parseCategoryNames
 * and parseLiveStreams. Guide import reads XML events, times them with parseXmltvTime and writes
 * rows through insertProgramme, which keeps counters and prepared statements in a GuideImportState
 * shared across calls. saveGuideSnapshot and readGuideSnapshotEntries must agree field by field on
 * one binary layout. Recording helpers pick a backend by the saved target's prefix: "tree:",
 * "smb:", "local:" or a plain path.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaMetadata;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AppUtils {
    /**
     * Allowed seek steps in seconds; readSeekSeconds accepts a stored value only if it appears
     * here and showSeekStepSettings offers exactly these, so an added value becomes both
     * selectable and accepted.
     */
    public static final int[] SEEK_STEPS_SECONDS = {5, 10, 15, 30, 60, 120, 300};
    /** Preferences file and key that hold the recording target read by defaultRecordingTarget. */
    public static final String PREFERENCES = "library";
    public static final String PREF_LIBRARY_FOLDER = "recording_target";

    /**
     * The label comes back unchanged unless both a8.b_2 checks pass for kind; requirePro uses the
     * same pair of checks to decide whether to show its sheet.
     */
    public static String withProLabel(String label, int kind) {
        return a8.b_2.c(kind) && a8.b_2.b(kind) ? a8.b_2.h(label, " · Pro") : label;
    }

    /**
     * Matching runs on the TeamNameMatcher.normalizeText form, so case labels are written in that
     * normalised form; when nothing matches, the original rawLeague is returned, not the
     * normalised text.
     */
    public static String canonicalLeagueName(String rawLeague) {
        String norm = TeamNameMatcher.normalizeText(rawLeague);
        // "women" is tested before "men" because every name containing "women" also contains
        // "men"; "ncaa womens basketball" would otherwise map to the men's league.
        if (norm.contains("ncaa") && norm.contains("basketball")) {
            if (norm.contains("women")) {
                return "NCAA Women’s Basketball";
            }
            if (norm.contains("men")) {
                return "NCAA Men’s Basketball";
            }
            return "NCAA Basketball";
        }
        // A substring test, so longer forms of the Big Bash name still map to WBBL before the
        // exact switch is reached.
        if (norm.contains("womens big bash") || norm.contains("women s big bash")) {
            return "WBBL";
        }
        switch (norm) {
            case "nba":
                return "NBA";
            case "wnba":
                return "WNBA";
            case "nfl":
                return "NFL";
            case "nhl":
                return "NHL";
            case "nbl":
                return "NBL";
            case "a league":
                return "A-League";
            case "sheffield sheild":
            case "sheffield shield":
                return "Sheffield Shield";
            case "premier league":
            case "english premier league":
                return "Premier League";
            case "uefa champions league":
                return "UEFA Champions League";
            case "euroleague":
            case "euroleague basketball":
                return "EuroLeague";
            case "major league baseball":
            case "american mlb":
                return "MLB";
            case "national football league":
            case "american nfl":
                return "NFL";
            case "national hockey league":
            case "american nhl":
                return "NHL";
            case "wbbl":
            case "womens big bash league":
            case "women s big bash league":
                return "WBBL";
            case "australian nrl":
                return "NRL";
            case "australian nbl":
                return "NBL";
            case "australian a league":
                return "A-League";
            case "american nba":
                return "NBA";
            case "american wnba":
                return "WNBA";
            default:
                // AFL names are checked last; isAflLeague normalises rawLeague again and only
                // exact names pass, and the women's test comes before the VFL test so "aflw" wins
                // over any VFL text.
                if (AppUtils.isAflLeague(rawLeague)) {
                    if (norm.contains("aflw") || norm.contains("women")) {
                        return "AFLW";
                    }
                    if (norm.contains("vfl") || norm.contains("victorian")) {
                        return "VFL";
                    }
                    return "AFL";
                }
                return rawLeague;
        }
    }

    /**
     * Three requests run in a fixed order with growing size caps: account info up to 1 MiB,
     * category names up to 8 MiB, live streams up to 32 MiB. parseUserInfo throws for a rejected
     * or inactive account, so the larger downloads never start in that case, and its output format
     * picks the stream extension in parseLiveStreams.
     */
    public static ArrayList loadLiveChannels(app.player.adapter.XtreamCredentials c) throws IOException, NoSuchAlgorithmException {
        g0.AccountFormat user;
        try (StreamConnection connection = AppUtils.openStream(c.apiUrl(""), 1048576L)) {
            user = AppUtils.parseUserInfo(new InputStreamReader(connection.stream, StandardCharsets.UTF_8));
        }
        // Starts empty so that a failed or malformed category download still leaves
        // parseLiveStreams a map to look in.
        HashMap hashMap = new HashMap<>();
        try {
            try (StreamConnection connection = AppUtils.openStream(c.apiUrl("get_live_categories"), 8388608L)) {
                hashMap = AppUtils.parseCategoryNames(new InputStreamReader(connection.stream, StandardCharsets.UTF_8));
            }
        } catch (IOException | IllegalStateException ignored) {
            // Category names are optional; channels then fall back to "Other".
        }
        // The connection stays open until parsing ends and is closed by try-with-resources even
        // when parsing throws.
        try (StreamConnection connection = AppUtils.openStream(c.apiUrl("get_live_streams"), 33554432L)) {
            return AppUtils.parseLiveStreams(new InputStreamReader(connection.stream, StandardCharsets.UTF_8), c, hashMap, user.outputFormat);
        }
    }

    /**
     * Strips an optional "local:" prefix, canonicalises the path so ".." and symbolic links are
     * resolved, and accepts it only if it equals or lies inside one of
     * RecordingScheduler.storageDirs. Path.startsWith compares whole name elements, so a base of
     * /storage/ABCD does not admit /storage/ABCD2. A volume that is no longer listed fails, which
     * is why the message speaks of disconnected storage.
     */
    public static File resolveStorageDirectory(Context context, String saved) throws IOException {
        String savedFolder = saved.startsWith("local:") ? saved.substring(6) : saved;
        File folder = new File(savedFolder).getCanonicalFile();
        boolean approved = false;
        ArrayList bases = RecordingScheduler.storageDirs(context);
        for (Object item : bases) {
            File base = (File) item;
            if (folder.equals(base.getCanonicalFile()) || folder.toPath().startsWith(base.getCanonicalFile().toPath())) {
                approved = true;
                break;
            }
        }
        if (!approved) {
            throw new IOException("The chosen device or USB storage is disconnected");
        }
        return folder;
    }

    /**
     * The switch keys on q2.c_2.a(status), not on status itself; 0 gives the free-tier message and
     * any value not listed gives the not-activated message.
     */
    public static String activationMessage(int status) {
        switch (q2.c_2.a(status)) {
            case 1:
                return "ViewGo Pro is active on this device.";
            case 2:
                return "ViewGo Pro is available offline. Connect to refresh your activation.";
            case 3:
                return "Connect to verify this device's Pro entitlement.";
            case 4:
                return "This device is no longer activated. Manage your devices at https://portal.example/account/";
            case 5:
                return "ViewGo Pro was deactivated on this device. Your licence remains in your account.";
            case 6:
                return "All three device slots are in use. Deactivate an existing device at https://portal.example/account/, then try again.";
            case 7:
                return "This device needs recovery before it can activate. Visit https://portal.example/account/";
            case 8:
                return "Activation is unavailable for this licence. Check your account at https://portal.example/account/";
            case 9:
                return "This device couldn't refresh its activation. Check your devices at https://portal.example/account/";
            case 10:
                return "The activation service couldn't accept the request. Check for an app update.";
            case 11:
                return "The activation service couldn't verify your request. Check your licence or device.";
            case 12:
                return "We couldn't verify that licence. Check the code and try again.";
            case 13:
                return "This device's secure identity is unavailable. You can still use ViewGo Free.";
            case 14:
                return "ViewGo couldn't verify the saved Pro activation on this device. Try Refresh activation.";
            case 15:
                return "The activation service is unavailable. Please try again later.";
            case 16:
                return "Too many activation requests. Wait before trying again.";
            case 17:
                return "Activation is being prepared and isn't connected yet. All existing features remain available in this test build.";
            case 0:
                return "This device is on ViewGo Free";
            default:
                return "This device has not been activated.";
        }
    }

    /**
     * A LogoView handles its own wide and compact forms; any other TextView shows the name only
     * when wide and keeps a content description in both states so the compact logo still has an
     * accessible label.
     */
    public static void setLogoExpanded(TextView logo, boolean wide) {
        if (logo instanceof LogoView) {
            ((LogoView) logo).setExpanded(wide);
            return;
        }
        logo.setText(wide ? "ViewGo" : "");
        logo.setContentDescription(wide ? "ViewGo" : "ViewGo compact logo");
    }

    /**
     * Trims and collapses every whitespace run to one space; null, empty or whitespace-only input
     * gives the default name, so "  Sports \t HD " becomes "Sports HD".
     */
    public static String normalizePlaylistName(String n) {
        String s = n == null ? "" : n.trim().replaceAll("\\s+", " ");
        return s.isEmpty() ? "My playlist" : s;
    }

    /**
     * Reads characters s up to but not including e as a decimal number by subtracting the '0' code
     * from each; there is no sign or digit check, so callers must pass a digit-only range. For
     * "0930" with s=0, e=4 the result is 930. Callers here pass at most four digits, so the int
     * cannot overflow.
     */
    public static int parseDigits(int s, int e, String v) {
        int r = 0;
        for (int i = s; i < e; i++) {
            r = r * 10 + v.charAt(i) - 48;
        }
        return r;
    }

    /**
     * A fresh UTF-8 decoder reports malformed bytes as a CharacterCodingException, which is an
     * IOException, instead of replacing them, so a corrupted licence fails to parse rather than
     * yielding altered text.
     */
    public static JsonObject parseLicenseObject(byte[] data) throws IOException {
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        JsonObject result;
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(Strictness.STRICT);
            result = new JsonObject();
            reader.beginObject();
            while (reader.hasNext()) {
                final String key = reader.nextName();
                // A repeated key fails the whole parse, so a second value can never silently
                // replace the first.
                if (result.has(key)) {
                    throw new IOException("Duplicate licensing field");
                }
                result.add(key, JsonParser.parseReader(reader));
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Invalid licensing object");
            }
        }
        return result;
    }

    /**
     * The per-playlist key, such as "guide_start_p1", wins when present; without it, only the
     * "guide" provider falls back to the global key "guide_start_", and every other provider
     * defaults to false.
     */
    public static boolean isGuideAutoStart(SharedPreferences p, String provider, String playlist) {
        return p.getBoolean(buildPrefKey(provider, "start", playlist), provider.equals("guide") && p.getBoolean(buildPrefKey(provider, "start", ""), false));
    }

    /**
     * Uses a 15 s connect and 20 s read timeout; the two empty header slots mean the default
     * User-Agent and no Referer.
     */
    public static StreamConnection openStream(String u, long max) throws IOException {
        return openHttpStream(u, max, 15000, 20000, new String[]{"", ""});
    }

    /**
     * h[0] is the User-Agent and h[1] the Referer, with an empty string meaning the default agent
     * or no Referer. Redirects are followed here rather than by the connection so every hop is
     * checked, and the body is capped at max bytes both before and after gzip decoding. On success
     * the caller owns the returned StreamConnection and its open HTTP connection.
     */
    public static StreamConnection openHttpStream(String u, long max, int connect, int read, String[] h) throws IOException {
        URI uri;
        try {
            // URI.create throws an unchecked exception on bad syntax; it becomes an IOException
            // with a message meant for the user.
            uri = URI.create(u.trim());
        } catch (Exception e) {
            throw new IOException("Enter a valid playlist or guide URL");
        }
        if (!PlaylistParser.isHttpUri(uri)) {
            throw new IOException("Use an HTTP or HTTPS URL");
        }
        // At most six responses are read: the first request plus up to five followed redirects; a
        // sixth redirect response ends the loop and reaches the final throw.
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
            // Set only just before the successful return, so the finally block disconnects on
            // every other exit, including redirects that continue the loop and every thrown error.
            boolean streamReturned = false;
            try {
                http.setConnectTimeout(connect);
                http.setReadTimeout(read);
                // Automatic redirects are off so each Location is resolved and checked below
                // before it is fetched.
                http.setInstanceFollowRedirects(false);
                http.setRequestProperty("User-Agent", h[0].isEmpty() ? "ClearTV/0.11" : h[0]);
                if (!h[1].isEmpty()) {
                    http.setRequestProperty("Referer", h[1]);
                }
                // Because this header is set by hand, the body is decoded below by looking at its
                // first two bytes rather than relying on the connection to decompress it.
                http.setRequestProperty("Accept-Encoding", "gzip");
                final int code = http.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = http.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Redirect has no destination");
                    }
                    // A relative Location is resolved against the current URI; a non-HTTP target
                    // or a move from https to http is refused, while http to https is allowed.
                    URI next = uri.resolve(location);
                    if (!PlaylistParser.isHttpUri(next) || "https".equalsIgnoreCase(uri.getScheme()) && "http".equalsIgnoreCase(next.getScheme())) {
                        throw new IOException("Unsafe redirect rejected");
                    }
                    uri = next;
                    continue;
                }
                // Any other status, including 1xx and 3xx codes not handled above, fails with this
                // exact text, which guideErrorMessage matches to show the code to the user.
                if (code < 200 || code >= 300) {
                    throw new IOException("Provider returned HTTP " + code);
                }
                InputStream rawStream = http.getInputStream();
                // The pushback buffer holds two bytes so both peeked bytes can be returned; they
                // are unread in reverse order, second then first, which restores the original
                // order. On an empty body both reads return -1 and nothing is unread.
                PushbackInputStream pushback = new PushbackInputStream(new SizeLimitedInputStream(rawStream, max), 2);
                int first = pushback.read();
                int second = pushback.read();
                if (second >= 0) {
                    pushback.unread(second);
                }
                if (first >= 0) {
                    pushback.unread(first);
                }
                // 0x1f 0x8b is the gzip magic number
                InputStream body = first == 31 && second == 139 ? new GZIPInputStream(pushback) : pushback;
                streamReturned = true;
                // The outer limit caps decoded bytes as well, so a small gzip body that expands
                // far beyond max still stops at max; the inner limit caps the raw bytes read from
                // the network.
                return new StreamConnection(new SizeLimitedInputStream(body, max), uri, http);
            } finally {
                if (!streamReturned) {
                    http.disconnect();
                }
            }
        }
        throw new IOException("Too many redirects");
    }

    /**
     * The target is the recording's own saved target when set, else the default one; its prefix
     * picks a document tree, a network folder or local storage, and each branch returns its own
     * writer type. With resume set, an existing partial or finished file is continued instead of
     * starting over.
     */
    public static WritableEntry createRecordingSession(RecordingService s, MediaItem2 r, boolean resume) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String savedTarget = r.language.isEmpty() ? AppUtils.defaultRecordingTarget(s) : r.language;
        if (savedTarget.startsWith("tree:")) {
            // For a document tree, a resume first looks for the ".ts.part" child and then for the
            // finished ".ts" child; a fresh recording, or a resume that finds neither, creates a
            // new ".ts" document in the tree's root.
            Uri tree = Uri.parse(savedTarget.substring(5));
            DocumentUtils.checkFolderAvailable(s, savedTarget);
            Uri document = null;
            String fileName = a8.b_2.k(new StringBuilder(), r.id, ".ts.part");
            if (resume) {
                document = DocumentUtils.findChildDocumentUri(s, tree, fileName);
            }
            if (document == null && resume) {
                document = DocumentUtils.findChildDocumentUri(s, tree, r.id + ".ts");
            }
            if (document == null) {
                // The tree's own document id gives the root directory document that new children
                // are created under; createDocument can return null, which is caught by the next
                // check.
                Uri documentRoot = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                document = DocumentsContract.createDocument(s.getContentResolver(), documentRoot, "video/mp2t", a8.b_2.k(new StringBuilder(), r.id, ".ts"));
            }
            if (document == null) {
                throw new IOException("Couldn't create recording file");
            }
            ParcelFileDescriptor fileDescriptor = s.getContentResolver().openFileDescriptor(document, "rw");
            if (fileDescriptor == null) {
                throw new IOException("Recording folder isn't writable");
            }
            FileOutputStream output = new FileOutputStream(fileDescriptor.getFileDescriptor());
            // A resume moves the write position to the current end so new bytes follow the
            // existing data; otherwise the document is truncated so no earlier bytes remain after
            // the new stream.
            try {
                if (resume) {
                    output.getChannel().position(output.getChannel().size());
                } else {
                    output.getChannel().truncate(0L);
                }
            } catch (IOException e) {
                try {
                    output.close();
                } finally {
                    fileDescriptor.close();
                }
                throw e;
            }
            return new RecordingSession(document, resume, output, s, r, fileDescriptor);
        }
        if (savedTarget.startsWith("smb:")) {
            // The second colon-separated segment is the network folder id, already checked by
            // splitNetworkPath before NetworkFolder.load sees it.
            return new NetworkFileSink(NetworkFolder.load(s, AppUtils.splitNetworkPath(savedTarget)[1]), r.id, resume);
        }
        // Local targets pass the same storage-root check as resolveStorageDirectory; a missing
        // folder is created, and failure to create it aborts.
        File directory = AppUtils.resolveStorageDirectory(s, savedTarget);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Recording storage is unavailable");
        }
        File part = new File(directory, a8.b_2.k(new StringBuilder(), r.id, ".ts.part"));
        File finished = new File(directory, a8.b_2.k(new StringBuilder(), r.id, ".ts"));
        // When resuming and only the finished ".ts" file exists, it is renamed back to ".ts.part"
        // so the writer continues into the part file; if the part file already exists it is used
        // as it is, and a failed rename aborts instead of starting over.
        if (resume && !part.exists() && finished.exists() && !finished.renameTo(part)) {
            throw new IOException("Could not resume the recording file");
        }
        return new CacheFileWriter(part, resume, finished, directory);
    }

    /**
     * Only the "user_info" object is examined. "auth" must be "1" or "true" in any case, a missing
     * auth counts as refused, and "status" must be absent, empty or "Active" in any case. The
     * output format stays "ts" unless the allowed list lacks "ts" but has "m3u8", so
     * ["m3u8","rtmp"] gives m3u8 while ["ts","m3u8"] gives ts.
     */
    public static g0.AccountFormat parseUserInfo(InputStreamReader in) throws PlaylistIoException, IOException {
        JsonReader reader = new JsonReader(in);
        reader.beginObject();
        String status = "";
        int authorised = 0;
        String outputFormat = "ts";
        while (reader.hasNext()) {
            if (reader.nextName().equals("user_info") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("auth")) {
                        String auth = AppUtils.readJsonString(reader);
                        authorised = !auth.equals("1") && !auth.equalsIgnoreCase("true") ? 0 : 1;
                        continue;
                    }
                    if (key.equals("status")) {
                        status = AppUtils.readJsonString(reader);
                        continue;
                    }
                    if (key.equals("allowed_output_formats") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        ArrayList formats = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            formats.add(AppUtils.readJsonString(reader));
                        }
                        reader.endArray();
                        if (!formats.contains("ts") && formats.contains("m3u8")) {
                            outputFormat = "m3u8";
                        }
                        continue;
                    }
                    reader.skipValue();
                }
                reader.endObject();
                continue;
            }
            reader.skipValue();
        }
        reader.endObject();
        // A missing status is tolerated, but any explicit status other than "Active", such as
        // "Expired" or "Banned", rejects the account even when auth passed.
        if (authorised == 0 || !status.isEmpty() && !status.equalsIgnoreCase("Active")) {
            throw new PlaylistIoException("Provider login was rejected or account is inactive");
        }
        return new g0.AccountFormat(outputFormat, 4);
    }

    /**
     * Expects a top-level array; elements that are not objects are passed over, and an entry is
     * kept only if both its id and name are non-empty. A repeated id overwrites the earlier name,
     * but LinkedHashMap keeps the key at its first position.
     */
    public static LinkedHashMap parseCategoryNames(InputStreamReader in) throws IOException {
        JsonReader reader = new JsonReader(in);
        LinkedHashMap names = new LinkedHashMap<>();
        reader.beginArray();
        int count = 0;
        while (reader.hasNext()) {
            // The limit counts every array element, including those passed over, so a long array
            // of junk values also stops at 50,000.
            if (++count > 50000) {
                throw new IOException("Too many channel groups");
            }
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            String id = "";
            String name = "";
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("category_id")) {
                    id = AppUtils.readJsonString(reader);
                    continue;
                }
                if (key.equals("category_name")) {
                    name = AppUtils.readJsonString(reader);
                    continue;
                }
                reader.skipValue();
            }
            reader.endObject();
            if (!id.isEmpty() && !name.isEmpty()) {
                names.put(id, name);
            }
        }
        reader.endArray();
        return names;
    }

    /**
     * Streams XML pull events in one pass: channel display names are written through the labels
     * statement, and programmes through insertProgramme, and the return value counts programmes
     * actually inserted. Namespace handling, DTD processing and validation are all off before any
     * input is read, and the parser is refused if DTD processing or validation cannot be turned
     * off. Counting limits on labels, programmes, pending channels and inserts stop oversized
     * guides with an IOException.
     */
    public static int importXmltvGuide(BufferedInputStream stream, long now, long horizon, GuideImportState state, PreparedQuery labels) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        // Some parsers throw when a feature cannot be changed; the exception is tolerated only if
        // the feature already reads as off, and the check after it makes sure it really is off.
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        } catch (XmlPullParserException e) {
            if (parser.getFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl")) {
                throw e;
            }
        }
        if (parser.getFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl")) {
            throw new XmlPullParserException("DTD processing must be disabled");
        }
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#validation", false);
        } catch (XmlPullParserException e) {
            if (parser.getFeature("http://xmlpull.org/v1/doc/features.html#validation")) {
                throw e;
            }
        }
        if (parser.getFeature("http://xmlpull.org/v1/doc/features.html#validation")) {
            throw new XmlPullParserException("DTD processing must be disabled");
        }
        // A null encoding lets the parser detect the encoding from the byte stream and XML
        // declaration.
        parser.setInput(stream, null);
        // Holds, per channel id, the last programme that had no stop time; it is closed when the
        // next programme on that channel starts.
        HashMap pending = new HashMap<>();
        int eventType = parser.getEventType();
        String channelId = null;
        boolean sawRoot = false;
        int events = 0;
        boolean closedRoot = false;
        int inserted = 0;
        boolean sawDoctype = false;
        int labelCount = 0;
        boolean programmeValid = false;
        int programmeCount = 0;
        String title = "";
        String programmeChannel = "";
        long start = 0L;
        long stop = 0L;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            int nextEvents = events + 1;
            // Interruption is checked only when events is a multiple of 16,384, the first event
            // included, to keep the per-event cost low while still letting a cancelled import stop
            // promptly.
            if ((events & 0x3fff) == 0 && Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Guide import interrupted");
            }
            // Exactly one depth-one element is allowed and it must be named "tv"; a second root or
            // any other root name fails the import.
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                if (sawRoot || !"tv".equals(parser.getName())) {
                    throw new IOException("Invalid XMLTV root");
                }
                sawRoot = true;
            }
            // Recorded so that the check after the loop can tell a document that closed its root
            // from one that ended early.
            if (eventType == XmlPullParser.END_TAG && parser.getDepth() == 1 && "tv".equals(parser.getName())) {
                closedRoot = true;
            }
            if (eventType == XmlPullParser.DOCDECL) {
                // Only a single plain "tv" doctype without an internal subset is accepted
                String text = parser.getText();
                // Allowed forms are "tv" alone, "tv SYSTEM" with one quoted literal, or "tv
                // PUBLIC" with two quoted literals, with no brackets, at most 4,096 characters,
                // only once and only before the root element.
                boolean allowed = !sawDoctype && !sawRoot && text != null && text.length() <= 4096 && text.indexOf('[') < 0 && text.indexOf(']') < 0
                        && text.trim().matches("tv(?:\\s+(?:SYSTEM\\s+(?:\"[^\"<>]*\"|'[^'<>]*')|PUBLIC\\s+(?:\"[^\"<>]*\"|'[^'<>]*')\\s+(?:\"[^\"<>]*\"|'[^'<>]*')))?\\s*");
                if (!allowed) {
                    throw new IOException("Unsupported XML document declaration");
                }
                sawDoctype = true;
            }
            // The current channel id is remembered so that display-name elements inside it are
            // tied to it; it is cleared at the channel's end tag so display names elsewhere are
            // ignored.
            if (eventType == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
                channelId = parser.getAttributeValue(null, "id");
                if (channelId != null) {
                    channelId = channelId.trim();
                }
            } else if (eventType == XmlPullParser.START_TAG && channelId != null && "display-name".equals(parser.getName())) {
                // nextText reads through the element's end tag. The label limit counts every
                // display name seen, including empty ones that are not written.
                String label = parser.nextText().trim();
                if (++labelCount > 250000) {
                    throw new IOException("Too many guide labels");
                }
                if (!channelId.isEmpty() && !label.isEmpty()) {
                    SQLiteStatement statement = labels.statement;
                    statement.bindString(1, labels.sql);
                    statement.bindString(2, channelId);
                    statement.bindString(3, label);
                    statement.executeInsert();
                }
            } else if (eventType == XmlPullParser.END_TAG && "channel".equals(parser.getName())) {
                channelId = null;
            } else if (eventType == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
                // Counted before the times are parsed, so programmes with bad times still count
                // toward the 4,000,000 limit.
                programmeCount++;
                if (programmeCount > 4000000) {
                    throw new IOException("Guide has too many entries");
                }
                programmeChannel = parser.getAttributeValue(null, "channel");
                if (programmeChannel != null) {
                    programmeChannel = programmeChannel.trim();
                }
                // A missing start, a malformed timestamp or a bad offset throws a RuntimeException
                // from parseXmltvTime or java.time; the programme is then marked invalid so its
                // titles are ignored and nothing is written at its end tag. A missing or blank
                // stop is allowed and stored as 0.
                start = 0L;
                try {
                    start = AppUtils.parseXmltvTime(parser.getAttributeValue(null, "start"));
                    String stopValue = parser.getAttributeValue(null, "stop");
                    if (stopValue != null && !stopValue.trim().isEmpty()) {
                        stop = AppUtils.parseXmltvTime(stopValue);
                    } else {
                        stop = 0L;
                    }
                    title = "";
                    programmeValid = true;
                } catch (RuntimeException e) {
                    stop = 0L;
                    title = "";
                    programmeValid = false;
                }
            } else if (eventType == XmlPullParser.START_TAG && programmeValid && "title".equals(parser.getName())) {
                // The first title of a programme wins
                String text = parser.nextText().trim();
                if (!title.isEmpty()) {
                    text = title;
                }
                title = text;
            } else if (eventType == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
                // If this channel has a programme waiting without a stop time, it takes this start
                // as its end and is inserted, but only when it began earlier; for example a
                // pending 20:00 entry followed by a 21:00 programme becomes 20:00–21:00. A pending
                // entry that starts at or after this one is removed without being inserted.
                // Entries still pending when the document ends are never inserted.
                if (programmeValid && programmeChannel != null && !programmeChannel.isEmpty()) {
                    // A programme without a stop time ends where the next one on its channel starts
                    ProgramSpan previous = (ProgramSpan) pending.remove(programmeChannel);
                    if (previous != null && previous.startMillis < start) {
                        previous.endMillis = start;
                        if (AppUtils.insertProgramme(previous, now, horizon, state)) {
                            inserted++;
                        }
                    }
                    // A programme without a title is not stored, though it has already closed the
                    // pending one before it. ProgramSpan.title carries the channel id and category
                    // carries the programme title, which is the order insertProgramme reads them
                    // in.
                    if (!title.isEmpty()) {
                        ProgramSpan span = new ProgramSpan();
                        span.title = programmeChannel;
                        span.category = title;
                        span.startMillis = start;
                        span.endMillis = stop;
                        if (stop == 0L) {
                            pending.put(programmeChannel, span);
                            if (pending.size() > 50000) {
                                throw new IOException("Too many pending guide channels");
                            }
                        } else if (AppUtils.insertProgramme(span, now, horizon, state)) {
                            inserted++;
                        }
                    }
                    // Only rows that insertProgramme accepted are counted here, so past or
                    // far-future programmes do not use up this limit.
                    if (inserted > 500000) {
                        throw new IOException("Too many upcoming programmes");
                    }
                }
                // Cleared at every programme end so title elements outside a programme are
                // ignored.
                programmeValid = false;
            }
            eventType = parser.nextToken();
            events = nextEvents;
        }
        // Rows already passed to the statements stay written even when this check throws.
        if (!sawRoot || !closedRoot) {
            throw new IOException("Incomplete XMLTV document");
        }
        return inserted;
    }

    /**
     * Builds the channel list from a top-level array of stream objects. Each channel URL is c.first +
     * "/live/" + encode(c.second) + "/" + encode(c.third) + "/" + the stream id + "." + an extension
     * that is "m3u8" only when format equals "m3u8" and "ts" otherwise; id 1234 with format "ts"
     * ends in "/1234.ts". String, number and boolean fields are read alike through readJsonString.
     */
    public static ArrayList parseLiveStreams(InputStreamReader in, app.player.adapter.XtreamCredentials c, HashMap categories, String format) throws IOException, NoSuchAlgorithmException {
        JsonReader reader = new JsonReader(in);
        ArrayList channels = new ArrayList<>();
        HashSet seen = new HashSet<>();
        reader.beginArray();
        int entries = 0;
        while (reader.hasNext()) {
            // This limit counts every array element, skipped ones included; the separate limit on
            // accepted channels below is 50,000.
            if (++entries > 100000) {
                throw new IOException("Too many channel entries");
            }
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            String streamId = "";
            String streamType = "";
            String categoryId = "";
            String name = "";
            String icon = "";
            String archive = "";
            String epgId = "";
            String archiveDuration = "";
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    case "stream_id":
                        streamId = AppUtils.readJsonString(reader);
                        break;
                    case "name":
                        name = AppUtils.readJsonString(reader);
                        break;
                    case "category_ids":
                    case "category_id":
                        // Either a single id or an array of ids; the first one is used
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                String value = AppUtils.readJsonString(reader);
                                if (categoryId.isEmpty()) {
                                    categoryId = value;
                                }
                            }
                            reader.endArray();
                            break;
                        }
                        String value = AppUtils.readJsonString(reader);
                        if (categoryId.isEmpty()) {
                            categoryId = value;
                        }
                        break;
                    case "tv_archive_duration":
                        archiveDuration = AppUtils.readJsonString(reader);
                        break;
                    case "epg_channel_id":
                        epgId = AppUtils.readJsonString(reader);
                        break;
                    case "stream_icon":
                        icon = AppUtils.readJsonString(reader);
                        break;
                    case "stream_type":
                        streamType = AppUtils.readJsonString(reader);
                        break;
                    case "tv_archive":
                        archive = AppUtils.readJsonString(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // An entry is taken only with a 1–18 digit id, so it fits a long, a type that is
            // empty, "live" or "created_live", and an id not seen before. seen.add runs last
            // because of the short-circuit, so an entry refused for another reason does not
            // reserve its id.
            if (streamId.matches("[0-9]{1,18}") && (streamType.isEmpty() || streamType.equals("live") || streamType.equals("created_live"))
                    && seen.add(streamId)) {
                if (channels.size() >= 50000) {
                    throw new IOException("Maximum 50,000 channels");
                }
                if (!streamId.matches("[0-9]{1,18}")) {
                    throw new IllegalArgumentException("Invalid channel ID");
                }
                String extension = "m3u8";
                if (!"m3u8".equals(format)) {
                    extension = "ts";
                }
                String url = c.first + "/live/" + app.player.adapter.XtreamCredentials.encode(c.second) + "/" + app.player.adapter.XtreamCredentials.encode(c.third) + "/"
                        + streamId + "." + extension;
                // A missing name becomes "Channel " plus the id, for example "Channel 1234".
                name = name.isEmpty() ? "Channel ".concat(streamId) : name;
                // The last argument is the list size before the add, which is the channel's
                // zero-based position; an unknown or empty category id maps to "Other".
                channels.add(new MediaItem(PlaylistParser.sha256Hex(url), name,
                        (String) categories.getOrDefault(categoryId, "Other"), epgId, url, "", "", channels.size()));
                MediaItem channel = (MediaItem) channels.get(channels.size() - 1);
                channel.description = icon;
                channel.poster = streamId;
                try {
                    // The archive duration is set only when tv_archive is "1" or "true", and is
                    // then clamped to 0–30: "45" gives 30 and "-3" gives 0. Without an archive the
                    // value is set to 0 without parsing anything.
                    channel.state = !archive.equals("1") && !archive.equals("true") ? 0 : Math.max(0, Math.min(30, Integer.parseInt(archiveDuration)));
                } catch (NumberFormatException e) {
                    // an unreadable archive duration keeps the default
                }
            }
        }
        reader.endArray();
        // A response that parsed but produced no usable live channel is still treated as a
        // failure.
        if (channels.isEmpty()) {
            throw new IOException("The account returned no live channels");
        }
        return channels;
    }

    /**
     * Drops programmes that have ended, then puts those airing now first, sorted by one key,
     * followed by future ones sorted by another. Walking that order, it keeps the first two
     * programmes for each channelName|channelUrl pair and stops at 256 results, so one busy
     * channel cannot fill the list.
     */
    public static ArrayList selectNextPrograms(ArrayList entries, long now) {
        ArrayList<EpgProgram> active = new ArrayList<>(), future = new ArrayList<>();
        for (Object item : entries) {
            EpgProgram p = (EpgProgram) item;
            if (p.endTime > now) (p.isLiveAt(now) ? active : future).add(p);
        }
        active.sort(Comparator.comparingLong(new LongKeyExtractor(8)));
        future.sort(Comparator.comparingLong(new LongKeyExtractor(9)));
        active.addAll(future);
        HashMap<String, Integer> counts = new HashMap<>();
        ArrayList<EpgProgram> result = new ArrayList<>();
        for (Object item : active) {
            EpgProgram p = (EpgProgram) item;
            String k = p.channelName + "|" + p.channelUrl;
            int c = counts.getOrDefault(k, 0);
            if (c < 2) {
                result.add(p);
                counts.put(k, c + 1);
            }
            if (result.size() >= 256) break;
        }
        return result;
    }

    /**
     * Picks the child entry that covers the current time, or the first child when none does, and
     * shifts it by minus the group id in minutes, or minus rank when groupId is null; a value of
     * 60 moves both ends one hour earlier. minutesToMillis throws for offsets beyond 24 hours.
     */
    public static Programme findCurrentProgramme(MediaItem provider) {
        if (provider == null || provider.children.isEmpty()) return null;
        final long currentTime = System.currentTimeMillis();
        final Programme current = TimeWindow.findEntryAt(currentTime, provider.children);
        final Programme entry = current == null ? (Programme) provider.children.get(0) : current;
        final Integer group = provider.groupId;
        return AppUtils.shiftTimeRange(entry, -(group == null ? provider.rank : group.intValue()));
    }

    /**
     * Splits on commas, drops empty pieces and duplicates while keeping first-seen order, and
     * keeps at most 12 ids, so "a,,b,a" gives [a, b]. Pieces are not trimmed, so " a" and "a"
     * count as different ids.
     */
    public static ArrayList parseCategoryIds(String v) {
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (String item : v.split(",")) {
            if (!item.isEmpty() && categories.size() < 12) {
                categories.add(item);
            }
        }
        return new ArrayList<>(categories);
    }

    /**
     * Reads "snapshot.bin" from the given folder: a header int, the save time, a stale flag, a
     * count and then fixed records of strings and times. The data counts as stale when the stored
     * flag is set, the save is at least five minutes old, or the clock is now behind the save
     * time; stale data is still returned and marked, not dropped. A file over 16 MiB, a wrong
     * header, a count outside 0–15,000 or any read error gives null.
     */
    public static ItemList loadGuideSnapshot(File f, long now) {
        File snapshot = new File(f, "snapshot.bin");
        if (!snapshot.isFile() || snapshot.length() > 16777216L) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(snapshot)))) {
            if (in.readInt() != 1129599798) {
                return null;
            }
            long savedAt = in.readLong();
            boolean stale = in.readBoolean() || now - savedAt >= 300000L || now < savedAt;
            int count = in.readInt();
            if (count < 0 || count > 15000) {
                return null;
            }
            ArrayList result = new ArrayList<>();
            // equal names and urls share one string instance
            HashMap names = new HashMap<>();
            HashMap urls = new HashMap<>();
            for (int i = 0; i < count; i++) {
                final String id = in.readUTF(), name = in.readUTF(), url = in.readUTF();
                final long start = in.readLong(), end = in.readLong();
                EpgProgram p = new EpgProgram(start, end, id, (String) names.computeIfAbsent(name, new ValueMapper(12)),
                        (String) urls.computeIfAbsent(url, new SportsMapperFunction(22)));
                p.fixture = true;
                p.homeTeam = in.readUTF();
                p.awayTeam = in.readUTF();
                p.homeScore = in.readUTF();
                p.awayScore = in.readUTF();
                p.league = in.readUTF();
                p.venue = in.readUTF();
                p.round = in.readUTF();
                p.referee = in.readUTF();
                p.commentary = in.readUTF();
                p.summary = in.readUTF();
                p.status = in.readUTF();
                // Keeps only programmes that have not ended and that start within the next seven
                // days.
                if (p.endTime > now && p.startTime <= now + 604800000L) {
                    result.add(p);
                }
            }
            return new ItemList(result, stale, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the file written by saveGuideSnapshot, so every field must be read in the same order
     * it is written there. It returns null for an empty key u, a missing file or one over 32 MiB,
     * a wrong header, a save older than 24 hours or in the future, a different stored key, or any
     * read error. Channel ids in each record are resolved only against channels that are neither
     * selected nor hidden, and unknown ids are dropped.
     */
    public static ArrayList readGuideSnapshotEntries(File f, String u, ArrayList ch, long now) {
        if (u.isEmpty() || !f.isFile() || f.length() > 33554432L) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            if (in.readInt() != 1447514932) {
                return null;
            }
            long savedAt = in.readLong();
            if (now < savedAt || now - savedAt >= 86400000L || !u.equals(in.readUTF())) {
                return null;
            }
            HashMap playable = new HashMap<>();
            for (Object item : ch) {
                MediaItem c = (MediaItem) item;
                if (!c.selected && !c.hidden) {
                    playable.put(c.id, c);
                }
            }

            int total = in.readInt();
            // Bounds checked before any allocation so a corrupt count cannot make the loop run for
            // millions of records.
            if (total < 0 || total > 50000) {
                return null;
            }
            ArrayList out = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                String id = in.readUTF(), name = in.readUTF(), url = in.readUTF();
                long start = in.readLong(), end = in.readLong();
                EpgProgram p = new EpgProgram(start, end, id, name, url);
                final ArrayList l = p.events;
                p.fixture = in.readBoolean();
                p.homeTeam = in.readUTF();
                p.awayTeam = in.readUTF();
                p.homeScore = in.readUTF();
                p.awayScore = in.readUTF();
                p.league = in.readUTF();
                p.venue = in.readUTF();
                p.round = in.readUTF();
                p.referee = in.readUTF();
                p.commentary = in.readUTF();
                p.summary = in.readUTF();
                p.status = in.readUTF();
                int goals = in.readInt();
                if (goals < 0 || goals > 256) {
                    return null;
                }
                for (int goal = 0; goal < goals; goal++) {
                    p.goals.add(in.readUTF());
                }
                final int c = in.readInt();
                // A record cannot list more channels than exist, so a larger count marks the file
                // as corrupt.
                if (c < 0 || c > ch.size()) return null;
                for (int j = 0; j < c; j++) {
                    MediaItem s = (MediaItem) playable.get(in.readUTF());
                    if (s != null) {
                        l.add(s);
                    }
                }
                // A programme is kept only if it has not ended and is either a fixture or still
                // has at least one playable channel after filtering.
                if (end > now && (p.fixture || !l.isEmpty())) {
                    out.add(p);
                }
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The state is read from backdropUrl: active recordings rank 0, scheduled ones and conflicts
     * that have not yet ended rank 1, and everything else, including past conflicts, ranks 2.
     */
    public static int recordingStatusRank(MediaItem2 r, long now) {
        if (RecordingScheduler.isActiveState(r.backdropUrl)) return 0;
        return r.backdropUrl.equals("scheduled")
                || (r.backdropUrl.equals("conflict") && r.endTime > now) ? 1 : 2;
    }

    /**
     * Splits into at most three parts on ':'. The second part must be a 36-character run of
     * lowercase hex digits and hyphens, and an optional third part must be that same form followed
     * by ".ts" or ".ts.part"; because the split stops at three parts, any further colon lands in
     * the filename and fails its check.
     */
    public static String[] splitNetworkPath(String r) {
        String[] p = r.split(":", 3);
        if (p.length < 2 || !p[1].matches("[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid network recording");
        }
        if (p.length == 3 && !p[2].matches("[a-f0-9-]{36}\\.ts(?:\\.part)?")) {
            throw new IllegalArgumentException("Invalid recording filename");
        }
        return p;
    }

    /**
     * Returns true at once when access is granted. Otherwise it shows an upgrade sheet only when
     * both a8.b_2 checks pass, and returns false either way; the title depends on f directly,
     * while the detail text is chosen by q2.c_2.a(f) and is empty for values not listed.
     */
    public static boolean requirePro(Context c, int f) {
        if (AppUtils.hasProAccess(c, f)) return true;
        if (a8.b_2.b(f) && a8.b_2.c(f)) {
            String title = f == 13 ? "Recording is included with ViewGo Pro" : "ViewGo Pro", detail;
            switch (q2.c_2.a(f)) {
                case 8:
                    detail = "Keep multiple playlists together and manage each independently.";
                    break;
                case 9:
                    detail = "Customise playlist updates and organisation.";
                    break;
                case 10:
                    detail = "Fine-tune guide sources, channel matches and time offsets.";
                    break;
                case 11:
                    detail = "Browse beyond the basic guide window where your provider supplies data.";
                    break;
                case 12:
                    detail = "Record programmes and schedule recordings to supported storage.";
                    break;
                case 13:
                    detail = "Revisit programmes on channels that support catch-up.";
                    break;
                case 14:
                    detail = "Watch multiple channels together on compatible devices.";
                    break;
                case 16:
                    detail = "Personalise your Sports Guide with Following and advanced options.";
                    break;
                default:
                    detail = "";
                    break;
            }
            SettingsSheet.showWithActions(c, title, detail + "\n\n" + "A$29 AUD / US$20 USD · one-time lifetime purchase"
                    + "\n" + "Up to 3 active devices. Manage transfers through your ViewGo account.", "Activate ViewGo Pro", "Keep watching", new ActionRunnable(c, 1));
        }
        return false;
    }

    /**
     * The radius is given in dp and converted with dpToPx for the current screen density.
     */
    public static GradientDrawable createRoundedBackground(int c, int radius, Context cx) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(c);
        background.setCornerRadius(AppUtils.dpToPx(cx, radius));
        return background;
    }

    /**
     * Returns false when a8.b_2.b(f) fails, and true without any check when a8.b_2.c(f) fails;
     * otherwise the result depends on RecordingTimeGuard's validation of this installation's
     * identity, and any exception on that path denies access.
     */
    public static boolean hasProAccess(Context c, int f) {
        if (!a8.b_2.b(f)) {
            return false;
        }
        if (!a8.b_2.c(f)) {
            return true;
        }
        try {
            return a8.b_2.a(new RecordingTimeGuard(c.getApplicationContext()).validationStatus(ProMediaSource.loadInstallationIdentity(c)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to 60 when the stored value is not one of SEEK_STEPS_SECONDS, so a stored 45
     * reads as 60.
     */
    public static int readSeekSeconds(SharedPreferences p, boolean f) {
        int s = p.getInt(f ? "seek_forward" : "seek_back", 60);
        for (int item : AppUtils.SEEK_STEPS_SECONDS) {
            if (item == s) {
                return s;
            }
        }
        return 60;
    }

    /**
     * Only exact normalised names match, so "afl premiership" is not treated as AFL.
     */
    public static boolean isAflLeague(String league) {
        String n = TeamNameMatcher.normalizeText(league);
        return n.equals("afl") || n.equals("aflw") || n.equals("vfl") || n.equals("australian afl") || n.equals("australian afl women") || n.equals("australian afl womens") || n.equals("australian football league") || n.equals("afl womens") || n.equals("afl women s") || n.equals("victorian football league") || n.equals("australian vfl");
    }

    /**
     * Returns an empty string when there are no playlists or the caller has access to feature 9.
     * Otherwise it keeps the saved "free_playlist", falling back to "selected_playlist", if that
     * id is still in the list, and else uses the first playlist's id.
     */
    public static String selectDefaultPlaylist(Context c, List p) {
        boolean m = AppUtils.hasProAccess(c, 9);
        if (p.isEmpty() || m) return "";
        SharedPreferences s = c.getSharedPreferences("library", 0);
        String saved = s.getString("free_playlist", s.getString("selected_playlist", ""));
        for (Object item : p) {
            if (((Playlist) item).playlistId.equals(saved)) {
                return saved;
            }
        }
        return ((Playlist) p.get(0)).playlistId;
    }

    public static Button createActionButton(Context c, String t, Runnable a) {
        Button b = new Button(c);
        b.setAllCaps(false);
        b.setText(t);
        b.setTextSize(12.0F);
        b.setTextColor(-1);
        b.setGravity(8388627);
        b.setPadding(AppUtils.dpToPx(c, 12), AppUtils.dpToPx(c, 4), AppUtils.dpToPx(c, 12), AppUtils.dpToPx(c, 4));
        // Both minimums are set because TextView and View each keep their own, and the larger one
        // decides the final height.
        b.setMinHeight(AppUtils.dpToPx(c, 42));
        b.setMinimumHeight(AppUtils.dpToPx(c, 42));
        b.setBackground(new FocusRingDrawable(c.getResources().getDisplayMetrics().density));
        // The click listener wraps the given Runnable, so the button holds a reference to it for
        // as long as the button exists.
        b.setOnClickListener(new RunnableClickListener(8, a));
        b.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return b;
    }

    /**
     * A saved target wins; otherwise the default storage directory is returned with the "local:"
     * prefix that resolveStorageDirectory strips.
     */
    public static String defaultRecordingTarget(Context c) {
        String folder = c.getSharedPreferences("library", 0).getString("recording_target", "");
        return folder.isEmpty() ? "local:" + RecordingScheduler.storageDir(c).getAbsolutePath() : folder;
    }

    /**
     * Matching is exact and case-sensitive; unknown names pass through unchanged.
     */
    public static String mapSportCategory(String c) {
        switch (c) {
            case "Soccer":
            case "Football":
                return "Soccer";
            case "American Football":
                return "American football";
            case "Australian Football":
            case "AFL":
                return "Australian football";
            case "NHL":
                return "Ice hockey";
            case "Combat sports":
                return "Fighting";
            default:
                return c;
        }
    }

    /**
     * Moves both ends forward by m minutes: subtracting the negated offset is a saturating add, so
     * 30 adds 1,800,000 ms and values near the long limits clamp instead of wrapping.
     * minutesToMillis limits m to ±1440, so negating the offset cannot overflow.
     */
    public static Programme shiftTimeRange(Programme p, int m) {
        long offset = AppUtils.minutesToMillis(m);
        return new Programme(AppUtils.saturatingSubtract(p.startTime, -offset), AppUtils.saturatingSubtract(p.endTime, -offset), p.title);
    }

    /**
     * Applies the same prefix dispatch as createRecordingSession without opening a file. A
     * document tree only needs to be reachable; a network folder is created if missing and its
     * getTotalSize must be at least 128 MiB; a local folder must be inside an approved root, exist
     * or be creatable, and have 128 MiB usable.
     */
    public static void checkRecordingStorage(Context c, String saved) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (saved.startsWith("tree:")) {
            DocumentUtils.checkFolderAvailable(c, saved);
            return;
        }
        if (saved.startsWith("smb:")) {
            String[] parts = AppUtils.splitNetworkPath(saved);
            NetworkFolder f = NetworkFolder.load(c, parts[1]);
            try (NetworkFolderStore s = new NetworkFolderStore(f)) {
                s.createDirectories();
                if (s.getTotalSize() < 134217728L) {
                    throw new IOException("Not enough space in the network folder");
                }
            }
            return;
        }
        File path = AppUtils.resolveStorageDirectory(c, saved);
        if (!path.exists() && !path.mkdirs()) {
            throw new IOException("Recording storage is disconnected");
        }
        if (path.getUsableSpace() < 134217728L) {
            throw new IOException("Not enough recording space");
        }
    }

    /**
     * The list order sets the on-screen order; the supplier entries let those rows show current
     * storage and preference values next to their actions.
     */
    public static void showRecordingSettings(final Context c) {
        final SharedPreferences p = c.getSharedPreferences("library", 0);
        LinkedHashMap s = new LinkedHashMap<>();
        ArrayList items = new ArrayList<>();
        items.add(new ActionItem(new StorageStatusSupplier(c, 0), new ActionRunnable(c, 4)));
        items.add(new ActionItem(new PreferenceSummarySupplier(p, 0), new PreferenceStepTask(c, p, 0)));
        items.add(new ActionItem(new PreferenceSummarySupplier(p, 1), new PreferenceStepTask(c, p, 1)));
        items.add(new ActionItem(new StorageStatusSupplier(c, 1), new ActionRunnable(c, 5)));
        items.add(new ActionItem("How recording works", new ActionRunnable(c, 6)));
        items.add(new ActionItem("Add network folder", new ActionRunnable(c, 2)));
        items.add(new ActionItem("Catch-up & recording seeking", new ActionRunnable(c, 3)));
        s.put("Recording", items);
        new SettingsDialog(c, "Recording", s).openSection("Recording");
    }

    public static LinearLayout createVerticalLayout(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(1);
        return l;
    }

    /**
     * Checks run on lowercase text in a fixed order and the first hit wins: "american football" is
     * tested before soccer, and soccer matches only a provider that contains "soccer" or is
     * exactly "football". Any provider containing "australian" returns right away, AFL leagues
     * giving "Australian football" and all others an empty string, so "Australian Rugby" yields
     * "". Motorsport yields F1 only for Formula 1 leagues.
     */
    public static String detectSportCategory(String provider, String league) {
        String c = provider.toLowerCase(Locale.ROOT);
        String l = league.toLowerCase(Locale.ROOT);
        if (c.contains("american football")) return "American football";
        if (c.contains("australian")) return AppUtils.isAflLeague(league) ? "Australian football" : "";
        if (c.contains("soccer") || c.equals("football")) return "Soccer";
        if (c.contains("cricket") || l.contains("sheffield shield") || l.contains("sheffield sheild"))
            return "Cricket";
        if (c.contains("rugby league") || l.equals("nrl") || l.equals("australian nrl")) return "NRL";
        if (c.contains("rugby")) return "Rugby";
        if (c.contains("baseball")) return "Baseball";
        if (c.contains("basketball")) return "Basketball";
        if (c.contains("ice hockey")) return "Ice hockey";
        if (c.contains("motorsport") || c.contains("motor racing"))
            return (l.contains("formula 1") || l.contains("formula one")) ? "F1" : "";
        return (c.contains("fighting") || c.contains("boxing") || c.contains("mma") || c.contains("wrestling"))
                ? "Fighting"
                : "";
    }

    /**
     * Each group is rebuilt from its fields, so changing a field on a returned group leaves the
     * source list's groups untouched.
     */
    public static ArrayList copyChannelGroups(ArrayList source) {
        ArrayList<ChannelGroup> c = new ArrayList<>();
        for (Object item : source) {
            ChannelGroup x = (ChannelGroup) item;
            c.add(new ChannelGroup(x.name, x.count, x.index, x.hidden, x.startIndex));
        }
        return c;
    }

    public static void showSeekStepSettings(final Context c, final boolean forward) {
        ArrayList o = new ArrayList<>();
        // The one-element array lets every option's runnable reach the dialog, which is created
        // only after the options list is complete.
        final SettingsDialog[] holder = new SettingsDialog[1];
        for (int i = 0; i < AppUtils.SEEK_STEPS_SECONDS.length; i++) {
            int s = AppUtils.SEEK_STEPS_SECONDS[i];
            o.add(new ActionItem(s + " seconds", new SeekSettingRunnable(c, forward, s, holder)));
        }
        LinkedHashMap sections = new LinkedHashMap<>();
        sections.put("Step", o);
        holder[0] = new SettingsDialog(c, forward ? "Forward step" : "Rewind step", sections);
        holder[0].openSection("Step");
    }

    public static MediaSource createPlayerDataSource(Context c, MediaItem ch) {
        return createPlayerDataSource(c, ch, false);
    }

    /**
     * The live channel's source: the same request headers and media item as
     * createPlayerDataSource, with HLS, DASH or progressive chosen from the stream URI.
     */
    public static MediaSource buildMediaSource(Context c, MediaItem ch) {
        return createPlayerDataSource(c, ch, true);
    }

    public static MediaSource createPlayerDataSource(Context c, MediaItem ch, boolean live) {
        HashMap headers = new HashMap<>();
        // The channel's parent value becomes the Referer and its extra value overrides the default
        // User-Agent; the stream URI is taken from thumb, the media id from id and the title from
        // name.
        if (!ch.parent.isEmpty()) {
            headers.put("Referer", ch.parent);
        }
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(c, new DefaultHttpDataSource.Factory()
                .setUserAgent(ch.extra.isEmpty() ? "ClearTV/0.6" : ch.extra).setDefaultRequestProperties(headers)
                .setConnectTimeoutMs(10000).setReadTimeoutMs(15000));
        androidx.media3.common.MediaItem item = new androidx.media3.common.MediaItem.Builder().setMediaId(ch.id)
                .setUri(Uri.parse(ch.thumb)).setMediaMetadata(new MediaMetadata.Builder().setTitle(ch.name).build()).build();
        return live ? new DefaultMediaSourceFactory(data).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(data, new DefaultExtractorsFactory()).createMediaSource(item);
    }

    /**
     * The field must exist, be a JsonPrimitive whose value is a String, be non-blank and be at most max
     * characters long; every failure uses the same message naming the key.
     */
    public static String readLicenseString(int max, JsonObject o, String k) throws IOException {
        JsonElement v = o.get(k);
        if (v == null || !(v instanceof JsonPrimitive) || !v.getAsJsonPrimitive().isString()) {
            throw new IOException("Invalid licensing field: " + k);
        }
        String r = v.getAsString();
        if (r.trim().isEmpty() || r.length() > max) {
            throw new IOException("Invalid licensing field: " + k);
        }
        return r;
    }

    /**
     * The start shows weekday, date and time and the end only its time, both in the device's
     * default time zone, so a range that crosses midnight shows no second date.
     */
    public static String formatTimeRange(long s, long e) {
        return DateFormat.format("EEE d MMM · h:mm a", s) + " – " + DateFormat.format("h:mm a", e);
    }

    /**
     * Returns a - b clamped to the long range instead of wrapping: a = Long.MIN_VALUE + 5 with b =
     * 10 gives Long.MIN_VALUE, and a = Long.MAX_VALUE - 5 with b = -10 gives Long.MAX_VALUE.
     */
    public static long saturatingSubtract(long a, long b) {
        if (b > 0 && a < Long.MIN_VALUE + b) return Long.MIN_VALUE;
        if (b < 0 && a > Long.MAX_VALUE + b) return Long.MAX_VALUE;
        return a - b;
    }

    /**
     * The per-playlist value wins, then the global "guide_days_" value, then 0, and the result is
     * clamped to 0–7 days.
     */
    public static int readGuideDays(SharedPreferences p, String playlistId) {
        return Math.max(0, Math.min(7, p.getInt(AppUtils.buildPrefKey("guide", "days", playlistId), p.getInt(AppUtils.buildPrefKey("guide", "days", ""), 0))));
    }

    /**
     * viewCount is the number of archive days, as buildCatchupUrl also uses it, so 0 disables
     * catch-up. The "default" and "append" modes need a template in author; the remaining modes
     * build their URL from the live address alone.
     */
    public static boolean supportsCatchup(MediaItem c) {
        String g = c.genre;
        return c.viewCount > 0 && ((g.equals("default") && !c.author.isEmpty()) || (g.equals("append") && !c.author.isEmpty()) || g.equals("shift") || g.equals("flussonic") || g.equals("xc") || g.equals("xtream") || g.equals("xtream-codes"));
    }

    /**
     * True only when every group is visible and each group's index equals its position; an empty
     * list counts as the default order.
     */
    public static boolean isDefaultOrder(List o) {
        for (int i = 0; i < o.size(); i++) {
            if (((ChannelGroup) o.get(i)).hidden || ((ChannelGroup) o.get(i)).index != i) {
                return false;
            }
        }
        return true;
    }

    public static TextView createLabel(Context c, String t, int s, int col) {
        TextView v = new TextView(c);
        v.setText(t);
        // setTextSize with a bare number uses scaled pixels, so the label follows the user's font
        // size setting.
        v.setTextSize(s);
        v.setTextColor(col);
        v.setPadding(0, AppUtils.dpToPx(c, 6), 0, AppUtils.dpToPx(c, 6));
        return v;
    }

    /**
     * Returns 0 when no start is set or the clock is behind it, and also when the last success is
     * at least 1500 units old. Otherwise it returns what is left of 180 units since start, so now
     * = start + 100 with no success gives 80. All values share the caller's unit.
     */
    public static long computeRetryDelay(long now, long start, long success) {
        if (start == 0 || now < start) return 0;
        return success > 0 && now - success >= 1500 ? 0 : Math.max(0, 180 - (now - start));
    }

    /**
     * Accepts 8, 10, 12 or 14 leading digits for date, then hour, minute and second, with missing
     * fields set to 0. Whatever follows is the offset: empty, "UTC" or "GMT" mean UTC, and
     * anything else goes to ZoneOffset.of, so 12 digits followed by " +0930" read hour and minute
     * and apply +09:30. A bad offset or field value throws an unchecked exception from java.time.
     */
    public static long parseXmltvTime(String v) {
        if (v == null) {
            throw new IllegalArgumentException("Missing XMLTV timestamp");
        }
        String s = v.trim();
        int i = 0;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            ++i;
        }
        if (i != 8 && i != 10 && i != 12 && i != 14) {
            throw new IllegalArgumentException("Invalid XMLTV timestamp");
        }
        LocalDateTime local = LocalDateTime.of(AppUtils.parseDigits(0, 4, s), AppUtils.parseDigits(4, 6, s), AppUtils.parseDigits(6, 8, s), i >= 10 ? AppUtils.parseDigits(8, 10, s) : 0, i >= 12 ? AppUtils.parseDigits(10, 12, s) : 0, i >= 14 ? AppUtils.parseDigits(12, 14, s) : 0);
        String o = s.substring(i).trim();
        ZoneOffset z = o.isEmpty() || o.equals("UTC") || o.equals("GMT") ? ZoneOffset.UTC : ZoneOffset.of(o);
        return local.toInstant(z).toEpochMilli();
    }

    /**
     * Content URIs must still be accessible before deleteDocument runs, and a false result is an
     * error. Network recordings are deleted by the filename in the third path part. Local paths
     * must pass RecordingScheduler.isRecordingFile, and a file that is already gone counts as
     * deleted.
     */
    public static void deleteRecording(Context c, MediaItem2 r) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (r.imageUrl.startsWith("content://")) {
            if (!DocumentUtils.canAccessUri(c, r.imageUrl)) {
                throw new IOException("Recording folder is unavailable");
            }
            if (!DocumentsContract.deleteDocument(c.getContentResolver(), Uri.parse(r.imageUrl))) {
                throw new IOException("Could not delete recording");
            }
            return;
        }
        if (r.imageUrl.startsWith("smb:")) {
            String[] parts = AppUtils.splitNetworkPath(r.imageUrl);
            try (NetworkFolderStore s = new NetworkFolderStore(NetworkFolder.load(c, parts[1]))) {
                s.deleteFile(parts[2]);
            }
            return;
        }
        if (!RecordingScheduler.isRecordingFile(c, r.imageUrl)) {
            throw new IOException("Recording storage is unavailable");
        }
        File file = new File(r.imageUrl);
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete recording");
        }
    }

    /**
     * Negative input shows as zero; under an hour the form is mm:ss, otherwise h:mm:ss, so 65,000
     * ms gives "01:05" and 3,725,000 ms gives "1:02:05".
     */
    public static String formatDuration(long ms) {
        long seconds = Math.max(0, ms / 1000);
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static long minutesToMillis(int m) {
        AppUtils.validateOffsetMinutes(m);
        // The long literal makes the multiplication happen in long arithmetic, so it cannot
        // overflow int.
        return m * 60000L;
    }

    /**
     * The programme must start in the past, end after it starts and start within viewCount days of
     * now, and the channel must pass supportsCatchup. Times are converted to seconds and shifted
     * by weight, the end is capped at now and the duration is at least one second. The address is
     * then built by one of four modes and must come out as an HTTP or HTTPS URI without a
     * fragment.
     */
    public static String buildCatchupUrl(final MediaItem c, final long start, final long end, final long now) {
        if (!AppUtils.supportsCatchup(c) || start >= now || end <= start || start < now - 86400000L * c.viewCount) {
            throw new IllegalArgumentException("Catch-up is unavailable for this programme");
        }
        long startSeconds = start / 1000 + c.weight;
        long endSeconds = Math.min(end, now) / 1000 + c.weight;
        long nowSeconds = now / 1000 + c.weight;
        long duration = Math.max(1, endSeconds - startSeconds);
        final String live = c.thumb, template = c.author;
        final URI base = URI.create(live);
        final String mode = c.genre;
        String result;
        // Shift mode appends utc and lutc, joined with '&' when the live URL already has a query
        // and with '?' otherwise.
        if (mode.equals("shift")) {
            result = live + (base.getRawQuery() != null ? "&" : "?") + "utc=" + startSeconds + "&lutc=" + nowSeconds;
        } else if (mode.equals("flussonic")) {
            String path = base.getRawPath();
            int slash = path.lastIndexOf(47);
            if (slash < 0) {
                throw new IllegalArgumentException("Invalid archive stream");
            }
            result = base.getScheme() + "://" + base.getRawAuthority() + path.substring(0, slash + 1) + "timeshift_abs-" + startSeconds + ".m3u8" + (base.getRawQuery() != null ? "?" + base.getRawQuery() : "");
        } else if (mode.equals("xc") || mode.equals("xtream") || mode.equals("xtream-codes")) {
            // Needs a path with a "live" segment and at least three segments after it. The path
            // becomes the segments before "live", then "/timeshift/", the two segments that
            // followed "live", the length in whole minutes rounded up, the UTC start as
            // yyyy-MM-dd:HH-mm and the last segment with its extension replaced by ".ts"; a
            // duration of 3,601 s gives 61 minutes.
            String[] parts = base.getRawPath().split("/");
            int i = -1;
            for (int j = 0; j < parts.length; j++) {
                if (parts[j].equals("live")) {
                    i = j;
                    break;
                }
            }
            if (i < 0 || parts.length < i + 4) {
                throw new IllegalArgumentException("This Xtream M3U address has no live channel path");
            }
            String formattedTime = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.ROOT).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(startSeconds));
            String timeshiftBase = String.join("/", Arrays.copyOfRange(parts, 0, i));
            result = base.getScheme() + "://" + base.getRawAuthority() + timeshiftBase + "/timeshift/" + parts[i + 1] + "/" + parts[i + 2] + "/" + Math.max(1, (duration + 59) / 60) + "/" + formattedTime + "/" + parts[i + 3].replaceFirst("\\.[^.]+$", "") + ".ts";
        } else {
            // "${start}" is replaced before "{start}" so the dollar form is never left as a stray
            // "$". The date tokens that follow use the UTC start time and are case-sensitive, so
            // "{m}" is the month and "{M}" the minute. Any brace left afterwards means a token
            // that is not supported.
            result = template;
            String[][] subs = {{"${start}", "" + startSeconds}, {"${duration}", "" + duration}, {"{utc}", "" + startSeconds}, {"{start}", "" + startSeconds}, {"{utcend}", "" + endSeconds}, {"{end}", "" + endSeconds}, {"{lutc}", "" + nowSeconds}, {"{now}", "" + nowSeconds}, {"{duration}", "" + duration}, {"{offset}", "" + Math.max(0, nowSeconds - startSeconds)}};
            for (String[] sub : subs) {
                result = result.replace(sub[0], sub[1]);
            }
            String[][] formats = {{"{Y}", "yyyy"}, {"{m}", "MM"}, {"{d}", "dd"}, {"{H}", "HH"}, {"{M}", "mm"}, {"{S}", "ss"}};
            for (String[] f2 : formats) {
                result = result.replace(f2[0], DateTimeFormatter.ofPattern(f2[1], Locale.ROOT).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(startSeconds)));
            }
            if (result.contains("{") || result.contains("}")) {
                throw new IllegalArgumentException("Unsupported token in catch-up template");
            }
            // Append mode passes the live URL and the filled template to a8.b_2.h; other templates
            // that are not absolute are resolved against the live URL.
            if (mode.equals("append")) {
                result = a8.b_2.h(live, result);
            } else if (!result.startsWith("http://") && !result.startsWith("https://")) {
                result = base.resolve(result).toString();
            }
        }
        URI resultUri;
        try {
            resultUri = URI.create(result);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid catch-up template");
        }
        if (!PlaylistParser.isHttpUri(resultUri) || resultUri.getRawFragment() != null) {
            throw new IllegalArgumentException("Use an HTTP or HTTPS archive template");
        }
        return result;
    }

    /**
     * Rounds to the nearest pixel, so 12 dp at density 2.75 gives 33 px.
     */
    public static int dpToPx(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static String readDeviceUuid(JsonObject o, String k) throws IOException {
        String value = AppUtils.readLicenseString(36, o, k);
        // Only the canonical lowercase 36-character form passes, because UUID.fromString also
        // accepts uppercase and shortened fields but toString always prints the canonical form, so
        // the round trip differs for those.
        if (!UUID.fromString(value).toString().equals(value)) {
            throw new IOException("Invalid device UUID");
        }
        return value;
    }

    /**
     * A refresh is due when forced, or when h is positive and there was no latest time or at least
     * h hours have passed since it; in every case at least 30 minutes must have passed since
     * earliest unless earliest is 0. With h = 12, latest 13 hours ago and earliest 10 minutes ago,
     * the result is false.
     */
    public static boolean shouldRefreshActivation(int h, boolean f, long now, long latest, long earliest) {
        return (f || h > 0 && (latest == 0 || now - latest >= h * 3600000L)) && (earliest == 0 || now - earliest >= 1800000L);
    }

    public static void validateOffsetMinutes(int m) {
        // Both limits are inclusive, so exactly ±1440 minutes (±24 hours) is accepted.
        if (m < -1440 || m > 1440) {
            throw new IllegalArgumentException("Choose an offset between -24 and +24 hours");
        }
    }

    /**
     * Rejects programmes that have ended, start at or after the horizon, or have no positive
     * length; an interrupted thread throws f3.ImportAbortedException to abort the import. Each accepted programme
     * writes one row under its playlist-qualified channel id, plus one label row the first time
     * that id is seen in this import. Progress is reported every 1,000 inserts, and an IOException
     * from the listener is turned into f3.ImportAbortedException.
     */
    public static boolean insertProgramme(ProgramSpan p, long now, long horizon, GuideImportState s) {
        if (p.endMillis <= now || p.startMillis >= horizon || p.endMillis <= p.startMillis) return false;
        String c = p.title, o = p.category;
        if (Thread.currentThread().isInterrupted()) {
            throw new f3.ImportAbortedException();
        }
        // Counts programmes that end after the state's reference time, kept in a one-element array
        // so the count is shared across calls.
        if (p.endMillis > s.nowMillis) ++s.newCounts[0];
        String u = Playlist.qualifyId(s.playlistId, c);
        SQLiteStatement programme = s.programmeInsert;
        programme.bindString(1, u);
        programme.bindLong(2, p.startMillis);
        programme.bindLong(3, p.endMillis);
        programme.bindString(4, o);
        programme.executeInsert();
        if (s.seenKeys.add(u)) {
            SQLiteStatement l = s.labelInsert;
            l.bindString(1, u);
            l.bindString(2, s.playlistId);
            l.executeInsert();
        }
        long inserted = s.insertedCounter[0] + 1;
        s.insertedCounter[0] = inserted;
        if (inserted % 1000 == 0) {
            try {
                s.progressListener.reportProgress("importing", inserted);
            } catch (IOException e) {
                throw new f3.ImportAbortedException();
            }
        }
        return true;
    }

    /**
     * Lets callers treat string, number and boolean fields alike, so an id sent as 1234 or "1234"
     * reads the same; booleans become "true" or "false", and null or any other token type gives an
     * empty string.
     */
    public static String readJsonString(JsonReader r) throws IOException {
        JsonToken token = r.peek();
        if (token == JsonToken.NULL) {
            r.nextNull();
            return "";
        }
        if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
            if (token == JsonToken.BOOLEAN) {
                return Boolean.toString(r.nextBoolean());
            }
            r.skipValue();
            return "";
        }
        return r.nextString();
    }

    /**
     * Maps a failed guide refresh to user text. It relies on the exact messages thrown elsewhere
     * in this class, so changing one of those strings changes the text shown: "Provider returned
     * HTTP 404" becomes "The guide server returned HTTP 404.", and the programme and entry limits
     * map to the import-limit message. Anything not recognised gets the generic message.
     */
    public static String guideErrorMessage(Exception error) {
        final String message = error.getMessage() == null ? "" : error.getMessage();
        if (error instanceof SocketTimeoutException) {
            return "The guide request timed out. Try again.";
        }
        if (error instanceof UnknownHostException) {
            return "The guide server could not be reached.";
        }
        if (error instanceof XmlPullParserException) {
            return "The server returned an invalid XMLTV guide.";
        }
        if (message.matches("^Provider returned HTTP ([0-9]{3})$")) {
            return "The guide server returned HTTP " + message.replaceFirst("^Provider returned HTTP ([0-9]{3})$", "$1") + ".";
        }
        if (message.equals("No current or upcoming programmes found; previous guide kept")) {
            return "The downloaded guide contains no current or upcoming programmes. Previous data kept.";
        }
        if (message.equals("XML document declarations are not supported") || message.equals("Unsupported XML document declaration")) {
            return "The guide contains an unsupported XML document declaration.";
        }
        if (message.equals("Not enough free storage for guide update")) {
            return "Not enough free storage to update this guide. Previous data kept.";
        }
        return message.equals("Download exceeds size limit") || message.startsWith("Too many upcoming programmes") || message.equals("Guide has too many entries") ? "The guide exceeds the supported import limit." : "The guide could not refresh. Previous data kept.";
    }

    /**
     * An empty id returns the whole list unchanged; otherwise the result holds only the matching
     * playlist, or is an empty immutable list when none matches.
     */
    public static List filterPlaylists(String id, List data) {
        if (id.isEmpty()) return data;
        for (Object item : data) {
            if (((Playlist) item).playlistId.equals(id)) return Collections.singletonList(item);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Joins the fields with '|' and the goal list's toString, so two entries share a key only when
     * all these fields agree.
     */
    public static String recordingKey(EpgProgram r) {
        return r.getKey() + "|" + r.channelId + "|" + r.startTime + "|" + r.endTime + "|" + r.league + "|" + r.venue + "|" + r.channelUrl + "|" + r.channelName + "|" + r.awayTeam + "|" + r.goals.toString();
    }

    /**
     * The part of the sports guide's events worth showing at once on the next opening: those not
     * yet ended that start within 24 hours, in start order, at most 400 of them.
     */
    public static ArrayList buildPreview(ArrayList events, long now) {
        ArrayList<EpgProgram> preview = new ArrayList<>();
        for (Object item : events) {
            EpgProgram p = (EpgProgram) item;
            if (p.endTime > now && p.startTime <= now + 86400000L) preview.add(p);
        }
        preview.sort(Comparator.comparingLong(p -> p.startTime));
        return preview.size() > 400 ? new ArrayList<>(preview.subList(0, 400)) : preview;
    }

    public static void saveGuideSnapshot(File f, String u, ArrayList entries, long now) {
        File tempFile = new File(f + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
            out.writeInt(1447514932);
            out.writeLong(now);
            out.writeUTF(u);
            out.writeInt(entries.size());
            for (Object item : entries) {
                EpgProgram p = (EpgProgram) item;
                out.writeUTF(p.channelId);
                out.writeUTF(p.channelName);
                out.writeUTF(p.channelUrl);
                out.writeLong(p.startTime);
                out.writeLong(p.endTime);
                out.writeBoolean(p.fixture);
                out.writeUTF(p.homeTeam);
                out.writeUTF(p.awayTeam);
                out.writeUTF(p.homeScore);
                out.writeUTF(p.awayScore);
                out.writeUTF(p.league);
                out.writeUTF(p.venue);
                out.writeUTF(p.round);
                out.writeUTF(p.referee);
                out.writeUTF(p.commentary);
                out.writeUTF(p.summary);
                out.writeUTF(p.status);
                out.writeInt(p.goals.size());
                for (Object goal : p.goals) out.writeUTF((String) goal);
                out.writeInt(p.events.size());
                for (Object s : p.events) out.writeUTF(((MediaItem) s).id);
            }
        } catch (Exception e) {
            tempFile.delete();
            return;
        }
        try {
            Files.move(tempFile.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tempFile.delete();
        }
    }

    /**
     * Keeps channels whose sourceType equals category and groups them by url in first-seen order.
     * Each group takes its hidden flag and start index from its first member and its index from
     * its first-seen position, and the list is then sorted.
     */
    public static ArrayList groupChannelsByCategory(final String category, List data) {
        LinkedHashMap g = new LinkedHashMap<>();
        for (Object item : data) {
            MediaItem s = (MediaItem) item;
            if (s.sourceType.equals(category)) {
                ((List) g.computeIfAbsent(s.url, new SportsMapperFunction(4))).add(s);
            }
        }
        ArrayList groups = new ArrayList<>();
        int index = 0;
        for (Object item : g.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            MediaItem first = (MediaItem) ((List) entry.getValue()).get(0);
            groups.add(new ChannelGroup((String) entry.getKey(), ((List) entry.getValue()).size(), index, first.hidden, first.startIndex));
            index++;
        }
        groups.sort(Comparator.comparingInt(new SortKeyFunction(1)));
        return groups;
    }

    /**
     * For the "guide" type, the per-playlist value falls back to the global "guide_hours_" value
     * and then to 6 hours when "auto_guide" is on (the default) or 0 when off; other types fall
     * back to 0. The result is clamped to 0–168 hours.
     */
    public static int readGuideHours(SharedPreferences p, String t, String playlistId) {
        int d = t.equals("guide") ? p.getInt(AppUtils.buildPrefKey(t, "hours", ""), p.getBoolean("auto_guide", true) ? 6 : 0) : 0;
        return Math.max(0, Math.min(168, p.getInt(AppUtils.buildPrefKey(t, "hours", playlistId), d)));
    }

    public static long readLicenseLong(JsonObject o, String k) throws IOException {
        JsonElement v = o.get(k);
        // The text must be "0" or up to 18 digits without a leading zero, so it always fits a
        // long: "007" and a 19-digit value are rejected.
        if (v == null || !(v instanceof JsonPrimitive) || !v.getAsJsonPrimitive().isNumber() || !v.getAsString().matches("0|[1-9][0-9]{0,17}")) {
            throw new IOException("Invalid licensing number: " + k);
        }
        return v.getAsLong();
    }

    /**
     * ("guide", "days", "p1") gives "guide_days_p1"; an empty last part gives the global key
     * "guide_days_" that per-playlist readers fall back to.
     */
    public static String buildPrefKey(String p1, String section, String p2) {
        return p1 + "_" + section + "_" + p2;
    }

    public static boolean isSeekEnabled(SharedPreferences p, String t) {
        // Seeking defaults to on only for the "media" type.
        return p.getBoolean("seek_" + t, t.equals("media"));
    }

    /**
     * Negative offsets use a typographic minus sign and zero counts as positive, so -330 gives
     * "−05:30" and 0 gives "+00:00".
     */
    public static String formatUtcOffset(int m) {
        AppUtils.validateOffsetMinutes(m);
        return String.format(Locale.ROOT, "%s%02d:%02d", m < 0 ? "−" : "+", Math.abs(m) / 60, Math.abs(m) % 60);
    }

    /**
     * Only network targets show their folder name; every other target, document trees included,
     * shows "Device storage". Any failure while loading the network folder is shown as a login
     * prompt.
     */
    public static String recordingFolderLabel(Context c, String saved) {
        try {
            return saved.startsWith("smb:") ? NetworkFolder.load(c, AppUtils.splitNetworkPath(saved)[1]).name : "Device storage";
        } catch (Exception e) {
            return "Network folder needs login";
        }
    }
}
