/*
 * Opens or creates an SQLite file and compiles SQL against it into SQLitePreparedStatement
 * wrappers.
 */
package org.telegram.SQLite;

/** The app's database, over Android's SQLite. */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(String fileName) {
        database = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(fileName, null);
    }

    /**
     * Each call compiles anew; dispose closes the result.
     */
    public SQLitePreparedStatement executeFast(String sql) {
        return new SQLitePreparedStatement(database.compileStatement(sql));
    }
}
