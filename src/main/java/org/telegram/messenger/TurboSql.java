/*
 * Runs three SQL statements in order on one database, stepping each once and disposing it before
 * the next.
 */
package org.telegram.messenger;

import org.telegram.SQLite.SQLiteDatabase;

public abstract class TurboSql {

    public static void executeStatements(SQLiteDatabase database, String sql, String sql2, String sql3) {
        database.executeFast(sql).stepThis().dispose();
        database.executeFast(sql2).stepThis().dispose();
        database.executeFast(sql3).stepThis().dispose();
    }

}
