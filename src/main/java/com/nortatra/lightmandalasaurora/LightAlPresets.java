/*
 * Shows the light presets of the current session in two modes: an expandable list whose first
 * group holds the built-in presets from def_playlist and whose later groups hold the session's own
 * type 2 presets from session_list, grouped by the day they were stored, and a flat searchable
 * list of those same presets' names. Two checkboxes filter the session presets by the value in
 * column 6 of their row, and a third swaps the expandable list for the searchable one. Tapping an
 * entry opens a menu that plays, renames, edits the description of or deletes a session preset, or
 * plays or previews a built-in one; the preview popup can copy a built-in preset and its elements
 * into session_list and session_element. Every database change ends by finishing and restarting
 * this activity with its own intent, and onResume does the same after returning from a play or
 * create screen started here, so the lists are rebuilt from the database rather than patched in
 * place.
 */
package com.nortatra.lightmandalasaurora;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * Each database method creates a new helper, opens the database, queries it and closes the cursor
 * and database at the end, so the helper, database and cursor fields below hold only the most
 * recent call's objects and are not meant to be reused between calls.
 */
public class LightAlPresets extends Activity {

    /**
     * Menu labels for a session preset; positions 0 to 3 are the which values that properties maps
     * to play, rename, edit description and delete.
     */
    private CharSequence[] opt;
    /**
     * Menu labels for a built-in preset; position 0 plays it and position 1 opens the preview
     * popup in propertiesdef.
     */
    private CharSequence[] optd;
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Group titles of the expandable list and, keyed by those titles, each group's child ids;
     * index 0 is always the built-in group and later entries are day strings from checkdate.
     * prepareListData replaces both wholesale on every rebuild.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * listselectedout is the id of the last tapped child, set in the child click listener before
     * any menu opens, and the menu actions read it instead of their argument. presetname and
     * presetdes are filled by initiatePopupWindowdef and written out by savetopreset.
     */
    private String listselectedout,presetname,presetdes;
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private Cursor session_cursor;
    /**
     * Rows of the search list built by listcreate, each map holding a preset's name and its
     * savelist_id under the key session_id, kept in the same order as listtosearch so a name's
     * index finds its id.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String>  sessionmap = new HashMap<String, String>();
    private CheckBox scanned, createdscan,csearch;
    /**
     * Active session filters: 0 while the scanned box is checked, 1 while the createdscan box is
     * checked. prepareListData only tests membership, so order does not matter, and an empty list
     * leaves only the built-in group.
     */
    private ArrayList<Integer> typechecked = new ArrayList<Integer>();
    private SQLiteDatabase sql_library,defplaylist_db;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library,defplaylist_cursor;
    private DbHelperDefPlaylist defplaylist_helper;
    private ListView listview2 = null;
    private ArrayAdapter<String> adapter;
    private EditText searchedit;
    private TextWatcher searchwatcher;
    /**
     * Set to 1 when a play or create screen is started from here; onResume uses it to restart this
     * activity so changes made there appear.
     */
    private int getback = 0;
    private ScrollView forlist;
    /**
     * Non-cancelable loading dialog shown only by the download button and dismissed in onDestroy.
     */
    private Dialog dialog;
    /**
     * lang is the stored language index applied in onCreate; session_id selects whose presets are
     * listed and owns copied presets; swidth and sheight are the display size in pixels used to
     * size the preview popup.
     */
    private int lang,session_id,swidth,sheight;
    private AlertDialog deledia;
    /**
     * Names shown in the search list, parallel to sessionlist.
     */
    private ArrayList<String> listtosearch = new ArrayList<String>();
    /**
     * Elements of the previewed built-in preset, each with keys eleid, elemin, elesec and elelas
     * taken from def_program columns 0, 2, 3 and 4; savetopreset copies these rows in this order.
     */
    private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
    private Button btnClosePopup;
    private Button downloadbtnpop;
    /**
     * Kept in a field so the close and save listeners can dismiss the popup they belong to.
     */
    private PopupWindow pwindo;
    /**
     * Holds whichever of the rename or description dialogs was created last.
     */
    private AlertDialog editnamewindow;

