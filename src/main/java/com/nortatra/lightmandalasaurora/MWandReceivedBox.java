/*
 * Shows the presets waiting in this device's received box on the app server, grouped by date in an
 * expandable list, and lets the user view a preset's elements, save it into the local session
 * database or delete it from the server. Startup chains three steps: boxidlist fetches the box id,
 * getdefaultplaylist fetches the box's presets, and prepareListData builds the date groups. Each
 * server call runs on a worker thread, then runs the Runnable it was given on the UI thread, so
 * each step starts only after the previous reply has been handled. The presets live in five
 * parallel lists that share one index, found through presetidde.indexOf. Tapping a preset stores
 * its id in currenctid, which the info popup, its save button and the delete confirmation all read
 * later.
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MWandReceivedBox extends Activity {

    /**
     * Library database handles, shared by getname, getcolor and getelecol. Each of those opens the
     * database, queries it and closes it again within one call.
     */
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    /**
     * Session database handles, used only by listsavetodb to write a received preset as a local
     * saved list.
     */
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private Cursor session_cursor;
    /**
     * Non-cancelable loading dialog shown during the startup requests. It is dismissed once the
     * preset list is built, or when there is no network.
     */
    private Dialog dialog;
    /**
     * Screen size in pixels, read after the box id reply arrives. The info popup is sized from
     * these values.
     */
    private int swidth,sheight;
    /**
     * presetid through presetdes hold the raw server fields, each a JSON array of values, before
     * jsondecode splits them. currenctid is the preset last tapped in the list.
     */
    private String acccode,boxid,ownerd,presetname,presetdate,presetdes,presetid,currenctid,listselectedout;
    /**
     * Parallel lists filled by jsondecode: position i in each one describes the same preset.
     * presetdatede starts as an empty list, while the others stay null until a reply or a failure
     * assigns them.
     */
    private ArrayList<String> presetdesde,presetnamede,presetdatede = new ArrayList<String>(),ownerdde,presetidde;
    /**
     * Replaced with a fresh map for each element row built in initiatePopupWindow.
     */
    private HashMap<String, String> elementmap = new HashMap<>();
    /**
     * Parallel element lists for the preset currently opened, filled by presetlist. The popup and
     * listsavetodb index all five lists by position in elementidlist.
     */
    private ArrayList<String> elementidlist,elementminlist,elementseclist,elementlaserlist,elementcolorlist;
    /**
     * Info popup for one preset. Both of its button listeners dismiss it.
     */
    private PopupWindow pwindo;
    private Button btnClosePopup,downloadbtnpop;
    /**
     * session_id defaults to 0 when no session is stored. lang is the language index from
     * settings, with 0 through 6 mapped in onCreate.
     */
    private int session_id,lang;
    private ExpandableListView expListView;
    private ExpandableListAdapter listAdapter;
    private AlertDialog alert;
    /**
     * Items of the per-preset menu. Position 0 (information) and position 1 (delete) match the
     * which values tested in propertiesm.
     */
    private CharSequence[] optm;
    /**
     * Group headers are the normalized date strings, and each child list holds the ids of the
     * presets from that date.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server requests in this activity run on their own threads, started from onCreate and
        // from click handlers, and their replies are handled on the UI thread. This policy is kept
        // as before.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The activation code is null if it was never stored. It is posted as is by boxidlist.
        SharedPreferences getstatu= getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE);
        acccode = getstatu.getString("activatecode", null);

        //sharepreference get lang
        SharedPreferences getlang= getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // A missing setting falls back to 0, which selects English below.
        lang= getlang.getInt("language", 0);

        // Each language index selects one locale; for example, 3 gives Russian (Russia). An index
        // outside 0 to 6 leaves the locale unset.
        Configuration config = new Configuration();
        if(lang == 0){ config.locale = Locale.ENGLISH;}
        else if (lang ==1){ config.locale = new Locale("zh","TW");}
        else if (lang ==2){ config.locale = Locale.JAPANESE;}
        else if (lang ==3){ config.locale = new Locale("ru","RU");}
        else if (lang ==4){ config.locale = new Locale("hu","HU");}
        else if (lang ==5){ config.locale = new Locale("vi","VN");}
        else if (lang ==6){ config.locale = Locale.CHINESE;}
        // The locale must be applied before any string resource is read, so that optm and the
        // headings below come out in the chosen language.
        getResources().updateConfiguration(config, null);
        optm = new CharSequence[]{getResources().getString(R.string.information), getResources().getString(R.string.delete)};

        // The dialog can't be cancelled by touch or back, so it stays up until code dismisses it.
        dialog = new Dialog(MWandReceivedBox.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        setContentView(R.layout.activity_receivedbox);
        TextView txtHeading;
        txtHeading = (TextView) this.findViewById(R.id.heading);
        txtHeading.setText(getResources().getString(R.string.mwandonlinepreset));

        ImageView elelogo = (ImageView) this.findViewById(R.id.elemenetlogo);
        elelogo.setImageResource(R.drawable.icowand);

        // The loading dialog covers both requests below.
        dialog.show();
        // This must run before getdefaultplaylist, because it sets boxid, which is posted there
        // and shown in inboxnum. If the request fails, boxid stays null. The lines that follow up
        // to the list run once its reply is back.
        boxidlist(new Runnable() {
            public void run() {
        TextView inboxn = (TextView) MWandReceivedBox.this.findViewById(R.id.inboxnum);
        // boxid is still null here if the box id request failed or its reply didn't parse.
        inboxn.setText(boxid);
        //screen size
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        //get session ID
        SharedPreferences getsession_id= getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // The session id is written into each saved list by listsavetodb.
        session_id = getsession_id.getInt("session_id",0);

        expListView = (ExpandableListView) findViewById(R.id.listview);

        // The network check runs only after the box id request has already been attempted. With no
        // active network, the user is sent back to the online preset screen.
        ConnectivityManager check_connect= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activenw = check_connect.getActiveNetworkInfo();
        if (activenw == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            MWandReceivedBox.this.finish();
            Intent back = new Intent(MWandReceivedBox.this, MWandOnlinePreset.class);
            MWandReceivedBox.this.startActivity(back);
        }
        else {
            // prepareListData also runs after a failed fetch, because the failure branch leaves
            // empty lists, so the loading dialog still closes.
            getdefaultplaylist(new Runnable() {
                public void run() {
            prepareListData();
            dialog.dismiss();
                }
            });
        }
            }
        });

        // This button closes the box and opens the main screen.
        ImageButton aurorabtn = (ImageButton) this.findViewById(R.id.imageButton1);
        aurorabtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MWandReceivedBox.this.finish();
                MWandReceivedBox.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent info = new Intent(MWandReceivedBox.this, MainActivity.class);
                MWandReceivedBox.this.startActivity(info);
            }
        });

        // The third button is relabeled as the wand entry, and tapping it opens the wand main
        // screen.
        ImageButton mainbutton = (ImageButton) this.findViewById(R.id.imageButton3);
        mainbutton.setImageResource(R.drawable.icowand);
        TextView txt3 = (TextView) this.findViewById(R.id.text3);
        txt3.setText(getResources().getString(R.string.mwand));
        mainbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MWandReceivedBox.this.finish();
                MWandReceivedBox.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent info = new Intent(MWandReceivedBox.this, MWandMain.class);
                MWandReceivedBox.this.startActivity(info);
            }
        });

        // This button opens the user's shared presets. It starts the new screen before finishing
        // this one, while the other buttons finish first.
        final ImageButton mstoreb = (ImageButton)findViewById(R.id.imageButton6);
        mstoreb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent open = new Intent(MWandReceivedBox.this, MWandOnlineMyShared.class);
                MWandReceivedBox.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                MWandReceivedBox.this.startActivity(open);
                MWandReceivedBox.this.finish();
            }
        });

        // This button returns to the online preset screen, the same target as the back key.
        final ImageButton rbox = (ImageButton)findViewById(R.id.imageButton7);
        rbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent open = new Intent(MWandReceivedBox.this, MWandOnlinePreset.class);
                MWandReceivedBox.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                MWandReceivedBox.this.startActivity(open);
                MWandReceivedBox.this.finish();
            }
        });


    }

    /**
     * Posts the box id with type "6" and expects one JSON object. Each of its five fields holds a
     * JSON array, one entry per preset, in the same order across fields.
     */
    private void getdefaultplaylist(final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {

            JSONObject int_post = new JSONObject();
            int_post.put("boxid", boxid);
            int_post.put("type", "6");
            String url = "https://www.app-server.example/receivedbox/receivedboxpreset.php";
            //HTTPS
            result = RequestHandler.sendPost(url, int_post);

        } catch (Exception e) {

        }

        // result keeps "fail" when sendPost throws, so one check covers both an error and an
        // explicit "fail" reply. jsondecode runs only on the other branch.
        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            // On failure the five lists are reset to empty, so prepareListData builds an empty
            // list and the adapter finds no presets to look up.
            presetidde = new ArrayList<String>(); ownerdde = new ArrayList<String>(); presetnamede = new ArrayList<String>();
            presetdatede = new ArrayList<String>(); presetdesde = new ArrayList<String>();
        }else{
            try {
                // If the reply isn't valid JSON or lacks a field, jsondecode is skipped and the
                // preset lists keep whatever they held before.
                JSONObject jObject = new JSONObject(reply);
                presetid = jObject.getString("presetid");
                ownerd = jObject.getString("owner");
                presetname = jObject.getString("presetname");
                presetdate = jObject.getString("presetdate");
                presetdes= jObject.getString("presetdes");
                jsondecode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // then runs on both branches, which is what lets the chained startup step dismiss the
        // loading dialog.
        then.run();
            }
        });
            }
        }).start();


    }

    /**
     * Copies the opened preset into the local session database: one session_list row for the list,
     * then one session_element row per element. Afterwards it deletes the preset from the server
     * box through deleteafter.
     */
    private void listsavetodb(String listname, String listdes){
        //variable
        Calendar calendar;
        SimpleDateFormat simpleDateFormat;

        calendar = Calendar.getInstance();
        // The stored date is day-month-year with 24-hour time, the same day-first order checkdate
        // uses.
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String currentdate = simpleDateFormat.format(calendar.getTime());

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues register = new ContentValues();
        // Type 6 is the same value getdefaultplaylist posts as the type. totalscan starts at 0.
        register.put("type", 6);
        register.put("session_id", session_id);
        register.put("totalscan", 0);
        register.put("savelist_name", listname);
        register.put("date", currentdate);
        register.put("description", listdes);
        session_db.insert("session_list", null, register);

        int savelist_id = 0;

        // savelist_id ends as column 0 of the last row the query returns. That is the row just
        // inserted when rows come back in insertion order. If the query throws, savelist_id stays
        // 0.
        try {
            String query= "SELECT * FROM session_list";
            session_cursor = session_db.rawQuery(query, null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {

                if(session_cursor.moveToFirst()) {
                    do {
                        savelist_id = session_cursor.getInt(0);
                    }while (session_cursor.moveToNext());

                }
            }
            session_cursor.close();
        } catch (SQLiteException e) {
        }

        // One row per element, and ele doubles as the row's location, so element order is kept.
        // The other four lists are read at the same index, so they must be at least as long as
        // elementidlist.
        for (int ele=0; ele<elementidlist.size(); ele++) {

            ContentValues element = new ContentValues();
            element.put("savelist_id", savelist_id);
            element.put("list_id", "0");
            element.put("element_id", elementidlist.get(ele));
            element.put("time", 0);
            element.put("min", elementminlist.get(ele));
            element.put("sec", elementseclist.get(ele));
            // The laser value goes into the color column and the color value into the video
            // column, as the table is laid out here.
            element.put("color", elementlaserlist.get(ele));
            element.put("location", ele);
            element.put("video", elementcolorlist.get(ele));
            // list_id "0" and group_id "13" are fixed for every element saved from the box.
            element.put("group_id", "13");
            session_db.insert("session_element", null, element);

        }
        // The database is closed before the server delete starts. The relaunch in deleteafter then
        // shows the box without this preset.
        session_db.close();

        Toast.makeText(getApplicationContext(),listname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();

        // deleteafter removes currenctid from the server, which is the preset the popup was opened
        // for.
        deleteafter();

    }

    /**
     * This fetches the elements of one preset into five parallel lists. On a "fail" reply the
     * lists are left empty.
     */
    private void presetlist(String idpre, final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {

            JSONObject int_post = new JSONObject();
            int_post.put("presetid", idpre);
            String url = "https://www.app-server.example/receivedbox/receivedboxpresetlist.php";
            //HTTPS
            result = RequestHandler.sendPost(url, int_post);

        } catch (Exception e) {

        }

        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        // These stay null if the reply doesn't parse, and then each list below is left empty.
        String elementid = null,elementmin = null,elementsec = null,elementlaser = null,elementcolor = null;
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            elementidlist = new ArrayList<String>(); elementminlist = new ArrayList<String>(); elementseclist = new ArrayList<String>();
            elementlaserlist = new ArrayList<String>(); elementcolorlist = new ArrayList<String>();
        }else{
            try {
                JSONObject jObject = new JSONObject(reply);
                elementid = jObject.getString("elementid");
                elementmin = jObject.getString("elementmin");
                elementsec = jObject.getString("elementsec");
                elementlaser = jObject.getString("elementlaser");
                elementcolor = jObject.getString("elementcolor");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //split
            //elementlist
            elementidlist = new ArrayList<String>();
            try {
                JSONArray ja = new JSONArray(elementid);
                for (int i=0; i< ja.length(); i++) {
                    String str = ja.getString(i);
                    elementidlist.add(str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //elementmin
            elementminlist = new ArrayList<String>();
            try {
                JSONArray ja = new JSONArray(elementmin);
                for (int i=0; i< ja.length(); i++) {
                    String str = ja.getString(i);
                    elementminlist.add(str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //elementsec
            elementseclist = new ArrayList<String>();
            try {
                JSONArray ja = new JSONArray(elementsec);
                for (int i=0; i< ja.length(); i++) {
                    String str = ja.getString(i);
                    elementseclist.add(str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //elementlaser
            elementlaserlist = new ArrayList<String>();
            try {
                JSONArray ja = new JSONArray(elementlaser);
                for (int i=0; i< ja.length(); i++) {
                    String str = ja.getString(i);
                    elementlaserlist.add(str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //elementcolor
            elementcolorlist = new ArrayList<String>();
            try {
                JSONArray ja = new JSONArray(elementcolor);
                for (int i=0; i< ja.length(); i++) {
                    String str = ja.getString(i);
                    elementcolorlist.add(str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // then runs on both branches, so the popup is built even with empty lists.
        then.run();
            }
        });
            }
        }).start();
    }

    /**
     * Asks the server to delete the preset with the given id. A confirmvalue of "1" counts as
     * success; anything else shows the connection error.
     */
    private void delete(final String idpre){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {

            JSONObject int_post = new JSONObject();
            int_post.put("presetid", idpre);
            String url = "https://www.app-server.example/receivedbox/receiveddelete.php";
            //HTTPS
            result = RequestHandler.sendPost(url, int_post);

        } catch (Exception e) {

        }

        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            String confirm = null;
            try {
                JSONObject jObject = new JSONObject(reply);
                confirm = jObject.getString("confirmvalue");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Comparing from the literal side also covers confirm being null after a parse
            // failure, which falls through to the error toast.
            if ("1".equals(confirm)) {
                // The index is looked up only to name the deleted preset in the toast.
                int psetd= presetidde.indexOf(idpre);
                Toast.makeText(getApplicationContext(),presetnamede.get(psetd).toString()+" "+getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
                // Relaunching with the same intent refetches the box, so the deleted preset
                // disappears from the list.
                // Not once the user has left the box while the request was out.
                if (!isFinishing()) {
                Intent back = getIntent();
                finish();
                startActivity(back);
                }
            }else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            }
        }
            }
        });
            }
        }).start();
    }
    /**
     * Deletes currenctid through the same endpoint as delete, after a save. confirmvalue is read
     * but not compared, so any reply other than "fail" leads to the relaunch.
     */
    private void deleteafter(){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {

            JSONObject int_post = new JSONObject();
            int_post.put("presetid", currenctid);
            String url = "https://www.app-server.example/receivedbox/receiveddelete.php";
            //HTTPS
            result = RequestHandler.sendPost(url, int_post);

        } catch (Exception e) {

        }

        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            try {
                JSONObject jObject = new JSONObject(reply);
                jObject.getString("confirmvalue");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Not once the user has left the box while the request was out.
            if (!isFinishing()) {
            Intent back = getIntent();
            finish();
            startActivity(back);
            }
        }
            }
        });
            }
        }).start();
    }

    /**
     * Splits the five raw field strings into the parallel lists; for example, presetid ["7","9"]
     * and presetname ["A","B"] make index 1 mean preset 9 named B. Each field is parsed
     * separately, so a bad field leaves only its own list empty.
     */
    private void jsondecode(){
        //presetid
        presetidde = new ArrayList<String>();
        try {
            JSONArray ja = new JSONArray(presetid);
            for (int i=0; i< ja.length(); i++) {
                String str = ja.getString(i);
                presetidde.add(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //ownerid
        ownerdde = new ArrayList<String>();
        try {
            JSONArray ja = new JSONArray(ownerd);
            for (int i=0; i< ja.length(); i++) {
                String str = ja.getString(i);
                ownerdde.add(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //presetname
        presetnamede = new ArrayList<String>();
        try {
            JSONArray ja = new JSONArray(presetname);
            for (int i=0; i< ja.length(); i++) {
                String str = ja.getString(i);
                presetnamede.add(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //date
        presetdatede = new ArrayList<String>();
        try {
            JSONArray ja = new JSONArray(presetdate);
            for (int i=0; i< ja.length(); i++) {
                String str = ja.getString(i);
                presetdatede.add(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //des
        presetdesde = new ArrayList<String>();
        try {
            JSONArray ja = new JSONArray(presetdes);
            for (int i=0; i< ja.length(); i++) {
                String str = ja.getString(i);
                presetdesde.add(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to confirm before delete runs on currenctid, the preset chosen in propertiesm.
     */
    private void alertdel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));

        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(currenctid);
                // Inside this listener, dialog is the DialogInterface parameter, not the loading
                // dialog field, so only the confirmation closes.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();

    }

    /**
     * Records the tapped preset in currenctid and offers information or delete. The id must be in
     * presetidde, or the indexOf result of -1 makes get throw. Ids from the list always come from
     * presetidde.
     */
    private void propertiesm(String id) {
        currenctid = id;
        int checklist = presetidde.indexOf(currenctid);
        String temp = presetnamede.get(checklist).toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(MWandReceivedBox.this);
        builder.setTitle(temp);
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which follows the order of optm: 0 opens the info popup and 1 opens the delete
                // confirmation.
                if (which == 0) {
                    //information
                    initiatePopupWindow(currenctid);
                }else if (which == 1) {
                    //delete
                    alertdel();
                }
            }
        });
        builder.show();

    }

    //PopupWindow display method
    private void initiatePopupWindow(String id) {
        // Name, description and owner are read by index before the element request goes out, so
        // the id must be in presetidde.
        String temp,temp2,temp3;
        int checklist = presetidde.indexOf(id);
        temp = presetnamede.get(checklist).toString();
        temp2 = presetdesde.get(checklist).toString();
        //owner
        temp3 = ownerdde.get(checklist).toString();

        // The popup is built once the element lists are back.
        presetlist(id, new Runnable() {
            public void run() {
        //Prepare element data
        final List<HashMap<String, String>> elemaplist = new ArrayList<HashMap<String, String>>();
        // One map per element. All five element lists are indexed alike, so each must be at least
        // as long as elementidlist.
        for (int ele=0; ele<elementidlist.size(); ele++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(ele).toString());
            elementmap.put("elemin", elementminlist.get(ele).toString());
            elementmap.put("elesec", elementseclist.get(ele).toString());
            elementmap.put("elelas", elementlaserlist.get(ele).toString());
            elementmap.put("elecol", elementcolorlist.get(ele).toString());
            elemaplist.add(elementmap);
        }
        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            // The popup is 50 pixels smaller than the screen in each dimension and focusable, so
            // it takes input until it is dismissed.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView txt = (TextView) layout.findViewById(R.id.txtView);
            txt.setText(temp);
            TextView rem = (TextView) layout.findViewById(R.id.rem);
            rem.setText(temp3);

            LinearLayout downloadoption = (LinearLayout)layout.findViewById(R.id.laydownload);
            // The layout's download row is hidden in this box view.
            downloadoption.setVisibility(View.GONE);

            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(temp2);

            ListView lv = (ListView) layout.findViewById(R.id.listview5);

            // The keys bind eleid and elemin to the two row views, but the getView override below
            // fills both views itself.
            SimpleAdapter adapter = new SimpleAdapter( MWandReceivedBox.this, elemaplist, R.layout.row_listincludenumber,
                    new String[] { "eleid", "elemin" }, new int[] {R.id.list, R.id.num}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater rowInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        convertView = rowInflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    // The element name comes from the local library, through one database query
                    // per row drawn.
                    String elename = getname(elemaplist.get(position).get("eleid"));

                    //laser mode label
                    String laser = elementlaserlist.get(position);
                    // Laser codes "1" to "15" map to mode labels; for example, "5" gives
                    // "NIR&RED". Any other code gives an empty label, and the row shows the name
                    // followed by "()".
                    String lasername;
                    if (laser.equals("1")) { lasername = "FULL"; }
                    else if (laser.equals("2")) { lasername = "NIR"; }
                    else if (laser.equals("3")) { lasername = "RED"; }
                    else if (laser.equals("4")) { lasername = "VIOLET"; }
                    else if (laser.equals("5")) { lasername = "NIR&RED"; }
                    else if (laser.equals("6")) { lasername = "RED&VIOLET"; }
                    else if (laser.equals("7")) { lasername = "NIR&VIOLET"; }
                    else if (laser.equals("8")) { lasername = "NIR&RED&VIOLET"; }
                    else if (laser.equals("9")) { lasername = "SCALAR WAVE"; }
                    else if (laser.equals("10")) { lasername = "NIR&SCAL"; }
                    else if (laser.equals("11")) { lasername = "RED&SCAL"; }
                    else if (laser.equals("12")) { lasername = "VIOLET&SCAL"; }
                    else if (laser.equals("13")) { lasername = "NIR&RED&SCAL"; }
                    else if (laser.equals("14")) { lasername = "RED&VIOLET&SCAL"; }
                    else if (laser.equals("15")) { lasername = "NIR&VIOLET&SCAL"; }
                    else { lasername = ""; }

                    TextView txtname = (TextView) convertView.findViewById(R.id.list);
                    txtname.setText(elename + " (" + lasername + ")");

                    TextView txttime = (TextView) convertView.findViewById(R.id.num);
                    // Time is shown as minutes and seconds from the server; for example, "2" and
                    // "30" give "2 : 30".
                    txttime.setText(elemaplist.get(position).get("elemin") + " : "
                            + elemaplist.get(position).get("elesec"));

                    String elecolor = elemaplist.get(position).get("elecol");
                    // A black color is swapped for #c8af7b before both texts are tinted.
                    if (elecolor.equals("#000000")) {
                        elecolor = "#c8af7b";
                    }
                    txttime.setTextColor(Color.parseColor(elecolor));
                    txtname.setTextColor(Color.parseColor(elecolor));
                    return convertView;
                }
            };

            lv.setAdapter(adapter);
            lv.setItemsCanFocus(false);

            // The list's height is set to the sum of all its rows, so every element shows at full
            // height inside the popup. For example, 3 rows of 60 px with a 2 px divider and no
            // padding give 180 + 2 × 2 = 184.
            int totalHeight = lv.getPaddingTop() + lv.getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, lv);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = lv.getLayoutParams();
            params.height = totalHeight + (lv.getDividerHeight() * (lv.getCount() - 1));
            lv.requestLayout();

            // close button
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            // The close button only dismisses the popup.
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            downloadbtnpop = (Button)layout.findViewById(R.id.btn_download_popup);
            // The download button saves the preset locally, then deletes it from the box.
            downloadbtnpop.setOnClickListener(down_button_click_listener);

        } catch (Exception e) {
            // Any failure while building leaves the popup as far as it was built.
            e.printStackTrace();
        }

            }
        });
    }

    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Saves the preset under its server name and description. The element lists come from the
     * presetlist call that opened this popup, so they belong to currenctid.
     */
    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            int checklist = presetidde.indexOf(currenctid);
            String temp = presetnamede.get(checklist).toString();
            String temp2 = presetdesde.get(checklist).toString();
            listsavetodb(temp, temp2);
            pwindo.dismiss();
        }
    };

    /**
     * Groups presets by day. The first pass collects distinct normalized dates in first-seen
     * order. The second pass lists, for each date, the ids of the presets from that day. For
     * example, presets 0, 1, 2 dated d1, d2, d1 give headers [d1, d2], with d1 → [id0, id2] and d2
     * → [id1].
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        for (int i=0;i<presetdatede.size();i++) {
            String temp = presetdatede.get(i).toString();
            // checkdate parses only the leading day-month-year and reformats it, so values that
            // carry a time still group by day, and single-digit days or months are zero-padded.
            String tempdate = checkdate(temp);
            if (!listDataHeader.contains(tempdate)) {
                listDataHeader.add(tempdate);
            }
        }
        //cat header
        for (int i=0;i<listDataHeader.size();i++) {
            List<String> child = new ArrayList<String>();
            for (int s=0;s<presetdatede.size();s++){
                String tempheader = listDataHeader.get(i);
                String tempdate = presetdatede.get(s).toString();
                String checkeddate = checkdate(tempdate);
                if (checkeddate.equals(tempheader)){
                    String getchilm = presetidde.get(s).toString();
                    child.add(getchilm);
                }
            }
            // Header strings are the keys, so the adapter and the click listener both find a
            // group's ids through listDataHeader.
            listDataChild.put(listDataHeader.get(i), child); // Header, Child data
        }

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The child value is a preset id, which propertiesm resolves back to its list
                // index.
                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                propertiesm(listselectedout);
                // Returning false leaves the default child-click handling in place.
                return false;
            }
        });

        // This dismiss closes the loading dialog whenever the list is rebuilt.
        dialog.dismiss();
    }

    /**
     * Adapter over the date headers and preset ids. It reads names and owners from the activity's
     * parallel lists, so those must already match listDataChild.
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

            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);

        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are only positions, which matches hasStableIds returning false.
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

            TextView txtListChild;

            // The child text is a preset id; its index gives the name and the owner shown in the
            // row.
            int checklist = presetidde.indexOf(childText);
            String temp = presetnamede.get(checklist).toString();
            //owner
            String temp2 = ownerdde.get(checklist).toString();

            txtListChild = (TextView) convertView
                    .findViewById(R.id.list);
            txtListChild.setText(temp);

            txtListChild = (TextView) convertView
                    .findViewById(R.id.num);
            // The count field is blanked and the download marker hidden for rows in this box.
            txtListChild.setText("");

            txtListChild = (TextView) convertView
                    .findViewById(R.id.owner);
            txtListChild.setText(getResources().getString(R.string.ownertop)+temp2);

            txtListChild = (TextView)convertView.findViewById(R.id.download);
            txtListChild.setVisibility(View.GONE);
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
            // Group headers are drawn in bold in the default typeface.
            lblListHeader.setTypeface(null, Typeface.BOLD); //set bold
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
     * Normalizes a date to day-month-year by parsing it and formatting it again with the same
     * pattern. It returns null when the text doesn't start with a date in that form.
     */
    private String checkdate(String date){
        //input format
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String selectedDate;
        try {
            Date d = dateFormat.parse(date);
            selectedDate = new SimpleDateFormat("dd-MM-yyyy").format(d);
        } catch (ParseException e) {
            e.printStackTrace();
            selectedDate = null;
        }
        return selectedDate;
    }
    //Key back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            Intent back = new Intent(this, MWandOnlinePreset.class);
            this.startActivity(back);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up an element's name in the local library: column 2 of the last row whose element_id
     * matches with LIKE, or null if none matches. Because it is LIKE, % or _ in the id act as
     * wildcards.
     */
    private String getname(String id){
        String result = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            String query= "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null ) {
                if (cursor_library.moveToFirst()) {
                    do {
                        result = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // The cursor and the database are closed on every path. The next call opens them
            // again.
            cursor_library.close();
            sql_library.close();
        }

        return  result;
    }
    /**
     * Same lookup as getname, but returns column 8 of the last matching row, or null if none
     * matches.
     */
    private String getcolor(String id){
        String result = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            String query= "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null ) {
                if (cursor_library.moveToFirst()) {
                    do {
                        result = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return  result;
    }

    /**
     * Identical in query and column to getcolor: column 8 of the last matching row, or null.
     */
    private String getelecol(String id){
        String result = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            String query= "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null ) {
                if (cursor_library.moveToFirst()) {
                    do {
                        result = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return  result;
    }

    /**
     * Posts the activation code and stores the reply's boxids field in boxid. On a "fail" reply or
     * bad JSON, boxid keeps its previous value. then runs in every case, so startup continues
     * either way.
     */
    private void boxidlist(final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {

            JSONObject int_post = new JSONObject();
            int_post.put("activationcode", acccode);
            String url = "https://www.app-server.example/receivedbox/getboxid.php";
            //HTTPS
            result = RequestHandler.sendPost(url, int_post);

        } catch (Exception e) {

        }

        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            try {
                JSONObject jObject = new JSONObject(reply);
                boxid = jObject.getString("boxids");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        then.run();
            }
        });
            }
        }).start();
    }
}
