package com.caltevex.velrabex.handler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltevex.velrabex.http.out.L88ThrHttpMethods;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.utils.DatabaseUtil;

/**
 * Reports what the local database currently holds: the database file size
 * and the row count of every table.
 *
 * <p>One compact line is written to the regular log and sent to the
 * server-side audit log as well. This never throws; failures are only logged.
 */
public final class DatabaseOverviewHandler {

    private DatabaseOverviewHandler() {
    }

    /**
     * Logs one overview line and sends it to the audit log; when no database is open yet, only a
     * log line is written and nothing is sent.
     */
    public static void logAndReport() {
        try {
            SQLiteDatabase db = DatabaseUtil.getInstance().getDb();
            if (db == null) {
                RvmLogger.i("[DatabaseOverviewHandler.logAndReport] "
                        + "no database yet — nothing to report");
                return;
            }
            String overview = buildOverview(db);
            RvmLogger.i("[DatabaseOverviewHandler.logAndReport] " + overview);
            L88ThrHttpMethods.getInstance().sendAuditLog("info", overview, true);
        } catch (Exception e) {
            // Diagnostic reporting must not be able to affect anything else.
            RvmLogger.e("[DatabaseOverviewHandler.logAndReport] "
                    + "could not build the overview: " + e, e);
        }
    }

    /**
     * @return e.g. {@code "database rvm.db (1048576 bytes + 4096 bytes wal): order_info=1337, order_item_info=5123,
     * product_info=12 | total 6472 rows in 3 tables"}
     */
    static String buildOverview(SQLiteDatabase db) {
        List<String> tables = tableNames(db);
        StringBuilder counts = new StringBuilder();
        long totalRows = 0;
        for (String table : tables) {
            long rows = countRows(db, table);
            // A table that could not be counted shows as "?" and is left out of the total, while
            // still counting towards the number of tables.
            if (rows >= 0) {
                totalRows += rows;
            }
            if (counts.length() > 0) {
                counts.append(", ");
            }
            counts.append(table).append('=').append(rows < 0 ? "?" : String.valueOf(rows));
        }
        StringBuilder overview = new StringBuilder();
        overview.append("database ").append(fileDescription(db)).append(": ");
        // With no user tables the line reads "no tables | total 0 rows in 0 tables".
        if (counts.length() > 0) {
            overview.append(counts);
        } else {
            overview.append("no tables");
        }
        overview.append(" | total ").append(totalRows)
                .append(" rows in ").append(tables.size()).append(" tables");
        return overview.toString();
    }

    private static List<String> tableNames(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        // Exclude SQLite's own bookkeeping (sqlite_sequence, sqlite_stat1 …)
        // and the android_metadata table every Android database carries.
        String sql = "SELECT name FROM sqlite_master"
                + " WHERE type='table'"
                + " AND name NOT LIKE 'sqlite_%'"
                + " AND name <> 'android_metadata'"
                + " ORDER BY name";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // The query already orders by name; sorting again keeps the list order fixed by Java
        // string comparison.
        Collections.sort(tables);
        return tables;
    }

    /**
     * @return the row count, or {@code -1} if the table could not be counted
     *         (reported in the overview instead of failing the whole report)
     */
    private static long countRows(SQLiteDatabase db, String table) {
        // Double quotes inside an identifier are escaped by doubling them.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"", null)) {
            // -1 lets the caller tell a failed count apart from an empty table.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } catch (Exception e) {
            RvmLogger.i("[DatabaseOverviewHandler.countRows] "
                    + "could not count " + table + ": " + e);
            return -1;
        }
    }

    private static String fileDescription(SQLiteDatabase db) {
        String path = db.getPath();
        if (path == null) {
            // In-memory databases have no file.
            return "(in memory)";
        }
        // File.length() returns 0 for a missing file, so a database without a WAL file gets the
        // short form.
        long mainFile = new File(path).length();
        // Include the write-ahead log file if there is one.
        long wal = new File(path + "-wal").length();
        // Only the file name after the last '/' is shown, not the full path.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (wal > 0) {
            return String.format(Locale.US, "%s (%d bytes + %d bytes wal)", name, mainFile, wal);
        }
        return String.format(Locale.US, "%s (%d bytes)", name, mainFile);
    }
}
