/*
 * Shows the presets waiting in this device's received box and lets the user view, save or delete
 * each one. onCreate applies the saved language. boxidlist then fetches the box id by activation
 * code, and getdefaultplaylist fetches the box's presets as parallel JSON arrays that jsondecode
 * splits into lists. prepareListData groups the preset ids under day headers in an expandable
 * list. Tapping a preset stores it in currenctid, which the information popup, the delete dialog
 * and the download button all read. Each server call runs on a worker thread and handles its reply
 * on the UI thread, so each later step runs only inside the earlier step's callback.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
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
 * All state lives in instance fields, which the network callbacks, dialogs and list adapter read
 * and replace.
 */
public class LPanelReceivedBox extends Activity {

    /**
     * currenctid holds the preset picked last in the list. propertiesm sets it, and the popup, the
     * delete dialog, the download button and deleteafter all read it.
     */
    private String funct,listselectedout,currenctid;
    /**
     * boxid comes from boxidlist. Each of the five preset fields is a string holding a JSON array,
     * which jsondecode splits into a list.
     */
    private String acccode,boxid,presetid,ownerd,presetname,presetdate,presetdes;
    /**
     * Language index from the setting preferences; onCreate maps the values 0 to 6 to a locale.
     */
    private int lang;
    /**
     * Loading dialog the user cannot close, shown while the box id and the preset list are
     * fetched.
     */
    private Dialog dialog;
    /**
     * Options of the preset menu. propertiesm treats index 0 as information and index 1 as delete,
     * so the order here must match.
     */
    private CharSequence[]optm;
    private AlertDialog alert;
    /**
     * Screen size in pixels, used to size the information popup. session_id is stored with each
     * saved list.
     */
    private int swidth,sheight,session_id;
    /**
     * Parallel lists: index i of presetidde, ownerdde, presetnamede, presetdatede and presetdesde
     * describes the same preset. Index i of the four element lists describes one element of the
     * preset shown in the popup. Only presetdatede starts non-null, so prepareListData can build
     * an empty list even if no reply has filled the others.
     */
    private ArrayList<String> presetidde,ownerdde,presetnamede,presetdatede = new ArrayList<String>(),presetdesde,elementidlist,elementminlist,elementseclist,elementlaserlist;
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    private List<String> listDataHeader;
    /**
     * Maps each day header to the ids of the presets dated that day.
     */
    private HashMap<String, List<String>> listDataChild;
    /**
     * Scratch map; initiatePopupWindow replaces it with a new map for each element row.
     */
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    /**
     * These handles are reopened on each use; the lookup and save methods assign them and close
     * the database within one call.
     */
    private Cursor cursor_library,session_cursor;
    private SQLiteDatabase sql_library,session_db;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The RequestHandler.sendPost calls run on their own threads, started from onCreate and
        // from click handlers, and their replies are handled on the UI thread. This policy is kept
        // as before.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Activation code saved under serialnum; boxidlist sends it to look up the box id. It is
        // null if none was saved.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("serialnum", 0);
        acccode = pref.getString("activatecode", null);


        SharedPreferences pref5 = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref5.getInt("language", 0);

        // Any language value outside 0 to 6 sets no locale on this configuration.
        Configuration config = new Configuration();
        if(lang==0) {
            config.locale = Locale.ENGLISH;
        }else if(lang==1) {
            config.locale = new Locale("zh", "TW");
        }else if(lang==2) {
            config.locale = Locale.JAPANESE;
        }else if(lang==3) {
            config.locale = new Locale("ru", "RU");
        }else if(lang==4) {
            config.locale = new Locale("hu", "HU");
        }else if(lang==5) {
            config.locale = new Locale("vi", "VN");
        }else if(lang==6) {
            config.locale = Locale.CHINESE;
        }
        // Must run before any string resource is read, so optm, the titles and the toasts all use
        // the chosen language.
        getResources().updateConfiguration(config, null);
        optm = new CharSequence[]{getResources().getString(R.string.information), getResources().getString(R.string.delete)};

        // Shown before boxidlist and dismissed in the getdefaultplaylist callback or in the
        // offline branch. setCancelable(false) keeps the user from closing it while the requests
        // are out.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        setContentView(R.layout.activity_receivedbox);

        TextView headingT= (TextView) findViewById(R.id.heading);
        headingT.setText(getResources().getString(R.string.lpanelonlinepreset));//Heading

        ImageView homeimg = (ImageView) findViewById(R.id.elemenetlogo);
        homeimg.setImageResource(R.drawable.icoledpanel);

