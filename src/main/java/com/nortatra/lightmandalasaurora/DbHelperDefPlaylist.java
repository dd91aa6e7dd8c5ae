package com.nortatra.lightmandalasaurora;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperDefPlaylist extends SQLiteOpenHelper {

    private static final String DB_NAME = "defplaylist";
    private static final int DB_VERSION = 1;

    public DbHelperDefPlaylist(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    /**
     * Creates no tables: every table comes from the bundled copy that MainLoading installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
