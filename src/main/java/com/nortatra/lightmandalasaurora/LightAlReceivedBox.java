/*
 * Lists the presets sent to this device's box, grouped by day in an expandable list, and lets the
 * user view one, save it into the local session tables or delete it. onCreate first asks the
 * server for the box id tied to the stored activation code. It then fetches that box's preset
 * columns, which jsondecode splits into parallel lists where position i across all five lists is
 * one preset, and prepareListData groups the preset ids by date. Tapping a preset opens a menu:
 * information fetches that preset's element lists and shows them in a popup whose download button
 * copies the preset into the session database and then removes it from the box. Delete asks for
 * confirmation, and both delete paths reload the activity on success.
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

/**
 * Fields here are shared by the callbacks of the server requests, the dialogs and the list
 * adapter, so their values depend on which reply arrived last.
 */
public class LightAlReceivedBox extends Activity {

    /**
     * The library helper, database and cursor are reopened and closed on every getname or
     * getelecol call.
     */
    private DbHelperLibrary helper_library;//object for sqlitehelper
    private SQLiteDatabase sql_library;//object for sqlite
    private Cursor cursor_library;//object for Cursor
    private AlertDialog alert;//object for Alert
    private Dialog dialog;//object for app loading popup
    private ExpandableListView expListView;//object for received preset list
    private ExpandableListAdapter listAdapter;//object for received preset list
    private List<String> listDataHeader;//object for received preset list
    private HashMap<String, List<String>> listDataChild;//object for received preset list
    /**
     * Preset id of the last tapped child row.
     */
    private String listselectedout;//listselect
    private int lang;//current selected language
    /**
     * Replaced by a fresh map for each popup row, so the rows never share one map.
     */
    private HashMap<String, String> elementmap = new HashMap<>();//map
    /**
     * The four element lists are filled by presetlist and read together by index: position i in
     * each is one element of the chosen preset. elementidlist is null while a request is out or
     * after it failed.
     */
    private ArrayList<String> elementidlist;//arraylist
    private ArrayList<String> elementminlist;//arraylist
    private ArrayList<String> elementseclist;//arraylist
    private ArrayList<String> elementlaserlist;//arraylist
    /**
     * Screen size in pixels, used to size the info popup.
     */
    private int swidth, sheight;//screen size
    /**
     * Stored with every list that listsavetodb writes.
     */
    private int session_id;//session id
    /**
     * Null when no activation code has been saved.
     */
    private String acccode; //Activation code
    /**
     * 0 selects the first logo and the LightAlMain screen; any other value selects the other logo
     * and LightAlMainFreq.
     */
    private int lightalve;//selected version
    /**
     * Menu order matters: propertiesm treats index 0 as information and index 1 as delete.
     */
    private CharSequence[] optm;//menu
    /**
     * Box id from getboxid; shown in the header and posted by getdefaultplaylist.
     */
    private String boxid;//server text
    /**
     * The five server fields hold JSON array text until jsondecode turns them into the lists
     * below.
     */
    private String presetid;//server text
    private String ownerd;//server text
    private String presetname;//server text
    private String presetdate;//server text
    private String presetdes;//server text
    /**
     * Parallel preset lists filled by jsondecode; each index is one preset and the id list is used
     * to find that index.
     */
    private ArrayList<String> presetidde;//show data
    private ArrayList<String> ownerdde;//show data
    private ArrayList<String> presetnamede;//show data
    /**
     * Starts empty, so prepareListData builds an empty list instead of failing when the box reply
     * failed and jsondecode never ran.
     */
    private ArrayList<String> presetdatede = new ArrayList<>();//show data
    private ArrayList<String> presetdesde;//show data
    private String funct;
    /**
     * Id that the menu, the delete confirmation, the download button and deleteafter all act on.
     */
    private String currenctid;//current list id
    /**
     * Info popup; also dismissed by the download and close buttons.
     */
    private PopupWindow pwindo;//pop up windows
    private Button btnClosePopup;//cancel button
    private Button downloadbtnpop;//downlodable button
    /**
     * Session database handles, opened in listsavetodb and closed at its end.
     */
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private Cursor session_cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // allow network requests on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Every server call in this class (boxidlist, getdefaultplaylist, presetlist, delete,
        // deleteafter) runs its sendPost on its own thread, and its reply is handled on the UI
        // thread. This policy is kept as before.
        StrictMode.setThreadPolicy(policy);

