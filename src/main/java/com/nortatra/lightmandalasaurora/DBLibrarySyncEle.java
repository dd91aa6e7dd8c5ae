/*
 * Downloads the element library for the chosen language and writes it into the element table of
 * the local library database, behind a loading screen. onCreate applies the stored language and
 * shows the screen. One second later a worker thread posts to the endpoint picked by the language
 * code and hands the reply to the main thread, which stores its eight string fields. A
 * databaserefresh task then parses each field as a JSON array, inserts one element row per id on a
 * background thread, shows a toast and moves on to DBLibraryBasicSync. A failed request, or a
 * reply missing any of the eight keys, shows a toast and closes the screen without writing
 * anything.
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

public class DBLibrarySyncEle extends Activity {

    /**
     * Created and opened in elementinsert and closed there after the last row.
     */
    private DbHelperLibrary library_helper;
    private SQLiteDatabase library_sql;

    /**
     * Parsed server reply; the eight fields below hold its values as raw JSON array text.
     */
    private JSONObject response;

    private String app_ver;
    /**
     * Set on the main thread before databaserefresh starts, and read by elementinsert on the
     * task's background thread.
     */
    private String eleid, elelistid, elename, elelistabbr, elelistfreq,
            elelocat, eledes, elerem;

    /**
     * Language code read from the "setting" preferences, 0 when none is stored. It picks both the
     * locale and the server endpoint.
     */
    private int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Policy for threads
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // Language parameter setup
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settings.getInt("language", 0);

        Configuration config = new Configuration();
        // Uses the same code-to-locale mapping as DBLibraryBasicSync, so both loading screens show
        // the same language.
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
        // Applied before setContentView, so the layout and the strings read below come from the
        // chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_loading);
        // Keeps the display on for the download and insert, which takes at least two seconds
        // because of the pauses in databaserefresh.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Set up the loading activity
        TextView appname = (TextView) findViewById(R.id.loadingappname);
        appname.setText(getResources().getString(R.string.dbupdate));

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


        // Connect to server and get all elements and details based on selected language
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // Stays "fail" if the request throws; the main-thread step treats that as no
                // connection.
                String result = "fail";
                try {
                    JSONObject myInfo = new JSONObject();
                    // The body always carries "0"; which endpoint is called is what selects the
                    // language.
                    myInfo.put("lang", "0");

                    // Each code from 0 to 6 posts to a different endpoint, matching the locale
                    // chosen above, e.g. lang 2 goes with the Japanese locale.
                    if (lang == 0) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateeleen.php", myInfo);
                    } else if (lang == 1) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateelecn.php", myInfo);
                    } else if (lang == 2) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateelejp.php", myInfo);
                    } else if (lang == 3) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateeleru.php", myInfo);
                    } else if (lang == 4) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateelehu.php", myInfo);
                    } else if (lang == 5) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateelevi.php", myInfo);
                    } else if (lang == 6) {
                        result = RequestHandler.sendPost("https://www.app-sync.example/appdatasync/dbupdateelecnsim.php", myInfo);
                    } else {
                        result = null;
                    }

                } catch (Exception ignored) {
                }
                // The reply is handled back on the main thread, which shows the toast and
                // starts the inserts.
                final String reply = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                // Toast and finish touch the UI, so this check runs through runOnUiThread and not
                // on the worker thread.
                if (reply.equals("fail")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                    finish();
                } else {


                    try {
                        // A missing or malformed key is treated as a connection failure, and
                        // nothing is written to the database.
                        response = new JSONObject(reply);
                        eleid = response.getString("eleid");
                        elelistid = response.getString("elelistid");
                        elename = response.getString("elename");
                        elelistabbr = response.getString("elelistabbr");
                        elelistfreq = response.getString("elelistfreq");
                        elelocat = response.getString("elelocat");
                        eledes = response.getString("eledes");
                        elerem = response.getString("elerem");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }


                    // Started only after all eight fields are set, so the background thread reads
                    // complete values.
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
    private void elementinsert() {

        // Element table
        List<String> eleid_lib = new ArrayList<>();
        try {
            // Each field must hold a JSON array; getString turns number entries into text. If
            // parsing fails, the error is only printed and the list keeps whatever entries were
            // added so far.
            JSONArray taskArray = new JSONArray(eleid);
            for (int i = 0; i < taskArray.length(); i++) {
                eleid_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> elelistid_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(elelistid);
            for (int i = 0; i < taskArray.length(); i++) {
                elelistid_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> elename_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(elename);
            for (int i = 0; i < taskArray.length(); i++) {
                elename_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> elelistabbr_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(elelistabbr);
            for (int i = 0; i < taskArray.length(); i++) {
                elelistabbr_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> elelistfreq_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(elelistfreq);
            for (int i = 0; i < taskArray.length(); i++) {
                elelistfreq_lib.add(taskArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> elelocat_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(elelocat);
            for (int i = 0; i < taskArray.length(); i++) {
                String temp = taskArray.getString(i);
                // A JSON null comes back from getString as the text "null" and is stored as an
                // empty string, e.g. ["x", null] gives "x" and "". The description and remark
                // lists below get the same treatment.
                if (temp.equals("null")) {
                    elelocat_lib.add("");
                } else {
                    elelocat_lib.add(temp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> eledes_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(eledes);
            for (int i = 0; i < taskArray.length(); i++) {
                String temp = taskArray.getString(i);
                if (temp.equals("null")) {
                    eledes_lib.add("");
                } else {
                    eledes_lib.add(temp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> elerem_lib = new ArrayList<>();
        try {
            JSONArray taskArray = new JSONArray(elerem);
            for (int i = 0; i < taskArray.length(); i++) {
                String temp = taskArray.getString(i);
                if (temp.equals("null")) {
                    elerem_lib.add("");
                } else {
                    elerem_lib.add(temp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // DB management
        library_helper = new DbHelperLibrary(this);
        library_sql = library_helper.getWritableDatabase();
        // Rows are paired by position: row i takes entry i from every list. The length of
        // eleid_lib sets the row count, so every other list needs at least that many entries, and
        // an empty eleid array inserts nothing.
        for (int i = 0; i < eleid_lib.size(); i++) {
            ContentValues a = new ContentValues();
            a.put("element_id", eleid_lib.get(i));
            a.put("list_id", elelistid_lib.get(i));
            a.put("name", elename_lib.get(i));
            a.put("audio", elelistabbr_lib.get(i));
            a.put("video", elelistfreq_lib.get(i));
            a.put("des", eledes_lib.get(i));
            a.put("rem", elerem_lib.get(i));
            a.put("location", elelocat_lib.get(i));
            // insert returns the new row id, or -1 on error; either way the loop moves on to the
            // next row.
            library_sql.insert("element", null, a);
        }
        library_sql.close();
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
         * Runs on a background thread: a one-second pause, the element inserts, then another
         * pause, so the screen stays up about two seconds plus the insert time. An interrupted
         * sleep is printed and the next step still runs.
         */
        @Override
        protected Void doInBackground(String... arg0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            elementinsert();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread once the inserts are done. It then opens DBLibraryBasicSync, so
         * an element update is always followed by the playlist and program update before
         * MainLoading.
         */
        @Override
        protected void onPostExecute(Void result) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.databaseupdated), Toast.LENGTH_SHORT).show();

            // Go on to DBLibraryBasicSync
            Intent intent0 = new Intent(DBLibrarySyncEle.this, DBLibraryBasicSync.class);
            startActivity(intent0);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            finish();

        }
    }
}
