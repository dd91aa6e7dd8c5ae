/*
 * Lists saved presets from the local session database (session_list rows whose type is '1') and
 * lets the user share one to the online preset server or send it to another user's box by number.
 * prepareListData groups the rows into one header per day, with preset ids as children, for the
 * inner ExpandableListAdapter, whose rows look up each id's name and time through getname. The two
 * type checkboxes rebuild that list from typechecked, and the search checkbox swaps it for a flat,
 * filterable ListView built by listcreate. Clicking an entry opens properties, which leads to
 * sendtoserver, or through inboxsend and userlisting to sendtoprivate. These read the preset on
 * the UI thread, post it on a worker thread and report back through toasts posted with
 * runOnUiThread. All database work reuses the shared session_helper, session_db and session_cursor
 * fields, opened and closed inside each method.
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

/**
 * The account code, account name, language and the timestamp sent with every preset are read once
 * in onCreate. They stay fixed for the life of the screen.
 */
public class RStarOnlineMyShared extends Activity {

    //----------------------------------------------------------------------------------------------------------------------

    private ExpandableListAdapter listAdapter;

    /**
     * Grouped view of the presets, shown while the search checkbox is off and hidden while it is
     * on.
     */
    private ExpandableListView expListView;

    /**
     * Day keys in "dd-MM-yyyy" form, in the order each day first appears in the query.
     * prepareListData replaces this list on each rebuild.
     */
    private List<String> listDataHeader;

    /**
     * Maps each day key in listDataHeader to the column-0 ids of the rows on that day. The adapter
     * and the child click handler read it through the header's position.
     */
    private HashMap<String, List<String>> listDataChild;

    //---------------------------------------------------------------------------------------------------------------

    private String listselectedout;

    /**
     * Cursor, database and helper shared by every query method. Each method reassigns them and
     * closes the cursor and database in its finally block, so the calls must not overlap; all of
     * them run on the UI thread.
     */
    private Cursor session_cursor;
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;

    /**
     * One map per row found by listcreate, with keys "name" and "session_id". The "session_id"
     * value holds the row's column 0, which properties takes as a savelist_id.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<>();
    /**
     * Reassigned to a fresh map for each row in listcreate, so every entry in sessionlist is a
     * separate object.
     */
    private HashMap<String, String> sessionmap = new HashMap<>();

    /**
     * Read from the "session" preferences (0 when unset) and used only to filter the search list
     * in listcreate.
     */
    private int session_id;
    //
    private String formattedDate;

    /**
     * Sent as "ownerid" by sendtoserver; null when the "activatecode" key was never stored.
     */
    private String acccode;

    /**
     * Sent as "owner" by both senders; null when "clientacc" is unset.
     */
    private String accname;

    /**
     * Language index 0–6 that picks the locale in onCreate.
     */
    private int lang;

    /**
     * Labels of the properties menu; an item's index is the option number its handler receives.
     */
    private CharSequence[] opt;

    /**
     * Non-cancelable loading popup, shown only by the online-preset button.
     */
    private Dialog dialog;

    /**
     * Name of the box owner from the last userlisting reply; sendtoprivate's success toast reads
     * it.
     */
    private String username;
    /**
     * "matchd" flag from the last userlisting reply; "1" means the box number matched.
     */
    private String matchd;
    /**
     * Holds whichever input dialog (box number or rename) was created last.
     */
    private AlertDialog editnamewindow;

    /**
     * The "scanned" box controls value 0 in typechecked and "createdscan" controls value 1.
     * "csearch" switches to the search list.
     */
    private CheckBox scanned;
    private CheckBox createdscan;
    private CheckBox csearch;

    /**
     * Row kinds to show: 1 keeps rows whose column 6 is "0" or "1", and 0 keeps every other
     * column-6 value. When empty, prepareListData finds no headers.
     */
    private ArrayList<Integer> typechecked = new ArrayList<>();

