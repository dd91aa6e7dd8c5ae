/*
 * Shows the wand presets for the current session and lets the user play, rename, re-describe,
 * delete or copy them. Built-in presets come from def_playlist (with their steps in def_program)
 * and form the first group of an expandable list. Saved presets come from session_list and fall
 * under one header per date, filtered by the two checkboxes through typechecked. A third checkbox
 * swaps in a flat list that is filtered by name as the user types. Tapping an item stores its id
 * in listselectedout and opens an option dialog; each write then restarts the Activity with its
 * own Intent so the lists are rebuilt from the database.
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
import android.widget.ListAdapter;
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

public class MWandPreset extends Activity {
    private CharSequence[] opt, optd;
    /**
     * The database helper, connection and cursor fields are reassigned by each database method.
     * Most of those methods open a fresh connection and close it before returning, so nothing here
     * assumes a connection stays open between calls.
     */
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private Cursor session_cursor;
    /**
     * One map per saved preset in search mode. The key "session_id" actually holds column 0 of
     * session_list, which the item click sends on as savelist_id.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced by a new map for every row in listcreate, so each entry added to sessionlist is a
     * separate object.
     */
    private HashMap<String, String> sessionmap = new HashMap<String, String>();
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Index 0 is always the literal "Basic Library" header; every later entry is a date string
     * produced by checkdate.
     */
    private List<String> listDataHeader;
    /**
     * Keyed by header text. The group 0 list holds def_playlist ids; the date lists hold column 0
     * of session_list rows. Because the key is the text, two headers with the same text share one
     * list.
     */
    private HashMap<String, List<String>> listDataChild;
    /**
     * Holds 0 and/or 1, one value per ticked filter box, and prepareListData reads it only through
     * contains.
     */
    private ArrayList<Integer> typechecked = new ArrayList<Integer>();
    /**
     * session_id selects the rows of session_list shown here, and lang selects the locale applied
     * in onCreate.
     */
    private int session_id, lang,mwandac;
    /**
     * Id of the last tapped child or search row. The option dialogs and the edit and delete writes
     * read this field rather than the argument they were given.
     */
    private String listselectedout;
    private ListView listview2 = null;
    /**
     * Screen size in pixels, read once in onCreate and used to make the info popup 50 pixels
     * smaller in each direction.
     */
    private int sheight, swidth;
    private Dialog dialog;
    private AlertDialog deledia,editnamewindow;
    private ScrollView forlist;
    private EditText searchedit;
    private CheckBox scanned, createdscan, csearch;
    private Button btnClosePopup,downloadbtnpop;// popup window
    private ArrayAdapter<String> adapter;
    /**
     * Set to 1 just before another screen is launched, so that onResume restarts this one and
     * picks up any presets changed there.
     */
    private int getback =0;
    /**
     * Names in the same order as sessionlist, so an index into one list is valid in the other.
     */
    private ArrayList<String> listtosearch = new ArrayList<String>();
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    private Cursor defplaylist_cursor;
    private SQLiteDatabase defplaylist_db;
    private DbHelperDefPlaylist defplaylist_helper;
    /**
     * Filled by initiatePopupWindowdef and read by savetopreset when the shown built-in preset is
     * copied.
     */
    private String presetname, presetdes;
    /**
     * Steps of the built-in preset shown in the popup. It is cleared and refilled on each popup,
     * and savetopreset copies it row by row.
     */
    private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
    private PopupWindow pwindo;
    /**
     * Kept so listcreate can remove the previous watcher before adding a new one.
     */
    private TextWatcher searchwatcher;
    //create class for expend listview
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        /**
         * Stores the list references it is given, so the adapter shows whatever those lists hold.
         * prepareListData builds new lists and a new adapter on each call instead of editing these
         * ones.
         */
        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Looks up the child list by the header text at the given position, then picks the
            // child by index.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, and hasStableIds returns false, so the list cannot assume an
            // id keeps pointing at the same preset across rebuilds.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // The child text is a database id, not display text; the branch below turns it into a
            // name.
            final String childText = (String) getChild(groupPosition, childPosition);

            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }
            // Group 0 children are def_playlist ids, resolved to column 1 of that table. Every
            // other group holds session_list ids, resolved through getname to a name and a time.
            if(groupPosition==0){
                String getname= getnamedef(childText);
                TextView lblListHeader1 = (TextView) convertView
                        .findViewById(R.id.list);
                lblListHeader1.setText(getname);
            }else {
                //for name,date,des
                String[] getprp = getname(childText);
                TextView lblListHeader1 = (TextView) convertView
                        .findViewById(R.id.list);
                lblListHeader1.setText(getprp[0]);
                //for time
                String getsettime = cuttimeshow(getprp[1]);
                TextView lblListHeader2 = (TextView) convertView
                        .findViewById(R.id.num);
                lblListHeader2.setText(getsettime);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws if the header has no list under its key, but prepareListData puts a list for
            // every header it adds.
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
            // The lists are rebuilt wholesale on every filter change, so positions are not kept as
            // stable identities.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread-policy checks for this thread, so the database reads and writes this
        // Activity runs on the UI thread are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Labels are matched by index in properties and propertiesdef: for opt, 0 enters, 1 edits
        // the name, 2 edits the info and any other index deletes; for optd, 0 enters and 1 shows
        // the info popup. These strings are read after the language override below.

        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Values 0 to 6 each pick one locale in the chain below; the default 0 gives English.
        lang = settings.getInt("language", 0);


        SharedPreferences settings1 = getApplicationContext().getSharedPreferences("serialnum", 0);
        // When this stored value is 2, both headings use the mwandori string instead of mwand.
        mwandac = settings1.getInt("mwandac", 0);

        //calling language
        Configuration configuration = new Configuration();
        if (lang == 0) {
            configuration.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            configuration.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            configuration.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            configuration.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            configuration.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            configuration.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            configuration.locale = Locale.CHINESE;
        }
        // Changes the locale of this Activity's Resources in place, so every later getString call
        // returns text in the chosen language.
        getResources().updateConfiguration(configuration, null);
        opt = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.editname), getResources().getString(R.string.infoedit), getResources().getString(R.string.delete)};
        optd = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.infoh)};

        //loading dialog
        dialog = new Dialog(this);
        // Loading dialog that cannot be cancelled. It is shown only when the online presets button
        // is tapped, and onDestroy dismisses it.
        this.dialog.setContentView(R.layout.loading_popup);
        this.dialog.setTitle(getResources().getString(R.string.app_name));
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);

        setContentView(R.layout.activity_presets);
        //image for left side
        ImageView imgView = (ImageView) findViewById(R.id.elemenetlogo);
        imgView.setImageResource(R.drawable.icowand);
        TextView text = (TextView) findViewById(R.id.heading);

       if(mwandac==2){
           text.setText(getResources().getString(R.string.mwandori));
       }else
       text.setText(getResources().getString(R.string.mwand));

        //get window size
        Display display = getWindowManager().getDefaultDisplay();
        // Raw display size in pixels, taken once and not updated on rotation.
        swidth = display.getWidth();
        sheight = display.getHeight();

        //current session
        SharedPreferences settings3 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Defaults to 0 when no session has been stored, which then matches only rows saved with
        // session_id 0.
        session_id = settings3.getInt("session_id", 0);


        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);
        searchedit = (EditText) findViewById(R.id.search);
        searchedit.setVisibility(View.GONE);
        scanned = (CheckBox) findViewById(R.id.scanned);
        createdscan = (CheckBox) findViewById(R.id.createdscan);
        csearch = (CheckBox) findViewById(R.id.csearch);

        // Both filter boxes start ticked, and typechecked is given both values to match before the
        // first prepareListData call.
        scanned.setChecked(true);
        createdscan.setChecked(true);
        typechecked.add(0);
        typechecked.add(1);


        // Builds the first list and attaches the child click listener; it must run after
        // expListView has been found above.
        prepareListData();
        scanned.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // By the time onClick runs the box has already toggled, so isChecked gives the new
                // state.
                if (checked == true) {
                    scanned.setChecked(true);
                    Integer data = 0;
                    typechecked.add(data);
                    prepareListData();
                    // prepareListData has already set a new adapter; this forces the visible rows
                    // to redraw.
                    expListView.invalidateViews();
                } else {
                    Integer data = 0;
                    // remove is given a boxed Integer, so it removes the value 0 once instead of
                    // the element at index 0.
                    typechecked.remove(data);
                    prepareListData();
                    expListView.invalidateViews();
                }


            }
        });

        createdscan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked == true) {
                    createdscan.setChecked(true);
                    Integer data = 1;
                    typechecked.add(data);
                    prepareListData();
                    expListView.invalidateViews();

                } else {
                    Integer data = 1;
                    typechecked.remove(data);
                    prepareListData();
                    expListView.invalidateViews();

                }
            }
        });

        csearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // Search mode hides the grouped list, unticks and hides both filters and empties
                // typechecked. It then fills the flat list with every saved row, ignoring the
                // filters.
                if (checked == true) {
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
                    // Leaving search mode restores the default view: both filters ticked, both
                    // values back in typechecked, and the grouped list rebuilt.
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    scanned.setChecked(true);
                    createdscan.setChecked(true);
                    Integer data = 0;
                    Integer data1 = 1;
                    typechecked.add(data);
                    typechecked.add(data1);
                    prepareListData();
                    expListView.invalidateViews();
                    expListView.setVisibility(View.VISIBLE);
                    scanned.setVisibility(View.VISIBLE);
                    createdscan.setVisibility(View.VISIBLE);

                }
            }
        });