        //get activation code
        SharedPreferences sdcode = getApplicationContext().getSharedPreferences("serialnum", 0);
        // A missing code gives null, which boxidlist then posts.
        acccode = sdcode.getString("activatecode", null);

        //popup menu

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Language index defaults to 0 (English); the version defaults to 0.
        lang = sharedPreferences.getInt("language", 0);//get default language
        lightalve = sharedPreferences.getInt("lightalver", 0);//get selected version

        // Indexes 0 to 6 each pick a locale; any other value leaves the locale unset.
        Configuration config = new Configuration();
        if (lang == 0) {
            config.locale = Locale.ENGLISH; // English
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW"); // Chinese
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE; // Japanese
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU"); // RUS
        } else if (lang == 4) {
            config.locale = new Locale("hu", "HU"); // HUN
        } else if (lang == 5) {
            config.locale = new Locale("vi", "VN"); // VN
        } else if (lang == 6) {
            config.locale = Locale.CHINESE; // China
        }

        // Runs before any string is read, so the menu, the dialog title and the header all come
        // out in the chosen language.
        getResources().updateConfiguration(config, null);
        optm = new CharSequence[]{
                getResources().getString(R.string.information),
                getResources().getString(R.string.delete)};

        // Loading dialog that can't be dismissed by the user; it stays until the box list is built
        // or the no-network branch hides it.
        dialog = new Dialog(this);//loading popup
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        setContentView(R.layout.activity_receivedbox);//layout

        TextView header = (TextView) findViewById(R.id.heading);
        header.setText(getResources().getString(R.string.lightalonlinepreset));

        ImageView imlogo = (ImageView) findViewById(R.id.elemenetlogo);//logo
        if (lightalve == 0) {
            imlogo.setImageResource(R.drawable.icomlight);
        } else {
            imlogo.setImageResource(R.drawable.lightalfreq);
        }

        // Width and height are kept for the popup, which is drawn 50 pixels smaller in each
        // direction.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        SharedPreferences sessionpref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Defaults to 0 when no session has been stored.
        session_id = sessionpref.getInt("session_id", 0);// Session ID

        expListView = (ExpandableListView) findViewById(R.id.listview);// Listview

