/*
 * Opens a process-wide SQLite database with one table, created on first open, and lets callers run
 * raw read queries on it.
 */
package com.eltarel.cneas_daet.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. The "alert" table holds the chosen alert's type code, which
 * GPSTrackerService reads.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set lazily by getInstance and kept for the lifetime of the process.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "cneas.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to a caller's
            // activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One text column and no key; the tests keep a single row by clearing the table before
        // each insert.
        db.execSQL("CREATE TABLE alert (alert_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String sql) {
        // The caller owns the returned Cursor and must close it. The SQL runs as given, with no
        // bound arguments.
        return getReadableDatabase().rawQuery(sql, null);
    }
}