        // The loading dialog covers both requests below.
        dialog.show();
        // Must run before getdefaultplaylist, which sends the box id fetched here. The lines that
        // follow up to the list run once its reply is back.
        boxidlist(new Runnable() {
            public void run() {

        // If the lookup failed, boxid is null and the label shows empty.
        TextView boxidtxt = (TextView) findViewById(R.id.inboxnum);
        boxidtxt.setText(boxid);

        // getWidth and getHeight give the display size in pixels; initiatePopupWindow subtracts 50
        // from each.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        SharedPreferences pref10 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Defaults to 0 if no session was stored; listsavetodb writes this value into each saved
        // list.
        session_id = pref10.getInt("session_id",0);

        expListView = (ExpandableListView) findViewById(R.id.listview);
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without an active network the activity closes and opens LPanelOnlinePreset. onCreate
        // has already wired the buttons below by the time this runs.
        if (activeNetwork == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            finish();
            startActivity(new Intent(LPanelReceivedBox.this, LPanelOnlinePreset.class));
        } else {
            // Reached only with an active network. Its callback builds the list from whatever the
            // reply left in the preset lists and then closes the loading dialog.
            getdefaultplaylist(new Runnable() {
                public void run() {
            prepareListData();
            dialog.dismiss();
                }
            });
        }
            }
        });