        // Shown before the network check so it covers the whole chain of box requests.
        dialog.show();//show loading popup
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); //check internet connection
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network: the screen closes at once and the user lands back on the online
        // presets screen.
        if (null == activeNetwork){
            dialog.dismiss();//hide loading popup
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver),Toast.LENGTH_SHORT).show();
            finish();
            Intent intentcomhome = new Intent(LightAlReceivedBox.this, LightAlOnlinePreset.class); //back to online presets
            startActivity(intentcomhome);

        } else {

            // Order matters here. boxidlist sets boxid, getdefaultplaylist posts that boxid, and
            // prepareListData reads the lists that getdefaultplaylist fills through jsondecode.
            // Each step runs once the reply before it is back.
            boxidlist(new Runnable() {
                // Runs on the UI thread after the box id reply; boxid stays null if that request
                // failed.
                public void run() {
            TextView inboxnum = (TextView) findViewById(R.id.inboxnum);
            inboxnum.setText(boxid);

            //ListView
            getdefaultplaylist(new Runnable() {
                // Runs once the preset columns are back, whether or not that request succeeded.
                public void run() {

            prepareListData();

            // prepareListData already dismisses the dialog; dismissing a hidden dialog has no
            // further effect.
            dialog.dismiss();//hide loading popup
                }
            });
                }
            });
        }

        //for go back to mainactivity eveluation
        ImageButton bclose = (ImageButton) findViewById(R.id.imageButton1);
        // Close button: leaves this box for the main activity with a slide animation.
        bclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View j) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intentcomhome = new Intent(LightAlReceivedBox.this, MainActivity.class); //back to mainactivity
                startActivity(intentcomhome);
            }
        });

        ImageButton gologo = (ImageButton) findViewById(R.id.imageButton3);//logo
        if (lightalve == 0) {
            gologo.setImageResource(R.drawable.icomlight);
        } else {
            gologo.setImageResource(R.drawable.lightalfreq);
        }

        TextView linkes = (TextView) findViewById(R.id.text3);
        linkes.setText(getResources().getString(R.string.lightal));

        // The logo returns to the main screen of the selected version.
        gologo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View j) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                if (lightalve == 0) {
                    Intent intentcomhome = new Intent(LightAlReceivedBox.this, LightAlMain.class);
                    startActivity(intentcomhome);
                } else {
                    Intent intentcomhome = new Intent(LightAlReceivedBox.this, LightAlMainFreq.class);
                    startActivity(intentcomhome);

                }
            }
        });

        ImageButton buttonlibrary = (ImageButton) findViewById(R.id.imageButton6);
        // Opens the user's shared presets and closes this screen.
        buttonlibrary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LightAlReceivedBox.this, LightAlOnlineMyShared.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                finish();
            }
        });//go to my shared presets

        ImageButton buttonOnlin = (ImageButton) findViewById(R.id.imageButton7);
        // Opens the online presets and closes this screen.
        buttonOnlin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent1 = new Intent(LightAlReceivedBox.this, LightAlOnlinePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent1);
                finish();
            }
        });//go to online presets
    }

    //listview

    /*
    * Preparing the list data
    */
    private void prepareListData() {
        // Rebuilt on each call, so the adapter only ever sees the current reply.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Header
        for (int i = 0; i < presetdatede.size(); i++) {
            String j = checkdate(presetdatede.get(i).toString());
            if (!listDataHeader.contains(j)) {
                listDataHeader.add(j);
            }
        }

        // For each header, the ids of all presets whose date normalizes to it, in list order;
        // TextUtils.equals also matches null to null. Three presets dated A, B, A give headers [A,
        // B] with children [id0, id2] and [id1].
        for (int i = 0; i < listDataHeader.size(); i++) {

            List<String> datad = new ArrayList<String>();
            for (int s = 0; s < presetdatede.size(); s++) {
                if (TextUtils.equals(checkdate(presetdatede.get(s).toString()), listDataHeader.get(i))) {
                    // Children hold preset ids, not names; the adapter finds the name and owner by
                    // looking the id up in presetidde.
                    datad.add(presetidde.get(s).toString());
                }
            }
            listDataChild.put(listDataHeader.get(i), datad); // Header, Child data
        }

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Maps group and child positions back through the header to the stored preset id.
                listselectedout = listDataChild.get(
                        listDataHeader.get(groupPosition)).get(childPosition);

                propertiesm(listselectedout);
                // Returning false leaves the default child click handling in place.
                return false;
            }
        });

        // setting list adapter
        expListView.setAdapter(listAdapter);
        // Hides the loading dialog once the list is set, even when it is empty.
        dialog.dismiss();

    }

    private String checkdate(String event_d) {
        // Parsing and formatting with the same pattern normalizes the text, for example a
        // one-digit day gains a leading zero. Parsing reads from the start of the string and
        // ignores any trailing text, and a string that can't be parsed returns null.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        Date d = null;
        String new_date = null;
        try {
            d = fmt.parse(event_d);
            SimpleDateFormat fmt2 = new SimpleDateFormat("dd-MM-yyyy");
            new_date = fmt2.format(d);// format the date

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return new_date;
    }

    //// properties m

    private void propertiesm(String i) {
        // Kept in a field because the menu, confirmation and popup callbacks run later and read it
        // from there.
        currenctid = i;
        // indexOf finds the first preset with this id, so duplicate ids all show the first
        // preset's name.
        String f = presetnamede.get(presetidde.indexOf(i)).toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(LightAlReceivedBox.this);
        builder.setTitle(f);
        builder.setItems(optm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int item) {

                // Item positions follow optm: 0 opens the information popup, 1 asks to delete.
                if (item == 0) {
                    initiatePopupWindow(currenctid);

                } else if (item == 1) {
                    alertdel();
                }

            }

        });
        builder.show();

    }

    ///// alert del

    private void alertdel() {

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(getResources().getString(R.string.app_name));
        alertbox.setMessage(getResources().getString(R.string.confirmtodelete));
        alertbox.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Deletes the id chosen in the menu; the dialog closes at once while the request
                // runs.
                delete(currenctid);
                arg0.dismiss();
            }
        });

        alertbox.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        alert = alertbox.create();
        alert.show();
    }

    //// Activity Status Pop Up

    private void initiatePopupWindow(String i) {

        // Name, description and owner are read by index before the request, since presetlist only
        // refreshes the element lists.
        String f = presetnamede.get(presetidde.indexOf(i)).toString();
        String ds = presetdesde.get(presetidde.indexOf(i)).toString();
        String owner = ownerdde.get(presetidde.indexOf(i)).toString();


        // Request that refills the four element lists before the rows below are built.
        // The popup is built once the element lists are back.
        presetlist(i, new Runnable() {
            public void run() {
        if (elementidlist == null) {
            return;
        }

        // Builds one row map per element, pairing the same index across the four element lists.
        ArrayList<HashMap<String, String>> elementprelist = new ArrayList<>();
        for (int a = 0; a < elementidlist.size();a++) {
            elementmap = new HashMap<>();
            elementmap.put("eleid",elementidlist.get(a).toString());
            elementmap.put("elemin",elementminlist.get(a).toString());
            elementmap.put("elesec",elementseclist.get(a).toString());
            elementmap.put("elelas",elementlaserlist.get(a).toString());
            elementprelist.add(elementmap);
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.screen_popuppreset, (ViewGroup) findViewById(R.id.popup_elementpreset));
            // create a PopupWindow slightly smaller than the screen
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            // display the popup in the center
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView name = (TextView) layout.findViewById(R.id.txtView);
            name.setText(f);

            TextView remark = (TextView) layout.findViewById(R.id.rem);
            remark.setText(owner);

            LinearLayout downloadoption = (LinearLayout) layout.findViewById(R.id.laydownload);
            // The download row of the shared layout is hidden in this box view.
            downloadoption.setVisibility(View.GONE);

            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(ds);

            ListView list1 = (ListView) layout.findViewById(R.id.listview5);
            // getView is overridden, so the from and to arrays only matter for SimpleAdapter's own
            // bookkeeping; each row is filled by hand below.
            SimpleAdapter adapter = new SimpleAdapter(LightAlReceivedBox.this, elementprelist, R.layout.row_listincludenumber, new String[] { "eleid", "elemin" }, new int[] { R.id.list, R.id.num }) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.row_listincludenumber, null);
                    }

                    // Each bind opens the library database twice, once for the name and once for
                    // the colour.
                    String getele = getname(elementprelist.get(position).get("eleid"));
                    TextView showele = (TextView) view.findViewById(R.id.list);
                    // Row text is the element name followed by the laser value and " Hz"; a
                    // missing name shows as "null".
                    showele.setText(getele + " " + elementprelist.get(position).get("elelas") + " Hz");

                    String getelecol = getelecol(elementprelist.get(position).get("eleid"));

                    TextView showeleno = (TextView) view.findViewById(R.id.num);
                    // Minutes and seconds shown as "min : sec".
                    showeleno.setText(elementprelist.get(position).get("elemin") + " : " + elementprelist.get(position).get("elesec"));
                    // Colour is applied only when the library row has one; otherwise the layout's
                    // default text colour stays.
                    if (getelecol != null) {
                        showeleno.setTextColor(Color.parseColor(getelecol));
                        showele.setTextColor(Color.parseColor(getelecol));
                    }
                    return view;
                }
            };

            list1.setAdapter(adapter);
            list1.setItemsCanFocus(false);
            // Measures every row to make the list exactly as tall as its content, so all elements
            // show inside the popup without the list scrolling by itself. With 10 px of padding,
            // three 40 px rows and a 1 px divider the height is 10 + 120 + 2 = 132.
            int totalHeight = list1.getPaddingTop() + list1.getPaddingBottom();

            for (int a = 0; a < adapter.getCount(); a++) {
                View listItem = adapter.getView(a, null, list1);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Measuring with 0, 0 means an unspecified size, so each row reports its natural
                // height.
                listItem.measure(0, 0); // pre-measure
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams par = list1.getLayoutParams();
            // Adds one divider for each gap between rows, that is count minus one.
            par.height = totalHeight + (list1.getDividerHeight() * (list1.getCount() - 1));
            list1.requestLayout();

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            // Both popup buttons get shared listeners that read currenctid and pwindo.
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
            }
        });
    }

    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {

        public void onClick(View v) {
            // Name and description come from the preset chosen in the menu, looked up by id.
            String f = presetnamede.get(presetidde.indexOf(currenctid)).toString();
            String des = presetdesde.get(presetidde.indexOf(currenctid)).toString();

            // Saves first, then closes the popup; listsavetodb ends by starting the server
            // removal.
            listsavetodb(f,des);
            pwindo.dismiss();

        }
    };//download button

    private void listsavetodb(String name, String des) {

        // Save time in dd-MM-yyyy HH:mm, in the device's time zone and default locale.
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());

        session_helper = new DbHelperSession(LightAlReceivedBox.this);
        session_db=session_helper.getWritableDatabase();

        ContentValues cValues = new ContentValues();
        // Header row of the saved list; its element rows are written below under the id read back
        // after the insert.
        cValues.put("type", 2);
        cValues.put("session_id", session_id);
        cValues.put("totalscan", 0);
        cValues.put("savelist_name", name);
        cValues.put("date", formattedDate);
        cValues.put("description", des);
        session_db.insert("session_list", null, cValues);

        // Stays 0 if the read-back query fails, and the element rows are then written with list id
        // 0.
        int listid=0;

        // the id of the last row is the list just inserted
        try {
            // Walks every row and keeps column 0 of the last one.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list",null);

            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        listid = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());

                }
                session_cursor.close();
            }
        }catch (SQLiteException e) {

        }

        // One session_element row per element of the last fetched preset, with location holding
        // the element's position so the order is kept.
        for (int i = 0; i < elementidlist.size(); i++) {
            ContentValues cValues2 = new ContentValues();
            cValues2.put("savelist_id", listid);
            cValues2.put("list_id", "0");
            cValues2.put("element_id", elementidlist.get(i));
            cValues2.put("time",0);
            cValues2.put("min", elementminlist.get(i));
            cValues2.put("sec", elementseclist.get(i));
            cValues2.put("color", elementlaserlist.get(i));
            cValues2.put("location", i);
            cValues2.put("group_id", "10");
            session_db.insert("session_element", null, cValues2);
        }
        // Closed before the toast and the server call, so the database is not held open during the
        // request.
        session_db.close();

        Toast.makeText(getApplicationContext(),
                name + getResources().getString(R.string.generated),Toast.LENGTH_SHORT).show();

        // Removes the saved preset from the box on the server and then reloads this screen.
        deleteafter();
    }

    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {

        public void onClick(View v) {
            pwindo.dismiss();

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the online presets screen and closes this one, then passes the key on to the
        // default handling.
        if (keyCode == event.KEYCODE_BACK) {
            finish();
            Intent intentcomhome = new Intent(LightAlReceivedBox.this, LightAlOnlinePreset.class); //back to online presets
            startActivity(intentcomhome);
        }
        return super.onKeyDown(keyCode, event);
    }

    //////////////////get element name
    private String getname(String id) {

        // Opens the element library for each lookup; the finally block closes both cursor and
        // database.
        helper_library = new DbHelperLibrary(LightAlReceivedBox.this);
        sql_library = helper_library.getWritableDatabase();
        String g = null;
        try {
            // LIKE with the id as the pattern, so any % or _ in the id also matches other element
            // ids.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        // Column 2 of the last matching row, or null when nothing matches.
                        g = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());

                }
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally{
            cursor_library.close();
            sql_library.close();}



        return g;

    }

    //////////////////get element color
    private String getelecol(String id) {

        helper_library = new DbHelperLibrary(LightAlReceivedBox.this);
        sql_library = helper_library.getWritableDatabase();
        String g = null;
        try {
            // Same lookup as getname, but returns column 8, which getView passes to
            // Color.parseColor.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        g = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();

        } finally{
            cursor_library.close();
            sql_library.close();
        }


        return g;

    }

    //server requests

    private void getdefaultplaylist(final Runnable then) {

        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        // "fail" is kept on any exception, including network errors, and also matches a server
        // reply of exactly "fail".
        String result = "fail";
        try {
            JSONObject jsonqt = new JSONObject();
            // Type 2 is sent with the box id.
            jsonqt.put("boxid", boxid);
            jsonqt.put("type", "2");
            result = RequestHandler
                    .sendPost("https://www.app-server.example/receivedbox/receivedboxpreset.php",
                            jsonqt);
        } catch (Exception e) {

        }


        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        // Runs on the UI thread, so the toast and the list fields are touched only there.
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

        } else {

            try {
                // Getting JSON object from the response
                JSONObject jObj = new JSONObject(reply);

                // getString returns the array's JSON text whether the server sent a nested array
                // or a string holding one. jsondecode parses that text again.
                presetid = jObj.getString("presetid");
                ownerd = jObj.getString("owner");
                presetname = jObj.getString("presetname");
                presetdate = jObj.getString("presetdate");
                presetdes = jObj.getString("presetdes");
                jsondecode();
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }
        // Always runs, after success or failure, so the loading chain in onCreate always reaches
        // prepareListData.
        then.run();
            }
        });
            }
        }).start();
    }

    private void presetlist(String id, final Runnable then) {

        // Cleared before the request so the callback can tell a failed reply from a filled list.
        elementidlist = null;
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {
            JSONObject jsonqt = new JSONObject();
            // The id comes from the calling parameter and is posted as presetid.
            jsonqt.put("presetid", id);
            result = RequestHandler
                    .sendPost("https://www.app-server.example/receivedbox/receivedboxpresetlist.php",
                            jsonqt);
        } catch (Exception e) {

        }

        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        // On a failed reply the lists stay null and then.run lets initiatePopupWindow return
        // without a popup.
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

        } else {
            // A missing key throws at that getString, leaving it and the later columns null.
            String elementid = null;
            String elementmin = null;
            String elementsec = null;
            String elementlaser = null;
            try {
                // Getting JSON object from the response
                JSONObject jObj = new JSONObject(reply);

                elementid = jObj.getString("elementid");
                elementmin = jObj.getString("elementmin");
                elementsec = jObj.getString("elementsec");
                elementlaser = jObj.getString("elementlaser");

            } catch (JSONException e) {
                e.printStackTrace();

            }

            // Each list is rebuilt on its own; a column whose text isn't a JSON array leaves just
            // that list empty.
            elementidlist = new ArrayList<>();
            try {
                JSONArray jArray = new JSONArray(elementid);////// Create the JSON array.
                for (int i = 0; i < jArray.length(); i++) {
                    String data = jArray.getString(i);
                    elementidlist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementminlist = new ArrayList<>();
            try {
                JSONArray jArray = new JSONArray(elementmin);////// Create the JSON array.
                for (int i = 0; i < jArray.length(); i++) {
                    String data = jArray.getString(i);
                    elementminlist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementseclist = new ArrayList<>();
            try {
                JSONArray jArray = new JSONArray(elementsec);////// Create the JSON array.
                for (int i = 0; i < jArray.length(); i++) {
                    String data = jArray.getString(i);
                    elementseclist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            elementlaserlist = new ArrayList<>();
            try {
                JSONArray jArray = new JSONArray(elementlaser);////// Create the JSON array.
                for (int i = 0; i < jArray.length(); i++) {
                    String data = jArray.getString(i);
                    elementlaserlist.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Runs after both outcomes so the caller can check elementidlist itself.
        then.run();
            }
        });
            }
        }).start();
    }

    private void delete(final String id) {
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {
            JSONObject jsonqt = new JSONObject();
            // Posts the preset id captured when the delete was confirmed.
            jsonqt.put("presetid", id);
            result = RequestHandler
                    .sendPost("https://www.app-server.example/receivedbox/receiveddelete.php",
                            jsonqt);
        } catch (Exception e) {

        }


        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

        } else {
            String delvalue = null;

            try {

                JSONObject jObj = new JSONObject(reply);
                // A reply without confirmvalue leaves delvalue null, which counts as not deleted.
                delvalue = jObj.getString("confirmvalue");
            } catch (JSONException e) {
                e.printStackTrace();

            }

            // Only the exact string "1" counts as deleted; the constant comes first, so a null
            // value is simply false.
            if ("1".equals(delvalue)) {

                // Looked up before the reload, while the lists still hold the deleted preset.
                String namedel = presetnamede.get(presetidde.indexOf(id)).toString();

                Toast.makeText(getApplicationContext(),
                        namedel
                                + " "
                                + getResources().getString(R.string.isdelete),
                        Toast.LENGTH_SHORT).show();

                // Not once the user has left the box while the request was out.
                if (!isFinishing()) {
                // Restarts this activity with its own intent, so onCreate fetches the box again
                // without the removed preset.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                }
            } else {

                // Any other confirmation value shows the same message as a failed connection.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            }
        }
            }
        });
            }
        }).start();
    }

    private void deleteafter() {
        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {
            JSONObject jsonqt = new JSONObject();
            // Reads currenctid when the thread runs, which is still the preset just saved unless
            // the user picks another one in between.
            jsonqt.put("presetid", currenctid);
            result = RequestHandler
                    .sendPost("https://www.app-server.example/receivedbox/receiveddelete.php",
                            jsonqt);
        } catch (Exception e) {

        }


        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

        } else {

            try {

                JSONObject jObj = new JSONObject(reply);
                // The confirmation is read but not compared; the box reloads after any reply other
                // than "fail".
                jObj.getString("confirmvalue");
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

    private void boxidlist(final Runnable then) {

        // The request runs on its own thread, and a slow server doesn't hold up the screen.
        new Thread(new Runnable() {
            public void run() {
        String result = "fail";
        try {
            JSONObject jsonqt = new JSONObject();
            // With no stored activation code the value is null, and JSONObject.put with a null
            // value leaves the key out.
            jsonqt.put("activationcode", acccode);
            result = RequestHandler
                    .sendPost("https://www.app-server.example/receivedbox/getboxid.php",
                            jsonqt);
        } catch (Exception e) {

        }


        final String reply = result;
        runOnUiThread(new Runnable() {
            public void run() {
        if (reply.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

        } else {

            try {
                // Getting JSON object from the response
                JSONObject jObj = new JSONObject(reply);

                // The box id comes from the boxids key; on a parse error boxid keeps its earlier
                // value.
                boxid = jObj.getString("boxids");
            } catch (JSONException e) {
                e.printStackTrace();

            }


        }
        // Always runs, so onCreate goes on to fetch the presets even when no box id came back.
        then.run();
            }
        });
            }
        }).start();
    }

    /**
     * Groups are the date headers and children are preset ids; each row's text is looked up in the
     * activity's parallel preset lists.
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
            // Returns the preset id stored for that child, not its name.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, which is why hasStableIds reports false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reuses convertView when the list passes one back and inflates the row only on
                // first use.
                convertView = infalInflater.inflate(R.layout.activity_onlinepresetitem, null);
            }

            // First index of this id in the parallel lists, used for the name and owner.
            int x = presetidde.indexOf(childText);

            TextView textname = (TextView) convertView
                    .findViewById(R.id.list);
           String a =  presetnamede.get(x).toString();
            textname.setText(a);

            TextView textnum = (TextView) convertView.findViewById(R.id.num);
            // The number field of the shared row layout is cleared in this view.
            textnum.setText("");

            TextView textat = (TextView) convertView
                    .findViewById(R.id.owner);
            // Owner line is the localized owner prefix followed by the owner text.
            textat.setText(getResources().getString(R.string.ownertop) + ownerdde.get(x).toString());

            TextView textstr = (TextView) convertView
                    .findViewById(R.id.download);

            // The download label of the shared row is hidden here.
            textstr.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each header has a child list, since prepareListData puts one for every header.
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
            // Header text is bold, using the default typeface family.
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

    private void jsondecode() {

        // Each of the five lists is rebuilt from its JSON text; position i in every list refers to
        // the same preset. A field whose text fails to parse leaves its list empty while the
        // others still fill.
        presetidde = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(presetid);////// Create the JSON array.
            for (int i = 0; i < jArray.length(); i++) {
                String data = jArray.getString(i);
                presetidde.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ownerdde = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(ownerd);
            for (int i = 0; i < jArray.length(); i++) {
                String data = jArray.getString(i);
                ownerdde.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetnamede = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(presetname);////// Create the JSON array.
            for (int i = 0; i < jArray.length(); i++) {
                String data = jArray.getString(i);
                presetnamede.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reassigned here, replacing the empty list set at construction.
        presetdatede = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(presetdate);////// Create the JSON array.
            for (int i = 0; i < jArray.length(); i++) {
                String data = jArray.getString(i);
                presetdatede.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        presetdesde = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(presetdes);////// Create the JSON array.
            for (int i = 0; i < jArray.length(); i++) {
                String data = jArray.getString(i);
                presetdesde.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