//top button
        ImageButton topbutton1 = (ImageButton) findViewById(R.id.imageButton2);
        topbutton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishes this screen before opening the main one, so going back does not return
                // here.
                finish();
                Intent i = new Intent(MWandPreset.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
            }
        });
        ImageButton topbutton2 = (ImageButton) findViewById(R.id.imageButton3);
        topbutton2.setImageResource(R.drawable.icowand);
        TextView text3 = (TextView) findViewById(R.id.text3);
        if(mwandac==2){
            text3.setText(getResources().getString(R.string.mwandori));
        }else
        text3.setText(getResources().getString(R.string.mwand));
        topbutton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent i = new Intent(MWandPreset.this, MWandMain.class);
                startActivity(i);
            }
        });
        //top button 3
        ImageButton topbutton3 = (ImageButton) findViewById(R.id.imageButton4);
        topbutton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent i = new Intent(MWandPreset.this, MWandPresetSelect.class);
                startActivity(i);
            }
        });
        //top button 4
        ImageButton topbutton4 = (ImageButton) findViewById(R.id.imageButton5);
        topbutton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other buttons this keeps the Activity alive, and getback makes
                // onResume reload the list when the create screen returns.
                Intent i = new Intent(MWandPreset.this, MWandCreatePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
                getback=1;

            }
        });
        //top button 5
        ImageButton topbutton5 = (ImageButton) findViewById(R.id.imageButton6);
        topbutton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the loading dialog while the online screen starts; this Activity then
                // finishes and onDestroy dismisses the dialog.
                dialog.show();
                Intent i = new Intent(MWandPreset.this, MWandOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
                finish();
            }
        });
    }

    //options for a saved preset
    private void properties(String id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is column 2 of the saved row, the same value shown as the row's name.
        builder.setTitle(getname(id)[0]);
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int indexwhich) {
                if (indexwhich == 0) {
                    Intent i = new Intent(MWandPreset.this, PlaymodeMWand.class);
                    // Integer.valueOf parses the stored id text; an id that is not a number would
                    // throw here.
                    i.putExtra("savelist_id", Integer.valueOf(listselectedout));
                    startActivity(i);
                    getback=1;

                } else if (indexwhich == 1) {
                    editn(listselectedout);
                } else if (indexwhich == 2) {
                    editinfo(listselectedout);
                } else {
                    // Any index other than 0, 1 and 2 lands here; with four labels that is only
                    // the delete entry.
                    confirmdel();
                }

            }
        });
        builder.show();
    }
    private void propertiesdef(String playid) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is column 1 of the def_playlist row, the same name shown in group 0.
        builder.setTitle(getnamedef(playid));
        builder.setItems(optd, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int indexwhich) {
                if (indexwhich == 0) {
                    Intent i = new Intent(MWandPreset.this, PlaymodeMWandBasic.class);
                    // playid is a def_playlist play_id, sent under the same savelist_id key used
                    // for saved presets.
                    i.putExtra("savelist_id", Integer.valueOf(playid));
                    startActivity(i);
                    getback=1;

                }else if (indexwhich == 1)
                    initiatePopupWindowdef(playid);
            }
        });
        builder.show();
    }
    /**
     * Opens a one-line text field filled with the current name. Save passes the text to
     * editnamefunc, which writes it to the row in listselectedout; an empty text is saved as it
     * is.
     */
    private void editn(String selectedout) {

        final String[] edit = getname(selectedout);
        AlertDialog.Builder builder = new AlertDialog.Builder(MWandPreset.this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));

        final EditText input = new EditText(this);

        input.setText(edit[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                editnamefunc(m_Text);
            }
        });

        // Set up the buttons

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
     * Updates savelist_name of the row whose savelist_id matches listselectedout. It then restarts
     * the Activity with its own Intent so the list shows the new name.
     */
    private void editnamefunc(String n) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("savelist_name", n);

        session_db.update("session_list", values, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();


        Intent k = getIntent();
        finish();
        startActivity(k);
    }
    /**
     * Uses column 8 of the saved row as both the message and the starting text of a seven-line
     * editor; Save hands the edited text to editinfofunc.
     */
    private void editinfo(String a) {

        final String edit[] = getname(a);
        AlertDialog.Builder builder = new AlertDialog.Builder(MWandPreset.this);
        builder.setTitle(edit[0]);
        builder.setMessage(edit[3]);

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(edit[3]);
        input.setSingleLine(false);
        // setLines and setMaxLines together fix the editor at seven lines tall whatever its
        // content.
        input.setLines(7);
        input.setMaxLines(7);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setHorizontalScrollBarEnabled(false);

        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                editinfofunc(m_Text);
            }
        });

        // Set up the buttons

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
     * Writes the description column of the selected row, then restarts the Activity like
     * editnamefunc does.
     */
    private void editinfofunc(String a) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("description", a);

        session_db.update("session_list", values, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
        session_db.close();


        Intent k = getIntent();
        finish();
        startActivity(k);
    }

    /**
     * Asks for confirmation first; only the positive button reaches deletefun with
     * listselectedout.
     */
    private void confirmdel() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MWandPreset.this);
        builder.setTitle(getResources().getString(R.string.presetdelete));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));

        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletefun(listselectedout);
                //calling delete
            }
        });

        // Set up the buttons
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

            }
        });

        deledia = builder.create();
        deledia.show();
    }

    /**
     * Removes the session_list row and every session_element row with the same savelist_id, so no
     * step rows are left without a preset. It restarts the Activity even after a failure.
     */
    private void deletefun(String delid) {
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_db.delete("session_list", "savelist_id='" + delid + "'", null);
            session_db.delete("session_element", "savelist_id='" + delid + "'", null);

        } catch (SQLiteException se) {
            // The message names selecting, but this catch covers the two deletes above.
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }

        Intent k = getIntent();
        finish();
        startActivity(k);
    }

    //for expan list view
    private void prepareListData() {
        // Starts from new header and child collections on every call, so the filter changes never
        // leave old groups behind.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        listDataHeader.add("Basic Library");
        List<String> defsetting = new ArrayList<String>();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try {
            // Collects column 0 of every def_playlist row whose play_type is 6; these ids become
            // the children of group 0.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist WHERE play_type='6'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null)
                if (defplaylist_cursor.moveToFirst())
                    do {
                        defsetting.add(defplaylist_cursor.getString(0));
                    } while (defplaylist_cursor.moveToNext());
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        listDataChild.put(listDataHeader.get(0), defsetting);

        //one header per date of the saved presets
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // First pass over the saved rows: it only collects the date headers, in the order the
            // query returns the rows.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='6'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null)
                if (session_cursor.moveToFirst()) {
                    // A header is added only when a row's date differs from the row before it.
                    // Rows dated A, A, B, A give the headers A, B, A, and because the children are
                    // keyed by date, both A groups later show the same list of all three A rows.
                    String previousdate = "0";
                    do {
                        String gettype = session_cursor.getString(6);
                        // With filter 1 on, rows whose column 6 is "1" or "0" count. With filter 0
                        // on, rows whose column 6 is neither counts. The two conditions never
                        // match the same row, so no row is counted twice.
                        if (typechecked.contains(1) && (gettype.equals("1") || gettype.equals("0"))) {
                            String getdate = checkdate(session_cursor.getString(7));
                            if (!previousdate.equals(getdate)) {
                                listDataHeader.add(getdate);
                                previousdate = getdate;
                            }
                        }
                        if (typechecked.contains(0) && (!gettype.equals("1"))) {
                            if (!(gettype.equals("0"))) {
                                String getdate = checkdate(session_cursor.getString(7));
                                if (!previousdate.equals(getdate)) {
                                    listDataHeader.add(getdate);
                                    previousdate = getdate;
                                }
                            }
                        }


                    } while (session_cursor.moveToNext());
                }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (session_cursor != null) session_cursor.close();
            session_db.close();
        }


        // Second pass: for each date header from index 1, the same query runs again and picks the
        // ids of the rows that pass the same filter and carry that date. That is one database
        // query per header.
        for (int i = 1; i < listDataHeader.size(); i++) {

            List<String> presetlist = new ArrayList<String>();

            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();
            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='6'", null);
                session_cursor.moveToFirst();
                if (session_cursor != null)
                    if (session_cursor.moveToFirst()) {
                        do {
                            String gettype = session_cursor.getString(6);
                            if (typechecked.contains(1) && (gettype.equals("1") || gettype.equals("0"))) {
                                //check date
                                String getdate = checkdate(session_cursor.getString(7));
                                if (getdate.equals(listDataHeader.get(i)))
                                    presetlist.add(session_cursor.getString(0));
                            }
                            if (typechecked.contains(0) && (!gettype.equals("1"))) {
                                if (!(gettype.equals("0"))) {
                                    String getdate = checkdate(session_cursor.getString(7));
                                    if (getdate.equals(listDataHeader.get(i)))
                                        presetlist.add(session_cursor.getString(0));
                                }
                            }

                        } while (session_cursor.moveToNext());
                    }
            } catch (SQLiteException se) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                session_cursor.close();
                session_db.close();
            }

            listDataChild.put(listDataHeader.get(i), presetlist);

        }

        // The new adapter wraps the fresh collections; setting it resets which groups are
        // expanded.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        // setting list adapter
        expListView.setAdapter(listAdapter);
        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The tapped id is stored before any dialog opens, because the dialogs and the
                // writes after them read it from this field.
                listselectedout = listDataChild.get(
                        listDataHeader.get(groupPosition)).get(
                        childPosition);
                if(groupPosition==0){
                    propertiesdef(listselectedout);
                }else
                properties(listselectedout);

                // Returning false leaves the click unconsumed, so the list's default child click
                // handling still runs.
                return false;
            }
        });

    }

    /**
     * Returns four texts from the session_list row with the given savelist_id: column 2, column 7,
     * column 3 and column 8, in that order. If several rows match, the last one wins; with no
     * match all four stay null.
     */
    private String[] getname(String a) {

        String[] getname = new String[4];
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='" + a + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null)
                if (session_cursor.moveToFirst()) {
                    do {
                        getname[0] = session_cursor.getString(2);
                        getname[1] = session_cursor.getString(7);
                        getname[2] = session_cursor.getString(3);
                        getname[3] = session_cursor.getString(8);
                    } while (session_cursor.moveToNext());
                }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        return getname;
    }


    /**
     * Returns column 1 of the last def_playlist row with the given play_id, or null when none
     * matches.
     */
    private String getnamedef(String a) {

        String getname = null;
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id='" + a + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null)
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        getname = defplaylist_cursor.getString(1);
                    } while (defplaylist_cursor.moveToNext());
                }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        return getname;
    }

    /**
     * Parses and reformats with the same pattern, so the result is the normalized day-month-year.
     * parse stops once the pattern is filled, so text that also has a time after the date yields
     * just the date, and a single-digit day comes back zero-padded. It returns null when parsing
     * fails.
     */
    private String checkdate(String date) {
        //date part of a saved preset
        SimpleDateFormat inpF = new SimpleDateFormat("dd-MM-yyyy");
        Date checkdate = null;
        String dd = null;
        try {
            checkdate = inpF.parse(date);
            SimpleDateFormat outF = new SimpleDateFormat("dd-MM-yyyy");
            dd = outF.format(checkdate);

        } catch (ParseException e) {

            e.printStackTrace();
        }
        return dd;

    }

    private String cuttimeshow(String date) {
        //time part of a saved preset
        SimpleDateFormat inpF = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date checkdate = null;
        String dd = null;
        try {
            // Reads the full date and time and keeps only the time on the 12-hour clock with the
            // marker, so 14:30 shows as 02:30 PM and 09:05 as 09:05 AM. The result is null when
            // the text does not match.
            checkdate = inpF.parse(date);
            SimpleDateFormat outF = new SimpleDateFormat("hh:mm a");
            dd = outF.format(checkdate);

        } catch (ParseException e) {

            e.printStackTrace();
        }
        return dd;

    }

    /**
     * Back opens the wand main screen after finishing this one; super still sees the key
     * afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            Intent i = new Intent(MWandPreset.this, MWandMain.class);
            startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the flat search list with every saved type 6 row of the session. It ignores
     * typechecked, then sizes the list, replaces the text watcher and sets the row click.
     */
    private void listcreate() {

        sessionlist.clear();
        listtosearch.clear();
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='6'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {

                        sessionmap = new HashMap<String, String>();
                        String id = session_cursor.getString(0);
                        String name = session_cursor.getString(2);

                        sessionmap.put("name", name);
                        sessionmap.put("session_id", id);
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

        // Copies the names in row order so that listtosearch lines up index for index with
        // sessionlist.
        for (int i = 0; i < sessionlist.size(); i++) {
            String name = sessionlist.get(i).get("name");

            listtosearch.add(name);
        }
        String[] names = listtosearch.toArray(new String[0]);

        // Adapter over a snapshot array of names; the filter below works on this adapter's own
        // copy.
        adapter = new ArrayAdapter<String>(MWandPreset.this, R.layout.row_list, R.id.list, names);
        listview2.setAdapter(adapter);

        //code to expan the scroll view
        ListAdapter listadp = listview2.getAdapter();
        // Measures each row with an unspecified size and sums the heights, so the list can be
        // given a fixed height inside the ScrollView.
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < listadp.getCount(); i++) {
            View listItem = listadp.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }


        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // Doubles the summed height and adds a divider between each pair of rows. With no padding,
        // three rows of 40 pixels and 2-pixel dividers, the height is 120 × 2 + 2 × 2 = 244.
        params.height = totalHeight * 2 + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        // The layout params were changed in place, so a new layout pass is needed for the height
        // to take effect.
        listview2.requestLayout();

        //end block for expan scroll view
        // Capture Text in EditText
        if (searchwatcher != null)
            searchedit.removeTextChangedListener(searchwatcher);
        searchwatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // ArrayAdapter's built-in filter runs asynchronously and keeps names whose text,
                // or one of whose words, starts with the typed prefix, ignoring case.
                adapter.getFilter().filter(arg0);
            }
        };
        searchedit.addTextChangedListener(searchwatcher);

        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Adapter positions shift once the search filter is applied, so the clicked name
                // is mapped back to its index in listtosearch, which runs parallel to sessionlist.
                int getposition = FilteredRow.indexOf(adapter, position, listtosearch);
                // The "session_id" key holds the savelist id taken from column 0, which is why it
                // is sent as savelist_id.
                String slistid = sessionlist.get(getposition).get("session_id");

                Intent j = new Intent(MWandPreset.this, PlaymodeMWand.class);
                j.putExtra("savelist_id", Integer.valueOf(slistid));
                startActivity(j);
                getback=1;

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // getback is 0 after a normal start, so only a return from a screen launched here restarts
        // the Activity, and clearing it first prevents a loop.
        if(getback!=0){
            getback=0;
            Intent k=getIntent();
            finish();
            startActivity(k);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog if it is still showing, so it is not left attached to a
        // window that is being destroyed.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }



    /**
     * Loads the built-in preset's name (column 1) and description (column 3) into presetname and
     * presetdes, and its def_program steps into elementprelist. It then shows them in a popup
     * whose save button copies the preset into the session.
     */
    private void initiatePopupWindowdef(String playid) {
        //overide popup on preset selection window
        elementprelist.clear();


        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id='" + playid + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {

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

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // Each step maps columns 0, 2, 3, 4 and 5 to the keys eleid, elemin, elesec, elelas
            // and elecol, in the order the query returns them.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='" + playid + "'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {

                        HashMap<String, String> prelist = new HashMap<String, String>();
                        prelist.put("eleid", defplaylist_cursor.getString(0));
                        prelist.put("elemin", defplaylist_cursor.getString(2));
                        prelist.put("elesec", defplaylist_cursor.getString(3));
                        prelist.put("elelas", defplaylist_cursor.getString(4));
                        prelist.put("elecol", defplaylist_cursor.getString(5));
                        elementprelist.add(prelist);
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
            LayoutInflater inflater = (LayoutInflater) MWandPreset.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            // The popup is focusable, so it takes touches and the back key while it is open.
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            LinearLayout layowner = (LinearLayout) layout
                    .findViewById(R.id.layowner);
            LinearLayout laydown = (LinearLayout) layout
                    .findViewById(R.id.laydownload);
            // Hides the owner and download sections of the shared popup layout; the download
            // button is relabelled as save below.
            layowner.setVisibility(View.GONE);
            laydown.setVisibility(View.GONE);

            TextView eletex = (TextView) layout.findViewById(R.id.txtView);
            eletex.setText(presetname);

            TextView desc = (TextView) layout.findViewById(R.id.des);
            desc.setText(presetdes);

            ListView list;
            SimpleAdapter adapter;
            list = (ListView) layout.findViewById(R.id.listview5);
            // The keys and view ids passed here are overridden by getView, which fills both views
            // itself and looks up each element's name in the library database for every row it
            // draws.
            adapter = new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber, new String[]{"eleid", "elemin"}, new int[]{R.id.list, R.id.num}) {

                public View getView(int position, View convertView, ViewGroup parent) {

                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    //get data and store in string
                    String elementid = elementprelist.get(position).get("eleid");
                    String name = getelename(elementid);

                    TextView text2 = (TextView) convertView.findViewById(R.id.list);
                    text2.setText(name);

                    TextView num1 = (TextView) convertView.findViewById(R.id.num);
                    String number5 = elementprelist.get(position).get("elemin");
                    String number6 = elementprelist.get(position).get("elesec");
                    // The minutes and seconds are joined as "min : sec", so 3 and 20 show as "3 :
                    // 20".
                    num1.setText(number5 + " : " + number6);

                    //set color
                    String color = elementprelist.get(position).get("elecol");
                    //black is shown in a light gold instead
                    if (color.equals("#000000"))
                        color = "#c8af7b";
                    // elecol must be a colour string Color.parseColor accepts; the same colour is
                    // used for both the name and the time.
                    num1.setTextColor(Color.parseColor(color));
                    text2.setTextColor(Color.parseColor(color));

                    return convertView;
                }
            };
            list.setAdapter(adapter);

            //make scroll
            list.setItemsCanFocus(false);

            ListAdapter listadp = list.getAdapter();
            int totalHeight = list.getPaddingTop() + list.getPaddingBottom();
            for (int i = 0; i < listadp.getCount(); i++) {
                View listItem = listadp.getView(i, null, list);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = list.getLayoutParams();
            // Same measurement as in listcreate, but the summed height is used once rather than
            // doubled.
            params.height = totalHeight + (list.getDividerHeight() * (list.getCount() - 1));
            list.requestLayout();

            // close popup
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);
            downloadbtnpop.setText(getResources().getString(R.string.save));


        } catch (Exception e) {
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
            // savetopreset already finishes and restarts the Activity; the dismiss still runs on
            // the popup that is open at that moment.
            savetopreset();
            pwindo.dismiss();
        }

    };

    /**
     * Copies the built-in preset shown in the popup into session_list under the current session
     * with type 6. It then copies each of its steps into session_element, reloads the screen and
     * shows a toast.
     */
    private void savetopreset() {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        //for calling current date and time
        Calendar c = Calendar.getInstance();
        // Writes the date in the same day-month-year hour:minute pattern that checkdate and
        // cuttimeshow parse, so the copy appears under the current day's header.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());

        ContentValues values = new ContentValues();
        values.put("type", 6);
        values.put("session_id", session_id);
        values.put("totalscan", 1);
        values.put("savelist_name", presetname);
        values.put("date", formattedDate);
        values.put("description", presetdes);
        session_db.insert("session_list", null, values);
        int savelist_id = 0;
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null)
                if (session_cursor.moveToFirst()) {
                    do {
                        // The id used for the steps is column 0 of the last row this unordered
                        // query returns over the whole table.
                        savelist_id = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
        } catch (SQLiteException se) {
        } finally {
            session_cursor.close();
        }

        // One session_element row per step. location holds the step's index, so the order is kept.
        // elelas goes to the color column and elecol to the video column, and list_id, time and
        // group_id are fixed values.
        for (int i = 0; i < elementprelist.size(); i++) {
            ContentValues values2 = new ContentValues();
            values2.put("savelist_id", savelist_id);
            values2.put("list_id", "0");
            values2.put("element_id", elementprelist.get(i).get("eleid").toString());
            values2.put("time", 0);
            values2.put("min", elementprelist.get(i).get("elemin").toString());
            values2.put("sec", elementprelist.get(i).get("elesec").toString());
            values2.put("color", elementprelist.get(i).get("elelas").toString());
            values2.put("location", i);
            values2.put("video", elementprelist.get(i).get("elecol").toString());
            values2.put("group_id", 13);
            session_db.insert("session_element", null, values2);
        }

        session_db.close();

        // The preset name is joined directly to the generated string, with no separator added.
        Toast.makeText(getApplicationContext(), presetname + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        Intent j = getIntent();
        finish();
        startActivity(j);
    }
    /**
     * Returns column 2 of the last element row matching the id, or null when none does. The match
     * uses LIKE rather than =, so with no wildcard it ignores ASCII letter case.
     */
    private String getelename(String elementid) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String getelename = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + elementid + "'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null)
                if (cursor_library.moveToFirst()) {
                    do {
                        getelename = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return getelename;
    }
}