        // These navigation buttons are wired during onCreate itself. Each one finishes this
        // activity and opens another screen.
        ImageButton button1 = (ImageButton) this.findViewById(R.id.imageButton1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(LPanelReceivedBox.this, MainActivity.class)); //Main menu
            }
        });

        ImageButton button5 = (ImageButton) this.findViewById(R.id.imageButton3);
        button5.setImageResource(R.drawable.icoledpanel);
        TextView txt3 = (TextView) findViewById(R.id.text3);
        txt3.setText(getResources().getString(R.string.lightpanel));
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(LPanelReceivedBox.this, LPanelMain.class));
            }
        });

        ImageButton button6 = (ImageButton) this.findViewById(R.id.imageButton6);
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intendMain = new Intent(LPanelReceivedBox.this, LPanelOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intendMain);
                finish();
            }
        });

        ImageButton button7 = (ImageButton) this.findViewById(R.id.imageButton7);
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intendMain = new Intent(LPanelReceivedBox.this, LPanelOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intendMain);
                finish();
            }
        });
    }

    /**
     * Sends the box id with type 4. On the UI thread it stores the five raw preset fields, splits
     * them with jsondecode and then runs then. The callback runs whether or not the request or the
     * parsing succeeded.
     */
    private void getdefaultplaylist(final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        JSONObject jsonObject;

        // "fail" marks any exception while building or sending the request; the UI step checks for
        // it.
        String string = "fail";
        try {

            jsonObject = new JSONObject();
            // If boxidlist failed, boxid is null, and JSONObject.put with a null value leaves the
            // key out of the request.
            jsonObject.put("boxid", boxid);
            jsonObject.put("type", "4");

            string = RequestHandler.sendPost("https://www.presetbox.example/receivedbox/receivedboxpreset.php", jsonObject);

        } catch (Exception e) {
        }
        final String reply = string;
        runOnUiThread(new Runnable() {
            public void run() {
        JSONObject jsono;
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            // A fresh empty list makes prepareListData build an empty list instead of reusing
            // older dates.
            presetdatede = new ArrayList<String>();
        }else {

            try {
                jsono = new JSONObject(reply);
                // getString throws if a field is missing, so one missing field skips jsondecode
                // and leaves every preset list as it was.
                presetid = jsono.getString("presetid");
                ownerd = jsono.getString("owner");
                presetname = jsono.getString("presetname");
                presetdate = jsono.getString("presetdate");
                presetdes = jsono.getString("presetdes");
                jsondecode();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, so the loading dialog is dismissed even after a failure.
        then.run();
            }
        });
            }
        }).start();
    }

    /**
     * Saves the preset shown in the popup as a new session list. It writes one session_list row
     * with type 4, the current session id, a zero scan total, the name, the description and the
     * current time, then one session_element row per element. The element lists must be the ones
     * filled by the last presetlist call, and all four must have the same length. It ends by
     * calling deleteafter, which removes the preset from the box on the server.
     */
    private void listsavetodb(String val,String des){
        Calendar c = Calendar.getInstance();
        // The stored date is day-month-year with hours and minutes, formatted in the default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());

        // A new helper and writable database are opened on each call; the database is closed
        // before deleteafter runs.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues addlist = new ContentValues();
        addlist.put("type", 4);
        addlist.put("session_id", session_id);
        addlist.put("totalscan",0);
        addlist.put("savelist_name",val);
        addlist.put("date",formattedDate);
        addlist.put("description",des);
        session_db.insert("session_list", null, addlist);

        // Stays 0 if the query fails or finds no rows, and the elements are then stored under list
        // id 0.
        int savelist_id = 0;
        try {
            // Takes column 0 of the last row this unordered SELECT returns as the new list's id.
            // This relies on the row just inserted coming back last.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list",null);
            session_cursor.moveToFirst();

            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        savelist_id = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
            session_cursor.close();
        } catch (SQLiteException e) {
        }

        // One row per element. location is the index in the lists, so element 0 gets location 0,
        // element 1 gets location 1, and so on. time is always 0 and group_id is fixed at 11.
        for (int ii = 0; ii < elementidlist.size(); ii++) {
            ContentValues addlist_detail = new ContentValues();
            addlist_detail.put("savelist_id",savelist_id);
            addlist_detail.put("list_id","0");
            addlist_detail.put("element_id", elementidlist.get(ii));
            addlist_detail.put("time", 0);
            addlist_detail.put("min", elementminlist.get(ii));
            addlist_detail.put("sec", elementseclist.get(ii));
            addlist_detail.put("color", elementlaserlist.get(ii));
            addlist_detail.put("location", ii);
            addlist_detail.put("group_id", "11");
            session_db.insert("session_element", null, addlist_detail);
        }
        session_db.close();

        // The toast appends the generated text directly to the preset name, with no space between
        // them.
        Toast.makeText(getApplicationContext(), val + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        // The restart that deleteafter triggers rebuilds the box without this preset.
        deleteafter();
    }

    /**
     * Fetches one preset's element lists by preset id, then replaces the four element lists on the
     * UI thread before running then. Each field is a string holding a JSON array; for example,
     * elementid holding ["7","9"] gives elementidlist 7, 9.
     */
    private void presetlist(String val, final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        JSONObject jsonObject;

        String string = "fail";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("presetid", val);

            string = RequestHandler.sendPost("https://www.presetbox.example/receivedbox/receivedboxpresetlist.php", jsonObject);

        } catch (Exception e) {
        }
        final String reply = string;
        runOnUiThread(new Runnable() {
            public void run() {
        JSONObject jsono;
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {

            String elementi = null,elementm=null,elementse=null,elementl=null;

            try {
                jsono = new JSONObject(reply);
                elementi = jsono.getString("elementid");
                elementm = jsono.getString("elementmin");
                elementse = jsono.getString("elementsec");
                elementl = jsono.getString("elementlaser");


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each list is recreated before it is parsed. A parse error therefore leaves it empty
            // instead of holding the previous preset's values.
            elementidlist = new ArrayList<String>();

            try {
                JSONArray jsonArray = new JSONArray(elementi);
                for (int i=0; i<jsonArray.length(); i++){
                    String P_name = jsonArray.getString(i);
                    elementidlist.add(P_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementminlist = new ArrayList<String>();

            try {
                JSONArray jsonArray = new JSONArray(elementm);
                for (int i=0; i<jsonArray.length(); i++){
                    String P_name = jsonArray.getString(i);
                    elementminlist.add(P_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementseclist = new ArrayList<String>();

            try {
                JSONArray jsonArray = new JSONArray(elementse);
                for (int i=0; i<jsonArray.length(); i++){
                    String P_name = jsonArray.getString(i);
                    elementseclist.add(P_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementlaserlist = new ArrayList<String>();

            try {
                JSONArray jsonArray = new JSONArray(elementl);
                for (int i=0; i<jsonArray.length(); i++){
                    String P_name = jsonArray.getString(i);
                    elementlaserlist.add(P_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even after a failed request; the callback reads the lists as they stand.
        then.run();
            }
        });
            }
        }).start();
    }


    /**
     * Asks the server to remove the given preset and restarts the activity only when it answers
     * with confirmvalue "1". Any other answer, including a reply without that field, shows the
     * connection error toast.
     */
    private void delete(final String vall){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        JSONObject jsonObject;
        String string = "fail";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("presetid", vall);

            string = RequestHandler.sendPost("https://www.presetbox.example/receivedbox/receiveddelete.php", jsonObject);

        } catch (Exception e) {
        }

        final String reply = string;
        runOnUiThread(new Runnable() {
            public void run() {
        JSONObject jsono;
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {

            String val = null;

            try {
                jsono = new JSONObject(reply);
                val = jsono.getString("confirmvalue");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if("1".equals(val)){
                // The name is found through the id's index in presetidde, so vall must be one of
                // the loaded ids.
                Toast.makeText(getApplicationContext(), presetnamede.get(presetidde.indexOf(vall)).toString()+" "+getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();

                // Restarting with the same intent re-fetches the box, so the deleted preset drops
                // out of the list.
                // Not once the user has left the box while the request was out.
                if (!isFinishing()) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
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

    /**
     * Removes currenctid from the box after a save. Unlike delete, it reads confirmvalue but does
     * not compare it: any reply other than "fail" restarts the activity, even one that does not
     * parse.
     */
    private void deleteafter(){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        JSONObject jsonObject;
        String string = "fail";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("presetid", currenctid);

            string = RequestHandler.sendPost("https://www.presetbox.example/receivedbox/receiveddelete.php", jsonObject);

        } catch (Exception e) {
        }

        final String reply = string;
        runOnUiThread(new Runnable() {
            public void run() {
        JSONObject jsono;
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {

            try {
                jsono = new JSONObject(reply);
                jsono.getString("confirmvalue");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Not once the user has left the box while the request was out.
            if (!isFinishing()) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            }
        }
            }
        });
            }
        }).start();
    }

    private void jsondecode(){// parses the preset JSON arrays into lists
        // Each field is parsed on its own, so a malformed one leaves only its own list empty.
        // Other code takes an index from presetidde and reads the other lists at it, so the five
        // arrays must match in length and order. For example, presetid ["12","15"] with presetname
        // ["A","B"] names preset 15 B.
        presetidde = new ArrayList<String>();

        try {
            JSONArray jsonArray = new JSONArray(presetid);
            for (int i=0; i<jsonArray.length(); i++){
                String P_name = jsonArray.getString(i);
                presetidde.add(P_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ownerdde = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(ownerd);
            for (int i=0; i<jsonArray.length(); i++){
                String P_name = jsonArray.getString(i);
                ownerdde.add(P_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetnamede = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(presetname);
            for (int i=0; i<jsonArray.length(); i++){
                String P_name = jsonArray.getString(i);
                presetnamede.add(P_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdatede = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(presetdate);
            for (int i=0; i<jsonArray.length(); i++){
                String P_name = jsonArray.getString(i);
                presetdatede.add(P_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdesde = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(presetdes);
            for (int i=0; i<jsonArray.length(); i++){
                String P_name = jsonArray.getString(i);
                presetdesde.add(P_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirmation dialog for deleting currenctid; the field is read when Delete is pressed, not
     * when the dialog opens.
     */
    private void alertdel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LPanelReceivedBox.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(currenctid);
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
     * Stores vall as currenctid, then shows a menu titled with the preset's name. Item 0 opens the
     * information popup and item 1 the delete confirmation, matching the order of optm.
     */
    private void propertiesm(String vall){
        currenctid = vall;
        // indexOf returns the first match, so if ids repeat, the first preset's name is used.
        String namelist = presetnamede.get(presetidde.indexOf(vall)).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(LPanelReceivedBox.this);
        builder.setTitle(namelist);
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    initiatePopupWindow(currenctid);
                } else if (item == 1) {
                    alertdel();
                }
            }

        });
        builder.show();

    }

    /**
     * The popup currently shown. The close and download listeners dismiss it, so a popup must have
     * been shown before they fire.
     */
    private PopupWindow pwindo;
    /**
     * Shows the preset's name, owner and description. Once presetlist returns, it builds one row
     * per element, each with the element's name from the local library, its minutes and seconds,
     * and a color from its laser code.
     */
    private void initiatePopupWindow(String val) {
        // These three are read before the request, from the preset lists as they are now.
        String namepreset = presetnamede.get(presetidde.indexOf(val)).toString();
        String despreset = presetdesde.get(presetidde.indexOf(val)).toString();
        String ownpreset = ownerdde.get(presetidde.indexOf(val)).toString();

        // Fetches this preset's element lists before the rows are built from them. If the request
        // fails, the lists keep whatever the previous call left in them.
        // The popup is built once the element lists are back.
        presetlist(val, new Runnable() {
            public void run() {
        // elementidlist is null only if no presetlist call has reached its parsing step; in that
        // case no popup is shown.
        if (elementidlist == null) return;

        final ArrayList<HashMap<String, String>> elementprelist = new ArrayList<>();

        // Rows follow the order of elementidlist, and the other three lists are read at the same
        // index, so they must be at least as long.
        for (int ii = 0; ii < elementidlist.size(); ii++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(ii).toString());
            elementmap.put("elemin", elementminlist.get(ii).toString());
            elementmap.put("elesec", elementseclist.get(ii).toString());
            elementmap.put("elelas", elementlaserlist.get(ii).toString());
            elementprelist.add(elementmap);
        }

        try {

            LayoutInflater inflater = (LayoutInflater) LPanelReceivedBox.this
                    .getSystemService(LPanelReceivedBox.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            // Width and height are the screen size less 50 pixels each; passing true makes the
            // popup focusable so it takes input.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView nm = (TextView) layout.findViewById(R.id.txtView);
            nm.setText(namepreset);

            TextView rm = (TextView) layout.findViewById(R.id.rem);
            rm.setText(ownpreset);

            LinearLayout dlay = (LinearLayout) layout.findViewById(R.id.laydownload);
            dlay.setVisibility(View.GONE);

            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(despreset);

            ListView lv2  = (ListView) layout.findViewById(R.id.listview5);

            // getView is overridden and sets both text views itself, so the key and id arrays
            // passed here are not used to bind the rows.
            ListAdapter adapter = new SimpleAdapter(LPanelReceivedBox.this, elementprelist,
                    R.layout.row_listincludenumber, new String[]{ "eleid","elemin" }, new int[] { R.id.list,R.id.num }){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) LPanelReceivedBox.this
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }

                    // getname queries the library database each time a row is built; if it finds
                    // nothing, the name shows empty.
                    String nameoftheelement = getname(elementprelist.get(position).get("eleid"));
                    TextView tv = (TextView) convertView.findViewById(R.id.list);
                    tv.setText(nameoftheelement);

                    // Laser codes 1, 2 and 3 each pick a fixed color for both texts; any other
                    // code keeps the row layout's colors.
                    String color = null;
                    if (elementlaserlist.get(position).equals("1")) {
                        color="#ff0000";
                    } else if (elementlaserlist.get(position).equals("2")) {
                        color="#ffa800";
                    } else if (elementlaserlist.get(position).equals("3")) {
                        color="#fff000";
                    }

                    TextView tm = (TextView) convertView.findViewById(R.id.num);
                    // Shown as minutes, a colon and seconds; for example, 2 and 30 give "2 : 30".
                    tm.setText(elementprelist.get(position).get("elemin")+" : "+ elementprelist.get(position).get("elesec"));

                    if (color != null) {
                        tm.setTextColor(Color.parseColor(color));
                        tv.setTextColor(Color.parseColor(color));
                    }
                    return convertView;
                }
            };
            lv2.setAdapter(adapter);
            lv2.setItemsCanFocus(false);
            // Sets the list's height to the sum of its rows so it shows every element without
            // scrolling. For example, three rows of 40 pixels with 2-pixel dividers and no padding
            // give 120 + 2 × 2 = 124.
            int totalHeight = lv2.getPaddingTop() + lv2.getPaddingBottom();
            for (int i = 0; i< adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, lv2);
                // Row view groups get wrap-content params, so measure(0, 0), which is unspecified
                // in both directions, gives their natural height.
                if (listItem instanceof ViewGroup) listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams par = lv2.getLayoutParams();
            par.height = totalHeight + (lv2.getDividerHeight() * (lv2.getCount() - 1));
            lv2.requestLayout();

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }

            }
        });
    }

    private Button btnClosePopup,downloadbtnpop;

    /**
     * Closes the information popup without saving anything.
     */
    private OnClickListener cancel_button_click_listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Saves the preset in currenctid to the local database, which also removes it from the box,
     * and then closes the popup.
     */
    private OnClickListener down_button_click_listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = presetnamede.get(presetidde.indexOf(currenctid)).toString();
            String des = presetdesde.get(presetidde.indexOf(currenctid)).toString();
            listsavetodb(name,des);
            pwindo.dismiss();
        }
    };


    /**
     * Groups preset ids by day. The first loop collects each distinct day from checkdate in
     * first-seen order. The second loop collects, for each day, the ids whose date falls on it.
     * For example, dates of day A in the morning, day B, and day A in the evening give headers A
     * and B, with A holding presets 0 and 2 and B holding preset 1.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        for (int ii = 0; ii < presetdatede.size(); ii++) {
            String checkdate = checkdate(presetdatede.get(ii).toString());

            if(!listDataHeader.contains(checkdate)){
                listDataHeader.add(checkdate);
            }
        }

        for (int ii = 0; ii < listDataHeader.size(); ii++) {
            List<String> details = new ArrayList<String>();

            for (int oo = 0; oo < presetdatede.size(); oo++) {
                String checkdate = checkdate(presetdatede.get(oo).toString());

                if (checkdate.equals(listDataHeader.get(ii))) {
                    details.add(presetidde.get(oo).toString());//store the id
                }

            }
            listDataChild.put(listDataHeader.get(ii), details); // Header, Child data
        }

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child data holds preset ids, so this gives the id of the tapped row, which
                // is then looked up in presetidde.
                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);//Take out the id
                propertiesm(listselectedout);
                // Returning false leaves the click to the list's own default handling as well.
                return false;
            }
        });

        // The caller's callback dismisses the dialog again; a second dismiss has no further
        // effect.
        dialog.dismiss();
    }

    /**
     * Normalizes a date string to day-month-year. parse reads only as much text as the pattern
     * needs, so a trailing time such as " 14:20" is dropped. Single-digit parts come back
     * zero-padded, so day 5 becomes 05. Returns null if the text does not start with a date in
     * this pattern.
     */
    private String checkdate(String originaldate){
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        String dateformat = null;
        try {
            Date newDate = format.parse(originaldate);
            format = new SimpleDateFormat("dd-MM-yyyy");
            dateformat = format.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateformat;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and opens LPanelOnlinePreset; the key event still goes on to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            startActivity(new Intent(this, LPanelOnlinePreset.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up an element's name in the local library by id, opening and closing its own database
     * on each call. The id is used as a LIKE pattern with no wildcards added, so it matches ids
     * equal to it, ignoring ASCII case. If several rows match, column 2 of the last one wins.
     * Returns null when nothing matches.
     */
    private String getname(String getid){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String library_name = null;

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(getid)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        //column 2 is the name
                        library_name = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            // A query error shows a toast, and the name stays null.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }

        return library_name;
    }

    /**
     * Same lookup as getname, but returns column 8 of the last matching row, or null.
     */
    private String getcolor(String getid){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String library_color = null;

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(getid)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        //8 is color
                        library_color = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }

        return library_color;
    }

    /**
     * Same query and result as getcolor: column 8 of the last row whose element_id matches, or
     * null.
     */
    private String getelecol(String getid) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String library_color = null;

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(getid)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        //8 is color
                        library_color = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return library_color;
    }

    /**
     * Posts the activation code, stores the reply's boxids field in boxid on the UI thread, and
     * then runs then. On any failure, boxid keeps its old value, which is null on the first run,
     * and then still runs.
     */
    private void boxidlist(final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        JSONObject jsonObject;
        String string = "fail";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("activationcode", acccode);

            string = RequestHandler.sendPost("https://www.presetbox.example/receivedbox/getboxid.php", jsonObject);

        } catch (Exception e) {
        }

        final String reply = string;
        runOnUiThread(new Runnable() {
            public void run() {
        JSONObject jsono;
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else {

            try {
                jsono = new JSONObject(reply);
                boxid= jsono.getString("boxids");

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

    /**
     * Two-level adapter over the day headers and, under each header, the preset ids. It reads the
     * activity's preset lists to turn an id into text.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        /**
         * Holds the given list and map by reference. prepareListData builds new ones each time and
         * passes them to a new adapter.
         */
        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Returns a preset id, not display text.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = (String) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_onlinepresetitem, null);
            }

            // Position of the id in presetidde; the name and owner are read at the same index, so
            // those lists must be parallel to it.
            int ii = presetidde.indexOf(childText);

            TextView textView = (TextView) convertView.findViewById(R.id.list);
            textView.setText(presetnamede.get(ii).toString());

            TextView textView2 = (TextView) convertView.findViewById(R.id.num);
            // This box shows no count and no download label, so the number is blanked and the
            // download view hidden.
            textView2.setText("");

            TextView textView3 = (TextView) convertView.findViewById(R.id.owner);
            textView3.setText(getResources().getString(R.string.ownertop)+ownerdde.get(ii).toString());

            TextView textView4 = (TextView) convertView.findViewById(R.id.download);
            textView4.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every header has an entry in the map, since prepareListData adds one for each header
            // it creates.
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerlist);
            // Headers are the day strings from checkdate, drawn in bold.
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
            // Child rows must be selectable for the child click listener to fire.
            return true;
        }

    }

}
