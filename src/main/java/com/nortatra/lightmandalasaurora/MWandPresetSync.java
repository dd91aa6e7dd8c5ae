/*
 * Builds a list of presets in two temporary tables of the wand database (pretemp for names,
 * pretemp_element for their elements) and can upload that list to a Bluetooth serial device.
 * onCreate empties both tables, then either downloads the device's current presets or leaves the
 * list empty when no device is configured. The user can add presets copied from a session or from
 * the custom preset table, inspect one in a popup, or delete it. The in-memory listlist mirrors
 * pretemp rows by preid, and lastpreid ties each incoming or copied element to the preset row most
 * recently inserted. Uploading turns every listed preset into serial lines and sends them through
 * an AsyncTask before the activity closes.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MWandPresetSync extends Activity {
    /**
     * Rebuilt by listcreate each time the list changes; it shows one row per listlist entry.
     */
    private ListView list_viewcate = null;
    /**
     * Language index from the "setting" preferences, mapped to a locale in onCreate.
     */
    private int lang;
    /**
     * Saved device name or address passed to autoConnect; "No device" means no Bluetooth object is
     * created.
     */
    private String mwand;
    /**
     * Session whose type 6 entries are offered by addpreset.
     */
    private int session_id;
    //Database
    private SQLiteDatabase session_db;
    /**
     * Each database method creates a fresh helper and reassigns these fields, so they only hold
     * whichever handle was opened last.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor session_cursor,cursor_library;
    private SQLiteDatabase mwand_db;
    private DbHelperMWand mwand_helper;
    private Cursor mwand_cursor;
    //ArrayList
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced by a new map for every added preset, because the old map stays referenced from
     * listlist.
     */
    private HashMap<String, String> listmap = new HashMap<String, String>();
    /**
     * Names and ids of the presets offered in the most recent picker; index i in one matches index
     * i in the other.
     */
    private ArrayList<String> presetoptarr = new ArrayList<String>();
    private ArrayList<String> presetoptid = new ArrayList<String>();
    /**
     * Parser mode for incoming serial lines: 0 reads preset names, 1 reads element lines after a
     * "*" marker.
     */
    private int lvlsync = 0;
    /**
     * pretemp id of the preset that incoming or copied elements are attached to.
     */
    private int lastpreid = 0;
    /**
     * Index-aligned element fields filled by elementtoadd or elementtoaddcus and read back in the
     * same click handler.
     */
    private ArrayList<String> tempelement = new ArrayList<String>();
    private ArrayList<String> tempfreq = new ArrayList<String>();
    private ArrayList<String> tempfunc = new ArrayList<String>();
    private ArrayList<String> tempsec = new ArrayList<String>();
    private ArrayList<String> tempcolor = new ArrayList<String>();
    private ArrayList<String> tempname = new ArrayList<String>();
    /**
     * Name shown as the popup title, taken from the last matching pretemp row.
     */
    private String presetnameinfo;
    /**
     * One map per element of the preset shown in the popup, keyed elefreq, elefunc, elesec,
     * elecolor and elename.
     */
    private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
    //The option arr
    private CharSequence[] opt;
    /**
     * Item labels for the add menu: index 0 copies a session preset, index 1 a custom preset.
     */
    private CharSequence[] optp2;
    private CharSequence[] optpreset;
    //btnimage
    private ImageButton imgButton1;
    //heading
    private TextView heading;
    //dialog
    private Dialog deledia,dialog;
    //BTString
    private ArrayList<String> tosendstr = new ArrayList<String>();
    //Width Height
    private int swidth;
    /**
     * Screen size in pixels, used to size the info popup 50 pixels smaller in each direction.
     */
    private int sheight;
    //Popup Window
    private PopupWindow pwindo;
    private Button btnClosePopup, downloadbtnpop;

    //BT stuff
    private BluetoothSPP bt;
    //get back
    private int getback = 0;

    /**
     * Restores language, device and session settings, empties the temporary tables, and either
     * starts the download from the device or shows a notice. The loading dialog stays up until the
     * device sends "S", the connection fails, or no device is set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll turns off StrictMode checks for this thread, so disk and network access on the
        // main thread is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences preference = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        this.lang = preference.getInt("language", 0);
        this.mwand = preference.getString("mwand", "No device");
        this.session_id = session.getInt("session_id", 0);
        //lang activity
        Configuration config = new Configuration();
        // Indexes 0 to 6 each pick a locale; any other value leaves the locale of the new
        // Configuration unset.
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
        // Applied before setContentView so the layout and all later getString calls use the chosen
        // language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mwandfrequencysync);
        //Get Screen Height Width
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        heading = (TextView) findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.presets));
        //clear the temporary tables first
        cleartemp();
        opt = new CharSequence[]{getResources().getString(R.string.infoh), getResources().getString(R.string.delete)};
        //for option 2
        optp2 = new CharSequence[]{getResources().getString(R.string.presets), getResources().getString(R.string.custompreset)};
        //startpop up
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // The string compared here is the default used when no device was saved.
        if(mwand.equals("No device")){
            // With no device configured, no Bluetooth service is started and only locally added
            // presets can be listed.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }else{
            // The service is started and autoConnect is given the saved device; the listener below
            // reacts to its result.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mwand);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Keeps the screen on while the connection stays open and data may be
                    // transferred.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    final Handler handler = new Handler();
                    // After a 2000 ms wait the request "P" is sent and the reply listener is
                    // registered; replies arrive one line per message.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bt.send("P");
                            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                                public void onDataReceived(byte[] data, String message) {
                                    // A bare "*" switches to element lines for the preset just
                                    // named; element lines also end in "*" but are never equal to
                                    // it.
                                    if (message.equals("*")) {
                                        lvlsync = 1;
                                    } else if (message.equals("E")) {
                                        lvlsync = 0;
                                        lastpreid++;
                                    } else if (message.equals("S")) {
                                        listcreate();
                                        dialog.dismiss();
                                    } else {
                                        if (lvlsync == 0) {
                                            // A name line becomes a new pretemp row, and its
                                            // generated id is read back into lastpreid and stored
                                            // with the name in listlist.
                                            presetadd(message);
                                            lastpreid = getlastid();
                                            listmap = new HashMap<String, String>();
                                            listmap.put("preid", String.valueOf(lastpreid));
                                            listmap.put("prename", message);
                                            listlist.add(listmap);
                                        } else {
                                            // Element lines have the layout
                                            // func$freq%seconds;color?name*. For
                                            // "13$7.83%60;#FF0000?Name*" the pieces are "13",
                                            // "7.83", "60", "#FF0000" and "Name". A line missing
                                            // any of these marks makes indexOf return -1 and
                                            // substring throw.
                                            int funcpos = message.indexOf("$");//Function
                                            String func = message.substring(0, funcpos);
                                            int freqpos = message.indexOf("%");
                                            String freq = message.substring(funcpos + 1, freqpos);
                                            int secondpos = message.indexOf(";");
                                            String second = message.substring(freqpos + 1, secondpos);
                                            int colorpos = message.indexOf("?");
                                            String color = message.substring(secondpos + 1, colorpos);
                                            int temppos = message.indexOf("*");
                                            String tempstr = message.substring(colorpos + 1, temppos);
                                            //convert light type
                                            String elefunc = encodelightin(func);
                                            elementadd(String.valueOf(lastpreid), elefunc, freq, second, color, tempstr);
                                        }
                                    }
                                }
                            });
                        }
                    }, 2000);
                }
                public void onDeviceDisconnected() {
                }
                // A failed connection closes the dialog, stops Bluetooth and leaves the screen;
                // getback is set first so onPause does not call finish a second time.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
                    getback = 1;
                    finish();
                }
            });
        }
        imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
        // Upload button. Without a Bluetooth object it only shows a notice; otherwise the loading
        // dialog is shown and, 500 ms later, the send strings are built and handed to the
        // AsyncTask.
        imgButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bt == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.show();
                final Handler handler20 = new Handler();
                handler20.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stringassemble();
                        new btsendfunc().execute();
                    }
                }, 500);
            }
        });
        ImageButton imgButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imgButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting getback marks this as a deliberate exit, which onPause checks.
                getback = 1;
                finish();
            }
        });
        Button selpre = (Button) findViewById(R.id.select);
        selpre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupselect();
            }
        });
    }
    //assemble the string
    private void stringassemble() {
        tosendstr.clear();
        for (int i = 0; i < listlist.size(); i++) {

            if (i < 50) {
                String temppren = listlist.get(i).get("prename").toString();
                if (temppren.length() > 10) {
                    temppren = temppren.substring(0, 10);
                }
                tosendstr.add("U" + temppren);
                addstringarr(listlist.get(i).get("preid").toString());
            }
        }
    }
    /**
     * Appends one "E" line per pretemp_element row of the given preset, reading freq, func,
     * seconds, color and name from columns 1, 2, 4, 5 and 6. Each line repeats the layout parsed
     * on download, with local function codes converted back, so func "1", freq "7.83", sec "60",
     * color "#FF0000" and name "Name" give "E13$7.83%60;#FF0000?Name*".
     */
    private void addstringarr(String preid){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM pretemp_element where pretemp_id='" + preid + "'", null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        String freq = mwand_cursor.getString(1);
                        String func = mwand_cursor.getString(2);
                        String second = mwand_cursor.getString(4);
                        String color = mwand_cursor.getString(5);
                        String tempstr = mwand_cursor.getString(6);
                        // Element names are cut to 10 characters, the same limit used for preset
                        // names.
                        if (tempstr.length() > 10){
                            tempstr = tempstr.substring(0,10);
                        }
                        String funcupdate = encodelightout(func);
                        tosendstr.add("E" + funcupdate + "$" + freq + "%" + second + ";" + color + "?" + tempstr + "*");
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
    }
    /**
     * Offers the two sources for a new preset and routes the choice to addpreset or addcuspreset.
     */
    private void popupselect(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.wandsync));
        builder.setItems(optp2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    addpreset();
                }
                else{
                    addcuspreset();
                }
            }


        });
        builder.show();
    }
    /**
     * Maps local function codes "1" to "15" to device codes; it is the exact inverse of
     * encodelightin, so a code survives a download and upload unchanged. Any other input returns
     * null.
     */
    private String encodelightout(String funcin) {
        String output = null;
        if (funcin.equals("1")) {
            output = "13";
        } else if (funcin.equals("2")) {
            output = "0";
        } else if (funcin.equals("3")) {
            output = "1";
        } else if (funcin.equals("4")) {
            output = "2";
        } else if (funcin.equals("5")) {
            output = "3";
        } else if (funcin.equals("6")) {
            output = "4";
        } else if (funcin.equals("7")) {
            output = "5";
        } else if (funcin.equals("8")) {
            output = "6";
        } else if (funcin.equals("9")) {
            output = "14";
        } else if (funcin.equals("10")) {
            output = "7";
        } else if (funcin.equals("11")) {
            output = "8";
        } else if (funcin.equals("12")) {
            output = "9";
        } else if (funcin.equals("13")) {
            output = "10";
        } else if (funcin.equals("14")) {
            output = "11";
        } else if (funcin.equals("15")) {
            output = "12";
        }
        return output;
    }
    /**
     * Maps device function codes to local codes "1" to "15": device "13" becomes "1", "14" becomes
     * "9", and "0" to "12" otherwise shift into the remaining local codes. Any other input returns
     * null.
     */
    private String encodelightin(String funcin){
        String output = null;
        if(funcin.equals("13")){
            output = "1";
        }
        else if(funcin.equals("0")){
            output = "2";
        }
        else if(funcin.equals("1")){
            output = "3";
        }
        else if(funcin.equals("2")){
            output = "4";
        }
        else if(funcin.equals("3")){
            output = "5";
        }
        else if(funcin.equals("4")){
            output = "6";
        }
        else if(funcin.equals("5")){
            output = "7";
        }
        else if(funcin.equals("6")){
            output = "8";
        }
        else if(funcin.equals("14")){
            output = "9";
        }
        else if(funcin.equals("7")){
            output = "10";
        }
        else if(funcin.equals("8")){
            output = "11";
        }
        else if(funcin.equals("9")){
            output = "12";
        }
        else if(funcin.equals("10")){
            output = "13";
        }
        else if(funcin.equals("11")){
            output = "14";
        }
        else if(funcin.equals("12")){
            output = "15";
        }
        return output;
    }
    /**
     * Lists the type 6 entries of the current session (column 0 id, column 2 name) in a picker.
     * Choosing one inserts a new pretemp row with that name, copies the entry's elements into
     * pretemp_element under the new id, appends the row to listlist and redraws the list. With no
     * entries only a notice is shown.
     */
    private void addpreset(){
        presetoptid.clear();
        presetoptarr.clear();
        optpreset = new CharSequence[0];
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='6'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        presetoptid.add(session_cursor.getString(0));
                        presetoptarr.add(session_cursor.getString(2));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        // Built after the cursor is closed so the picker labels and presetoptid share the same
        // order.
        optpreset = presetoptarr.toArray(new CharSequence[presetoptarr.size()]);
        if(presetoptid.size()!=0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.wandsync));
            builder.setItems(optpreset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    presetadd(presetoptarr.get(which));
                    lastpreid = getlastid();
                    listmap = new HashMap<String, String>();
                    listmap.put("preid", String.valueOf(lastpreid));
                    listmap.put("prename", presetoptarr.get(which));
                    listlist.add(listmap);
                    //add to the element
                    elementtoadd(presetoptid.get(which));
                    // Loops over tempelement because elementtoadd fills all six temp lists to the
                    // same length.
                    for (int i = 0; i < tempelement.size(); i++) {
                        elementadd(String.valueOf(lastpreid), tempfunc.get(i).toString(), tempfreq.get(i).toString(), tempsec.get(i).toString(), tempcolor.get(i).toString(), tempname.get(i).toString());
                    }
                    listcreate();
                }
            });
            builder.show();
        }
        else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nopreset), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Loads the elements of a session preset. Column 0 is the library element id used to fetch
     * freq and name from the library, func and color come from columns 6 and 10, and the seconds
     * are the element's minutes (column 4) and seconds (column 5) together. All
     * temp lists are cleared first and stay index-aligned.
     */
    private void elementtoadd(String savelistid){
        // Every temp list is cleared so stale entries from an earlier pick cannot shift the
        // indexes.
        tempelement.clear();
        tempfreq.clear();
        tempfunc.clear();
        tempsec.clear();
        tempname.clear();
        tempcolor.clear();
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='" + savelistid + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        tempelement.add(session_cursor.getString(0));
                        String freq = getfreq(session_cursor.getString(0));
                        String name = getname(session_cursor.getString(0));
                        tempfreq.add(freq);
                        tempname.add(name);
                        tempfunc.add(session_cursor.getString(6));
                        // Minutes and seconds are combined into one seconds value, for example 2
                        // and 30 giving "150", since elementadd stores the minutes as "0".
                        tempsec.add(String.valueOf(session_cursor.getInt(4) * 60 + session_cursor.getInt(5)));
                        tempcolor.add(session_cursor.getString(10));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
    }
    /**
     * Same flow as addpreset, but the choices come from the preset table (column 0 id, column 1
     * name) and the elements from preset_element.
     */
    private void addcuspreset(){
        presetoptid.clear();
        presetoptarr.clear();
        optpreset = new CharSequence[0];
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM preset",null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        presetoptid.add(mwand_cursor.getString(0));
                        presetoptarr.add(mwand_cursor.getString(1));
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch(SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
        optpreset = presetoptarr.toArray(new CharSequence[presetoptarr.size()]);
        if(presetoptid.size()!=0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.wandsync));
            builder.setItems(optpreset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    presetadd(presetoptarr.get(which));
                    lastpreid = getlastid();
                    listmap = new HashMap<String, String>();
                    listmap.put("preid", String.valueOf(lastpreid));
                    listmap.put("prename", presetoptarr.get(which));
                    listlist.add(listmap);
                    //add to the element
                    elementtoaddcus(presetoptid.get(which));
                    // Bounded by tempfunc because elementtoaddcus does not refill tempelement.
                    for (int i = 0; i < tempfunc.size(); i++) {
                        elementadd(String.valueOf(lastpreid), tempfunc.get(i).toString(), tempfreq.get(i).toString(), tempsec.get(i).toString(), tempcolor.get(i).toString(), tempname.get(i).toString());
                    }
                    listcreate();
                }
            });
            builder.show();
        }
        else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nopreset), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reads the elements of one custom preset into the temp lists, taking freq, func, seconds,
     * color and name from columns 1 to 5; the seconds are copied as stored.
     */
    private void elementtoaddcus(String preid){
        tempfreq.clear();
        tempfunc.clear();
        tempsec.clear();
        tempcolor.clear();
        tempname.clear();
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM preset_element where pre_id='"+preid+"'",null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        tempfreq.add(mwand_cursor.getString(1));
                        tempfunc.add(mwand_cursor.getString(2));
                        tempsec.add(mwand_cursor.getString(3));
                        tempcolor.add(mwand_cursor.getString(4));
                        tempname.add(mwand_cursor.getString(5));
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
    }
    /**
     * Looks up a library element by id and returns column 8; if several rows match, the last one
     * wins, and with no match it returns null.
     */
    private String getfreq(String id){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String temp = null;
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'",null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        temp = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch(SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return temp;
    }
    /**
     * Same lookup as getfreq but returns column 2, used as the element's display name.
     */
    private String getname(String id){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String temp = null;
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'",null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        temp = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch(SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return temp;
    }
    /**
     * Deletes every row of both temporary tables.
     */
    private void cleartemp(){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        mwand_db.delete("pretemp",null,null);
        mwand_db.delete("pretemp_element",null,null);
    }
    /**
     * Inserts a preset name; the id is generated by the table and read back afterwards with
     * getlastid.
     */
    private void presetadd(String presetname){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        ContentValues list_value = new ContentValues();
        list_value.put("pretemp_name",presetname);
        mwand_db.insert("pretemp", null, list_value);
        mwand_db.close();
    }
    /**
     * Stores one element under the given preset id; minutes are always written as "0", so the
     * whole duration is in sec.
     */
    private void elementadd(String id, String func, String freq, String sec,String colortemp, String name){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        ContentValues list_value = new ContentValues();
        list_value.put("pretemp_id", id);
        list_value.put("pretemp_freq", freq);
        list_value.put("pretemp_func", func);
        list_value.put("pretemp_min", "0");
        list_value.put("pretemp_sec", sec);
        list_value.put("pretemp_color", colortemp);
        list_value.put("pretemp_temp1", name.toString());
        mwand_db.insert("pretemp_element", null, list_value);
        mwand_db.close();
    }
    /**
     * Creates a new adapter over listlist and hooks the row click to the preset menu. Only the
     * name is shown; the preid view is hidden and serves only as the key kept in each row map.
     */
    private void listcreate(){
        list_viewcate = (ListView) findViewById(R.id.listview);
        SimpleAdapter adapter = new SimpleAdapter(this, listlist, R.layout.row_listincludenumber, new String[]{"prename","preid"}, new int[]{R.id.list,R.id.num}) {//set list element to map arr
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // no row view => can't reuse, needs to be inflated
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                }
                TextView name = (TextView) convertView.findViewById(R.id.list);
                name.setText(listlist.get(position).get("prename"));//set the given name
                TextView numid = (TextView)convertView.findViewById(R.id.num);
                numid.setVisibility(View.GONE);
                return convertView;
            }            };
        list_viewcate.setAdapter(adapter);//set adapter
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                // The row's preid is looked up in pretemp and the row's own id is passed on, or
                // null when no row matches.
                String preid = listlist.get(position).get("preid").toString();
                String tempid = getpreid(preid);
                itemclick(tempid);
            }
        });
        list_viewcate.invalidateViews();
    }
    /**
     * Returns column 0 of the last pretemp row whose id matches, or null if none does.
     */
    private String getpreid(String preid){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        String caseid = null;
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM pretemp Where pretemp_id like '"+preid+"'",null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        caseid = mwand_cursor.getString(0);
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
        return caseid;
    }
    /**
     * Returns the id of the final pretemp row returned by the query, or 0 when the table is empty;
     * called right after presetadd to learn the new row's id.
     */
    private int getlastid(){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        int lastid = 0;
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM pretemp",null);
            mwand_cursor.moveToFirst();
            if(mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        lastid = Integer.parseInt(mwand_cursor.getString(0));
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
        return lastid;
    }
    /**
     * Shows the menu for one listed preset; the id is final so the dialog callback can use it.
     */
    private void itemclick(final String itemindex){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.wandsync));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    initiatePopupWindow(itemindex);
                }
                else{
                    confirmdel(itemindex);
                }

            }
        });
        builder.show();
    }
    /**
     * Asks for confirmation; only the positive button deletes, and cancel just closes the dialog.
     */
    private void confirmdel(final String ele){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.presetdelete));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletefun(ele);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        deledia = builder.create();
        deledia.show();
    }
    /**
     * Removes the preset and all its elements from the temporary tables, then drops the first
     * matching listlist row and redraws. The list is redrawn even when no row matched.
     */
    private void deletefun(String preid){
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try{
            mwand_db.delete("pretemp","pretemp_id"+"="+"'"+preid+"'",null);
            mwand_db.delete("pretemp_element","pretemp_id"+"="+"'"+preid+"'",null);
        }catch(SQLiteException se){//catch the exception
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        mwand_db.close();
        int index = indexforpreid(preid);
        if(index != -1){//if find out the result
            listlist.remove(index);
            Toast.makeText(getApplicationContext(), "Preset Removed!", Toast.LENGTH_SHORT).show();
        }
        listcreate();
    }
    /**
     * Returns the first row whose preid equals target. It returns -1 when nothing matches.
     */
    private int indexforpreid(String target){
        int result = -1;
        for(int i = 0; i<listlist.size();i++){
            if(listlist.get(i).get("preid").equals(target)){
                result = i;
                break;
            }
        }
        return result;
    }
    /**
     * Loads the preset name and its elements from the temporary tables, then shows them in a popup
     * nearly the size of the screen with the owner, download and description parts hidden.
     */
    private void initiatePopupWindow(String preid) {
        elementprelist.clear();
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM pretemp Where pretemp_id like '"+preid+"'",null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        // The title comes from column 1 of the last matching row; if none matches,
                        // the previous value of presetnameinfo is kept.
                        presetnameinfo = mwand_cursor.getString(1);
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
        //get the element
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try{
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM pretemp_element Where pretemp_id like '"+preid+"'",null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> listmap = new HashMap<String, String>();
                        listmap.put("elefreq", mwand_cursor.getString(1));
                        listmap.put("elefunc", mwand_cursor.getString(2));
                        listmap.put("elesec", mwand_cursor.getString(4));
                        listmap.put("elecolor", mwand_cursor.getString(5));
                        listmap.put("elename", mwand_cursor.getString(6));
                        elementprelist.add(listmap);
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {//catch the exception
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.screen_popuppreset,  (ViewGroup) findViewById(R.id.popup_elementpreset));
            // create a PopupWindow slightly smaller than the screen
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            // display the popup in the center
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            //hide the owner and download sections
            LinearLayout lay1 = (LinearLayout)layout.findViewById(R.id.layowner);
            LinearLayout lay2 = (LinearLayout)layout.findViewById(R.id.laydownload);
            lay1.setVisibility(View.GONE);
            lay2.setVisibility(View.GONE);
            //presetname
            TextView tv5=(TextView) layout.findViewById(R.id.txtView);
            //Set title
            tv5.setText(presetnameinfo);
            //Set no des
            TextView tv3=(TextView) layout.findViewById(R.id.des);
            tv3.setVisibility(View.GONE);
            ListView listview = (ListView)layout.findViewById(R.id.listview5);
            // Rows are filled by the overridden getView, not by the key-to-view mapping given
            // here.
            SimpleAdapter adapterfavlist = new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber, new String[]{"eleid", "elemin"}, new int[]{R.id.list,R.id.num}) {//set list element to map arr
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // no row view => can't reuse, needs to be inflated
                        convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                    }
                    //set name
                    TextView name = (TextView) convertView.findViewById(R.id.list);
                    //find out the function-checking
                    String func = elementprelist.get(position).get("elefunc");
                    String temp;
                    // Local codes "1" to "15" get a text label shown in brackets; any other code
                    // shows empty brackets.
                    if(func.equals("1")) {
                        temp = "FULL";
                    }else if(func.equals("2")) {
                        temp = "NIR";
                    }else if(func.equals("3")){
                        temp = "RED";
                    }
                    else if(func.equals("4")){
                        temp = "VIOLET";
                    }
                    else if(func.equals("5")){
                        temp = "NIR&RED";
                    }
                    else if(func.equals("6")){
                        temp = "RED&VIOLET";
                    }
                    else if(func.equals("7")){
                        temp = "NIR&VIOLET";
                    }
                    else if(func.equals("8")){
                        temp = "NIR&RED&VIOLET";
                    }
                    else if(func.equals("9")){
                        temp = "SCALAR WAVE";
                    }
                    else if(func.equals("10")){
                        temp = "NIR&SCAL";
                    }
                    else if(func.equals("11")){
                        temp = "RED&SCAL";
                    }
                    else if(func.equals("12")){
                        temp = "VIOLET&SCAL";
                    }
                    else if(func.equals("13")){
                        temp = "NIR&RED&SCAL";
                    }
                    else if(func.equals("14")){
                        temp = "RED&VIOLET&SCAL";
                    }
                    else if(func.equals("15")){
                        temp = "NIR&VIOLET&SCAL";
                    }
                    else{
                        temp = "";
                    }
                    // Each row reads as name, frequency in Hz and the label, with the duration
                    // shown in the number view.
                    name.setText(elementprelist.get(position).get("elename") + ", " + elementprelist.get(position).get("elefreq")+ " Hz " + "[" + temp + "]");
                    // Black is swapped for "#c8af7b" for display; any other stored color is parsed
                    // as is, so a value Color.parseColor rejects throws and is caught below.
                    if(elementprelist.get(position).get("elecolor").equals("#000000")){
                        name.setTextColor(Color.parseColor("#c8af7b"));
                    }
                    else{
                        name.setTextColor(Color.parseColor(elementprelist.get(position).get("elecolor").toString()));
                    }
                    TextView numid = (TextView)convertView.findViewById(R.id.num);
                    numid.setText(elementprelist.get(position).get("elesec")+" Sec");
                    return convertView;
                }            };
            listview.setAdapter(adapterfavlist);//set adapter
            listview.setItemsCanFocus(false);
            //NestlistView Problem
            int totalHeight = listview.getPaddingTop() + listview.getPaddingBottom();
            for( int i = 0; i<adapterfavlist.getCount(); i++ ){
                View listItem = adapterfavlist.getView( i, null, listview );
                if( listItem instanceof ViewGroup ){
                    listItem.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // measure(0, 0) asks for each row's unconstrained size, needed before
                // getMeasuredHeight returns a value.
                listItem.measure( 0, 0 );
                totalHeight += listItem.getMeasuredHeight();
            }
            //final height need to set here
            ViewGroup.LayoutParams lp1 = listview.getLayoutParams();
            lp1.height = totalHeight + (listview.getDividerHeight() * (listview.getCount() - 1));
            listview.requestLayout();
            //END NESTLISTVIEW
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            //hide the download button
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //behaviour of the popup button
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    /**
     * bt only exists when a device is configured, so the same "No device" check guards the stop
     * and disconnect calls.
     */
    private void clearblu(){
        if (!(mwand.equals("No device"))) {
            bt.stopService();
            bt.disconnect();
        }
    }
    public void onDestroy() {
        super.onDestroy();
        clearblu();
    }
    /**
     * Back sets getback before finishing so onPause does not treat the exit as leaving the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getback = 1;
            finish();
        } return super.onKeyDown(keyCode, event);
    }
    /**
     * Any pause without getback set, such as switching to another app, also closes the activity.
     */
    protected void onPause(){
        super.onPause();
        if (getback == 0) {
            finish();
        }
    }
    /**
     * Plays a bundled raw sound through RingtoneManager using an android.resource URI.
     */
    private void noticsound(){
        //Play Sound
        Uri sound = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);

        // Use RingtoneManager to playing sound based on the above URI
        RingtoneManager.getRingtone(getApplicationContext(), sound).play();
    }
    /**
     * Uploads tosendstr to the device. "D" is sent first with a 2200 ms pause, then each string
     * goes out with a 1500 ms gap, so ten strings take about 17 seconds. At most the first 50
     * strings of tosendstr are sent, counting both "U" and "E" lines.
     */
    private class btsendfunc extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            bt.send("D");
            try {
                Thread.sleep(2200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                for (int i = 0; i < tosendstr.size(); i++) {
                    if (i<50) {
                        bt.send(tosendstr.get(i).toString());
                        Thread.sleep(1500);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            // DO stuff after sending
            noticsound();//make noise
            getback = 1;
            finish();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploadcomplete), Toast.LENGTH_SHORT).show();
        }
    }

}
