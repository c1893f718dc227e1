package org.telegram.SQLite;

import android.database.sqlite.SQLiteStatement;

/** A compiled statement of the app's database. */
public class SQLitePreparedStatement {
    private final SQLiteStatement statement;

    SQLitePreparedStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    /** Runs the statement once. */
    public SQLitePreparedStatement stepThis() {
        statement.execute();
        return this;
    }

    public void dispose() {
        statement.close();
    }
}
