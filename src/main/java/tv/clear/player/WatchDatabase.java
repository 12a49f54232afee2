/*
 * SQLite store, at schema version 3 with write-ahead logging, for four tables: archive settings
 * per channel, at most 100 resume positions, scheduled recordings with their state and series, and
 * recurring rules kept as serialized payloads. Read methods open a cursor, copy columns by
 * position into StreamInfo or MediaItem2, and return a list, or null when a single row is missing.
 * Writes that change several rows together run in one transaction, so a failure rolls all of them
 * back. Because columns are read by index, the cursor readers depend on the column order from
 * onCreate, with later columns appended by onUpgrade.
 */
package tv.clear.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public final class WatchDatabase extends SQLiteOpenHelper {

    /**
     * Static, so opening the database is serialized across every WatchDatabase instance; only the
     * open calls are locked, not the queries made afterwards.
     */
    public static final Object dbLock = new Object();

    public WatchDatabase(Context context) {
        // The application context keeps the helper from holding on to the caller's context, and
        // version 3 decides which onUpgrade steps run.
        super(context.getApplicationContext(), "watch.db", null, 3);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (dbLock) {
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate builds the full current schema at once; onUpgrade runs only for databases
        // created at an older version.
        db.execSQL("CREATE TABLE IF NOT EXISTS archives(channel TEXT PRIMARY KEY,source TEXT,stream TEXT,days INTEGER,zone TEXT,checked INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS resume(id TEXT PRIMARY KEY,kind TEXT,source TEXT,channel TEXT,title TEXT,start INTEGER,end INTEGER,position INTEGER,duration INTEGER,updated INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS recordings(id TEXT PRIMARY KEY,source TEXT,channel TEXT,title TEXT,start INTEGER,end INTEGER,state TEXT,path TEXT,bytes INTEGER DEFAULT 0,error TEXT DEFAULT '',target TEXT NOT NULL DEFAULT '',series TEXT NOT NULL DEFAULT '', media_duration INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS recurring(id TEXT PRIMARY KEY,payload TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS recording_due ON recordings(state,start,end)");
        db.execSQL("CREATE INDEX IF NOT EXISTS recording_series ON recordings(series)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database gets the target and series columns, the recurring table and both
        // indexes; IF NOT EXISTS lets the table and index statements run even if those objects
        // already exist.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE recordings ADD COLUMN target TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE recordings ADD COLUMN series TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE TABLE IF NOT EXISTS recurring(id TEXT PRIMARY KEY,payload TEXT NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS recording_due ON recordings(state,start,end)");
            db.execSQL("CREATE INDEX IF NOT EXISTS recording_series ON recordings(series)");
        }

        // These are separate ifs, not else-if, so a database at version 1 runs both blocks and one
        // at version 2 runs only this one.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE recordings ADD COLUMN media_duration INTEGER NOT NULL DEFAULT 0");
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (dbLock) {
            return super.getWritableDatabase();
        }
    }

    /**
     * Only channels with a positive days value are returned; channel is the primary key, so no
     * entry replaces another in the map.
     */
    public HashMap<String, StreamInfo> getArchiveMap() {
        HashMap<String, StreamInfo> out = new HashMap<>();

        try (Cursor c = getReadableDatabase().rawQuery("SELECT channel,source,stream,days,zone,checked FROM archives WHERE days>0", null)) {
            while (c.moveToNext()) {
                StreamInfo s = new StreamInfo();
                s.path = c.getString(0);
                s.url = c.getString(1);
                s.token = c.getString(2);
                s.count = c.getInt(3);
                s.label = c.getString(4);
                s.timestamp = c.getLong(5);
                out.put(s.path, s);
            }
        }

        return out;
    }

    public StreamInfo getArchive(String channel) {
        // Unlike getArchiveMap this applies no days filter, and SELECT * relies on the table's
        // column order matching indexes 0 to 5.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM archives WHERE channel=?", new String[]{channel})) {
            if (c.moveToFirst()) {
                StreamInfo s = new StreamInfo();
                s.path = c.getString(0);
                s.url = c.getString(1);
                s.token = c.getString(2);
                s.count = c.getInt(3);
                s.label = c.getString(4);
                s.timestamp = c.getLong(5);
                return s;
            }
        }

        return null;
    }

    /**
     * The delete and the inserts share one transaction, so readers never see a partial list; if
     * insertOrThrow fails on a duplicate qualified id, the delete is rolled back as well.
     */
    public void replaceArchives(Playlist playlist, ArrayList<MediaItem> channels, String zone) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("archives", "source=?", new String[]{playlist.playlistId});
            for (MediaItem item : channels) {
                ContentValues values = new ContentValues();
                values.put("channel", Playlist.qualifyId(playlist.playlistId, item.id));
                values.put("source", playlist.playlistId);
                values.put("stream", item.poster);
                values.put("days", item.state);
                values.put("zone", zone);
                values.put("checked", System.currentTimeMillis());
                db.insertOrThrow("archives", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * This is a linear scan of getResumes, so it finds only rows among the 100 most recently
     * updated.
     */
    public MediaItem2 getResumeById(String id) {
        for (MediaItem2 item : getResumes()) {
            if (item.id.equals(id)) {
                return item;
            }
        }

        return null;
    }

    public ArrayList<MediaItem2> getResumes() {
        ArrayList<MediaItem2> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM resume ORDER BY updated DESC LIMIT 100", null)) {
            while (c.moveToNext()) {
                MediaItem2 i = new MediaItem2();
                i.id = c.getString(0);
                i.type = c.getString(1);
                i.provider = c.getString(2);
                i.sourceId = c.getString(3);
                i.streamUrl = c.getString(4);
                i.startTime = c.getLong(5);
                i.endTime = c.getLong(6);
                i.watchedMs = c.getLong(7);
                i.duration = c.getLong(8);
                c.getLong(9);
                out.add(i);
            }
        }

        return out;
    }

    /**
     * Example with duration 600000: a position of 590000 is at or past 585000, so the row is
     * removed as finished; a position of 3000 is under 5000 and is ignored, leaving any saved row
     * unchanged. When neither the argument nor item.duration is positive, the near-end check is
     * skipped.
     */
    public void saveResume(MediaItem2 item, long position, long duration) {
        if (position < 0) {
            return;
        }

        if (duration <= 0) {
            duration = item.duration;
        }

        if (duration > 0 && position >= duration - 15000) {
            removeResume(item.id);
            return;
        }

        if (position < 5000) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("kind", item.type);
        values.put("source", item.provider);
        values.put("channel", item.sourceId);
        values.put("title", item.streamUrl);
        values.put("start", item.startTime);
        values.put("end", item.endTime);
        values.put("position", position);
        values.put("duration", duration);
        values.put("updated", System.currentTimeMillis());

        // CONFLICT_REPLACE keeps a single row per id, and updated is refreshed on every save.
        getWritableDatabase().insertWithOnConflict("resume", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // In SQLite, LIMIT -1 OFFSET 100 means all rows after the first 100, so every row past the
        // 100 most recently updated is deleted.
        getWritableDatabase().execSQL("DELETE FROM resume WHERE id IN (SELECT id FROM resume ORDER BY updated DESC LIMIT -1 OFFSET 100)");
    }

    public void removeResume(String id) {
        getWritableDatabase().delete("resume", "id=?", new String[]{id});
    }

    /**
     * Rules from the source are cancelled first, which also cancels their pending recordings.
     * Archive and resume rows follow; resume rows of any kind outside the three listed are kept,
     * and recording rows are not deleted.
     */
    public void removeBySource(String source) {
        for (RecurringRule rule : getRecurringRules()) {
            if (rule.source.equals(source)) {
                cancelRecurring(rule.id);
            }
        }

        getWritableDatabase().delete("archives", "source=?", new String[]{source});
        getWritableDatabase().delete("resume", "source=? AND kind IN ('archive','movie','episode')", new String[]{source});
    }

    /**
     * The 6-hour cap is 21,600,000 ms, and end must be strictly after start; synchronized together
     * with the transaction keeps another caller on the same instance from interleaving between the
     * overlap check and the insert.
     */
    public synchronized void scheduleRecording(MediaItem2 item) {
        long longestRecordingMs = 6 * 60 * 60 * 1000L;
        if (item.endTime <= item.startTime || item.endTime - item.startTime > longestRecordingMs) {
            throw new IllegalArgumentException("Choose a recording of up to six hours");
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Two ranges overlap when existing start < new end and existing end > new start, so
            // back-to-back recordings, where one ends exactly when the next begins, are allowed.
            // Only active or pending states block a new recording.
            try (Cursor c = db.rawQuery("SELECT 1 FROM recordings WHERE state IN ('scheduled','recording','reconnecting','stopping') AND start<? AND end>?", new String[]{item.endTime + "", item.startTime + ""})) {
                if (c.moveToFirst()) {
                    // Throwing here runs the finally block without setTransactionSuccessful, so
                    // the transaction is rolled back and nothing is inserted.
                    throw new IllegalArgumentException("Another recording overlaps this time. Cancel it first.");
                }
            }

            ContentValues values = new ContentValues();
            values.put("id", item.id);
            values.put("source", item.provider);
            values.put("channel", item.sourceId);
            values.put("title", item.streamUrl);
            values.put("start", item.startTime);
            values.put("end", item.endTime);
            values.put("state", "scheduled");
            values.put("path", "");
            values.put("target", item.language);
            values.put("series", item.plot);
            // A duplicate id makes insertOrThrow throw; bytes, error and media_duration take their
            // column defaults.
            db.insertOrThrow("recordings", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Recordings already generated for this rule's id that are still scheduled, in conflict or
     * awaiting permission are cancelled, and the serialized rule is upserted, both in one
     * transaction. Recordings that are running or finished are left alone.
     */
    public void saveRecurringRule(RecurringRule rule) {
        rule.starts(System.currentTimeMillis(), 1);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("state", "cancelled");
            db.update("recordings", values, "series=? AND state IN ('scheduled','conflict','needs permission')", new String[]{rule.id});
            values = new ContentValues();
            values.put("id", rule.id);
            values.put("payload", new Gson().toJson(rule));
            db.insertWithOnConflict("recurring", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike saveRecurringRule, the delete and the cancel run as two separate statements with no
     * shared transaction.
     */
    public void cancelRecurring(String id) {
        getWritableDatabase().delete("recurring", "id=?", new String[]{id});
        ContentValues values = new ContentValues();
        values.put("state", "cancelled");
        getWritableDatabase().update("recordings", values, "series=? AND state IN ('scheduled','conflict','needs permission')", new String[]{id});
    }

    public ArrayList<RecurringRule> getRecurringRules() {
        ArrayList<RecurringRule> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT payload FROM recurring ORDER BY id", null)) {
            while (c.moveToNext()) {
                try {
                    Gson json = new Gson();
                    String payload = c.getString(0);
                    TypeToken<RecurringRule> type = TypeToken.get(RecurringRule.class);
                    // The payload is the serialized text written by saveRecurringRule, read back
                    // as a RecurringRule.
                    Object parsed = payload == null ? null : json.fromJson(new StringReader(payload), type);
                    out.add((RecurringRule) RecurringRule.class.cast(parsed));
                } catch (RuntimeException ignored) {
                    // Rows whose payload cannot be parsed are skipped.
                }
            }
        }

        return out;
    }

    public ArrayList<MediaItem2> getAllRecordings() {
        ArrayList<MediaItem2> out = new ArrayList<>();
        // Ordered by start, newest first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM recordings ORDER BY start DESC", null)) {
            while (c.moveToNext()) {
                out.add(recordingFromCursor(c));
            }
        }

        return out;
    }

    public MediaItem2 getRecordingById(String id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM recordings WHERE id=?", new String[]{id})) {
            if (c.moveToFirst()) {
                return recordingFromCursor(c);
            }
        }

        return null;
    }

    /**
     * Scheduled recordings are excluded; if several are active, the one with the earliest start is
     * returned.
     */
    public MediaItem2 getActiveRecording() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM recordings WHERE state IN ('recording','reconnecting','stopping') ORDER BY start LIMIT 1", null)) {
            if (c.moveToFirst()) {
                return recordingFromCursor(c);
            }
        }

        return null;
    }

    /**
     * All four columns are overwritten; the error column's '' default applies only on insert, so a
     * null passed here is stored as NULL.
     */
    public void updateRecordingState(String id, String state, String path, long bytes, String error) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("path", path);
        values.put("bytes", bytes);
        values.put("error", error);
        getWritableDatabase().update("recordings", values, "id=?", new String[]{id});
    }

    /**
     * Columns are read by index in onCreate order, and the ALTER TABLE steps append target, series
     * and media_duration in that same order, so indexes 10 to 12 match on upgraded databases too.
     * duration comes from media_duration, and kind is always set to "recording".
     */
    public static MediaItem2 recordingFromCursor(Cursor c) {
        MediaItem2 i = new MediaItem2();
        i.id = c.getString(0);
        i.type = "recording";
        i.provider = c.getString(1);
        i.sourceId = c.getString(2);
        i.streamUrl = c.getString(3);
        i.startTime = c.getLong(4);
        i.endTime = c.getLong(5);
        i.backdropUrl = c.getString(6);
        i.imageUrl = c.getString(7);
        i.releaseYear = c.getLong(8);
        i.genre = c.getString(9);
        i.language = c.getString(10);
        i.plot = c.getString(11);
        i.duration = c.getLong(12);
        return i;
    }
}
