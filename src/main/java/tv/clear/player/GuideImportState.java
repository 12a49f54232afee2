/*
 * The state one XMLTV import shares across AppUtils.insertProgramme calls: the retention cutoff
 * and the count of programmes ending after it, the playlist that owns the guide, the statements
 * that insert programmes and guide ownership, the guide ids already owned, the count of inserted
 * programmes and the progress callback.
 */
package tv.clear.player;

import android.database.sqlite.SQLiteStatement;

import java.util.HashSet;

public final class GuideImportState {
    public final long nowMillis;
    public final long[] newCounts;
    public final String playlistId;
    public final SQLiteStatement programmeInsert;
    public final HashSet<String> seenKeys;
    public final SQLiteStatement labelInsert;
    public final long[] insertedCounter;
    public final ThrottledProgressUpdate progressListener;

    public GuideImportState(long nowMillis, long[] newCounts, String playlistId,
            SQLiteStatement programmeInsert, HashSet<String> seenKeys, SQLiteStatement labelInsert,
            long[] insertedCounter, ThrottledProgressUpdate progressListener) {
        this.nowMillis = nowMillis;
        this.newCounts = newCounts;
        this.playlistId = playlistId;
        this.programmeInsert = programmeInsert;
        this.seenKeys = seenKeys;
        this.labelInsert = labelInsert;
        this.insertedCounter = insertedCounter;
        this.progressListener = progressListener;
    }
}
