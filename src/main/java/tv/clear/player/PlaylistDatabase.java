package tv.clear.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

import sorting.TitleMatcher;
import app.player.adapter.XtreamCredentials;

public final class PlaylistDatabase extends SQLiteOpenHelper {
    public static final long startTimeMillis = System.currentTimeMillis();
    public final Context appContext;

    public PlaylistDatabase(Context context) {
        super(context.getApplicationContext(), "library.db", null, 8);
        appContext = context.getApplicationContext();
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE channels(id TEXT PRIMARY KEY,name TEXT,group_name TEXT,guide_id TEXT,url TEXT,ua TEXT,referer TEXT,position INTEGER,favourite INTEGER DEFAULT 0,logo TEXT DEFAULT '')");
        database.execSQL("CREATE TABLE programmes(guide_id TEXT,start INTEGER,end INTEGER,title TEXT)");
        database.execSQL("CREATE INDEX guide_lookup ON programmes(guide_id,start,end)");
        database.execSQL("CREATE TABLE playlists(id TEXT PRIMARY KEY,name TEXT NOT NULL,position INTEGER NOT NULL,mode TEXT,url TEXT,guide TEXT,server TEXT,username TEXT,password TEXT)");
        database.execSQL("CREATE TABLE channel_playlists(channel_id TEXT PRIMARY KEY,playlist_id TEXT NOT NULL,original_id TEXT,raw_guide_id TEXT)");
        database.execSQL("CREATE INDEX playlist_channels ON channel_playlists(playlist_id)");
        database.execSQL("CREATE TABLE guide_ownership(guide_id TEXT PRIMARY KEY,playlist_id TEXT NOT NULL)");
        database.execSQL("CREATE INDEX playlist_guides ON guide_ownership(playlist_id)");
        database.execSQL("CREATE TABLE group_preferences(playlist_id TEXT NOT NULL,group_name TEXT NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,position INTEGER NOT NULL DEFAULT -1,PRIMARY KEY(playlist_id,group_name))");
        database.execSQL("CREATE TABLE channel_order(playlist_id TEXT NOT NULL,group_name TEXT NOT NULL,channel_id TEXT NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(playlist_id,group_name,channel_id))");
        database.execSQL("CREATE TABLE channel_preferences(playlist_id TEXT NOT NULL,channel_id TEXT NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(playlist_id,channel_id))");
        database.execSQL("CREATE TABLE guide_channels(playlist_id TEXT NOT NULL,guide_id TEXT NOT NULL,display_name TEXT NOT NULL,PRIMARY KEY(playlist_id,guide_id,display_name))");
        database.execSQL("CREATE TABLE IF NOT EXISTS guide_settings(playlist_id TEXT PRIMARY KEY,offset_minutes INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS channel_guide(playlist_id TEXT NOT NULL,channel_id TEXT NOT NULL,mode TEXT NOT NULL DEFAULT 'auto',guide_id TEXT NOT NULL DEFAULT '',offset_minutes INTEGER,PRIMARY KEY(playlist_id,channel_id))");
        database.execSQL("CREATE TABLE IF NOT EXISTS catchup_channels(channel_id TEXT PRIMARY KEY,playlist_id TEXT,mode TEXT,template TEXT,days INTEGER,correction INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 2 && newVersion >= 2) {
            database.execSQL("ALTER TABLE channels ADD COLUMN logo TEXT DEFAULT ''");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            database.execSQL("CREATE TABLE playlists(id TEXT PRIMARY KEY,name TEXT NOT NULL,position INTEGER NOT NULL,mode TEXT,url TEXT,guide TEXT,server TEXT,username TEXT,password TEXT)");
            database.execSQL("CREATE TABLE channel_playlists(channel_id TEXT PRIMARY KEY,playlist_id TEXT NOT NULL,original_id TEXT,raw_guide_id TEXT)");
            database.execSQL("CREATE INDEX playlist_channels ON channel_playlists(playlist_id)");
            database.execSQL("CREATE TABLE guide_ownership(guide_id TEXT PRIMARY KEY,playlist_id TEXT NOT NULL)");
            database.execSQL("CREATE INDEX playlist_guides ON guide_ownership(playlist_id)");
            migrateLegacyPlaylist(database);
        }
        if (oldVersion < 4 && newVersion >= 4) {
            database.execSQL("CREATE TABLE group_preferences(playlist_id TEXT NOT NULL,group_name TEXT NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,position INTEGER NOT NULL DEFAULT -1,PRIMARY KEY(playlist_id,group_name))");
        }
        if (oldVersion < 5 && newVersion >= 5) {
            database.execSQL("CREATE TABLE channel_order(playlist_id TEXT NOT NULL,group_name TEXT NOT NULL,channel_id TEXT NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(playlist_id,group_name,channel_id))");
        }
        if (oldVersion < 6 && newVersion >= 6) {
            database.execSQL("CREATE TABLE channel_preferences(playlist_id TEXT NOT NULL,channel_id TEXT NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(playlist_id,channel_id))");
            database.execSQL("CREATE TABLE guide_channels(playlist_id TEXT NOT NULL,guide_id TEXT NOT NULL,display_name TEXT NOT NULL,PRIMARY KEY(playlist_id,guide_id,display_name))");
        }
        if (oldVersion < 7 && newVersion >= 7) {
            database.execSQL("CREATE TABLE IF NOT EXISTS guide_settings(playlist_id TEXT PRIMARY KEY,offset_minutes INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE IF NOT EXISTS channel_guide(playlist_id TEXT NOT NULL,channel_id TEXT NOT NULL,mode TEXT NOT NULL DEFAULT 'auto',guide_id TEXT NOT NULL DEFAULT '',offset_minutes INTEGER,PRIMARY KEY(playlist_id,channel_id))");
        }
        if (oldVersion < 8 && newVersion >= 8) {
            database.execSQL("CREATE TABLE IF NOT EXISTS catchup_channels(channel_id TEXT PRIMARY KEY,playlist_id TEXT,mode TEXT,template TEXT,days INTEGER,correction INTEGER)");
        }
    }

    public final void migrateLegacyPlaylist(SQLiteDatabase database) {
        try (Cursor channels = database.rawQuery(
                "SELECT 1 FROM channels LIMIT 1", null)) {
            if (!channels.moveToFirst()) {
                return;
            }
        }
        database.insertWithOnConflict(
                "playlists", null, playlistToValues(legacyPlaylist()),
                SQLiteDatabase.CONFLICT_IGNORE);
        database.execSQL("INSERT OR IGNORE INTO channel_playlists "
                + "SELECT id,'legacy',id,guide_id FROM channels");
        database.execSQL("INSERT OR IGNORE INTO guide_ownership "
                + "SELECT DISTINCT guide_id,'legacy' FROM programmes");
    }

