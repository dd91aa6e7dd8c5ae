/*
 * Shows the presets sent to this device's box, grouped by day, and lets the user view, save or
 * delete each one. onCreate reads the activation code and language, then chains two server
 * requests: boxidlist resolves the box id, and getdefaultplaylist fetches that box's presets.
 * jsondecode splits the presets into five index-aligned lists, and prepareListData groups them by
 * date for the expandable list. Tapping a preset sets currenctid, which the info popup, the delete
 * confirmation and the download button all read; presetlist loads that preset's elements before
 * the popup is drawn. Downloading writes the preset into the local session database, then
 * deleteafter removes it from the server and restarts the activity, as a confirmed delete also
 * does.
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
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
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
 * Fields carry state between the asynchronous steps: each request's reply is written into fields
 * on the UI thread and later steps read them, so a step that runs before its request has finished
 * sees null or earlier values.
 */
public class VNStarReceivedBox extends Activity{
    //Database
    private DbHelperLibrary helper_library;
    /**
     * Library database handles used only by getname, which reopens and closes them on every call.
     */
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    //popup
    private PopupWindow pwindo;
    //size of phone
    private int swidth,sheight;
    //user  choose preset id
    private String listselectedout;
    /**
     * Replaced by a fresh map for every element row built in initiatePopupWindow; afterwards it
     * points at the last row's map.
     */
    private HashMap<String,String> elementmap = new HashMap<String,String>();
    /**
     * Built by prepareListData over listDataHeader and listDataChild.
     */
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Distinct normalized dates in the order they first appear in presetdatede; listDataChild maps
     * each of them to the preset ids of that day.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    //select on popup
    private Button btnClosePopup;
    private Button downloadbtnpop;
    /**
     * Id of the preset last tapped in the list. propertiesm sets it; the popup, the delete
     * confirmation, the download button and deleteafter read it.
     */
    private String currenctid;
    //database
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    /**
     * Read from the session preferences with a default of 0 and written into every saved
     * session_list row.
     */
    private int session_id;
    //list from db
    private ArrayList<String> elementidlist;
    private ArrayList<String> elementminlist;
    private ArrayList<String> elementseclist;
    private ArrayList<String> elementlaserlist;
    //encode
    private String acccode,presetid,presetname,presetdate,presetdes,ownerd,boxid;
    /**
     * Decoded lists aligned by preset: the position of an id in presetidde is used to read the
     * owner, name, date and description of the same preset from the other lists.
     */
    private ArrayList<String> presetidde;
    private ArrayList<String> ownerdde;
    private ArrayList<String> presetnamede;
    /**
     * Starts empty, so prepareListData builds no groups when no reply has filled it.
     */
    private ArrayList<String> presetdatede = new ArrayList<String>();
    private ArrayList<String> presetdesde;
    //lang
    private int lang;
    private AlertDialog alert;
    /**
     * Items of the menu shown by propertiesm: index 0 opens the info popup, index 1 asks to
     * delete.
     */
    private CharSequence optm[];
    /**
     * Loading dialog shared by onCreate and prepareListData.
     */
    private Dialog dialog;
    /**
     * Everything that needs the box id runs inside the boxidlist callback, while the navigation
     * buttons are wired straight away, before any reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The RequestHandler.sendPost calls in this activity run on their own threads, and their
        // replies are handled on the UI thread. This policy is kept as before.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("serialnum", 0); // 0 - for private mode
        // acccode stays null when no activation code has been stored, and boxidlist still sends
        // it.
        acccode = pref.getString("activatecode", null );
        // check language setting
        SharedPreferences getlang = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        // Codes 0 to 6 each select a locale; any other value matches no branch and leaves the
        // locale as the new Configuration holds it.
        lang = getlang.getInt("language", 0);
        //set lang local
        Configuration conf = new Configuration();
        if(lang==0){
            conf.locale = Locale.ENGLISH;
        } else if(lang==1){
            conf.locale = new Locale("zh", "TW");
        } else if(lang==2){
            conf.locale = Locale.JAPANESE;
        } else if(lang==3){
            conf.locale = new Locale("ru", "RU");
        } else if(lang==4){
            conf.locale = new Locale("hu", "HU");
        }else if(lang==5){
            conf.locale = new Locale("vi", "VN");
        }else if(lang==6){
            conf.locale = Locale.CHINESE;
        }

        // Applied before any string resource is read, so the menu items, the dialog title and the
        // heading below come out in the chosen language.
        getResources().updateConfiguration(conf, null);
        //popup menu
        optm = new CharSequence[]{getResources().getString(R.string.information), getResources().getString(R.string.delete)};
        //loading
        dialog = new Dialog(VNStarReceivedBox.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        // The user can't close the dialog by tapping outside or pressing back, so only the code
        // paths that call dismiss remove it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(R.layout.activity_receivedbox);
        TextView heading = (TextView)findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.vnstaronlinepreset));
        ImageView img = (ImageView)findViewById(R.id.elemenetlogo);
        img.setImageResource(R.drawable.icovnstar);
        // The loading dialog covers both requests below. It is dismissed in both branches of the
        // network check below and at the end of prepareListData.
        dialog.show();
        //custome user account or box
        // The lines that follow, up to the list, run once its reply is back.
        boxidlist(new Runnable() {
            public void run() {
        // boxid is still null here if the request failed or the reply had no boxids field.
        TextView boxdd = (TextView)findViewById(R.id.inboxnum);
        boxdd.setText(boxid);

        //get size of phone
        Display display = getWindowManager().getDefaultDisplay();
        // Screen size is kept for initiatePopupWindow, which draws the popup 50 pixels smaller
        // than these in each direction.
        swidth=display.getWidth();

        sheight=display.getHeight();
        //get active session
        SharedPreferences activesession = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Stored into each session_list row that listsavetodb writes.
        session_id = activesession.getInt("session_id", 0);

        //List
        expListView = (ExpandableListView)findViewById(R.id.listview);
        //connection
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. Only that case is treated
        // as offline, and it is checked only after the box id request has been tried.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // With no active network the activity finishes and opens VNStarOnlinePreset. The button
        // listeners below were already attached by onCreate before this runs.
        if (activeNetwork == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            finish();
            startActivity(new Intent(VNStarReceivedBox.this, VNStarOnlinePreset.class));
        }else{
            // prepareListData needs expListView, found above, and the lists getdefaultplaylist
            // fills, so it runs in that request's callback and the dialog closes after it.
            getdefaultplaylist(new Runnable() {
                public void run() {
            prepareListData();
            dialog.dismiss();
                }
            });
        }
            }
        });
        //home
        ImageButton btnHome = (ImageButton)findViewById(R.id.imageButton1);
        // The home and star buttons finish this activity before starting the next one; the account
        // and online buttons start the next one first.
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // finish current activity
                finish();
                overridePendingTransition(R.anim.slide_up_info,
                        R.anim.no_change);
                startActivity(new Intent(VNStarReceivedBox.this, MainActivity.class));
            }
        });
        //mvnstar
        ImageButton btnvnstar = (ImageButton)findViewById(R.id.imageButton3);
        // The third toolbar button is given the star icon and label on this screen.
        btnvnstar.setImageResource(R.drawable.icovnstar);
        TextView textvnstar = (TextView)findViewById(R.id.text3);
        textvnstar.setText(getResources().getString(R.string.mvnstar));

        btnvnstar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // finish current activity
                finish();
                overridePendingTransition(R.anim.slide_up_info,
                        R.anim.no_change);
                startActivity(new Intent(VNStarReceivedBox.this, VNStarMain.class));
            }
        });

        //custom account
        ImageButton btnaccount = (ImageButton)findViewById(R.id.imageButton6);
        btnaccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent a = new Intent(VNStarReceivedBox.this,VNStarOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info,
                        R.anim.no_change);
                startActivity(a);
                finish();
            }
        });
        //online
        ImageButton btnlamponline = (ImageButton)findViewById(R.id.imageButton7);
        btnlamponline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent b = new Intent(VNStarReceivedBox.this,VNStarOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info,
                        R.anim.no_change);
                startActivity(b);
                finish();
            }
        });
    }
    // load default list of preset
    private void getdefaultplaylist(final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        //call get data from server
        String setresult="fail";
        // setresult stays "fail" if building the request or sendPost throws, so any exception
        // gives the same connection toast as a failed reply.
        try {

            JSONObject jsonObject = new JSONObject();
// boxid is the value boxidlist stored; it is null if that request failed.
jsonObject.put("boxid", boxid);
jsonObject.put("type", "3");
            setresult = RequestHandler.sendPost("https://www.presetserver.example/receivedbox/receivedboxpreset.php", jsonObject);
        } catch (Exception e) {
        }
        // Copied into a final local so the UI-thread runnable can read it.
        final String reply = setresult;
        runOnUiThread(new Runnable() {
            public void run() {
        // On failure only presetdatede is reset, to empty, so prepareListData builds no groups;
        // the other decoded lists are left as they were.
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            presetdatede = new ArrayList<String>();
        }else{
            JSONObject fullobj;
            try {
                // Each field holds a JSON array encoded as a string. jsondecode splits them into
                // lists that share one index per preset.
                fullobj = new JSONObject(reply);
                // If any getString throws, the fields before it are already updated, the ones
                // after keep their old text and jsondecode is skipped, so the decoded lists stay
                // as they were.
                presetid = fullobj.getString("presetid");
                ownerd = fullobj.getString("owner");
                presetname = fullobj.getString("presetname");
                presetdate = fullobj.getString("presetdate");
                presetdes = fullobj.getString("presetdes");
                jsondecode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on success and on failure, so the caller's callback always gets to build the list
        // and dismiss the loading dialog.
        then.run();
            }
        });
            }
        }).start();

    }
    // save to db from online preset
    private void listsavetodb(String presetname,String description) {
        // The save time is stored as day-month-year with hours and minutes on a 24-hour clock.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());
        //save to db
        session_helper = new DbHelperSession(VNStarReceivedBox.this);
        session_db = session_helper.getWritableDatabase();
        //save basic information
        ContentValues session_values = new ContentValues();
        // type 3 and totalscan 0 are written as given; session_id comes from the session
        // preferences.
        session_values.put("type", 3);
        session_values.put("session_id", session_id);
        session_values.put("totalscan", 0);
        session_values.put("savelist_name",presetname);
        session_values.put("date",formattedDate);
        session_values.put("description",description);
        session_db.insert("session_list", null, session_values);
        // Remains 0 if the query fails or returns no rows, and that 0 then goes into every element
        // row.
        int save_session_id = 0;
        try{
            // Reads every row and keeps column 0 of the last one as the id to link the elements
            // to; for a table of three rows the loop ends holding the third row's column 0.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list",null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        save_session_id = session_cursor.getInt(0);
                    }while (session_cursor.moveToNext());
                }
            }
            session_cursor.close();
        } catch(SQLiteException se) {
        }
        //save list
        for(int i=0;i<elementidlist.size();i++) {
            ContentValues values = new ContentValues();
            values.put("savelist_id", save_session_id);
            values.put("list_id","0");
            values.put("element_id",elementidlist.get(i));
            values.put("time", 0);
            values.put("min",elementminlist.get(i));
            values.put("sec",elementseclist.get(i));
            values.put("color",elementlaserlist.get(i));
            values.put("location", i);
            // list_id "0", time 0 and group_id "5" are the same for every element row.
            values.put("group_id", "5");
            session_db.insert("session_element", null, values);
        }
        // The database is closed before the server delete starts.
        session_db.close();
        Toast.makeText(getApplicationContext(), presetname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        // Saving removes the preset from the box: deleteafter deletes currenctid on the server and
        // reloads the screen.
        deleteafter();
    }
    // get preset list
    private void presetlist(String id, final Runnable then){
        // Cleared first so the popup's callback can tell a failed request, which leaves it null,
        // from a loaded preset, which gets a new list that may be empty.
        elementidlist = null;
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        //call get data from server
        String setresult="fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", id);

            setresult = RequestHandler.sendPost("https://www.presetserver.example/receivedbox/receivedboxpresetlist.php", jsonObject);
        } catch (Exception e) {
        }
        final String reply = setresult;
        runOnUiThread(new Runnable() {
            public void run() {
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            JSONObject fullobj;
            String elementmin=null;
            String elementsec=null;
            String elementid=null;
            String elementlaser=null;
            try {
                // Each of the four fields holds a JSON array as text; if reading stops partway,
                // the fields read so far keep their text and the rest stay null.
                fullobj = new JSONObject(reply);
                elementid = fullobj.getString("elementid");
                elementmin = fullobj.getString("elementmin");
                elementsec = fullobj.getString("elementsec");
                elementlaser = fullobj.getString("elementlaser");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each list is parsed in its own try block, so a malformed field leaves only that list
            // incomplete while the others still fill.
            elementidlist = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(elementid);
                for (int i = 0; i < array.length(); i++) {
                    String data = array.getString(i);
                    elementidlist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementminlist = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(elementmin);
                for (int i = 0; i < array.length(); i++) {
                    String data = array.getString(i);
                    elementminlist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementseclist = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(elementsec);
                for (int i = 0; i < array.length(); i++) {
                    String data = array.getString(i);
                    elementseclist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementlaserlist = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(elementlaser);
                for (int i = 0; i < array.length(); i++) {
                    String data = array.getString(i);
                    elementlaserlist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on success and on failure; after a failure elementidlist is still null.
        then.run();
            }
        });
            }
        }).start();
    }
    //delete received preset
    private void delete(final String id){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        //call get data from server
        String setresult="fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", id);

            setresult = RequestHandler.sendPost("https://www.presetserver.example/receivedbox/receiveddelete.php", jsonObject);
        } catch (Exception e) {
        }
        final String reply = setresult;
        runOnUiThread(new Runnable() {
            public void run() {
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            JSONObject fullobj;
            String confirm=null;
            try {
                fullobj = new JSONObject(reply);
                confirm = fullobj.getString("confirmvalue");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Written as "1".equals so that a null confirm, left when the reply can't be parsed or
            // lacks the field, falls to the error toast.
            if("1".equals(confirm)){
                // The name comes through the id's index in presetidde, from the lists decoded when
                // the screen loaded.
                Toast.makeText(getApplicationContext(), presetnamede.get(presetidde.indexOf(id)).toString()+" "+getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
                //reload screen
                // Not once the user has left the box while the request was out.
                if (!isFinishing()) {
                // Restarting with the same intent reruns onCreate, which fetches the box id and
                // the preset list again, so the deleted preset drops out.
                Intent i = getIntent();
                finish();
                startActivity(i);
                }
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            }

        }
            }
        });
            }
        }).start();
    }
    //delete after saved
    private void deleteafter(){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        //call get data from server
        String setresult="fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", currenctid);

            setresult = RequestHandler.sendPost("https://www.presetserver.example/receivedbox/receiveddelete.php", jsonObject);
        } catch (Exception e) {
        }
        final String reply = setresult;
        runOnUiThread(new Runnable() {
            public void run() {
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            JSONObject fullobj;
            try {
                fullobj = new JSONObject(reply);
                fullobj.getString("confirmvalue");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //reload screen
            // Not once the user has left the box while the request was out.
            if (!isFinishing()) {
            Intent i = getIntent();
            finish();
            startActivity(i);
            }

        }
            }
        });
            }
        }).start();
    }
    //update elmement list
    private void jsondecode(){
        presetidde = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(presetid);
            for (int i = 0; i < array.length(); i++) {
                String data = array.getString(i);
                presetidde.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ownerdde = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(ownerd);
            for (int i = 0; i < array.length(); i++) {
                String data = array.getString(i);
                ownerdde.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        presetnamede = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(presetname);
            for (int i = 0; i < array.length(); i++) {
                String data = array.getString(i);
                presetnamede.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        presetdatede = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(presetdate);
            for (int i = 0; i < array.length(); i++) {
                String data = array.getString(i);
                presetdatede.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        presetdesde = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(presetdes);
            for (int i = 0; i < array.length(); i++) {
                String data = array.getString(i);
                presetdesde.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Confirmation before deleting. currenctid is read when the delete button is pressed, not when
     * the dialog is built.
     */
    private void alertdel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(currenctid);
                        dialog.dismiss();

                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()

                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Kept in a field; this method creates a new dialog each time it runs.
        alert = builder.create();
        alert.show();
    }
    /**
     * Opens the per-preset menu. currenctid is set first because both menu actions read it. The id
     * must be in presetidde: indexOf gives -1 otherwise and the name lookup throws.
     */
    private void propertiesm(String id){
        currenctid = id;
        String name = presetnamede.get(presetidde.indexOf(id)).toString();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(name);
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Do something with the selection
                if(item==0){
                    initiatePopupWindow(currenctid);
                }else if(item==1){
                    //delete prest
                    alertdel();
                }
            }
        });

        builder.show();
    }
    //open popup menu
    private void initiatePopupWindow(String idlist) {
        // Title, description and owner are read before the request, from the lists decoded when
        // the screen loaded, all through the same index of the id.
        String title = presetnamede.get(presetidde.indexOf(idlist)).toString();
        String description = presetdesde.get(presetidde.indexOf(idlist)).toString();
        String owner = ownerdde.get(presetidde.indexOf(idlist)).toString();
        // Fetches the preset's elements. The rows below are built from the lists it fills.
        // The popup is built once the element lists are back.
        presetlist(idlist, new Runnable() {
            public void run() {
        // A failed request leaves elementidlist null, and no popup is shown.
        if (elementidlist == null) {
            return;
        }
        //create data
        ArrayList elementprelist = new ArrayList();
        for(int i=0;i<elementidlist.size();i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(i).toString());
            elementmap.put("elemin", elementminlist.get(i).toString());
            elementmap.put("elesec", elementseclist.get(i).toString());
            elementmap.put("elelas", elementlaserlist.get(i).toString());

            // Adding child data
            elementprelist.add(elementmap);
        }


        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) VNStarReceivedBox.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            // Focusable popup, 50 pixels narrower and shorter than the screen, centered; on a 1080
            // by 1920 screen it is 1030 by 1870.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            // set text view
            TextView textmain = (TextView) layout.findViewById(R.id.txtView);
            textmain.setText(title);
            TextView own = (TextView) layout.findViewById(R.id.rem);
            own.setText(owner);
            LinearLayout downloadoption = (LinearLayout) layout.findViewById(R.id.laydownload);
            // The download option layout inside the popup is hidden on this screen.
            downloadoption.setVisibility(View.GONE);
            //des
            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(description);
            //list
            ListView eleArray = (ListView) layout.findViewById(R.id.listview5);
            // The from and to arrays name eleid and elemin, but the getView override below fills
            // every row's views itself.
            ListAdapter adapter = new SimpleAdapter(VNStarReceivedBox.this, elementprelist, R.layout.row_listincludenumber, new String[] { "eleid", "elemin" }, new int[] {
                    R.id.list, R.id.num}){
                public View getView(int position, View convertView, ViewGroup parent) {

                    // A row is inflated only when no view is passed in for reuse.
                    if (convertView == null) {

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);


                    }
                    // set data to text view
                    String elename = getname((String) ((HashMap) elementprelist.get(position)).get("eleid"));
                    TextView txtview = (TextView) convertView.findViewById(R.id.list);
                    txtview.setText(elename);

                    String textcolor=null;
                    // The laser code is read straight from elementlaserlist, which shares the
                    // row's index. Codes 1, 2 and 3 each pick a fixed color for both text views;
                    // any other code leaves the colors a reused row already had.
                    if(elementlaserlist.get(position).equals("1")){
                        textcolor = "#ff00ff";
                    }else if(elementlaserlist.get(position).equals("2")){
                        textcolor = "#008aff";
                    }else if(elementlaserlist.get(position).equals("3")){
                        textcolor = "#ff0000";
                    }
                    TextView minsec = (TextView) convertView.findViewById(R.id.num);
                    // Shows minutes and seconds as "min : sec", so elemin 2 and elesec 30 read "2
                    // : 30".
                    minsec.setText((String) ((HashMap)elementprelist.get(position)).get("elemin")+" : "+(String) ((HashMap)elementprelist.get(position)).get("elesec"));
                    if (textcolor != null) {
                        minsec.setTextColor(Color.parseColor(textcolor));
                        txtview.setTextColor(Color.parseColor(textcolor));
                    }
                    return convertView;
                }
            };
            eleArray.setAdapter(adapter);
            //scroll view
            eleArray.setItemsCanFocus(false);
            // get list view height
            int totalHeight = eleArray.getPaddingTop() + eleArray.getPaddingBottom();
            // Measures every row once so the list's height fits all of its content and the list
            // doesn't scroll inside the popup. With padding 10, three rows of 48 and a divider of
            // 2, the height is 10 + 144 + 2 * 2 = 158. Each getView here runs getname again.
            for( int i = 0; i < adapter.getCount(); i++ )
            {
                View listItem = adapter.getView( i, null, eleArray );
                // Rows get wrap-content params so measure(0, 0), an unspecified measure, returns
                // their natural size.
                if( listItem instanceof ViewGroup )
                    listItem.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

                listItem.measure( 0, 0 );
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = eleArray.getLayoutParams();
            // Dividers sit only between rows, hence the count minus one.
            params.height = totalHeight + (eleArray.getDividerHeight() * (eleArray.getCount()-1));
            eleArray.requestLayout();
            // get and action button cancel
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            // get and action button download
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
            }
        });
    }
    //cancel popup
    private OnClickListener cancel_button_click_listener = new OnClickListener() {
        // pwindo is the popup last opened by initiatePopupWindow.
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    //download popup
    private OnClickListener down_button_click_listener = new OnClickListener() {
        // Saves the preset in currenctid under its server name and description, then closes the
        // popup; listsavetodb also starts the server delete and the reload.
        public void onClick(View v) {
            String listname = presetnamede.get(presetidde.indexOf(currenctid)).toString();
            String description = presetdesde.get(presetidde.indexOf(currenctid)).toString();
            listsavetodb(listname,description);
            pwindo.dismiss();
        }
    };
    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // Both structures are rebuilt from scratch on every call.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Adding header data
        for(int i=0;i<presetdatede.size();i++) {
            String tempdate = checkdate(presetdatede.get(i).toString());
            if (!listDataHeader.contains(tempdate)) {
                listDataHeader.add(tempdate);
            }
        }

        // A second pass collects, for each header, the ids of presets whose date normalizes to it,
        // in reply order; with H headers and N presets this makes H times N date parses.
        for(int i=0;i<listDataHeader.size();i++) {
            List<String> child = new ArrayList<String>();

            for(int j=0;j<presetdatede.size();j++) {
                String finddate = checkdate(presetdatede.get(j).toString());
                // TextUtils.equals also matches two nulls, so presets whose dates can't be parsed
                // all end up under one null header.
                if(TextUtils.equals(finddate, listDataHeader.get(i))){
                    child.add(presetidde.get(j).toString());
                }
            }

            listDataChild.put(listDataHeader.get(i), child); // Header, Child data

        }
        // The adapter keeps references to these two structures, not copies.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        // Listview child click listener
        expListView.setOnChildClickListener(new OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                //user choose element
                listselectedout = listDataChild.get(
                        listDataHeader.get(groupPosition)).get(
                        childPosition);
                propertiesm(listselectedout);
                // Returns false, reporting the click as not handled.
                return false;

            }
        });
        // The caller dismisses the dialog again right after this returns.
        dialog.dismiss();
    }
    /**
     * Normalizes a date string by parsing it with day-month-year and formatting it with the same
     * pattern, so a single-digit day or month comes back zero-padded and trailing text such as a
     * time is dropped. Returns null when the start of the string can't be parsed.
     */
    private String checkdate(String formatwanttochange){
        //check date format
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String changedate = null;
        try {
            Date date = sdf.parse(formatwanttochange);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
            changedate = sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return changedate;
    }
    //back press
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back leaves for the online preset screen, and the event is still passed to the default
        // handling afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {

            // finish current activity
            finish();
            startActivity(new Intent(VNStarReceivedBox.this, VNStarOnlinePreset.class));

        }

        return super.onKeyDown(keyCode, event);
    }
    //getname
    private String getname(String id){
        String name = null;
        helper_library = new DbHelperLibrary(VNStarReceivedBox.this);
        // The database is opened and closed on every call, which happens at least once for each
        // row of the popup list.
        sql_library = helper_library.getWritableDatabase();
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if  (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);
                    }while (cursor_library.moveToNext());
                }
            }
        } catch(SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return  name;
    }
    //load boxid list
    private void boxidlist(final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        //call get data from server
        String setresult="fail";
        try {

            JSONObject jsonObject = new JSONObject();
jsonObject.put("activationcode", acccode);
            setresult = RequestHandler.sendPost("https://www.presetserver.example/receivedbox/getboxid.php", jsonObject);
        } catch (Exception e) {
        }
        final String reply = setresult;
        runOnUiThread(new Runnable() {
            public void run() {
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            JSONObject fullobj;
            String boxidjson=null;

            try {
                fullobj = new JSONObject(reply);
                boxidjson = fullobj.getString("boxids");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            boxid = boxidjson;}
        then.run();
            }
        });
            }
        }).start();
    }

    /**
     * Backs the expandable list: groups are the date headers and children the preset ids of each
     * date, both read from the structures prepareListData built.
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
            // Children are found through the header text, so groups with equal text would share
            // one child list; prepareListData keeps the headers distinct.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions within the group.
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
            //id to name
            int idindex= presetidde.indexOf(childText);
            //get name
            TextView txtListChild = (TextView) convertView
                    .findViewById(R.id.list);

            txtListChild.setText(presetnamede.get(idindex).toString());

            // get time

            TextView timev = (TextView) convertView
                    .findViewById(R.id.num);

            // The time column is cleared on every call, so these rows show no time.
            timev.setText("");
            //owner
            TextView owner = (TextView) convertView
                    .findViewById(R.id.owner);

            owner.setText(getResources().getString(R.string.ownertop)+ownerdde.get(idindex).toString());
            //download
            TextView download = (TextView) convertView
                    .findViewById(R.id.download);

            // The download label is hidden on this screen.
            download.setVisibility(View.GONE);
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
            // Header text is set in bold on every call.
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which shift when the data changes, so they are not reported as
            // stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must report as selectable for the child click listener to receive their
            // clicks.
            return true;
        }
    }
}
