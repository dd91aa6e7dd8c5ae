/*
 * Shows the locally stored presets whose session_list type is '2', either grouped under day
 * headers in an expandable list or, in search mode, as one flat list filtered by typed text.
 * Checkboxes choose which rows appear: typechecked holds 0 for scanned rows and 1 for created
 * rows, and prepareListData reads it each time it rebuilds the groups. Tapping a preset opens
 * properties, which either shares it publicly through sendtoserver or, after userlisting confirms
 * an inbox number, sends it privately through sendtoprivate. Both senders read the preset and its
 * element rows from the local database, build a JSON body and post it on a background thread, then
 * report back with a toast on the main thread. Methods that touch the database reuse the
 * session_helper, session_db and session_cursor fields, opening a fresh connection and closing it
 * before they return.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightAlOnlineMyShared extends Activity {
    /**
     * These three are reassigned by each method that touches the database, and that method closes
     * what it opened before returning, so they carry no state from one call to the next.
     */
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSession session_helper;
    /**
     * Replaced with a new instance each time prepareListData runs.
     */
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Day strings in "dd-MM-yyyy" form, in the order each day first appears among the filtered
     * rows; listDataChild maps each day to the savelist_id values (column 0) of that day's rows.
     * The adapter and the child click handler both index into these two structures by group and
     * child position.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * session_id comes from the "session" preferences (0 when absent) and limits listcreate's
     * query; lang is an index from 0 to 6 that picks the display locale; lightalve picks the
     * header icon and the screen it opens, with 0 meaning LightAlMain and any other value
     * LightAlMainFreq.
     */
    private int session_id,lang,lightalve;
    /**
     * Menu labels for properties: position 0 shares, position 1 sends to an inbox, and position 2
     * only closes the menu because no branch handles it.
     */
    private CharSequence[] opt;
    /**
     * acccode and accname come from the "serialnum" preferences and may be null; username and
     * matchd are filled from the inbox lookup reply in userlisting, and sendtoprivate's success
     * toast reads username later; listselectedout is the id of the last child tapped in the
     * grouped list; formattedDate is captured once in onCreate and sent as the preset date.
     */
    private String acccode,accname,username,listselectedout,matchd,formattedDate;
    /**
     * Loading popup the user cannot dismiss. It is shown only just before switching to
     * LightAlOnlinePreset.
     */
    private Dialog dialog;
    private ListView list_viewcate = null;
    /**
     * Holds whichever of the inbox-number or edit-name dialogs was created last.
     */
    private AlertDialog editnamewindow;
    /**
     * Parallel to listtosearch: entry d holds the name and savelist_id of the row whose name is
     * entry d of listtosearch. This is how a tapped search result is turned back into an id.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> sessionmap = new HashMap<String, String>();
    /**
     * Holds 0 while scanned rows are shown and 1 while created rows are shown; when it is empty,
     * prepareListData produces no groups.
     */
    private ArrayList<Integer> typechecked = new ArrayList<Integer>();
    private ListView listview2 = null;
    private ArrayList<String> listtosearch = new ArrayList<String>();
    /**
     * Backs the search list and does the text filtering; listcreate replaces it each time it runs.
     */
    private ArrayAdapter<String> adapter;
    private EditText searchedit;
    private ScrollView forlist;
    private CheckBox scanned,createdscan,csearch;
    /**
     * Reads stored settings, switches the locale, builds the views, sets the filter to both
     * categories and fills the grouped list once, then wires the click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server requests below are started from dialog click handlers and run on their own
        // threads. Everything is still permitted here, as before.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // The timestamp is taken once, here, so any share or send made from this screen carries
        // the time the screen was opened, not the time the request goes out. Its "dd-MM-yyyy
        // HH:mm" form is the same form cuttimeshow parses.
        formattedDate = df.format(c.getTime());
        SharedPreferences sharedget = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        acccode = sharedget.getString("activatecode", null);
        accname = sharedget.getString("clientacc", null);
        SharedPreferences sharedget2 = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Missing keys give 0, so an unset language means English and an unset version means
        // LightAlMain.
        lang = sharedget2.getInt("language",0);
        lightalve = sharedget2.getInt("lightalver",0);
        Configuration conf = new Configuration();
        if(lang==0){conf.locale = Locale.ENGLISH;}
        else if(lang==1){conf.locale = new Locale("zh","TW");}
        else if(lang==2){conf.locale = Locale.JAPANESE;}
        else if(lang==3){conf.locale = new Locale("ru","RU");}
        else if(lang==4){conf.locale = new Locale("hu","HU");}
        else if(lang==5){conf.locale = new Locale("vi","VN");}
        else if(lang==6){conf.locale = Locale.CHINESE;}
        // This must run before any getString call below, so that menu labels, titles and toasts
        // resolve in the chosen language. A lang value outside 0 to 6 matches no branch.
        getResources().updateConfiguration(conf,null);
        // The order matters because properties tests the chosen index against 0 and 1.
        opt = new CharSequence[]{getResources().getString(R.string.share),getResources().getString(R.string.send),getResources().getString(R.string.cancel)};
        dialog = new Dialog(LightAlOnlineMyShared.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setContentView(R.layout.activity_mysharedpreset);
        ImageView lalifreq = (ImageView) findViewById(R.id.elemenetlogo);
        lalifreq.setImageResource(R.drawable.lightalfreq);
        TextView headertext = (TextView)findViewById(R.id.heading);
        headertext.setText(getResources().getString(R.string.lightalonlinepreset));
        SharedPreferences sharedgetsession = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = sharedgetsession.getInt("session_id",0);
        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView)findViewById(R.id.scrollView1);
        searchedit = (EditText) findViewById(R.id.search);
        // Stays hidden until csearch turns on search mode.
        searchedit.setVisibility(View.GONE);
        scanned = (CheckBox) findViewById(R.id.scanned);
        createdscan = (CheckBox) findViewById(R.id.createdscan);
        csearch = (CheckBox) findViewById(R.id.csearch);
        // The checkbox states and typechecked start out in agreement, with both categories on,
        // before the first prepareListData call.
        scanned.setChecked(true);
        createdscan.setChecked(true);
        typechecked.add(0);
        typechecked.add(1);
        prepareListData();
        scanned.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()) {
                    scanned.setChecked(true);
                    Integer integer2 = 0;
                    typechecked.add(integer2);
                    prepareListData();
                    // prepareListData has already set a fresh adapter; this redraws the rows on
                    // screen.
                    expListView.invalidateViews();
                }else{
                    // Boxed so that typechecked.remove(Object) deletes one occurrence of the value
                    // 0; a plain int would call remove(int) and delete whatever element sits at
                    // index 0.
                    Integer integer2 = 0;
                    typechecked.remove(integer2);
                    prepareListData();
                    expListView.invalidateViews();
                }
            }
        });
        createdscan.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()) {
                    createdscan.setChecked(true);
                    Integer integer2 = 1;
                    typechecked.add(integer2);
                    prepareListData();
                    expListView.invalidateViews();
                }else{
                    // Same boxing: this removes the value 1, not the element at index 1, which
                    // would be out of range when the list holds one entry.
                    Integer integer2 = 1;
                    typechecked.remove(integer2);
                    prepareListData();
                    expListView.invalidateViews();
                }
            }
        });
        // Checking this box switches to search mode: the grouped list and the category boxes are
        // hidden, typechecked is emptied and listcreate rebuilds the flat list. Unchecking
        // restores both categories and the grouped list, the same state onCreate starts in.
        csearch.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()) {
                    csearch.setChecked(true);
                    forlist.setVisibility(View.VISIBLE);
                    searchedit.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    scanned.setChecked(false);
                    createdscan.setChecked(false);
                    // Cleared here so that the two adds in the else branch leave typechecked
                    // holding exactly 0 and 1 when search mode ends; the category boxes are hidden
                    // in between and cannot change it.
                    typechecked.clear();
                    listcreate();
                    listview2.invalidateViews();
                    scanned.setVisibility(View.INVISIBLE);
                    createdscan.setVisibility(View.INVISIBLE);
                }else{
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    scanned.setChecked(true);
                    createdscan.setChecked(true);
                    typechecked.add(0);
                    typechecked.add(1);
                    prepareListData();
                    expListView.invalidateViews();
                    expListView.setVisibility(View.VISIBLE);
                    scanned.setVisibility(View.VISIBLE);
                    createdscan.setVisibility(View.VISIBLE);
                }
            }
        });
        /*back_button */
        ImageButton backbtn = (ImageButton)findViewById(R.id.imageButton2);
        // Leaves for MainActivity; finish is called first so this activity is not kept on the back
        // stack.
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LightAlOnlineMyShared.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });
        ImageButton lightalicon = (ImageButton)findViewById(R.id.imageButton3);
        // Uses the same lightalve test as the click handler below, so the icon shown matches the
        // screen it opens.
        if(lightalve == 0){
            lightalicon.setImageResource(R.drawable.icomlight);
        }else {
            lightalicon.setImageResource(R.drawable.lightalfreq);
        }
        lightalicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                if(lightalve == 0){
                    startActivity(new Intent(LightAlOnlineMyShared.this, LightAlMain.class));
                }else{
                    startActivity(new Intent(LightAlOnlineMyShared.this, LightAlMainFreq.class));
                }
            }
        });
        ImageButton btn3 = (ImageButton)findViewById(R.id.imageButton6);
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loading popup covers the screen while LightAlOnlinePreset starts.
                dialog.show();
                Intent i3 = new Intent(LightAlOnlineMyShared.this, LightAlOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i3);
                finish();
            }
        });
    }
    /**
     * Shows a menu titled with the preset's name from getname, and the chosen action receives the
     * same preset id. A JSONException from sendtoserver is only printed, with no toast.
     */
    private void properties(String prsetid){
        final String presetids = prsetid;
        AlertDialog.Builder builder = new AlertDialog.Builder(LightAlOnlineMyShared.this);
        builder.setTitle(getname(presetids)[0]);
        // Cancel (index 2) has no branch, so choosing it just closes the menu.
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){ //Share
                    try {
                        sendtoserver(presetids);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(which==1){ //send
                    inboxsend(presetids);
                }
            }
        });
        builder.show();
    }
    /**
     * Asks for an inbox number and passes the text to userlisting unchanged; the text may be
     * empty.
     */
    private void inboxsend(String prsetid){
        final String presetid = prsetid;
        AlertDialog.Builder builder = new AlertDialog.Builder(LightAlOnlineMyShared.this);
        builder.setTitle(getResources().getString(R.string.inbox));
        builder.setMessage(getResources().getString(R.string.insertbox));
        final EditText input = new EditText(LightAlOnlineMyShared.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                String sendboxid = input.getText().toString();
                userlisting(presetid,sendboxid);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editnamewindow = builder.create();
        editnamewindow.show();
    }
    /**
     * Looks up the typed inbox number on the server. When the reply has matchd "1", it hands the
     * preset to sendtoprivate; any other matchd shows the wrong-box message. The same reply sets
     * username, which sendtoprivate's success toast reads later.
     */
    private void userlisting(String prsetid,String boxid){
        final String presetid = prsetid;
        final String boxnum = boxid;
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
                // The catch below is empty, so "fail" remains the result if building the body or
                // posting throws, and the main-thread code treats it as a connection error.
                String result = "fail";
                try {
                    JSONObject json_data = new JSONObject();
                    // The inbox number goes under the key "func".
                    json_data.put("func",boxnum);
                    result = RequestHandler.sendPost("https://app.example/receivedbox/userlist.php", json_data);
                } catch (Exception e) {}
                final String reply = result;
                // The toasts and the follow-up sendtoprivate call run on the main thread, so
                // sendtoprivate does its database reads there before it starts its own thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(reply.equals("fail")){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),Toast.LENGTH_SHORT).show();
                        }else {
                            try {
                                // A reply that is not a JSON object, or that lacks "matchd" or
                                // "name", lands in the catch. So does a JSONException thrown by
                                // sendtoprivate, since that call is inside this try.
                                JSONObject json_data = new JSONObject(reply);
                                matchd = json_data.getString("matchd");
                                username = json_data.getString("name");
                                if(matchd.equals("1")){
                                    sendtoprivate(presetid,boxnum);
                                }else{
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongboxid),Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "JERROR",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Sends one preset to the inbox given by boxnumget. It reads the preset's name and
     * description, gathers its element rows into four parallel arrays, and posts them with type
     * "2" on a background thread. It must run on the main thread, because its database failure
     * paths show toasts directly.
     */
    private void sendtoprivate(String presetidget,String boxnumget) throws JSONException {
        // Field values are copied into locals that are never reassigned, so the anonymous Runnable
        // below can capture them, and the request uses the values as they were when this method
        // was called.
        String accnameget = accname;
        String formattedDateget = formattedDate;
        String presetidget2 = presetidget;
        String boxnumget2 = boxnumget;
        ArrayList<String> elementid = new ArrayList<String>();
        ArrayList<String> elementminute = new ArrayList<String>();
        ArrayList<String> elementsecond = new ArrayList<String>();
        ArrayList<String> elementlaser = new ArrayList<String>();
        String presetnamepass = null;String presetdespass = null;
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            // When several rows share the id, the loop keeps the last row's name (column 2) and
            // description (column 8); when no row matches, both stay null.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetidget2});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        presetnamepass = session_cursor.getString(2);
                        presetdespass = session_cursor.getString(8);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            // Reads the preset's element rows in query order. The four lists grow together, so
            // index k in each refers to the same row's columns 0, 4, 5 and 6.
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{presetidget2});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        elementid.add(session_cursor.getString(0));
                        elementminute.add(session_cursor.getString(4));
                        elementsecond.add(session_cursor.getString(5));
                        elementlaser.add(session_cursor.getString(6));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        // Two element rows, for example, give four two-entry arrays. Each array is sent as its
        // toString text, so the server receives a string holding a JSON array rather than a nested
        // array.
        JSONArray elementidbox = new JSONArray(elementid);
        JSONArray elementminutebox = new JSONArray(elementminute);
        JSONArray elementsecondbox = new JSONArray(elementsecond);
        JSONArray elementlaserbox = new JSONArray(elementlaser);
        // presetnamepass and presetdespass are assigned inside the loop and cannot be captured by
        // the Runnable, so they are copied into finals here.
        final String presetnamesend = presetnamepass, presetdessend = presetdespass;
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
                String result = "fail";
                try {
                    JSONObject json_data = new JSONObject();
                    json_data.put("boxid", boxnumget2);
                    json_data.put("owner", accnameget);
                    // org.json's put removes the key when the value is null, so a preset whose
                    // name or description was not found is sent without that key.
                    json_data.put("presetname", presetnamesend);
                    json_data.put("presetdate", formattedDateget);
                    json_data.put("presetdes", presetdessend);
                    // A fixed type "2", the same value the local queries on session_list select.
                    json_data.put("type", "2");
                    json_data.put("elementid", elementidbox.toString());
                    json_data.put("elementmin", elementminutebox.toString());
                    json_data.put("elementsec", elementsecondbox.toString());
                    json_data.put("elementlaser", elementlaserbox.toString());
                    result = RequestHandler.sendPost("https://app.example/receivedbox/sendpreset.php", json_data);
                } catch (Exception e) {}
                final String reply = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (reply.equals("fail")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject json_data = new JSONObject(reply);
                                String confirmvalue = json_data.getString("confirmvalue");
                                // Only a confirmvalue of "1" counts as success. Any other value
                                // shows the server error message, and a reply without that key
                                // does the same through the catch.
                                if (confirmvalue.equals("1")) {
                                    // username holds the name from the last successful inbox
                                    // lookup in userlisting.
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.send) + " to " + username, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Shares one preset publicly. It makes the same two database reads and builds the same four
     * element arrays as sendtoprivate, but the body carries the account code as ownerid, has no
     * boxid or type, and goes to the preset-adding endpoint. On success the toast names the
     * preset.
     */
    private void sendtoserver(String presetidget) throws JSONException {
        // Locals are copied for capture by the Runnable. acccode and accname may be null, and a
        // null value drops its key from the JSON body.
        String ownerget = acccode;
        String accnameget = accname;
        String formattedDateget = formattedDate;
        String presetidget2 = presetidget;
        ArrayList<String> elementid = new ArrayList<String>();
        ArrayList<String> elementminute = new ArrayList<String>();
        ArrayList<String> elementsecond = new ArrayList<String>();
        ArrayList<String> elementlaser = new ArrayList<String>();
        String presetnamepass = null;String presetdespass = null;
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            // Same read as in sendtoprivate: name from column 2 and description from column 8,
            // with the last match winning.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetidget2});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        presetnamepass = session_cursor.getString(2);
                        presetdespass = session_cursor.getString(8);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{presetidget2});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        elementid.add(session_cursor.getString(0));
                        elementminute.add(session_cursor.getString(4));
                        elementsecond.add(session_cursor.getString(5));
                        elementlaser.add(session_cursor.getString(6));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();session_db.close();
        }
        JSONArray elementidbox = new JSONArray(elementid);
        JSONArray elementminutebox = new JSONArray(elementminute);
        JSONArray elementsecondbox = new JSONArray(elementsecond);
        JSONArray elementlaserbox = new JSONArray(elementlaser);
        final String presetnamesend = presetnamepass, presetdessend = presetdespass;
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
                String result = "fail";
                try {
                    JSONObject json_data = new JSONObject();
                    json_data.put("ownerid", ownerget);
                    json_data.put("owner", accnameget);
                    json_data.put("presetname", presetnamesend);
                    json_data.put("presetdate", formattedDateget);
                    json_data.put("presetdes", presetdessend);
                    json_data.put("elementid", elementidbox.toString());
                    json_data.put("elementmin", elementminutebox.toString());
                    json_data.put("elementsec", elementsecondbox.toString());
                    json_data.put("elementlaser", elementlaserbox.toString());
                    result = RequestHandler.sendPost("https://app.example/lightal/addnewpreset.php", json_data);
                } catch (Exception e) {}
                final String reply = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (reply.equals("fail")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject json_data = new JSONObject(reply);
                                String confirmvalue = json_data.getString("confirmvalue");
                                if (confirmvalue.equals("1")) {
                                    // presetnamesend is null when no preset row was found, and
                                    // string concatenation then shows the text "null" in the
                                    // toast.
                                    Toast.makeText(getApplicationContext(), presetnamesend + " " + getResources().getString(R.string.isshare), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Shows a text box prefilled with the preset's current name, which is null when the id matches
     * no row. Saving passes the typed text to editnamefunc, which updates the row whose id is
     * listselectedout.
     */
    private void editn(String presetidss){
        final String presetids = presetidss;
        String[] getnameid = getname(presetids);
        AlertDialog.Builder builder = new AlertDialog.Builder(LightAlOnlineMyShared.this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));
        final EditText input = new EditText(LightAlOnlineMyShared.this);
        input.setText(getnameid[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT );
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                String newname= input.getText().toString();
                editnamefunc(newname);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editnamewindow = builder.create();
        editnamewindow.show();
    }
    /**
     * Writes the new name into session_list for the id in listselectedout, then restarts this
     * activity from its own intent so the lists are rebuilt from the database. An empty string is
     * stored as is.
     */
    private void editnamefunc(String newname){
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("savelist_name", newname);
        session_db.update("session_list", updateValues, "savelist_id = ?", new String[] { String.valueOf(listselectedout) });
        session_db.close();
        // Restarting with getIntent reruns onCreate, so the filters and search mode return to
        // their starting state.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * Rebuilds the grouped data in two passes over the type '2' rows. The first pass collects the
     * distinct days of the rows that pass the filter, in first-seen order. The second pass runs
     * once per day, rescans the table and collects the ids of passing rows on that day. Example:
     * take row A (column 6 "0", day X), row B (column 6 "5", day X) and row C (column 6 "1", day
     * Y). With typechecked holding only 1, the headers are X and Y, with X mapping to A and Y to
     * C. With both 0 and 1, X maps to A and B.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='2'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        // Column 6 decides the category: "0" or "1" means created and any other
                        // value means scanned. The two tests below exclude each other, so a row is
                        // counted at most once.
                        String forlaserid = session_cursor.getString(6);
                        if(typechecked.contains(1)&& (forlaserid.equals("1") || forlaserid.equals("0"))) { //if created
                            // Column 7 holds the stored date and time; checkdate keeps just the
                            // day, which becomes the group key.
                            String getdate = checkdate(session_cursor.getString(7));
                            // The date is checked against every header added so far, so each day
                            // gets one header even when equal dates are not adjacent.
                            if(!listDataHeader.contains(getdate)) {
                                listDataHeader.add(getdate);
                            }
                        }
                        if(typechecked.contains(0) && !forlaserid.equals("1") && !forlaserid.equals("0")) { //if scanned
                            String getdate = checkdate(session_cursor.getString(7));
                            if(!listDataHeader.contains(getdate)) {
                                listDataHeader.add(getdate);
                            }
                        }
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
        // Each header costs one full table scan, so the work grows with the number of headers
        // times the number of rows.
        for(int i = 0;i<listDataHeader.size();i++){
            List<String> presetids = new ArrayList<String>();
            session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
            session_db = session_helper.getWritableDatabase();
            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='2'", null);
                session_cursor.moveToFirst();
                if (session_cursor != null) {
                    if (session_cursor.moveToFirst()) {
                        do {
                            String forlaserid = session_cursor.getString(6);
                            if(typechecked.contains(1)&& (forlaserid.equals("1") || forlaserid.equals("0"))) { //if created
                                String getdate = checkdate(session_cursor.getString(7));
                                if(getdate.equals(listDataHeader.get(i))){
                                    presetids.add(session_cursor.getString(0));
                                }
                            }
                            if(typechecked.contains(0) && !forlaserid.equals("1") && !forlaserid.equals("0")) { //if scanned
                                String getdate = checkdate(session_cursor.getString(7));
                                if(getdate.equals(listDataHeader.get(i))){
                                    presetids.add(session_cursor.getString(0));
                                }
                            }
                        } while (session_cursor.moveToNext());
                    }
                }
            } catch (SQLiteException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
            } finally {
                session_cursor.close();
                session_db.close();
            }
            // The headers came from the same filtered rows in the first pass, so each header gets
            // at least one id unless the table changes between passes.
            listDataChild.put(listDataHeader.get(i), presetids);
        }
        // Every rebuild sets a fresh adapter and child click listener, replacing the previous
        // ones.
        listAdapter = new LightAlOnlineMyShared.ExpandableListAdapter(LightAlOnlineMyShared.this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Looks up the tapped id by group and child position in the same structures the
                // adapter shows.
                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                properties(listselectedout);
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }
    /**
     * Adapts the day headers and their id lists for the expandable list. It keeps the list and map
     * passed in, and child rows look up their name and time in the database when drawn.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context _context;
        private List<String> _listDataHeader; // header titles
        private HashMap<String, List<String>> _listDataChild;
        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }
        /**
         * The group position picks the day string, which keys the map; the child position indexes
         * that day's id list.
         */
        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        }
        /**
         * Ids are plain positions, which is why hasStableIds reports false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        /**
         * Reuses convertView when one is given. Each bind calls getname, so every row drawn,
         * including during scrolling, runs one database query. The row shows the name from column
         * 2 and the time of day cut from column 7.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final String presetid = (String) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }
            String[] getnameid = getname(presetid);
            TextView list = (TextView) convertView.findViewById(R.id.list);
            list.setText(getnameid[0]);
            String getdate = cuttimeshow(getnameid[1]);
            TextView interval = (TextView) convertView.findViewById(R.id.num);
            interval.setText(getdate);
            return convertView;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        }
        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }
            TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerlist);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);
            return convertView;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    /**
     * Returns three values from the session_list row with this id: [0] the name from column 2, [1]
     * the stored date and time from column 7, and [2] column 3. The entries stay null when no row
     * matches, and with several matches the last row wins. Callers here use only [0] and [1].
     */
    private String[] getname(String prsetid){
        String[] getnameid = new String[3];
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{prsetid});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        getnameid[0] = session_cursor.getString(2);
                        getnameid[1] = session_cursor.getString(7);
                        getnameid[2] = session_cursor.getString(3);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
        return getnameid;
    }
    /**
     * Keeps only the day. SimpleDateFormat.parse(String) reads from the start and ignores trailing
     * text, so the time after the date is dropped, and formatting back pads a single-digit day or
     * month with a zero. Returns null when the start of the string does not parse, an empty string
     * for instance.
     */
    private String checkdate(String date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date targetdate = null;
        String gettargetdate=null;
        try {
            targetdate = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            gettargetdate = dateFormat.format(targetdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return gettargetdate;
    }
    /**
     * Keeps only the time: "05-03-2021 14:30" gives "02:30 PM", with the marker text depending on
     * the default locale. hh is the 12-hour hour, so the marker tells morning from afternoon.
     * Returns null when parsing fails.
     */
    private String cuttimeshow(String date){
        // The input must include the time; a day-only string fails to parse and null is returned.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date targetdate = null;
        String gettargetdate=null;
        try {
            targetdate = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("hh:mm a");
            gettargetdate = dateFormat.format(targetdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return gettargetdate;
    }
    /**
     * The back key finishes this screen and opens LightAlOnlinePreset, and the event is then still
     * passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent myIntent = new Intent(LightAlOnlineMyShared.this, LightAlOnlinePreset.class);
            startActivity(myIntent);
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Rebuilds the flat search list from the type '2' rows of the current session_id. Unlike
     * prepareListData, it ignores the category filter but restricts rows by session. It then sizes
     * the ListView to its content and attaches the text filter and the click handler.
     */
    private void listcreate(){
        // Both lists are cleared together so they stay parallel: index d in one matches index d in
        // the other.
        sessionlist.clear();
        listtosearch.clear();
        session_helper = new DbHelperSession(LightAlOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='2'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        sessionmap = new HashMap<String, String>();
                        String sessionid = session_cursor.getString(0);
                        String sessionname = session_cursor.getString(2);
                        sessionmap.put("name", sessionname);
                        sessionmap.put("session_id", sessionid);
                        sessionlist.add(sessionmap);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
        for (int d = 0; d < sessionlist.size(); d++) {
            String name = sessionlist.get(d).get("name");
            listtosearch.add(name);
        }
        // The adapter gets a separate array, so later changes to listtosearch do not show up in
        // it.
        String[] items = listtosearch.toArray(new String[0]);
        adapter = new ArrayAdapter<String>(LightAlOnlineMyShared.this,R.layout.row_list, R.id.list, items);
        listview2.setAdapter(adapter);
        // Size the list to its full content height since it sits inside a ScrollView
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        // Each row is inflated fresh and measured with measure(0, 0), which is UNSPECIFIED in both
        // directions, so it reports its natural height.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // The summed height is doubled, then one divider height is added per gap between rows;
        // five rows, for example, give four dividers. With no rows the divider term is minus one
        // divider height. requestLayout applies the changed params.
        params.height = totalHeight*2 + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        searchedit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // The filter works on the adapter's own copy, so positions in the shown list can
                // differ from positions in listtosearch.
                adapter.getFilter().filter(text);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Abstract Method of TextWatcher Interface.
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Abstract Method of TextWatcher Interface.
            }
        });
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The shown text is mapped back through listtosearch because filtering shifts
                // positions.
                int index = FilteredRow.indexOf(adapter, position, listtosearch);
                // index points into sessionlist, which keeps the same order as listtosearch, so
                // this yields the savelist_id of the tapped name.
                String prsetid = sessionlist.get(index).get("session_id");
                properties(prsetid);
            }
        });
    }
}
