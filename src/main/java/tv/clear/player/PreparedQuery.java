package tv.clear.player;

import android.database.sqlite.SQLiteStatement;

/**
 * Pairs a compiled SQLite statement with the SQL text it came from; both are fixed at
 * construction.
 */
public final class PreparedQuery {
    public final SQLiteStatement statement;
    public final String sql;

    public PreparedQuery(final SQLiteStatement statement, final String sql) {
        this.statement = statement;
        this.sql = sql;
    }
}
