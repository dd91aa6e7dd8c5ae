/*
 * Fetches presets from an online service and lets the user browse them in four ways: by day, by
 * download rank, by name search, or only those owned by the stored account code. It can also copy
 * a chosen preset into the local session database. Each view starts with getdefaultplaylist, which
 * posts a request off the UI thread, stores the reply's JSON array texts in fields, and splits
 * them with jsondecode into parallel lists indexed alike. It then runs a callback on the UI thread
 * that builds the visible list. Presets are identified by id and found with presetidde.indexOf, so
 * every list must share one order. Details, download and delete call the server synchronously from
 * click handlers, which onCreate permits by relaxing the StrictMode thread policy.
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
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

public class RStarOnlinePreset extends Activity {
    /**
     * Adapter over preset names in search mode; the search box drives its filter, and the item
     * click handler maps filtered positions back to the full list.
     */
    private ArrayAdapter<String> adapter;
    private List<String> listDataHeader;
    private Cursor cursor_library;
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private ExpandableListView expListView;
    /**
     * Account code from the "serialnum" preferences; in the my-shared view a preset is listed only
     * when its owner id equals this value.
     */
    private String acccode;
    private Cursor session_cursor;
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    /**
     * Session id from the "session" preferences, written into every session_list row that
     * listsavetodb saves.
     */
    private int session_id;
    /**
     * Raw texts from the last preset-list reply, one per field, each holding a JSON array that
     * jsondecode splits into the matching list below.
     */
    private String presetdate, ownerd, presetname, presetid, presetdownload, presetownerid, presetdes,listselectedout;
    /**
     * Parallel lists: index i of presetidde, presetnamede, presetdesde, presetdatede, ownerdde,
     * presetowneridde and presetdownloadde describes one preset. The element lists describe one
     * preset's elements by position, and each presetlist call replaces them. Three of the lists
     * start empty, so code that reads them before the first reply sees zero presets.
     */
    private ArrayList<String> elementminlist, elementseclist, elementlaserlist, elementidlist, ownerdde, presetdatede = new ArrayList<String>(), presetowneridde, presetidde = new ArrayList<String>(), presetnamede = new ArrayList<String>(), presetdownloadde, presetdesde;
    /**
     * Loading dialog that cannot be cancelled; it is shown before each fetch and dismissed by the
     * code that builds the resulting list.
     */
    private Dialog dialog;
    private AlertDialog alert;
    /**
     * Labels for the options dialog in propertiesm, in the order that its which values test: 0
     * opens the details and 1 asks to delete.
     */
    private CharSequence optm[];
    private PopupWindow pwindo;
    /**
     * Id of the preset last opened in a popup or options dialog; the popup's download button and
     * the delete confirmation both act on it.
     */
    private String currenctid;
    private ScrollView forlist;
    /**
     * Adapter for the day-grouped view, replaced on every rebuild together with listDataHeader and
     * listDataChild.
     */
    private  ExpandableListAdapter listAdapter;
    private  HashMap<String, List<String>> listDataChild;
    /**
     * Preset names for search mode, in the same order as sessionlist, so that index k in either
     * refers to the same preset.
     */
    private ArrayList<String> listtosearch = new ArrayList<>();
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<>();
    private HashMap<String, String> sessionmap = new HashMap<>();
    /**
     * Rank-mode rows, one map per preset, rebuilt by listviewcre; a tap reads the preset id back
     * from the row at the tapped position.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private HashMap<String, String> elementmap = new HashMap<>();
    private ListView listview2 = null;
    /**
     * lang indexes the stored language choice; swidth and sheight are the display size in pixels
     * and set the size of the details popup.
     */
    private int lang,swidth,sheight;
    /**
     * Checkboxes that act as mutually exclusive view tabs: top downloads, own presets and name
     * search.
     */
    private CheckBox topdownload,owner,csearch;
    private EditText searchedit;
    /**
     * Watcher currently attached to the search box, kept so that listcreatesearch can detach it
     * before attaching a new one.
     */
    private TextWatcher searchwatcher;
    private Button btnClosePopup,downloadbtnpop;
    // Listener
    private OnClickListener cancel_button_click_listener = new OnClickListener() {
        // Close button of the details popup; it only dismisses the window.
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    private OnClickListener down_button_click_listener = new OnClickListener() {
        // Download button of the details popup: downloadpreset runs to completion, network
        // requests included, before the popup is dismissed.
        public void onClick(View v) {
            downloadpreset(currenctid);
            pwindo.dismiss();
        }
    };

    /**
     * Applies the chosen language, binds the views and tab checkboxes, and starts the first fetch
     * in date-grouped mode. With no active network it leaves for the preset screen instead.
     */
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows disk and network work on the main thread. The details, download and delete paths
        // call RequestHandler.sendPost directly from click handlers and depend on this.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences activate = getApplicationContext().getSharedPreferences("serialnum", 0);
        // Null when no activation code has been stored.
        acccode = (String) activate.getString("activatecode", null);

        //check language
        SharedPreferences languageset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Values 0 to 6 pick a locale below; any other value leaves the locale of the new
        // Configuration unset.
        lang = languageset.getInt("language", 0);
        //set language
        Configuration config = new Configuration();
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
        // Resources are reconfigured before any string is read, so optm and every later label come
        // out in the chosen language.
        getResources().updateConfiguration(config, null);
        optm = new CharSequence[]{getResources().getString(R.string.information),
                getResources().getString(R.string.delete)};

        //popup create
        dialog = new Dialog(this);
        // The dialog shows only the loading layout; it cannot be closed by a tap outside it or by
        // the back key, so it stays until the code dismisses it.
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        //normal no cancel
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setContentView(R.layout.activity_onlinepresets);
        Display display = getWindowManager().getDefaultDisplay();
        // Pixel size of the default display; initiatePopupWindow subtracts 50 from each dimension.
        swidth = display.getWidth();
        sheight= display.getHeight();
        SharedPreferences session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Defaults to 0 when no session has been stored.
        session_id = session.getInt("session_id", 0);
        //create expand listview
        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);
        searchedit =  (EditText) findViewById(R.id.search);
        // Hidden at start; each checkbox handler sets it again, and only search mode shows it.
        searchedit.setVisibility(View.GONE);
        topdownload = (CheckBox) findViewById(R.id.topdownload);
        owner = (CheckBox) findViewById(R.id.owner);
        csearch = (CheckBox) findViewById(R.id.csearch);

        // Shown before the connectivity check; both branches below dismiss it, the second only
        // after the reply has become the date list.
        dialog.show();
        //check connection
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the error is reported and control passes to RStarPreset without
        // any fetch.
        if (conMgr.getActiveNetworkInfo() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            finish();
            startActivity(new Intent(RStarOnlinePreset.this, RStarPreset.class));
        } else {
            // First view is the date-grouped list built from a request with code 0.
            getdefaultplaylist(0, new Runnable() {
                public void run() {
            prepareListData();
            dialog.dismiss();
                }
            });
        }

        // Ticking a tab clears the other two; unticking the current tab returns to the
        // date-grouped list with code 0.
        topdownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                if(((CheckBox)v).isChecked()){
                    csearch.setChecked(false);
                    topdownload.setChecked(true);
                    owner.setChecked(false);
                    // Rank mode fetches with code 1 and switches to the flat list only inside the
                    // callback, after listviewcre has filled it.
                    getdefaultplaylist(1, new Runnable() {
                        public void run() {
                    listviewcre();
                    listview2.invalidateViews();
                    forlist.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                    searchedit.setVisibility(View.GONE);
                        }
                    });
                }
                else{
                    // Back to the date list: the views are switched at once and the list is
                    // refilled when the reply arrives.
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

        // Owner mode uses the same code 0 reply as the date list, but prepareListDatamyshared
        // keeps only the presets whose owner id equals acccode.
        owner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                if(((CheckBox)v).isChecked()){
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
                }
                else{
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

        csearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                // Search mode shows the flat list and search box at once and fills them after a
                // code 1 fetch.
                if (((CheckBox) v).isChecked()) {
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

        // Leaves for MainActivity; finish runs first, so this screen does not stay behind the new
        // one.
        ImageButton menubutton = (ImageButton) findViewById(R.id.imageButton1);
        menubutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(RStarOnlinePreset.this, MainActivity.class));
            }
        });

        // Same pattern as the menu button, opening RStarMain.
        ImageButton mainbutton = (ImageButton) findViewById(R.id.imageButton3);
        mainbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(new Intent(RStarOnlinePreset.this, RStarMain.class));
            }
        });

        ImageButton shared = (ImageButton) findViewById(R.id.imageButton6);
        shared.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens RStarOnlineMyShared, then closes this screen.
                Intent intent = new Intent(RStarOnlinePreset.this, RStarOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                finish();
            }
        });

        ImageButton inbox = (ImageButton) findViewById(R.id.imageButton7);
        inbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is shown and dismissed within the same click, before the next
                // screen appears.
                dialog.show();
                Intent intent = new Intent(RStarOnlinePreset.this, RStarReceivedBox.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Posts {"func": func} to the preset-list endpoint on a worker thread, then moves to the UI
     * thread to store and decode the reply. then always runs on the UI thread, even after a failed
     * request or an unreadable reply, so the caller's rebuild, and the dialog dismissal inside it,
     * happens on every path.
     */
    private void getdefaultplaylist(int func, final Runnable then){
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        // Stays "fail" when sendPost throws; the UI-thread step below reports that as a connection
        // error.
        String result = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("func", String.valueOf(func));

            result = RequestHandler.sendPost("https://presets.example/rstar/rstaronlinepreset.php", jsonObject);

        } catch (Exception e) {
        }

        // Copied into a final local so the UI-thread Runnable can read it.
        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        // After a failure the fields and lists keep the previous reply, so then rebuilds from the
        // old data.
        if(reply.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                JSONObject jsonObject = new JSONObject(reply);
                // Each field is read as text and later parsed as a JSON array by jsondecode. If a
                // getString throws, the fields already read keep their new values, the rest keep
                // the old ones, and jsondecode is skipped.
                presetid =  jsonObject.getString("presetid");
                presetname =  jsonObject.getString("presetname");
                presetdate = jsonObject.getString("presetdate");
                ownerd = jsonObject.getString("presetowner");
                presetdownload = jsonObject.getString("presetdownload");
                presetownerid = jsonObject.getString("presetownerid");
                presetdes = jsonObject.getString("presetdes");
                jsondecode();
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
     * Copies one online preset into the local session tables, all on the calling thread.
     * presetlist fetches the element lists, then a request goes to the download endpoint. If that
     * request does not fail, listsavetodb writes the preset using the name and description
     * captured first. presetiddd must be present in presetidde, because its index selects those
     * values.
     */
    private void downloadpreset(String presetiddd){
        String presetnm = presetnamede.get(presetidde.indexOf(presetiddd)).toString();;
        String presetdc = presetdesde.get(presetidde.indexOf(presetiddd)).toString();;
        // Refills elementidlist and its sibling lists, which listsavetodb reads; if this fetch
        // fails they are emptied and only the session_list row is saved.
        presetlist(presetiddd);
        currenctid = presetiddd;

        String result = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("preid", presetiddd);

            result = RequestHandler.sendPost("https://presets.example/rstar/downloadpreset.php", jsonObject);

        } catch (Exception e) {
        }

        // Only a "fail" result stops the save.
        if(result.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                // The reply is only checked to be JSON; a parse error is printed and the save
                // below still happens.
                new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listsavetodb(presetnm,presetdc);
        }
    }

    /**
     * Inserts one session_list row for the preset and reads back its id. It then inserts one
     * session_element row per element in the element lists, with location set to the element's
     * position.
     */
    private void listsavetodb(String presetnm1,String presetdc1) {
        //current time
        Calendar c = Calendar.getInstance();
        // Timestamp to the minute, formatted with the default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());

        //create db
        session_helper = new DbHelperSession(RStarOnlinePreset.this);
        session_db = session_helper.getWritableDatabase();

        //send db
        ContentValues sessnamesave = new ContentValues();
        // type and totalscan are fixed at 1 and 0 for every preset saved here.
        sessnamesave.put("type", 1);
        sessnamesave.put("session_id", session_id);
        sessnamesave.put("totalscan", 0);
        sessnamesave.put("savelist_name", presetnm1);
        sessnamesave.put("date", formattedDate);
        sessnamesave.put("description", presetdc1);
        session_db.insert("session_list", null, sessnamesave);

        // Ends as column 0 of the last row the cursor visits. It stays 0 if the table is empty or
        // the query throws, and the elements are then saved under id 0.
        int save_id = 0;
        // take the id of the last row in session_list, i.e. the one just inserted
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    save_id = session_cursor.getInt(0);
                } while (session_cursor.moveToNext());
            }
        } catch (SQLiteException e) {
        } finally {
            if (session_cursor != null) {
                // Closed in finally so the cursor is released even when the query throws.
                session_cursor.close();
            }
        }

        // The four element lists are read with the same index, so they must be the same length.
        // For example, three elements give rows at locations 0, 1 and 2 under save_id.
        for (int i = 0; i < elementidlist.size(); i++) {
            //send db
            ContentValues group_element = new ContentValues();
            group_element.put("savelist_id", save_id);
            group_element.put("list_id", "0");
            group_element.put("element_id", elementidlist.get(i));
            group_element.put("time", 0);
            group_element.put("min", elementminlist.get(i));
            group_element.put("sec", elementseclist.get(i));
            group_element.put("color", elementlaserlist.get(i));
            group_element.put("location", i);
            // Every element saved here gets group_id "6" and list_id "0".
            group_element.put("group_id", "6");
            session_db.insert("session_element", null, group_element);
        }
        //close db
        session_db.close();

        // The preset name is joined to the "generated" string with no separator.
        Toast.makeText(getApplicationContext(), presetnm1 + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches one preset's elements and replaces elementidlist, elementminlist, elementseclist and
     * elementlaserlist. Each reply field is the text of a JSON array, and item i of the four
     * arrays describes one element. Each list is recreated just before its own parse, so an
     * unparsable array text leaves that list empty instead of holding the last preset's items.
     */
    private void presetlist(String presetid) {
        String result = "fail";
        String elementid = null, elementmin = null, elementlaser = null, elementsec = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", presetid);

            result = RequestHandler.sendPost("https://presets.example/rstar/rstarpresetlist.php", jsonObject);

        } catch (Exception e) {
        }
        // On failure all four lists become empty, so the loops that read them run zero times.
        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            elementidlist = new ArrayList<String>(); elementminlist = new ArrayList<String>();
            elementseclist = new ArrayList<String>(); elementlaserlist = new ArrayList<String>();
        }
        //json
        else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                elementid = jsonObject.getString("elementid");
                elementmin = jsonObject.getString("elementmin");
                elementsec = jsonObject.getString("elementsec");
                elementlaser = jsonObject.getString("elementlaser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementidlist = new ArrayList<String>();
            try {
                JSONArray jsonarray = new JSONArray(elementid);
                for (int i = 0; i < jsonarray.length(); i++) {
                    String dd = jsonarray.getString(i);
                    elementidlist.add(dd);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            elementminlist = new ArrayList<String>();
            try {
                JSONArray jsonarray = new JSONArray(elementmin);
                for (int i = 0; i < jsonarray.length(); i++) {
                    String dd = jsonarray.getString(i);
                    elementminlist.add(dd);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementseclist = new ArrayList<String>();
            try {
                JSONArray jsonarray = new JSONArray(elementsec);
                for (int i = 0; i < jsonarray.length(); i++) {
                    String dd = jsonarray.getString(i);
                    elementseclist.add(dd);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementlaserlist = new ArrayList<String>();
            try {
                JSONArray jsonarray = new JSONArray(elementlaser);
                for (int i = 0; i < jsonarray.length(); i++) {
                    String dd = jsonarray.getString(i);
                    elementlaserlist.add(dd);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to delete preid. A confirmvalue of "1" shows the preset's name and restarts
     * this activity with its own intent, so every list is fetched again. Any other value, or a
     * failed request, shows the connection error.
     */
    private void delete(String preid) {
        String result = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", preid);

            result = RequestHandler.sendPost("https://presets.example/rstar/rstardel.php", jsonObject);

        } catch (Exception e) {
        }

        if (result.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        } else {
            //json
            String confirmvalue = null;
            try {
                JSONObject jsonObject = new JSONObject(result);
                confirmvalue = jsonObject.getString("confirmvalue");
                // preid must still be in presetidde here, since its index selects the name shown
                // in the message.
                if (confirmvalue.equals("1")) {
                    Toast.makeText(getApplicationContext(),
                            presetnamede.get(presetidde.indexOf(preid)).toString() + " " + getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
                    //reload this screen
                    Intent i = getIntent();
                    finish();
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the seven raw reply texts into their lists, recreating each list first. The list
     * builders read these lists together by index, so the server must send arrays of equal length
     * in the same preset order.
     */
    private void jsondecode() {
        ownerdde = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(ownerd);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                ownerdde.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdownloadde = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(presetdownload);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                presetdownloadde.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetowneridde = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(presetownerid);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                presetowneridde.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdesde = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(presetdes);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                presetdesde.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdatede = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(presetdate);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                presetdatede.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // presetidde is the list that callers search with indexOf to find the index into all the
        // others.
        presetidde = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(presetid);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                presetidde.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetnamede = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(presetname);
            for (int i = 0; i < jsonarray.length(); i++) {
                String dd = jsonarray.getString(i);
                presetnamede.add(dd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog for deleting currenctid; only the positive button calls delete.
     */
    private void alertdel() {
        //create alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        // Create delete button
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dialog in this handler is the DialogInterface parameter, which shadows the
                // loading-dialog field.
                delete(currenctid);
                dialog.dismiss();
            }
        });

        // Create cancel button

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert = builder.create();
        alert.show();
    }

    /**
     * Options dialog for the my-shared list, titled with the preset's name: option 0 opens the
     * details popup and option 1 the delete confirmation. preid must be present in presetidde.
     */
    private void propertiesm(String preid) {
        currenctid = preid;
        //options: information or delete
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(presetnamede.get(presetidde.indexOf(currenctid)).toString());
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            @Override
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
     * Shows a details popup for one preset: name, owner, download count, description and its list
     * of elements. The text values are read from the parallel lists before presetlist refetches
     * the elements synchronously. The popup's download button then acts on the currenctid set
     * here.
     */
    private void initiatePopupWindow(String iddd) {
        String presetnm2 = presetnamede.get(presetidde.indexOf(iddd)).toString();;
        String presetdc2 = presetdesde.get(presetidde.indexOf(iddd)).toString();;
        String ownername2= ownerdde.get(presetidde.indexOf(iddd)).toString();;
        String presetdown2 = presetdownloadde.get(presetidde.indexOf(iddd)).toString();;
        presetlist(iddd);
        currenctid = iddd;
        ArrayList<HashMap<String, String>> elemprelist = new ArrayList<HashMap<String, String>>();
        //list
        for (int i = 0; i < elementidlist.size(); i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("eleid", elementidlist.get(i).toString());
            elementmap.put("elemin", elementminlist.get(i).toString());
            elementmap.put("elesec", elementseclist.get(i).toString());
            elementmap.put("elelas", elementlaserlist.get(i).toString());
            elemprelist.add(elementmap);
        }
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset, (ViewGroup) findViewById(R.id.popup_elementpreset));
            // Focusable popup 50 px smaller than the display in each dimension, centred on the
            // screen.
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            // These views belong to the inflated popup layout, so they are looked up on layout
            // rather than on the activity.
            TextView tv = (TextView) layout.findViewById(R.id.txtView);
            tv.setText(presetnm2);
            TextView own = (TextView) layout.findViewById(R.id.rem);
            own.setText(ownername2);
            TextView down = (TextView) layout.findViewById(R.id.downt);
            down.setText(presetdown2);
            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(presetdc2);
            ListView listview5 = (ListView) layout.findViewById(R.id.listview5);

            //create adapter for the preset's elements
            SimpleAdapter adapter = new SimpleAdapter(this, elemprelist, R.layout.row_listincludenumber,
                    new String[]{"eleid", "elemin"},
                    new int[]{R.id.list, R.id.num}) {
                @SuppressWarnings("deprecation")
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    // Each row looks up its name in the local element library through getname,
                    // which opens the database once for every row built.
                    String name = getname(elemprelist.get(position).get("eleid"));
                    TextView textname = (TextView) convertView.findViewById(R.id.list);
                    textname.setText(name);

                    // Laser code from the current elementlaserlist by row position: "1" white, "2"
                    // red, "3" green, "4" blue, "5" yellow, "6" magenta, "7" cyan. Any other code
                    // keeps the layout's default text colour.
                    String color = null;
                    if (elementlaserlist.get(position).equals("1")) {
                        color = "#ffffff";
                    } else if (elementlaserlist.get(position).equals("2")) {
                        color = "#ff0000";
                    } else if (elementlaserlist.get(position).equals("3")) {
                        color = "#00ff00";
                    } else if (elementlaserlist.get(position).equals("4")) {
                        color = "#0000ff";
                    } else if (elementlaserlist.get(position).equals("5")) {
                        color = "#ffff00";
                    } else if (elementlaserlist.get(position).equals("6")) {
                        color = "#ff00ff";
                    } else if (elementlaserlist.get(position).equals("7")) {
                        color = "#00ffff";
                    }

                    TextView textnum = (TextView) convertView.findViewById(R.id.num);
                    // Shown as minutes then seconds, for example "2 : 30" for elemin "2" and
                    // elesec "30".
                    textnum.setText(elemprelist.get(position).get("elemin") + " : " + elemprelist.get(position).get("elesec"));
                    if (color != null) {
                        textnum.setTextColor(Color.parseColor(color));
                        textname.setTextColor(Color.parseColor(color));
                    }
                    return convertView;

                }
            };

            // And the listview with the adapter
            listview5.setAdapter(adapter);
            listview5.setItemsCanFocus(false);

            // Sizes the list so every row shows at once: padding, plus each measured row, plus a
            // divider between rows. For example, three rows of 40 px with a 2 px divider and no
            // padding give 120 + 2 × 2 = 124 px.
            int totalHeight = listview5.getPaddingTop() + listview5.getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listview5);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // measure(0, 0) measures each row with no size limit, so getMeasuredHeight is its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listview5.getLayoutParams();
            params.height = totalHeight + (listview5.getDividerHeight() * (listview5.getCount() - 1));
            listview5.requestLayout();

            //popup buttons
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the search-mode list of all preset names in reply order and connects the search box
     * to the adapter's filter.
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

        for (int i = 0; i < sessionlist.size(); i++) {
            String str;
            str = sessionlist.get(i).get("presetname");
            listtosearch.add(str);
        }

        // searchable list of preset names
        String[] array = listtosearch.toArray(new String[listtosearch.size()]);
        adapter = new ArrayAdapter<>(this, R.layout.row_list, R.id.list, array);
        listview2.setAdapter(adapter);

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
        // Here the row total is doubled before the dividers are added. For example, three rows of
        // 40 px with a 2 px divider and no padding give 240 + 4 = 244 px.
        params.height = (totalHeight * 2) + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();

        // Each tick of the search checkbox calls this method again; detaching the old watcher
        // leaves one filter listener on the box.
        if (searchwatcher != null) {
            searchedit.removeTextChangedListener(searchwatcher);
        }
        searchwatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
        searchedit.addTextChangedListener(searchwatcher);
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position counts rows of the filtered list; FilteredRow.indexOf receives the
                // adapter, that position and the full name list, and its result indexes
                // sessionlist.
                int pos = FilteredRow.indexOf(adapter, position, listtosearch);
                String preid = (sessionlist.get(pos).get("presetid"));
                initiatePopupWindow(preid);
            }
        });
        dialog.dismiss();

    }

    /**
     * Groups the presets owned by acccode under their day, taken from presetdatede through
     * checkdate. Headers keep the order in which each day first appears. A date that cannot be
     * parsed gives a null header, which contains, TextUtils.equals and the HashMap all accept.
     */
    private void prepareListDatamyshared() {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // Adding types to listDataHeader
        for (int i = 0; i < presetdatede.size(); i++) {
            String date = checkdate(presetdatede.get(i).toString());
            if (!listDataHeader.contains(date) && (presetowneridde.get(i).toString().equals(acccode))) {
                listDataHeader.add(date);
            }
        }

        // Adding content to Header
        for (int i = 0; i < listDataHeader.size(); i++) {
            // Every preset is scanned again for each header, so the work grows as headers times
            // presets.
            List<String> presetids = new ArrayList<>();
            for (int j = 0; j < presetdatede.size(); j++) {
                if (TextUtils.equals(checkdate(presetdatede.get(j).toString()), listDataHeader.get(i)) && (acccode.equals(presetowneridde.get(j).toString()))) {
                    presetids.add(presetidde.get(j).toString());
                }
            }
            // Adding child data
            listDataChild.put(listDataHeader.get(i), presetids);
        }

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // Child values are preset ids; a tap opens the options dialog instead of the popup
                // directly.
                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                propertiesm(listselectedout);
                // Returning false leaves the tap unconsumed for the list view.
                return false;
            }
        });
        dialog.dismiss();
    }

    /**
     * Same day grouping as prepareListDatamyshared, but over all presets, and a child tap opens
     * the details popup directly. For example, presets a, b and c dated on days X, Y and X give
     * headers X then Y, with X holding a and c.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // Adding types to listDataHeader
        for (int i = 0; i < presetdatede.size(); i++) {
            String date = checkdate(presetdatede.get(i).toString());
            if (!listDataHeader.contains(date)) {
                listDataHeader.add(date);
            }
        }

        // Adding content to Header
        for (int i = 0; i < listDataHeader.size(); i++) {
            List<String> presetids = new ArrayList<>();
            for (int j = 0; j < presetdatede.size(); j++) {
                if (TextUtils.equals(checkdate(presetdatede.get(j).toString()), listDataHeader.get(i))) {
                    presetids.add(presetidde.get(j).toString());
                }
            }
            // Adding child data
            listDataChild.put(listDataHeader.get(i), presetids);
        }

        // A new adapter is set on each rebuild, so expanded groups are not kept across refreshes.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                initiatePopupWindow(listselectedout);
                return false;
            }

        });
        dialog.dismiss();
    }

    /**
     * Parses the start of date with the "dd-MM-yyyy" pattern and formats the result with the same
     * pattern. Values that differ only in zero padding or in trailing text, such as a time,
     * therefore map to one header. Returns null when the start does not parse.
     */
    @SuppressLint("SimpleDateFormat")
    private String checkdate(String date) {
        Date date1;
        String formattedDate1 = null;
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
        try {
            date1 = sdf1.parse(date);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy");
            formattedDate1 = newFormat.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate1;
    }

    /**
     * Back always finishes and opens RStarPreset; the key event is still passed on to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(RStarOnlinePreset.this, RStarPreset.class));
        }

        return super.onKeyDown(keyCode, event);
    }

    //for top rank
    private void listviewcre() {
        // Builds the rank-mode list of all presets from the code 1 reply, one map per preset, in
        // the order the server returned them. A tap opens the details popup for the preset id of
        // that row.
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


        //create adapter for listview2
        SimpleAdapter adapter = new SimpleAdapter(this,
                elementlist,
                R.layout.row_toprank,
                new String[]{"presetnamede", "presetidde", "presetidde"},
                new int[]{R.id.preset, R.id.owner, R.id.download}) {
            // getView fills all three text views itself and does not call the superclass, so the
            // key and view arrays given to SimpleAdapter do not set the text.
            @Override

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_toprank, null);
                }

                TextView name = (TextView) convertView.findViewById(R.id.preset);
                name.setText(elementlist.get(position).get("presetnamede"));
                TextView owner = (TextView) convertView.findViewById(R.id.owner);
                // Owner name and download count are appended to their localized labels with no
                // separator.
                owner.setText(getResources().getString(R.string.ownertop) + elementlist.get(position).get("ownerdde"));
                TextView download = (TextView) convertView.findViewById(R.id.download);
                download.setText(getResources().getString(R.string.downloadtop) + elementlist.get(position).get("presetdownloadde"));
                return convertView;
            }
        };

        listview2.setAdapter(adapter);
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Same doubled row total as in listcreatesearch.
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        params.height = (totalHeight * 2) + (listview2.getDividerHeight() * (listview2.getCount() - 1));
        listview2.requestLayout();
        listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String preid = (elementlist.get(position).get("presetidde")).toString();
                initiatePopupWindow(preid);
            }
        });
        dialog.dismiss();
    }

    //database
    private String getname(String elementid) {
        // Returns column 2 of the last element row whose element_id matches elementid through
        // LIKE, or null when no row matches. The library database is opened and closed on every
        // call.
        helper_library = new DbHelperLibrary(RStarOnlinePreset.this);
        sql_library = helper_library.getWritableDatabase();
        String elename = null;
        try {
            // With LIKE, a "%" or "_" inside elementid would act as a wildcard.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    elename = cursor_library.getString(2);
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elename;
    }

    private String getcolor(String elementid) {
        // Same lookup as getname, returning column 8 of the last matching row, or null when none
        // matches.
        helper_library = new DbHelperLibrary(RStarOnlinePreset.this);
        sql_library = helper_library.getWritableDatabase();
        String elecolor = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    elecolor = cursor_library.getString(8);
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elecolor;
    }

    /**
     * Adapter for the day-grouped view: groups are header strings and children are preset ids,
     * taken from the map keyed by header. It keeps the lists it is given rather than copies, so
     * they must not change while the list is shown.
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

            // Every header must be a key in the child map, which both list builders ensure by
            // adding one entry per header.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, which is why hasStableIds returns false.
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
            // The child id is looked up in presetidde to read name, owner and download count from
            // the parallel lists, so the id must be present there.
            int ix = presetidde.indexOf(childText);
            TextView txtListChild = (TextView) convertView.findViewById(R.id.list);
            txtListChild.setText(presetnamede.get(ix).toString());
            TextView txtlistid = (TextView) convertView.findViewById(R.id.num);
            // Cleared on every bind so a recycled row never shows old text in the number field.
            txtlistid.setText("");
            TextView txtowner = (TextView) convertView.findViewById(R.id.owner);
            txtowner.setText(getResources().getString(R.string.ownertop) + ownerdde.get(ix).toString());
            TextView txtdownlod = (TextView) convertView.findViewById(R.id.download);
            txtdownlod.setText(getResources().getString(R.string.downloadtop) + presetdownloadde.get(ix).toString());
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
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader,
                        null);
            }
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.headerlist);
            // Header titles are day strings from checkdate, drawn in bold.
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
}
