/*
 * Lets the user browse presets held on a remote server, open one to see its elements, copy it into
 * the local session database, or delete it. getdefaultplaylist fetches seven JSON array strings on
 * a worker thread. jsondecode splits them into parallel lists that share one index per preset. A
 * callback on the UI thread then builds one of four views: grouped by date, the user's own presets
 * by date, a flat ranked list, or a name search. Opening a preset calls presetlist to fill five
 * parallel element lists, which the popup shows and listsavetodb writes out. currenctid holds the
 * preset that the download and delete actions act on.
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
import android.net.NetworkInfo;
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
 * All screen state lives in fields shared across the callbacks, so the lists filled by the most
 * recent fetch are the ones every view builder, popup and click handler reads.
 */
public class MWandOnlinePreset extends Activity{

    /**
     * lang picks the locale (0 to 6) and mwandac picks the main button label. session_id is copied
     * into each saved row. swidth and sheight size the detail popup.
     */
    private int lang, mwandac, session_id, sheight, swidth;
    private String sql;
    private SQLiteDatabase sql_library, session_db;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private Cursor cursor_library, session_cursor;
    /**
     * Parallel element lists for the preset most recently passed to presetlist. Position i in all
     * five describes the same element, in server order.
     */
    private ArrayList<String> elementidlist, elementminlist, elementseclist, elementlaserlist, elementcolorlist;
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    private Dialog dialog;
    private AlertDialog alert;
    private CharSequence[] optm;
    private PopupWindow pwindo;
    /**
     * presetid through presetdes hold the raw JSON array text of the last list reply, before
     * jsondecode splits it. currenctid is the preset id read by the download button and the delete
     * confirmation.
     */
    private String listselectedout, acccode, presetdownload, presetid, presetname, presetdate, ownerd, presetownerid, presetdes, currenctid;
    /**
     * Parallel per-preset lists rebuilt by jsondecode. A preset is found by
     * presetidde.indexOf(id), and that index is then used in the other six lists, so all seven
     * must stay equal in length and order.
     */
    private ArrayList<String> presetidde = new ArrayList<String>(), presetnamede = new ArrayList<String>(), presetdatede = new ArrayList<String>(),
            ownerdde = new ArrayList<String>(), presetdownloadde = new ArrayList<String>(), presetowneridde = new ArrayList<String>(), presetdesde = new ArrayList<String>();
    /**
     * elementlist backs the ranked list in listviewcre. sessionlist backs the search list, pairing
     * each name with its id.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the preset names in the same order as sessionlist, so an index into one is valid in
     * the other.
     */
    private ArrayList<String> listtosearch;
    private HashMap<String, String> elementmap = new HashMap<String, String>(), sessionmap = new HashMap<String, String>();
    /**
     * Maps each normalized date header to the ids of the presets dated that day. The adapter and
     * both child-click handlers read it through listDataHeader.
     */
    private HashMap<String, List<String>> listDataChild;
    private List<String> listDataHeader;
    private ScrollView forlist;
    private ListView listview2 = null;
    private ArrayAdapter<String> adapter;
    private EditText searchedit;
    private CheckBox topdownload, owner, csearch;
    private Button btnClosePopup, downloadbtnpop;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preset list request (getdefaultplaylist) runs on its own thread. The other server
        // requests in this class still run synchronously on the UI thread. Permitting all
        // operations here keeps StrictMode from raising NetworkOnMainThreadException on those
        // requests.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        elementlist = new ArrayList<HashMap<String, String>>();
        sessionlist = new ArrayList<HashMap<String, String>>();
        listtosearch = new ArrayList<String>();
        // acccode is compared against each preset's owner id to build the own-presets view. It
        // stays null if no value was ever stored.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("serialnum", 0);
        acccode = pref.getString("activatecode", null);
        mwandac = pref.getInt("mwandac", 0);
        SharedPreferences sh = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // A missing setting gives 0, which selects English. Any value outside 0 to 6 leaves the
        // locale unset in the new Configuration.
        lang = sh.getInt("language", 0);
        Configuration config = new Configuration();
        if(lang == 0){
            config.locale = Locale.ENGLISH;
        } else if(lang == 1){
            config.locale = new Locale("zh","TW");
        } else if(lang == 2){
            config.locale = Locale.JAPANESE;
        } else if(lang == 3){
            config.locale = new Locale("ru","RU");
        } else if(lang == 4){
            config.locale = new Locale("hu","HU");
        } else if(lang == 5){
            config.locale = new Locale("vi","VN");
        } else if(lang == 6){
            config.locale = Locale.CHINESE;
        }
        // The locale is applied before any string is read and before the layout is inflated, so
        // optm, the dialog title and the layout text all come out in the chosen language.
        getResources().updateConfiguration(config, null);
        // The order matters: propertiesm treats item 0 as the information popup and item 1 as
        // delete.
        optm = new CharSequence[] { getResources().getString(R.string.information), getResources().getString(R.string.delete) };
        // A non-cancelable loading dialog. Each click handler shows it before fetching, and the
        // view builders (prepareListData, listviewcre and the others) dismiss it once their list
        // is ready.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setContentView(R.layout.activity_onlinepresets);
        TextView Heading = (TextView) findViewById(R.id.heading);
        Heading.setText(getResources().getString(R.string.mwandonlinepreset));
        ImageView elementlogoheader = (ImageView) findViewById(R.id.elemenetlogo);
        elementlogoheader.setImageResource(R.drawable.icowand);
        // Screen size is read once here and used later to make the detail popup 50 pixels smaller
        // than the display in each direction.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        SharedPreferences sh_sesion = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = sh_sesion.getInt("session_id", 0);
        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);
        searchedit = (EditText) findViewById(R.id.search);
        // The search box stays hidden until the search checkbox is checked.
        searchedit.setVisibility(View.GONE);
        topdownload = (CheckBox) findViewById(R.id.topdownload);
        owner = (CheckBox) findViewById(R.id.owner);
        csearch = (CheckBox) findViewById(R.id.csearch);

        dialog.show();
        ConnectivityManager connMgrdetect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgrdetect.getActiveNetworkInfo();
        // With no active network the screen closes at once and returns to MWandPreset, so no
        // request is ever sent.
        if (networkInfo == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            finish();
            Intent i = new Intent(MWandOnlinePreset.this, MWandPreset.class);
            startActivity(i);
        } else {
            // The first load uses func 0 and the date-grouped view. prepareListData already
            // dismisses the dialog, so the later dismiss has no further effect.
            getdefaultplaylist(0, new Runnable() {
                public void run() {
            prepareListData();
            dialog.dismiss();
                }
            });
        }

        // The three checkboxes behave as exclusive modes. Checking one clears the other two, and
        // unchecking any of them returns to the full date-grouped list from a fresh func 0 fetch.
        topdownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    csearch.setChecked(false);
                    topdownload.setChecked(true);
                    owner.setChecked(false);
                    // The ranked view fetches with func 1, and it only switches visibility after
                    // the reply arrives. The other modes switch visibility before they fetch.
                    getdefaultplaylist(1, new Runnable() {
                        public void run() {
                    listviewcre();
                    listview2.invalidateViews();
                    forlist.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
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

        // The own-presets view uses the same func 0 data as the default view and only filters it
        // by owner id in prepareListDatamyshared.
        owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    csearch.setChecked(false);
                    topdownload.setChecked(false);
                    owner.setChecked(true);
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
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

        // Search also fetches with func 1, then shows the box and the flat list that
        // listcreatesearch filters.
        csearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    csearch.setChecked(true);
                    topdownload.setChecked(false);
                    owner.setChecked(false);
                    forlist.setVisibility(View.VISIBLE);
                    searchedit.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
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

        ImageButton menubutton = (ImageButton) findViewById(R.id.imageButton1);
        menubutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent i = new Intent(MWandOnlinePreset.this, MainActivity.class);
                startActivity(i);
            }
        });
        ImageButton imgbtnmain = (ImageButton) findViewById(R.id.imageButton3);
        imgbtnmain.setImageResource(R.drawable.icowand);
        TextView txtbtnmain = (TextView) findViewById(R.id.text3);
        // A stored value of 2 selects the alternate label. Every other value, including the
        // default 0, uses the standard one.
        if(mwandac == 2){
            txtbtnmain.setText(getResources().getString(R.string.mwandori));
        } else{
            txtbtnmain.setText(getResources().getString(R.string.mwand));
        }
        imgbtnmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent i = new Intent(MWandOnlinePreset.this, MWandMain.class);
                startActivity(i);
            }
        });
        ImageButton shared = (ImageButton) findViewById(R.id.imageButton6);
        shared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MWandOnlinePreset.this, MWandOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
                finish();
            }
        });
        // The loading dialog is shown just before this screen finishes. onDestroy dismisses it
        // when the activity is torn down.
        ImageButton inbox = (ImageButton) findViewById(R.id.imageButton7);
        inbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                Intent i = new Intent(MWandOnlinePreset.this, MWandReceivedBox.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Posts func as a string, then returns to the UI thread to store the reply and run then. then
     * runs whether the request succeeded or not, so a failed fetch still rebuilds the current view
     * from the lists left by the previous fetch, or from empty lists on first load.
     */
    private void getdefaultplaylist(int func, final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        JSONObject jsonParam1;
        try {
            jsonParam1 = new JSONObject();
            jsonParam1.put("func", String.valueOf(func));
            result = RequestHandler.sendPost("https://www.server.example/mwand/onlinepreset.php", jsonParam1);
        } catch (Exception e) {
        }
        // The reply is copied into a final local so that the UI-thread runnable can read it.
        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        // "fail" serves as the sentinel for any failed request, because exceptions from building
        // the request or sending it are swallowed and leave result unchanged. If a reply arrives
        // but a key is missing, jsondecode doesn't run and the lists keep their previous values.
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject object = new JSONObject(reply);
                // Each key holds a JSON array. getString returns its text form, and jsondecode
                // parses that text again into a list.
                presetid = object.getString("presetid");
                presetname = object.getString("presetname");
                presetdate = object.getString("presetdate");
                ownerd = object.getString("presetowner");
                presetdownload = object.getString("presetdownload");
                presetownerid = object.getString("presetownerid");
                presetdes = object.getString("presetdes");
                jsondecode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // then runs after both the failure toast and the parse, so the loading dialog is dismissed
        // in every case by the view builder it calls.
        then.run();
            }
        });
            }
        }).start();
    }

    /**
     * Copies one server preset into the local database. The name and description are read first
     * through presetidde, so preid must be present there: indexOf would give -1 and get would
     * throw. The element rows then come from presetlist, and the download endpoint's reply only
     * decides whether listsavetodb runs.
     */
    private void downloadpreset(String preid){
        String presetname, presetd;
        presetname = presetnamede.get(presetidde.indexOf(preid)).toString();
        presetd = presetdesde.get(presetidde.indexOf(preid)).toString();
        // presetlist runs before the download request, so the five element lists hold this
        // preset's rows when listsavetodb reads them.
        presetlist(preid);
        String result = "fail";
        JSONObject jsonParam = null;
        currenctid = preid;
        try {
            jsonParam = new JSONObject();
            jsonParam.put("preid", preid);
            result = RequestHandler.sendPost("https://www.server.example/mwand/downloadpreset.php", jsonParam);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The reply is only parsed, not read. A parse failure is logged and the save still
                // goes ahead, because any reply other than "fail" reaches listsavetodb.
                new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listsavetodb(presetname, presetd);
        }
    }

    /**
     * Saves the fetched preset as a new saved list: one session_list header row, then one
     * session_element row per element in elementidlist. The header's id is looked up after its
     * insert so that the element rows can point to it.
     */
    private void listsavetodb(String presetname, String desss){
        String savelistname = presetname;
        String curdatetime;
        Calendar c = Calendar.getInstance();
        // The saved date is day-month-year with 24-hour hours and minutes, in the device's default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        curdatetime = df.format(c.getTime());
        int lastsavelist = 0;
        // A new helper and writable database are opened on each call and closed once all inserts
        // are done.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // type, totalscan, list_id, time and group_id are fixed values written the same for every
        // preset this screen saves.
        values.put("type", 6);
        values.put("session_id", session_id);
        values.put("totalscan", 0);
        values.put("savelist_name", savelistname);
        values.put("date", curdatetime);
        values.put("description", desss);
        session_db.insert("session_list", null, values);
        try{
            // The loop overwrites lastsavelist with column 0 of each row, so it ends with the
            // value from the last row the query returns, which is taken to be the row just
            // inserted. If the query throws, the value stays 0.
            sql = "SELECT * FROM session_list";
            session_cursor = session_db.rawQuery(sql, null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        lastsavelist = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
            session_cursor.close();
        } catch (SQLiteException ex){

        }
        // The loop runs to the size of elementidlist, so the other four element lists need at
        // least as many entries.
        for(int i = 0; i < elementidlist.size(); i++){
            ContentValues valuese = new ContentValues();
            valuese.put("savelist_id", lastsavelist);
            valuese.put("list_id", "0");
            valuese.put("element_id", elementidlist.get(i));
            valuese.put("time", 0);//time
            valuese.put("min", elementminlist.get(i));
            valuese.put("sec", elementseclist.get(i));
            // The laser code goes into the color column and the element color into the video
            // column. location keeps each element's position in the server order.
            valuese.put("color", elementlaserlist.get(i));
            valuese.put("location", i);
            valuese.put("video", elementcolorlist.get(i));
            valuese.put("group_id", "13");
            session_db.insert("session_element", null, valuese);
        }
        session_db.close();
        // The preset name and the "generated" string are joined with no separator.
        Toast.makeText(getApplicationContext(), presetname + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the element rows of one preset into five parallel lists. Callers index all five by
     * the same i up to elementidlist.size(), so the server arrays must be at least that long. On
     * "fail" the lists are left empty.
     */
    private void presetlist(String preid){
        String result = "fail";
        JSONObject jsonParam = null;
        try {
            jsonParam = new JSONObject();
            jsonParam.put("presetid", preid);
            result = RequestHandler.sendPost("https://www.server.example/mwand/presetlist.php", jsonParam);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            // On failure the lists are replaced with empty ones, so callers that loop over
            // elementidlist do nothing.
            elementidlist = new ArrayList<String>(); elementminlist = new ArrayList<String>(); elementseclist = new ArrayList<String>();
            elementlaserlist = new ArrayList<String>(); elementcolorlist = new ArrayList<String>();
        } else {
            String strId = null, strmin = null, strsec = null, strlaser = null, strcolor = null;
            try {
                JSONObject object = new JSONObject(result);
                // All five keys are read before any parsing. If one is missing, the JSONException
                // stops the later reads, and those strings keep their null start values.
                strId = object.getString("elementid");
                strmin = object.getString("elementmin");
                strsec = object.getString("elementsec");
                strlaser = object.getString("elementlaser");
                strcolor = object.getString("elementcolor");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each list is a new instance filled by its own try block, so an array that fails to
            // parse leaves only that list empty while the others still fill.
            elementidlist = new ArrayList<String>();

            try {
                JSONArray jsonArrayId = new JSONArray(strId);
                for (int ia = 0; ia < jsonArrayId.length(); ia++) {
                    String jsonObject1 = jsonArrayId.getString(ia);
                    elementidlist.add(jsonObject1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementminlist = new ArrayList<String>();

            try {
                JSONArray jsonArraymin = new JSONArray(strmin);
                for (int ib = 0; ib < jsonArraymin.length(); ib++) {
                    String jsonObject2 = jsonArraymin.getString(ib);
                    elementminlist.add(jsonObject2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementseclist = new ArrayList<String>();

            try {
                JSONArray jsonArraysec = new JSONArray(strsec);
                for (int ic = 0; ic < jsonArraysec.length(); ic++) {
                    String jsonObject3 = jsonArraysec.getString(ic);
                    elementseclist.add(jsonObject3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementlaserlist = new ArrayList<String>();

            try {
                JSONArray jsonArraylaser = new JSONArray(strlaser);
                for (int id = 0; id < jsonArraylaser.length(); id++) {
                    String jsonObject4 = jsonArraylaser.getString(id);
                    elementlaserlist.add(jsonObject4);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementcolorlist = new ArrayList<String>();

            try {
                JSONArray jsonArraycolor = new JSONArray(strcolor);
                for (int ie = 0; ie < jsonArraycolor.length(); ie++) {
                    String jsonObject5 = jsonArraycolor.getString(ie);
                    elementcolorlist.add(jsonObject5);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to delete a preset. Success requires the reply's confirmvalue to be "1". Any
     * other value, or a "fail" reply, shows the connection-error toast and leaves the screen as it
     * is.
     */
    private void delete(String preids){
        String result = "fail";
        JSONObject jsonParam = null;
        try {
            jsonParam = new JSONObject();
            jsonParam.put("presetid", preids);
            result = RequestHandler.sendPost("https://www.server.example/mwand/del.php", jsonParam);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject object = new JSONObject(result);
                String confirmvalue;
                confirmvalue = object.getString("confirmvalue");
                if(confirmvalue.equals("1")){
                    // The name is looked up before the restart, so preids must still be in
                    // presetidde at this point.
                    Toast.makeText(getApplicationContext(), presetnamede.get(presetidde.indexOf(preids)).toString() + " " + getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
                    // Finishing and restarting with the same intent rebuilds the screen, which
                    // runs onCreate again and fetches a fresh list without the deleted preset.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses each raw array string into its own new list, in seven independent steps. One bad
     * array empties only its own list. Index i lines up across the lists only if the server sends
     * equal-length arrays in the same order. Example: presetid ["7","9"] with presetname ["A","B"]
     * gives presetidde.indexOf("9") = 1, and presetnamede.get(1) = "B".
     */
    private void jsondecode(){
        ownerdde = new ArrayList<String>();
        try {
            JSONArray jsonArrayowner = new JSONArray(ownerd);
            for (int j = 0; j < jsonArrayowner.length(); j++) {
                String jsonObject1 = jsonArrayowner.getString(j);
                ownerdde.add(jsonObject1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdownloadde = new ArrayList<String>();
        try {
            JSONArray jsonArraydownload = new JSONArray(presetdownload);
            for (int j = 0; j < jsonArraydownload.length(); j++) {
                String jsonObject1 = jsonArraydownload.getString(j);
                presetdownloadde.add(jsonObject1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetowneridde = new ArrayList<String>();
        try {
            JSONArray jsonArrayownerid = new JSONArray(presetownerid);
            for (int j = 0; j < jsonArrayownerid.length(); j++) {
                String jsonObject1 = jsonArrayownerid.getString(j);
                presetowneridde.add(jsonObject1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdesde = new ArrayList<String>();
        try {
            JSONArray jsonArraydes = new JSONArray(presetdes);
            for (int j = 0; j < jsonArraydes.length(); j++) {
                String jsonObject1 = jsonArraydes.getString(j);
                presetdesde.add(jsonObject1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdatede = new ArrayList<String>();
        try {
            JSONArray jsonArraydate = new JSONArray(presetdate);
            for (int i = 0; i < jsonArraydate.length(); i++) {
                String jsonObject = jsonArraydate.getString(i);
                presetdatede.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        presetidde = new ArrayList<String>();
        try {
            JSONArray jsonArrayid = new JSONArray(presetid);
            for (int i = 0; i < jsonArrayid.length(); i++) {
                String jsonObject = jsonArrayid.getString(i);
                presetidde.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        presetnamede = new ArrayList<String>();
        try {
            JSONArray jsonArrayname = new JSONArray(presetname);
            for (int i = 0; i < jsonArrayname.length(); i++) {
                String jsonObject = jsonArrayname.getString(i);
                presetnamede.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms deletion of currenctid, which propertiesm set when the options dialog opened.
     * delete then runs its request on the UI thread.
     */
    private void alertdel(){
        AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
        builder4.setTitle(getResources().getString(R.string.app_name));
        builder4.setMessage(getResources().getString(R.string.confirmtodelete));
        builder4.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(currenctid);
                dialog.dismiss();
            }
        });
        builder4.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert = builder4.create();
        alert.show();
    }

    /**
     * Options dialog for the own-presets view. It records the id in currenctid and titles the
     * dialog with the preset name. Item 0 opens the detail popup and item 1 asks to confirm
     * deletion.
     */
    private void propertiesm(final String presetid){
        currenctid = presetid;
        String presetname = presetnamede.get(presetidde.indexOf(presetid)).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(presetname);
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    initiatePopupWindow(currenctid);
                } else if(which == 1){
                    alertdel();
                }
            }
        });
        builder.show();
    }

    /**
     * Closes the detail popup without saving anything.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Saves the preset currently shown in the popup, identified by currenctid, then closes the
     * popup.
     */
    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadpreset(currenctid);
            pwindo.dismiss();
        }
    };

    /**
     * Shows a preset's details and elements in a focusable popup. Name, description, owner and
     * download count come from the decoded lists through presetidde. The elements are fetched
     * fresh by presetlist, so this makes a blocking request on each open. The Download button then
     * acts on the id stored in currenctid.
     */
    private void initiatePopupWindow(final String presetid) {
        String presetname = presetnamede.get(presetidde.indexOf(presetid)).toString();
        String des = presetdesde.get(presetidde.indexOf(presetid)).toString();
        String owner = ownerdde.get(presetidde.indexOf(presetid)).toString();
        String down = presetdownloadde.get(presetidde.indexOf(presetid)).toString();
        presetlist(presetid);
        currenctid = presetid;
        // Each row map holds one element's id, minutes, seconds, laser code and color, taken at
        // the same index from the five element lists.
        ArrayList<HashMap<String, String>>  elementprelist = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < elementidlist.size(); i++){
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(i).toString());
            elementmap.put("elemin", elementminlist.get(i).toString());
            elementmap.put("elesec", elementseclist.get(i).toString());
            elementmap.put("elelas", elementlaserlist.get(i).toString());
            elementmap.put("elecol", elementcolorlist.get(i).toString());
            elementprelist.add(elementmap);
        }
        try {
            LayoutInflater inflater = (LayoutInflater) MWandOnlinePreset.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            // The popup is focusable, so it takes touch input and the back key until it is
            // dismissed.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView txtView = (TextView) layout.findViewById(R.id.txtView);
            txtView.setText(presetname);

            TextView txtView3 = (TextView) layout.findViewById(R.id.rem);
            txtView3.setText(owner);
            TextView txtView4 = (TextView) layout.findViewById(R.id.downt);
            txtView4.setText(down);
            TextView txtView2 = (TextView) layout.findViewById(R.id.des);
            txtView2.setText(des);
            ListView list = (ListView) layout.findViewById(R.id.listview5);
            // The from/to keys only matter for the default binding. getView below replaces it and
            // sets both texts and their color itself.
            SimpleAdapter adapter = new SimpleAdapter( MWandOnlinePreset.this, elementprelist, R.layout.row_listincludenumber, new String[] { "eleid", "elemin" }, new int[] { R.id.list, R.id.num})        {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(MWandOnlinePreset.this.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    int indicator = position;
                    // The display name comes from the local element library through getname. A new
                    // query runs each time a row view is built.
                    String name = getname(elementprelist.get(indicator).get("eleid"));
                    TextView text2 = (TextView) convertView.findViewById(R.id.list);
                    String lasers;
                    // Laser codes "1" to "15" map to fixed labels, and any other value gives an
                    // empty label. Example: code "5" with element name N shows "N (NIR&RED)". This
                    // reads elementlaserlist directly, which follows the same order as
                    // elementprelist.
                    if(elementlaserlist.get(position).equals("1")){
                        lasers = "FULL";
                    } else if(elementlaserlist.get(position).equals("2")){
                        lasers = "NIR";
                    } else if(elementlaserlist.get(position).equals("3")){
                        lasers = "RED";
                    } else if(elementlaserlist.get(position).equals("4")){
                        lasers = "VIOLET";
                    } else if(elementlaserlist.get(position).equals("5")){
                        lasers = "NIR&RED";
                    } else if(elementlaserlist.get(position).equals("6")){
                        lasers = "RED&VIOLET";
                    } else if(elementlaserlist.get(position).equals("7")){
                        lasers = "NIR&VIOLET";
                    } else if(elementlaserlist.get(position).equals("8")){
                        lasers = "NIR&RED&VIOLET";
                    } else if(elementlaserlist.get(position).equals("9")){
                        lasers = "SCALAR WAVE";
                    } else if(elementlaserlist.get(position).equals("10")){
                        lasers = "NIR&SCAL";
                    } else if(elementlaserlist.get(position).equals("11")){
                        lasers = "RED&SCAL";
                    } else if(elementlaserlist.get(position).equals("12")){
                        lasers = "VIOLET&SCAL";
                    } else if(elementlaserlist.get(position).equals("13")){
                        lasers = "NIR&RED&SCAL";
                    } else if(elementlaserlist.get(position).equals("14")){
                        lasers = "RED&VIOLET&SCAL";
                    } else if(elementlaserlist.get(position).equals("15")){
                        lasers = "NIR&VIOLET&SCAL";
                    } else{
                        lasers = "";
                    }
                    text2.setText(name + " (" + lasers + ")");
                    TextView text3 = (TextView) convertView.findViewById(R.id.num);
                    // Shows the time as minutes and seconds separated by " : ", for example "3 :
                    // 30".
                    text3.setText(elementprelist.get(position).get("elemin") + " : " + elementprelist.get(position).get("elesec"));
                    String whichcolor;
                    whichcolor = elementprelist.get(position).get("elecol");
                    // An element color of pure black is replaced with one fixed color. Both texts
                    // are then tinted with the result.
                    if(whichcolor.equals("#000000")){
                        whichcolor = "#c8af7b";
                    }
                    text3.setTextColor(Color.parseColor(whichcolor));
                    text2.setTextColor(Color.parseColor(whichcolor));
                    return convertView;
                }
            };
            list.setAdapter(adapter);
            list.setItemsCanFocus(false);
            // Measures every row and sets the list tall enough to show them all at once. Example:
            // three rows of 40 px, no padding and a 1 px divider give 120 + 2 = 122 px.
            int totalHeight = 0;
            totalHeight += list.getPaddingTop() + list.getPaddingBottom();
            for (int ii = 0; ii < adapter.getCount(); ii++) {
                View listItem = adapter.getView(ii, null, list);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = totalHeight + (list.getDividerHeight() * (list.getCount() - 1));
            list.requestLayout();
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the searchable name list. sessionlist pairs each name with its id in presetnamede
     * order, and listtosearch holds the same names in the same order for the adapter. The list
     * height is set, then a text watcher filters the adapter as the user types.
     */
    private void listcreatesearch(){
        sessionlist.clear();
        listtosearch.clear();
        for (int i = 0; i < presetnamede.size(); i++){
            sessionmap = new HashMap<String, String>();
            sessionmap.put("presetname", presetnamede.get(i).toString());
            sessionmap.put("presetid", presetidde.get(i).toString());
            sessionlist.add(sessionmap);
        }
        for (int i = 0; i < sessionlist.size(); i++){
            String listname = sessionlist.get(i).get("presetname");
            listtosearch.add(listname);
        }
        String[] array = listtosearch.toArray(new String[listtosearch.size()]);
        adapter = new ArrayAdapter<String>(this, R.layout.row_list, R.id.list, array);
        listview2.setAdapter(adapter);

        int totalHeight = 0;
        totalHeight += listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // The height is twice the summed row heights plus the dividers. Example: four rows of 50
        // px and a 1 px divider give 400 + 3 = 403 px.
        params.height = (totalHeight*2) + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();

        searchedit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each text change reruns the ArrayAdapter's own filter with the current search
                // text.
                adapter.getFilter().filter(cs);
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        listview2.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position refers to the filtered list, so the clicked name is mapped back
                // through listtosearch.
                int indexclick = FilteredRow.indexOf(adapter, arg2, listtosearch);
                // sessionlist shares listtosearch's order, so the index found there picks the
                // matching id.
                String selid = sessionlist.get(indexclick).get("presetid");
                initiatePopupWindow(selid);
            }
        });
        dialog.dismiss();
    }

    /**
     * Builds the date-grouped view restricted to presets whose owner id equals acccode, so acccode
     * must be non-null here. Headers appear in the order their dates are first seen. Each header's
     * children keep server order. A date with no own presets gets no header.
     */
    private void prepareListDatamyshared() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        for(int i = 0; i<presetdatede.size(); i++){
            String date = checkdate(presetdatede.get(i).toString());
            if(!listDataHeader.contains(date)){
                if(acccode.equals(presetowneridde.get(i).toString())){
                    listDataHeader.add(date);
                }
            }
        }

        for (int j = 0; j < listDataHeader.size(); j++){
            List<String> presetids = new ArrayList<String>();
            for(int i = 0; i<presetdatede.size(); i++){
                if(checkdate(presetdatede.get(i).toString()).equals(listDataHeader.get(j))){
                    if(acccode.equals(presetowneridde.get(i).toString())) {
                        presetids.add(presetidde.get(i).toString());
                    }
                }
            }
            listDataChild.put(listDataHeader.get(j), presetids);// Header, Child data
        }
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                int g_id = groupPosition;
                int c_id = childPosition;

                // Positions map back to a preset id through the same header list and map the
                // adapter reads. Returning false leaves the click to the list's default handling.
                listselectedout = listDataChild.get(listDataHeader.get(g_id)).get(c_id);
                // This view opens the options dialog rather than the popup, which is where the
                // delete action is offered.
                propertiesm(listselectedout);
                return false;
            }
        });
        dialog.dismiss();
    }

    /**
     * Groups every preset by normalized date. Example: dates d1, d2, d1 for ids a, b, c give
     * headers [d1, d2], with d1 mapped to [a, c] and d2 to [b]. The second pass rescans all
     * presets for each header, so the work grows with headers times presets.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        for(int i = 0; i<presetdatede.size(); i++){
            String date = checkdate(presetdatede.get(i).toString());
            if(!listDataHeader.contains(date)){
                listDataHeader.add(date);
            }
        }

        for (int j = 0; j < listDataHeader.size(); j++){
            List<String> presetids = new ArrayList<String>();
            for(int i = 0; i<presetdatede.size(); i++){
                if(checkdate(presetdatede.get(i).toString()).equals(listDataHeader.get(j))){
                    presetids.add(presetidde.get(i).toString());
                }
            }
            listDataChild.put(listDataHeader.get(j), presetids);// Header, Child data
        }
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                int g_id = groupPosition;
                int c_id = childPosition;

                listselectedout = listDataChild.get(listDataHeader.get(g_id)).get(c_id);
                // In this view a child click opens the detail popup directly.
                initiatePopupWindow(listselectedout);
                return false;
            }
        });
        dialog.dismiss();
    }

    /**
     * Parses the leading day-month-year part and formats it back in the same pattern, so equal
     * days compare equal. Extra text after the date, such as a time, is ignored, and a
     * single-digit day like 5 becomes 05. Text that can't be parsed returns null.
     */
    private String checkdate(String timedate){
        String formatted = null;
        String inputPattern = "dd-MM-yyyy";
        String outputPattern = "dd-MM-yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        Date date = null;

        try {
            date = inputFormat.parse(timedate);
            formatted = outputFormat.format(date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return formatted;
    }

    /**
     * Groups are the date strings in listDataHeader, and children are the preset ids under each
     * date. Each child row looks up its name, owner and download count from the activity's decoded
     * lists, so those lists must still hold the data the headers were built from.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<String> _listDataHeader; // header titles
        private HashMap<String, List<String>> _listDataChild; // child data in format of header title, child title

        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Returns the preset id string stored under the group's date header.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_onlinepresetitem, null);
            }
            // The child id is found in presetidde, and that index is used to read the name, owner
            // and download count from their parallel lists.
            int indicator = presetidde.indexOf(childText);
            TextView txtA = (TextView) convertView.findViewById(R.id.list);
            String name = presetnamede.get(indicator).toString();
            txtA.setText(name);
            TextView txtB = (TextView) convertView.findViewById(R.id.num);
            // The number field is cleared, so a recycled row never shows a leftover value.
            txtB.setText("");
            TextView txtC = (TextView) convertView.findViewById(R.id.owner);
            txtC.setText(getResources().getString(R.string.ownertop) + ownerdde.get(indicator).toString());
            TextView txtD = (TextView) convertView.findViewById(R.id.download);
            txtD.setText(getResources().getString(R.string.downloadtop) + presetdownloadde.get(indicator).toString());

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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The header text is the normalized date string, shown in bold.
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

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns to MWandPreset, and the key event then still passes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent i = new Intent(MWandOnlinePreset.this, MWandPreset.class);
            startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the flat ranked list from the decoded lists, keeping the order the func 1 reply gave.
     * Every list is indexed up to presetidde.size(), so all six need at least that many entries.
     * Rows show name, owner and download count, and a click opens that preset's popup.
     */
    private void listviewcre() {
        elementlist.clear();
        for (int i = 0; i < presetidde.size(); i++){
            elementmap = new HashMap<String, String>();
            elementmap.put("presetidde", presetidde.get(i).toString());
            elementmap.put("presetnamede", presetnamede.get(i).toString());
            elementmap.put("presetdesde", presetdesde.get(i).toString());
            elementmap.put("presetdownloadde", presetdownloadde.get(i).toString());
            elementmap.put("presetowneridde", presetowneridde.get(i).toString());
            elementmap.put("ownerdde", ownerdde.get(i).toString());
            elementlist.add(elementmap);
        }
        // The from keys include presetidde twice. getView below overrides the binding, so the
        // displayed texts come only from its own lookups.
        SimpleAdapter adapter = new SimpleAdapter( MWandOnlinePreset.this, elementlist, R.layout.row_toprank, new String[] { "presetnamede", "presetidde", "presetidde"}, new int[] { R.id.preset, R.id.owner, R.id.download})        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(MWandOnlinePreset.this.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_toprank, null);
                }
                int indicator = position;
                TextView txtA = (TextView) convertView.findViewById(R.id.preset);
                txtA.setText(elementlist.get(position).get("presetnamede"));
                TextView txtB = (TextView) convertView.findViewById(R.id.owner);
                txtB.setText(getResources().getString(R.string.ownertop) + elementlist.get(indicator).get("ownerdde"));
                TextView txtC = (TextView) convertView.findViewById(R.id.download);
                txtC.setText(getResources().getString(R.string.downloadtop) + elementlist.get(indicator).get("presetdownloadde"));

                return convertView;
            }
        };
        listview2.setAdapter(adapter);

        int totalHeight = 0;
        totalHeight += listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // Twice the summed row heights plus the dividers, as in listcreatesearch.
        params.height = (totalHeight*2) + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();

        listview2.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // There is no filter on this list, so the clicked position indexes elementlist
                // directly.
                String selected = elementlist.get(arg2).get("presetidde");
                initiatePopupWindow(selected.toString());
            }
        });
        dialog.dismiss();
    }

    /**
     * Looks up an element's name in the local library by id, with the id bound as a LIKE
     * parameter. Column 2 is read from every matching row, so the last match wins, and null is
     * returned if nothing matches. The cursor and database are closed in the finally block.
     */
    private String getname(String elementid) {
        String elename = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try{
            sql = "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(sql, new String[] { String.valueOf(elementid) });
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elename = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException ex){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elename;
    }

    private String getcolor(String elementid) {
        String elecolor = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try{
            sql = "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(sql, new String[] { String.valueOf(elementid) });
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elecolor = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException ex){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elecolor;
    }
}
