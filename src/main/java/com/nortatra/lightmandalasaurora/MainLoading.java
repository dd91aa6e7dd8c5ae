/*
 * Startup screen that applies the saved language, seeds several local SQLite databases from
 * bundled assets when they are missing, records the app version, and then routes the user after a
 * two-second delay. An unactivated install goes to MainActivation. Otherwise the activation code
 * is posted to the sync server. A failed request shows an offline notice and opens MainLanding. A
 * successful reply is parsed into feature flags and database version numbers, and a background
 * task stores them and compares versions to choose a library sync screen or the landing screen.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainLoading extends Activity{
    /**
     * Session database handle and helper are used only inside checkDatabaseSession, where both are
     * opened and closed at once.
     */
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private SQLiteDatabase dimension_db;
    private DbHelperDimension dimension_helper;
    private SQLiteDatabase library_sql;
    /**
     * lang picks a locale from 0 to 6, and acti equal to 0 means not activated, which sends the
     * user to MainActivation.
     */
    private int lang,acti;
    private  String acticode,lockg,anou;
    private SQLiteDatabase lpanel_db;

    /**
     * Per-feature integers are first loaded from the "serialnum" preferences, then overwritten
     * from the server reply and written back in databaeprocess.
     */
    private int mscanac,mlightac,wstarac,nstarac,mwandac,mgravac,lpanelac;
    /**
     * onlinedbver is the stored library version and onlinedbvern the server's, while basicdbver
     * (stored "defdbver") is compared with the server's defdbver; for example, stored 3 against
     * server 4 triggers a full library sync.
     */
    private int onlinedbver,basicdbver,onlinedbvern,defdbver;
    private String app_ver;


    private int firstcome=0;

    private DbHelperLibrary library_helper;
    private DbHelperDefPlaylist defplaylist_helper;
    private SQLiteDatabase defplaylist_db;
    private SQLiteDatabase soundplay_db;

    /**
     * anout is the server's value and oldanou the stored one; when they differ, the stored value
     * is replaced and the "anounce" setting is reset.
     */
    private String anout;
    private String oldanou;


    private DbHelperLPanel lpanel_helper;

    private DbHelperMWand mwand_helper;
    private SQLiteDatabase mwand_db;

    private DbHelperSoundplay soundplay_helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permissive thread policy lets the blocking network request run inside the Handler
        // callback, which executes on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("serialnum",0);
        acticode=sharedPreferences.getString("activatecode","");
        mscanac=sharedPreferences.getInt("mscanac",0);
        mlightac=sharedPreferences.getInt("mlightac",0);
        wstarac=sharedPreferences.getInt("wstarac",0);
        nstarac=sharedPreferences.getInt("nstarac",0);
        mwandac=sharedPreferences.getInt("mwandac",0);
        mgravac=sharedPreferences.getInt("mgravac",0);

        lpanelac=sharedPreferences.getInt("lpanelac",0);

        lockg=sharedPreferences.getString("lockg","");
        onlinedbver=sharedPreferences.getInt("onlinedbver",0);

        // The stored "defdbver" key is read into basicdbver so it can later be compared with the
        // fresh defdbver from the server.
        basicdbver=sharedPreferences.getInt("defdbver",0);
        oldanou=sharedPreferences.getString("anout","");

        firstcome=sharedPreferences.getInt("firstcome",0);





        SharedPreferences sharedPreferences2=getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        lang=sharedPreferences2.getInt("language",0);
        acti=sharedPreferences2.getInt("activate",0);
        // A lang value outside 0 to 6 matches no case, so no locale is assigned here.
        Configuration config = new Configuration();
        switch (lang){
            case 0:
                config.locale = Locale.ENGLISH;
                break;
            case 1:
                config.locale = new Locale("zh","TW");
                break;
            case 2:
                config.locale =  Locale.JAPANESE;
                break;
            case 3:
                config.locale = new Locale("ru","RU");
                break;
            case 4:
                config.locale = new Locale("hu","HU");
                break;
            case 5:
                config.locale = new Locale("vi","VN");
                break;
            case 6:
                config.locale = Locale.CHINESE;
                break;
        }
        // The configuration is updated before setContentView so the layout's strings resolve in
        // the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_loading);


        // If the package lookup fails, app_ver stays null and is still saved and shown.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            app_ver=version;
        } catch (PackageManager.NameNotFoundException e) {} //catch exception



        // Each check copies its asset only when the database file does not exist, so existing data
        // on later launches is kept; library and defplaylist are copied only when versions change.
        checkdimension();
        checkDatabaseSession();

        checkDatabaseLpanel();

        checkDatabaseMWand();
        checkDBSoundplay();

        // Marks in "serialnum" that the first launch has been done, so later launches skip this
        // write.
        if (firstcome==0){
            SharedPreferences sharedPreferenc = getApplicationContext().getSharedPreferences("serialnum", 0);
            SharedPreferences.Editor spEdito = sharedPreferenc.edit();
            spEdito.putInt("firstcome", 1);
            spEdito.commit();
        }

        SharedPreferences sharedPreference;
        SharedPreferences.Editor spEditor;
        sharedPreference=getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        spEditor=sharedPreference.edit();
        spEditor.putString("version",app_ver);
        spEditor.commit();

        // The version label shows the localized "version" string followed by app_ver.
        TextView vs=(TextView)findViewById(R.id.loadingversion);
        vs.setText(getResources().getString(R.string.version)+" "+app_ver);


        // The 2000 ms delay keeps the splash visible; the Runnable runs on the looper of the
        // thread that created the Handler, which here is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {



                if (acti==0){
                    Intent about=new Intent(MainLoading.this,MainActivation.class);
                    startActivity(about);
                    finish();

                }else {

                    // Any exception while building or sending the request turns into the string
                    // "fail", so a reply that is literally "fail" is treated as offline too.
                    String result;
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("activateCode", acticode);
                        result= RequestHandler.sendPost("https://sync.example/appdatasync/loadchecking.php", obj);

                    } catch (Exception e) {
                        result = "fail";
                    }

                    if (result.equals("fail")){
                        noticesound();
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.offlinemode),Toast.LENGTH_SHORT).show();
                        Intent main=new Intent(MainLoading.this,MainLanding.class);
                        startActivity(main);
                        overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                        finish();

                    }else {


                        // Every value arrives as a JSON string and is parsed to int; a missing key
                        // throws JSONException, which skips the assignments after it, so those
                        // fields keep their earlier values.
                        try {
                            JSONObject jo = new JSONObject(result);
                            mscanac = Integer.parseInt(jo.getString("mscanac"));
                            mlightac = Integer.parseInt(jo.getString("mlightac"));
                            wstarac = Integer.parseInt(jo.getString("wstarac"));
                            nstarac = Integer.parseInt(jo.getString("nstarac"));
                            mwandac = Integer.parseInt(jo.getString("mwandac"));
                            mgravac = Integer.parseInt(jo.getString("mgravac"));

                            lpanelac = Integer.parseInt(jo.getString("lpanelac"));

                            onlinedbvern = Integer.parseInt(jo.getString("onlinedbver"));

                            defdbver = Integer.parseInt(jo.getString("defdbver"));

                            lockg = jo.getString("lockg");
                            anou = jo.getString("anou");

                            anout = jo.getString("anout");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Saving preferences, copying databases and choosing the next screen are
                        // handed to the background task.
                        new databaeprocess().execute();


                    }


                }
            }
        }, 2000);


    }




    /**
     * Plays the bundled bird sound through a Ringtone built from an android.resource URI; it is
     * used on both paths that lead to MainLanding.
     */
    private  void noticesound(){
        String uri = "android.resource://com.nortatra.lightmandalasaurora/" + R.raw.bird;
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(uri));
        r.play();
    }

    /**
     * Resets the "anounce" setting to 0; it is called only when the announcement value from the
     * server differs from the stored one.
     */
    private void editanou(){
        SharedPreferences sharedPreferencen = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor spEditorn = sharedPreferencen.edit();
        spEditorn.putInt("anounce",0);
        spEditorn.commit();

    }





    /**
     * Creates the session database through its helper and then overwrites the file with the
     * bundled "sessioninfo" asset, but only when no file exists yet; IO errors are ignored.
     */
    private void checkDatabaseSession(){
        String destPath = getDatabasePath("sessioninfo").getPath();
        File f = new File(destPath);
        if (!f.exists()) {
            try {
                session_helper = new DbHelperSession(MainLoading.this);
                session_db = session_helper.getWritableDatabase();
                session_db.close();
                session_helper.close();
                // copy database file
                InputStream input = getAssets().open("sessioninfo");
                OutputStream output = new FileOutputStream(destPath);
                // The asset is read into one buffer sized by available() and written out whole to
                // the database path.
                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                output.write(buffer, 0, buffer.length);
                input.close();
                output.close();

            }catch (IOException ignored) {

            }

        }
    }
    /**
     * Uses the same copy-if-missing pattern for the "soundplay" database.
     */
    private void checkDBSoundplay(){
        String destPath = getDatabasePath("soundplay").getPath();
        File f = new File(destPath);
        if (!f.exists()) {
            try {
                soundplay_helper = new DbHelperSoundplay(MainLoading.this);
                soundplay_db = soundplay_helper.getWritableDatabase();
                soundplay_db.close();
                soundplay_helper.close();
                // copy database file
                InputStream input = getAssets().open("soundplay");
                OutputStream output = new FileOutputStream(destPath);
                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                output.write(buffer, 0, buffer.length);
                input.close();
                output.close();

            }catch (IOException ignored) {

            }

        }
    }

    /**
     * Uses the same copy-if-missing pattern for the "mwand" database.
     */
    private void checkDatabaseMWand(){
        String destPath = getDatabasePath("mwand").getPath();
        File f = new File(destPath);
        if (!f.exists()) {
            try {
                mwand_helper = new DbHelperMWand(MainLoading.this);
                mwand_db = mwand_helper.getWritableDatabase();
                mwand_db.close();
                mwand_helper.close();
                // copy database file
                InputStream input = getAssets().open("mwand");
                OutputStream output = new FileOutputStream(destPath);
                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                output.write(buffer, 0, buffer.length);
                input.close();
                output.close();

            }catch (IOException ignored) {

            }

        }
    }

    /**
     * Uses the same copy-if-missing pattern for the "lpanel" database.
     */
    private void checkDatabaseLpanel(){
        String destPath = getDatabasePath("lpanel").getPath();
        File f = new File(destPath);
        if (!f.exists()) {
            try {
                lpanel_helper = new DbHelperLPanel(MainLoading.this);
                lpanel_db = lpanel_helper.getWritableDatabase();
                lpanel_db.close();
                lpanel_helper.close();
                // copy database file
                InputStream input = getAssets().open("lpanel");
                OutputStream output = new FileOutputStream(destPath);
                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                output.write(buffer, 0, buffer.length);
                input.close();
                output.close();

            }catch (IOException ignored) {

            }

        }
    }

    /**
     * Unlike the startup checks, this has no existence test: it always replaces the library
     * database with the bundled asset, and it runs only when the online version number changed.
     */
    private void checkDatabase() {
        String destPath = getDatabasePath("library").getPath();
        try {
            library_helper = new DbHelperLibrary(MainLoading.this);
            library_sql = library_helper.getWritableDatabase();
            library_sql.close();
            library_helper.close();
            // copy database file
            InputStream input = getAssets().open("library");

            OutputStream output = new FileOutputStream(destPath);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            output.write(buffer, 0, buffer.length);
            input.close();
            output.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always replaces the default playlist database with the bundled asset; it runs for both kinds
     * of version change.
     */
    private void checkdefaultlist() {
        String destPath = getDatabasePath("defplaylist").getPath();
        try {
            defplaylist_helper = new DbHelperDefPlaylist(MainLoading.this);
            defplaylist_db = defplaylist_helper.getWritableDatabase();
            defplaylist_db.close();
            defplaylist_helper.close();
            // copy database file
            InputStream input = getAssets().open("defplaylist");

            OutputStream output = new FileOutputStream(destPath);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            output.write(buffer, 0, buffer.length);
            input.close();
            output.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same copy-if-missing pattern for the "dimension" database, and it runs first of the
     * startup checks.
     */
    private void checkdimension(){
        String destPath = getDatabasePath("dimension").getPath();
        File f = new File(destPath);
        if (!f.exists()) {
            try {
                dimension_helper = new DbHelperDimension(MainLoading.this);
                dimension_db = dimension_helper.getWritableDatabase();
                dimension_db.close();
                dimension_helper.close();
                // copy database file
                InputStream input = getAssets().open("dimension");
                OutputStream output = new FileOutputStream(destPath);
                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                output.write(buffer, 0, buffer.length);
                input.close();
                output.close();

            }catch (IOException ignored) {

            }

        }
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent event){
        return super.onKeyDown(key,event);
    }


    /**
     * The empty body ignores the back key, so the user cannot leave this screen while it is
     * loading.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Background task that saves the server values and then moves to the next screen; it reads the
     * activity fields filled by the JSON parse.
     */
    private class databaeprocess extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... arg0) {
            SharedPreferences sharedPreference;
            SharedPreferences.Editor spEditor;

            // Every value is written to "serialnum", including values not updated because parsing
            // stopped early, so preferences match the fields in memory.
            sharedPreference=getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE);
            spEditor=sharedPreference.edit();
            spEditor.putInt("mscanac", mscanac);
            spEditor.putInt("mlightac", mlightac);
            spEditor.putInt("wstarac", wstarac);
            spEditor.putInt("nstarac", nstarac);
            spEditor.putInt("mwandac", mwandac);
            spEditor.putInt("mgravac", mgravac);
            spEditor.putInt("lpanelac", lpanelac);
            spEditor.putString("lockg", lockg);
            // The announcement reset runs only when the new anout differs from the value loaded at
            // startup.
            if (!anout.equals(oldanou)){
                spEditor.putString("anout",anout);
                editanou();
            }
            spEditor.putString("anou", anou);
            // The new versions are committed before the branch below, while the comparison still
            // uses onlinedbver and basicdbver as loaded at startup.
            spEditor.putInt("onlinedbver",onlinedbvern);
            spEditor.putInt("defdbver",defdbver);
            spEditor.commit();



            // The library version is checked first; for example, stored 2 and server 3 copies both
            // the library and playlist databases and opens DBLibrarySyncGroup, even if defdbver
            // also changed.
            if (onlinedbver!=onlinedbvern){


                checkDatabase();
                checkdefaultlist();

                // The 5 second pause runs on the background thread before the sync screen is
                // started.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Intent library=new Intent(MainLoading.this,DBLibrarySyncGroup.class);
                startActivity(library);finish();
            } else if (basicdbver!=defdbver){
                checkdefaultlist();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Intent library=new Intent(MainLoading.this,DBLibraryBasicSync.class);
                startActivity(library);finish();
            } else {
                noticesound();
                Intent library=new Intent(MainLoading.this,MainLanding.class);
                startActivity(library);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                finish();
            }

            return null;
        }

        /**
         * Nothing is left to do here, because doInBackground has already started the next activity
         * and finished this one.
         */
        @Override
        protected void onPostExecute(Void result) {

        }

    }


}
