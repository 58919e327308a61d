package com.torlarex.portal.dm.offline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteDoneException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The offline store's SQLite database: statements with bound values, and transactions. */
public final class Sql {

    private final SQLiteDatabase db;

    public Sql(File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /** Runs {@code work} in one transaction; an exception rolls it back and is rethrown. */
    public synchronized <T> T transaction(Supplier<T> work) {
        db.beginTransaction();
        try {
            T result = work.get();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void exec(String sql, Object... args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            statement.execute();
        } finally {
            statement.close();
        }
    }

    /** The first column of the first row as a number, or null without a row or value. */
    public synchronized Long queryLong(String sql, Object... args) {
        try (Cursor cursor = db.rawQuery(sql, strings(args))) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    /** The first column of the first row as text, or null without a row or value. */
    public synchronized String queryString(String sql, Object... args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            return statement.simpleQueryForString();
        } catch (SQLiteDoneException noRow) {
            return null;
        } finally {
            statement.close();
        }
    }

    /** Every row, each column as text (null for no value). */
    public synchronized List<String[]> query(String sql, Object... args) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, strings(args))) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.isNull(i) ? null : cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void bind(SQLiteStatement statement, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value == null) {
                statement.bindNull(i + 1);
            } else if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
                statement.bindLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof Number) {
                statement.bindDouble(i + 1, ((Number) value).doubleValue());
            } else {
                statement.bindString(i + 1, value.toString());
            }
        }
    }

    /** Query arguments as text; the columns' numeric affinity compares them as numbers. */
    private static String[] strings(Object[] args) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] == null ? null : args[i].toString();
        }
        return out;
    }
}
