/*
 * Downloads the library's group records from a server endpoint chosen by the saved language and
 * inserts them into the local library database, as the first of a chain of sync screens. onCreate
 * applies the saved language and shows the loading layout, then after one second starts a thread
 * that posts the request. The reply is parsed on the main thread into three JSON-array strings
 * held in fields. A databaserefresh task then runs groupinsert in the background and, when it
 * finishes, opens DBLibrarySyncList and closes this screen.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBLibrarySyncGroup extends Activity {

    /**
     * Opened and closed inside groupinsert; no other method here uses it.
     */
    private SQLiteDatabase library_sql;
    private DbHelperLibrary library_helper;
    /**
     * Raw JSON-array strings from the server reply, set on the main thread before the insert task
     * is executed. groupinsert parses them again and reads the three arrays as parallel columns by
     * index.
     */
    private String gid;
    private String gname;
    private String gnum;
    /**
     * Language index from the setting preferences, 0 to 6; it picks both the UI locale and the
     * endpoint.
     */
    private int lang;
    private String app_ver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets a thread policy that permits every kind of disk and network access, so StrictMode
        // does not flag or penalize such calls on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //language setting
        SharedPreferences preference2 = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Falls back to 0, English, when the preference was never stored.
        lang = preference2.getInt("language", 0);
        Configuration config1 = new Configuration();
        // Index to locale: 0 English, 1 Chinese for Taiwan, 2 Japanese, 3 Russian, 4 Hungarian, 5
        // Vietnamese, 6 Chinese. Any other index leaves the new configuration's locale unset.
        if (lang == 0) {
            config1.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config1.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            config1.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config1.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            config1.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            config1.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            config1.locale = Locale.CHINESE;
        }
        // Applied before setContentView, so the layout and every getString below use the chosen
        // language.
        getResources().updateConfiguration(config1, null);

        setContentView(R.layout.activity_loading);

        // Keeps the display on while the download and insert run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView loadingappname = (TextView) findViewById(R.id.loadingappname);
        loadingappname.setText(getResources().getString(R.string.dbupdate));

        TextView interupt = (TextView) findViewById(R.id.intepurt);
        interupt.setVisibility(View.VISIBLE);
        interupt.setText(getResources().getString(R.string.donotinterupt));

        //get app version
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup throws, app_ver stays null and the label below shows the word null
            // after the version prefix.
            app_ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView loadingversion = (TextView) findViewById(R.id.loadingversion);
        loadingversion.setText(this.getResources().getString(R.string.version)+" " + app_ver);

        //Set the program to wait for some timing
        Handler hdl = new Handler();

        // Runs on the worker thread started below: it sends the request, then hands the reply back
        // to the main thread.
        final Runnable r = new Runnable() {

            public void run() {
                // Stays "fail" when sendPost throws, so a thrown error reaches the failure branch
                // below.
                String detail = "fail";
                String urlString = "https://www.appsync.example/appdatasync/dbupdategroupen.php";
                String urlString_1 = "https://www.appsync.example/appdatasync/dbupdategroupcn.php";
                String urlString_2 = "https://www.appsync.example/appdatasync/dbupdategroupjp.php";
                String urlString_3 = "https://www.appsync.example/appdatasync/dbupdategroupru.php";
                String urlString_4 = "https://www.appsync.example/appdatasync/dbupdategrouphu.php";
                String urlString_5 = "https://www.appsync.example/appdatasync/dbupdategroupvi.php";
                String urlString_6 = "https://www.appsync.example/appdatasync/dbupdategroupcnsim.php";

                try {
                    JSONObject jsonObject = new JSONObject();
                    // The body always carries lang "0"; which endpoint is called decides the
                    // language, not this field.
                    jsonObject.put("lang", "0");
                    // Endpoints follow the same index order as the locale switch above.
                    if (lang == 0) detail = RequestHandler.sendPost(urlString, jsonObject);
                    else if (lang == 1) detail = RequestHandler.sendPost(urlString_1, jsonObject);
                    else if (lang == 2) detail = RequestHandler.sendPost(urlString_2, jsonObject);
                    else if (lang == 3) detail = RequestHandler.sendPost(urlString_3, jsonObject);
                    else if (lang == 4) detail = RequestHandler.sendPost(urlString_4, jsonObject);
                    else if (lang == 5) detail = RequestHandler.sendPost(urlString_5, jsonObject);
                    else if (lang == 6) detail = RequestHandler.sendPost(urlString_6, jsonObject);
                    else detail = null;

                } catch (Exception e) {

                }

                // The reply is handled back on the main thread, which shows the toast and
                // starts the inserts.
                final String reply = detail;
                runOnUiThread(new Runnable() {
                    public void run() {
                // Shows the connection toast and closes the screen without touching the database.
                if (reply.equals("fail")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    try {
                        // Expects three keys, each holding a JSON array encoded as a string. A
                        // reply that is not such an object is treated as a connection failure.
                        JSONObject jsonObject = new JSONObject(reply);
                        // getString throws JSONException when a key is absent, which also lands in
                        // the catch below.
                        gid = jsonObject.getString("gid");
                        gname = jsonObject.getString("gname");
                        gnum = jsonObject.getString("gnum");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                        finish();
                        // Returning here keeps the insert task from starting after the screen has
                        // been finished.
                        return;
                    }

                    // An AsyncTask instance can be executed only once, so a new one is made for
                    // each reply.
                    databaserefresh refresh = new databaserefresh();

                    refresh.execute();
                }
                    }
                });
            }

        };
        // After one second, so that the loading screen is drawn first, the request runs on its own
        // thread, and a slow server doesn't hold up the screen.
        hdl.postDelayed(new Runnable() {
            public void run() {
                new Thread(r).start();
            }
        }, 1000);
    }

    /**
     * Turns the three stored strings into parallel lists and inserts one row per id, pairing each
     * id with the name and number at the same index. For example gid ["1","2"], gname ["A","B"]
     * and gnum ["3","5"] give rows (1, A, 3) and (2, B, 5). A parse error is printed and leaves
     * that list with whatever was read before it. If the id list ends up empty, no rows are
     * inserted.
     */
    private void groupinsert(){

        ArrayList<String> groupidtemp = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(gid);
            for (int i = 0; i < jsonArray.length(); i++) {

                // getString also accepts numeric elements and returns their text form.
                String _id = jsonArray.getString(i);

                groupidtemp.add(_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> groupname = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(gname);
            for (int i = 0; i < jsonArray.length(); i++) {

                String _name = jsonArray.getString(i);

                groupname.add(_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> groupnumber = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(gnum);
            for (int i = 0; i < jsonArray.length(); i++) {

                String _number = jsonArray.getString(i);

                groupnumber.add(_number);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs on the AsyncTask background thread, so the database is opened off the main thread.
        library_helper = new DbHelperLibrary(DBLibrarySyncGroup.this);
        library_sql = library_helper.getWritableDatabase();

        for (int i = 0; i < groupidtemp.size(); i++) {

            ContentValues insertData = new ContentValues();

            insertData.put("group_id", groupidtemp.get(i));
            insertData.put("name", groupname.get(i));
            insertData.put("number", groupnumber.get(i));

            // The table name is quoted because group is an SQL keyword. insert returns -1 rather
            // than throwing when a row is rejected; that result is not read, so the loop goes on
            // with the next row.
            library_sql.insert("'group'", null, insertData);
        }

        // Closed after the loop; each call opens a fresh helper.
        library_sql.close();

    }

    /**
     * Background step between the parsed reply and the next sync screen. execute is called from
     * the main thread, so onPostExecute runs there too.
     */
    private class databaserefresh extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // One-second pauses on both sides of the insert make each run last at least two
                // seconds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            groupinsert();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Moves on to the list sync with no transition animation, then finishes so this screen
            // is not left on the back stack.
            Intent intent = new Intent(DBLibrarySyncGroup.this, DBLibrarySyncList.class);
            startActivity(intent);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty, so the back key does nothing while this screen is open.
     */
    @Override
    public void onBackPressed() {

    }

}