    /**
     * Applies the stored language before any string is read, builds the menus and views, loads the
     * grouped list once with both filters on, and wires the filter checkboxes and navigation
     * buttons.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // permitAll lifts every thread policy check, so the database queries that run inside UI
        // callbacks throughout this class are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);



        //language
        SharedPreferences plang = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        // Language index from the setting preferences, default 0; values 0 to 6 pick English,
        // Chinese for Taiwan, Japanese, Russian, Hungarian, Vietnamese and Chinese, and any other
        // value leaves the new configuration's locale as constructed.
        lang = plang.getInt("language",0);
        Configuration conf = new Configuration();
        if (lang==0) {
            conf.locale = Locale.ENGLISH;
        }else if(lang==1) {
            conf.locale = new Locale("zh", "TW");
        }else if(lang==2) {
            conf.locale = Locale.JAPANESE;
        }else if (lang==3) {
            conf.locale = new Locale("ru", "RU");
        }else if (lang==4) {
            conf.locale = new Locale("hu", "HU");
        }else if (lang==5) {
            conf.locale = new Locale("vi", "VN");
        }else if (lang == 6) {
            conf.locale = Locale.CHINESE;
        }
        // The configuration is applied before the getString calls below so the menu labels and
        // headings come out in the chosen language.
        getResources().updateConfiguration(conf, null);
        opt = new CharSequence[] {getResources().getString(R.string.enter), getResources().getString(R.string.editname),
                getResources().getString(R.string.infoedit), getResources().getString(R.string.delete)};
        optd = new CharSequence[] {getResources().getString(R.string.enter), getResources().getString(R.string.infoh)};
        // Built here but shown only when the download button is pressed.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setContentView(R.layout.activity_presets);

        ((TextView) findViewById(R.id.heading)).setText(getResources().getString(R.string.lightpreset));
        ((ImageView) findViewById(R.id.elemenetlogo)).setImageResource(R.drawable.icomlight);

        // Display size in pixels; the preview popup later uses these values minus 50.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight =display.getHeight();

        SharedPreferences plang1 = getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
        // Session whose presets are listed and to which a copied built-in preset is assigned; 0
        // when none was stored.
        session_id = plang1.getInt("session_id",0);

        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist  = (ScrollView) findViewById(R.id.scrollView1);
        searchedit= (EditText) findViewById(R.id.search);
        // The search box starts hidden; only checking csearch shows it.
        searchedit.setVisibility(View.GONE);

        scanned = (CheckBox) findViewById(R.id.scanned);
        createdscan = (CheckBox) findViewById(R.id.createdscan);
        csearch = (CheckBox) findViewById(R.id.csearch);

        // Both filters start on, matching the 0 and 1 added to typechecked, so the first load
        // lists every type 2 session preset.
        scanned.setChecked(true);
        createdscan.setChecked(true);
        typechecked.add(0);
        typechecked.add(1);

        prepareListData();

        scanned.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean checked = ((CheckBox) v).isChecked();

                // Checking adds 0 and unchecking removes it, then all groups are rebuilt from the
                // database.
                if (checked) {
                    scanned.setChecked(true);
                    typechecked.add(0);
                    prepareListData();
                    expListView.invalidateViews();
                }
                else{
                    // The Integer cast selects remove(Object), which removes the value 0; a plain
                    // 0 would call remove(int) and drop whatever sits at index 0.
                    typechecked.remove((Integer) 0);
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
                    typechecked.add(1);
                    prepareListData();
                    expListView.invalidateViews();
                }
                else{
                    // Same cast as above: removes the value 1, not the element at index 1.
                    typechecked.remove((Integer) 1);
                    prepareListData();
                    expListView.invalidateViews();
                }
            }
        });

        csearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean checked = ((CheckBox) v).isChecked();

                // Search mode hides the expandable list and clears and hides both filters, so they
                // cannot change while the flat list shows; listcreate lists every type 2 preset of
                // the session regardless of them.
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
                    scanned.setVisibility(View.INVISIBLE);
                    createdscan.setVisibility(View.INVISIBLE);
                }
                else{
                    // Leaving search mode restores both filters to on, whatever they were before
                    // search was entered.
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

        ImageButton imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
        imgBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation button finishes this screen as well as opening its target, so
                // this screen is not kept beneath the target.
                finish();
                Intent intent = new Intent(LightAlPresets.this, MainActivity.class );
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton imgBtn3 = (ImageButton) findViewById(R.id.imageButton3);
        imgBtn3.setImageResource(R.drawable.icomlight);
        ((TextView) findViewById(R.id.text3)).setText(getResources().getString(R.string.lightal));
        imgBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(LightAlPresets.this, LightAlMain.class);
                startActivity(intent);
            }
        });

        ImageButton imgBtn4 = (ImageButton) findViewById(R.id.imageButton4);
        imgBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(LightAlPresets.this, LightAlPresetSelect.class);
                startActivity(intent);
            }
        });

        //create new set
        ImageButton imgBtn5 = (ImageButton) findViewById(R.id.imageButton5);
        imgBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the navigation buttons this one keeps the screen and sets getback, so on
                // return onResume restarts it and a newly created preset appears.
                Intent intent = new Intent(LightAlPresets.this, LightAlCreatePreset.class );
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                getback = 1;
            }
        });

        //download new preset
        ImageButton imgBtn6 = (ImageButton) findViewById(R.id.imageButton6);
        imgBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog cannot be cancelled by the user and stays up until this
                // activity is destroyed.
                dialog.show();
                Intent intent = new Intent(LightAlPresets.this, LightAlOnlinePreset.class );
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                finish();
            }
        });

    }

    //create alert dialog with content from database
    private void properties(String part){
        // Menu for a session preset, titled by its stored name from getname. The actions use
        // listselectedout, which the child click listener set to the same id as part just before
        // calling here; any which other than 0, 1 or 2 leads to the delete confirmation.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(LightAlPresets.this);
        builderSingle.setTitle((getname(part)[0]));
        builderSingle.setItems(opt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0)
                {
                    Intent	intent = new Intent(LightAlPresets.this,PlaymodeLightAl.class);
                    // Integer.valueOf requires the id, column 0 of the session_list row, to be
                    // decimal text.
                    intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
                    startActivity(intent);
                    getback = 1;
                }else if(which==1)
                {
                    editn(listselectedout);
                }
                else if(which==2)
                {
                    editinfo(listselectedout);
                }
                else
                {
                    confirmdel();
                }
            }
        });
        builderSingle.show();
    }

    /**
     * Menu for a built-in preset whose play_id is playid, titled with its name from getnamedef.
     */
    private void propertiesdef(final String playid){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(LightAlPresets.this);
        builderSingle.setTitle((getnamedef(playid)));
        builderSingle.setItems(optd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0)
                {
                    // Built-in presets play in PlaymodeLightAlBasic rather than PlaymodeLightAl,
                    // and getback makes this screen rebuild on return.
                    Intent i = new Intent(LightAlPresets.this, PlaymodeLightAlBasic.class);
                    i.putExtra("savelist_id", Integer.valueOf(playid));
                    startActivity(i);
                    getback = 1;

                }else if(which==1)
                {
                    initiatePopupWindowdef(playid);
                }

            }
        });
        builderSingle.show();
    }

    /**
     * Rename dialog prefilled with the preset's current name, index 0 of getname; Save passes the
     * edited text to editnamefunc and cancel only closes the dialog.
     */
    private void editn(String part){
        final String[] store = getname(part);
        AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(LightAlPresets.this);
        alertDialog3.setTitle(getResources().getString(R.string.editname));
        alertDialog3.setMessage(getResources().getString(R.string.presetnameedit));
        final EditText input = new EditText(LightAlPresets.this);
        input.setText(store[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialog3.setView(input);
        alertDialog3.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String inputtitle = input.getText().toString();
                        editnamefunc(inputtitle);
                    }
                });

        alertDialog3.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        editnamewindow = alertDialog3.create();
        editnamewindow .show();
    }

    private void editnamefunc(String nanew){
        // Writes the new name to the session_list row of listselectedout through a bound argument,
        // then restarts the activity so both lists reread it; the text is stored exactly as typed.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("savelist_name", nanew);
        session_db.update("session_list", cv, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Description editor: the title is the preset's name and both message and input start with its
     * description, index 3 of getname, which is column 8 of the row; the input is a seven-line
     * multi-line field.
     */
    private void editinfo(String partedit){
        final String[] storeedit = getname(partedit);
        AlertDialog.Builder alertDialog4 = new AlertDialog.Builder(LightAlPresets.this);
        alertDialog4.setTitle((storeedit)[0]);
        alertDialog4.setMessage((storeedit)[3]);
        final EditText input = new EditText(LightAlPresets.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText((storeedit)[3]);
        input.setSingleLine(false);
        input.setLines(7);
        input.setMaxLines(7);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setHorizontalScrollBarEnabled(false);
        alertDialog4.setView(input);
        alertDialog4.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String inputtitle = input.getText().toString();
                        editinfofunc(inputtitle);
                    }
                });

        alertDialog4.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        editnamewindow = alertDialog4.create();
        editnamewindow .show();
    }

    private void editinfofunc(String partedit){
        // Same update pattern as editnamefunc, but for the description column of the selected row.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("description", partedit);

        session_db.update("session_list", cv, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Asks before deleting; only the Delete button calls deletefun, passing the currently selected
     * id.
     */
    private void confirmdel(){
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(LightAlPresets.this);
        alertDialog2.setTitle(getResources().getString(R.string.presetdelete));
        alertDialog2.setMessage(getResources().getString(R.string.confirmtodelete));

        alertDialog2.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deletefun(listselectedout);
                    }
                });

        alertDialog2.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        deledia = alertDialog2.create();
        deledia .show();
    }

    /**
     * Removes the preset's session_list row and then every session_element row with the same
     * savelist_id, then restarts the activity; if either delete throws, a toast appears and the
     * restart still happens.
     */
    private void deletefun(String deletex){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_db.delete("session_list", "savelist_id='" + deletex + "'", null);
            session_db.delete("session_element", "savelist_id='" + deletex + "'", null);
        }catch(SQLiteException e){Toast.makeText(getApplicationContext(),"Fail to select data",Toast.LENGTH_SHORT).show();}
        session_db.close();

        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Rebuilds the header list, child map and a new adapter from scratch. Group 0 holds the
     * built-in presets; one pass over the session's type 2 rows collects distinct day headers,
     * then for each header a fresh query collects the ids of that day's rows. A row counts when
     * column 6 is 0 or 1 and filter 1 is on, or column 6 is any other value and filter 0 is on, so
     * each later group costs a full rescan of the table.
     */
    private void prepareListData(){
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // The built-in group is always first; the child click listener and getChildView treat
        // group 0 as built-in by position alone.
        listDataHeader.add("Basic Library");

        //load basic library
        List<String> child = new ArrayList<String>();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try{
            // Column 0 of each def_playlist row with play_type 2 becomes a child; it is the
            // play_id that getnamedef and propertiesdef look up.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist WHERE play_type='2'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst()) {
                do {
                    child.add(defplaylist_cursor.getString(0));
                } while (defplaylist_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{defplaylist_cursor.close();defplaylist_db.close();}
        listDataChild.put(listDataHeader.get(0),child);

        //get session_data
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='2'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do{
                    // Column 6 decides which filter a row belongs to: values 0 and 1 go with the
                    // createdscan box, every other value with the scanned box.
                    String part = session_cursor.getString(6);

                    if (typechecked.contains(1)) {
                        if (part.equals("1") || part.equals("0")) {
                            // Only the day part of the stored date-time in column 7 is kept, so
                            // all rows from one day share a header.
                            String after = checkdate(session_cursor.getString(7));
                            // A header is added only when no header for the row's day exists yet.
                            // Rows whose days run A, B, A give the headers "Basic Library", A, B,
                            // whatever order the cursor returns the rows in.
                            if (!listDataHeader.contains(after)) {
                                listDataHeader.add(after);
                            }
                        }
                    }
                    if (typechecked.contains(0)){
                        if (!part.equals("1") && !part.equals("0")) {
                            String after = checkdate(session_cursor.getString(7));
                            if (!listDataHeader.contains(after)) {
                                listDataHeader.add(after);
                            }
                        }
                    }
                }while (session_cursor.moveToNext());
            }

        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{session_cursor.close();session_db.close();}

        // Starts at 1 to skip the built-in group, which is already filled.
        for(int i = 1; i<listDataHeader.size();i++){

            List<String> part = new ArrayList<String>();

            //get session_data
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();

            try{
                session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='2'", null);
                session_cursor.moveToFirst();
                if (session_cursor != null && session_cursor.moveToFirst()) {
                    do{
                        String part2 = session_cursor.getString(6);
                        if (typechecked.contains(1)) {
                            if (part2.equals("1") || part2.equals("0")) {
                                String after = checkdate(session_cursor.getString(7));
                                // A row joins group i when its day equals the header; the filter
                                // checks mirror the header pass above, so each header gets at
                                // least the row that created it.
                                if (after.equals(listDataHeader.get(i))) {
                                    part.add(session_cursor.getString(0));
                                }
                            }
                        }
                        if (typechecked.contains(0)){
                            if (!part2.equals("1") && !part2.equals("0")) {
                                String after = checkdate(session_cursor.getString(7));
                                if (after.equals(listDataHeader.get(i))) {
                                    part.add(session_cursor.getString(0));
                                }
                            }
                        }
                    }while (session_cursor.moveToNext());
                }

            }catch (SQLiteException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            }finally{session_cursor.close();session_db.close();}

            listDataChild.put(listDataHeader.get(i),part);
        }

        // The adapter keeps references to this header list and map, not copies, which is why every
        // rebuild also creates a new adapter.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
                // The tapped id is read through the same header list and map the adapter displays,
                // so group and child positions line up with the visible rows.
                listselectedout = (listDataChild.get(listDataHeader.get(groupPosition))).get(childPosition);

                if(groupPosition==0)
                {
                    propertiesdef(listselectedout);
                }else {
                    properties(listselectedout);
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }

    /**
     * Returns the name, date-time, column 3 and description (columns 2, 7, 3 and 8) of the
     * session_list row with this savelist_id. If no row matches every slot stays null; if several
     * match, the last row read wins.
     */
    private String[] getname(String id){
        String[] outn = new String[4];
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='" + id + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    outn[0] = session_cursor.getString(2);
                    outn[1] = session_cursor.getString(7);
                    outn[2] = session_cursor.getString(3);
                    outn[3] = session_cursor.getString(8);
                } while (session_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{session_cursor.close();session_db.close();}

        return outn;
    }

    /**
     * Returns column 1 of the def_playlist row with this play_id, the name shown for built-in
     * presets, or null when no row matches.
     */
    private String getnamedef(String id){
        String outn = null;
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try{
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id='" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst()) {
                do {
                    outn = defplaylist_cursor.getString(1);
                } while (defplaylist_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{defplaylist_cursor.close();defplaylist_db.close();}

        return outn;
    }

    /**
     * Reduces a stored date-time to its day: parse reads the leading day, month and year and
     * ignores the trailing time, and format writes them back, so a value stored as dd-MM-yyyy
     * HH:mm yields just its dd-MM-yyyy part. Text whose start cannot be parsed returns null.
     */
    private String checkdate(String storettime) {
        SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy");
        Date newDate = null;
        String date = null;
        try {
            newDate = spf.parse(storettime);
            spf = new SimpleDateFormat("dd-MM-yyyy");
            date = spf.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Converts a dd-MM-yyyy HH:mm value, the form savetopreset stores, into 12-hour time with the
     * AM/PM marker of the default locale; hour 14 and minute 5 become 02:05 PM. Returns null if
     * parsing fails.
     */
    private String cuttimeshow(String storettime) {
        SimpleDateFormat spf = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm");

        Date newDate = null;
        String date=null;
        try {
            newDate = spf.parse(storettime);
            spf = new SimpleDateFormat("hh:mm a");
            date = spf.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens LightAlMain instead of returning to the previous screen; the event is still
        // passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent =  new Intent(LightAlPresets.this, LightAlMain.class );
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the search list with every type 2 preset of the current session, ignoring the filters,
     * and gives the ListView a fixed height from its measured rows so it can show them inside the
     * surrounding ScrollView.
     */
    private void listcreate(){
        sessionlist.clear();
        listtosearch.clear();
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='2'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    // A new map per row is required; reusing one map would make every list entry
                    // the same object holding the last row.
                    sessionmap = new HashMap<String, String>();
                    String savelistid = session_cursor.getString(0);
                    String theName = session_cursor.getString(2);
                    sessionmap.put("name",theName);
                    sessionmap.put("session_id",savelistid);
                    sessionlist.add(sessionmap);
                } while (session_cursor.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally{session_cursor.close();session_db.close();}

        // listtosearch is built in sessionlist order, which is what lets a name's index recover
        // its id.
        for (int i = 0; i <sessionlist.size(); ++i) {
            String name = sessionlist.get(i).get("name");
            listtosearch.add(name);
        }
        String[] listarray=listtosearch.toArray(new String[0]);

        adapter = new ArrayAdapter<String>(this, R.layout.row_list, R.id.list, listarray);

        listview2.setAdapter(adapter);

        // A ListView inside a ScrollView does not size itself to all its rows, so each row is
        // measured here and the total sets the height.
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // The summed row height, padding included, is doubled before the dividers are added: with
        // no padding, three 40 px rows and 1 px dividers give 2 × 120 + 2 × 1 = 242 px.
        params.height = totalHeight * 2 + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        // listcreate runs each time search mode is entered; removing the old watcher first leaves
        // one watcher, filtering the newest adapter.
        if (searchwatcher != null) {
            searchedit.removeTextChangedListener(searchwatcher);
        }
        searchwatcher = new TextWatcher(){
            @Override public void afterTextChanged(Editable s){}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count){
                // 把 ListView 裡內建的 Filter 拿出來用即可
                LightAlPresets.this.adapter.getFilter().filter(s);

            }
        };
        searchedit.addTextChangedListener(searchwatcher);

        listview2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The position refers to the filtered adapter, so the preset is found again by
                // name.
                int index = FilteredRow.indexOf(adapter, position, listtosearch);
                // The chosen preset opens in PlaymodeLightAl, and getback makes onResume rebuild
                // this screen on return.
                String sessionid = sessionlist.get(index).get("session_id");
                Intent	intent = new Intent(LightAlPresets.this,PlaymodeLightAl.class);
                intent.putExtra("savelist_id", Integer.valueOf(sessionid));
                startActivity(intent);
                getback = 1;
            }
        });
    }

    /**
     * Runs on every resume, including the first, when getback is still 0, so only a return from a
     * play or create screen started here triggers the restart; the restarted instance begins with
     * getback at 0.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(getback!=0) {
            getback = 0;
            Intent i = getIntent();
            finish();
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing the loading dialog here keeps it from outliving the activity's window.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads the built-in preset's name, description and elements into fields, then shows them in a
     * centered focusable popup whose rows give each element's name and min : sec time in the
     * element's color. The fields stay set after the popup closes and savetopreset reads them, so
     * this must run before Save can copy the preset.
     */
    @SuppressWarnings("deprecation")
    //create default preset dialog
    private void initiatePopupWindowdef(String id) {
        // Cleared first so elements of a previously previewed preset are not carried over.
        elementprelist.clear();
        //input preset name and description
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try{
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id='"+id+"'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst()) {
                do {
                    // Column 1 is the name and column 3 the description; if several rows match,
                    // the last one read wins.
                    presetname = defplaylist_cursor.getString(1);
                    presetdes = defplaylist_cursor.getString(3);
                }while (defplaylist_cursor.moveToNext());
            }

        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally{defplaylist_cursor.close();defplaylist_db.close();}
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try{
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+id+"'", null);
            defplaylist_cursor.moveToFirst();

            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst()) {
                do {
                    HashMap<String, String>  part = new HashMap<String, String>() ;
                    part.put("eleid", defplaylist_cursor.getString(0));
                    part.put("elemin", defplaylist_cursor.getString(2));
                    part.put("elesec", defplaylist_cursor.getString(3));
                    part.put("elelas", defplaylist_cursor.getString(4));
                    elementprelist.add(part);
                }while (defplaylist_cursor.moveToNext());

            }
        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally{defplaylist_cursor.close();defplaylist_db.close();}

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,(ViewGroup) findViewById(R.id.popup_elementpreset));
            // The popup is 50 px narrower and shorter than the display, and true makes it
            // focusable.
            pwindo = new PopupWindow(layout, (swidth-50), (sheight-50), true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            LinearLayout layowner = (LinearLayout) layout.findViewById(R.id.layowner);
            LinearLayout laydownload = (LinearLayout) layout.findViewById(R.id.laydownload);
            // The owner and download sections of the shared popup layout are hidden for built-in
            // presets.
            layowner.setVisibility(View.GONE);
            laydownload.setVisibility(View.GONE);

            TextView tv = (TextView) layout.findViewById(R.id.txtView);
            tv.setText(presetname);

            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(presetdes);

            ListView listview5 = (ListView) layout.findViewById(R.id.listview5);

            SimpleAdapter listadapter2 = new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber,
                    new String[] {"eleid", "elemin"},
                    new int[] {R.id.list, R.id.num}){

                @Override
                public View getView(int position, View convertView,ViewGroup parent){
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.row_listincludenumber, null);
                    }
                    // Every row bind runs two element table queries, one for the name and one for
                    // the color.
                    String finalitem = getelename(elementprelist.get(position).get("eleid"));

                    TextView list = (TextView) v.findViewById(R.id.list);
                    list.setText(finalitem);
                    //set color
                    String getcolor = getelecol(elementprelist.get(position).get("eleid"));

                    TextView num = (TextView) v.findViewById(R.id.num);

                    // Minutes then seconds: elemin 3 and elesec 20 give 3 : 20.
                    num.setText(elementprelist.get(position).get("elemin")+" : "+elementprelist.get(position).get("elesec"));
                    // Color.parseColor needs text such as #RRGGBB; the color from column 8 of the
                    // element row is passed as is.
                    num.setTextColor(Color.parseColor(getcolor));
                    list.setTextColor(Color.parseColor(getcolor));
                    return v;
                }
            };

            listview5.setAdapter(listadapter2);
            listview5.setItemsCanFocus(false);

            int totalHeight2 = listview5.getPaddingTop() + listview5.getPaddingBottom();
            for (int i = 0; i < listadapter2.getCount(); i++) {
                View listItem2 = listadapter2.getView(i, null, listview5);
                if (listItem2 instanceof ViewGroup) {
                    listItem2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem2.measure(0, 0);
                totalHeight2 += listItem2.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params2 = listview5.getLayoutParams();
            // Unlike the search list this height is not doubled: padding plus row heights plus one
            // divider between each pair of rows.
            params2.height = totalHeight2 + (listview5.getDividerHeight() * (listview5.getCount() - 1));
            listview5.requestLayout();

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);
            // The download button is reused as the save action for built-in presets.
            downloadbtnpop.setText(getResources().getString(R.string.save));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the preview without saving; the loaded preset fields stay set.
     */
    private OnClickListener cancel_button_click_listener = new OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Returns column 8 of the element row whose element_id matches item under LIKE, the color used
     * in the preview rows; null when none matches, and the last match when several do.
     */
    private String getelecol(String item){
        String getcolor = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+item+"'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    //get current element color
                    getcolor = cursor_library.getString(8);
                }while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally{cursor_library.close();sql_library.close();}
        return getcolor;
    }

    /**
     * Copies the previewed preset, then dismisses the popup; savetopreset also restarts the
     * activity.
     */
    private OnClickListener down_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            savetopreset();
            pwindo.dismiss();
        }
    };

    /**
     * Copies the previewed built-in preset into the current session: one session_list row with
     * type 2, the stored name and description, then one session_element row per entry of
     * elementprelist. It depends on initiatePopupWindowdef having filled presetname, presetdes and
     * elementprelist.
     */
    private void savetopreset(){
        //to add on default preset
        Calendar cal = Calendar.getInstance();
        // Stored in the dd-MM-yyyy HH:mm form that checkdate and cuttimeshow parse, so the copy
        // groups under the current day's header and shows its time.
        SimpleDateFormat timeSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String date = timeSdf.format(cal.getTime());
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv1 = new ContentValues();
        // Type 2 is the value every listing query here filters on, so the copy appears in both
        // lists.
        cv1.put("type", 0+2);
        cv1.put("session_id", session_id);
        cv1.put("totalscan", 1);
        cv1.put("savelist_name", presetname);
        cv1.put("date", date);
        cv1.put("description", presetdes);
        session_db.insert("session_list", null, cv1);
        // id of the last row, which is the preset just inserted
        int newsessionid=0;
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    newsessionid = session_cursor.getInt(0);
                }while (session_cursor.moveToNext());
            }
        }catch (SQLiteException e){
        }finally{session_cursor.close();}

        for (int i = 0; i < elementprelist.size(); i++) {
            ContentValues cv2 = new ContentValues();

            // Each element row points at the new preset's id and keeps its order in location,
            // counting from 0.
            cv2.put("savelist_id", newsessionid);
            cv2.put("list_id", 0);
            cv2.put("element_id", elementprelist.get(i).get("eleid").toString());
            cv2.put("time", 0);
            cv2.put("min", elementprelist.get(i).get("elemin").toString());
            cv2.put("sec", elementprelist.get(i).get("elesec").toString());
            cv2.put("color", "1");
            cv2.put("location", i);
            cv2.put("group_id", "10");

            session_db.insert("session_element", null, cv2);

        }
        // The database stays open across the id lookup and all inserts and is closed once here.
        session_db.close();

        Toast.makeText(getApplicationContext(), presetname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Returns column 2 of the element row matching item under LIKE, the name shown in the preview,
     * or null when no row matches; the last match wins when several do.
     */
    private String getelename(String item){
        String finalitem = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+item+"'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    //get current element name
                    finalitem = cursor_library.getString(2);
                }while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally{cursor_library.close();sql_library.close();}
        return finalitem;
    }

    /**
     * Adapter over the header list and child map built by prepareListData, used as given. Headers
     * render as bold titles; children are ids whose name and time are looked up in the database
     * each time a row view is bound.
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
            // prepareListData adds each title once, so a group's title identifies exactly one
            // child list.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions; hasStableIds returns false to match, since a rebuild can
            // change what a position holds.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            // A recycled row view is reused when given, and a new one is inflated only otherwise.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }
            // Default presets have no stored date, so only their name is filled in and the time
            // field is cleared.
            if(groupPosition==0){
                String deftitle = getnamedef(childText);
                TextView txtListChild = (TextView) convertView
                        .findViewById(R.id.list);
                txtListChild.setText(deftitle);
                TextView dataChild = (TextView) convertView
                        .findViewById(R.id.num);
                dataChild.setText("");
            }else {
                String[] store = getname(childText);
                TextView txtListChild = (TextView) convertView
                        .findViewById(R.id.list);
                txtListChild.setText(store[0]);

                // Session rows show only the time of day, since the group header already gives the
                // day.
                String cuttime = cuttimeshow(store[1]);

                TextView dataChild = (TextView) convertView
                        .findViewById(R.id.num);
                dataChild.setText(cuttime);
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
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, which lets the child click listener receive taps on any
            // row.
            return true;
        }
    }

}
