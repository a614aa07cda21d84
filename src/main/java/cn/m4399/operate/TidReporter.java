package cn.m4399.operate;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records tid values in the local database "m4399_tid.db", one row for each app key, device and
 * key; a later report replaces the value. close releases the database.
 */
final class TidReporter extends SQLiteOpenHelper {
    private static final String TABLE = "tid";

    TidReporter(Context context) {
        // This is database version 1. The open helper calls onCreate only when the file does not
        // exist yet.
        super(context, "m4399_tid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three-column primary key allows one row for each app key, device and key
        // combination.
        db.execSQL("CREATE TABLE " + TABLE + " (app_key TEXT, device_id TEXT, key TEXT, value TEXT, "
                + "time INTEGER, PRIMARY KEY (app_key, device_id, key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void report(String appKey, String deviceId, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("app_key", appKey);
        row.put("device_id", deviceId);
        row.put("key", key);
        row.put("value", value);
        // The time of the latest report, in milliseconds.
        row.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the existing row with the same key and inserts this one. Errors
        // return -1, which is ignored here.
        getWritableDatabase().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
