/*
 * Builds the tool menu screen. It applies the saved language, loads per-tool activation flags from
 * the "serialnum" preferences and device names from "setting", and gives each tool button a click
 * listener only when its flag is set and a name other than "No device" is stored; otherwise it
 * swaps in a different image. Every enabled button and each bottom navigation button finishes this
 * activity before starting its target. A stop bar for sound reads and writes the play state in the
 * trackid 1 row of the "loop" table through getsoundstate and updatestat.
 */
package com.nortatra.lightmandalasaurora;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the storage permission request so a result callback can tell this
     * request apart.
     */
    private static final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 101;
    private ImageButton tool1,tool2,tool3,tool4,tool5,tool7,tool8;

    /**
     * Activation flags from "serialnum"; 1 enables the matching tool, and for mwandac the value 2
     * also enables it with a different label.
     */
    private int mscanac,mlightac,wstarac,nstarac, mwandac,mgravac,lpanelac;
    /**
     * Saved device names; "No device" keeps a tool disabled even when its flag is 1.
     */
    private String mscan,mlight,wstar,nstar,mwand,lpanel,gplate;
    private int lang;

    private Cursor soundplay_cursor;
    private SQLiteDatabase soundplay_db;
    private DbHelperSoundplay soundplay_helper;
    private LinearLayout stopimg;

    /**
     * 1 sends the light tool to LightAlMainFreq and shows its alternate icon, 0 sends it to
     * LightAlMain.
     */
    private int lightalve=0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts the StrictMode thread checks, so the database reads below on the main
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new    StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences setprefe = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = setprefe.getInt("language", 0);
        //-----Set multi-language----//
        Configuration config = new Configuration();
        // Stored index to locale: 0 English, 1 Chinese (Taiwan), 2 Japanese, 3 Russian, 4
        // Hungarian, 5 Vietnamese, 6 Chinese; no other value sets a locale.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if(lang == 1) {
            config.locale = new Locale("zh", "TW");
        }else if(lang == 2) {
            config.locale = Locale.JAPANESE;
        }else if(lang == 3) {
            config.locale = new Locale("ru","RU");
        }else if(lang == 4) {
            config.locale = new Locale("hu","HU");
        }else if(lang == 5) {
            config.locale = new Locale("vi","VN");
        }else if(lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // Runs before setContentView so the layout's strings are loaded in the chosen language.
        getResources().updateConfiguration(config, null);
        //-----end multi-language----//
        SharedPreferences serialprefe = getApplicationContext().getSharedPreferences("serialnum", 0);
        // Missing keys read as 0, so a tool stays disabled until its flag has been saved.
        mscanac = serialprefe.getInt("mscanac", 0);
        mlightac = serialprefe.getInt("mlightac", 0);
        wstarac = serialprefe.getInt("wstarac", 0);
        nstarac = serialprefe.getInt("nstarac", 0);
        mwandac = serialprefe.getInt("mwandac", 0);
        mgravac = serialprefe.getInt("mgravac", 0);
        lpanelac = serialprefe.getInt("lpanelac", 0);

        SharedPreferences namePrefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        mscan = namePrefs.getString("mscan", "No device");//"No device" is the default value.
        mlight = namePrefs.getString("mlight", "No device");
        wstar = namePrefs.getString("wstar", "No device");
        nstar = namePrefs.getString("nstar", "No device");
        mwand = namePrefs.getString("mwand", "No device");
        lpanel = namePrefs.getString("lpanel", "No device");
        gplate = namePrefs.getString("gplate", "No device");

        // Kept under "lightalver" in the same "setting" file that holds the language.
        lightalve = setprefe.getInt("lightalver", 0);

        setContentView(R.layout.activity_main);
        // The permission request is made after the layout is set, so the dialog appears over this
        // screen.
        requestAppPermissions();

        tool1 = (ImageButton)findViewById(R.id.tool1);
        tool2 = (ImageButton)findViewById(R.id.tool2);
        tool3 = (ImageButton)findViewById(R.id.tool3);
        tool4 = (ImageButton)findViewById(R.id.tool4);
        tool5 = (ImageButton)findViewById(R.id.tool5);
        tool7 = (ImageButton)findViewById(R.id.tool7);
        tool8 = (ImageButton)findViewById(R.id.tool8);

        // When this check fails, no listener is attached and the gicomscan image is shown, so
        // tapping the button does nothing.
        if(mscanac==1&&!mscan.equals("No device")){
            tool1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Closing this screen first means Back from the tool does not return here;
                    // every navigation handler below follows the same finish-then-start order.
                    finish();
                    Intent tool1page = new Intent(MainActivity.this,MScanMain.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool1page);
                }
            });
        }else{
            tool1.setImageResource(R.drawable.gicomscan);
        }

        if(mlightac==1&&!mlight.equals("No device")){
            // The icon is chosen once at load time from lightalve, and the click handler uses the
            // same value to pick the target.
            if(lightalve==1){
                tool4.setImageResource(R.drawable.lightalfreq);
            }
            tool4.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // lightalve is read only in onCreate, so a changed preference takes effect
                    // only after this activity is created again.
                    if (lightalve == 0) {
                        finish();
                        Intent tool4page = new Intent(MainActivity.this, LightAlMain.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        startActivity(tool4page);
                    } else {
                        finish();
                        Intent tool4page = new Intent(MainActivity.this, LightAlMainFreq.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        startActivity(tool4page);
                    }
                }
            });
        }else{
            tool4.setImageResource(R.drawable.gicomlight);
        }

        if(wstarac==1&&!wstar.equals("No device")){
            tool2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    Intent tool2page = new Intent(MainActivity.this,RStarMain.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool2page);
                }
            });
        }else{
            tool2.setImageResource(R.drawable.gicorstar);
        }

        if(nstarac==1&&!nstar.equals("No device")){
            tool3.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    Intent tool3page = new Intent(MainActivity.this,VNStarMain.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool3page);
                }
            });
        }else{
            tool3.setImageResource(R.drawable.gicovnstar);
        }

        // mwandac 1 and 2 both open MWandMain and differ only in the label, mwand versus mwandori;
        // the disabled branch also uses mwandori.
        if(mwandac==1&&!mwand.equals("No device")){
            tool7.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    Intent tool7page = new Intent(MainActivity.this,MWandMain.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool7page);
                }
            });
            final TextView tool7text = (TextView)findViewById(R.id.tool7text);
            tool7text.setText(getResources().getString(R.string.mwand));
        }else if(mwandac==2&&!mwand.equals("No device")){
            tool7.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    Intent tool7page = new Intent(MainActivity.this,MWandMain.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool7page);
                }
            });
            final TextView tool7text = (TextView)findViewById(R.id.tool7text);
            tool7text.setText(getResources().getString(R.string.mwandori));
        }else{
            tool7.setImageResource(R.drawable.gicowand);
            final TextView tool7text = (TextView)findViewById(R.id.tool7text);
            tool7text.setText(getResources().getString(R.string.mwandori));
        }

        if(lpanelac==1&&!lpanel.equals("No device")){
            tool5.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    Intent tool5page = new Intent(MainActivity.this,LPanelMain.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool5page);
                }
            });
        }else{
            tool5.setImageResource(R.drawable.gicoledpanel);
        }

        // Gated on mgravac together with the gplate name; for every other tool the flag and the
        // name share a prefix.
        if(mgravac==1&&!gplate.equals("No device")){
            tool8.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                    Intent tool8page = new Intent(MainActivity.this,GPCustomManual.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(tool8page);
                }
            });
        }else{
            tool8.setImageResource(R.drawable.gicogp);
        }

        // Bottom navigation: each button finishes this screen and opens MainLanding,
        // SessionProfile, Session or MainSetting.
        final ImageButton img1 = (ImageButton)findViewById(R.id.imageButton1);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                Intent tonext = new Intent(MainActivity.this,MainLanding.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img2 = (ImageButton)findViewById(R.id.imageButton2);
        img2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                Intent tonext = new Intent(MainActivity.this,SessionProfile.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img4 = (ImageButton)findViewById(R.id.imageButton4);
        img4.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                Intent tonext = new Intent(MainActivity.this,Session.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img5 = (ImageButton)findViewById(R.id.imageButton5);
        img5.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                Intent tonext = new Intent(MainActivity.this,MainSetting.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });

        //========== Sound playing setting ===========//
        stopimg=(LinearLayout)this.findViewById(R.id.soundstop);
        // State 0 means stopped, so the bar is hidden; states 1 and 2 leave it visible.
        if(getsoundstate()==0){
            stopimg.setVisibility(View.GONE);
        }
        final ImageButton imgstop = (ImageButton)findViewById(R.id.imgsoundstop);
        imgstop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // State 2 is background playback by SoundServiceBG, and any other state stops
                // SoundService. Either way the bar is hidden and the stored state is reset to 0,
                // so the next screen sees sound as stopped.
                if(getsoundstate()==2){
                    stopimg.setVisibility(View.GONE);
                    stopService(new Intent(MainActivity.this, SoundServiceBG.class));
                    updatestat(0);
                }else{
                    stopimg.setVisibility(View.GONE);
                    stopService(new Intent(MainActivity.this, SoundService.class));
                    updatestat(0);
                }
            }
        });
        //============= End Sound playing setting =============//

    }//onCreate



    /**
     * Back goes to MainLanding instead of the previous screen; the event is still passed to the
     * superclass afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            Intent tonext = new Intent(MainActivity.this,MainLanding.class);
            overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
            startActivity(tonext);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the state into the trackid 1 row of "loop" and always resets loopstat to "0"; both
     * values are stored as strings. A new helper and database are opened and closed on each call,
     * so nothing stays open between calls.
     */
    private void updatestat(int stat){//0=stop,1=playing,2=playingBG
        soundplay_helper = new DbHelperSoundplay(MainActivity.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put( "playstat", String.valueOf(stat) );
        cv.put( "loopstat", "0" );
        String where = "trackid = ?";
        String value[] = { "1" };
        soundplay_db.update( "loop", cv, where, value );
        soundplay_db.close();
    }


    /**
     * Reads column index 1 of the trackid 1 row and parses it as the play state; if several rows
     * match, the last one wins. A SQLite error shows a toast, and the cursor and database are
     * closed in finally.
     */
    private int getsoundstate(){
        String playing = null;
        soundplay_helper = new DbHelperSoundplay(MainActivity.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        try {
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
            soundplay_cursor.moveToFirst();
            if (soundplay_cursor != null && soundplay_cursor.moveToFirst()) {
                do {
                    playing = soundplay_cursor.getString(1);
                } while (soundplay_cursor.moveToNext());
            }
        } catch (SQLiteException error) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            soundplay_cursor.close();
            soundplay_db.close();
        }

        return Integer.parseInt(playing);
    }


    //=======Permissions App===========//

    private void requestAppPermissions() {
        // Below Lollipop nothing is requested; the method also returns early when both storage
        // permissions are already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (hasReadPermissions() && hasWritePermissions()) {
            return;
        }
        // Read and write are requested together, so the dialog asks for both even if only one is
        // missing.
        ActivityCompat.requestPermissions(this,
                new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_WRITE_STORAGE_REQUEST_CODE);
    }

    /**
     * True only when the base context reports PERMISSION_GRANTED.
     */
    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

}
