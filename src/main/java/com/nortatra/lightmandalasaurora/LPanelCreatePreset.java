/*
 * Lets the user build an ordered preset of light-panel elements, give each a color and a
 * minutes/seconds value, and save it as a session list. onCreate first loads the lists for group
 * "11" into the spinner and the chosen list's elements into the pick dialog. It then restores any
 * elements handed back in the intent and wires up the buttons. The four element lists are shared
 * by the row adapter, the dialogs and the save routine, and are indexed together. The checklist
 * and time-set screens receive this state through intent extras, and this activity finishes once
 * it hands over.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LPanelCreatePreset extends Activity{


    /**
     * Kept as a field so dialog callbacks and row buttons can call invalidateViews after changing
     * the element lists, which rebinds every row from the current list contents.
     */
    private ListView list_view1=null;


    private Cursor cursor_library,   session_cursor;
    private SQLiteDatabase sql_library, session_db;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private String formattedDate;
    private int session_id;
    private EditText desedit, nameshow_h;
    private String deseditre,nameshow,groupname,groupid;
    private String[] preelement;
    private String[] preelementlaser;
    private String[] preelementsmin,preelementssec;
    /**
     * Names and ids of the elements in the list currently chosen in the spinner, filled by
     * createpopup; index i of optlist, elementslib and elementslibid all refer to the same element
     * row.
     */
    private ArrayList<String> elementslib = new ArrayList<String>();
    private ArrayList<String> elementslibid= new ArrayList<String>();
    /**
     * Four parallel lists, one entry per preset step: element id, color code ("1" to "3"), minutes
     * and seconds. Every add and remove touches all four at the same index so they stay the same
     * length.
     */
    private ArrayList<String> elements = new ArrayList<String>();
    private ArrayList<String> elementlaser = new ArrayList<String>();
    private ArrayList<String> elementsmin = new ArrayList<String>();
    private ArrayList<String> elementssec = new ArrayList<String>();
    /**
     * Dialog items for choosefromlist and editlist, rebuilt by createpopup whenever the spinner
     * list changes; a picked index is looked up in elementslibid.
     */
    private CharSequence[] optlist;
    private CharSequence[] optnon;
    private CharSequence[] prporlist;
    /**
     * Spinner labels and the matching list ids, filled once by spinnercreatelist; curentposition
     * indexes myListid.
     */
    private final ArrayList<String> myListname = new ArrayList<String>();
    private final ArrayList<String> myListid = new ArrayList<String>();
    /**
     * curentposition tracks the spinner index so the checklist and time-set buttons can pass the
     * selected list id.
     */
    private int curentposition=0,lang,returnvalu=0;
    private String list_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread policy so the database reads and writes that run on the UI thread in
        // this activity are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences getSharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        // Index stored under "language" selects the locale below; values outside 0 to 6 leave the
        // configuration's locale unset.
        lang = getSharedPreferences.getInt("language", 0);

        Configuration config = new Configuration();
        if (lang == 0)
            config.locale = Locale.ENGLISH; // English
        else if (lang == 1)
            config.locale = new Locale("zh", "TW"); // Chinese
        else if (lang == 2)
            config.locale = Locale.JAPANESE; // Japanese
        else if (lang == 3)
            config.locale = new Locale("ru", "RU"); // Russian
        else if (lang == 4)
            config.locale = new Locale("hu", "HU"); // HU
        else if (lang == 5)
            config.locale = new Locale("vi", "VN"); // VN
        else if (lang == 6)
            config.locale = Locale.CHINESE; //zh c for simplified chinese

        getResources().updateConfiguration(config, null);

        // Built after the locale update so the strings come out in the chosen language. optnon's
        // three entries map to color codes "1" to "3" in chooselaser.
        optnon = new CharSequence[]{getResources().getString(R.string.fullfunction), getResources().getString(R.string.ledpanel), getResources().getString(R.string.laserpanel)};
        prporlist = new CharSequence[]{getResources().getString(R.string.edit), getResources().getString(R.string.functionselection)};


        Intent intent = getIntent();
        list_id = intent.getStringExtra("list_id");
        // A returnval of 1 means the caller supplied the four element arrays; for any other value
        // the preset starts empty.
        returnvalu = intent.getIntExtra("returnval", 0);

        preelement= intent.getStringArrayExtra("preelement");
        preelementlaser= intent.getStringArrayExtra("preelementlaser");
        preelementsmin= intent.getStringArrayExtra("preelementsmin");
        preelementssec= intent.getStringArrayExtra("preelementssec");
        groupname= intent.getStringExtra("group_name");
        deseditre= intent.getStringExtra("desedit");

        // Fixed group id; it selects which lists appear in the spinner and gives type 4 when the
        // preset is saved.
        groupid= "11";

            if (returnvalu==1) {
                int a = 0;
                // Copies the four arrays into the parallel lists together, so preelementlaser,
                // preelementsmin and preelementssec need at least as many entries as preelement.
                while (a<preelement.length) {
                    elements.add(preelement[a]);
                    elementlaser.add(preelementlaser[a]) ;
                    elementsmin.add(preelementsmin[a]) ;
                    elementssec.add(preelementssec[a]) ;
                    a++;
                }

            }



        setContentView(R.layout.activity_presetcre);
        TextView title= (TextView) findViewById(R.id.heading);
        title.setText(getResources().getString(R.string.lightpanel));
        ImageView logo= (ImageView) findViewById(R.id.elemenetlogo);
        logo.setImageResource(R.drawable.icoledpanel);
        Calendar calendar = Calendar.getInstance();
        // Day-month-year and 24-hour time, captured once when the screen opens; the saved list
        // gets this time rather than the moment of saving.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = formatter.format(calendar.getTime());
        nameshow_h = (EditText) findViewById(R.id.elementcre);
        nameshow_h.setText(groupname);
        nameshow=groupname;
        desedit = (EditText) findViewById(R.id.listdes);
        desedit.setText(deseditre);

        SharedPreferences getSharedPreferences2 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = getSharedPreferences2.getInt("session_id", 0);
        final Spinner sp=(Spinner) findViewById(R.id.listselector);

        // Must run before createpopup and the adapter, because both read myListid and myListname.
        spinnercreatelist(groupid);

        if (list_id != null) {
            createpopup(String.valueOf(list_id));
        }else{
            // With no list_id the first spinner list is used, so group "11" needs at least one
            // list row.
            createpopup(myListid.get(0).toString());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,myListname) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);



        if (list_id != null) {
            // Aligns the spinner and curentposition with the list_id received from the caller, so
            // the element dialog and the spinner show the same list.
            int a=myListid.indexOf(String.valueOf(list_id));
            sp.setSelection(a);
            curentposition=a;
        }else{
            sp.setSelection(0);
        }

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Switching lists reloads optlist and elementslibid; elements already added to the
                // preset keep their ids.
                createpopup(String.valueOf(myListid.get(position)).toString());
                curentposition=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        final MyListAdapter listadapter1 = new MyListAdapter();
        list_view1 =(ListView) findViewById(R.id.listview);
        list_view1.setAdapter(listadapter1);


        Button select=(Button) findViewById(R.id.select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosefromlist();
            }
        });


        Button checklist=(Button) findViewById(R.id.checklist);
        checklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the current name, description and all four element lists as extras,
                // together with the selected list and its element ids and names. This activity
                // then finishes, so that screen only sees the edits carried in these extras.
                Intent intent=new Intent(LPanelCreatePreset.this,PresetCreateChecklist.class);

                intent.putExtra("group_id", groupid);
                intent.putExtra("group_name", nameshow_h.getText().toString());
                intent.putExtra("desedit", desedit.getText().toString());

                intent.putExtra("celements", elements.toArray(new String[0]));
                intent.putExtra("celementlaser", elementlaser.toArray(new String[0]));
                intent.putExtra("celementsmin", elementsmin.toArray(new String[0]));
                intent.putExtra("celementssec", elementssec.toArray(new String[0]));
                intent.putExtra("listid",String.valueOf(myListid.get(curentposition)).toString());

                intent.putExtra("elementid",elementslibid.toArray(new String[0]));
                intent.putExtra("elementname", elementslib.toArray(new String[0]));
                // Extra "back" set to 4 goes with every hand-off from this screen, both here and
                // in the time-set button.
                intent.putExtra("back", 4);
                startActivity(intent);
                LPanelCreatePreset.this.finish();
            }
        });


        ImageButton cancel = (ImageButton) findViewById(R.id.imageButton1);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The slide-down animation is applied before finish so it is used for the closing
                // transition.
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                finish();

            }
        });
        ImageButton generate = (ImageButton) findViewById(R.id.imageButton2);
        generate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                listsavetodb();

            }
        });
        ImageButton time = (ImageButton) findViewById(R.id.imageButton6);
        time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same hand-off as the checklist button, minus the element library arrays; this
                // screen is finished after starting the next.
                Intent intent=new Intent(LPanelCreatePreset.this,PresetCreateTimeSet.class);

                intent.putExtra("group_id", groupid);
                intent.putExtra("group_name", nameshow_h.getText().toString());
                intent.putExtra("desedit", desedit.getText().toString());

                intent.putExtra("celements", elements.toArray(new String[0]));
                intent.putExtra("celementlaser", elementlaser.toArray(new String[0]));
                intent.putExtra("celementsmin", elementsmin.toArray(new String[0]));
                intent.putExtra("celementssec", elementssec.toArray(new String[0]));
                intent.putExtra("listid",String.valueOf(myListid.get(curentposition)).toString());
                intent.putExtra("back", 4);

                startActivity(intent);
                LPanelCreatePreset.this.finish();
            }
        });











    }

    /**
     * Adapter over the parallel element lists: one row per entry in elements, showing the
     * element's name, its "min : sec" value and a delete button.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list gives zero rows, and getItem below returns null in the same
            // case.
            if (elements==null || elements.size() == 0)
                return 0;
            else
                return elements.size();
        }

        @Override
        public Object getItem(int i) {
            if (elements==null || elements.size() == 0)
                return null;
            else

                return elements.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int positionclick, View view, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each bind
            // starts from a fresh layout.
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.row_presetcre, null);
            TextView name_txt = (TextView) row.findViewById(R.id.listname);
            TextView elementstxt = (TextView) row.findViewById(R.id.num);
            Button button = (Button) row.findViewById(R.id.delbtn);

            // Looks up the display name in the library database, which opens and closes a database
            // for every row bound.
            name_txt.setText(getelementname(elements.get(positionclick).toString()));
            // For an entry added through choosefromlist the defaults "0" and "1" show as "0 : 1".
            elementstxt.setText(elementsmin.get(positionclick).toString()+" : "+elementssec.get(positionclick).toString());

            String colorhex=null;
            // Color codes "1", "2" and "3" each choose one of three text colors; chooselaser
            // writes these codes as which+1.
            if (elementlaser.get(positionclick).equals("1")) {
                colorhex = "#ff0000";
            }else if (elementlaser.get(positionclick).equals("2")) {
                colorhex = "#ffa800";
            }else if (elementlaser.get(positionclick).equals("3")) {
                colorhex = "#fff000";
            }
            name_txt.setTextColor(Color.parseColor(colorhex));

            name_txt.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // Tapping the name opens the properties dialog for this row's index.
                    popup(positionclick);
                }

            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removes the same index from all four lists so they stay aligned;
                    // invalidateViews then rebinds rows so the captured positions match the
                    // shortened lists.
                    elements.remove(positionclick);
                    elementlaser.remove(positionclick);
                    elementsmin.remove(positionclick);
                    elementssec.remove(positionclick);
                    list_view1.invalidateViews();

                }

            });
            return row;
        }

    }

    /**
     * Returns column 2 of the element whose element_id matches id, or null if none. If several
     * rows match, the last one wins. LIKE treats '%' and '_' in id as wildcards.
     */
    private String getelementname(String id){
        // Opens its own helper and database on each call and closes both in finally.
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String a=null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        // Column 2 of the element table is read as the name, the same column
                        // createpopup uses for titles.
                        a=cursor_library.getString(2);
                    } while (cursor_library.moveToNext());

                }
            }
        }catch (SQLiteException e) {
            //自定義錯誤訊息
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }

        return a;
    }

    /**
     * Saves the preset as one session_list row plus one session_element row per entry, then closes
     * the database and the activity.
     */
    private void listsavetodb() {

        String savelistname;

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        savelistname = nameshow_h.getText().toString();
        String descripion = desedit.getText().toString();

        ContentValues values = new ContentValues();
        // Maps group ids to list types: "6" to 1, "5" to 3, "10" to 2, "11" to 4, and anything
        // else to 0; with groupid "11" this saves type 4.
        if (groupid.equals("6")) {
            values.put("type",1);
        }else if(groupid.equals("5")){
            values.put("type",3);
        }else if(groupid.equals("10")){
            values.put("type",2);
        }else if(groupid.equals("11")){
            values.put("type",4);
        }else{
            values.put("type",0);
        }
        values.put("session_id",session_id);
        // A new list starts with totalscan 0, and date is the time captured in onCreate.
        values.put("totalscan",0);
        values.put("savelist_name", savelistname);
        values.put("date",formattedDate);
        values.put("description", descripion);
        session_db.insert("session_list", null, values);


        // id of the last row in session_list, i.e. the list just inserted
        int savelist_id=0;

        try {
            // Walks every row and keeps column 0 of the last one visited; the query has no ORDER
            // BY, so this relies on SQLite returning rows in insertion order.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        savelist_id = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());

                }
            }
        }
        catch (SQLiteException e) {
        }
        finally {
            if (session_cursor != null) {
                session_cursor.close();
            }
        }


        // Each element row links to the new list through savelist_id, and location i keeps the
        // preset's on-screen order.
        for (int i = 0; i < elements.size(); i++) {

            ContentValues values2 = new ContentValues();
            values2.put("savelist_id",savelist_id);
            // list_id stores the value received in the launching intent.
            values2.put("list_id",list_id);
            values2.put("element_id",elements.get(i));
            values2.put("time",0);
            values2.put("min",elementsmin.get(i));
            values2.put("sec",elementssec.get(i));
            // Stores the color code ("1" to "3") chosen in the list.
            values2.put("color",elementlaser.get(i));
            values2.put("location",i);
            values2.put("group_id", groupid);
            session_db.insert("session_element", null, values2);

        }

        session_db.close();
        // The toast uses the application context, so it still shows after the activity finishes.
        finish();
        Toast.makeText(getApplicationContext(), savelistname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();

    }

    /**
     * Properties menu for one row: item 0 swaps the element through editlist, any other item picks
     * its color through chooselaser.
     */
    private void popup(final int positionclick) {

        AlertDialog.Builder setupalert = new AlertDialog.Builder(this);
        setupalert.setTitle(getResources().getString(R.string.propertities));
        setupalert.setItems(prporlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which==0) {
                    editlist(positionclick);
                }else{
                    chooselaser(positionclick);
                }
            }
        });
        setupalert.show();

    }

    private void chooselaser(final int positionclick) {
        AlertDialog.Builder setupalert = new AlertDialog.Builder(this);
        setupalert.setTitle(getResources().getString(R.string.lightselection));
        setupalert.setItems(optnon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Converts the dialog index to a color code, so the first option gives "1" and the
                // third gives "3".
                elementlaser.set(positionclick,String.valueOf(which+1));
                list_view1.invalidateViews();

            }
        });
        setupalert.show();
    }

    /**
     * Appends an element from the currently loaded list with default color "1", 0 minutes and 1
     * second. optlist must already be filled by createpopup.
     */
    private void choosefromlist() {
        AlertDialog.Builder setupalert = new AlertDialog.Builder(this);
        setupalert.setTitle(nameshow);
        setupalert.setItems(optlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog index which addresses elementslibid because optlist was built from
                // elementslib in the same order.
                elements.add(elementslibid.get(which));
                elementlaser.add("1");
                elementsmin.add("0");
                elementssec.add("1");
                list_view1.invalidateViews();

            }
        });
        setupalert.show();
    }
    /**
     * Replaces only the element id at this position; its color, minutes and seconds stay as they
     * were.
     */
    private void editlist(final int posisitonclick) {
        AlertDialog.Builder setupalert = new AlertDialog.Builder(this);
        setupalert.setTitle(nameshow);
        setupalert.setItems(optlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                elements.set(posisitonclick,elementslibid.get(which));
                list_view1.invalidateViews();
            }
        });
        setupalert.show();

    }


    /**
     * Reloads the pick-dialog data for one list: clears the old ids and names, then reads every
     * element whose list_id matches.
     */
    private void createpopup(String id){
        // Reset first so that, if the query fails, optlist is rebuilt from the just-cleared lists
        // and the dialog shows no items.
        optlist = new CharSequence[]{};
        elementslibid.clear();
        elementslib.clear();

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String title = cursor_library.getString(2);
                        // Column 0 holds the element id stored in the preset and column 2 holds
                        // the title shown in the dialog.
                        String elementid = cursor_library.getString(0);
                        elementslibid.add(elementid);
                        elementslib.add(title);
                    } while (cursor_library.moveToNext());

                }
            }
        }catch (SQLiteException e) {
            //自定義錯誤訊息
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        // Built after the cursor loop so optlist and elementslibid have the same length and order.
        optlist =  elementslib.toArray(new CharSequence[elementslib.size()]);

    }

    /**
     * Appends every list in the given group to myListname and myListid without clearing them
     * first, so it is meant to run once, from onCreate.
     */
    private void spinnercreatelist(String id){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String title = cursor_library.getString(2);
                        String listid = cursor_library.getString(0);
                        myListname.add(title);
                        myListid.add(listid);
                    } while (cursor_library.moveToNext());

                }
            }
        }catch (SQLiteException e) {
            //自定義錯誤訊息
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event still goes on to the default handling in
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }



}