    /**
     * Scroll container of the search list, made visible only in search mode.
     */
    private ScrollView forlist;
    /**
     * Flat search list. listcreate sets its height from its rows because it sits inside forlist.
     */
    private ListView listview2 = null;
    /**
     * Filter text for the search list, visible only while csearch is checked.
     */
    private EditText searchedit;

    /**
     * Names in the same order as sessionlist, so an index into one is valid for the other.
     */
    private ArrayList<String> listtosearch = new ArrayList<>();
    /**
     * Adapter of the search list; its filter narrows the rows shown as text is typed.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Setup order matters: the locale is applied before any string is read, the layout is set
     * before any view is looked up, and typechecked is filled before the first prepareListData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The POST requests below run on their own threads. permitAll is kept from when they ran on
        // the UI thread, where StrictMode's network check would throw NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Captures the moment the screen opens; later shares send this time, not the time of the
        // send.
        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // The pattern uses the default locale, e.g. a screen opened at 14:30 yields a value ending
        // in "14:30".
        formattedDate = df.format(c.getTime());

        //GET CLOUD ACCOUNT
        SharedPreferences sp1 = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        // Both values come from the "serialnum" preferences; missing keys leave them null.
        acccode = sp1.getString("activatecode", null);
        accname = sp1.getString("clientacc", null);

        // The labels are read after the locale switch below. Their order fixes the option indexes
        // used in properties: 0 share, 1 send, 2 cancel.

        //STR local language checking
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Language index stored by the settings, defaulting to 0 (English).
        lang = sp.getInt("language", 0);

        // A fresh Configuration gets only the chosen locale. An index outside 0–6 sets no locale
        // before updateConfiguration runs.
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
            config.locale = Locale.CHINESE;
        }
        // Applies the locale to this app's resources, so each getString after this returns text in
        // the chosen language.
        getResources().updateConfiguration(config, null);
        opt = new CharSequence[]{getResources().getString(R.string.share), getResources().getString(R.string.send), getResources().getString(R.string.cancel)};

        // Title and content are set now; the popup is shown only when leaving for
        // RStarOnlinePreset.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        // With both flags off, neither a tap outside nor the back key closes the popup; only
        // dismiss does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // findViewById only works after this call, so every lookup below depends on it.
        setContentView(R.layout.activity_mysharedpreset);

        ImageView elemLOGO;
        elemLOGO = (ImageView) findViewById(R.id.elemenetlogo);
        elemLOGO.setImageResource(R.drawable.icorstar);

        //SESSIONLIST - SETTING
        SharedPreferences sp2 = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        // Stored session number for listcreate's filter, 0 when none is stored.
        session_id = sp2.getInt("session_id", 0);

        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);
        searchedit = (EditText) findViewById(R.id.search);
        // The filter field starts hidden because the screen opens in grouped mode.
        searchedit.setVisibility(View.GONE);

        scanned = (CheckBox) findViewById(R.id.scanned);
        createdscan = (CheckBox) findViewById(R.id.createdscan);
        csearch = (CheckBox) findViewById(R.id.csearch);

        // Both types start checked, and typechecked is filled to match so the first build shows
        // every row kind.
        scanned.setChecked(true);
        createdscan.setChecked(true);
        typechecked.add(0);
        typechecked.add(1);

        // Builds headers and children from the database and installs a new adapter on expListView.
        prepareListData();

        scanned.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View scanView) {

                boolean ischeck = ((CheckBox) scanView).isChecked();

                // Checking adds 0 and rebuilds. Unchecking removes it by value: Integer.valueOf
                // selects remove(Object), since remove(int) would drop an element by index.
                if (ischeck) {
                    scanned.setChecked(true);
                    typechecked.add(0);
                    //SESSIONLIST - SETTING
                    prepareListData();
                    expListView.invalidateViews();
                } else {
                    //SESSIONLIST - SETTING
                    typechecked.remove(Integer.valueOf(0));
                    prepareListData();
                    expListView.invalidateViews();
                }

            }
        });

        createdscan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View createdscanView) {

                boolean ischeck1 = ((CheckBox) createdscanView).isChecked();

                // Same pattern as the scanned box, for value 1: add on check, remove by value on
                // uncheck, then rebuild.
                if (ischeck1) {
                    createdscan.setChecked(true);
                    typechecked.add(1);
                    //SESSIONLIST - SETTING
                    prepareListData();
                    expListView.invalidateViews();
                } else {
                    //SESSIONLIST - SETTING
                    typechecked.remove(Integer.valueOf(1));
                    prepareListData();
                    expListView.invalidateViews();
                }

            }
        });

        csearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View csearchView) {

                boolean ischeck2 = ((CheckBox) csearchView).isChecked();

                // Entering search mode hides the grouped list and clears typechecked. The type
                // boxes are unchecked and hidden so they cannot be toggled while searching.
                if (ischeck2) {
                    csearch.setChecked(true);
                    forlist.setVisibility(View.VISIBLE);
                    searchedit.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    scanned.setChecked(false);
                    createdscan.setChecked(false);
                    typechecked.clear();
                    // Loads this session's rows into listview2 and sizes it to fit its rows.
                    listcreate();
                    listview2.invalidateViews();
                    scanned.setVisibility(View.INVISIBLE);
                    createdscan.setVisibility(View.INVISIBLE);

                } else {
                    // Leaving search mode restores both types. typechecked was cleared on entry
                    // and the boxes were hidden, so adding 0 and 1 here cannot create duplicates.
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

        // The back button closes this screen and opens MainActivity.
        ImageButton back_bt = (ImageButton) findViewById(R.id.imageButton2);

        back_bt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();

                Intent intMain = new Intent(RStarOnlineMyShared.this, MainActivity.class);

                //Start activity
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intMain);
            }
        });

        // The main button closes this screen and opens RStarMain.
        ImageButton main_bt = (ImageButton) findViewById(R.id.imageButton3);

        main_bt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(RStarOnlineMyShared.this, RStarMain.class));
            }
        });

        // Goes to RStarOnlinePreset with the loading popup showing; finish runs after
        // startActivity.
        ImageButton onlinepreset_bt = (ImageButton) findViewById(R.id.imageButton6);

        onlinepreset_bt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The loading popup is shown before switching to RStarOnlinePreset and is
                // dismissed in onDestroy.
                dialog.show();
                Intent intent = new Intent(RStarOnlineMyShared.this, RStarOnlinePreset.class);

                //Start activity
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the popup window from outliving the activity,
        // which Android would report as a leaked window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------------------
    private void properties(final String presetids) {

        // Menu for one preset, titled with its name from getname.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getname(presetids)[0]);
        // Option 0 shares to the server and option 1 asks for a box number. Option 2 (cancel) has
        // no branch, and the dialog closes on any item tap.
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface mydialog, int option) {

                if (option == 0) {
                    try {
                        // sendtoserver declares JSONException, which can only come from building
                        // its arrays before its thread starts; it is only printed here.
                        sendtoserver(presetids);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (option == 1) {
                    // Asks for the target box number first; the preset is sent only after the
                    // server confirms the box.
                    inboxsend(presetids);
                }
            }
        });

        builder.show();

    }

    /**
     * Shows a numeric box-number prompt. Send passes the typed text to userlisting, and cancel
     * closes the prompt.
     */
    private void inboxsend(final String presetid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.inbox));
        builder.setMessage(getResources().getString(R.string.insertbox));
        // Use an EditText view to get user input.
        final EditText input = new EditText(this);
        // The number keypad limits typing to digits, but an empty entry is still passed on.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String inputboxid = input.getText().toString();
                userlisting(presetid, inputboxid);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Kept in editnamewindow, replacing any earlier input dialog held there.
        editnamewindow = builder.create();
        editnamewindow.show();
    }

    /**
     * Asks the server whether the box number exists. The request runs on a worker thread, and the
     * reply is handled on the UI thread, which goes on to sendtoprivate.
     */
    private void userlisting(final String presetid, String boxidinput) {

        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        // Stays "fail" when building or sending the request throws, because the catch leaves it
        // untouched; the UI step treats that value as no connection.
        String userlist = "fail";

        try {

            JSONObject postDataParams = new JSONObject();
            // The box number goes in the "func" field.
            postDataParams.put("func", boxidinput);

            userlist = RequestHandler.sendPost("https://presets.example/receivedbox/userlist.php", postDataParams);

        } catch (Exception e) {
        }

        // Copied to a final local so the UI-thread runnable can read it.
        final String reply = userlist;
        // Toasts and the follow-on database reads in sendtoprivate must run on the UI thread, so
        // the reply is handled there.
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {

            try {

                // The reply must be a JSON object with string fields "matchd" and "name"; a
                // missing field or non-JSON text ends in the "JERROR" toast.
                JSONObject jObject = new JSONObject(reply);
                // Both values go into fields: username is read later by sendtoprivate's success
                // toast.
                matchd = jObject.getString("matchd");
                username = jObject.getString("name");

                // Only "1" counts as a match; any other value shows the wrong-box message and
                // sends nothing.
                if (matchd.equals("1")) {
                    // Runs here on the UI thread; its own network call then moves to a new worker
                    // thread.
                    sendtoprivate(presetid, boxidinput);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongboxid), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "JERROR", Toast.LENGTH_SHORT).show();
            }
        }
            }
        });
            }
        }).start();
    }

    /**
     * Collects one preset's name, description and elements from the local database and posts them
     * with type "1" to the given box. The result shows as a toast naming the user found by
     * userlisting.
     */
    private void sendtoprivate(String psid, String boxidinput) throws JSONException {

        // Copied to locals before the worker thread starts, so it sends the values held at this
        // moment.
        String owner = accname;
        String presetdate = formattedDate;

        // Stay null when no session_list row has this id; a null is then sent to the request as
        // is.
        String getname = null;
        String getdes = null;

        ArrayList<String> elemlist = new ArrayList<>();
        ArrayList<String> minlist = new ArrayList<>();
        ArrayList<String> seclist = new ArrayList<>();
        ArrayList<String> laserlist = new ArrayList<>();

        //PRESETNAME AND DES

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {

            // Column 2 holds the preset name and column 8 its description. With several matching
            // rows, the last one read wins.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{String.valueOf(psid)});

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {
                    getname = session_cursor.getString(2);
                    getdes = session_cursor.getString(8);

                } while (session_cursor.moveToNext());

            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();

        }

        //PRESETELEM

        session_helper = new DbHelperSession(this);
        // A second open-and-close of the shared database for the element rows.
        session_db = session_helper.getWritableDatabase();

        try {

            // Each session_element row with this id adds one entry to each of the four lists, from
            // columns 0, 4, 5 and 6. Index i of every list therefore belongs to the same element.
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{String.valueOf(psid)});

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {

                    elemlist.add(session_cursor.getString(0));
                    minlist.add(session_cursor.getString(4));
                    seclist.add(session_cursor.getString(5));
                    laserlist.add(session_cursor.getString(6));

                } while (session_cursor.moveToNext());

            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();

        }

        // Each list becomes a JSON array and is sent as its string form, e.g. two rows give
        // something like ["a","b"] in "elementid".
        JSONArray myElem = new JSONArray(elemlist);
        JSONArray myMin = new JSONArray(minlist);
        JSONArray mySec = new JSONArray(seclist);
        JSONArray myLaser = new JSONArray(laserlist);
        // Final copies so the worker thread can read the values found above.
        final String sendname = getname;
        final String senddes = getdes;

        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        // Stays "fail" when the post throws; the UI step then shows the no-connection toast.
        String presetinformation = "fail";

        try {

            JSONObject postDataParams = new JSONObject();
            // The box number is sent as typed; type "1" marks the box send, a field sendtoserver
            // never sets.
            postDataParams.put("boxid", boxidinput);
            postDataParams.put("owner", owner);
            postDataParams.put("presetname", sendname);
            postDataParams.put("presetdate", presetdate);
            postDataParams.put("presetdes", senddes);
            postDataParams.put("type", "1");
            // The four arrays go as separate string fields, so the receiver must pair them by
            // index.
            postDataParams.put("elementid", myElem.toString());
            postDataParams.put("elementmin", myMin.toString());
            postDataParams.put("elementsec", mySec.toString());
            postDataParams.put("elementlaser", myLaser.toString());

            presetinformation = RequestHandler.sendPost("https://presets.example/receivedbox/sendpreset.php", postDataParams);

        } catch (Exception e) {
        }

        final String reply = presetinformation;
        runOnUiThread(new Runnable() {
            public void run() {
        // A "confirmvalue" of "1" means the preset was received. Any other value or unparsable
        // reply gets the no-connection toast.
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {

            try {
                JSONObject presetinfo = new JSONObject(reply);
                String confirmvalue = presetinfo.getString("confirmvalue");

                if (confirmvalue.equals("1")) {
                    // username is the field last set by userlisting, which called this method.
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.send) + " to " + username, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            }

        }
            }
        });
            }
        }).start();

    }

    //------------------------------------------------------------------------------------------------------

    private void sendtoserver(final String psid1) throws JSONException {

        // Same steps as sendtoprivate. This request sends the account code as "ownerid" and sends
        // no box number or type.
        String accountcode = acccode;
        String owner = accname;
        String presetdate = formattedDate;

        String getname = null;
        String getdes = null;

        ArrayList<String> elemlist = new ArrayList<>();
        ArrayList<String> minlist = new ArrayList<>();
        ArrayList<String> seclist = new ArrayList<>();
        ArrayList<String> laserlist = new ArrayList<>();

        //PRESETNAME AND DES

        session_helper = new DbHelperSession(this);
        // Name from column 2 and description from column 8 of the preset's row; the last matching
        // row wins.
        session_db = session_helper.getWritableDatabase();

        try {

            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{String.valueOf(psid1)});

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {
                    getname = session_cursor.getString(2);
                    getdes = session_cursor.getString(8);

                } while (session_cursor.moveToNext());

            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();

        }

        //PRESETELEM

        session_helper = new DbHelperSession(this);
        // Element columns 0, 4, 5 and 6 go into four index-aligned lists, as in sendtoprivate.
        session_db = session_helper.getWritableDatabase();

        try {

            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{String.valueOf(psid1)});

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {

                    elemlist.add(session_cursor.getString(0));
                    minlist.add(session_cursor.getString(4));
                    seclist.add(session_cursor.getString(5));
                    laserlist.add(session_cursor.getString(6));

                } while (session_cursor.moveToNext());

            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();

        }

        // The arrays are built here because the JSONArray constructor can throw the JSONException
        // this method declares.
        JSONArray myElem = new JSONArray(elemlist);
        JSONArray myMin = new JSONArray(minlist);
        JSONArray mySec = new JSONArray(seclist);
        JSONArray myLaser = new JSONArray(laserlist);
        final String sendname = getname;
        final String senddes = getdes;

        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String presetinformation = "fail";

        try {

            JSONObject postDataParams = new JSONObject();
            // acccode or accname may be null when the preferences were never filled. With
            // org.json, a null value passed to put leaves that key out of the request.
            postDataParams.put("ownerid", accountcode);
            postDataParams.put("owner", owner);
            postDataParams.put("presetname", sendname);
            postDataParams.put("presetdate", presetdate);
            postDataParams.put("presetdes", senddes);
            postDataParams.put("elementid", myElem.toString());
            postDataParams.put("elementmin", myMin.toString());
            postDataParams.put("elementsec", mySec.toString());
            postDataParams.put("elementlaser", myLaser.toString());

            // Any exception from building or posting leaves presetinformation as "fail".
            presetinformation = RequestHandler.sendPost("https://presets.example/rstar/addnewpreset.php", postDataParams);

        } catch (Exception e) {
        }

        final String reply = presetinformation;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {

            try {
                JSONObject presetinfo = new JSONObject(reply);
                String confirmvalue = presetinfo.getString("confirmvalue");

                if (confirmvalue.equals("1")) {
                    // On success the toast shows the preset name followed by the shared text.
                    Toast.makeText(getApplicationContext(),sendname + " " + getResources().getString(R.string.isshare), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            }

        }
            }
        });
            }
        }).start();

    }

    //--------------------------------------------------------------------------------------------------------

    private void editn(final String psid2) {

        // Loads the preset's current name (element 0) to prefill the rename field.
        String[] editdata = getname(psid2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));

        // Use an EditText view to get user input.
        final EditText input = new EditText(this);
        // The field starts with the current name, so saving it unchanged writes the same name
        // back.
        input.setText(editdata[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String inputname = input.getText().toString();
                // The typed name goes to editnamefunc, which updates the row held in
                // listselectedout, not psid2.
                editnamefunc(inputname);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // Stored in editnamewindow, the same field used by inboxsend's prompt.
        editnamewindow = builder.create();
        editnamewindow.show();
    }

    /**
     * Writes the new name into the session_list row whose savelist_id equals listselectedout, then
     * restarts this screen so the list reloads from the database.
     */
    private void editnamefunc(String inputname2) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("savelist_name", inputname2);//set on database

        // listselectedout is set only by a child click in the grouped list. Its value picks the
        // row; the text in the rename field only sets the new name.
        session_db.update("session_list", values, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});

        session_db.close();

        // Reusing getIntent restarts this screen, and the new instance rebuilds its lists from the
        // updated database.
        Intent intent = getIntent();
        finish();
        startActivity(intent);

    }

    //----------------------------------------------------------------------------------------------------------------------------------

    // preparing list data
    private void prepareListData() {
        // Fresh collections on each call; the adapter from an earlier build keeps its own
        // references until a new adapter replaces it below.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // To get header

        session_helper = new DbHelperSession(this);
        // First pass: collect the distinct days to use as headers.
        session_db = session_helper.getWritableDatabase();

        try {

            // Only rows with type '1' are read; column 6 then decides which checkbox covers each
            // row.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='1'", null);

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {

                    // Column 6 picks the row's kind: "0" or "1" belongs to value 1 in typechecked,
                    // any other value to value 0.
                    String sesstype = session_cursor.getString(6);

                    // checkdate cuts column 7 to its day, so rows from the same day share one
                    // header whatever their time.
                    if (typechecked.contains(1) && (sesstype.equals("1") || sesstype.equals("0"))) {

                        String newtime = checkdate(session_cursor.getString(7));

                        // A header is added only when no header with this date exists yet, so
                        // each day gets one header even when equal dates are not adjacent.
                        if (!listDataHeader.contains(newtime)) {
                            listDataHeader.add(newtime);//Add header
                        }

                    }

                    // Opposite test from the one above, so a row can match at most one of the two
                    // branches.
                    if (typechecked.contains(0) && !sesstype.equals("1") && !sesstype.equals("0")) {

                        String newtime = checkdate(session_cursor.getString(7));

                        if (!listDataHeader.contains(newtime)) {
                            listDataHeader.add(newtime);//Add header
                        }

                    }

                } while (session_cursor.moveToNext());
            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();
        }

        // To get child
        for (int ietemIndex = 0; ietemIndex < listDataHeader.size(); ietemIndex++) {//looping item list

            // Second pass: for each header the whole query is run again, so N headers cost N+1
            // queries, e.g. 3 days take 4 reads.
            List<String> item = new ArrayList<String>();

            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();

            try {

                // Same query and the same two type tests as the first pass, so every child matches
                // a header found there.
                session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='1'", null);

                session_cursor.moveToFirst();
                if (session_cursor != null && session_cursor.moveToFirst()) {

                    do {

                        String sesstype = session_cursor.getString(6);

                        if (typechecked.contains(1) && (sesstype.equals("1") || sesstype.equals("0"))) {

                            String newtime = checkdate(session_cursor.getString(7));

                            // A row joins this header when its day matches. Its column-0 id is
                            // stored, and the adapter turns it back into a name and time.
                            if (newtime.equals(listDataHeader.get(ietemIndex))) {
                                item.add(session_cursor.getString(0));
                            }

                        }

                        if (typechecked.contains(0) && !sesstype.equals("1") && !sesstype.equals("0")) {

                            String newtime = checkdate(session_cursor.getString(7));

                            if (newtime.equals(listDataHeader.get(ietemIndex))) {
                                item.add(session_cursor.getString(0));
                            }

                        }
                    } while (session_cursor.moveToNext());

                }
            } catch (SQLiteException e) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

            } finally {

                session_cursor.close();
                session_db.close();
            }

            // Every header gets a list, possibly empty, so adapter lookups by header never return
            // null.
            listDataChild.put(listDataHeader.get(ietemIndex), item);// assign each into list_group_position

        }

        // The adapter gets the same collections, so positions in the view map straight to
        // positions in these fields.
        listAdapter = new ExpandableListAdapter(RStarOnlineMyShared.this, listDataHeader, listDataChild);

        expListView.setAdapter(listAdapter);// setting list adapter

        // The listener reads the fields, not the adapter; both hold the same data until the next
        // rebuild.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Remembers the id for editnamefunc and opens its option menu.
                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                properties(listselectedout);
                // Returning false leaves the click unconsumed, so the default handling also runs.
                return false;

            }

        });

    }

    //--------------------------------------------------------------------------------------------------

    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Used only to get the layout inflater.
         */
        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        /**
         * Holds the given list and map by reference without copying them.
         */
        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        /**
         * Looks up the group's header, then takes the child at that index in the header's list.
         */
        @Override
        public Object getChild(int groupPosition, int childPosititon) {

            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        /**
         * Ids are plain positions; hasStableIds returns false to match.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses convertView when given. Each call queries the database through getname to fill
         * the name and time.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }

            // Element 0 is the name and element 1 the stored "dd-MM-yyyy HH:mm" time. Both are
            // null when the id has no row.
            String[] itemtoshowdata = getname(childText);

            TextView txtListChild = (TextView) convertView
                    .findViewById(R.id.list);

            txtListChild.setText(itemtoshowdata[0]);

            // Only the clock time is shown because the group header already shows the day, e.g.
            // "14:05" shows as "02:05 PM" in an English default locale.
            String timeshow = cuttimeshow(itemtoshowdata[1]);

            TextView datetimeshow = (TextView) convertView
                    .findViewById(R.id.num);

            datetimeshow.setText(timeshow);

            return convertView;
        }

        /**
         * Relies on every header having a list in the map, which prepareListData guarantees.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        /**
         * One group per distinct day found in the first pass.
         */
        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Inflates the header layout only when no view is being reused, then sets the day text in
         * bold.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.headerlist);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        /**
         * False because the ids are positions, which change when the list is rebuilt.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * True so child clicks reach the OnChildClickListener set in prepareListData.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Returns one session_list row's fields by savelist_id: [0] name from column 2, [1] date and
     * time from column 7, [2] column 3.
     */
    private String[] getname(String psid3) {

        // Elements stay null when no row matches, so callers may receive nulls.
        String[] datain = new String[3];

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {

            // The id is passed as a bound argument. If ids repeat, the loop leaves the last row's
            // values.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{String.valueOf(psid3)});

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {
                    datain[0] = session_cursor.getString(2);
                    datain[1] = session_cursor.getString(7);
                    datain[2] = session_cursor.getString(3);
                } while (session_cursor.moveToNext());
            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();

        }

        // A new array on each call, so callers can keep it safely between calls.
        return datain;

    }

    //-----------------------------------------------------------------------------------------------

    private String checkdate(String datetime) {

        // Stays null when parsing fails, so callers can get null back.
        String result = null;

        // Parses only the leading day part; SimpleDateFormat.parse(String) stops after the pattern
        // and ignores trailing text such as " 14:30".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        try {

            // Formatting back with the same pattern normalises the day, e.g. "5-3-2024 09:00"
            // becomes "05-03-2024".
            Date date = dateFormat.parse(datetime);
            SimpleDateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy");
            result = outFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // prepareListData compares these strings to group rows by day.
        return result;
    }

    //-----------------------------------------------NEW FILTER TIME----------------------------------------
    private String cuttimeshow(String datetime) {

        // Null when the input does not match "dd-MM-yyyy HH:mm".
        String result = null;

        // Needs the full date and time; a value holding only the day fails to parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        try {

            Date date = dateFormat.parse(datetime);
            // 12-hour clock with marker, e.g. 21:40 becomes "09:40 PM". The marker text follows
            // the default locale, not the language chosen in onCreate.
            SimpleDateFormat outFormat = new SimpleDateFormat("hh:mm a");
            result = outFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Shown in the child row's time field.
        return result;
    }

    //--------------------------------------END NEW FILTER TIME----------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key closes this screen and opens RStarOnlinePreset instead of only returning to
        // the previous screen.
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(RStarOnlineMyShared.this, RStarOnlinePreset.class));
        }

        // The key event is still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    //---------------------------------------------------------------------------------------------------------------

    private void listcreate(){

        // Both lists are emptied first so each rebuild starts from the current database contents.
        sessionlist.clear();
        listtosearch.clear();

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {

            // Selects rows of the stored session_id with type '1'; unlike prepareListData, there
            // is no filter on column 6 here.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='1'", null);

            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {

                do {

                    sessionmap = new HashMap<>();

                    // Column 0 is the row id that properties takes as a savelist_id, even though
                    // it is stored under "session_id".
                    String sessionid = session_cursor.getString(0);
                    String name = session_cursor.getString(2);

                    sessionmap.put("name", name);
                    // Each map holds one row's name and id, added in query order.
                    sessionmap.put("session_id", sessionid);
                    sessionlist.add(sessionmap);

                } while (session_cursor.moveToNext());
            }

        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            session_cursor.close();
            session_db.close();

        }

        // Copies the names in the same order, so index i matches sessionlist entry i.
        for (int i = 0; i < sessionlist.size(); i++) {

            String name = sessionlist.get(i).get("name");

            listtosearch.add(name);
        }

        //2 - ADAPTER SETTING
        String[] values = listtosearch.toArray(new String[0]);

        // Each row uses R.layout.row_list with its text in R.id.list, and the string array is the
        // data the filter works on.
        adapter = new ArrayAdapter<>(this, R.layout.row_list, R.id.list, values);

        listview2.setAdapter(adapter);

        // Adds up padding and the measured height of every row so the list can show all rows
        // inside the ScrollView.
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);

            // Rows built without a parent have no layout params, and a ViewGroup row may need them
            // before it can be measured.
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // UNSPECIFIED lets each row take its natural height, which is then added to the total.
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // The sum is doubled, then dividers are added, e.g. 3 rows of 40 px, no padding and 2 px
        // dividers give 120 × 2 + 2 × 2 = 244 px.
        params.height = totalHeight * 2 + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();

        // Every change to the text refilters the adapter. ArrayAdapter's filter keeps rows whose
        // text, or a word in it, starts with the typed text, ignoring case.
        searchedit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });

        // Row taps open the same option menu as the grouped list, for the row's id.
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter position counts rows left after filtering, so the picked text is
                // mapped back through listtosearch, which runs parallel to sessionlist.
                int setposition = FilteredRow.indexOf(adapter, position, listtosearch);

                // The index found in listtosearch reads the matching map, because the two lists
                // are parallel.
                String psid = sessionlist.get(setposition).get("session_id");

                properties(psid);
            }
        });

    }

}
