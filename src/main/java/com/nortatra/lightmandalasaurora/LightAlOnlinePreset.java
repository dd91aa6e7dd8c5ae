/*
 * Fetches the preset list from the server, shows it in one of four layouts, and lets the user look
 * at one preset and copy it into the local session database. onCreate sets the language and checks
 * for a network, then calls getdefaultplaylist. That method posts on a worker thread, stores the
 * reply fields as JSON text and runs jsondecode on the UI thread before calling the builder it was
 * given. Each builder (prepareListData, prepareListDatamyshared, listviewcre, listcreatesearch)
 * reads the parallel lists, attaches an adapter and dismisses the shared loading dialog. A clicked
 * preset goes through initiatePopupWindow, which fetches its elements with presetlist; the
 * download button then calls downloadpreset, which saves them through listsavetodb.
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists presets fetched from the server and copies a chosen preset into the local session
 * database. The presets can be shown grouped by date, only the user's own, as a flat ranked list,
 * or as a searchable list. All preset data lives in parallel lists filled by jsondecode, and
 * index i in every list refers to the same preset.
 */
public class LightAlOnlinePreset extends Activity {

    /**
     * Session database handles used only by listsavetodb, which makes a new helper on each save
     * and closes the database at its end.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    /**
     * Read from the "session" preferences in onCreate, with 0 when the key is absent, and stored
     * in every session_list row that listsavetodb inserts.
     */
    private int session_id;
    private Cursor session_cursor;
    /**
     * Shared by getname, getcolor and getelecol. Each call reassigns the helper, database and
     * cursor and closes cursor and database in its finally block, so none of them stays open
     * between calls.
     */
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    /**
     * Loading dialog, not cancelable by the user. Every show() relies on a later dismiss() from
     * code, mostly from the list builders.
     */
    private Dialog dialog;
    /**
     * presetid through presetdes hold the fields of the last parsed server reply as JSON array
     * text, and jsondecode turns them into the lists below. currenctid is the preset that the
     * popup's download button and the delete confirmation act on, so it must be set before either
     * runs.
     */
    private String listselectedout, presetid, presetname, presetdate, ownerd, presetdownload, presetownerid,
            presetdes, currenctid, acccode;
    /**
     * Decoded preset lists, aligned by index with presetidde. The first three start as empty
     * lists, so a builder can run before any reply arrives. The other four stay null until
     * jsondecode first runs.
     */
    private ArrayList<String> presetidde = new ArrayList<String>(), presetnamede = new ArrayList<String>(),
            presetdatede = new ArrayList<String>(), ownerdde,
            presetdownloadde, presetowneridde, presetdesde;
    /**
     * Elements of one preset, filled by presetlist, where index i in all four lists is the same
     * element. initiatePopupWindow and listsavetodb read them after presetlist has run.
     */
    public ArrayList<String> elementidlist, elementminlist, elementseclist, elementlaserlist;
    /**
     * lang selects the locale in onCreate. lightalve selects which main screen and presets screen
     * the start button and the back key open.
     */
    private int lang, lightalve;
    /**
     * Items of the dialog built in propertiesm. Their order matters, because which == 0 opens the
     * popup and which == 1 asks to delete.
     */
    private CharSequence[] optm;
    /**
     * Display size in pixels taken in onCreate. The popup is 50 pixels narrower and shorter than
     * this.
     */
    private int swidth;
    private int sheight;
    private AlertDialog alert;
    /**
     * Flat list inside the forlist scroll view, used by the ranked and search layouts. The
     * date-grouped layouts use expListView.
     */
    private ListView listview2 = null;
    /**
     * Set by listcreatesearch. The search watcher and the item click handler read this field and
     * not a local copy.
     */
    private ArrayAdapter<String> adapter;
    private PopupWindow pwindo;
    private Button btnClosePopup, downloadbtnpop;
    private EditText searchedit;
    private TextWatcher searchwatcher;
    private CheckBox topdownload, owner, csearch;
    /**
     * Preset names in the same order as sessionlist, so index i in one matches index i in the
     * other.
     */
    private ArrayList<String> listtosearch = new ArrayList<String>();
    private ScrollView forlist;
    /**
     * One map per preset holding name and id. sessionmap only keeps the last map that was built.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> sessionmap = new HashMap<String, String>();
    /**
     * Rows of the ranked list built by listviewcre. initiatePopupWindow also reuses elementmap for
     * its own element rows.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Date headers in order of first appearance, and for each header the preset ids under it. The
     * builders replace both maps whole, and the child click handlers read these fields, so a click
     * always sees the current data.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The downloadpreset, presetlist and delete requests run synchronously on the UI thread.
        // The default thread policy rejects network access there, so this policy must be set
        // before they run. getdefaultplaylist sends its request on its own thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The "serialnum" preferences hold the account code used to pick out the user's own
        // presets.
        SharedPreferences codepre = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        // This is null when nothing is stored under "activatecode". prepareListDatamyshared
        // compares every preset's owner id with it.
        acccode = codepre.getString("activatecode", null);
        /* Initialize language */
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Both values default to 0 when unset, which means English and the first main-screen
        // variant.
        lang = settings.getInt("language", 0);
        lightalve = settings.getInt("lightalver", 0);
        // A value of lang outside 0 to 6 leaves the locale unset in this Configuration.
        Configuration config = new Configuration();
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = Locale.TRADITIONAL_CHINESE;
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

