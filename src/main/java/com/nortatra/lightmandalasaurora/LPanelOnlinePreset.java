/*
 * Fetches a catalogue of presets from a server and lets the user browse it, open a preset's
 * element list in a popup, save a preset into the local session database, or delete one from the
 * server. A background request fills seven raw JSON strings, and jsondecode turns them into
 * parallel lists in which one index describes one preset across every list. The list builders read
 * those lists by position, or by indexOf on the id list. Three checkboxes switch among a
 * date-grouped expandable list, a flat list, a flat list with a search box, and a date-grouped
 * list limited to presets whose owner id equals the stored activation code; each switch refetches
 * the catalogue and then rebuilds the view. currenctid carries the chosen preset from the menu or
 * popup to the download and delete actions, whose requests run on the UI thread.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields that the request callback, the list builders, the popup and the button
 * listeners all read. delete reloads the screen by finishing and restarting this activity with its
 * own intent, so every field is rebuilt from onCreate.
 */
public class LPanelOnlinePreset extends Activity {
    /**
     * Replaced with a new adapter each time a date-grouped list is rebuilt, not updated in place.
     */
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Day strings in the order they first appear in the catalogue. The map below sends each day to
     * the preset ids of that day. Both are replaced, not cleared, on each rebuild, and the adapter
     * keeps the references it was built with.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * Raw reply fields, each holding the text of a JSON array; they are overwritten only when a
     * catalogue reply parses.
     */
    String presetid,presetname,presetdate,presetdes,ownerd,presetdownload,presetownerid;
    /**
     * Parallel lists: entry j of every preset list describes the same preset. The four element
     * lists stay null until a presetlist call gets past its fail check, and each such call
     * replaces them.
     */
    ArrayList<String> presetidde = new ArrayList<String>(),presetnamede = new ArrayList<String>(),elementidlist,elementminlist,elementseclist,elementlaserlist,
            presetdatede = new ArrayList<String>(),presetdesde = new ArrayList<String>(),ownerdde = new ArrayList<String>(),presetdownloadde = new ArrayList<String>(),presetowneridde = new ArrayList<String>();
    /**
     * Order matters: index 0 opens the information popup and index 1 the delete confirmation,
     * matching the which values tested in propertiesm.
     */
    CharSequence optm[];
    /**
     * Cleared and refilled by listcreatesearch with one name and id map per preset, in the same
     * order as listtosearch, so the two share indices.
     */
    ArrayList<HashMap<String, String>> sessionlist=new ArrayList<HashMap<String, String>>();
    HashMap<String, String> sessionmap=new HashMap<String, String>();
    /**
     * Rows of the flat list, cleared and refilled by listviewcre; a row's position here is the
     * clicked position.
     */
    ArrayList<HashMap<String, String>> elementlist=new ArrayList<HashMap<String, String>>();
    /**
     * Reassigned to a new map for each row in listviewcre and initiatePopupWindow, so no two rows
     * share a map.
     */
    HashMap<String, String> elementmap=new HashMap<String, String>();
    /**
     * currenctid is set by propertiesm, initiatePopupWindow and downloadpreset, and read at click
     * time by the popup's download button and by the delete confirmation.
     */
    private String listselectedout,currenctid;
    /**
     * The detail popup. The close and download listeners dismiss it and expect initiatePopupWindow
     * to have created it first.
     */
    private PopupWindow pwindo;
    /**
     * Display size in pixels, read once in onCreate; the popup is 50 pixels smaller than it in
     * each direction.
     */
    private int swidth,sheight;
    private Button btnClosePopup,downloadbtnpop;
    private ScrollView forlist;
    private CheckBox topdownload,owner,csearch;
    ListView listview2= null;
    /**
     * Language index from preferences, 0 to 6; any other value leaves the configuration locale
     * unset.
     */
    private int lang;
    /**
     * Names shown in the search list, indexed like sessionlist; filtering changes only what the
     * adapter shows, not this list.
     */
    ArrayList<String> listtosearch =new ArrayList<String>();
    /**
     * Adapter of the search list; its filter is driven by the text in searchedit.
     */
    private ArrayAdapter<String> adapter;
    private EditText searchedit;
    private AlertDialog alert;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    /**
     * Read from preferences with a default of 0 and written into each saved list row.
     */
    private int session_id;
    private Cursor cursor_library;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    /**
     * Stored activation code, or null when none is saved; the owner filter compares each preset's
     * owner id against it.
     */
    private String acccode;
    /**
     * Loading dialog that the user cannot dismiss, so each path that shows it has to reach a
     * dismiss call in code.
     */
    private Dialog dialog;
    /**
     * Applies the language, builds the loading dialog and finds the views, then either leaves for
     * LPanelPreset when there is no active network or fetches the catalogue with func 0 and builds
     * the date-grouped list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits network access on the main thread. The catalogue request in getdefaultplaylist
        // runs on its own thread; the other RequestHandler.sendPost calls in this activity run
        // synchronously from a click handler.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The activation code is read here, once; later changes to the preference are not seen
        // until the activity is created again.
        SharedPreferences data = getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE);
        acccode=data.getString("activatecode",null);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang=pref.getInt("language", 0);
        Configuration config = new Configuration();
        // Index 0 gives English, 1 traditional Chinese for Taiwan, 2 Japanese, 3 Russian, 4
        // Hungarian, 5 Vietnamese and 6 Chinese.
        if(lang==0){
            config.locale = Locale.ENGLISH;
        }else if(lang==1){
            config.locale = new Locale("zh", "TW");
        }else if(lang==2){
            config.locale = Locale.JAPANESE;
        }else if(lang==3){
            config.locale = new Locale("ru", "RU");
        }else if(lang==4){
            config.locale = new Locale("hu", "HU");
        }else if(lang==5){
            config.locale = new Locale("vi", "VN");
        }else if(lang==6){
            config.locale = Locale.CHINESE;
        }
        // Applied before any string resource is read, so optm, the heading and the dialog title
        // come out in the chosen language; reading them first would give the previous locale.
        getResources().updateConfiguration(config, null);
        // Built after the locale update for the reason above.
        optm = new CharSequence[] { getResources().getString(R.string.information),getResources().getString(R.string.delete)};
        dialog = new Dialog(LPanelOnlinePreset.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        // Neither a touch outside nor the back key closes the dialog; only the dismiss calls in
        // the list builders and the failure paths do.
        dialog.setCancelable(false);
        setContentView(R.layout.activity_onlinepresets);

        TextView heading=(TextView)findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.lpanelonlinepreset));

        ImageView img=(ImageView)findViewById(R.id.elemenetlogo);
        img.setImageResource(R.drawable.icoledpanel);
        // getWidth and getHeight on the default display give its size in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        SharedPreferences session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id=session.getInt("session_id", 0);

        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2= (ListView) findViewById(R.id.listview2);
        forlist=(ScrollView)findViewById(R.id.scrollView1) ;
        searchedit=(EditText)findViewById(R.id.search);
        // The search box stays hidden until search mode is chosen.
        searchedit.setVisibility(View.GONE);
        topdownload=(CheckBox)findViewById(R.id.topdownload);
        owner=(CheckBox)findViewById(R.id.owner);
        csearch=(CheckBox)findViewById(R.id.csearch);

        // Shown before the network check, so the first fetch runs with it up; the no-network
        // branch dismisses it before leaving.
        dialog.show();
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means no default network; reaching the server is not checked here
        // but is left to the request.
        if (networkInfo == null) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            finish();
            startActivity(new Intent(LPanelOnlinePreset.this, LPanelPreset.class));
        }else {
            // The callback runs even when the fetch fails; on a first failure the preset lists are
            // still their empty initial values, so prepareListData builds an empty list and
            // dismisses the dialog.
            getdefaultplaylist(0, new Runnable() { public void run() {
            prepareListData();
            dialog.dismiss();
            } });
        }

        // The three checkboxes act as one choice: checking one unchecks the other two in code, and
        // unchecking the current one returns to the date-grouped list.
        topdownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked())
                {
                    csearch.setChecked(false);
                    topdownload.setChecked(true);
                    owner.setChecked(false);
                    // func 1 feeds the flat list; the views are swapped inside the callback, only
                    // after the list has been built.
                    getdefaultplaylist(1, new Runnable() { public void run() {
                    listviewcre();
                    listview2.invalidateViews();

                    forlist.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    } });
                }else
                {
                    // In this branch the views are swapped before the fetch starts, and the
                    // grouped list is rebuilt when the reply arrives.
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    getdefaultplaylist(0, new Runnable() { public void run() {
                    prepareListData();

                    expListView.invalidateViews();
                    } });
                }
            }
        });

        // Checked, this shows the date-grouped list limited to the user's own presets, which is
        // the only mode whose rows open the menu with delete.
        owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked())
                {
                    csearch.setChecked(false);
                    topdownload.setChecked(false);
                    owner.setChecked(true);

                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    // Uses the same func 0 catalogue as the full grouped list; the owner filter is
                    // applied on the device in prepareListDatamyshared.
                    getdefaultplaylist(0, new Runnable() { public void run() {
                    prepareListDatamyshared();



                    expListView.invalidateViews();
                    } });

                }else
                {
                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    getdefaultplaylist(0, new Runnable() { public void run() {
                    prepareListData();
                    expListView.invalidateViews();
                    } });
                }
            }
        });

        // Checked, this shows the flat list with the search box, both visible before the fetch
        // finishes.
        csearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked())
                {
                    csearch.setChecked(true);
                    topdownload.setChecked(false);
                    owner.setChecked(false);

                    forlist.setVisibility(View.VISIBLE);
                    searchedit.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    getdefaultplaylist(1, new Runnable() { public void run() {
                    listcreatesearch();
                    listview2.invalidateViews();
                    } });

                }else
                {

                    forlist.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                    getdefaultplaylist(0, new Runnable() { public void run() {
                    prepareListData();
                    expListView.invalidateViews();
                    } });
                }

            }
        });



        // finish is called before startActivity, so this screen is not left in the back stack;
        // overridePendingTransition sets the slide animation.
        ImageButton menubutton = (ImageButton) findViewById(R.id.imageButton1);
        menubutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(LPanelOnlinePreset.this, MainActivity.class));
            }
        });

        // The icon and label of this button are set here rather than in the layout.
        ImageButton btn3 = (ImageButton)findViewById(R.id.imageButton3);
        btn3.setImageResource(R.drawable.icoledpanel);
        TextView t3=(TextView)findViewById(R.id.text3);
        t3.setText(getResources().getString(R.string.lightpanel));
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(LPanelOnlinePreset.this, LPanelMain.class));
            }
        });


        ImageButton shared = (ImageButton)findViewById(R.id.imageButton6);
        shared.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new activity starts before this one finishes, the reverse of the order the
                // other buttons use.
                Intent a = new Intent(LPanelOnlinePreset.this, LPanelOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(a);
                finish();
            }
        });

        ImageButton inbox = (ImageButton)findViewById(R.id.imageButton7);
        inbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loading dialog is shown and dismissed within the same click, just before the
                // activity finishes.
                dialog.show();
                Intent a = new Intent(LPanelOnlinePreset.this, LPanelReceivedBox.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(a);
                dialog.dismiss();
                finish();
            }
        });

    }
    /**
     * Fetches the preset catalogue and rebuilds the parallel preset lists. The shown callers pass
     * 0 before building the date-grouped list and 1 before the flat ranked and search lists; the
     * value is sent as a string in "func". The request runs on its own thread; the reply is
     * handled, and then is run, back on the UI thread.
     */
    private void getdefaultplaylist(int i, final Runnable then) {
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        // Starts as "fail", so an exception while building or sending the request takes the
        // failure branch below.
        String result = "fail";
        try {
            JSONObject obj = new JSONObject();
            obj.put("func", String.valueOf(i));
            result = RequestHandler.sendPost("https://www.presetserver.example/lpanel/onlinepreset.php", obj);
        } catch (Exception e) {
        }
        // Copied into a final local so the UI-thread runnable can read it.
        final String reply = result;
        // Switches to the UI thread because the toast, the lists and then all touch views or
        // view-bound data.
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {
            // Each field holds a JSON array encoded as a string, not a nested array, and
            // jsondecode parses them in a second pass. A missing field stops the reads below it,
            // and the lists keep their previous values.
            try {
                JSONObject json = new JSONObject(reply);
                presetid = json.getString("presetid");
                presetname = json.getString("presetname");
                presetdate = json.getString("presetdate");
                ownerd = json.getString("presetowner");
                presetdownload = json.getString("presetdownload");
                presetownerid = json.getString("presetownerid");
                presetdes=json.getString("presetdes");
                jsondecode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs in both branches, which lets the callers' list builders dismiss the loading dialog
        // even after a failed fetch.
        then.run();
            }
        });
            }
        }).start();
    }
    /**
     * Saves one preset locally: presetlist fetches its elements, then the download request is sent
     * for the same id, and any reply other than "fail" leads to listsavetodb with the preset's
     * name and description. Both requests block the UI thread. preid must be in presetidde, since
     * indexOf returns -1 otherwise and get throws.
     */
    private void downloadpreset(String preid) {
        String name = presetnamede.get(presetidde.indexOf(preid)).toString();
        String des = presetdesde.get(presetidde.indexOf(preid)).toString();

        // Fills the element lists that listsavetodb writes out; if this request fails they keep
        // what they held before.
        presetlist(preid);
        currenctid=preid;
        String result = "fail";
        try {
            JSONObject obj = new JSONObject();
            obj.put("preid", preid);
            result = RequestHandler.sendPost("https://www.presetserver.example/lpanel/downloadpreset.php", obj);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {
            try {
                // The reply is only parsed, not read; a parse error is printed and the save below
                // still runs.
                JSONObject json = new JSONObject(result);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            listsavetodb(name,des);
        }
    }
    /**
     * Writes one session_list row for the preset and then one session_element row per element, all
     * linked by the new row's id.
     */
    private void listsavetodb(String name,String des) {
        Calendar c = Calendar.getInstance();
        // Same day-month-year order that checkdate parses, followed by hours and minutes.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());
        int savelist_id=0;
        session_helper = new DbHelperSession(LPanelOnlinePreset.this);
        session_db=session_helper.getWritableDatabase();
        int i;
        ContentValues value = new ContentValues();
        value.put("type", 4);
        value.put("session_id", session_id);
        value.put("totalscan",0);
        value.put("savelist_name", name);
        value.put("date", formattedDate);
        value.put("description", des);
        // The insert's return value is not checked; the id is found by the scan below instead.
        session_db.insert("session_list", null, value);
        // the id of the last session_list row is the one just inserted
        try {
            // Walking every row leaves savelist_id at column 0 of the last one; if the table has
            // no rows it stays 0.
            session_cursor=session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if(session_cursor!=null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        savelist_id=session_cursor.getInt(0);
                    }while(session_cursor.moveToNext());
                }
                session_cursor.close();
            }
        }catch (SQLiteException e) {

        }
        // Runs over elementidlist; the min, sec and laser lists are read at the same index and
        // must be at least as long. location stores i, so element order survives: the first
        // element gets 0, the second 1.
        for (i=0;i<elementidlist.size();i++)
        {
            ContentValues rowVal = new ContentValues();
            rowVal.put("savelist_id", savelist_id);
            rowVal.put("list_id", "0");
            rowVal.put("element_id", elementidlist.get(i));
            rowVal.put("time", 0);
            rowVal.put("min", elementminlist.get(i));
            rowVal.put("sec", elementseclist.get(i));
            rowVal.put("color", elementlaserlist.get(i));
            rowVal.put("location", i);
            rowVal.put("group_id", "11");
            session_db.insert("session_element", null, rowVal);
        }
        // No explicit transaction is opened, so SQLite commits each insert on its own before the
        // database is closed here.
        session_db.close();
        // The generated text is appended to the name with no separator between them.
        Toast.makeText(
                getApplicationContext(),
                name + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }


    /**
     * Fetches the element list of one preset and replaces the four element lists; entry j of each
     * gives the id, min, sec and laser value of element j, in display order. Runs on the calling
     * thread.
     */
    private void presetlist(String preid) {
        String result = "fail";
        try {
            JSONObject obj = new JSONObject();
            obj.put("presetid", preid);
            result = RequestHandler.sendPost("https://www.presetserver.example/lpanel/presetlist.php", obj);
        } catch (Exception e) {
        }

        // On failure the element lists are left as they were.
        if(result.equals("fail")){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {
            // These stay null when the reply lacks a field, since the JSONException skips the
            // remaining reads.
            String elementid = null;
            String elementmin = null;
            String elementsec = null;
            String elementlaser = null;
            try {
                JSONObject json = new JSONObject(result);
                elementid = json.getString("elementid");
                elementmin = json.getString("elementmin");
                elementsec = json.getString("elementsec");
                elementlaser = json.getString("elementlaser");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each list is replaced before its own parse, so a field whose text fails to parse
            // leaves only that list empty while the others fill, and the lists can then differ in
            // length.
            elementidlist = new ArrayList<String>();
            try{
                JSONArray jsonarray = new JSONArray(elementid);
                for(int j = 0; j<jsonarray.length(); j++){
                    String value = jsonarray.getString(j);
                    elementidlist.add(value);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }

            elementminlist = new ArrayList<String>();
            try{
                JSONArray jsonarray = new JSONArray(elementmin);
                for(int j = 0; j<jsonarray.length(); j++){
                    String value = jsonarray.getString(j);
                    elementminlist.add(value);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }

            elementseclist = new ArrayList<String>();
            try{
                JSONArray jsonarray = new JSONArray(elementsec);
                for(int j = 0; j<jsonarray.length(); j++){
                    String value = jsonarray.getString(j);
                    elementseclist.add(value);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }


            elementlaserlist = new ArrayList<String>();
            try{
                JSONArray jsonarray = new JSONArray(elementlaser);
                for(int j = 0; j<jsonarray.length(); j++){
                    String value = jsonarray.getString(j);
                    elementlaserlist.add(value);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks the server to delete one preset and reloads the screen when it confirms. The request
     * runs on the UI thread from the confirmation dialog.
     */
    private void delete(String preid) {

        String result = "fail";
        try {
            JSONObject obj = new JSONObject();
            obj.put("presetid", preid);
            result = RequestHandler.sendPost("https://www.presetserver.example/lpanel/del.php", obj);
        } catch (Exception e) {
        }
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {
            String return2;
            try {
                JSONObject json = new JSONObject(result);
                // Only "1" counts as success; any other value shows the connection toast, and a
                // missing field is printed and shows nothing.
                return2 = json.getString("confirmvalue");
                if (return2.equals("1")) {
                    Toast.makeText(
                            getApplicationContext(),
                            presetnamede.get(presetidde.indexOf(preid)).toString() + " " + getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
                    // Restarting with the same intent runs onCreate again, which refetches the
                    // catalogue without the deleted preset.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Turns the seven raw array strings into the parallel lists. Each list is replaced before its
     * parse, so a string that fails to parse leaves that list empty rather than stale. For example
     * ids ["7","9"] and names ["A","B"] give presetidde [7, 9] and presetnamede [A, B], so
     * indexOf("9") is 1 and finds name B. All seven arrays need the same length, because readers
     * index every list by one position.
     */
    private void jsondecode(){
        ownerdde =new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(ownerd);
            for(int j = 0; j<jsonarray.length(); j++){
                String value = jsonarray.getString(j);
                ownerdde.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        presetdownloadde=new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(presetdownload);
            for(int j = 0; j<jsonarray.length(); j++){
                String value = jsonarray.getString(j);
                presetdownloadde.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        presetowneridde=new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(presetownerid);
            for(int j = 0; j<jsonarray.length(); j++){
                String value = jsonarray.getString(j);
                presetowneridde.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        presetdesde=new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(presetdes);
            for(int j = 0; j<jsonarray.length(); j++){
                String value = jsonarray.getString(j);
                presetdesde.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        presetdatede =new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(presetdate);
            for(int j = 0; j<jsonarray.length(); j++){
                String value = jsonarray.getString(j);
                presetdatede.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        presetidde=new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(presetid);
            for(int j = 0; j<jsonarray.length(); j++){
                String value = jsonarray.getString(j);
                presetidde.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        presetnamede=new ArrayList<String>();
        try{
            JSONArray jsonarray = new JSONArray(presetname);
            for(int j = 0; j<jsonarray.length(); j++)
            {
                String value = jsonarray.getString(j);
                presetnamede.add(value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Confirms before deleting the preset in currenctid, which propertiesm set when it opened the
     * menu.
     */
    private void alertdel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LPanelOnlinePreset.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    // Here dialog is the DialogInterface parameter, which hides the loading-dialog
                    // field of the same name.
                    public void onClick(DialogInterface dialog, int which) {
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
        // Kept in a field so it is reachable after show returns.
        alert = builder.create();
        alert.show();
    }



    /**
     * Options menu for one preset id, passed in as preid. The id is stored in currenctid so that
     * the information popup and the delete confirmation both act on it.
     */
    private void propertiesm(final String preid) {

        currenctid=preid;
        // preid must be in presetidde; otherwise indexOf gives -1 and get throws before the menu
        // appears.
        String nameaftersel=presetnamede.get(presetidde.indexOf(preid)).toString() ;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameaftersel);
        // which is the index into optm, so its order fixes what 0 and 1 mean.
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if (which == 0) {
                    initiatePopupWindow(currenctid);
                }else if (which == 1) {
                    alertdel();
                }
            }
        });
        builder.show();
    }




    /**
     * Shows the detail popup for one preset: reads its name, description, owner and download count
     * by position, fetches its elements through presetlist on the UI thread, and lists each
     * element with its local library name and min : sec. The download button then acts on
     * currenctid.
     */
    private void initiatePopupWindow(String preid) {
        // All four lookups use indexOf on presetidde; an id that is not there gives -1 and get
        // throws before any popup is built.
        String presetname=presetnamede .get(presetidde.indexOf(preid)).toString();
        String presetdesc=presetdesde.get(presetidde.indexOf(preid)).toString();
        String presetowner=ownerdde.get(presetidde.indexOf(preid)).toString();
        String presetdown=presetdownloadde.get(presetidde.indexOf(preid)).toString();

        presetlist(preid);
        currenctid=preid;
        // elementidlist is still null only when no presetlist call has yet got past the fail
        // check, and then no popup is shown.
        if (elementidlist == null) return;
        ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
        // Rows read the four element lists at one index, in the order the server listed the
        // elements.
        for(int i=0;i<elementidlist.size();i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(i).toString());
            elementmap.put("elemin", elementminlist.get(i).toString());
            elementmap.put("elesec",elementseclist.get(i).toString() );
            elementmap.put("elelas", elementlaserlist.get(i).toString());
            elementprelist.add(elementmap);
        }
        // Any exception while building the popup is printed, and the popup may then be left partly
        // set up.
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset, (ViewGroup)findViewById(R.id.popup_elementpreset));
            // Passing true makes the popup focusable, so it takes touches and key events while it
            // is open.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView txt = (TextView) layout.findViewById(R.id.txtView);
            txt.setText(presetname);
            TextView txt1 = (TextView) layout.findViewById(R.id.rem);
            txt1.setText(presetowner);
            TextView txt2 = (TextView) layout.findViewById(R.id.downt);
            txt2.setText(presetdown);
            TextView txt3 = (TextView) layout.findViewById(R.id.des);
            txt3.setText(presetdesc);
            ListView lv = (ListView) layout.findViewById(R.id.listview5);
            ListAdapter adapter = new SimpleAdapter(this,
                    elementprelist,
                    R.layout.row_listincludenumber,
                    new String[] { "eleid", "elemin" }, new int[] { R.id.list,R.id.num}) {
                // getView fills every row itself, so the from and to arrays given above do not
                // decide the text shown.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    String elelas;
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    // getname opens and closes the library database for each row bound; an id
                    // missing from the local table gives a null name.
                    String name =getname(elementprelist.get(position).get("eleid"));
                    TextView textView = (TextView) convertView.findViewById(R.id.list);
                    textView.setText(name);

                    // The laser value is read from the field list by position, which matches this
                    // row because the popup list was built from it just above.
                    String colors =elementlaserlist.get(position);
                    // The codes 1, 2 and 3 each select one of three fixed colours; any other value
                    // leaves the text colour as the row view already has it.
                    if(colors .equals("1")){
                        elelas="#ff0000";
                    }else if(colors .equals("2")){
                        elelas="#ffa800";
                    }else if(colors .equals("3")){
                        elelas="#fff000";
                    }else{
                        elelas=null;
                    }

                    TextView textView1 = (TextView) convertView.findViewById(R.id.num);
                    textView1.setText(elementprelist.get(position).get("elemin") +" : "+ elementprelist.get(position).get("elesec"));
                    if (elelas != null) {
                        textView1.setTextColor(Color.parseColor(elelas));
                        textView.setTextColor(Color.parseColor(elelas));
                    }
                    return convertView;
                }
            };
            lv.setAdapter(adapter);
            lv.setItemsCanFocus(false);

            // size the list to the full height of its rows
            int totalHeight = lv.getPaddingTop() + lv.getPaddingBottom();
            // Each row is built with no parent size limit and measured at its natural height.
            for (int i= 0; i < adapter.getCount(); i++) {
                View listItem =adapter.getView(i, null, lv);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = lv.getLayoutParams();
            // For example padding 4 and 4, three rows of 50 and a divider of 1 give 8 + 150 + 1 ×
            // 2 = 160.
            params.height = totalHeight+ (lv.getDividerHeight() * (lv.getCount() - 1));
            lv.requestLayout();
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            // Close only dismisses the popup; download saves the preset first and then dismisses.
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop .setOnClickListener(down_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Listener fields shared by every popup; they read pwindo and currenctid when clicked, not
     * when the popup was built.
     */
    private View.OnClickListener cancel_button_click_listener =new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    private View.OnClickListener down_button_click_listener =new View.OnClickListener() {
        public void onClick(View v) {
            // Both requests of downloadpreset run before the dismiss, so the popup stays up while
            // they run.
            downloadpreset(currenctid);
            pwindo.dismiss();
        }
    };



    /**
     * Builds the searchable flat list from the decoded names, in catalogue order, and wires the
     * search box to its filter.
     */
    private void listcreatesearch(){
        sessionlist.clear();
        listtosearch.clear();
        // Reads presetnamede and presetidde at each index, so the two must be at least equal in
        // length.
        for (int i = 0; i < presetnamede.size(); i++) {
            sessionmap = new HashMap<String, String>();
            sessionmap.put("presetname",presetnamede.get(i).toString());
            sessionmap.put("presetid",presetidde.get(i).toString());
            sessionlist.add(sessionmap);
        }
        for (int i = 0; i < sessionlist.size(); i++) {
            String name = sessionlist.get(i).get("presetname");
            listtosearch.add(name);
        }

        // The adapter works on an array copy of the names; filtering narrows the rows it shows,
        // while listtosearch keeps the full order for the index mapping.
        String[] ss=listtosearch.toArray(new String[0]);
        adapter = new ArrayAdapter<String>(this, R.layout.row_list,R.id.list,ss);
        listview2.setAdapter(adapter);
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem =adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // Unlike the popup, the summed height here, padding included, is doubled: padding 0, three
        // rows of 40 and a divider of 2 give 120 × 2 + 2 × 2 = 244.
        params.height = totalHeight * 2+ (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();

        searchedit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // ArrayAdapter's filter runs in the background and publishes the narrowed rows on
                // the UI thread.
                adapter.getFilter().filter(text);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the filtered row back to its unfiltered index through the row text.
                int postion=FilteredRow.indexOf(adapter, position, listtosearch);

                // The unfiltered index is valid in sessionlist because it was filled in the same
                // order as listtosearch.
                String preid=sessionlist.get(postion).get("presetid");
                initiatePopupWindow(preid);
            }
        });
        // Ends the loading dialog started by the checkbox click that led here.
        dialog.dismiss();

    }

    /**
     * Builds the date-grouped list like prepareListData but keeps only presets whose owner id
     * equals acccode; child clicks open the options menu, so only this mode offers delete.
     */
    private void prepareListDatamyshared() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        for(int i=0;i<presetdatede.size();i++){
            String  date=presetdatede.get(i).toString();
            String formatted=checkdate(date);
            if(!listDataHeader.contains(formatted)) {
                // With no stored code, acccode is null and equals(null) is false for every preset,
                // so no headers are added, the loop below never runs, and acccode.equals is never
                // called on null.
                if(presetowneridde.get(i).toString().equals(acccode)) {
                    listDataHeader.add(formatted);
                }
            }
        }

        // A day appears as a header only if at least one of its presets belongs to the user, and
        // the test below keeps the other users' presets out of its children.
        for (int j = 0; j < listDataHeader.size(); j++) {
            List<String> listd = new ArrayList<String>();
            for(int k=0;k<presetdatede.size();k++){
                String formatted=checkdate(presetdatede.get(k).toString());
                if(formatted.equals(listDataHeader.get(j))) {
                    if(acccode.equals(presetowneridde.get(k).toString())) {
                        listd.add(presetidde.get(k).toString());
                    }
                }
            }
            listDataChild.put(listDataHeader.get(j), listd);
        }
        listAdapter = new ExpandableListAdapter(LPanelOnlinePreset.this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                listselectedout=listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                propertiesm(listselectedout);
                // Returning false leaves the click to the list's default handling as well.
                return false;
            }
        });
        dialog.dismiss();
    }


    /**
     * Groups every preset by day into the expandable list; child clicks open the detail popup
     * directly.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Headers keep the order in which each day first appears in the catalogue; they are not
        // sorted.
        for(int i=0;i<presetdatede.size();i++){
            String  date=presetdatede.get(i).toString();
            String formatted=checkdate(date);
            if(!listDataHeader.contains(formatted)) {
                listDataHeader.add(formatted);
            }
        }


        // For each header every preset is checked again: days [A, B, A] give headers [A, B], with
        // A holding the ids at positions 0 and 2 and B the id at position 1.
        for (int j = 0; j < listDataHeader.size(); j++) {
            List<String> listd = new ArrayList<String>();
            for(int k=0;k<presetdatede.size();k++){
                String formatted=checkdate(presetdatede.get(k).toString());
                if(formatted.equals(listDataHeader.get(j))) {
                    listd.add(presetidde.get(k).toString());
                }
            }
            listDataChild.put(listDataHeader.get(j), listd);
        }
        listAdapter = new ExpandableListAdapter(LPanelOnlinePreset.this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                listselectedout=listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                initiatePopupWindow(listselectedout);
                return false;
            }
        });
        dialog.dismiss();
    }


    /**
     * Reduces a date text to its day part by parsing and reformatting with the same pattern. parse
     * reads only as much of the text as it needs, so a trailing time is dropped; single-digit days
     * and months gain a leading zero; and the default lenient parsing rolls out-of-range values
     * into the next month or year. Returns null when the text does not start with a parsable day.
     */
    private String checkdate(String date){
        SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
        String newDateStr;
        try {
            Date dateObj = curFormater.parse(date);
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy");
            newDateStr = postFormater.format(dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
            newDateStr = null;
        }

        return newDateStr;

    }




    /**
     * Expandable list adapter over a day list and a day-to-ids map passed in by reference, so it
     * shows whatever those lists hold when it binds.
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
            // The child value is a preset id, not a name; getChildView maps it to a name.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, and hasStableIds returns false to match, since positions change
            // when the lists are rebuilt.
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

            // The id's position in presetidde is the index used to read the name, owner and
            // download count from the parallel lists.
            int position=presetidde.indexOf(childText);
            String nameaftersel=presetnamede.get(position).toString() ;
            TextView tc = (TextView)convertView.findViewById(R.id.list);
            tc.setText(nameaftersel);

            TextView num = (TextView)convertView.findViewById(R.id.num);
            // Cleared because this layout's number field is unused in this list.
            num.setText( "");


            TextView ownertext = (TextView)convertView.findViewById(R.id.owner);
            // Owner and download texts are a resource prefix followed by the raw value.
            ownertext.setText(getResources().getString(R.string.ownertop)+ownerdde.get(position).toString());


            TextView downcou = (TextView)convertView.findViewById(R.id.download);
            downcou.setText(getResources().getString(R.string.downloadtop)+presetdownloadde.get(position).toString());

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
            // The header title is the day string made by checkdate.
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.headerlist);
            // Set on each bind, so recycled header views also stay bold.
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
     * Back finishes this screen and opens LPanelPreset; the key is still passed on to the
     * superclass, whose result is returned for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            startActivity (new Intent(this, LPanelPreset.class));
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Builds the flat list, one row per preset in catalogue order, and opens the detail popup on a
     * click.
     */
    private void listviewcre(){
        elementlist.clear();
        // Each row reads six parallel lists at the same index, so they must be at least as long as
        // presetidde.
        for(int i=0;i<presetidde.size();i++){
            elementmap = new HashMap<String, String>();
            elementmap.put("presetidde", presetidde.get(i).toString());
            elementmap.put("presetnamede", presetnamede.get(i).toString());
            elementmap.put("presetdesde", presetdesde.get(i).toString());
            elementmap.put("presetdownloadde", presetdownloadde.get(i).toString());
            elementmap.put("presetowneridde", presetowneridde.get(i).toString());
            elementmap.put("ownerdde", ownerdde.get(i).toString());
            elementlist.add(elementmap);

        }
        ListAdapter adapter = new SimpleAdapter(this,
                elementlist,
                R.layout.row_toprank,
                new String[] { "presetnamede" , "presetidde", "presetidde" }, new int[] { R.id.preset  ,R.id.owner , R.id.download   }){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_toprank, null);
                }


                TextView textView1 = (TextView) convertView.findViewById(R.id.preset);
                textView1.setText(elementlist.get(position).get( "presetnamede" ));


                TextView textView4 = (TextView) convertView.findViewById(R.id.owner);
                textView4.setText(getResources().getString(R.string.ownertop)+elementlist.get(position).get("ownerdde"));


                TextView textView5 = (TextView) convertView.findViewById(R.id.download);
                textView5.setText(getResources().getString(R.string.downloadtop)+elementlist.get(position).get("presetdownloadde"));

                return convertView;
            }
        };
        listview2.setAdapter(adapter);
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i= 0; i < adapter.getCount(); i++) {
            View listItem =adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // Doubled like the search list: padding 0, two rows of 60 and a divider of 1 give 120 × 2
        // + 1 = 241.
        params.height = totalHeight * 2+ (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No filter is used here, so the clicked position indexes elementlist directly.
                String preid=elementlist.get(position).get("presetidde").toString();
                initiatePopupWindow(preid);


            }
        });
        // Ends the loading dialog shown by the checkbox click.
        dialog.dismiss();

    }
    /**
     * Looks up an element's name in the local library table, using LIKE with the id as a bound
     * parameter, so % and _ in the id act as wildcards and ASCII letters match regardless of case.
     * Returns column 2 of the last matching row, or null when none match. Opens and closes the
     * database on each call.
     */
    private String getname(String elementid) {
        String name= null;
        helper_library = new DbHelperLibrary(LPanelOnlinePreset.this);
        sql_library=helper_library.getWritableDatabase();
        try {
            cursor_library=sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { String.valueOf(elementid) });
            cursor_library.moveToFirst();
            if(cursor_library!=null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);
                    }while(cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException e) {
            // A database error shows a toast and the method returns null.
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            // Closing in finally releases the cursor and database whether the lookup succeeded or
            // not.
            cursor_library.close();
            sql_library.close();

        }
        return name ;
    }
    /**
     * Same lookup as getname, returning column 8 of the last matching row, or null when none
     * match.
     */
    private String getcolor(String elementid) {
        String elecolor= null;
        helper_library = new DbHelperLibrary(LPanelOnlinePreset.this);
        sql_library=helper_library.getWritableDatabase();
        try {
            cursor_library=sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { String.valueOf(elementid) });
            cursor_library.moveToFirst();
            if(cursor_library!=null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elecolor = cursor_library.getString(8);
                    }while(cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException e) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();

        }
        return elecolor ;
    }

}
