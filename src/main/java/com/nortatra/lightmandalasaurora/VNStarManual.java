/*
 * Shows the elements of a stored list and sends a light command over a Bluetooth serial link for
 * each element the user taps. onCreate sets the locale from the saved language and fills the
 * spinner, either from preset list ids passed in the intent or from the database lists with
 * group_id 5. It also starts auto-connecting to the saved device name. Selecting a spinner entry
 * rebuilds the element rows through listviewcre. connectstat gates every send, and laserarr holds
 * one light code per row, index-aligned with elementlist. getback decides whether onPause finishes
 * the activity, and wayb picks where the keep/discard dialog leads.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class VNStarManual extends Activity{

    /**
     * Database handles shared by every query method; each method reassigns them and closes the
     * cursor and database in its finally block, so nothing carries over between calls.
     */
    private Cursor cursor_library;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;

    private BluetoothSPP bt;
    /**
     * Saved device name; the "No device" default means none was set, and in that case bt is never
     * created.
     */
    private String nstar;
    private  String list_id;
    /**
     * Preset list ids and their scores from the intent, handed back unchanged to VNStarMain when
     * prescen is nonzero.
     */
    private String[] listpre, indexpre;
    /**
     * Nonzero means the spinner is filled from listpre instead of the database; it defaults to 0
     * when the extra is absent.
     */
    private int prescen;
    /**
     * Id of the list currently selected in the spinner, passed to VNStarCreatePreset; it stays
     * null until the first selection callback runs.
     */
    private String current_id;
    /**
     * Index 0 to 6 into the locale chain in onCreate; any other value leaves the configuration's
     * locale unset.
     */
    private int lang;
    private AlertDialog alertb;
    private ListView list_viewcate = null;
    /**
     * One map per visible row with keys element_name, element_location and element_id; position i
     * here, in laserarr and in the ListView all refer to the same element.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String,String>>();
    /**
     * Reassigned for every row in listviewcre, so each entry of elementlist is a separate map.
     */
    private HashMap<String, String> elementmap = new HashMap<String,String>();
    /**
     * Set to 1 only in onDeviceConnected; every send and the keep/discard prompt are gated on this
     * value.
     */
    private int connectstat = 0;
    /**
     * 1 marks navigation started by this screen; onResume resets it to 0, and onPause finishes the
     * activity whenever it is still 0.
     */
    private int getback = 0;
    /**
     * Destination after the keep/discard dialog: 0 opens MainActivity, 1 opens VNStarMain; set by
     * whichever control showed alertb just before.
     */
    private int wayb = 0;
    /**
     * Light choices in display order; chooselaser stores position + 1, so this order must match
     * the "1", "2" and "3" branches that build commands and colors.
     */
    private CharSequence[] opt;
    private CharSequence[] menuitems;
    /**
     * Light code per row as a string, "1" to "3", reset to "1" for every row whenever listviewcre
     * loads a list.
     */
    private ArrayList<String> laserarr = new ArrayList<>();
    private PopupWindow pwindo;
    private Button btnClosePopup;
    /**
     * Display size in pixels captured in onCreate; the description popup is sized 50 pixels
     * smaller in each direction.
     */
    private int swidth;
    private int sheight;

    /**
     * Non-cancelable loading dialog, shown while the connection is attempted and during the
     * delayed exits from the keep/discard dialog.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the thread policy with one that permits everything, so the database work done
        // on the main thread below is not reported by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences settingset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settingset.getInt("language", 0);
        nstar = settingset.getString("nstar", "No device");
        // A fresh Configuration with only the locale set; it must be applied before any getString
        // call so the dialogs and layout use the chosen language.
        Configuration config = new Configuration();
        if (lang==0)
        {
            config.locale = Locale.ENGLISH;
        }
        else if (lang==1)
        {
            config.locale = new Locale("zh", "TW");
        }
        else if (lang==2)
        {
            config.locale = Locale.JAPANESE;

        }
        else if (lang==3)
        {
            config.locale = new Locale("ru", "RU");
        }
        else if (lang==4)
        {
            config.locale = new Locale("hu", "HU");
        }
        else if (lang==5)
        {
            config.locale = new Locale("vi", "VN");
        }
        else if (lang==6)
        {
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        // Built after updateConfiguration so the labels come out in the selected language.
        opt = new CharSequence[]{getResources().getString(R.string.vn),
                getResources().getString(R.string.violet),
                getResources().getString(R.string.nearinfrared)};
        menuitems = new CharSequence[]{getResources().getString(R.string.description),
                getResources().getString(R.string.lightselection)};

        setContentView(R.layout.activity_starmanual);

        ImageView logo = (ImageView) findViewById(R.id.elemenetlogo);
        logo.setImageResource(R.drawable.icovnstar);
        // Display size read once here; initiatePopupWindow uses it to size the popup.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);


        Intent intent = getIntent();
        //====pre=====
        prescen = intent.getIntExtra("pre",0);
        listpre = intent.getStringArrayExtra("list");
        indexpre = intent.getStringArrayExtra("index");
        //===========
        list_id = intent.getStringExtra("list_id");
        final Spinner spinner = (Spinner) findViewById(R.id.listselector);
        final ArrayList<String> myListop = new ArrayList<String>();
        final ArrayList myListname = new ArrayList<String>();
        // Preset mode: each id in listpre becomes a spinner entry, with its name looked up by
        // getlistname, which opens the database once per id.
        if (prescen!=0)
        {
            for (int i=0;i<listpre.length;i++) {
                myListop.add(listpre[i]);
                myListname.add(getlistname(listpre[i]));
            }
        }
        else
        {
            // Database mode: every list row with group_id 5 becomes an entry, with column 0 as the
            // id and column 2 as the shown name.
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();
            try {
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 5", null);
                cursor_library.moveToFirst();
                if (cursor_library != null) {
                    if  (cursor_library.moveToFirst()){
                        do{
                            myListop.add(cursor_library.getString(0));
                            myListname.add(cursor_library.getString(2));
                        }while(cursor_library.moveToNext());
                    }
                }
            }catch (SQLiteException se){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                        Toast.LENGTH_SHORT).show();
            }
            finally {
                if (cursor_library != null) cursor_library.close();
                sql_library.close();
            }
        }

        // The adapter shows myListname while myListop holds the matching ids at the same index,
        // and the selection listener maps a position back to an id.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, myListname) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Position of the incoming list_id among the ids, so the spinner opens on the list the
        // caller asked for.
        int spinnerPosition = myListop.indexOf(list_id);
        spinner.setSelection(spinnerPosition);
        // The spinner reports its initial selection through this listener too, so the element list
        // is first built here; listviewcre must run before invalidateViews because it is what
        // assigns list_viewcate.
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                listviewcre(myListop.get(i));
                current_id = myListop.get(i);
                list_viewcate.invalidateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The loading dialog stays up until the connection succeeds or fails, or is dismissed at
        // once when no device is saved.
        dialog.show();
        if (nstar.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();

        } else {
            // The serial service is set up and started before autoConnect tries the saved device
            // name; the connection outcome arrives through the listener registered next.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(nstar);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    // Keeps the screen on for as long as the activity is open after a successful
                    // connection.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                public void onDeviceDisconnected() {

                }

                // On failure the service is stopped and the user is told; connectstat stays 0, so
                // the back controls leave without the keep/discard prompt.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectvnstar),
                            Toast.LENGTH_SHORT).show();

                }
            });
        }

        // Built once here and shown by the back controls only while connected, after they set
        // wayb.
        AlertDialog.Builder adb= new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.app_name));
        adb.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        // Keep: disconnects without sending anything, so the current pattern stays on the device,
        // then navigates after 2000 ms.
        adb.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                clearblu();
                dialog.show();
                Handler mHandler3 = new Handler();
                mHandler3.postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (wayb==0)
                        {
                            getback = 1;
                            finish();
                            // finish() runs before the new screen starts, and getback is set first
                            // so onPause does not treat this exit as an unplanned pause.
                            Intent intent = new Intent(VNStarManual.this, MainActivity.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(intent);
                        }
                        else
                        {
                            getback = 1;
                            finish();
                            Intent intent = new Intent(VNStarManual.this, VNStarMain.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            // Going back to VNStarMain with the preset list passes pre=2, the list ids
                            // under "list" and their scores under "index".
                            if (prescen!=0)
                            {
                                intent.putExtra("pre",2);
                                intent.putExtra("list", listpre);
                                intent.putExtra("index", indexpre);
                            }
                            startActivity(intent);
                        }
                    }
                }, 2000L);
                di.dismiss();
            }
        });
        // Discard: sends "#000000" first, waits 1500 ms before disconnecting and a further 2000 ms
        // before navigating, so the loading dialog shows for about 3.5 seconds in total.
        adb.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                bt.send("#000000");
                dialog.show();
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        Handler mHandler2 = new Handler();
                        mHandler2.postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                if (wayb==0)
                                {
                                    getback = 1;
                                    finish();
                                    Intent intent = new Intent(VNStarManual.this, MainActivity.class);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(intent);
                                }
                                else
                                {
                                    getback = 1;
                                    finish();
                                    Intent intent = new Intent(VNStarManual.this, VNStarMain.class);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    if (prescen!=0)
                                    {
                                        intent.putExtra("pre",2);
                                        intent.putExtra("list", listpre);
                                        intent.putExtra("index", indexpre);
                                    }
                                    startActivity(intent);
                                }
                            }
                        }, 2000L);
                    }
                }, 1500L);
            }
        });
        alertb = adb.create();

        // This button leads back to VNStarMain (wayb 1); the one below leads to MainActivity (wayb
        // 0).
        ImageButton backkk = (ImageButton)findViewById(R.id.imageButton3);
        backkk.setImageResource(R.drawable.icovnstar);
        TextView textview3 = (TextView) findViewById(R.id.text3);
        textview3.setText(getResources().getString(R.string.mvnstar));
        backkk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While connected the exit goes through the keep/discard dialog; otherwise the
                // screen is left at once, passing the preset data back when prescen is nonzero.
                if (connectstat==1)
                {
                    wayb = 1;
                    alertb.show();
                }
                else {
                    getback = 1;
                    finish();
                    Intent intent = new Intent(VNStarManual.this, VNStarMain.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    if (prescen!=0)
                    {
                        intent.putExtra("pre",2);
                        intent.putExtra("list", listpre);
                        intent.putExtra("index", indexpre);
                    }
                    startActivity(intent);
                }
            }
        });

        ImageButton backk = (ImageButton)findViewById(R.id.imageButton2);
        backk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectstat==1)
                {
                    wayb = 0;
                    alertb.show();
                }
                else {
                    getback = 1;
                    finish();
                    Intent intent = new Intent(VNStarManual.this, MainActivity.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
        // Sets getback without finishing, so onPause keeps this activity alive while
        // VNStarCreatePreset opens for the currently selected list.
        ImageButton helpmanual = (ImageButton)findViewById(R.id.imageButton4);
        helpmanual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getback = 1;

                Intent intent = new Intent(VNStarManual.this, VNStarCreatePreset.class);
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                intent.putExtra("list_id", current_id);
                startActivity(intent);
            }
        });

    }


    /**
     * Stops the serial service and drops the link; it does nothing when no device is saved,
     * because bt is only created otherwise. Called on connection failure, on both dialog choices
     * and in onDestroy.
     */
    private void clearblu() {
        if (nstar.equals("No device")) {
        } else {
            bt.stopService();bt.disconnect();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        clearblu();
    }

    /**
     * Inflates the description layout into a focusable popup centered on screen; on a 1080 by 1920
     * display it measures 1030 by 1870. Any exception is printed and the popup is skipped.
     */
    private void initiatePopupWindow(String headnae,String des, String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));

            pwindo = new PopupWindow(layout,swidth-50,sheight-50,
                    true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView headname = (TextView) layout.findViewById(R.id.txtView);
            headname.setText(headnae);
            TextView description = (TextView) layout.findViewById(R.id.des);
            description.setText(des);
            TextView remark = (TextView) layout.findViewById(R.id.rem);
            // A null or empty remark is shown as "-" so the field never appears blank.
            if (rem!=null && !rem.isEmpty()){remark.setText(rem);}
            else {remark.setText("-");}

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns columns 3 and 4 of the element row matching id, used as description and remark; with
     * several matches the last row wins, and with none both entries stay null.
     */
    private String []  checkdes(String id)
    {
        final String [] s = new String[2];
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?",
                    new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if  (cursor_library.moveToFirst()){
                    do{
                        s[0] = cursor_library.getString(3);
                        s[1] = cursor_library.getString(4);
                    }while(cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        return s;
    }

    /**
     * Returns column 2 of the list row matching id, or null when no row matches; with several
     * matches the last one wins.
     */
    private String  getlistname(String id)
    {
        String listname = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?",
                    new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if  (cursor_library.moveToFirst()){
                    do{
                        listname = cursor_library.getString(2);
                    }while(cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        return listname;
    }

    /**
     * Offers a two-item menu for a long-pressed row whose element has a description; positionclick
     * is carried through so the light choice updates the right row.
     */
    private void popup(final int positionclick,final String headnae, final String des, final String rem)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // The order of the menuitems array decides this branch: index 0 is the description
                // and 1 is the light selection.
                if (which == 0) {
                    //des
                    initiatePopupWindow(headnae,des, rem);
                } else {
                    //light
                    chooselaser(positionclick);
                }

            }
        });
        builder.show();
    }

    /**
     * Lets the user pick a light for one row; choice index 0 to 2 is stored as code "1" to "3".
     * For example, choosing the second entry for a row whose location is "ab12cd" stores "2" and
     * sends "#02AB12CD".
     */
    private void chooselaser(final int positionclick)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // The code is stored and the list redrawn before sending, so the row color changes
                // even when no device is connected.
                laserarr.set(positionclick, String.valueOf(which+1));
                list_viewcate.invalidateViews();
                String colorcode =  elementlist.get(positionclick).get("element_location").toString().toUpperCase();
                if (connectstat==1) {
                    if (laserarr.get(positionclick).equals("1")) {
                        bt.send("#01" + colorcode);
                    } else if (laserarr.get(positionclick).equals("2")) {
                        bt.send("#02" + colorcode);
                    } else if (laserarr.get(positionclick).equals("3")) {
                        bt.send("#03" + colorcode);
                    } else {
                        bt.send("#000000");
                    }
                }

            }
        });
        builder.show();

    }


    /**
     * The hardware back key behaves like the VNStarMain button, using wayb 1. Both branches return
     * true so the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat==1)
            {
                wayb = 1;
                alertb.show();
                return true;
            }
            else {
                getback = 1;
                finish();
                Intent intent = new Intent(VNStarManual.this, VNStarMain.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                if (prescen!=0)
                {
                    intent.putExtra("pre",2);
                    intent.putExtra("list", listpre);
                    intent.putExtra("index", indexpre);
                }
                startActivity(intent);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the description popup held in pwindo, which initiatePopupWindow sets just before
     * wiring this listener.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Clearing getback means any later pause that this screen did not start itself will finish the
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        getback = 0;
    }

    /**
     * Finishes the activity when it is paused without getback set, for example when another app
     * comes to the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getback == 0) {
            finish();
        }
    }

    /**
     * Reloads the rows for list id: clears both parallel arrays, then adds one row per element
     * with column 0 as the id, column 2 as the name and column 8 as the location. Every row starts
     * with code "1". The adapter and all three listeners are rebuilt on each call.
     */
    private void listviewcre(String id)
    {
        elementlist.clear();
        laserarr.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?",
                    new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            String nameele;
            String location;
            String elementid;
            if (cursor_library != null) {
                if  (cursor_library.moveToFirst()){
                    do{
                        elementmap = new HashMap<String, String>();
                        nameele = cursor_library.getString(2);
                        location = cursor_library.getString(8);
                        elementid = cursor_library.getString(0);
                        elementmap.put("element_name",nameele);
                        elementmap.put("element_location", location);
                        elementmap.put("element_id",elementid);
                        elementlist.add(elementmap);
                        laserarr.add("1");
                    }while(cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }

        //Name
        list_viewcate = (ListView) findViewById(R.id.listview);
        // The getView override reuses convertView when it is given and fills only the name text,
        // coloring it from the row's code in laserarr.
        SimpleAdapter listAdapter = new SimpleAdapter(this,
                elementlist, R.layout.row_listincludenumber, new String[]{"element_name","element_location"}, new int[]{R.id.list, R.id.num}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView tv = (TextView)convertView.findViewById(R.id.list);
                tv.setText(elementlist.get(position).get("element_name"));
                String color = null;
                // Codes "1", "2" and "3" each get a fixed text color, and any other value falls
                // back to "#000000", so the list shows which light each element is set to.
                if (laserarr.get(position).equals("1")) {
                    color = "#ff00ff"; } else if (laserarr.get(position).equals("2")) {
                    color = "#008aff";} else if (laserarr.get(position).equals("3")) {color = "#ff0000";} else {color = "#000000";}
                tv.setTextColor(Color.parseColor(color));
                return convertView;
            }
        };
        list_viewcate.setAdapter(listAdapter);

        //OnItemListItemClick
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap resends the row's stored code with its location, for example code "3" with
            // location "0a0b0c" sends "#030A0B0C"; nothing is sent while connectstat is 0.
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                String colorcode =  elementlist.get(position).get("element_location").toString().toUpperCase();
                if (connectstat==1) {
                    if (laserarr.get(position).equals("1")) {
                        bt.send("#01" + colorcode);
                    } else if (laserarr.get(position).equals("2")) {
                        bt.send("#02" + colorcode);
                    } else if (laserarr.get(position).equals("3")) {
                        bt.send("#03" + colorcode);
                    } else {
                        bt.send("#000000");
                    }
                }
            }
        });

        //OnItemListItemLongClick
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {


                String elementid = elementlist.get(position).get("element_id").toString();
                String headname = elementlist.get(position).get("element_name").toString();
                // Opens and closes the database on every long press to fetch the description and
                // remark for this element.
                String[] result = checkdes(elementid);
                //head,des, and rem
                final String des = result[0];
                final String rem= result[1];

                if (des == null || des.isEmpty())
                {

                    chooselaser(position);

                }
                else
                {
                    popup(position, headname, des, rem);
                }

                return true;
            }
        });
    }
}
