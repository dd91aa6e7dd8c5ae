/*
 * Opens the "mwand" database at schema version 2. onCreate leaves a new database without tables.
 * On an upgrade from an older version the pretemp table is dropped and recreated with two text
 * columns, so its stored rows are lost.
 */
package com.nortatra.lightmandalasaurora;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperMWand extends SQLiteOpenHelper {

    private static final String DB_NAME = "mwand";
    private static final int DB_VERSION = 2;

    public DbHelperMWand(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // DB新規作成時のみ

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            db.execSQL("DROP TABLE pretemp;");

            db.execSQL("CREATE TABLE pretemp(\n" +
                    "    pretemp_id TEXT\n"+
                    "   , pretemp_name TEXT\n"+
                    "    );");
        }
    }
}
