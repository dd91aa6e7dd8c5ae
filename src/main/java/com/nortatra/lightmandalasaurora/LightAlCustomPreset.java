/*
 * Lists the custom light presets stored in the SQLite table customs_light and, once a Bluetooth
 * SPP link to the saved device is up, sends the tapped preset's colour to it as "H" followed by
 * the hex code. onCreate reads the language and device from preferences, sets the locale, shows a
 * loading popup and starts auto-connect. It then fills elementlist through createlistview; the
 * list adapter reads that same list. Rows with a bad colour or strobe are deleted and the activity
 * restarts. Navigation buttons and the back key record a destination in wayback and, while
 * connected, ask whether to keep the light on before disconnecting and moving on after timed
 * delays.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LightAlCustomPreset extends Activity {

    /**
     * Device address read from the "mlight" preference; the value "No device" means none is
     * configured, in which case bt is never created.
     */
    private String mlight;
    private BluetoothSPP bt;
    /**
     * Becomes 1 only in onDeviceConnected; it gates sending colours and decides whether leaving
     * shows the keep/discard dialog.
     */
    private int connectstat = 0;
    /**
     * Destination code read by the dialog callbacks after their delays: 1 MainLanding, 2
     * MainActivity, 3 and 4 LightAlMain, 5 LightAlCustomManual.
     */
    private int wayback = 0;
    /**
     * Keep/discard dialog, built once at the end of onCreate and shown from every navigation path
     * while connected.
     */
    private AlertDialog alert;
    /**
     * Non-cancelable loading popup, shown while connecting and again during the timed disconnect
     * before navigation.
     */
    private Dialog dialog;
    private ListView list_viewcate = null;
    /**
     * Each database method creates a fresh helper and database and closes the database before
     * returning.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;

    private Cursor session_cursor;
    /**
     * One map per preset row with keys element_name, element_location (a "#RRGGBB" colour),
     * element_strobe and element_id; the adapter reads this same object, so it must be refilled in
     * place, never replaced.
     */
    private ArrayList<HashMap<String, String>> elementlist;
    private HashMap<String, String> elementmap;
    /**
     * List position of the last highlighted row, used to clear its background when another row is
     * tapped.
     */
    private int storeoldposition = 0;
    private int lang;

    /**
     * Long-press menu items; index 0 is the only choice and deletes the preset.
     */
    private CharSequence[] opt = {"Delete"};
    /**
     * Ids of malformed rows; both getView and the check loop in onCreate add to it, so one id can
     * appear twice, and the second delete then matches no row.
     */
    private ArrayList<String> todel = new ArrayList<String>();
    private int checkdel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //allow permit on thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        elementlist = new ArrayList<HashMap<String, String>>();
        elementmap = new HashMap<String, String>();

        // Defaults apply on first run: language 0 gives English and the device falls back to "No
        // device".
        SharedPreferences spf = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = spf.getInt("language", 0);
        mlight = spf.getString("mlight", "No device");

        // Maps the stored language index 0–6 onto a locale; any other index leaves locale
        // unassigned on this new Configuration.
        Configuration config = new Configuration();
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
            config.locale = (Locale.CHINESE);
        }
        // Applied before setContentView so the layout and later getString calls resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mlightpreset);

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // Without a configured device bt stays null and connectstat stays 0, so taps send nothing
        // and navigation skips the dialog.
        if (mlight.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mlight);
            // Only the failure and success callbacks act; the popup stays up until one of them
            // fires.
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceDisconnected() {
                }

                // Failure stops the service and drops the link, leaving the list usable but unable
                // to send.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }
            });

        }
        // The list must be filled before the adapter and the malformed-row check below read it.
        createlistview();

        list_viewcate = (ListView) findViewById(R.id.listview);
        // getView binds every view itself and does not call the parent's binding.
        ListAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[]{"element_name", "element_location"}, new int[]{R.id.list, R.id.num}) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused; new ones are inflated from the same row layout.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                }
                String colorcode = elementlist.get(position).get("element_location");
                String strobe = elementlist.get(position).get("element_strobe");
                // malformed entries are queued for deletion
                if(colorcode.length()!=7 || strobe.length()==0){
                    checkdel = 1 ;
                    String listid = elementlist.get(position).get("element_id");
                    todel.add(listid);
                }
                else {
                    TextView name = (TextView) convertView.findViewById(R.id.list);
                    name.setText(elementlist.get(position).get("element_name"));
                    // A seven-character value that is not a valid "#RRGGBB" colour makes
                    // Color.parseColor throw here.
                    name.setTextColor(Color.parseColor(colorcode));

                    TextView num = (TextView) convertView.findViewById(R.id.num);
                    // Drops the "#" and splits the remaining hex into channels, e.g. "#FF8000"
                    // gives 16744448, then r 255, g 128, b 0, shown as "R:255 G:128 B:0".
                    int intColor = (int) Long.parseLong(colorcode.substring(1), 16);
                    int r = (intColor >> 16) & 0xFF;
                    int g = (intColor >> 8) & 0xFF;
                    int b = (intColor >> 0) & 0xFF;

                    String rd = "R:" + String.valueOf(r);
                    String grn = " G:" + String.valueOf(g);
                    String bl = " B:" + String.valueOf(b);

                    num.setText(rd+grn+bl);
                    num.setTextColor(Color.parseColor(colorcode));

                }
                return convertView;
            }

        };

        // malformed entries are queued for deletion
        for (int q = 0; q < elementlist.size(); q++) {
            String colorcode = elementlist.get(q).get("element_location");
            String strobe = elementlist.get(q).get("element_strobe");
            if (colorcode.length() != 7 || strobe.length() == 0) {
                checkdel = 1;
                todel.add(elementlist.get(q).get("element_id"));
            }
        }
        // Queued ids are deleted from customs_light, then the activity restarts with
        // its own intent so the list is rebuilt from the remaining rows.
        if(checkdel == 1){
            for(int q  = 0 ; q < todel.size();q++){
                String listid = todel.get(q);
                delinlist(listid);
            }
            // finish does not return early, so the adapter and listeners below are still set on
            // this instance; the restarted copy then loads only the remaining rows.
            Intent refresh = getIntent();
            finish();
            startActivity(refresh);
        }
        list_viewcate.setAdapter(adapter);

        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listt, View container, int position, long id) {
                // The stored colour string goes out unchanged after the "H" prefix.
                String colorcode = elementlist.get(position).get("element_location");
                colorcode = colorcode.toString();
                // Taps do nothing until the connection callback has set connectstat.
                if (connectstat == 1) {
                    // getChildAt takes an index among visible children, so the old position is
                    // offset by the first visible one: old position 12 with 10 first visible gives
                    // child 2. A row that has scrolled off gives null and is skipped.
                    View oldrow = list_viewcate.getChildAt(storeoldposition - list_viewcate.getFirstVisiblePosition());
                    if (oldrow != null) {
                        oldrow.setBackgroundColor(Color.TRANSPARENT);
                    }
                    container.setBackgroundColor(Color.parseColor("#4d4d4d"));
                    storeoldposition = position;
                    // For "#FF8000" the device receives "H#FF8000".
                    bt.send("H" + colorcode);
                }
            }
        });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                // The database id, not the list position, is passed on so delete and name lookups
                // hit the right row.
                String listid = elementlist.get(position).get("element_id");
                listid = listid.toString();

                properties(listid);
                // Returning true consumes the long press.
                return true;
            }
        });

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.app_name));
        adb.setMessage(getResources().getString(R.string.keeplight));
        // "Keep" leaves the light showing its current colour: it shows the popup, disconnects at
        // once, and after 2 seconds closes the popup and opens the page chosen by wayback.
        adb.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                (dialog).show();
                // Disconnecting before the delay means the device keeps the last colour it was
                // sent.
                clearblu();

                final Handler handler4 = new Handler();
                handler4.postDelayed(new Runnable() {
                    public void run() {
                        (dialog).dismiss();
                        if (wayback == 1) {
                            finish();
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(new Intent(LightAlCustomPreset.this, MainLanding.class));
                        } else if (wayback == 2) {
                            finish();
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(new Intent(LightAlCustomPreset.this, MainActivity.class));
                        } else if (wayback == 3) {
                            finish();
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
                        } else if (wayback == 4) {
                            finish();
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
                        } else if (wayback == 5) {
                            final Handler handler5 = new Handler();
                            handler5.postDelayed(new Runnable() {
                                public void run() {
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(new Intent(LightAlCustomPreset.this, LightAlCustomManual.class));
                                }
                            }, 2000);
                        } else {
                            finish();
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
                        }
                    }
                }, 2000);
            }
        });

        // "Discard" sends black ("H#000000") to turn the light off, waits 1.5 seconds before
        // disconnecting so the command goes out over a live link, then waits 2 more seconds before
        // navigating.
        adb.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                (dialog).show();
                bt.send("H#000000");

                final Handler handler4 = new Handler();
                handler4.postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        final Handler handler4 = new Handler();
                        handler4.postDelayed(new Runnable() {
                            public void run() {
                                (dialog).dismiss();
                                if (wayback == 1) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(new Intent(LightAlCustomPreset.this, MainLanding.class));
                                } else if (wayback == 2) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(new Intent(LightAlCustomPreset.this, MainActivity.class));
                                } else if (wayback == 3) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
                                } else if (wayback == 4) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
                                } else if (wayback == 5) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(new Intent(LightAlCustomPreset.this, LightAlCustomManual.class));
                                }
                            }
                        }, 2000);

                    }
                }, 1500);
            }
        });
        alert = adb.create();

        // The four header buttons set wayback to 1, 2, 3 and 5; when not connected each one skips
        // the dialog and navigates at once with the same slide animation.
        ImageButton goback = (ImageButton) findViewById(R.id.imageButton1);
        goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (connectstat == 1) {
                    wayback = 1;
                    alert.show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(new Intent(LightAlCustomPreset.this, MainLanding.class));
                }
            }
        });

        // Leads to MainActivity (wayback 2).
        ImageButton biocolor = (ImageButton) findViewById(R.id.imageButton2);
        biocolor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                if (connectstat == 1) {
                    wayback = 2;
                    alert.show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(new Intent(LightAlCustomPreset.this, MainActivity.class));
                }

            }
        });

        // Leads to LightAlMain (wayback 3).
        ImageButton custompage = (ImageButton) findViewById(R.id.imageButton3);
        custompage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (connectstat == 1) {
                    wayback = 3;
                    alert.show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
                }
            }
        });

        // Leads to LightAlCustomManual (wayback 5), which gets the extra delay when the light is
        // kept.
        ImageButton manualpage = (ImageButton) findViewById(R.id.imageButton4);
        manualpage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (connectstat == 1) {
                    wayback = 5;
                    alert.show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(new Intent(LightAlCustomPreset.this, LightAlCustomManual.class));
                }
            }
        });
    }

    /**
     * Removes one preset by id. Used for rows that failed the format check in onCreate.
     */
    private void delinlist(String listid){
        // Opens its own connection so it can run inside the onCreate loop; a failed delete shows a
        // toast and the database is still closed.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_db.delete("customs_light", "light_id=?", new String[]{listid});

        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        session_db.close();
    }

    /**
     * Guarded on the device setting because bt exists only when a device is configured; it stops
     * the service and then drops the link.
     */
    private void clearblu(){
        if (!mlight.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Runs after finish, including the finish in onPause, so the link is released whenever the
        // activity goes away.
        super.onDestroy();
        clearblu();
    }

    //create listview
    private void createlistview(){
        // Cleared first so that calling this again replaces the rows instead of adding duplicates.
        elementlist.clear();

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            // Columns are read by index, so the table's column order must be id, name, colour,
            // strobe; rows are added in cursor order.
            session_cursor = session_db.rawQuery("SELECT * FROM 'customs_light'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        elementmap = new HashMap<String, String>();

                        String listid = session_cursor.getString(0);
                        String name = session_cursor.getString(1);
                        String colorcode = session_cursor.getString(2);
                        String strobe = session_cursor.getString(3);
                        elementmap.put("element_name", name);
                        elementmap.put("element_location", colorcode);
                        elementmap.put("element_strobe", strobe);
                        elementmap.put("element_id", listid);
                        // A new map is created for each row; reusing one map would leave every
                        // list entry pointing at the last row.
                        elementlist.add(elementmap);

                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // Closed in finally so the cursor and database are released even after a query error.
            session_cursor.close();
            session_db.close();
        }
    }

    /**
     * on key down for back practice
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the LightAlMain button: dialog when connected, otherwise immediate
        // navigation; returning true stops the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // exit confirm
            if (connectstat == 1) {
                wayback = 3;
                alert.show();
            } else {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(LightAlCustomPreset.this, LightAlMain.class));
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shows a menu titled with the preset's name from the database; choosing item 0 deletes that
     * preset.
     */
    private void properties(final String listid){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getname(listid));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    deletefun(listid);
                }
            }
        });
        builder.show();
    }


    /**
     * Returns the name column of the last row matching the id, or null when no row matches.
     */
    private String getname(String listid) {


        String name = null;
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_cursor = session_db.rawQuery("SELECT * FROM 'customs_light' where light_id=?", new String[]{listid});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {

                        name = session_cursor.getString(1);

                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        return name;
    }

    private void deletefun(String listid) {
        // Deletes the row, then reloads every row into elementlist with the same column order as
        // createlistview.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_db.delete("customs_light", "light_id=?", new String[]{listid});

        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        session_db.close();
        // The list is emptied in place, keeping the adapter's reference to it valid.
        elementlist.clear();

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_cursor = session_db.rawQuery("SELECT * FROM customs_light", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        elementmap = new HashMap<String, String>();

                        String listid2 = session_cursor.getString(0);
                        String name = session_cursor.getString(1);
                        String colorcode = session_cursor.getString(2);
                        String strobe = session_cursor.getString(3);
                        elementmap.put("element_name", name);
                        elementmap.put("element_location", colorcode);
                        elementmap.put("element_strobe", strobe);
                        elementmap.put("element_id", listid2);
                        elementlist.add(elementmap);

                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        // The adapter holds this same elementlist object, so refilling it in place and
        // notifying the adapter is enough to show the row removed.
        ((SimpleAdapter) list_viewcate.getAdapter()).notifyDataSetChanged();

    }

    //Pause function for AUTOCLOSE APP
    @Override
    protected void onPause() {
        // Finishing on every pause closes the screen whenever it loses focus, and onDestroy then
        // disconnects Bluetooth.
        finish();
        super.onPause();
    }

}
