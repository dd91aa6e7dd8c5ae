/*
 * Lists the current session's type-3 presets from session_list, together with a fixed "Basic
 * Library" of built-in playlists from def_playlist, and lets the user open, rename, re-describe or
 * delete a preset, or preview a built-in playlist and copy it in. prepareListData builds an
 * expandable list: group 0 holds built-in play ids, and each later group is a day-month-year
 * header over session_list rows, filtered by the two type checkboxes through typechecked. The
 * search checkbox swaps that list for a flat, filterable list built by listcreate. Tapping a child
 * stores its id in listselectedout, which the option dialogs and the edit, delete and save helpers
 * read, so it must be set before they run. Each write, and each return from a screen launched with
 * getback set, ends by finishing and restarting the activity with its own intent, so every list is
 * rebuilt from the database.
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

public class VNStarPreset extends Activity {
    /**
     * Labels for the user-preset menu; the click handler in properties maps index 0 to play, 1 to
     * rename, 2 to description edit and anything else to delete, so the order here must match.
     */
    private CharSequence[] opt;
    /**
     * Labels for the built-in playlist menu: index 0 plays it, index 1 opens the preview popup
     * from initiatePopupWindowdef.
     */
    private CharSequence[] optd;
    private AlertDialog deledia;
    private DbHelperSession session_helper;
    private DbHelperDefPlaylist defplaylist_helper;
    private SQLiteDatabase session_db;
    private SQLiteDatabase defplaylist_db;
    private Cursor session_cursor;
    private Cursor defplaylist_cursor;
    /**
     * Session key read from the "session" preferences (0 if absent); every session_list query here
     * filters on it, and savetopreset stamps it on new rows.
     */
    private int session_id;
    private AlertDialog editnamewindow;
    /**
     * Language index from the "setting" preferences; only 0 to 6 select a locale in onCreate.
     */
    private int lang;
    //--------------- variable related to list---------------//
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * Id of the last tapped child, stored as text. It is set by the child click handler in
     * prepareListData and read later by the menu actions, editnamefunc, editinfofunc and
     * confirmdel.
     */
    private String listselectedout;
    /**
     * Rows of the flat search list, one map per preset with "name" and "session_id" (the preset's
     * column 0); kept index-aligned with listtosearch.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<>();
    private HashMap<String, String> sessionmap = new HashMap<>();
    /**
     * Preset type filters currently on: 0 mirrors the scanned box and 1 mirrors the createdscan
     * box. prepareListData reads it to decide which session_list rows get headers and children.
     */
    private ArrayList<Integer> typechecked = new ArrayList<>();
    private Dialog dialog;
    /**
     * Name and description of the built-in playlist last loaded by initiatePopupWindowdef;
     * savetopreset copies both into the new session_list row.
     */
    private String presetname;
    private String presetdes;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private Button downloadbtnpop;
    private ListView listview2 = null;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Screen size in pixels, taken once in onCreate; the preview popup is sized 50 pixels smaller
     * in each dimension.
     */
    private int swidth;
    private int sheight;
    private EditText searchedit;
    private TextWatcher searchwatcher;
    private ArrayAdapter<String> adapter;
    private CheckBox scanned;
    private CheckBox createdscan;
    private CheckBox csearch;
    private ScrollView forlist;
    /**
     * Set to 1 when another screen is launched from here; onResume sees it on return and restarts
     * the activity so lists reflect any change made there.
     */
    private int getback = 0;
    /**
     * Names shown in the search list, in the same order as sessionlist, so an index found in one
     * picks the matching row in the other.
     */
    private ArrayList<String> listtosearch = new ArrayList<>();
    /**
     * Elements of the previewed built-in playlist (keys eleid, elemin, elesec, elelas), filled by
     * initiatePopupWindowdef and written out by savetopreset.
     */
    private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<>();

    /**
     * Applies the saved language, builds the menus, views and filters, fills the expandable list,
     * and wires the navigation buttons. The locale must be set before any string resource is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //allow main to connect with data base
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The database queries in this class run on the UI thread; the permit-all policy keeps
        // StrictMode from flagging them.
        StrictMode.setThreadPolicy(policy);
        //get val for language select
        SharedPreferences language_sh = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = language_sh.getInt("language", 0);
        Configuration config = new Configuration();
        // Maps the stored index to a locale; any value outside 0 to 6 leaves config.locale unset.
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
        // This runs before the getString calls below, so the menu labels and heading come out in
        // the chosen language.
        this.getResources().updateConfiguration(config, null);
        //Add option "Enter, Edit name ,Edit info, Delete" shown when a preset is selected
        opt = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.editname), getResources().getString(R.string.infoedit), getResources().getString(R.string.delete)};
        optd = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.infoh)};
        //Loading
        dialog = new Dialog(VNStarPreset.this);
        // The loading dialog cannot be dismissed by the user; it is shown only by the online
        // button just before this activity finishes, and onDestroy dismisses it.
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false); // Not Outside Clickable
        dialog.setCancelable(false); // Not Finish by Back key
        setContentView(R.layout.activity_presets);
        ImageView elemenetlogo = (ImageView) findViewById(R.id.elemenetlogo);
        elemenetlogo.setImageResource(R.drawable.icovnstar);
        TextView heading = (TextView) findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.vnstarpreset));
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        //get val for session
        SharedPreferences session_sh = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = session_sh.getInt("session_id", 0);
        //create list content
        expListView = findViewById(R.id.listview);
        // listview2 sits inside the scroll view forlist and is used only in search mode; the
        // search field starts hidden.
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = findViewById(R.id.scrollView1);
        searchedit = findViewById(R.id.search);
        searchedit.setVisibility(View.GONE);
        scanned = findViewById(R.id.scanned);
        createdscan = findViewById(R.id.createdscan);
        csearch = findViewById(R.id.csearch);
        // Both type boxes start checked, and typechecked is seeded with 0 and 1 to match before
        // the first prepareListData reads it.
        scanned.setChecked(true);
        createdscan.setChecked(true);
        typechecked.add(0);
        typechecked.add(1);
        prepareListData();
        //filter checkboxes for the preset types and the search mode
        scanned.setOnClickListener(new View.OnClickListener() {
            // Checking adds type 0 and unchecking removes it, then the list is rebuilt.
            // remove(Integer.valueOf(0)) removes the value 0, not the element at index 0.
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                if (checked) {
                    scanned.setChecked(true);
                    typechecked.add(0);
                    prepareListData();
                    expListView.invalidateViews();
                } else {
                    // Passing an Integer object picks List.remove(Object); a bare int would remove
                    // by position instead.
                    typechecked.remove(Integer.valueOf(0));
                    prepareListData();
                    expListView.invalidateViews();
                }
            }
        });
        createdscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                if (checked) {
                    createdscan.setChecked(true);
                    typechecked.add(1);
                    prepareListData();
                    expListView.invalidateViews();
                } else {
                    typechecked.remove(Integer.valueOf(1));
                    prepareListData();
                    expListView.invalidateViews();
                }
            }
        });
        // Search mode hides the grouped list and both type boxes, clears typechecked, and shows a
        // flat list of all type-3 presets with no type filter. Leaving it restores both boxes
        // checked, puts 0 and 1 back, and rebuilds the grouped list.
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
                    scanned.setVisibility(View.INVISIBLE);
                    createdscan.setVisibility(View.INVISIBLE);
                } else {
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
        // Home, machine and list buttons each finish this activity and start another one, so none
        // of them returns here through the back stack.
        ImageButton home = (ImageButton) findViewById(R.id.imageButton2);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent homeint = new Intent(VNStarPreset.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(homeint);
            }
        });
        ImageButton machine = (ImageButton) findViewById(R.id.imageButton3);
        machine.setImageResource(R.drawable.icovnstar);
        TextView machinetxt = (TextView) findViewById(R.id.text3);
        machinetxt.setText(getResources().getString(R.string.mvnstar));
        machine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent mac = new Intent(VNStarPreset.this, VNStarMain.class);
                startActivity(mac);
            }
        });
        ImageButton listtheo = (ImageButton) findViewById(R.id.imageButton4);
        listtheo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent play = new Intent(VNStarPreset.this, VNStarPresetSelect.class);
                startActivity(play);
            }
        });
        ImageButton create = (ImageButton) findViewById(R.id.imageButton5);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent create = new Intent(VNStarPreset.this, VNStarCreatePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(create);
                // Flags the return so onResume restarts this screen and a preset created there
                // appears in the list.
                getback = 1;
            }
        });
        ImageButton internet = (ImageButton) findViewById(R.id.imageButton6);
        internet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is shown while this activity finishes; onDestroy dismisses
                // it.
                dialog.show();
                Intent inter = new Intent(VNStarPreset.this, VNStarOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(inter);
                finish();
            }
        });
    }

    //when an item of a user preset group is clicked
    private void properties(String id1) {
        // Menu for a user preset: the title is the name from getname, while the actions act on
        // listselectedout, which the child click handler set to the same id just before calling
        // this.
        AlertDialog.Builder pro = new AlertDialog.Builder(VNStarPreset.this);
        pro.setTitle((getname(id1))[0]);
        //set click action for menu
        pro.setItems(opt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent i = new Intent(VNStarPreset.this, PlaymodeVNStar.class);
                    // The id is numeric text; Integer.valueOf throws NumberFormatException for
                    // anything else.
                    i.putExtra("savelist_id", Integer.valueOf(listselectedout));
                    startActivity(i);
                    getback = 1;
                } else if (which == 1) {
                    editn(listselectedout);
                } else if (which == 2) {
                    editinfo(listselectedout);
                } else {
                    confirmdel();
                }
            }
        });
        pro.show();
    }

    /**
     * Menu for a built-in playlist in group 0: play it in the basic player, or preview it in the
     * popup that can copy it into the user's presets.
     */
    private void propertiesdef(String id1) {
        AlertDialog.Builder pro = new AlertDialog.Builder(VNStarPreset.this);
        pro.setTitle(getnamedef(id1));
        // Captures the id for the listener, so these actions use the id passed in rather than the
        // shared listselectedout.
        final String playid = id1;
        //set click action for menu
        pro.setItems(optd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent i = new Intent(VNStarPreset.this, PlaymodeVNStarBasic.class);
                    i.putExtra("savelist_id", Integer.valueOf(playid));
                    startActivity(i);
                    getback = 1;
                } else if (which == 1) {
                    initiatePopupWindowdef(playid);
                }
            }
        });
        pro.show();
    }

    private void editn(String id) {
        final String id1 = id;
        String[] data = getname(id1);
        AlertDialog.Builder pro = new AlertDialog.Builder(VNStarPreset.this);
        pro.setTitle(getResources().getString(R.string.editname));
        pro.setMessage(getResources().getString(R.string.presetnameedit));
        //User enter name here
        final EditText input = new EditText(VNStarPreset.this);
        // Pre-fills the current name from column 2 of the preset row; if no row matches, getname
        // leaves this null and the field starts empty.
        input.setText(data[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        pro.setView(input);
        //Press save button
        pro.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newname = input.getText().toString();
                editnamefunc(newname);
            }
        });
        //abort editing process
        pro.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editnamewindow = pro.create();
        editnamewindow.show();
    }

    /**
     * Writes the new name to the session_list row of listselectedout, then restarts the activity
     * to rebuild the lists. An empty string is stored as typed.
     */
    private void editnamefunc(String newname) {
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("savelist_name", newname);
        // The id goes in as a bound argument in whereArgs, matching rows whose savelist_id equals
        // that text.
        session_db.update("session_list", cv, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Description editor: the title is the preset name, the message shows the current description
     * (getname slot 3, column 8), and the field is a seven-line, top-left aligned multi-line input
     * pre-filled with it.
     */
    private void editinfo(String id) {
        final String id1 = id;
        String[] data = getname(id1);
        AlertDialog.Builder pro = new AlertDialog.Builder(VNStarPreset.this);
        pro.setTitle(data[0]);
        pro.setMessage(data[3]);
        //User enter description here
        final EditText input = new EditText(VNStarPreset.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(data[3]);
        input.setSingleLine(false);
        input.setLines(7);
        input.setMaxLines(7);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setHorizontalScrollBarEnabled(false);
        pro.setView(input);
        //Press save button
        pro.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newinfo = input.getText().toString();
                editinfofunc(newinfo);
            }
        });
        //abort editing process
        pro.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editnamewindow = pro.create();
        editnamewindow.show();
    }

    /**
     * Same flow as editnamefunc but updates the description column; the restart makes the new text
     * visible to later reads.
     */
    private void editinfofunc(String newinfo) {
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("description", newinfo);
        session_db.update("session_list", cv, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    //ask for confirmation before deleting a preset
    private void confirmdel() {
        // Deletion runs only from the positive button, on the id held in listselectedout when the
        // button is pressed.
        AlertDialog.Builder pro = new AlertDialog.Builder(VNStarPreset.this);
        pro.setTitle(getResources().getString(R.string.presetdelete));
        pro.setMessage(getResources().getString(R.string.confirmtodelete));
        pro.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //delete function
                deletefun(listselectedout);
            }
        });
        //abort deleting process
        pro.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        deledia = pro.create();
        deledia.show();
    }

    /**
     * Removes the preset row and all its element rows by savelist_id, then restarts the activity.
     * A SQLiteException shows a toast, and the database is still closed and the screen still
     * restarted.
     */
    private void deletefun(String id1) {
        final String listselectedid = id1;
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        try {
            // The list row is deleted before its elements; if the second delete throws, the first
            // is already done.
            session_db.delete("session_list", "savelist_id=" + "'" + listselectedid + "'", null);
            session_db.delete("session_element", "savelist_id=" + "'" + listselectedid + "'", null);
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        session_db.close();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Rebuilds listDataHeader and listDataChild from scratch and installs a new adapter. Group 0
     * is always "Basic Library"; each later group is one formatted date with the ids of the
     * presets saved that day, following typechecked.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        // The fixed first header keeps built-in playlists at group position 0, which the child
        // click handler and getChildView both test for; the date loop below starts at 1 for the
        // same reason.
        listDataHeader.add("Basic Library");
        //Adding child data
        List<String> basic = new ArrayList<String>();
        defplaylist_helper = new DbHelperDefPlaylist(VNStarPreset.this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // Only def_playlist rows with play_type '3' are listed; column 0 of each is collected
            // and later looked up as play_id by getnamedef.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist" + " WHERE play_type='3'", null);
            defplaylist_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        basic.add(defplaylist_cursor.getString(0));
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        // The built-in group is stored even when the query returned no rows, so getChildrenCount
        // finds a list for header 0.
        listDataChild.put(listDataHeader.get(0), basic); // Header, Child data
        //Adding header data
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        try {
            // First pass: collects one header per distinct day, in the order the query returns the
            // rows.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list" + " where session_id='" + session_id + "' AND type='" + 3 + "'", null);
            session_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        // group presets by date according to the checked types
                        String typeid = session_cursor.getString(6);
                        // Column 6 values "0" and "1" belong to the createdscan filter
                        // (typechecked 1); any other value belongs to the scanned filter
                        // (typechecked 0). For example, a row with "2" gets a header only while
                        // typechecked holds 0.
                        if (typechecked.contains(1) && (typeid.equals("1") || typeid.equals("0"))) {
                            String date = session_cursor.getString(7);
                            String dateformat = checkdate(date);
                            // A header is added only when no header for the date exists yet, so
                            // a date yields a single header whatever the query's row order.
                            if (!listDataHeader.contains(dateformat)) {
                                // A date key is the day-month-year part of column 7, so two
                                // presets saved at different times on the same day share one
                                // header.
                                listDataHeader.add(dateformat);
                            }
                        }
                        if (typechecked.contains(0) && !typeid.equals("1") && !typeid.equals("0")) {
                            String date = session_cursor.getString(7);
                            String dateformat = checkdate(date);
                            if (!listDataHeader.contains(dateformat)) {
                                listDataHeader.add(dateformat);
                            }
                        }
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (session_cursor != null) session_cursor.close();
            session_db.close();
        }
        // Second pass: for each date header, re-runs the same query and keeps the ids (column 0)
        // of rows passing the same type filter whose day equals that header. With three headers,
        // the session query runs four times in all.
        for (int i = 1; i < (listDataHeader.size()); i++) {
            List<String> list = new ArrayList<String>();
            session_helper = new DbHelperSession(VNStarPreset.this);
            session_db = session_helper.getWritableDatabase();
            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_list" + " where session_id='" + session_id + "' AND type='" + 3 + "'", null);
                session_cursor.moveToFirst();
                //Check if cursor is empty or not
                if (session_cursor != null) {
                    if (session_cursor.moveToFirst()) {
                        do {
                            // collect the ids of presets that belong to this date
                            String typeid = session_cursor.getString(6);
                            if (typechecked.contains(1) && (typeid.equals("1") || typeid.equals("0"))) {
                                String date = session_cursor.getString(7);
                                String dateformat = checkdate(date);
                                // Each row passes at most one of the two filters, since its type
                                // is either "0"/"1" or neither, so an id is added to a group at
                                // most once.
                                if (dateformat.equals(listDataHeader.get(i))) {
                                    list.add(session_cursor.getString(0));
                                }
                            }
                            if (typechecked.contains(0) && !typeid.equals("1") && !typeid.equals("0")) {
                                String date = session_cursor.getString(7);
                                String dateformat = checkdate(date);
                                if (dateformat.equals(listDataHeader.get(i))) {
                                    list.add(session_cursor.getString(0));
                                }
                            }
                        } while (session_cursor.moveToNext());
                    }
                }
            } catch (SQLiteException se) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                session_cursor.close();
                session_db.close();
            }
            // Every header gets a list, possibly empty, which getChildrenCount depends on.
            listDataChild.put(listDataHeader.get(i), list); // Header, Child data
        }
        // The adapter keeps references to these two collections, and each call builds a new
        // adapter over new ones.
        listAdapter = new ExpandableListAdapter(VNStarPreset.this, listDataHeader, listDataChild);
        // setting list adapter
        expListView.setAdapter(listAdapter);
        // The chosen id is stored in listselectedout before opening a menu. Group 0 leads to the
        // built-in menu, other groups to the user-preset menu.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                listselectedout = (listDataChild.get(listDataHeader.get(groupPosition))).get(childPosition);
                if (groupPosition == 0) {
                    propertiesdef(listselectedout);
                } else {
                    properties(listselectedout);
                }
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
    }

    /**
     * Reads the session_list row for one id into a four-slot array: [0] column 2 (name), [1]
     * column 7 (date stamp), [2] column 3, [3] column 8 (description). All slots stay null if no
     * row matches; if several match, the last row's values remain.
     */
    private String[] getname(String listid) {
        final String id = listid;
        final String[] temp = new String[4];
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=" + "'" + id + "'", null);
            session_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        // retrieve show name
                        temp[0] = session_cursor.getString(2);
                        //retrieve date for playlist
                        temp[1] = session_cursor.getString(7);
                        temp[2] = session_cursor.getString(3);
                        //retrieve description
                        temp[3] = session_cursor.getString(8);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        return temp;
    }

    /**
     * Returns column 1 of the def_playlist row with this play_id, or null if none matches; with
     * several matches the last one wins.
     */
    private String getnamedef(String listid) {
        final String id = listid;
        String temp = null;
        defplaylist_helper = new DbHelperDefPlaylist(VNStarPreset.this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id=" + "'" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        // retrieve show name
                        temp = defplaylist_cursor.getString(1);
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        return temp;
    }

    /**
     * Adapter for the expandable list: groups are the header strings, and children are ids looked
     * up from the header in the child map. Display text is fetched from the database as each child
     * view is bound.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        /**
         * Stores the caller's list and map as given, so it shows whatever prepareListData put in
         * them.
         */
        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Child data is the id string itself, not a display name; getChildView turns it into
            // text.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);
            // A recycled row view is reused as is; both text views are set on every bind, so
            // nothing from a previous child carries over.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }
            // Built-in rows show the def_playlist name with a blank number field. User rows show
            // the preset name and the time part of its stamp, for example "02:30 PM" for a preset
            // saved at 14:30. Each bind runs one query on the matching table.
            if (groupPosition == 0) {
                String text = getnamedef(childText);
                TextView txtListChild = (TextView) convertView.findViewById(R.id.list);
                txtListChild.setText(text);
                TextView num = (TextView) convertView.findViewById(R.id.num);
                num.setText("");
            } else {
                String[] data = getname(childText);
                String text = data[0];
                TextView txtListChild = (TextView) convertView.findViewById(R.id.list);
                txtListChild.setText(text);
                TextView num = (TextView) convertView.findViewById(R.id.num);
                text = cuttimeshow(data[1]);
                num.setText(text);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Relies on every header having an entry in the child map, which prepareListData
            // guarantees.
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
            // Ids are plain positions, which is why hasStableIds reports false.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
     * Turns a stored stamp into its day-month-year key. DateFormat.parse(String) reads from the
     * start and can stop before the end, so the trailing " HH:mm" that savetopreset writes is
     * ignored. Re-formatting pads one-digit days and months to two digits. Returns null if the
     * text cannot be parsed.
     */
    private String checkdate(String date) {
        String datecheck = null;
        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            // The pattern uses the default locale; the digits-only pattern keeps the output in the
            // same numeric form as the parsed text.
            Date datetmp = dateformat.parse(date);
            SimpleDateFormat dateform = new SimpleDateFormat("dd-MM-yyyy");
            datecheck = dateform.format(datetmp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datecheck;
    }

    /**
     * Reads the "dd-MM-yyyy HH:mm" stamp written by savetopreset and returns only the time as
     * "hh:mm a". That is a 12-hour clock plus an am/pm marker, so 14:30 shows as "02:30 PM", with
     * the marker text taken from the default locale. Returns null if parsing fails.
     */
    private String cuttimeshow(String date) {
        String datecheck = null;
        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        try {
            Date datetmp = dateformat.parse(date);
            SimpleDateFormat dateform = new SimpleDateFormat("hh:mm a");
            datecheck = dateform.format(datetmp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datecheck;
    }

    /**
     * Back opens VNStarMain after finishing this activity; the event is then still passed on to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(VNStarPreset.this, VNStarMain.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the flat search list over every type-3 preset of the session, with no type filter,
     * sizes listview2 to show all rows inside its scroll view, and hooks the search field to the
     * adapter's filter. It is called again each time search mode is switched on.
     */
    private void listcreate() {
        //prepare element session
        sessionlist.clear();
        // Both collections are cleared together so they stay index-aligned.
        listtosearch.clear();
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list" + " where session_id='" + session_id + "' AND type='3'", null);
            session_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        // A fresh map per row is required, because sessionlist stores references;
                        // reusing one map would make every entry show the last row.
                        sessionmap = new HashMap<String, String>();
                        String savelistid = session_cursor.getString(0);
                        String name = session_cursor.getString(2);
                        sessionmap.put("name", name);
                        sessionmap.put("session_id", savelistid);
                        sessionlist.add(sessionmap);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        //element session to array
        for (int i = 0; i < sessionlist.size(); i++) {
            String b = sessionlist.get(i).get("name");
            listtosearch.add(b);
        }
        //element session to adapter
        String[] listform = listtosearch.toArray(new String[0]);
        //Create Adapter
        adapter = new ArrayAdapter<>(this, R.layout.row_list, R.id.list, listform);
        // The adapter holds a copy of the names as an array, so later changes to listtosearch do
        // not reach it without a new adapter.
        listview2.setAdapter(adapter);
        //Set size
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        // Sums the measured heights of all rows plus the list's padding, since a list inside a
        // scroll view would otherwise not show every row.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams parm = listview2.getLayoutParams();
        // The summed height, padding included, is doubled before the dividers are added. For
        // example, three 40-pixel rows, no padding and 2-pixel dividers give 120 * 2 + 2 * 2 =
        // 244.
        parm.height = totalHeight * 2 + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        //searchlist
        if (searchwatcher != null) {
            searchedit.removeTextChangedListener(searchwatcher);
        }
        searchwatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // ArrayAdapter filtering narrows the shown rows, so positions in listview2 stop
                // matching indexes in sessionlist.
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        };
        searchedit.addTextChangedListener(searchwatcher);
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                // The filtered item's name is looked up in listtosearch to find its row.
                int position = FilteredRow.indexOf(adapter, arg2, listtosearch);
                // The index found in listtosearch also indexes sessionlist, whose "session_id"
                // value is the preset's column 0, passed on as savelist_id.
                String sessionid = sessionlist.get(position).get("session_id");
                Intent m = new Intent(VNStarPreset.this, PlaymodeVNStar.class);
                m.putExtra("savelist_id", Integer.valueOf(sessionid));
                startActivity(m);
                getback = 1;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before restarting, so the new instance does not restart again
        // straight away.
        if (getback != 0) {
            getback = 0;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog if the online button left it showing, so it is not left
        // attached to a destroyed window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads one built-in playlist (name and description from def_playlist, elements from
     * def_program) and shows it in a near full-screen popup. The owner and download sections are
     * hidden, and the download button is relabelled Save and wired to savetopreset.
     */
    private void initiatePopupWindowdef(String id) {
        // Cleared first, so a second preview does not append to the elements of the first.
        elementprelist.clear();
        defplaylist_helper = new DbHelperDefPlaylist(VNStarPreset.this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist" + " where play_id='" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        // Column 1 is the name and column 3 the description; with no matching row,
                        // both fields keep the values of the previous preview.
                        presetname = defplaylist_cursor.getString(1);
                        presetdes = defplaylist_cursor.getString(3);
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        defplaylist_helper = new DbHelperDefPlaylist(VNStarPreset.this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // One map per def_program row: column 0 is the element id, columns 2 and 3 the minutes
            // and seconds, column 4 the colour code.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program" + " where play_id='" + id + "'", null);
            defplaylist_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> elementpre = new HashMap<String, String>();
                        elementpre.put("eleid", defplaylist_cursor.getString(0));
                        elementpre.put("elemin", defplaylist_cursor.getString(2));
                        elementpre.put("elesec", defplaylist_cursor.getString(3));
                        elementpre.put("elelas", defplaylist_cursor.getString(4));
                        elementprelist.add(elementpre);
                    } while (defplaylist_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset, (ViewGroup) findViewById(R.id.popup_elementpreset));
            // The popup is 50 pixels narrower and shorter than the screen, and focusable, so it
            // takes key and touch input while open.
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            LinearLayout lown = layout.findViewById(R.id.layowner);
            LinearLayout down = layout.findViewById(R.id.laydownload);
            // Both sections are hidden, leaving only the title, description, element list and the
            // two buttons.
            lown.setVisibility(View.GONE);
            down.setVisibility(View.GONE);
            TextView t = (TextView) layout.findViewById(R.id.txtView);
            t.setText(presetname);
            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(presetdes);
            //element list of the preset
            ListView forlistview = layout.findViewById(R.id.listview5);
            // The from/to mapping is not used for display, because getView below sets both text
            // views itself.
            SimpleAdapter adapter1 = new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber, new String[]{"eleid", "elemin"}, new int[]{R.id.list, R.id.num}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the row view when given one, otherwise inflates the same row layout
                    // that the SimpleAdapter was given.
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.row_listincludenumber, null);
                    }
                    // The element name comes from the library database through getelename, one
                    // query per displayed row.
                    String str = getelename(elementprelist.get(position).get("eleid"));
                    TextView name = (TextView) v.findViewById(R.id.list);
                    name.setText(str);
                    String color = null;
                    //set time field value and chose color
                    if (elementprelist.get(position).get("elelas").equals("1")) {
                        // Colour codes "1", "2" and "3" give magenta, blue and red; any other code
                        // sets no colour here.
                        color = "#ff00ff";
                    } else if (elementprelist.get(position).get("elelas").equals("2")) {
                        color = "#0000ff";
                    } else if (elementprelist.get(position).get("elelas").equals("3")) {
                        color = "#ff0000";
                    }
                    TextView min = (TextView) v.findViewById(R.id.num);
                    // Time is shown as the raw stored minute and second strings joined by " : ",
                    // without padding.
                    min.setText(elementprelist.get(position).get("elemin") + " : " + elementprelist.get(position).get("elesec"));
                    if (color != null) {
                        min.setTextColor(Color.parseColor(color));
                        name.setTextColor(Color.parseColor(color));
                    }
                    return v;
                }
            };
            forlistview.setAdapter(adapter1);
            forlistview.setItemsCanFocus(false);
            //set list size
            int totalHeight = forlistview.getPaddingTop() + forlistview.getPaddingBottom();
            // Same height measuring as in listcreate but not doubled. For example, four 50-pixel
            // rows with 1-pixel dividers give 200 + 3 = 203.
            for (int i = 0; i < adapter1.getCount(); i++) {
                View listItem = adapter1.getView(i, null, forlistview);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams parm = forlistview.getLayoutParams();
            parm.height = totalHeight + (forlistview.getDividerHeight() * (forlistview.getCount() - 1));
            forlistview.requestLayout();
            //if button is pressed cancel
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            //if button is pressed save
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            // Save copies the previewed playlist into the user's presets and then dismisses the
            // popup.
            downloadbtnpop.setOnClickListener(down_button_click_listener);
            downloadbtnpop.setText(getResources().getString(R.string.save));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Onclick event by clicking cancel button
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        // This listener and the next are created when the activity object is built, so they exist
        // before any popup is opened; both act on the current pwindo.
        @Override
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    // Onclick event by clicking save button
    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        // savetopreset finishes and restarts the activity before this dismiss runs.
        @Override
        public void onClick(View v) {
            savetopreset();
            pwindo.dismiss();
        }
    };

    /**
     * Copies the previewed built-in playlist into the user's presets: one session_list row stamped
     * with the current time, then one session_element row per element in elementprelist. The
     * activity restarts when done.
     */
    private void savetopreset() {
        Calendar cal = Calendar.getInstance();
        // This "dd-MM-yyyy HH:mm" stamp is the form checkdate groups by day and cuttimeshow cuts
        // to a time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String date = sdf.format(cal.getTime());
        session_helper = new DbHelperSession(VNStarPreset.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Type 3 and the current session_id make the new row match the queries that build both
        // lists.
        cv.put("type", Integer.valueOf(3));
        cv.put("session_id", Integer.valueOf(session_id));
        cv.put("totalscan", Integer.valueOf(1));
        cv.put("savelist_name", presetname);
        cv.put("date", date);
        cv.put("description", presetdes);
        session_db.insert("session_list", null, cv);
        int newsessionid = 0;
        try {
            // The new row's id is taken as column 0 of the last row the full session_list query
            // returns; if reading fails, the last id read so far, or 0, is used.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            //Check if cursor is empty or not
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        newsessionid = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            // keep the last id that could be read
        } finally {
            session_cursor.close();
        }
        // Element rows are written in list order, with location set to the index, so the copy
        // keeps the built-in order; an empty element list writes no element rows.
        for (int i = 0; i < elementprelist.size(); i++) {
            ContentValues cvh = new ContentValues();
            cvh.put("savelist_id", Integer.valueOf(newsessionid));
            cvh.put("list_id", Integer.valueOf(0));
            cvh.put("element_id", elementprelist.get(i).get("eleid").toString());
            cvh.put("time", Integer.valueOf(0));
            cvh.put("min", elementprelist.get(i).get("elemin").toString());
            cvh.put("sec", elementprelist.get(i).get("elesec").toString());
            // The element's colour code from def_program goes into the color column unchanged.
            cvh.put("color", elementprelist.get(i).get("elelas").toString());
            cvh.put("location", Integer.valueOf(i));
            cvh.put("group_id", Integer.valueOf(5));
            session_db.insert("session_element", null, cvh);
        }
        session_db.close();
        // The toast text is the preset name joined directly to the "generated" string.
        Toast.makeText(getApplicationContext(), presetname + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Returns column 2 of an element row whose element_id matches id with LIKE, or null if none
     * does. LIKE treats % and _ in id as wildcards and, in SQLite, compares ASCII letters without
     * regard to case. If several rows match, the last one wins.
     */
    private String getelename(String id) {
        String temp = null;
        helper_library = new DbHelperLibrary(VNStarPreset.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // The id is placed inside quotes in the LIKE pattern with no wildcards added, so a
            // plain id matches only itself, apart from letter case.
            cursor_library = sql_library.rawQuery("SELECT * FROM element" + " Where element_id" + " like " + "'" + id + "'", null);
            cursor_library.moveToFirst();
            //Check if cursor is empty or not
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        temp = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return temp;
    }
}
