/*
 * Shows the current session's saved presets and a built-in library in one expandable list, and
 * lets the user play, rename, re-describe, delete or copy them. prepareListData fills a header
 * list and a header-keyed child map: group 0 holds def_playlist ids, and each later group is one
 * dd-MM-yyyy date holding that day's session_list ids, filtered by the values the two checkboxes
 * keep in typechecked. A third checkbox swaps to listcreate's flat list of preset names filtered
 * by typed text. A child click stores the id in listselectedout and opens an option dialog whose
 * actions read that field. Each database write here ends by finishing and restarting this activity
 * with its own intent so the lists are rebuilt, and onResume does the same after a screen started
 * with getback set returns.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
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

public class RStarPreset extends Activity {

    /**
     * Rebuilt by every prepareListData call; it holds the same header list and child map objects
     * that the activity fields point to at that moment.
     */
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * Read once in onCreate from the "session" preferences (0 when unset); it limits every
     * session_list query to this session's rows and is stored on presets copied from the library.
     */
    private int session_id;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<>();
    private HashMap<String, String> sessionmap = new HashMap<>();
    /**
     * Id of the last tapped row, as text. It is set by the child click listener, and the rename,
     * description and delete handlers read it instead of their own parameters, so it must be set
     * before those dialogs open.
     */
    private String listselectedout;
    private CharSequence[] opt, optd;
    private AlertDialog editnamewindow, deledia;
    /**
     * Holds the row kinds still shown: 0 while the scanned box is checked, 1 while createdscan is
     * checked. prepareListData tests it with contains, so the list's order does not matter.
     */
    private ArrayList<Integer> typechecked = new ArrayList<>();
    private EditText searchedit;
    private ArrayAdapter<String> adapter;
    private ListView listview2 = null;
    private CheckBox scanned,createdscan,csearch;
    /**
     * Set to 1 whenever another screen is started from here; onResume sees it on return and
     * restarts this activity so changes made elsewhere show up.
     */
    private int getback = 0;
    private int sheight,swidth;
    private ScrollView forlist;
    private ArrayList<String> listtosearch = new ArrayList<>();
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    /**
     * Name and description of the library preset last opened in the popup; savetopreset copies
     * them into the new session_list row.
     */
    private String presetname,presetdes;
    /**
     * Element rows of the library preset shown in the popup. They are filled by
     * initiatePopupWindowdef, drawn by its adapter and written out by savetopreset in list order.
     */
    private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<>();
    private Button downloadbtnpop;
    private DbHelperDefPlaylist defplaylist_helper;
    private SQLiteDatabase defplaylist_db;
    private Cursor defplaylist_cursor;
    private int lang;
    private Dialog dialog;
    /**
     * Kept so listcreate can detach the previous watcher before it adds a new one. Otherwise each
     * search toggle would stack another watcher on the same field.
     */
    private TextWatcher searchwatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts StrictMode's thread checks for the main thread, which is where every database open
        // and query in this class runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The stored language index picks the locale below; 0 is English. Any index outside 0 to 6
        // leaves the new Configuration's locale unset.
        lang = prefs.getInt("language",0);
        Configuration config = new Configuration();
        if (lang==0){
            config.locale = Locale.ENGLISH;
        } else if (lang==1){
            config.locale = new Locale("zh", "TW");
        } else if (lang==2){
            config.locale = Locale.JAPANESE;
        } else if (lang==3){
            config.locale = new Locale("ru", "RU");
        } else if (lang==4){
            config.locale = new Locale("hu", "HU");
        } else if (lang==5){
            config.locale = new Locale("vi", "VN");
        } else if (lang==6){
            config.locale = Locale.CHINESE;
        }
        // Applied before any string resource is read, so the dialog labels and titles built later
        // come from the chosen language.
        getResources().updateConfiguration(config, null);

        // These labels are read after the locale above is applied. Their order matches the item
        // indexes handled in properties and propertiesdef.
        opt = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.editname),
                getResources().getString(R.string.infoedit), getResources().getString(R.string.delete)};

        optd = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.infoh)};

        //loading screen
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        // The loading dialog cannot be closed by a tap or by the back key. It is shown only by the
        // online button and is dismissed in onDestroy.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        setContentView(R.layout.activity_presets);

        // Pixel width and height of the default display, kept for sizing the library popup 50 px
        // smaller in each direction.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        SharedPreferences prefs2 = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = prefs2.getInt("session_id",0);

        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);

        searchedit = (EditText) findViewById(R.id.search);

        // The search field stays hidden until the csearch box switches to the flat search list.
        searchedit.setVisibility(View.GONE);

        scanned = (CheckBox) findViewById(R.id.scanned);
        createdscan = (CheckBox) findViewById(R.id.createdscan);
        csearch = (CheckBox) findViewById(R.id.csearch);

        // Both filters start checked, matching the two values added to typechecked just below.
        scanned.setChecked(true);
        createdscan.setChecked(true);

        typechecked.add(0);
        typechecked.add(1);

        // preparing list data
        prepareListData();

        scanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    scanned.setChecked(true);
                    // num is an Integer so that the remove call further down uses remove(Object)
                    // and drops the value 0; with an int argument, List.remove would remove the
                    // element at index 0 instead.
                    Integer num=0;
                    typechecked.add(num);
                    prepareListData();
                    expListView.invalidateViews();
                } else{
                    Integer num=0;
                    // Removes only the first matching value. The box toggles between add and
                    // remove, so the list holds at most one 0 from this box.
                    typechecked.remove(num);
                    prepareListData();
                    expListView.invalidateViews();
                }

            }
        });

        createdscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    createdscan.setChecked(true);
                    // Boxed for the same reason as in the scanned listener: remove(Object) drops
                    // the value 1, not whatever element sits at index 1.
                    Integer num=1;
                    typechecked.add(num);
                    prepareListData();
                    expListView.invalidateViews();
                } else{
                    Integer num=1;
                    typechecked.remove(num);
                    prepareListData();
                    expListView.invalidateViews();
                }
            }
        });

        // Turning search on hides the grouped list, clears both filters and builds the flat name
        // list. Turning it off restores both filters to checked and rebuilds the groups, so the
        // checkbox state and typechecked agree again.
        csearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    csearch.setChecked(true);
                    forlist.setVisibility(View.VISIBLE);
                    searchedit.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    scanned.setChecked(false);
                    createdscan.setChecked(false);
                    typechecked.clear();
                    listcreate();
                    listview2.invalidateViews();
                    // INVISIBLE rather than GONE, so the two filter boxes keep their space in the
                    // layout while search is on.
                    scanned.setVisibility(View.INVISIBLE);
                    createdscan.setVisibility(View.INVISIBLE);
                } else{
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    scanned.setChecked(true);
                    createdscan.setChecked(true);
                    Integer num=0;
                    typechecked.add(num);
                    Integer num2=1;
                    typechecked.add(num2);
                    prepareListData();
                    expListView.invalidateViews();
                    expListView.setVisibility(View.VISIBLE);
                    scanned.setVisibility(View.VISIBLE);
                    createdscan.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each navigation button finishes this activity before starting its target, so the target
        // does not return here on back. The create button is different: it keeps this activity and
        // sets getback instead.
        ImageButton sm_home = (ImageButton) findViewById(R.id.imageButton2);
        sm_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RStarPreset.this.finish();
                Intent i = new Intent(RStarPreset.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
            }
        });

        ImageButton sm_main = (ImageButton) findViewById(R.id.imageButton3);
        sm_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RStarPreset.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(RStarPreset.this, RStarMain.class));
            }
        });

        ImageButton sm_preset = (ImageButton) findViewById(R.id.imageButton4);
        sm_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RStarPreset.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(RStarPreset.this, RStarPresetSelect.class));
            }
        });

        ImageButton sm_create = (ImageButton) findViewById(R.id.imageButton5);
        sm_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RStarPreset.this, RStarCreatePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
                // After the create screen closes, onResume restarts this activity so a newly made
                // preset appears in the list.
                getback = 1;
            }
        });

        ImageButton preset_online = (ImageButton) findViewById(R.id.imageButton6);
        preset_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog stays up while the online screen starts, and this activity
                // then finishes and dismisses it in onDestroy.
                dialog.show();
                Intent i = new Intent(RStarPreset.this, RStarOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
                RStarPreset.this.finish();

            }
        });
    }

    /**
     * Option dialog for a session preset, titled with the name from getname. Item 0 plays, 1
     * renames, 2 edits the description, and any other index asks to confirm the delete.
     */
    private void properties(final String id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getname(id)[0]);

        builder.setItems(opt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0){
                    Intent i = new Intent(RStarPreset.this, PlaymodeRStar.class);
                    // The stored id is text, so it is turned into an int extra; the play screen
                    // receives it under the key savelist_id.
                    i.putExtra("savelist_id",Integer.valueOf(listselectedout));
                    startActivity(i);
                    getback = 1;
                } else if (item == 1){
                    editn(listselectedout);
                } else if (item == 2){
                    editinfo(listselectedout);
                } else {
                    confirmdel();
                }
            }
        });
        builder.show();
    }

    /**
     * Option dialog for a library preset, titled with its def_playlist name. Item 0 plays it on
     * the basic play screen; item 1 opens the detail popup with its elements and a save button.
     */
    private void propertiesdef(final String playid){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getnamedef(playid));

        builder.setItems(optd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0){
                    Intent i = new Intent(RStarPreset.this, PlaymodeRStarBasic.class);
                    // The library play id is sent under the same extra key, savelist_id, that
                    // session presets use, but it goes to a different play screen.
                    i.putExtra("savelist_id",Integer.valueOf(playid));
                    startActivity(i);
                    getback = 1;
                } else if (item == 1){
                    initiatePopupWindowdef(playid);
                }
            }
        });
        builder.show();
    }

    /**
     * Rename dialog, pre-filled with the current name (getname index 0). Save passes the typed
     * text, even if empty, to editnamefunc.
     */
    private void editn(final String id){
        String[] temp = getname(id);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.editname));
        builder1.setMessage(getResources().getString(R.string.presetnameedit));

        final EditText input = new EditText(this);
        input.setText(temp[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder1.setView(input);

        builder1.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String text = input.getText().toString();
                        editnamefunc(text);
                    }
                });

        builder1.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        editnamewindow = builder1.create();
        editnamewindow.show();
    }

    /**
     * Writes the new name to the session_list row whose savelist_id equals listselectedout. Then
     * it restarts this activity, which rebuilds every group from the database.
     */
    private void editnamefunc(String newn){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("savelist_name", newn);
        session_db.update("session_list", contentValues, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();

        Intent intent = getIntent();
        finish();
        startActivity(intent);

    }

    /**
     * The dialog message shows the current description (getname index 3), and the 7-line editor
     * starts with the same text. Save overwrites it through editinfofunc.
     */
    private void editinfo(final String id){
        String[] temp = getname(id);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(temp[0]);
        builder1.setMessage(temp[3]);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(temp[3]);
        input.setSingleLine(false);
        input.setLines(7);
        input.setMaxLines(7);
        // Top-left gravity keeps the text at the first line of the fixed 7-line box instead of
        // vertically centred.
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setHorizontalScrollBarEnabled(false);
        builder1.setView(input);

        builder1.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String text = input.getText().toString();
                        editinfofunc(text);
                    }
                });

        builder1.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        editnamewindow = builder1.create();
        editnamewindow.show();
    }

    /**
     * Same flow as editnamefunc, but it writes the description column of the selected session_list
     * row.
     */
    private void editinfofunc(String newn){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("description", newn);
        session_db.update("session_list", contentValues, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();

        Intent intent = getIntent();
        finish();
        startActivity(intent);

    }

    /**
     * Delete runs only from this confirmation dialog's positive button; cancel leaves both tables
     * untouched.
     */
    private void confirmdel(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.presetdelete));
        builder1.setMessage(getResources().getString(R.string.confirmtodelete));

        builder1.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deletefun(listselectedout);
                    }
                });

        builder1.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        deledia = builder1.create();
        deledia.show();
    }

    /**
     * Removes the preset row from session_list and then every session_element row carrying the
     * same savelist_id. A failure in either delete shows a toast, and the activity still restarts.
     */
    private void deletefun(String id){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_db.delete("session_list", "savelist_id=" + "'" + id + "'", null);
            session_db.delete("session_element", "savelist_id=" + "'" + id + "'", null);
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        session_db.close();

        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {

        // New list and map objects are made on each call, and a new adapter is built over them
        // further down, so the adapter never sees a half-filled structure.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // Group 0 is always present, even when the library query returns nothing. Date headers use
        // the dd-MM-yyyy form, so none can share the title "Basic Library" as a map key.
        listDataHeader.add("Basic Library");

        // Adding child data
        List<String> top = new ArrayList<>();

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // Library presets are the def_playlist rows with play_type '1'. Their column 0 values
            // become group 0's children, and getnamedef later looks them up by play_id.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist WHERE play_type='1'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        top.add(defplaylist_cursor.getString(0));
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        // Group 0's children are stored under its header text; getChild and the click listener
        // find every group's children through that text.
        listDataChild.put(listDataHeader.get(0), top); // Header, Child data

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // First pass: it collects only the distinct dates of rows that pass the filters.
            // Headers appear in the order each date first occurs among the returned rows.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id=" + "'" + session_id + "' AND type='1'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    String date;
                    do {
                        // Column 6 decides the filter. Text "1" or "0" counts under createdscan
                        // (value 1 in typechecked), and any other text counts under scanned (value
                        // 0), so each row matches at most one branch.
                        String tot = session_cursor.getString(6);
                        if (typechecked.contains(1) && (tot.equals("1") || tot.equals("0"))){
                            // checkdate cuts column 7 down to its dd-MM-yyyy day, so all presets
                            // saved on the same day share one header.
                            date = checkdate(session_cursor.getString(7));
                            // A header is added only when no header for this date exists yet,
                            // whatever order the rows come back in.
                            if (listDataHeader.contains(date)) {

                            } else {
                                listDataHeader.add(date);
                            }
                        }
                        if (typechecked.contains(0) && !tot.equals("1") && !tot.equals("0") ){
                            date = checkdate(session_cursor.getString(7));
                            if (listDataHeader.contains(date)) {

                            } else {
                                listDataHeader.add(date);
                            }
                        }
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

        // Adding child data
        for (int j=1; j<listDataHeader.size(); j++) {
            // Second pass: for each date header from index 1 on, it runs the whole query again and
            // keeps the column 0 ids of rows that pass the same filter and fall on that date.
            List<String> presetlist = new ArrayList<>();
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();
            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id=" + "'" + session_id + "' AND type='1'", null);
                session_cursor.moveToFirst();
                if (session_cursor != null) {
                    if (session_cursor.moveToFirst()) {
                        do {
                            String tot = session_cursor.getString(6);
                            if (typechecked.contains(1) && (tot.equals("1") || tot.equals("0")) &&
                                    checkdate(session_cursor.getString(7)).equals(listDataHeader.get(j)))
                            {
                                presetlist.add(session_cursor.getString(0));
                            }
                            if (typechecked.contains(0) && !tot.equals("1") && !tot.equals("0") &&
                                    checkdate(session_cursor.getString(7)).equals(listDataHeader.get(j))) {
                                presetlist.add(session_cursor.getString(0));
                            }
                        } while (session_cursor.moveToNext());
                    }
                }
            } catch (SQLiteException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                session_cursor.close();
                session_db.close();
            }
            listDataChild.put(listDataHeader.get(j), presetlist); // Header, Child data
        }
        // The adapter is rebuilt and set again on every call, so a checkbox change redraws against
        // the new headers and children.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        // setting list adapter
        expListView.setAdapter(listAdapter);
        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // The header text at groupPosition keys the child map, and the id at childPosition
                // is kept in listselectedout for the dialog that follows.
                listselectedout = listDataChild
                        .get(listDataHeader.get(groupPosition)).get(
                                childPosition);
                // Only group 0 holds library ids; every other group holds session_list ids, which
                // need the other option dialog.
                if (groupPosition==0){
                    propertiesdef(listselectedout);
                } else {
                    properties(listselectedout);
                }

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs after the dialog is opened.
                return false;
            }
        });
    }

    /**
     * Returns four strings from the session_list row with this savelist_id: [0] column 2 (the
     * name), [1] column 7 (the date and time text), [2] column 3 and [3] column 8 (the
     * description). If no row matches, all four stay null; if several match, the last one wins.
     */
    private String[] getname(String id) {
        String [] temp = new String[4];
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=" + "'" + id + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        temp[0] = session_cursor.getString(2);
                        temp[1] = session_cursor.getString(7);
                        temp[2] = session_cursor.getString(3);
                        temp[3] = session_cursor.getString(8);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        return temp;
    }

    /**
     * Returns column 1 of the def_playlist row whose play_id matches, or null when none matches.
     * It serves as both the library dialog title and the list label.
     */
    private String getnamedef(String id){
        String temp = null;
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id=" + "'" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        temp = defplaylist_cursor.getString(1);
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        return temp;
    }

    /**
     * Adapter over the header list and header-keyed child map. It looks up each child's label in
     * the database when the row is bound, instead of storing labels in the map.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Looks children up by header text rather than position. prepareListData's contains
            // check keeps header texts unique, so each group has its own child list.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }

            // A bound row runs one database query: getnamedef for library rows, getname for
            // session rows. Library rows show no time on the right.
            if (groupPosition==0){
                String deftitle = getnamedef(childText);
                TextView txtListChild = (TextView) convertView.findViewById(R.id.list);
                txtListChild.setText(deftitle);
                TextView txtListChild2 = (TextView) convertView.findViewById(R.id.num);
                txtListChild2.setText("");
            } else {
                String[] tempdata = getname(childText);
                TextView txtListChild = (TextView) convertView.findViewById(R.id.list);
                txtListChild.setText(tempdata[0]);
                // Column 7 shown as a 12-hour time. If the text does not parse, cuttimeshow
                // returns null and the time view shows nothing.
                String cuttime = cuttimeshow(tempdata[1]);
                TextView txtListChild2 = (TextView) convertView.findViewById(R.id.num);
                txtListChild2.setText(cuttime);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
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

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.headerlist);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are child and group positions, which change whenever the lists are rebuilt, so
            // they are not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Reduces a stored date text to its day in dd-MM-yyyy form, used both as a group header and to
     * match rows to headers. DateFormat.parse reads only a leading match, so a trailing " HH:mm"
     * part is dropped. A one-digit day or month comes back with a leading zero. Unparseable text
     * returns null.
     */
    private String checkdate(String date){
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        Date date1;
        String givenDateString;
        givenDateString = date;
        String reformattedStr = null;
        try {
            date1 = df.parse(givenDateString);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            reformattedStr = sdf.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return reformattedStr;
    }

    /**
     * Reads the same "dd-MM-yyyy HH:mm" text that savetopreset writes. "hh:mm a" gives the 12-hour
     * hour and adds the marker, so 14:30 shows as "02:30 PM". Returns null on text it cannot
     * parse.
     */
    private String cuttimeshow(String date){
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date date1;
        String givenDateString;
        givenDateString = date;
        String reformattedStr = null;
        try {
            date1 = df.parse(givenDateString);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            reformattedStr = sdf.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return reformattedStr;
    }

    /**
     * Back always finishes this screen and opens RStarMain, rather than returning to whichever
     * screen was open before.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent i = new Intent(RStarPreset.this, RStarMain.class);
            startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the flat search list: one name per session_list row of this session with type '1',
     * with no date or column 6 filter. sessionlist keeps each name and id together in query order,
     * and listtosearch holds the names alone in the same order.
     */
    private void listcreate() {

        sessionlist.clear();
        listtosearch.clear();

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id=" + "'" + session_id + "' AND type='1'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        // A new map per row is needed because sessionlist keeps a reference to
                        // each one; reusing a single map would leave every entry showing the last
                        // row.
                        sessionmap = new HashMap<>();
                        String id = session_cursor.getString(0);
                        String name = session_cursor.getString(2);
                        sessionmap.put("name", name);
                        sessionmap.put("session_id", id);
                        sessionlist.add(sessionmap);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

        for (int x = 0; x < sessionlist.size(); x++) {
            String newlist = sessionlist.get(x).get("name");
            listtosearch.add(newlist);
        }

        // The adapter gets a fixed array copy of the names, so its filter works on that copy and
        // leaves listtosearch in query order.
        String[] temparray = listtosearch.toArray(new String[0]);
        adapter = new ArrayAdapter<>(this, R.layout.row_list, R.id.list, temparray);
        listview2.setAdapter(adapter);

        // The list sits inside a ScrollView, so its height is set by hand. Each row is measured
        // with an unspecified spec, the heights are summed on top of the padding, the sum is
        // doubled, and the dividers are added. For example, 3 rows of 40 px with no padding and a
        // 2 px divider give 40*3*2 + 2*2 = 244 px.
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        final int divider = (listview2.getCount() - 1) * listview2.getDividerHeight();
        listview2.getLayoutParams().height = totalHeight*2 + divider;
        listview2.requestLayout();

        if (searchwatcher != null) {
            searchedit.removeTextChangedListener(searchwatcher);
        }
        searchwatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each change in the search text refilters the adapter's names; clicks must then
                // map the filtered position back to the full list.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchedit.addTextChangedListener(searchwatcher);

        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions refer to the filtered adapter, so the row is mapped back by name.
                int temp = FilteredRow.indexOf(adapter, position, listtosearch);
                // listtosearch and sessionlist were filled in the same order, so an index found in
                // listtosearch also picks the matching id in sessionlist.
                String sessionid = sessionlist.get(temp).get("session_id");
                Intent i = new Intent(RStarPreset.this, PlaymodeRStar.class);
                i.putExtra("savelist_id", Integer.valueOf(sessionid));
                startActivity(i);
                getback = 1;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // getback is 0 on the first resume after onCreate, so only a return from a screen started
        // here triggers the restart. It is reset first so the restarted instance does not loop.
        if (getback!=0){
            getback = 0;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed only if it is still showing, before the activity's
        // window goes away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    // initiate the popup, which shows the default preset's name, description and elements
    private void initiatePopupWindowdef(String id) {

        // Cleared first so a second popup does not keep the previous preset's elements, which
        // savetopreset would also copy.
        elementprelist.clear();

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // Column 1 is read as the name and column 3 as the description. If several rows share
            // the play_id, the last row's values are kept.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id=" + "'" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        presetname = defplaylist_cursor.getString(1);
                        presetdes = defplaylist_cursor.getString(3);
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // The preset's elements come from def_program in query order. Columns 0, 2, 3 and 4
            // become the element id, minutes, seconds and colour code.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id=" + "'" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> elementpre = new HashMap<>();
                        elementpre.put("eleid",defplaylist_cursor.getString(0));
                        elementpre.put("elemin",defplaylist_cursor.getString(2));
                        elementpre.put("elesec",defplaylist_cursor.getString(3));
                        elementpre.put("elelas",defplaylist_cursor.getString(4));
                        elementprelist.add(elementpre);
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.screen_popuppreset, (ViewGroup) findViewById(R.id.popup_elementpreset));
            // Focusable popup sized to the screen minus 50 px in each direction, centred. The
            // owner and download sections are hidden because they do not apply to library presets.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            // Displaying the popup at the specified location, + offsets.
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            LinearLayout temp1 = (LinearLayout) layout.findViewById(R.id.layowner);
            LinearLayout temp2 = (LinearLayout) layout.findViewById(R.id.laydownload);
            temp1.setVisibility(View.GONE);
            temp2.setVisibility(View.GONE);

            TextView name = (TextView) layout.findViewById(R.id.txtView);
            name.setText(presetname);

            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(presetdes);

            //listview
            ListView listview5 = (ListView) layout.findViewById(R.id.listview5);

            // getView is overridden to build each row itself: the element name comes from the
            // library database, the time is "min : sec", and a colour is set from elelas.
            SimpleAdapter adapter = new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber, new String[]{"eleid", "elemin"}, new int[]{R.id.list,R.id.num}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    if (convertView == null) {
                        convertView = ((LayoutInflater) RStarPreset.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                inflate(R.layout.row_listincludenumber, null);
                    }

                    String elename = getelename(elementprelist.get(position).get("eleid"));

                    TextView name = (TextView) convertView.findViewById(R.id.list);
                    name.setText(elename);

                    String elecolor = null;
                    // Colour codes "1" to "7" map to white, red, green, blue, yellow, magenta and
                    // cyan. Any other code leaves elecolor null, so no colour is set on the row.
                    if (elementprelist.get(position).get("elelas").equals("1")){
                        elecolor = "#ffffff";
                    } else if (elementprelist.get(position).get("elelas").equals("2")){
                        elecolor = "#ff0000";
                    } else if (elementprelist.get(position).get("elelas").equals("3")){
                        elecolor = "#00ff00";
                    } else if (elementprelist.get(position).get("elelas").equals("4")){
                        elecolor = "#0000ff";
                    } else if (elementprelist.get(position).get("elelas").equals("5")){
                        elecolor = "#ffff00";
                    } else if (elementprelist.get(position).get("elelas").equals("6")){
                        elecolor = "#ff00ff";
                    } else if (elementprelist.get(position).get("elelas").equals("7")){
                        elecolor = "#00ffff";
                    }

                    TextView info = (TextView) convertView.findViewById(R.id.num);
                    String elementtime;
                       // Minutes and seconds are joined as stored, so minutes 2 and seconds 5 show
                       // as "2 : 5" with no zero padding.
                       elementtime = elementprelist.get(position).get("elemin")+" : "+
                               elementprelist.get(position).get("elesec");
                    info.setText(elementtime);
                    if (elecolor != null) {
                        info.setTextColor(Color.parseColor(elecolor));
                        name.setTextColor(Color.parseColor(elecolor));
                    }

                    return convertView;
                }
            };

            listview5.setAdapter(adapter);
            listview5.setItemsCanFocus(false);
            // Same manual height sum as in listcreate, but without doubling: the popup list's
            // height is padding plus every row's measured height plus (rows - 1) dividers.
            int totalHeight = listview5.getPaddingTop() + listview5.getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listview5);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            final int divider = (listview5.getCount() - 1) * listview5.getDividerHeight();
            listview5.getLayoutParams().height = totalHeight + divider;
            listview5.requestLayout();


            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            // The download button is relabelled Save, and here it copies the shown library preset
            // into the session.
            downloadbtnpop.setOnClickListener(down_button_click_listener);

            downloadbtnpop.setText(getResources().getString(R.string.save));

        } catch (Exception e) {
            // Any exception while building the popup is only printed; the data already read into
            // the fields is kept.
            e.printStackTrace();
        }

    }

    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Saving is done before the dismiss. savetopreset already restarts the activity, so
            // the dismiss acts on a popup whose activity is finishing.
            savetopreset();
            pwindo.dismiss();
        }
    };

    /**
     * Copies the library preset in presetname, presetdes and elementprelist into this session as a
     * new session_list row with type 1, plus one session_element row for each element.
     */
    private void savetopreset(){
        Calendar c = Calendar.getInstance();
        // The current time is stored as "dd-MM-yyyy HH:mm", the form checkdate and cuttimeshow
        // read back for the date header and the shown time.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String date = df.format(c.getTime());

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("type",1);
        contentValues.put("session_id", session_id);
        contentValues.put("totalscan",1);
        contentValues.put("savelist_name",presetname);
        contentValues.put("date",date);
        contentValues.put("description",presetdes);
        session_db.insert("session_list", null, contentValues);

        // the id of the last row is taken as the id of the preset just inserted
        int newsessionid = 0;
        // newsessionid stays 0 if the table scan fails or returns nothing, and the element rows
        // below are then written with savelist_id 0.
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        newsessionid = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
        } finally {
            session_cursor.close();
        }

        for (int x=0;x<elementprelist.size();x++){
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("savelist_id", newsessionid);
            contentValues2.put("list_id", 0);
            contentValues2.put("element_id", elementprelist.get(x).get("eleid").toString());
            contentValues2.put("time", 0);
            contentValues2.put("min", elementprelist.get(x).get("elemin").toString());
            contentValues2.put("sec", elementprelist.get(x).get("elesec").toString());
            contentValues2.put("color", elementprelist.get(x).get("elelas").toString());
            // location is the element's index in elementprelist, so the copied elements keep the
            // popup's order: 0 for the first, 1 for the next, and so on.
            contentValues2.put("location", x);
            contentValues2.put("group_id", 6);
            session_db.insert("session_element", null, contentValues2);
        }
        // The database is closed only after the list row and every element row have been written
        // on the same connection.
        session_db.close();
        Toast.makeText(getApplicationContext(), presetname + getResources().getString(R.string.generated) , Toast.LENGTH_SHORT).show();
        // Restarting rebuilds the groups, so the copied preset can appear under its date when the
        // filters allow it.
        Intent intent = getIntent();
        finish();
        startActivity(intent);


    }

    /**
     * Returns column 2 of the element row whose element_id matches the given id, or null when none
     * does. Without wildcards, LIKE here compares the whole text, ignoring case for ASCII letters.
     */
    private String getelename(String id){
        String temp = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + id + "'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        temp = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return temp;
    }

}
