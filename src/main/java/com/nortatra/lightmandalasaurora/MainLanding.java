/*
 * Serves as the landing screen. On creation it reads saved settings, applies the chosen language,
 * copies a bundled database once, and sends the user to session creation or selection when no
 * session is active. When a session is set, it shows the session holder's name, may show a stored
 * announcement once in a popup, and wires icon buttons, most of which finish this screen and open
 * another. Settings live in the "setting", "session" and "serialnum" shared preferences, and the
 * popup uses the screen size measured in onCreate. The back key opens a confirm dialog that can
 * end the process, and onStart asks the system to turn Bluetooth on when it is off.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MainLanding extends Activity {

    /**
     * Created in onCreate and read in onStart, so onStart relies on the lifecycle running onCreate
     * first.
     */
    private BluetoothSPP bt;
    private String userclass;
    /**
     * Screen size in pixels from the default display, measured in onCreate. initiatePopupWindow
     * makes the popup 50 pixels smaller in each direction.
     */
    private int swidth;
    private int sheight;
    /**
     * Holds the most recently created popup. The close listener dismisses whatever this field
     * points to when it is clicked.
     */
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private AlertDialog alert;

    /**
     * 0 means no session has been chosen, and onCreate then sends the user to the session list.
     */
    private int session_id;
    /**
     * 0 until the first launch has been recorded in the "session" preferences.
     */
    private int firststart;

    /**
     * These handles are reassigned by each helper that opens them, and that helper closes them
     * before it returns.
     */
    private Cursor session_cursor;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;

    private DbHelperMWand mwand_helper;
    private SQLiteDatabase mwand_db;

    /**
     * Index into the language branches of onCreate, 0 to 6, read from the "language" setting.
     */
    private int lang;
    /**
     * 0 until the announcement popup has been shown once automatically.
     */
    private int anounce;
    /**
     * Starts as the stored announcement text. If that text parses as a JSON array, it becomes the
     * array's last element.
     */
    private String textfromweb;
    private ImageButton imgButton6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the main thread do work such as the database copy and queries below without
        // StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences pref_setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); /// mode = app ,private
        lang = pref_setting.getInt("language", 0);
        anounce = pref_setting.getInt("anounce", 0);
        userclass = pref_setting.getString("userclass", null);

        /// copy the mwand database from assets once ////
        int wanddb = pref_setting.getInt("wanddb", 0);
        // The flag is set after checkDatabaseMWandRE returns, whether or not the copy succeeded,
        // because that method swallows its IOException. Later launches never copy again.
        if (wanddb == 0) {
            checkDatabaseMWandRE();
            SharedPreferences.Editor editor_2 = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit();
            editor_2.putInt("wanddb", 1);
            editor_2.commit();
        }

        Configuration config = new Configuration();
        // Any value outside 0 to 6 leaves the new Configuration without an explicitly chosen
        // locale.
        if(lang==0){
            config.locale = Locale.ENGLISH;
        } else if(lang==1){
            config.locale = new Locale("zh", "TW");
        } else if(lang==2){
            config.locale = Locale.JAPANESE;
        } else if(lang==3){
            config.locale = new Locale("ru", "RU");
        } else if(lang==4){
            config.locale = new Locale("hu", "HU");
        } else if(lang==5){
            config.locale = new Locale("vi", "VN");
        } else if(lang==6){
            config.locale = Locale.CHINESE;
        }

        // Applies the locale to this activity's resources before setContentView, so the layout and
        // later getString calls use the chosen language.
        getResources().updateConfiguration(config, null);

        SharedPreferences serialprefs = getApplicationContext().getSharedPreferences("serialnum", 0);
        textfromweb = serialprefs.getString("anou", "");

        // For a stored array such as ["a","b"], the loop ends with textfromweb set to "b". If the
        // text is not a JSON array, the exception is printed and the raw text is kept.
        try {
            JSONArray jArray = new JSONArray(textfromweb);
            for (int jArrayNdx = 0; jArrayNdx < jArray.length(); jArrayNdx ++) {
                textfromweb = jArray.getString(jArrayNdx);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_landing);
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        bt = new BluetoothSPP(this);

        // finish only takes effect after onCreate returns, so the rest of the setup below still
        // runs when Bluetooth is unavailable.
        if(!bt.isBluetoothAvailable()) { //// check bluetooth
            Toast.makeText(getApplicationContext()
                    , getResources().getString(R.string.bluetoothnotavai)
                    , Toast.LENGTH_SHORT).show();
            finish();
        }

        SharedPreferences pref_session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE); /// mode = app ,private
        session_id = pref_session.getInt("session_id", 0);
        firststart = pref_session.getInt("firststart", 0);

        // On the very first launch, the flag is committed before the user is sent to session
        // creation, so every later launch takes the else branch.
        if(firststart==0) {/// check firstart
            SharedPreferences.Editor editor_2 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE).edit();
            editor_2.putInt("firststart", 1);
            editor_2.commit();

            finish();
            Intent intent_session = new Intent(MainLanding.this, Sessioncreate.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent_session);

        } else {
            TextView te_sessionname = (TextView) findViewById(R.id.sessionname);

            if (session_id == 0) { //// check session
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectsession),
                        Toast.LENGTH_SHORT).show();
                finish();
                Intent intent_session = new Intent(MainLanding.this, Session.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent_session);
            } else {
                // Shows "firstname lastname" of the session holder, or empty text when getsession
                // returns null.
                te_sessionname.setText(getsession(session_id));

                // The 500 ms delay lets the activity window come up before the popup is attached
                // to it. The flag is committed before the popup is shown, so the automatic popup
                // appears only once even if showing it fails.
                if(anounce == 0){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor editor_2 = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit();
                            editor_2.putInt("anounce", 1); //// announcement has been shown
                            editor_2.commit();
                            initiatePopupWindow(textfromweb);
                        }
                    }, 500);
                }
            }

        }

        // Runs on every launch, including launches where onCreate has already called finish to
        // route elsewhere.
        deletelistblank(); /// remove blank elements from the session element list ///
        ImageButton mh_tools = (ImageButton) findViewById(R.id.imageButton2);
        mh_tools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each navigation button finishes this activity before starting the next one, so
                // this screen is removed rather than left behind the new one.
                finish();
                Intent intent_tools = new Intent(MainLanding.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent_tools);
            }
        });

        ImageButton mh_history = (ImageButton) findViewById(R.id.imageButton3);
        mh_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent_history = new Intent(MainLanding.this, MainHistory.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent_history);
            }
        });

        ImageButton mh_session = (ImageButton) findViewById(R.id.imageButton4);
        mh_session.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent_session = new Intent(MainLanding.this, Session.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent_session);
            }
        });

        ImageButton mh_ImageButton5 = (ImageButton) findViewById(R.id.imageButton5);
        mh_ImageButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent_setting = new Intent(MainLanding.this, MainSetting.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent_setting);
            }
        });

        // Only a stored userclass of "1" gets the library button wired. Any other value, including
        // no saved value, hides its container instead.
        if("1".equals(userclass)) {
            ImageButton mh_basicsetlib = (ImageButton) findViewById(R.id.imageButton7);
            mh_basicsetlib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    Intent intent_library = new Intent(MainLanding.this, BasicLibraryManagement.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent_library);
                }
            });
        } else {
            LinearLayout mangbtn  = (LinearLayout) findViewById(R.id.mangbtn);
            mangbtn.setVisibility(View.GONE);
        }

        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
        imgButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens the announcement on demand without touching the anounce flag.
                initiatePopupWindow(textfromweb);
            }
        });

        ////////////////////// for confirm dialog to quit app ///////////////////////
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmquit));
        builder.setPositiveButton(getResources().getString(R.string.confirm)
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Killing the app's own process ends the app together with this activity.
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                        overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel)
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Built once and kept in alert so onKeyDown can show the same dialog on every back press.
        alert = builder.create();
        ///////////////////////////////////////////////////////////////////////////
    }

    public void onStart() {
        super.onStart();
        // Asks the system to show its enable-Bluetooth prompt each time the activity starts while
        // Bluetooth is off. 385 is the request code returned with the result.
        if (!bt.isBluetoothEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 385);
        }
    }


    /**
     * Looks up session rows by id and joins column 2 and column 1 (first and last name) with a
     * space. When several rows match, the last one wins. Returns null when no row matches or the
     * query throws SQLiteException.
     */
    private String getsession(int id){
        String membe_info = null;
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        String query = "SELECT * FROM session_info WHERE session_id="+id;
        try {
            session_cursor = session_db.rawQuery(query, null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        String lastname = session_cursor.getString(1);
                        String firstname = session_cursor.getString(2);
                        membe_info = firstname + " " + lastname;
                    } while (session_cursor.moveToNext());
                }
            }

        } catch (SQLiteException ex) {
        } finally {
            // Cursor and database are closed on every path, so each call opens a fresh helper and
            // database.
            session_cursor.close();
            session_db.close();
        }
        return membe_info;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The quit dialog is shown, and the key goes no further, so the dialog decides.
        if(keyCode == KeyEvent.KEYCODE_BACK)  {
            alert.show(); /// dialog ///
            return true;
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by every popup this activity creates, because initiatePopupWindow attaches this one
     * listener to each close button.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Inflates the popup layout, shows it centred and focusable, then fills in the text and wires
     * the close button. On a 1080 by 1920 pixel screen the popup is 1030 by 1870. Any exception is
     * printed and the rest of the popup setup is skipped.
     */
    private void initiatePopupWindow(String textfromweb) {
        try {

            LayoutInflater inflater = (LayoutInflater) MainLanding.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup2, (ViewGroup) findViewById(R.id.popup_element2));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView showtext  = (TextView) layout.findViewById(R.id.textshow);
            showtext.setText(textfromweb);

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deletelistblank(){ /// removes a fixed set of element ids from session_element //////
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        // Deleting an id with no rows removes nothing, so repeating this on each launch has no
        // further effect. If one delete throws, the later ones are skipped and a toast is shown;
        // the database is closed in either case.
        try{
            session_db.delete("session_element", "element_id='2122'", null);
            session_db.delete("session_element", "element_id='2195'", null);
            session_db.delete("session_element", "element_id='2196'", null);
            session_db.delete("session_element", "element_id='2202'", null);
            session_db.delete("session_element", "element_id='2254'", null);
            session_db.delete("session_element", "element_id='2340'", null);
            session_db.delete("session_element", "element_id='2353'", null);
            session_db.delete("session_element", "element_id='2371'", null);
            session_db.delete("session_element", "element_id='2457'", null);
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        session_db.close();
    }


    private void checkDatabaseMWandRE(){ //// copy the mwand database from assets
        String distPath = this.getDatabasePath("mwand").getPath();
        new File(distPath);
        // Opening and closing the helper first makes the database file and its folder exist, so
        // the FileOutputStream below can open that path and overwrite the file with the asset
        // bytes.
        try {
            mwand_helper = new DbHelperMWand(this);
            mwand_db = mwand_helper.getWritableDatabase();
            mwand_db.close();
            mwand_helper.close();
            InputStream myInput =    this.getAssets().open("mwand");
            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(distPath);
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[myInput.available()];
            // The whole asset is read into one buffer sized from available(). An IOException at
            // any step leaves the copy unfinished and is caught without any message.
            myInput.read(buffer);
            myOutput.write(buffer,0,buffer.length);
            //Close the streams
            myInput.close();
            myOutput.close();
        }  catch (IOException ioe){
        }
    }

}