    public static ContentValues playlistToValues(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put("id", playlist.playlistId);
        values.put("name", playlist.name);
        values.put("position", playlist.position);
        values.put("mode", playlist.url);
        values.put("url", playlist.logoUrl);
        values.put("guide", playlist.group);
        values.put("server", playlist.epgId);
        values.put("username", playlist.userAgent);
        values.put("password", playlist.referrer);
        return values;
    }

    public final void saveCatchupChannels(
            Playlist playlist, ArrayList<MediaItem> channels) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            String playlistId = playlist.playlistId;
            if (findPlaylist(playlistId) == null) {
                throw new IllegalStateException("Playlist removed");
            }
            database.delete("catchup_channels", "playlist_id=?",
                    new String[]{playlistId});
            for (MediaItem channel : channels) {
                if (channel.viewCount <= 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("channel_id",
                        Playlist.qualifyId(playlistId, channel.id));
                values.put("playlist_id", playlistId);
                values.put("mode", channel.genre);
                values.put("template", channel.author);
                values.put("days", channel.viewCount);
                values.put("correction", channel.weight);
                database.insertOrThrow("catchup_channels", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public final void applyCatchupSettings(List<MediaItem> channels) {
        HashMap<String, MediaItem> byId = new HashMap<>();
        for (MediaItem channel : channels) {
            byId.put(channel.id, channel);
        }
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT * FROM catchup_channels", null)) {
            while (rows.moveToNext()) {
                MediaItem channel = byId.get(rows.getString(0));
                if (channel != null && channel.sourceType.equals(rows.getString(1))) {
                    channel.genre = rows.getString(2);
                    channel.author = rows.getString(3);
                    channel.viewCount = rows.getInt(4);
                    channel.weight = rows.getInt(5);
                }
            }
        }
    }

    public final void movePlaylist(String playlistId, int offset) {
        ArrayList<Playlist> playlists = loadPlaylists();
        int index = -1;
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).playlistId.equals(playlistId)) {
                index = i;
            }
        }
        int target = index + offset;
        if (index < 0 || target < 0 || target >= playlists.size()) {
            return;
        }
        Collections.swap(playlists, index, target);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < playlists.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("position", i);
                database.update("playlists", values, "id=?",
                        new String[]{playlists.get(i).playlistId});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public final Playlist findPlaylist(String id) {
        Playlist playlist = null;
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT id,name,position,mode,url,guide,server,username,password "
                        + "FROM playlists WHERE id=?", new String[]{id})) {
            if (rows.moveToFirst()) {
                playlist = readPlaylist(rows);
            }
        }
        return playlist;
    }

    public final int getGuideOffset(String playlistId) {
        int offset;
        try (Cursor row = getReadableDatabase().rawQuery(
                "SELECT offset_minutes FROM guide_settings WHERE playlist_id=?",
                new String[]{playlistId})) {
            offset = row.moveToFirst() ? row.getInt(0) : 0;
        }
        return offset;
    }

    public final ArrayList<Playlist> loadPlaylists() {
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor orphaned = database.rawQuery(
                "SELECT 1 FROM channels c LEFT JOIN channel_playlists p ON p.channel_id=c.id "
                        + "WHERE p.channel_id IS NULL LIMIT 1", null)) {
            if (orphaned.moveToFirst()) {
                migrateLegacyPlaylist(database);
            }
        }
        ArrayList<Playlist> playlists = new ArrayList<>();
        try (Cursor rows = database.rawQuery(
                "SELECT id,name,position,mode,url,guide,server,username,password "
                        + "FROM playlists ORDER BY position,id", null)) {
            while (rows.moveToNext()) {
                playlists.add(readPlaylist(rows));
            }
        }
        return playlists;
    }

    public final Playlist legacyPlaylist() {
        SharedPreferences preferences =
                appContext.getSharedPreferences("library", Context.MODE_PRIVATE);
        return new Playlist(
                "legacy",
                preferences.getString("playlist_name", "Current playlist"),
                0,
                preferences.getString("source_mode", "m3u"),
                preferences.getString("playlist", ""),
                preferences.getString("guide", ""),
                preferences.getString("xtream_server", ""),
                preferences.getString("xtream_username", ""),
                preferences.getString("xtream_password", ""));
    }

    public static Playlist readPlaylist(Cursor rows) {
        return new Playlist(
                rows.getString(0),
                rows.getString(1),
                rows.getInt(2),
                rows.getString(3),
                rows.getString(4),
                rows.getString(5),
                rows.getString(6),
                rows.getString(7),
                rows.getString(8));
    }

    public final int importGuide(
            String playlistId, String url, ThrottledProgressUpdate progress)
            throws IOException, NoSuchAlgorithmException, XmlPullParserException {
        Context context = appContext;
        File[] staleFiles = context.getCacheDir().listFiles(
                (directory, name) -> name.startsWith("playlist-")
                        || name.startsWith("guide-"));
        if (staleFiles != null) {
            for (File staleFile : staleFiles) {
                if (staleFile.lastModified() < startTimeMillis) {
                    staleFile.delete();
                }
            }
        }
        File downloadFile = File.createTempFile(
                "guide-", ".xml", context.getCacheDir());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long startedAt = SystemClock.elapsedRealtime();
            progress.reportProgress("downloading", 0L);
            try (StreamConnection source = AppUtils.openStream(
                    url, 536870912L);
                 OutputStream output = new DigestOutputStream(
                         new BufferedOutputStream(new FileOutputStream(downloadFile)),
                         digest)) {
                byte[] buffer = new byte[32768];
                long downloaded = 0;
                long nextStorageCheck = 0;
                int amount;
                while ((amount = source.stream.read(buffer)) != -1) {
                    if (downloaded >= nextStorageCheck) {
                        if (downloadFile.getUsableSpace() < 32L * 1024L * 1024L) {
                            throw new IOException("Not enough free storage for guide update");
                        }
                        nextStorageCheck = downloaded + 4L * 1024L * 1024L;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Guide update interrupted");
                    }
                    long elapsed = SystemClock.elapsedRealtime() - startedAt;
                    if (elapsed > 300_000L) {
                        throw new SocketTimeoutException("Guide download timed out");
                    }
                    output.write(buffer, 0, amount);
                    downloaded += amount;
                    progress.reportProgress("downloading", downloaded);
                }
            }
            StringBuilder revisionBuilder = new StringBuilder();
            for (byte value : digest.digest()) {
                revisionBuilder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            String revision = revisionBuilder.toString();
            SharedPreferences preferences =
                    context.getSharedPreferences("library", Context.MODE_PRIVATE);
            String days = Long.toString(System.currentTimeMillis() / 86_400_000L);
            days += ":" + AppUtils.readGuideDays(preferences, playlistId);
            days += ":" + getGuideOffset(playlistId);
            try (Cursor summary = getReadableDatabase().rawQuery(
                    "SELECT MIN(offset_minutes),MAX(offset_minutes) "
                            + "FROM channel_guide WHERE playlist_id=?",
                    new String[]{playlistId})) {
                if (summary.moveToFirst()) {
                    days += ":" + summary.getString(0) + ":" + summary.getString(1);
                }
            }
            String shape = days;
            // Skip the import when the same file was already imported with the same settings.
            if (revision.equals(preferences.getString(
                    "guide_data_revision_" + playlistId, ""))
                    && shape.equals(preferences.getString(
                    "guide_import_shape_" + playlistId, ""))
                    && preferences.getInt("guide_import_count_" + playlistId, 0) > 0) {
                try (Cursor existing = getReadableDatabase().rawQuery(
                        "SELECT 1 FROM programmes p JOIN guide_ownership g "
                                + "ON p.guide_id=g.guide_id WHERE g.playlist_id=? LIMIT 1",
                        new String[]{playlistId})) {
                    if (existing.moveToFirst()) {
                        int unchanged = preferences.getInt("guide_import_count_" + playlistId, 0);
                        progress.reportProgress("unchanged", unchanged);
                        return unchanged;
                    }
                }
            }
            progress.reportProgress("importing", 0L);
            SQLiteDatabase database = getWritableDatabase();
            int[] recovered = new int[]{0};
            database.beginTransaction();
            int count;
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(downloadFile))) {
                if (!playlistId.equals("legacy") && findPlaylist(playlistId) == null) {
                    throw new IOException("Playlist is no longer available");
                }
                if (playlistId.equals("legacy")) {
                    database.execSQL("INSERT OR IGNORE INTO guide_ownership "
                            + "SELECT DISTINCT guide_id,'legacy' FROM programmes");
                }
                clearPlaylistGuide(database, playlistId);
                int selectedOffset = getGuideOffset(playlistId);
                int minOffset = Math.min(0, selectedOffset);
                int maxOffset = Math.max(0, selectedOffset);
                try (Cursor perChannel = database.rawQuery(
                        "SELECT offset_minutes FROM channel_guide "
                                + "WHERE playlist_id=? AND offset_minutes IS NOT NULL",
                        new String[]{playlistId})) {
                    while (perChannel.moveToNext()) {
                        minOffset = Math.min(minOffset, perChannel.getInt(0));
                        maxOffset = Math.max(maxOffset, perChannel.getInt(0));
                    }
                }
                long now = System.currentTimeMillis();
                long catchupCutoff = AppUtils.saturatingSubtract(
                        now - AppUtils.readGuideDays(
                                context.getSharedPreferences("library", Context.MODE_PRIVATE),
                                playlistId) * 86_400_000L,
                        AppUtils.minutesToMillis(maxOffset));
                long futureCutoff = AppUtils.saturatingSubtract(
                        now + 172_800_000L, AppUtils.minutesToMillis(minOffset));
                HashSet<String> importedKeys = new HashSet<>();
                long[] imported = new long[]{0};
                long[] written = new long[]{0};
                long catchupRetentionCutoff = AppUtils.saturatingSubtract(
                        now, AppUtils.minutesToMillis(maxOffset));
                try (SQLiteStatement guideInsert = database.compileStatement(
                        "INSERT INTO programmes VALUES(?,?,?,?)");
                     SQLiteStatement ownership = database.compileStatement(
                             "INSERT OR IGNORE INTO guide_ownership VALUES(?,?)");
                     SQLiteStatement guideChannels = database.compileStatement(
                             "INSERT OR IGNORE INTO guide_channels VALUES(?,?,?)")) {
                    count = AppUtils.importXmltvGuide(
                            input, catchupCutoff, futureCutoff,
                            new GuideImportState(
                                    catchupRetentionCutoff, written, playlistId,
                                    guideInsert, importedKeys, ownership, imported, progress),
                            new PreparedQuery(guideChannels, playlistId));
                }
                if (count == 0 || written[0] == 0) {
                    throw new IOException("No current or upcoming programmes found; previous guide kept");
                }
                progress.reportProgress("importing", count);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Guide update interrupted");
                }
                database.setTransactionSuccessful();
                recovered[0] = count;
            } finally {
                database.endTransaction();
                if (recovered[0] > 0) {
                    preferences.edit()
                        .putString("guide_data_revision_" + playlistId, revision)
                        .putString("guide_import_shape_" + playlistId, shape)
                        .putInt("guide_import_count_" + playlistId, recovered[0])
                        .commit();
                }
            }
            return count;
        } finally {
            downloadFile.delete();
        }
    }

    public final int refreshPlaylist(Playlist playlist, boolean fetchGuide)
            throws IOException, NoSuchAlgorithmException {
        ArrayList<MediaItem> channels;
        if (playlist.url.equals("xtream")) {
            channels = AppUtils.loadLiveChannels(
                    new XtreamCredentials(
                            playlist.epgId, playlist.userAgent, playlist.referrer));
        } else {
            try (StreamConnection input = AppUtils.openStream(
                    playlist.logoUrl, 32L * 1024L * 1024L)) {
                channels = PlaylistParser.parse(new InputStreamReader(
                        input.stream, StandardCharsets.UTF_8), input.uri);
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Playlist update interrupted");
        }
        replacePlaylistChannels(playlist, channels, fetchGuide);
        return channels.size();
    }

    public final void replacePlaylistChannels(
            Playlist playlist, ArrayList<MediaItem> channels, boolean preserveExisting) {
        String playlistId = playlist.playlistId;
        if (channels.isEmpty()) {
            throw new IllegalArgumentException("The source returned no channels");
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            if (preserveExisting && findPlaylist(playlistId) == null) {
                throw new IllegalStateException("Playlist removed");
            }
            if (playlistId.equals("legacy")) {
                migrateLegacyPlaylist(database);
            }
            HashSet<String> preservedFavourites = new HashSet<>();
            try (Cursor favourites = database.rawQuery(
                    "SELECT c.id FROM channels c INNER JOIN channel_playlists cp "
                            + "ON cp.channel_id=c.id WHERE cp.playlist_id=? AND c.favourite=1",
                    new String[]{playlistId})) {
                while (favourites.moveToNext()) {
                    preservedFavourites.add(favourites.getString(0));
                }
            }
            Playlist existing = findPlaylist(playlistId);
            ContentValues playlistValues = playlistToValues(playlist);
            if (existing != null) {
                playlistValues.put("name", existing.name);
                playlistValues.put("position", existing.position);
            }
            database.insertWithOnConflict(
                    "playlists", null, playlistValues, SQLiteDatabase.CONFLICT_REPLACE);
            database.execSQL("DELETE FROM channels WHERE id IN (SELECT channel_id FROM channel_playlists WHERE playlist_id=?)", new Object[]{playlistId});
            database.delete("channel_playlists", "playlist_id=?", new String[]{playlistId});
            try (SQLiteStatement channelInsert = database.compileStatement(
                    "INSERT INTO channels VALUES(?,?,?,?,?,?,?,?,?,?)")) {
                try (SQLiteStatement playlistChannelInsert = database.compileStatement(
                        "INSERT INTO channel_playlists VALUES(?,?,?,?)")) {
                    for (MediaItem channel : channels) {
                        String key = channel.id;
                        String rawGuideId = channel.image;
                        String qualifiedKey = Playlist.qualifyId(playlistId, key);
                        channelInsert.bindString(1, qualifiedKey);
                        channelInsert.bindString(2, channel.name);
                        channelInsert.bindString(3, channel.url);
                        channelInsert.bindString(4, Playlist.qualifyId(playlistId, rawGuideId));
                        channelInsert.bindString(5, channel.thumb);
                        channelInsert.bindString(6, channel.extra);
                        channelInsert.bindString(7, channel.parent);
                        channelInsert.bindLong(8, channel.index);
                        channelInsert.bindLong(9, preservedFavourites.contains(qualifiedKey) ? 1 : 0);
                        String logoUrl = channel.description == null ? "" : channel.description;
                        channelInsert.bindString(10, logoUrl);
                        channelInsert.executeInsert();
                        playlistChannelInsert.bindString(1, qualifiedKey);
                        playlistChannelInsert.bindString(2, playlistId);
                        playlistChannelInsert.bindString(3, channel.id);
                        playlistChannelInsert.bindString(4, rawGuideId);
                        playlistChannelInsert.executeInsert();
                    }
                }
            }
            saveCatchupChannels(playlist, channels);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static void clearPlaylistGuide(
            SQLiteDatabase database, String playlistId) {
        database.delete("guide_channels", "playlist_id=?", new String[]{playlistId});
        database.execSQL("DELETE FROM programmes WHERE guide_id IN "
                        + "(SELECT guide_id FROM guide_ownership WHERE playlist_id=?)",
                new Object[]{playlistId});
        database.delete("guide_ownership", "playlist_id=?", new String[]{playlistId});
    }

    public final void loadDemoLibrary() {
        ArrayList<MediaItem> channels = new ArrayList<>();
        String[] names = {"Morning Edition", "World Stories", "The Great Outdoors", "Weekend Kitchen",
                "Science Today", "Live Sessions"};
        for (int i = 0; i < 6; i++) {
            channels.add(new MediaItem("demo-" + i, names[i],
                    i < 2 ? "News" : i < 4 ? "Lifestyle" : "Discovery",
                    "demo-" + i, "demo://" + i, "", "", i));
        }
        Playlist legacy = findPlaylist("legacy");
        replacePlaylistChannels(legacy == null ? legacyPlaylist() : legacy, channels, false);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            clearPlaylistGuide(database, "legacy");
            // Align the demo schedule to the current half hour.
            long slotStart = Math.floorDiv(System.currentTimeMillis(), 1800000L) * 1800000L;
            String[][] titles = {{"The morning briefing", "The daily conversation", "News in focus",
                    "World report", "The afternoon briefing"},
                    {"Across the globe", "Inside the story", "The interview", "World in view",
                    "Evening report"},
                    {"Coastal trails", "Mountain paths", "Life outdoors", "Wild places",
                    "The long way home"},
                    {"Cooking with the seasons", "The shared table", "Fresh from the garden",
                    "Weekend baking", "A simple supper"},
                    {"Beyond the horizon", "How things work", "The next discovery",
                    "Our changing planet", "Ideas for tomorrow"},
                    {"An acoustic evening", "Studio sessions", "Behind the music",
                    "Live from the stage", "After hours"}};
            for (int i = 0; i < 6; i++) {
                long start = slotStart - i % 2 * 900 * 1000L;
                for (int slot = 0; slot < 8; slot++) {
                    long length = (slot + i) % 3 == 0 ? 3600000L : 1800000L;
                    ContentValues values = new ContentValues();
                    values.put("guide_id", "demo-" + i);
                    values.put("start", start);
                    start += length;
                    values.put("end", start);
                    String[] channelTitles = titles[i];
                    values.put("title", channelTitles[slot % channelTitles.length]);
                    database.insertOrThrow("programmes", null, values);
                    ContentValues ownership = new ContentValues();
                    ownership.put("guide_id", "demo-" + i);
                    ownership.put("playlist_id", "legacy");
                    database.insertWithOnConflict("guide_ownership", null, ownership,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public final void saveChannelOrder(
            String playlistId, String groupName, ArrayList<String> identifiers) {
        HashSet<String> actual = new HashSet<>();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (Cursor cursor = database.rawQuery(
                    "SELECT c.id FROM channels c "
                            + "JOIN channel_playlists cp ON cp.channel_id=c.id "
                            + "WHERE cp.playlist_id=? AND c.group_name=?",
                    new String[]{playlistId, groupName})) {
                while (cursor.moveToNext()) {
                    actual.add(cursor.getString(0));
                }
            }
            if (identifiers.isEmpty()
                    || actual.size() != identifiers.size()
                    || !actual.equals(new HashSet<>(identifiers))) {
                throw new IllegalArgumentException("Group changed; reopen channel ordering");
            }
            for (int i = 0; i < identifiers.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("playlist_id", playlistId);
                values.put("group_name", groupName);
                values.put("channel_id", identifiers.get(i));
                values.put("position", i);
                if (database.insertWithOnConflict(
                        "channel_order", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                    throw new SQLiteException("Could not save channel order");
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public final void saveGroupPreferences(
            String playlistId, List<ChannelGroup> groups) {
        if (findPlaylist(playlistId) == null) {
            throw new IllegalArgumentException("Playlist is no longer available");
        }
        HashSet<String> identifiers = new HashSet<>();
        for (ChannelGroup group : groups) {
            if (!identifiers.add(group.name)) {
                throw new IllegalArgumentException("Duplicate group");
            }
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            if (AppUtils.isDefaultOrder(groups)) {
                database.delete("group_preferences", "playlist_id=?",
                        new String[]{playlistId});
            } else {
                for (int i = 0; i < groups.size(); i++) {
                    ChannelGroup group = groups.get(i);
                    ContentValues values = new ContentValues();
                    values.put("playlist_id", playlistId);
                    values.put("group_name", group.name);
                    values.put("hidden", group.hidden ? 1 : 0);
                    values.put("position", i);
                    if (database.insertWithOnConflict(
                            "group_preferences", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                        throw new SQLiteException("Could not save group preferences");
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public final void saveChannelFlags(
            String playlistId,
            String groupName,
            Map<String, Boolean> values,
            boolean hidden) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            HashSet<String> actual = new HashSet<>();
            try (Cursor cursor = database.rawQuery(
                    "SELECT c.id FROM channels c JOIN channel_playlists cp "
                            + "ON cp.channel_id=c.id WHERE cp.playlist_id=? AND c.group_name=?",
                    new String[]{playlistId, groupName})) {
                while (cursor.moveToNext()) {
                    actual.add(cursor.getString(0));
                }
            }
            if (!actual.containsAll(values.keySet())) {
                throw new IllegalArgumentException("Group changed; reopen channel management");
            }
            for (Map.Entry<String, Boolean> entry : values.entrySet()) {
                ContentValues row = new ContentValues();
                if (hidden) {
                    row.put("playlist_id", playlistId);
                    row.put("channel_id", entry.getKey());
                    row.put("hidden", entry.getValue() ? 1 : 0);
                    if (database.insertWithOnConflict(
                            "channel_preferences", null, row,
                            SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                        throw new SQLiteException("Could not save channel visibility");
                    }
                } else {
                    row.put("favourite", entry.getValue() ? 1 : 0);
                    database.update("channels", row, "id=?",
                            new String[]{entry.getKey()});
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static void applyChannelPreferences(
            SQLiteDatabase database, ArrayList<MediaItem> channels) {
        HashMap<String, MediaItem> byId = new HashMap<>();
        for (MediaItem channel : channels) {
            byId.put(channel.id, channel);
        }
        HashMap<String, int[]> groupPrefs = new HashMap<>();
        try (Cursor rows = database.rawQuery(
                "SELECT playlist_id,group_name,hidden,position FROM group_preferences",
                null)) {
            while (rows.moveToNext()) {
                groupPrefs.put(
                        rows.getString(0) + "\u0000" + rows.getString(1),
                        new int[]{rows.getInt(2), rows.getInt(3)});
            }
        }
        HashMap<String, Integer> guideOffsets = new HashMap<>();
        try (Cursor rows = database.rawQuery(
                "SELECT playlist_id,offset_minutes FROM guide_settings", null)) {
            while (rows.moveToNext()) {
                guideOffsets.put(rows.getString(0), rows.getInt(1));
            }
        }
        for (MediaItem channel : channels) {
            int[] values = groupPrefs.get(channel.sourceType + "\u0000" + channel.url);
            if (values != null) {
                channel.hidden = values[0] != 0;
                channel.startIndex = values[1];
            }
            channel.rank =
                    guideOffsets.getOrDefault(channel.sourceType, 0);
        }
        try (Cursor rows = database.rawQuery(
                "SELECT playlist_id,group_name,channel_id,position FROM channel_order",
                null)) {
            while (rows.moveToNext()) {
                MediaItem channel = byId.get(rows.getString(2));
                if (channel != null
                        && channel.sourceType.equals(rows.getString(0))
                        && channel.url.equals(rows.getString(1))) {
                    channel.endIndex = rows.getInt(3);
                }
            }
        }
        try (Cursor rows = database.rawQuery(
                "SELECT playlist_id,channel_id,hidden FROM channel_preferences", null)) {
            while (rows.moveToNext()) {
                MediaItem channel = byId.get(rows.getString(1));
                if (channel != null && channel.sourceType.equals(rows.getString(0))) {
                    channel.selected = rows.getInt(2) != 0;
                }
            }
        }
        try (Cursor rows = database.rawQuery(
                "SELECT playlist_id,channel_id,mode,guide_id,offset_minutes "
                        + "FROM channel_guide", null)) {
            while (rows.moveToNext()) {
                MediaItem channel = byId.get(rows.getString(1));
                if (channel != null && channel.sourceType.equals(rows.getString(0))) {
                    channel.quality = rows.getString(2);
                    channel.notes = rows.getString(3);
                    channel.groupId =
                            rows.isNull(4) ? null : rows.getInt(4);
                }
            }
        }
    }

    public final IdentityHashMap<MediaItem, String> resolveGuideIds(
            List<MediaItem> channels) {
        IdentityHashMap<MediaItem, String> resolved = new IdentityHashMap<>();
        HashMap<String, Set<String>> requestedByPlaylist = new HashMap<>();
        HashMap<String, Set<String>> ownedByPlaylist = new HashMap<>();
        for (MediaItem channel : channels) {
            String guideMode = channel.quality;
            String rawGuideId = channel.image;
            if (guideMode.equals("auto") && !rawGuideId.isEmpty()) {
                Set<String> requested = requestedByPlaylist.computeIfAbsent(
                        channel.sourceType, ignored -> new HashSet<>());
                requested.add(rawGuideId);
                requested.add(Playlist.qualifyId(channel.sourceType, rawGuideId));
            }
        }
        for (Map.Entry<String, Set<String>> entry : requestedByPlaylist.entrySet()) {
            ArrayList<String> requested = new ArrayList<>(entry.getValue());
            Set<String> owned = ownedByPlaylist.computeIfAbsent(
                    entry.getKey(), key -> new HashSet<>());
            for (int offset = 0; offset < requested.size(); offset += 128) {
                int size = Math.min(128, requested.size() - offset);
                ArrayList<String> arguments = new ArrayList<>();
                arguments.add(entry.getKey());
                arguments.addAll(requested.subList(offset, offset + size));
                try (Cursor rows = getReadableDatabase().rawQuery(
                        "SELECT guide_id FROM guide_ownership "
                                + "WHERE playlist_id=? AND guide_id IN ("
                                + String.join(",", Collections.nCopies(size, "?"))
                                + ")", arguments.toArray(new String[0]))) {
                    while (rows.moveToNext()) {
                        owned.add(rows.getString(0));
                    }
                }
            }
        }
        HashMap<String, ChannelNameIndex> manualIndex = new HashMap<>();
        for (MediaItem channel : channels) {
            String guideMode = channel.quality;
            String rawGuideId = channel.image;
            if (guideMode.equals("none")) {
                continue;
            }
            if (channel.quality.equals("manual")) {
                resolved.put(channel, Playlist.qualifyId(
                        channel.sourceType, channel.notes));
                continue;
            }
            Set<String> owned = ownedByPlaylist.get(channel.sourceType);
            if (owned != null) {
                String qualifiedGuide = owned.contains(rawGuideId)
                        ? rawGuideId
                        : Playlist.qualifyId(channel.sourceType, rawGuideId);
                if (owned.contains(qualifiedGuide)) {
                    resolved.put(channel, qualifiedGuide);
                    continue;
                }
            }
            if (channels.size() == 1 && !rawGuideId.isEmpty()) {
                try (Cursor exact = getReadableDatabase().rawQuery(
                        "SELECT 1 FROM guide_ownership "
                                + "WHERE playlist_id=? AND guide_id=? LIMIT 1",
                        new String[]{channel.sourceType, rawGuideId})) {
                    if (exact.moveToFirst()) {
                        resolved.put(channel, rawGuideId);
                        continue;
                    }
                }
            }
            manualIndex.computeIfAbsent(channel.sourceType, key -> new ChannelNameIndex());
        }
        for (Map.Entry<String, ChannelNameIndex> entry : manualIndex.entrySet()) {
            String playlistId = entry.getKey();
            String prefix = playlistId + "::";
            ChannelNameIndex index = entry.getValue();
            try (Cursor ids = getReadableDatabase().rawQuery(
                    "SELECT guide_id FROM guide_ownership WHERE playlist_id=?",
                    new String[]{playlistId})) {
                while (ids.moveToNext()) {
                    String stored = ids.getString(0);
                    String bare = playlistId.equals("legacy")
                            || !stored.startsWith(prefix)
                            ? stored : stored.substring(prefix.length());
                    index.ids.add(bare);
                    ChannelNameIndex.putUnique(
                            index.nameToId, index.ambiguous,
                            ChannelNameIndex.normalizeKey(bare), bare);
                }
            }
            try (Cursor names = getReadableDatabase().rawQuery(
                    "SELECT guide_id,display_name FROM guide_channels "
                            + "WHERE playlist_id=?", new String[]{playlistId})) {
                while (names.moveToNext()) {
                    String id = names.getString(0);
                    String stored = names.getString(1);
                    if (index.ids.contains(id)) {
                        ChannelNameIndex.putUnique(
                                index.idToName, index.ambiguousKeys,
                                ChannelNameIndex.normalizeKey(stored), id);
                    }
                }
            }
        }
        for (MediaItem channel : channels) {
            String guideMode = channel.quality;
            String rawGuideId = channel.image;
            if (!guideMode.equals("auto") || resolved.containsKey(channel)) {
                continue;
            }
            ChannelNameIndex index = manualIndex.get(channel.sourceType);
            if (index == null) {
                continue;
            }
            HashSet<String> ids = index.ids;
            String prefix = channel.sourceType + "::";
            String rawId = channel.sourceType.equals("legacy")
                    || !rawGuideId.startsWith(prefix)
                    ? rawGuideId : rawGuideId.substring(prefix.length());
            String original = channel.name;
            HashMap<String, String> namesToIds = index.nameToId;
            String mappedId;
            if (ids.contains(rawId)) {
                mappedId = rawId;
            } else {
                String normalizedRawId =
                        ChannelNameIndex.normalizeKey(rawId);
                mappedId = namesToIds.get(normalizedRawId);
                if (mappedId == null) {
                    mappedId = index.idToName.get(ChannelNameIndex.normalizeKey(original));
                }
            }
            if (mappedId != null) {
                resolved.put(channel, Playlist.qualifyId(channel.sourceType, mappedId));
            } else if (!rawGuideId.isEmpty() && ids.isEmpty()
                    && channel.sourceType.equals("legacy")) {
                resolved.put(channel, rawGuideId);
            }
        }
        return resolved;
    }

    public final void loadGuide(
            long windowStart, long windowEnd, List<MediaItem> channels) {
        long clock = System.currentTimeMillis();
        int minOffset = 0;
        int maxOffset = 0;
        for (MediaItem channel : channels) {
            int offset = channel.groupId == null
                    ? channel.rank : channel.groupId;
            minOffset = Math.min(minOffset, offset);
            maxOffset = Math.max(maxOffset, offset);
        }
        HashMap<String, ArrayList<MediaItem>> channelsByGuide = new HashMap<>();
        IdentityHashMap<MediaItem, String> itemGuides = resolveGuideIds(channels);
        HashMap<String, List<Programme>> loaded = new HashMap<>();
        HashMap<String, Map<Integer, List<Programme>>> shiftedCache =
                new HashMap<>();
        for (MediaItem item : channels) {
            item.children = Collections.emptyList();
            String guideId = itemGuides.get(item);
            if (guideId != null) {
                channelsByGuide.computeIfAbsent(guideId, ignored -> new ArrayList<>()).add(item);
            }
        }
        ArrayList<String> guideIds = new ArrayList<>(channelsByGuide.keySet());
        Collections.sort(guideIds);
        for (int offset = 0; offset < guideIds.size(); offset += 32) {
            int size = Math.min(32, guideIds.size() - offset);
            ArrayList<String> arguments = new ArrayList<>(size + 2);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
                arguments.add(guideIds.get(offset + i));
            }
            arguments.add(Long.toString(AppUtils.saturatingSubtract(
                    windowStart, AppUtils.minutesToMillis(maxOffset))));
            arguments.add(Long.toString(windowEnd == Long.MAX_VALUE
                    ? windowEnd
                    : AppUtils.saturatingSubtract(
                    windowEnd, AppUtils.minutesToMillis(minOffset))));
            try (Cursor guide = getReadableDatabase().rawQuery(
                    "SELECT guide_id,start,end,title FROM programmes WHERE guide_id IN ("
                            + placeholders
                            + ") AND end>? AND start<? ORDER BY guide_id,start",
                    arguments.toArray(new String[0]))) {
                while (guide.moveToNext()) {
                    loaded.computeIfAbsent(
                            guide.getString(0), ignored -> new ArrayList<>())
                            .add(new Programme(
                                    guide.getLong(1), guide.getLong(2),
                                    guide.getString(3)));
                }
            }
        }
        loaded.replaceAll((ignored, programmes) ->
                Collections.unmodifiableList(programmes));
        for (MediaItem item : channels) {
            List<Programme> source = loaded.get(itemGuides.get(item));
            if (source == null) {
                continue;
            }
            int offset = item.groupId == null
                    ? item.rank : item.groupId;
            List<Programme> visible = source;
            // Shifted copies are shared by channels with the same guide and offset.
            if (offset != 0 || minOffset != 0 || maxOffset != 0) {
                Map<Integer, List<Programme>> cache = shiftedCache.computeIfAbsent(
                        itemGuides.get(item), ignored -> new HashMap<>());
                visible = cache.get(offset);
                if (visible == null) {
                    ArrayList<Programme> shifted =
                            new ArrayList<>(source.size());
                    for (Programme programme : source) {
                        if (offset != 0) {
                            programme = AppUtils.shiftTimeRange(
                                    programme, offset);
                        }
                        if (programme.endTime <= windowStart
                                || windowEnd != Long.MAX_VALUE
                                && programme.startTime >= windowEnd) {
                            continue;
                        }
                        shifted.add(programme);
                    }
                    visible = Collections.unmodifiableList(shifted);
                    cache.put(offset, visible);
                }
            }
            item.children = visible;
            TimeWindow.findEntryAt(clock, item.children);
            for (Programme programme : (List<Programme>) item.children) {
                if (programme.startTime > clock) {
                    break;
                }
            }
        }
        Log.d("ClearTVPerf", "guide_rows=" + loaded.values().stream()
                .mapToLong(List::size).sum() + " guide_ids=" + guideIds.size());
    }

    public final ArrayList<MediaItem> loadGuideForChannels(
            long windowStart, long windowEnd, List<MediaItem> channels) {
        ArrayList<MediaItem> copies = new ArrayList<>(channels.size());
        for (MediaItem channel : channels) {
            copies.add(channel.copy());
        }
        loadGuide(windowStart, windowEnd, copies);
        return copies;
    }

    public final MediaItem findChannel(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        MediaItem item = null;
        try (Cursor row = getReadableDatabase().rawQuery(
                "SELECT c.id,c.name,c.group_name,c.guide_id,c.url,c.ua,c.referer,"
                        + "c.position,c.favourite,c.logo,"
                        + "COALESCE(cp.playlist_id,'legacy'),"
                        + "COALESCE(p.name,'Current playlist'),"
                        + "COALESCE(gp.hidden,0),"
                        + "COALESCE(gp.position,-1),"
                        + "COALESCE(co.position,-1),"
                        + "COALESCE(cv.hidden,0),"
                        + "COALESCE(cg.mode,'auto'),"
                        + "COALESCE(cg.guide_id,''),cg.offset_minutes,"
                        + "COALESCE(gs.offset_minutes,0) "
                        + "FROM channels c "
                        + "LEFT JOIN channel_playlists cp ON cp.channel_id=c.id "
                        + "LEFT JOIN playlists p ON p.id=cp.playlist_id "
                        + "LEFT JOIN group_preferences gp "
                        + "ON gp.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                        + "AND gp.group_name=c.group_name "
                        + "LEFT JOIN channel_order co "
                        + "ON co.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                        + "AND co.group_name=c.group_name AND co.channel_id=c.id "
                        + "LEFT JOIN channel_preferences cv "
                        + "ON cv.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                        + "AND cv.channel_id=c.id "
                        + "LEFT JOIN channel_guide cg "
                        + "ON cg.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                        + "AND cg.channel_id=c.id "
                        + "LEFT JOIN guide_settings gs "
                        + "ON gs.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                        + "WHERE c.id=? LIMIT 1", new String[]{id})) {
            if (row.moveToFirst()) {
                item = readChannel(row);
            }
        }
        if (item != null) {
            applyCatchupSettings(Collections.singletonList(item));
        }
        return item;
    }

    public final MediaItem getChannelWithGuide(String channelId) {
        MediaItem item = findChannel(channelId);
        if (item == null || item.thumb.startsWith("demo:")) {
            return null;
        }
        List<MediaItem> channels = Collections.singletonList(item);
        long now = System.currentTimeMillis();
        loadGuide(now, now + 2 * 60 * 60 * 1000, channels);
        if (item.children.size() > 8) {
            item.children = Collections.unmodifiableList(
                    new ArrayList<>(item.children.subList(0, 8)));
        }
        return item;
    }

    public static MediaItem readChannel(Cursor row) {
        MediaItem item = new MediaItem(
                row.getString(0), row.getString(1), row.getString(2),
                row.getString(3), row.getString(4), row.getString(5),
                row.getString(6), row.getInt(7));
        item.favorite = row.getInt(8) == 1;
        item.description = row.getString(9);
        if (row.getColumnCount() > 10) {
            item.sourceType = row.getString(10);
            item.title = row.getString(11);
        }
        if (row.getColumnCount() > 12) {
            item.hidden = row.getInt(12) != 0;
            item.startIndex = row.getInt(13);
        }
        if (row.getColumnCount() > 14) {
            item.endIndex = row.getInt(14);
        }
        if (row.getColumnCount() > 15) {
            item.selected = row.getInt(15) != 0;
        }
        if (row.getColumnCount() > 16) {
            item.quality = row.getString(16);
            item.notes = row.getString(17);
            item.groupId = row.isNull(18) ? null : row.getInt(18);
            item.rank = row.getInt(19);
        }
        return item;
    }

    public final HashMap<String, MediaItem> loadCatchupChannels() {
        HashMap<String, MediaItem> channels = new HashMap<>();
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT * FROM catchup_channels", null)) {
            while (rows.moveToNext()) {
                MediaItem channel = new MediaItem(
                        rows.getString(0), "", "", "", "", "", "", 0);
                channel.sourceType = rows.getString(1);
                channel.genre = rows.getString(2);
                channel.author = rows.getString(3);
                channel.viewCount = rows.getInt(4);
                channel.weight = rows.getInt(5);
                channels.put(channel.id, channel);
            }
        }
        return channels;
    }

    public final ArrayList<MediaItem> loadNearbyChannels(MediaItem channel) {
        ArrayList<MediaItem> items = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String playlistId = channel.sourceType;
        String group = channel.url;
        int orderPosition = channel.endIndex;
        // The channels of the same group closest to this channel's position.
        try (Cursor cursor = database.rawQuery(
                "SELECT c.id,c.name,c.group_name,c.guide_id,c.url,c.ua,c.referer,"
                        + "c.position,c.favourite,c.logo,"
                        + "COALESCE(cp.playlist_id,'legacy'),"
                        + "COALESCE(p.name,'Current playlist') FROM channels c "
                        + "LEFT JOIN channel_playlists cp ON cp.channel_id=c.id "
                        + "LEFT JOIN playlists p ON p.id=cp.playlist_id "
                        + "LEFT JOIN channel_order co "
                        + "ON co.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                        + "AND co.group_name=c.group_name AND co.channel_id=c.id "
                        + "WHERE (cp.playlist_id=? OR (?='legacy' AND cp.channel_id IS NULL)) "
                        + "AND c.group_name=? "
                        + "ORDER BY ABS((CASE WHEN co.position>=0 THEN co.position ELSE c.position END)-?) "
                        + "LIMIT 160",
                new String[]{playlistId, playlistId, group,
                        Integer.toString(orderPosition < 0 ? channel.index : orderPosition)})) {
            while (cursor.moveToNext()) {
                items.add(readChannel(cursor));
            }
        }
        applyChannelPreferences(database, items);
        items.sort(Comparator.comparingInt(
                        (MediaItem item) -> item.endIndex)
                .thenComparing(item -> item.name));
        TitleMatcher.sortByTitle(items);
        applyCatchupSettings(items);
        return items;
    }

    public final ArrayList<MediaItem> loadPlaylistChannels(String playlistId) {
        ArrayList<MediaItem> items = new ArrayList<>();
        String lastId = null;
        while (true) {
            ArrayList<String> args = new ArrayList<>(
                    Arrays.asList(playlistId, playlistId));
            if (lastId != null) {
                args.add(lastId);
            }
            int read = 0;
            try (Cursor cursor = getReadableDatabase().rawQuery(
                            "SELECT c.id,c.name,c.group_name,c.guide_id,c.url,c.ua,c.referer,"
                                    + "c.position,c.favourite,c.logo,"
                                    + "COALESCE(cp.playlist_id,'legacy'),"
                                    + "COALESCE(p.name,'Current playlist'),"
                                    + "COALESCE(gp.hidden,0),"
                                    + "COALESCE(gp.position,-1),"
                                    + "COALESCE(co.position,-1),"
                                    + "COALESCE(cv.hidden,0),"
                                    + "COALESCE(cg.mode,'auto'),"
                                    + "COALESCE(cg.guide_id,''),cg.offset_minutes,"
                                    + "COALESCE(gs.offset_minutes,0) "
                                    + "FROM channels c "
                                    + "LEFT JOIN channel_playlists cp ON cp.channel_id=c.id "
                                    + "LEFT JOIN playlists p ON p.id=cp.playlist_id "
                                    + "LEFT JOIN group_preferences gp "
                                    + "ON gp.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                                    + "AND gp.group_name=c.group_name "
                                    + "LEFT JOIN channel_order co "
                                    + "ON co.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                                    + "AND co.group_name=c.group_name "
                                    + "AND co.channel_id=c.id "
                                    + "LEFT JOIN channel_preferences cv "
                                    + "ON cv.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                                    + "AND cv.channel_id=c.id "
                                    + "LEFT JOIN channel_guide cg "
                                    + "ON cg.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                                    + "AND cg.channel_id=c.id "
                                    + "LEFT JOIN guide_settings gs "
                                    + "ON gs.playlist_id=COALESCE(cp.playlist_id,'legacy') "
                                    + "WHERE (cp.playlist_id=? OR (?='legacy' AND cp.channel_id IS NULL))"
                                    + (lastId == null ? "" : " AND c.id>?")
                                    + " ORDER BY c.id LIMIT 256",
                            args.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    MediaItem item = readChannel(cursor);
                    items.add(item);
                    lastId = item.id;
                    read++;
                }
            }
            if (read < 256) {
                break;
            }
        }
        items.sort(Comparator.comparingInt(
                        (MediaItem item) -> item.startIndex)
                .thenComparing(item -> item.name));
        TitleMatcher.sortByTitle(items);
        applyCatchupSettings(items);
        return items;
    }

    public final ArrayList<MediaItem> loadAllChannels() {
        SQLiteDatabase database = getReadableDatabase();
        HashMap<String, Integer> playlistPositions = new HashMap<>();
        try (Cursor playlists = database.rawQuery(
                "SELECT id,position FROM playlists", null)) {
            while (playlists.moveToNext()) {
                playlistPositions.put(playlists.getString(0), playlists.getInt(1));
            }
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        String lastId = null;
        while (true) {
            int read = 0;
            try (Cursor cursor = database.rawQuery(
                    "SELECT c.id,c.name,c.group_name,c.guide_id,c.url,c.ua,c.referer,"
                            + "c.position,c.favourite,c.logo,"
                            + "COALESCE(cp.playlist_id,'legacy'),"
                            + "COALESCE(p.name,'Current playlist') FROM channels c "
                            + "LEFT JOIN channel_playlists cp ON cp.channel_id=c.id "
                            + "LEFT JOIN playlists p ON p.id=cp.playlist_id"
                            + (lastId == null ? "" : " WHERE c.id>?")
                            + " ORDER BY c.id LIMIT 1024",
                    lastId == null ? null : new String[]{lastId})) {
                while (cursor.moveToNext()) {
                    MediaItem item = readChannel(cursor);
                    items.add(item);
                    lastId = item.id;
                    read++;
                }
            }
            if (read < 1024) {
                break;
            }
        }
        applyChannelPreferences(database, items);
        applyCatchupSettings(items);
        items.sort(Comparator.comparingInt(
                        (MediaItem item) -> playlistPositions.getOrDefault(item.sourceType, 0))
                .thenComparingInt(item -> item.startIndex)
                .thenComparing(item -> item.name));
        TitleMatcher.sortByTitle(items);
        return items;
    }

    public final CounterSnapshot getCatchupSummary(String playlistId) {
        ArrayList<MediaItem> channels = loadPlaylistChannels(playlistId);
        IdentityHashMap<MediaItem, String> guideIds = resolveGuideIds(channels);
        CounterSnapshot summary = new CounterSnapshot();
        summary.hits = channels.size();
        summary.retries = getGuideOffset(playlistId);
        HashMap<Integer, HashMap<String, ArrayList<MediaItem>>> groupedByOffset = new HashMap<>();
        for (MediaItem channel : channels) {
            if (guideIds.containsKey(channel)) {
                Integer explicitOffset = channel.groupId;
                int offset = explicitOffset == null
                        ? channel.rank : explicitOffset;
                groupedByOffset.computeIfAbsent(offset, ignored -> new HashMap<>())
                        .computeIfAbsent(guideIds.get(channel), ignored -> new ArrayList<>())
                        .add(channel);
            }
        }
        for (Map.Entry<Integer, HashMap<String, ArrayList<MediaItem>>> offsetGroup :
                groupedByOffset.entrySet()) {
            long clock = AppUtils.saturatingSubtract(
                    System.currentTimeMillis(),
                    AppUtils.minutesToMillis(offsetGroup.getKey()));
            ArrayList<String> ids = new ArrayList<>(offsetGroup.getValue().keySet());
            for (int offset = 0; offset < ids.size(); offset += 32) {
                int size = Math.min(32, ids.size() - offset);
                ArrayList<String> arguments = new ArrayList<>(
                        Arrays.asList(
                                Long.toString(clock), Long.toString(clock), Long.toString(clock)));
                String placeholders = String.join(
                        ",", Collections.nCopies(size, "?"));
                for (int i = 0; i < size; i++) {
                    arguments.add(ids.get(offset + i));
                }
                try (Cursor counts = getReadableDatabase().rawQuery(
                        "SELECT guide_id,MAX(end),"
                                + "MAX(CASE WHEN start<=? AND end>? THEN 1 ELSE 0 END),"
                                + "MAX(CASE WHEN end>? THEN 1 ELSE 0 END) "
                                + "FROM programmes WHERE guide_id IN ("
                                + placeholders + ") GROUP BY guide_id",
                        arguments.toArray(new String[0]))) {
                    while (counts.moveToNext()) {
                        int channelCount = offsetGroup.getValue()
                                .get(counts.getString(0)).size();
                        if (counts.getInt(2) != 0) {
                            summary.errors += channelCount;
                        }
                        if (counts.getInt(3) != 0) {
                            summary.misses += channelCount;
                        }
                        summary.lastUpdated = Math.max(
                                summary.lastUpdated,
                                AppUtils.saturatingSubtract(
                                        counts.getLong(1),
                                        -AppUtils.minutesToMillis(offsetGroup.getKey())));
                    }
                }
            }
        }
        return summary;
    }
}
