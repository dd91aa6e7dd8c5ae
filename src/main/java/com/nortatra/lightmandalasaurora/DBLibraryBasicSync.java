/*
 * Downloads the default playlists and their program steps for the chosen language and writes them
 * into the local default-playlist database, behind a loading screen. onCreate applies the stored
 * language and shows the screen. One second later a worker thread posts the language code to the
 * server and hands the reply back to the main thread, which stores its twelve string fields in
 * this activity's fields. A databaserefresh task then parses each field as a JSON array and, on a
 * background thread, inserts the playlist rows and then the program rows. It ends by opening
 * MainLoading and closing this screen. A failed request, or a reply missing any of the twelve
 * keys, shows a toast and closes the screen without writing anything.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBLibraryBasicSync extends Activity {

    /**
     * Holds the parsed server reply. The twelve String fields below hold its values as raw JSON
     * array text: they are set on the main thread before databaserefresh starts and read by the
     * insert methods on the task's background thread.
     */
    private JSONObject response;
    private String app_ver, playid, playtype, brust, interval, name, des, elementid,
            playidpro, min, sec, func, color;
    /**
     * Language code read from the "setting" preferences, 0 when none is stored. The same number
     * picks the locale below and is sent to the server.
     */
    private int lang;

    /**
     * Each insert method opens this again through a new helper and closes it at its end, so no
     * handle stays open between the two inserts.
     */
    private SQLiteDatabase defplaylist_db;
    private DbHelperDefPlaylist defplaylist_helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Policy for threads
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settings.getInt("language", 0);

        // Use stored parameter to get the setting of language
        Configuration config = new Configuration();
        // Each code maps to one locale, e.g. 1 gives Chinese as used in Taiwan and 6 plain
        // Chinese; any other value skips every branch.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            config.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // Applied before setContentView, so the loading layout and the strings read below come
        // from the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_loading);
        // Keeps the display on for the whole download and insert, which takes at least three
        // seconds because of the pauses in databaserefresh.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set up loading activity
        TextView appname = (TextView) findViewById(R.id.loadingappname);
        appname.setText(getResources().getString(R.string.basicsupdate));

        // Set up warning information
        TextView warninfo = (TextView) findViewById(R.id.intepurt);
        warninfo.setVisibility(View.VISIBLE);
        warninfo.setText(getResources().getString(R.string.donotinterupt));


        // Show the installed app version
        try {
            // If the lookup throws, app_ver stays null and the label shows the version text
            // followed by "null".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        TextView version = (TextView) findViewById(R.id.loadingversion);
        String ver = getResources().getString(R.string.version) + " " + app_ver;
        version.setText(ver);


        // Connect to the server and download the basic tables from the server
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // Stays "fail" if building the request or sending it throws; the main-thread step
                // below treats that as no connection.
                String result = "fail";
                try {
                    JSONObject myInfo = new JSONObject();
                    // The code travels as a string, e.g. lang 3 is sent as "3".
                    myInfo.put("lang", String.valueOf(lang));
                    result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/basicupdate.php", myInfo);
                } catch (Exception ignored) {
                }
                // The reply is handled back on the main thread, which shows the toast and
                // starts the inserts.
                final String reply = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                // Toast and finish both touch the UI, which is why this check runs inside
                // runOnUiThread and not on the worker thread.
                if (reply.equals("fail")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                    finish();
                } else {


                    try {
                        // A missing or malformed key is treated as a connection failure, and
                        // nothing is written to the database.
                        response = new JSONObject(reply);
                        // Default playlist table
                        playid = response.getString("playid");
                        playtype = response.getString("playtype");
                        brust = response.getString("brust");
                        interval = response.getString("interval");
                        name = response.getString("name");
                        des = response.getString("des");

                        // Program table
                        elementid = response.getString("elementid");
                        playidpro = response.getString("playidpro");
                        min = response.getString("min");
                        sec = response.getString("sec");
                        func = response.getString("func");
                        color = response.getString("color");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }


                    // Started only after all twelve fields are set, so the task's background
                    // thread reads complete values.
                    new databaserefresh().execute();

                }
                    }
                });
            }
        };

        int waittime = 1000;
        // After one second, so that the loading screen is drawn first, the request runs on its own
        // thread, and a slow server doesn't hold up the screen.
        handler.postDelayed(new Runnable() {
            public void run() {
                new Thread(r).start();
            }
        }, waittime);
    }

    //********************************************
    //********************************************
    //********************************************
    private void plasylistinsert() {

        // Default playlist table
        List<String> playid_lib = new ArrayList<>();
        try {
            // Each field must hold a JSON array; getString turns number entries into text, e.g.
            // [1,2] gives "1" and "2". If parsing fails, the error is only printed and the list
            // keeps whatever entries were added so far.
            JSONArray taskArray = new JSONArray(playid);
            for (int i = 0; i < taskArray.length(); i++) {
                playid_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The other five playlist fields are parsed the same way, each into its own list.
        List<String> playtype_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(playtype);
            for (int i = 0; i < taskArray.length(); i++) {
                playtype_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> brust_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(brust);
            for (int i = 0; i < taskArray.length(); i++) {
                brust_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> interval_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(interval);
            for (int i = 0; i < taskArray.length(); i++) {
                interval_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> name_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(name);
            for (int i = 0; i < taskArray.length(); i++) {
                name_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> des_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(des);
            for (int i = 0; i < taskArray.length(); i++) {
                des_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // DB management
        defplaylist_helper = new DbHelperDefPlaylist(this);
        // Rows are paired by position: row i takes entry i from every list. The length of
        // playid_lib sets the row count, so every other list needs at least that many entries, and
        // an empty playid array inserts nothing.
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        for (int i = 0; i < playid_lib.size(); i++) {
            ContentValues a = new ContentValues();
            a.put("play_id", playid_lib.get(i));
            a.put("play_name", name_lib.get(i));
            a.put("play_type", playtype_lib.get(i));
            a.put("play_des", des_lib.get(i));
            a.put("brust", brust_lib.get(i));
            a.put("interval", interval_lib.get(i));
            // insert returns the new row id, or -1 on error; either way the loop moves on to the
            // next row.
            defplaylist_db.insert("def_playlist", null, a);
        }
        // Closed before programinsert opens the same database again through a new helper.
        defplaylist_db.close();

    }


    //********************************************
    //********************************************
    //********************************************
    private void programinsert() {

        // Program table
        List<String> elementid_lib = new ArrayList<>();
        try {
            // The program fields use the same array layout, and here elementid sets the number of
            // rows.
            JSONArray taskArray = new JSONArray(elementid);
            for (int i = 0; i < taskArray.length(); i++) {
                elementid_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> playidpro_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(playidpro);
            for (int i = 0; i < taskArray.length(); i++) {
                playidpro_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> min_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(min);
            for (int i = 0; i < taskArray.length(); i++) {
                min_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> sec_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(sec);
            for (int i = 0; i < taskArray.length(); i++) {
                sec_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> func_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(func);
            for (int i = 0; i < taskArray.length(); i++) {
                func_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> color_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(color);
            for (int i = 0; i < taskArray.length(); i++) {
                String temp = taskArray.getString(i);
                // A JSON null comes back from getString as the text "null" and is stored as an
                // empty string, e.g. ["x", null] gives "x" and "".
                if (temp.equals("null")) {
                    color_lib.add("");
                } else {
                    color_lib.add(temp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }




        // DB management
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        // Program rows go into def_program in the same database as the playlists, and row i takes
        // its play_id from entry i of playidpro.
        for (int i = 0; i < elementid_lib.size(); i++) {
            ContentValues a = new ContentValues();
            a.put("element_id", elementid_lib.get(i));
            a.put("play_id", playidpro_lib.get(i));
            a.put("min", min_lib.get(i));
            a.put("sec", sec_lib.get(i));
            a.put("func", func_lib.get(i));
            a.put("color", color_lib.get(i));
            defplaylist_db.insert("def_program", null, a);
        }
        defplaylist_db.close();


    }


    //********************************************
    //********************************************
    //********************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is left to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    // Back is ignored while the update runs
    @Override
    public void onBackPressed() {
    }

    //********************************************
    //********************************************
    //********************************************
    private class databaserefresh extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Runs on a background thread in this order: a one-second pause, the playlist inserts,
         * another pause, the program inserts and a last pause. The two inserts therefore never
         * overlap, and the screen stays up about three seconds plus the insert time. An
         * interrupted sleep is printed and the next step still runs.
         */
        @Override
        protected Void doInBackground(String... arg0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            plasylistinsert();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            programinsert();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, so MainLoading starts only once
         * both tables are written; finish then takes this screen off the back stack.
         */
        @Override
        protected void onPostExecute(Void result) {

            // Go on to MainLoading
            Intent intent0 = new Intent(DBLibraryBasicSync.this, MainLoading.class);
            startActivity(intent0);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            finish();

        }
    }
}