        // This has to run before any getString call below, optm included, so those strings come
        // out in the chosen language.
        getResources().updateConfiguration(config, null);
        optm = new CharSequence[] { getResources().getString(R.string.information),
                getResources().getString(R.string.delete) };
        /* Progressbar */
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        /* set content */
        setContentView(R.layout.activity_onlinepresets);
        TextView head = (TextView) findViewById(R.id.heading);
        head.setText(getResources().getString(R.string.lightalonlinepreset));
        ImageView log = (ImageView) findViewById(R.id.elemenetlogo);
        log.setImageResource(R.drawable.lightalfreq);
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        // These sizes are read once, so a rotation while this screen is open doesn't change the
        // popup size.
        swidth = d.getWidth();
        sheight = d.getHeight();
        /* Initialize listview */
        SharedPreferences sm = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = sm.getInt("session_id", 0);
        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);
        searchedit = (EditText) findViewById(R.id.search);
        // The search box stays hidden until the csearch checkbox is checked.
        searchedit.setVisibility(View.GONE);
        topdownload = (CheckBox) findViewById(R.id.topdownload);
        owner = (CheckBox) findViewById(R.id.owner);
        csearch = (CheckBox) findViewById(R.id.csearch);
        // The loading dialog is dismissed in either branch below or inside the list builders
        // that the checkbox handlers call.
        dialog.show();
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // With no active network this screen closes and the presets screen opens; the request is
        // not attempted.
        if (conMgr.getActiveNetworkInfo() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),
                    Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            this.finish();
            Intent t = new Intent(this, LightAlPresets.class);
            startActivity(t);
        } else {

            // Mode 0 loads the data for the grouped layout. The callback runs on the UI thread
            // after the fields have been updated.
            getdefaultplaylist(0, new Runnable() {
                public void run() {
                    prepareListData();
                    dialog.dismiss();
                }
            });
        }
        // The three checkboxes act as one group, because checking any of them unchecks the other
        // two. Every click shows the loading dialog and fetches the list again. Mode 1 feeds the
        // ranked and search lists, and mode 0 feeds the date-grouped lists.
        topdownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.show();
                if (((CheckBox) view).isChecked()) {
                    csearch.setChecked(false);
                    topdownload.setChecked(true);
                    owner.setChecked(false);
                    getdefaultplaylist(1, new Runnable() {
                        public void run() {
                            // listviewcre dismisses the loading dialog itself. The visibility
                            // switches that follow show the flat list in place of the grouped one.
                            listviewcre();
                            listview2.invalidateViews();
                            forlist.setVisibility(View.VISIBLE);
                            expListView.setVisibility(View.GONE);
                            searchedit.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Unchecking goes back to the plain grouped view of all presets.
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    getdefaultplaylist(0, new Runnable() {
                        public void run() {
                            prepareListData();
                            expListView.invalidateViews();
                        }
                    });
                }
            }
        });
        // Uses the same mode-0 request as the default view. The difference is in the builder,
        // which keeps only presets whose owner id matches acccode.
        owner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.show();
                if (((CheckBox) view).isChecked()) {
                    csearch.setChecked(false);
                    topdownload.setChecked(false);
                    owner.setChecked(true);
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    // In this view a child click opens the information/delete choice, not the
                    // popup itself.
                    getdefaultplaylist(0, new Runnable() {
                        public void run() {
                            prepareListDatamyshared();
                            expListView.invalidateViews();
                        }
                    });
                } else {
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    getdefaultplaylist(0, new Runnable() {
                        public void run() {
                            prepareListData();
                            expListView.invalidateViews();
                        }
                    });
                }
            }
        });
        // Search view: flat list of names together with the text box that filters it.
        csearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.show();
                if (((CheckBox) view).isChecked()) {
                    csearch.setChecked(true);
                    topdownload.setChecked(false);
                    owner.setChecked(false);
                    forlist.setVisibility(View.VISIBLE);
                    searchedit.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    // listcreatesearch builds the list, attaches a new watcher to the search box
                    // and dismisses the dialog.
                    getdefaultplaylist(1, new Runnable() {
                        public void run() {
                            listcreatesearch();
                            listview2.invalidateViews();
                        }
                    });
                } else {
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    getdefaultplaylist(0, new Runnable() {
                        public void run() {
                            prepareListData();
                            expListView.invalidateViews();
                        }
                    });
                }
            }
        });
        // Home button: closes this screen and opens MainActivity.
        ImageButton nextlocation = (ImageButton) findViewById(R.id.imageButton1);
        nextlocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent k = new Intent(LightAlOnlinePreset.this, MainActivity.class);
                startActivity(k);
            }
        });
        ImageButton start = (ImageButton) findViewById(R.id.imageButton3);
        // lightalve sets the start button's icon and label here, and its click handler below picks
        // the screen it opens.
        if (lightalve == 0) {
            start.setImageResource(R.drawable.icomlight);
            TextView txt3 = (TextView) findViewById(R.id.text3);
            txt3.setText(getResources().getString(R.string.lightal));
        } else {
            start.setImageResource(R.drawable.lightalfreq);
            TextView txt3 = (TextView) findViewById(R.id.text3);
            txt3.setText(getResources().getString(R.string.lightalfreq));
        }

        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                if (lightalve == 0) {
                    Intent k = new Intent(LightAlOnlinePreset.this, LightAlMain.class);
                    startActivity(k);
                } else {
                    Intent k = new Intent(LightAlOnlinePreset.this, LightAlMainFreq.class);
                    startActivity(k);
                }

            }
        });
        // Opens the user's shared presets screen and closes this one.
        ImageButton toshare = (ImageButton) findViewById(R.id.imageButton6);
        toshare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent a = new Intent(LightAlOnlinePreset.this, LightAlOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(a);
                finish();
            }
        });
        // The loading dialog is shown and dismissed within the same click, around the start of the
        // received box screen.
        ImageButton fromshare = (ImageButton) findViewById(R.id.imageButton7);
        fromshare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.show();
                Intent a = new Intent(LightAlOnlinePreset.this, LightAlReceivedBox.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(a);
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Each field of the reply is expected to be a JSON array in string form, parallel by index,
     * and jsondecode splits them. result starts as "fail", so an exception before the assignment
     * is handled like a failed request. On "fail", or a reply that can't be parsed, the previous
     * lists are kept.
     */
    private void getdefaultplaylist(int funtion, final Runnable then) {
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            // Runs on a new worker thread, so the post doesn't block the UI thread.
            public void run() {
                String result = "fail";
                try {
                    JSONObject js = new JSONObject();
                    // The mode goes to the server as text, "0" or "1".
                    js.put("func", String.valueOf(funtion));
                    // Any exception, whether from building the request or from sending it, leaves
                    // result as "fail".
                    result = RequestHandler.sendPost("https://www.server.example/lightal/onlinepreset.php", js);

                } catch (Exception e) {

                }
                final String reply = result;
                // The fields, the toast and the builder in then all touch views or view data, so
                // they are handed back to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (reply.equals("fail")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject jsonObject2 = new JSONObject(reply);
                                presetid = jsonObject2.getString("presetid");
                                presetname = jsonObject2.getString("presetname");
                                presetdate = jsonObject2.getString("presetdate");
                                ownerd = jsonObject2.getString("presetowner");
                                presetdownload = jsonObject2.getString("presetdownload");
                                presetownerid = jsonObject2.getString("presetownerid");
                                presetdes = jsonObject2.getString("presetdes");
                                // Runs only when all seven keys were read; a missing key jumps to
                                // the catch before this line.
                                jsondecode();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs after success and after failure alike, so the builder always
                        // dismisses the loading dialog. After a failure, it rebuilds from the
                        // lists of the last reply that parsed. If the very first request fails,
                        // presetdatede is still empty, so the grouped view shows no groups.
                        then.run();
                    }
                });
            }
        }).start();
    }

    /**
     * preid has to be in presetidde: indexOf returns -1 otherwise, and get(-1) throws. The name
     * and description are read before any request.
     */
    private void downloadpreset(String preid) {
        String preidname = presetnamede.get(presetidde.indexOf(preid)).toString();
        String predesname = presetdesde.get(presetidde.indexOf(preid)).toString();
        // presetlist must run first, so the element lists hold this preset's elements before
        // listsavetodb copies them.
        presetlist(preid);
        currenctid = preid;
        JSONObject jsonObject2 = null, js = null;
        String result = "fail";
        try {
            js = new JSONObject();
            js.put("preid", preid);
            // This request runs on the calling thread, which is the UI thread when the popup
            // button triggers it. The thread policy set in onCreate allows that.
            result = RequestHandler.sendPost("https://www.server.example/lightal/downloadpreset.php",
                    js);
        } catch (Exception e) {
        }
        // When the request fails, nothing is written to the local database.
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                // A reply that isn't a JSON object is only logged, and the save below still goes
                // ahead.
                jsonObject2 = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listsavetodb(preidname, predesname);
        }
    }

    private void listsavetodb(String preidname, String presdes) {
        /* check date time */
        Calendar dateadd = Calendar.getInstance();
        // Stamps the save time as day-month-year hours:minutes with two-digit fields, in the
        // device's default locale.
        SimpleDateFormat datetimef = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String date = datetimef.format(dateadd.getTime());
        // A new helper on each save; the database it opens is closed at the end of this method.
        session_helper = new DbHelperSession(LightAlOnlinePreset.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues session = new ContentValues();
        // Fixed values for every preset copied from the server; only session_id, name, date and
        // description vary.
        session.put("type", 2);
        session.put("session_id", session_id);
        session.put("totalscan", 0);
        session.put("savelist_name", preidname);
        session.put("date", date);
        session.put("description", presdes);
        session_db.insert("session_list", null, session);
        /* id of the last row in session_list */
        int mylasrowid = 0;
        try {
            // Scans the whole table and keeps column 0 of the last row returned. This treats that
            // last row as the one inserted just above. If the query throws, mylasrowid stays 0 and
            // the elements are stored with savelist_id 0.
            session_cursor = session_db.rawQuery(
                    "SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        mylasrowid = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
            session_cursor.close();
        } catch (SQLiteException se) {
        }
        /* add element */
        for (int i = 0; i < elementidlist.size(); i++) {
            ContentValues newEntry = new ContentValues();
            newEntry.put("savelist_id", mylasrowid);
            newEntry.put("list_id", "0");
            newEntry.put("element_id", elementidlist.get(i));
            newEntry.put("time", 0);
            newEntry.put("min", elementminlist.get(i));
            newEntry.put("sec", elementseclist.get(i));
            newEntry.put("color", elementlaserlist.get(i));
            newEntry.put("location", i);
            newEntry.put("group_id", "10");
            session_db.insert("session_element", null, newEntry);
        }
        session_db.close();
        // The toast joins the preset name directly to the localized "generated" text, with no
        // space added.
        Toast.makeText(getApplicationContext(), preidname + getResources().getString(R.string.generated),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Synchronous request for one preset's elements. The four element lists are replaced only when
     * the reply isn't "fail"; after a failure the lists from an earlier call stay.
     */
    private void presetlist(String preid) {
        JSONObject jsonObject2 = null, js = null;
        String result = "fail";
        try {
            js = new JSONObject();
            js.put("presetid", preid);
            result = RequestHandler.sendPost("https://www.server.example/lightal/presetlist.php", js);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),
                    Toast.LENGTH_SHORT).show();
        } else {
            // When a key is missing, the JSONException is logged, and that string and the ones
            // after it stay null.
            String elementid = null, elementmin = null, elementsec = null, elementlaser = null;
            try {
                jsonObject2 = new JSONObject(result);
                elementid = jsonObject2.getString("elementid");
                elementmin = jsonObject2.getString("elementmin");
                elementsec = jsonObject2.getString("elementsec");
                elementlaser = jsonObject2.getString("elementlaser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each list is rebuilt from scratch. A field that isn't JSON array text leaves its own
            // list empty while the others still fill. For example, elementid "[\"5\",\"9\"]" gives
            // elementidlist ["5", "9"].
            elementidlist = new ArrayList<String>();
            JSONArray json01 = null;
            String vx = null;
            try {
                json01 = new JSONArray(elementid);
                for (int i = 0; i < json01.length(); i++) {
                    vx = json01.getString(i);
                    elementidlist.add(vx);
                }
            } catch (JSONException jsoe01) {
                jsoe01.printStackTrace();
            }
            elementminlist = new ArrayList<String>();
            JSONArray json02 = null;
            String vx2 = null;
            try {
                json02 = new JSONArray(elementmin);
                for (int i = 0; i < json02.length(); i++) {
                    vx2 = json02.getString(i);
                    elementminlist.add(vx2);
                }
            } catch (JSONException jsoe02) {
                jsoe02.printStackTrace();
            }
            elementseclist = new ArrayList<String>();
            JSONArray json03 = null;
            String vx3 = null;
            try {
                json03 = new JSONArray(elementsec);
                for (int i = 0; i < json03.length(); i++) {
                    vx3 = json03.getString(i);
                    elementseclist.add(vx3);
                }
            } catch (JSONException jsoe03) {
                jsoe03.printStackTrace();
            }
            elementlaserlist = new ArrayList<String>();
            JSONArray json04 = null;
            String vx4 = null;
            try {
                json04 = new JSONArray(elementlaser);
                for (int i = 0; i < json04.length(); i++) {
                    vx4 = json04.getString(i);
                    elementlaserlist.add(vx4);
                }
            } catch (JSONException jsoe04) {
                jsoe04.printStackTrace();
            }
        }
    }

    /**
     * Synchronous delete request. The name is looked up only on success, so preid must be in
     * presetidde by then.
     */
    private void delete(String preid) {
        JSONObject jsonObject2 = null, js = null;
        String result = "fail";
        try {
            js = new JSONObject();
            js.put("presetid", preid);
            result = RequestHandler.sendPost("https://www.server.example/lightal/del.php", js);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                jsonObject2 = new JSONObject(result);
                // Only a confirmvalue of "1" counts as deleted. Any other value shows the same
                // toast as a failed connection.
                if (jsonObject2.getString("confirmvalue").equals("1")) {
                    String getnameforremove = presetnamede.get(presetidde.indexOf(preid)).toString();
                    Toast.makeText(getApplicationContext(),
                            getnameforremove + " " + getResources().getString(R.string.isdelete),
                            Toast.LENGTH_SHORT).show();
                    // Restarts this screen with the intent that opened it, which loads the list
                    // from the server again without the deleted preset.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each of the seven stored JSON array strings into a fresh list. Every field is parsed
     * on its own, so one bad field leaves only its own list empty, and the lists may then differ
     * in length. For example, presetid "[\"12\",\"15\"]" gives presetidde ["12", "15"], and index
     * 1 in every other list then belongs to preset "15".
     */
    private void jsondecode() {
        ownerdde = new ArrayList<String>();
        JSONArray json0 = null;
        String vs0 = null;
        try {
            json0 = new JSONArray(ownerd);
            for (int i = 0; i < json0.length(); i++) {
                vs0 = json0.getString(i);
                ownerdde.add(vs0);
            }
        } catch (JSONException jse0) {
            jse0.printStackTrace();
        }
        presetdownloadde = new ArrayList<String>();
        JSONArray json1 = null;
        String vs1 = null;
        try {
            json1 = new JSONArray(presetdownload);

            for (int i = 0; i < json1.length(); i++) {
                vs1 = json1.getString(i);
                presetdownloadde.add(vs1);
            }
        } catch (JSONException jse1) {
            jse1.printStackTrace();
        }
        presetowneridde = new ArrayList<String>();
        JSONArray json2 = null;
        String vs2 = null;
        try {
            json2 = new JSONArray(presetownerid);
            for (int i = 0; i < json2.length(); i++) {
                vs2 = json2.getString(i);
                presetowneridde.add(vs2);
            }
        } catch (JSONException jse2) {
            jse2.printStackTrace();
        }
        presetdesde = new ArrayList<String>();
        JSONArray json4 = null;
        String vs4 = null;
        try {
            json4 = new JSONArray(presetdes);
            for (int i = 0; i < json4.length(); i++) {
                vs4 = json4.getString(i);
                presetdesde.add(vs4);
            }
        } catch (JSONException jse2) {
            jse2.printStackTrace();
        }
        presetdatede = new ArrayList<String>();
        JSONArray json5 = null;
        String vs5 = null;
        try {
            json5 = new JSONArray(presetdate);
            for (int i = 0; i < json5.length(); i++) {
                vs5 = json5.getString(i);
                presetdatede.add(vs5);
            }
        } catch (JSONException jse2) {
            jse2.printStackTrace();
        }
        // presetidde is the key for every indexOf lookup in this class. With duplicate ids, those
        // lookups always land on the first one.
        presetidde = new ArrayList<String>();
        JSONArray json6 = null;
        String vs6 = null;
        try {
            json6 = new JSONArray(presetid);
            for (int i = 0; i < json6.length(); i++) {
                vs6 = json6.getString(i);
                presetidde.add(vs6);
            }
        } catch (JSONException jse2) {
            jse2.printStackTrace();
        }
        presetnamede = new ArrayList<String>();
        JSONArray json7 = null;
        String vs7 = null;
        try {
            json7 = new JSONArray(presetname);

            for (int i = 0; i < json7.length(); i++) {
                vs7 = json7.getString(i);
                presetnamede.add(vs7);
            }
        } catch (JSONException jse2) {
            jse2.printStackTrace();
        }
    }

    /**
     * Confirmation step before delete. It acts on currenctid, which propertiesm set before opening
     * its item dialog.
     */
    private void alertdel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // delete can restart the activity before this dismiss runs.
                        delete(currenctid);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Reached only from the owner view. currenctid is set before the dialog opens, because both
     * options read it and not preid.
     */
    private void propertiesm(String preid) {
        currenctid = preid;
        String titlew = presetnamede.get(presetidde.indexOf(preid)).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titlew);
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    initiatePopupWindow(currenctid);
                } else if (which == 1) {
                    alertdel();
                }
            }
        });
        builder.show();

    }

    /**
     * Closes the popup without saving anything.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    /**
     * Downloads the preset whose popup is open, since initiatePopupWindow set currenctid, and then
     * closes the popup.
     */
    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            downloadpreset(currenctid);
            pwindo.dismiss();
        }
    };

    /**
     * All four lookups use indexOf on presetidde, so preid must be present and the other lists
     * must be at least as long. These lines run outside the try below, so an exception from them
     * is not caught there.
     */
    private void initiatePopupWindow(String preid) {
        String preidname = presetnamede.get(presetidde.indexOf(preid)).toString();
        String preiddes = presetdesde.get(presetidde.indexOf(preid)).toString();
        String preidowner = ownerdde.get(presetidde.indexOf(preid)).toString();
        String preiddwl = presetdownloadde.get(presetidde.indexOf(preid)).toString();

        // Fetches this preset's elements synchronously; the rows below read the lists it fills.
        presetlist(preid);
        currenctid = preid;
        ArrayList<HashMap<String, String>> elelist = new ArrayList<HashMap<String, String>>();
        // One row map per element. The four element lists have to be the same length as
        // elementidlist.
        for (int i = 0; i < elementidlist.size(); i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(i).toString());
            elementmap.put("elemin", elementminlist.get(i).toString());
            elementmap.put("elesec", elementseclist.get(i).toString());
            elementmap.put("elelas", elementlaserlist.get(i).toString());
            elelist.add(elementmap);
        }
        try {
            LayoutInflater inflator = (LayoutInflater) this
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflator.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));

            // Focusable popup sized 50 pixels under the screen in each direction, so it takes
            // touches and keys while it is open.
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView txtpopup = (TextView) layout.findViewById(R.id.txtView);
            txtpopup.setText(preidname);
            TextView remids = (TextView) layout.findViewById(R.id.rem);
            remids.setText(preidowner);
            TextView downt = (TextView) layout.findViewById(R.id.downt);
            downt.setText(preiddwl);
            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(preiddes);
            ListView listpre = (ListView) layout.findViewById(R.id.listview5);
            // The from/to arrays are passed to SimpleAdapter, but the overridden getView sets both
            // texts and colors itself.
            SimpleAdapter adapter = new SimpleAdapter(this, elelist, R.layout.row_listincludenumber,
                    new String[] { "eleid", "elemin" }, new int[] { R.id.list, R.id.num }) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    // Each row it builds opens the element library database once for the name and
                    // once more in getelecol for the color.
                    String elementname = getname(elelist.get(position).get("eleid"));
                    TextView t1 = (TextView) convertView.findViewById(R.id.list);
                    // Row text is the element's name, its laser value and " Hz", for example
                    // "<name> 7 Hz" for elelas "7".
                    t1.setText(elementname + " " + elelist.get(position).get("elelas") + " Hz");
                    String elelasc = getelecol(elelist.get(position).get("eleid"));
                    TextView t2 = (TextView) convertView.findViewById(R.id.num);
                    // Shown as minutes and seconds separated by " : ", for example "2 : 30".
                    t2.setText(
                            elelist.get(position).get("elemin") + " : " + elelist.get(position).get("elesec"));
                    // elelasc must be a string that Color.parseColor accepts, such as "#RRGGBB".
                    // Otherwise the row keeps its default text colour.
                    try {
                        t2.setTextColor(Color.parseColor(elelasc));
                        t1.setTextColor(Color.parseColor(elelasc));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    return convertView;
                }
            };
            listpre.setAdapter(adapter);
            listpre.setItemsCanFocus(false);
            // Sums every row's measured height so the list, which sits inside the popup's
            // scrolling layout, shows all rows. measure(0, 0) measures with no size limit. For 4
            // rows of 50 pixels and a 1-pixel divider, the height is 200 + 3 plus the padding.
            int totalHeight = listpre.getPaddingTop() + listpre.getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listpre);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listpre.getLayoutParams();
            params.height = totalHeight + (listpre.getDividerHeight() * (listpre.getCount() - 1));
            listpre.requestLayout();
            // The buttons are looked up in this layout and not in the activity's views, because
            // they only exist inside the popup.
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lists are cleared first, so calling this again after a new fetch doesn't append
     * duplicates.
     */
    private void listcreatesearch() {
        sessionlist.clear();
        listtosearch.clear();
        for (int i = 0; i < presetnamede.size(); i++) {
            sessionmap = new HashMap<String, String>();
            sessionmap.put("presetname", presetnamede.get(i).toString());
            sessionmap.put("presetid", presetidde.get(i).toString());
            sessionlist.add(sessionmap);
        }
        // Copies the names in sessionlist order, keeping each index aligned with sessionlist.
        for (int i = 0; i < sessionlist.size(); i++) {
            String manualname = sessionlist.get(i).get("presetname");
            listtosearch.add(manualname);
        }
        // The adapter receives a copy of the names as an array, and its filter works on that copy.
        String[] presetnames = new String[listtosearch.size()];
        presetnames = listtosearch.toArray(presetnames);
        adapter = new ArrayAdapter<String>(this,
                R.layout.row_list, R.id.list, presetnames);
        listview2.setAdapter(adapter);
        // Same measuring as the popup list, but the rows' total is doubled. For example, 3 rows of
        // 40 pixels, a 2-pixel divider and no padding give 240 + 4 = 244. With no rows the divider
        // term is negative, one divider height less than twice the padding.
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        params.height = (totalHeight * 2) + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        // Each call replaces the previous watcher on searchedit. It filters through the adapter
        // field, so it acts on the latest adapter.
        if (searchwatcher != null) {
            searchedit.removeTextChangedListener(searchwatcher);
        }
        searchwatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                adapter.getFilter().filter(s);
            }
        };
        searchedit.addTextChangedListener(searchwatcher);
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Positions refer to the filtered list. The id is found by taking the shown name
                // back to its index in listtosearch.
                int index = FilteredRow.indexOf(adapter, position, listtosearch);
                String s2;
                // index points into sessionlist, whose map for that index holds the preset id.
                HashMap<String, String> hm1 = sessionlist.get(index);
                s2 = hm1.get("presetid");
                initiatePopupWindow(s2);
            }
        });
        // Ends the loading dialog that the csearch click showed.
        dialog.dismiss();
    }

    /**
     * Same grouping as prepareListData, restricted to presets whose owner id equals acccode.
     */
    private void prepareListDatamyshared() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        // Headers come only from the user's own presets. If acccode is null, equals(null) is false
        // for every preset, so no header is added and the later acccode.equals call is never
        // reached.
        for (int i = 0; i < presetdatede.size(); i++) {
            String date = presetdatede.get(i).toString();
            String formatted = checkdate(date);
            if (!listDataHeader.contains(formatted) && presetowneridde.get(i).toString().equals(acccode)) {
                listDataHeader.add(formatted);
            }
        }
        // For each header, every preset is checked again and checkdate is called once more for
        // each pair.
        for (int j = 0; j < listDataHeader.size(); j++) {
            List<String> presetids = new ArrayList<String>();
            for (int k = 0; k < presetdatede.size(); k++) {
                String formatted = checkdate(presetdatede.get(k).toString());
                // The null-safe comparison puts all presets whose dates fail to parse under a
                // single null header.
                if ((formatted == null ? listDataHeader.get(j) == null : formatted.equals(listDataHeader.get(j)))
                        && acccode.equals(presetowneridde.get(k).toString())) {
                    presetids.add(presetidde.get(k).toString());
                }
            }
            listDataChild.put(listDataHeader.get(j), presetids);
        }
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        // In this view a child click opens the information/delete choice through propertiesm.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                listselectedout = listDataChild.get(
                        listDataHeader.get(groupPosition)).get(
                                childPosition);
                propertiesm(listselectedout);
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
        dialog.dismiss();
    }

    /**
     * Groups every preset under its normalized date and shows the result in expListView.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        for (int i = 0; i < presetdatede.size(); i++) {
            String date = presetdatede.get(i).toString();
            String formatted = checkdate(date);
            // Headers keep the order in which each date first appears. For dates D1, D2, D1 at
            // indices 0, 1 and 2, the headers are [D1, D2], D1 maps to ids 0 and 2, and D2 maps to
            // id 1.
            if (!listDataHeader.contains(formatted)) {
                listDataHeader.add(formatted);
            }
        }
        for (int j = 0; j < listDataHeader.size(); j++) {
            List<String> presetids = new ArrayList<String>();
            for (int k = 0; k < presetdatede.size(); k++) {
                String formatted = checkdate(presetdatede.get(k).toString());
                if (formatted == null ? listDataHeader.get(j) == null : formatted.equals(listDataHeader.get(j))) {
                    presetids.add(presetidde.get(k).toString());
                }
            }
            listDataChild.put(listDataHeader.get(j), presetids);
        }
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                listselectedout = listDataChild.get(
                        listDataHeader.get(groupPosition)).get(
                                childPosition);
                // Here a child click opens the detail popup directly, with no information/delete
                // choice.
                initiatePopupWindow(listselectedout);
                return false;
            }
        });
        dialog.dismiss();
    }

    /**
     * Brings a date to two-digit day-month-year form. parse reads only the leading day-month-year
     * part and ignores text after it, so "dd-MM-yyyy HH:mm" keeps only the date. A day of 5 comes
     * back as 05. The parser is lenient by default, so out-of-range parts roll over. Returns null
     * when the start of the string can't be parsed.
     */
    private String checkdate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        Date dates = null;
        try {
            dates = f.parse(s);
            SimpleDateFormat datetime = new SimpleDateFormat("dd-MM-yyyy");
            s = datetime.format(dates);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return s;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes this screen and opens the presets screen that matches lightalve.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            if (lightalve == 0) {
                Intent m = new Intent(LightAlOnlinePreset.this, LightAlPresets.class);
                startActivity(m);
            } else {
                Intent m = new Intent(LightAlOnlinePreset.this, LightAlPresetsFreq.class);
                startActivity(m);
            }

        }
        // super still runs for every key, the back key included.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Groups are date headers and children are preset ids. Child views look each id up in
     * presetidde and read the name, owner and download count from the parallel lists at that
     * index. The lists must therefore come from the same jsondecode run as the ids.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * The adapter keeps the header list and child map it was given and does not copy them.
         */
        private Context _context;
        private List<String> _listDataHeader;
        private HashMap<String, List<String>> _listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // The child value is a preset id, not a name; getChildView turns it into text.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are only positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_onlinepresetitem, null);
            }
            // Looks up the first index of this id. An id missing from presetidde gives -1, and the
            // get calls below then throw.
            int idx = presetidde.indexOf(childText);
            TextView txtListChild = (TextView) convertView
                    .findViewById(R.id.list);
            txtListChild.setText(presetnamede.get(idx).toString());
            TextView txtListChild2 = (TextView) convertView
                    .findViewById(R.id.num);
            // The number field is cleared, because a recycled view may still show text from
            // earlier.
            txtListChild2.setText("");
            TextView owner = (TextView) convertView
                    .findViewById(R.id.owner);
            // The owner name and download count are prefixed with localized labels.
            owner.setText(getResources().getString(R.string.ownertop) + ownerdde.get(idx).toString());
            TextView downl = (TextView) convertView
                    .findViewById(R.id.download);
            downl.setText(getResources().getString(R.string.downloadtop) + presetdownloadde.get(idx).toString());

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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.headerlist);
            // Bold is set on each bind, so recycled header views keep it too.
            lblListHeader.setTypeface(null, Typeface.BOLD);
            // A null header, from dates that didn't parse, shows as empty text.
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
     * Builds a flat list in the order the mode-1 reply gave. All six lists must be at least as
     * long as presetidde.
     */
    private void listviewcre() {
        elementlist.clear();
        for (int i = 0; i < presetidde.size(); i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("presetidde", presetidde.get(i).toString());
            elementmap.put("presetnamede", presetnamede.get(i).toString());
            elementmap.put("presetdesde", presetdesde.get(i).toString());
            elementmap.put("presetdownloadde", presetdownloadde.get(i).toString());
            elementmap.put("presetowneridde", presetowneridde.get(i).toString());
            elementmap.put("ownerdde", ownerdde.get(i).toString());
            elementlist.add(elementmap);
        }

        // The from/to arrays are passed on but not used for binding, since the overridden getView
        // sets every text from elementlist.
        SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_toprank,
                new String[] { "presetnamede", "presetidde", "presetidde" },
                new int[] { R.id.preset, R.id.owner, R.id.download }) {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_toprank, null);
                }
                TextView list = (TextView) convertView.findViewById(R.id.preset);
                list.setText(elementlist.get(position).get("presetnamede"));
                TextView owner = (TextView) convertView.findViewById(R.id.owner);
                owner.setText(getResources().getString(R.string.ownertop) + elementlist.get(position).get("ownerdde"));
                TextView download = (TextView) convertView.findViewById(R.id.download);
                download.setText(
                        getResources().getString(R.string.downloadtop) + elementlist.get(position).get("presetdownloadde"));
                return convertView;
            }
        };
        listview2.setAdapter(adapter);
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // Row heights are doubled as in listcreatesearch. For example, 5 rows of 60 pixels, a
        // 1-pixel divider and no padding give 600 + 4 = 604.
        params.height = (totalHeight * 2) + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // No filter is applied to this list, so the click position indexes elementlist
                // directly.
                String s2 = elementlist.get(position).get("presetidde").toString();
                initiatePopupWindow(s2);
            }
        });
        // Ends the loading dialog that the topdownload click showed.
        dialog.dismiss();
    }

    /**
     * Returns column 2 of the last element row whose element_id matches myid, or null if none
     * matches. The id is used as a LIKE pattern, so '%' or '_' in it would match other ids, and
     * ASCII letters match without regard to case.
     */
    private String getname(String myid) {
        String elename = null;
        helper_library = new DbHelperLibrary(LightAlOnlinePreset.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?",
                    new String[] { String.valueOf(myid) });
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elename = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            // The cursor and the database are closed on every path, so each call starts with a
            // fresh helper.
            cursor_library.close();
            sql_library.close();
        }
        return elename;
    }

    /**
     * Same query as getname, but returns column 8 of the last matching row, or null.
     */
    private String getcolor(String elementid) {
        String elecolor = null;
        helper_library = new DbHelperLibrary(LightAlOnlinePreset.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?",
                    new String[] { String.valueOf(elementid) });
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elecolor = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elecolor;
    }

    /**
     * Same lookup as getcolor. Its result is what the popup rows pass to Color.parseColor, so a
     * null or badly formed value leaves the default text color.
     */
    private String getelecol(String elementid) {
        String elecolor = null;
        helper_library = new DbHelperLibrary(LightAlOnlinePreset.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?",
                    new String[] { String.valueOf(elementid) });
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elecolor = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elecolor;
    }
}
