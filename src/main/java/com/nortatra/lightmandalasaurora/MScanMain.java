/*
 * Shows a list of library groups for the scan feature. The list is either filtered from the
 * library database by two category checkboxes or, when launched with a nonzero "pre" extra, built
 * from group ids and index values passed in the intent. onCreate applies the saved language,
 * builds the set of locked group ids from activation flags and a stored JSON list, and clears two
 * temporary session tables. It then calls createlist, which fills glist and attaches an adapter
 * that colours rows and routes clicks, with gnameandnum looking up one group per passed-in id. The
 * bottom buttons and the back key replace this activity with others, and two dialogs either
 * restart it or start a scan of the ids currently listed.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MScanMain extends Activity{

    /**
     * Category filters: clibrary toggles code 0 groups and ctools toggles code 1 groups. Both are
     * hidden when the screen shows passed-in results.
     */
    private CheckBox clibrary,ctools;

    /**
     * Shared by gnameandnum and createlist. Each opens its own helper and database and closes the
     * cursor and database in its finally block, so these hold no open handle between calls.
     */
    private Cursor cursor_library;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;

    private ListView list_viewcate=null;
    /**
     * Rows backing the list adapter. Each map has group_name, group_id and group_num, plus
     * group_index in passed-in mode. The list is cleared at the start of every createlist.
     */
    private ArrayList<HashMap<String, String>> glist = new ArrayList<HashMap<String, String>>();
    /**
     * A fresh map is assigned before each row is filled, so maps already added to glist are not
     * overwritten.
     */
    private HashMap<String, String> gmap = new HashMap<String, String>();

    /**
     * Language index from the "setting" preferences; values 0 to 6 each select a locale in
     * onCreate.
     */
    private int lang;

    /**
     * JSON array text of extra locked group ids, read from the "serialnum" preferences.
     */
    private String lockg;
    /**
     * Group ids that are drawn black and refused on click. Duplicates are harmless because the
     * list is only queried with contains.
     */
    private ArrayList<String> locklist = new ArrayList<String>();

    /**
     * Activation flags from "serialnum"; a missing value defaults to 0, which locks the matching
     * group.
     */
    private int mlightac,wstarac,nstarac,mscanac,lpanelac,mwandac;

    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;

    /**
     * alert starts the scan and alert2 restarts this screen. Both are built in onCreate and shown
     * only from the scan button.
     */
    private AlertDialog alert,alert2;

    /**
     * Scan device name; the default "No device" leaves the scan button without a listener.
     */
    private String mscan;

    /**
     * Percentage used to lower the highlight threshold; defaults to 30.
     */
    private int sig;

    /**
     * listpre and indexpre come from the intent and are read pairwise by position. listtoprea
     * holds the ids listed in filter mode and is passed on when a scan starts.
     */
    private String[] listpre,indexpre,listtoprea;
    /**
     * Intent extra "pre". 0 means filter mode from the database; any other value means passed-in
     * mode. Only the value 1 also enables the index display and the grey/gold colouring.
     */
    private int prescen = 0;

    /**
     * Threshold computed in createlist; rows whose index is at least this value are highlighted.
     */
    private int checkgrey =0;

    /**
     * Ids collected during the database pass and converted to listtoprea at its end.
     */
    private ArrayList<String> listtopre = new ArrayList<String>();

    /**
     * Selected category codes. createlist includes a group only when its category's code is
     * present; both codes start selected.
     */
    private ArrayList<Integer> typechecked = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts every thread policy restriction for this thread, so the database and preference
        // work done here on the main thread is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //Language
        SharedPreferences sharedPrefslg = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sharedPrefslg.getInt("language", 0);
        mscan = sharedPrefslg.getString("mscan","No device");
        sig =  sharedPrefslg.getInt("sig",30);

        Intent i = getIntent();
        // A missing "pre" extra yields 0, which selects filter mode.
        prescen = i.getIntExtra("pre",0);
        // When pre is nonzero both arrays must be present, because createlist reads their lengths
        // directly.
        listpre = i.getStringArrayExtra("list");
        indexpre =  i.getStringArrayExtra("index");

        // The language index chooses the locale. A value outside 0 to 6 leaves the locale unset on
        // this Configuration.
        Configuration configuration = new Configuration();
        if (lang == 0) {

            configuration.locale = Locale.ENGLISH;

        } else if (lang == 1) {

            configuration.locale = new Locale("zh","TW");

        } else if (lang == 2) {

            configuration.locale = Locale.JAPANESE;

        } else if (lang == 3) {

            configuration.locale = new Locale("ru", "RU");

        } else if (lang == 4){

            configuration.locale = new Locale("hu","HU");

        } else if (lang == 5){

            configuration.locale = new Locale("vi","VN");

        } else if (lang == 6){

            configuration.locale = Locale.CHINESE;
        }

        // Applied before setContentView so the layout and every getString call below resolve in
        // the chosen language.
        getResources().updateConfiguration(configuration, null);

        SharedPreferences saving = getApplicationContext().getSharedPreferences("serialnum", 0);
        lockg = saving.getString("lockg","");
        mlightac = saving.getInt("mlightac",0);
        wstarac = saving.getInt("wstarac",0);
        nstarac = saving.getInt("nstarac",0);
        mscanac = saving.getInt("mscanac",0);
        lpanelac = saving.getInt("lpanelac",0);
        mwandac = saving.getInt("mwandac",0);

        //Check locklist
        if(mlightac!=1){
            // Each flag not equal to 1 locks its group id, except mwandac, where only exactly 0
            // locks group 13. Example: mlightac=0 and wstarac=1 add "10" but not "6".
            locklist.add("10");
        }
        if(wstarac!=1){
            locklist.add("6");
        }
        if(nstarac!=1){
            locklist.add("5");
        }
        if(lpanelac!=1){
            locklist.add("11");
        }
        if(mwandac==0){
            locklist.add("13");
        }

        // Appends each entry of the stored JSON array as a string id. With the default empty text
        // the parse throws, the exception is only printed, and locklist keeps just the
        // flag-derived ids.
        try {

            JSONArray gedit = new JSONArray(lockg);

            for (int i1 = 0; i1 < gedit.length(); i1++) {

                String editn4 = gedit.getString(i1);
                locklist.add(editn4);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_mscanlibrary);
        clibrary = findViewById(R.id.clibrary);
        ctools = findViewById(R.id.ctools);


        // Passed-in mode plays a beep from the app's raw resources and hides both filters, since
        // createlist ignores typechecked in this mode.
        if(prescen!=0){
            //sound 1
            Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.beep);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
            r.play();
            clibrary.setVisibility(View.GONE);
            ctools.setVisibility(View.GONE);
        }


        // Both categories start checked, matching the two codes added to typechecked just below.
        clibrary.setChecked(true);
        ctools.setChecked(true);

        typechecked.add(0);
        typechecked.add(1);

        // Each toggle adds or removes its code, then rebuilds the list with a new adapter. Because
        // the box alternates between checked and unchecked, each code is added and removed in turn
        // and does not pile up.
        clibrary.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                boolean checked = ((CheckBox) v).isChecked();

                if (checked) {
                    clibrary.setChecked(true);
                    typechecked.add(0);
                    createlist();
                    list_viewcate.invalidateViews();
                } else {
                    // Passing an Integer object removes by value. remove(0) with a plain int would
                    // drop the element at index 0, whatever code sits there.
                    typechecked.remove(new Integer(0));
                    createlist();
                    list_viewcate.invalidateViews();

                }
            }
        });

        ctools.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                boolean checked = ((CheckBox) v).isChecked();

                if (checked) {
                    ctools.setChecked(true);
                    typechecked.add(1);
                    createlist();
                    list_viewcate.invalidateViews();
                } else {

                    // Same value-based removal, for category code 1.
                    typechecked.remove(new Integer(1));
                    createlist();
                    list_viewcate.invalidateViews();
                }

            }
        });

        //clear session
        session_helper = new DbHelperSession(MScanMain.this);
        // Empties both temporary session tables every time this screen is created, before any list
        // is built.
        session_db = session_helper.getWritableDatabase();
        session_db.execSQL("DELETE FROM session_list_temp");
        session_db.execSQL("DELETE FROM session_element_temp");
        session_db.close();

        // Must run before the scan dialog can be used, because in filter mode it fills listtoprea,
        // which that dialog passes on.
        createlist();

        //will reset your session
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Reset dialog: relaunches this activity with no extras, so pre becomes 0 and the full
        // filtered list returns.
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.prereset));
        builder.setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(MScanMain.this, MScanMain.class);
                startActivity(intent);


                dialog.dismiss();
            }

        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert2 = builder.create();

        //will start the scan of the listed groups
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        // Scan dialog: hands the currently listed ids on. listtoprea is read when the button is
        // pressed, so it reflects the latest checkbox filter rather than the one at creation.
        builder2.setTitle(getResources().getString(R.string.app_name));
        builder2.setMessage(getResources().getString(R.string.turnonmscan));
        builder2.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(MScanMain.this, MScanPrescangroup.class);
                intent.putExtra("actreturn","gmscan");
                intent.putExtra("listtoprea",listtoprea);
                startActivity(intent);


                dialog.dismiss();
            }

        });
        builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert = builder2.create();


        // Bottom navigation. Each button finishes this activity before starting its target, so
        // going back does not return here.
        ImageButton ibhome = findViewById(R.id.imageButton1);
        ibhome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
                Intent intent = new Intent(MScanMain.this, MainLanding.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton ibsearch = findViewById(R.id.imageButton2);
        ibsearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
                Intent intent = new Intent(MScanMain.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);

            }
        });

        ImageButton ibfavorite = findViewById(R.id.imageButton3);
        ibfavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(MScanMain.this, MainHistory.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);

            }
        });


        ImageButton ibscan = findViewById(R.id.imageButton4);

        TextView t4 = findViewById(R.id.text4);

        // In filter mode the scan button works only when mscanac is nonzero and a device name
        // other than "No device" is stored. Otherwise it shows a different icon and gets no click
        // listener.
        if(prescen==0)
        {

            if(mscanac==0||mscan.equals("No device"))
            {
                ibscan.setImageResource(R.drawable.gicomscan);
            }
            else{
                ibscan.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        alert.show();

                    }
                });
            }
        }
        else
        {
            // In passed-in mode the same button becomes a reset that shows alert2.
            ibscan.setImageResource(R.drawable.icoreset);

            t4.setText(getResources().getString(R.string.reset));

            ibscan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                  alert2.show();

                }
            });
        }

       ImageButton ibmore = findViewById(R.id.imageButton5);
       ibmore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
                Intent intent = new Intent(MScanMain.this, MainSetting.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);

            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------------------//
    private void gnameandnum(String id, String index) {
        // Appends one row to glist for each group whose group_id matches id, taking the name and
        // count from columns 1 and 2 and pairing them with the given index. It opens and closes
        // the library database on every call, so createlist does this once per passed-in id.
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM 'group' WHERE group_id LIKE ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();

            if (cursor_library != null && cursor_library.moveToFirst()) {

                do {

                    gmap = new HashMap<>();

                    String cat = cursor_library.getString(1);
                    String num = cursor_library.getString(2);

                    gmap.put("group_name", cat);
                    // Stores the requested id rather than the row's own column, so group_id in
                    // glist is exactly the passed value.
                    gmap.put("group_id", id);
                    gmap.put("group_num", num);
                    gmap.put("group_index", index);

                    glist.add(gmap);

                } while (cursor_library.moveToNext());
            }

        } catch (SQLiteException se) {

            // On a database error a toast is shown, and glist keeps whatever rows were added
            // before the failure.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {

            if (cursor_library != null) {
                cursor_library.close();
            }
            sql_library.close();

        }
    }
    //------------------------------------------------------------------------------------------------------------------------------//
    private void createlist() {
        //Create group list
        glist.clear();
        // Both lists are cleared so each call rebuilds from scratch; the adapter reads glist
        // directly.
        listtopre.clear();

        // Passed-in mode performs one lookup per position of listpre, using indexpre[i] as that
        // group's index. indexpre must be at least as long as listpre.
        if(prescen!=0){

            for(int i=0;i<listpre.length;i++){

                gnameandnum(listpre[i], indexpre[i]);
            }
            // The threshold is the first index reduced by sig percent, in integer arithmetic.
            // Example: indexpre[0]="200" and sig=30 give 200 - 6000/100 = 140; "75" gives 75 -
            // 2250/100 = 75 - 22 = 53.
            if(indexpre.length!=0){
                checkgrey =  Integer.parseInt(indexpre[0]);
                checkgrey = checkgrey -  (sig*checkgrey/100);
            }

        }else{
            // Filter mode reads all groups in table order and keeps only those whose id belongs to
            // a selected category.
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();

            try {
                cursor_library = sql_library.rawQuery("SELECT * FROM 'group'", null);
                cursor_library.moveToFirst();

                // looping through all rows and adding to list
                if (cursor_library != null && cursor_library.moveToFirst()) {

                    do {

                        // Category 0 covers ids 1, 2, 3, 4, 7, 8 and 9. Column 0 is the id, column
                        // 1 the name and column 2 the count.
                        if(typechecked.contains(0)) {

                            gmap = new HashMap<>();

                            String id = cursor_library.getString(0);
                            String cat = cursor_library.getString(1);
                            String num = cursor_library.getString(2);

                            if (id.equals("1")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);
                            }

                            if (id.equals("2")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("3")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);
                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("4")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);
                                glist.add(gmap);
                                listtopre.add(id);
                            }

                            if (id.equals("7")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);
                                glist.add(gmap);
                                listtopre.add(id);
                            }

                            if (id.equals("8")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);
                                glist.add(gmap);
                                listtopre.add(id);
                            }

                            if (id.equals("9")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);
                                glist.add(gmap);
                                listtopre.add(id);
                            }

                        }
                        // Category 1 covers ids 5, 6, 10, 11, 12, 13 and 14. The two sets do not
                        // overlap, so a row is added at most once, and ids in neither set never
                        // appear.
                        if(typechecked.contains(1)) {
                            gmap = new HashMap<>();

                            String id = cursor_library.getString(0);
                            String cat = cursor_library.getString(1);
                            String num = cursor_library.getString(2);


                            if (id.equals("5")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);
                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("6")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("10")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("11")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("12")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);

                            }

                            if (id.equals("13")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);
                            }

                            if (id.equals("14")) {

                                gmap.put("group_name", cat);
                                gmap.put("group_id", id);
                                gmap.put("group_num", num);

                                glist.add(gmap);
                                listtopre.add(id);
                            }

                        }
                    } while (cursor_library.moveToNext());
                }


            } catch (SQLiteException se) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

            } finally {
                if (cursor_library != null) {
                    cursor_library.close();
                }
                sql_library.close();
            }
            // Snapshot of the listed ids for the scan dialog. Passed-in mode never reaches this
            // line, so listtoprea stays null there.
            listtoprea = listtopre.toArray(new String[0]);
        }

        // A new adapter and a new click listener are attached on every call.
        list_viewcate = findViewById(R.id.listview);
        SimpleAdapter adapter = new SimpleAdapter(this, glist, R.layout.row_listincludenumber, new String[]{"group_name", "group_id"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Binds each row directly from glist, ignoring the adapter's default binding, and
                // reuses convertView when the list recycles a row.
                if (convertView == null) {
                    final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);

                }

                TextView t = (TextView) convertView.findViewById(R.id.list);
                t.setText(glist.get(position).get("group_name"));

                TextView c = (TextView) convertView.findViewById(R.id.num);
                c.setText(glist.get(position).get("group_num"));


                // Only pre equal to 1 shows the index and the grey/gold split. Any other nonzero
                // pre falls to the else branch and shows the count in gold.
                if(prescen==1){
                    // Each row carries its own index value from indexpre, so it stays matched to
                    // its group.
                    c.setText(glist.get(position).get("group_index"));

                    t.setTextColor(Color.parseColor("#4d4d4d"));
                    c.setTextColor(Color.parseColor("#4d4d4d"));
                    int checkint = Integer.parseInt(glist.get(position).get("group_index"));
                    // Example: with checkgrey 140, an index of 150 turns gold and 120 stays grey.
                    if(checkgrey <=checkint) {
                        t.setTextColor(Color.parseColor("#c8af7b"));
                        c.setTextColor(Color.parseColor("#c8af7b"));
                    }
                }else{
                    t.setTextColor(Color.parseColor("#c8af7b"));
                    c.setTextColor(Color.parseColor("#c8af7b"));
                }
                String gid = glist.get(position).get("group_id");

                // Checked last, so a locked group is drawn black in every mode.
                if(locklist.contains(gid)){
                    t.setTextColor(Color.parseColor("#000000"));
                    c.setTextColor(Color.parseColor("#000000"));
                }

                return convertView;
            }
        };

        list_viewcate.setAdapter(adapter);

        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // A locked group only shows a toast. Any other group replaces this screen with the
                // level list for that group id.
                String catid = glist.get(position).get("group_id").toString();

                if(locklist.contains(catid)){

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.contactlm), Toast.LENGTH_SHORT).show();

                }
                else{
                    finish();

                    Intent j = new Intent(MScanMain.this, MScanListLevel.class);

                    j.putExtra("group_id", catid);
                    startActivity(j);
                }

            }


        });
    }

    //------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back replaces this activity with MainActivity; the super call still runs afterward with
        // the same key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            Intent intent = new Intent(MScanMain.this, MainActivity.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);

        }
        return super.onKeyDown(keyCode, event);
    }
}
