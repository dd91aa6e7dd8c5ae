/*
 * Opens the "sessioninfo" database at schema version 3. onCreate creates nothing. Any upgrade,
 * from version 1 or 2 alike, runs the same ALTER that adds a text description column to
 * session_list.
 */
package com.nortatra.lightmandalasaurora;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperSession extends SQLiteOpenHelper {

    private static final String DB_NAME = "sessioninfo";
    private static final int DB_VERSION = 3;

    public DbHelperSession(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // DB新規作成時のみ

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            db.execSQL("ALTER TABLE 'session_list' ADD COLUMN 'description' TEXT");

        }
    }
}
