/*
 * Builds an ordered preset of library elements and saves it as a new list in the session database.
 * onCreate loads the group's lists from the library database into a spinner, and createpopup fills
 * the element choices for whichever list is selected. The select dialog appends entries, and the
 * row Delete button removes them. The four parallel lists elements, elementlaser, elementsmin and
 * elementssec hold the entries, index r across all four being one entry. The save button writes a
 * session_list row and then one session_element row per entry, while the checklist button hands
 * the same state to PresetCreateChecklist instead.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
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

public class MScanCreatePreset extends Activity{

    private ListView list_view1 = null;
    private EditText nameshow_h;

    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private int session_id;

    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * elementslib and elementslibid are parallel, holding the name and id of each element in the
     * selected list, so a dialog option index picks the same element from both.
     */
    private ArrayList<String> elementslib = new ArrayList<>(); //current list element
    private ArrayList<String> elementslibid = new ArrayList<>(); //current list element
    /**
     * elements, elementlaser, elementsmin and elementssec must stay the same length, since every
     * add and remove below touches all four at the same index.
     */
    private ArrayList<String> elements = new ArrayList<>(); //selected elements
    private ArrayList<String> elementlaser = new ArrayList<>();
    private ArrayList<String> elementsmin = new ArrayList<>();
    private ArrayList<String> elementssec = new ArrayList<>();
    /**
     * Rebuilt from elementslib by createpopup, so option i shown in a dialog maps to
     * elementslibid.get(i).
     */
    private CharSequence[] optlist;
    /**
     * myListname and myListid are parallel and back the spinner, so a spinner position indexes
     * both.
     */
    private final ArrayList<String> myListname = new ArrayList<>();
    private final ArrayList<String> myListid = new ArrayList<>();
    /**
     * Spinner position of the list whose elements are currently offered, read when handing state
     * to the checklist screen.
     */
    private int curentposition=0;

    private String groupid,groupname,formattedDate,nameshow;
    private String[] preelement,preelementlaser,preelementsmin,preelementssec;
    /**
     * When the intent sets this to 1, the four pre* arrays are copied into the working lists in
     * onCreate.
     */
    private int returnvalu = 0;
    private int lang;
    /**
     * Holds a single option, so any tap in the properties dialog leads to editlist.
     */
    private CharSequence[] prporlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifting StrictMode checks for this thread lets the database queries below run on the UI
        // thread without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences prefsSetting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        this.lang = prefsSetting.getInt("language", 0);
        //0 english,1 traditional chinese,2 japanese,3 russian,4 hungarian,5 vietnamese,6 chinese
        Configuration config = new Configuration();
        // Any language value outside 0 to 6 leaves config.locale unset, so the update keeps the
        // configuration without a chosen locale.
        if (this.lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (this.lang == 1) {
            config.locale = new Locale("zh", "TW");
        } else if (this.lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (this.lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (this.lang == 4) {
            config.locale = new Locale("hu", "HU");
        } else if (this.lang == 5) {
            config.locale = new Locale("vi", "VN");
        } else if (this.lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // Applied before setContentView, so strings from the layout and getResources below resolve
        // in the chosen language.
        getResources().updateConfiguration(config, null);
        Intent in = getIntent();
        returnvalu = in.getIntExtra("returnval",0);
        groupid = in.getStringExtra("group_id");
        groupname = in.getStringExtra("group_name");
        preelement = in.getStringArrayExtra("preelement");
        preelementlaser = in.getStringArrayExtra("preelementlaser");
        preelementsmin = in.getStringArrayExtra("preelementsmin");
        preelementssec = in.getStringArrayExtra("preelementssec");
        if(returnvalu == 1){
            // The loop runs to preelement.length, so the other three arrays must be at least that
            // long to fill all four lists in step.
            for (int r = 0; r < preelement.length; r++){
                elements.add(preelement[r]);
                elementlaser.add(preelementlaser[r]);
                elementsmin.add(preelementsmin[r]);
                elementssec.add(preelementssec[r]);
            }
        }
        prporlist = new CharSequence[]{getResources().getString(R.string.edit)};
        setContentView(R.layout.activity_mscancre);
        ((TextView)findViewById(R.id.heading)).setText(getResources().getString(R.string.mandalascan));
        ((ImageView)findViewById(R.id.elemenetlogo)).setImageResource(R.drawable.icomscan); //set image icon
        Calendar calander = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // The timestamp is taken once here at minute resolution, so the saved list records when
        // this screen opened, not when Save was pressed.
        formattedDate = simpleDateFormat.format(calander.getTime());
        nameshow_h = findViewById(R.id.elementcre);
        nameshow_h.setText(groupname);
        // nameshow keeps the incoming group name as the dialog title, while the editable field's
        // current text is what gets saved and forwarded.
        nameshow = groupname;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("session",Context.MODE_PRIVATE);
        // With no stored session, saved rows carry session_id 0.
        session_id = prefs.getInt("session_id", 0); //0 is the default value

        Spinner spinner = findViewById(R.id.listselector);
        // spinnercreatelist must fill myListid before createpopup reads its first entry, so the
        // element choices exist before any selection event.
        spinnercreatelist(groupid);
        createpopup(myListid.get(0).toString());
        // Both overrides only delegate to ArrayAdapter, so rows use the stock spinner layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,myListname){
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
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id){
                // Reloads the option arrays for the newly chosen list. Entries already added keep
                // their ids, because elements stores ids, not option positions.
                createpopup(myListid.get(position).toString());
                curentposition=position;
            }
            @Override

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        MyListAdapter listAdapter = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(listAdapter);
        Button select = findViewById(R.id.select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosefromlist();
            }
        });
        Button checlist = findViewById(R.id.checklist);
        checlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent checklist = new Intent(MScanCreatePreset.this, PresetCreateChecklist.class);
                checklist.putExtra("group_id", groupid);
                checklist.putExtra("group_name", nameshow_h.getText().toString());
                checklist.putExtra("celements", elements.toArray(new String[0]));
                checklist.putExtra("celementlaser", elementlaser.toArray(new String[0]));
                checklist.putExtra("celementsmin", elementsmin.toArray(new String[0]));
                checklist.putExtra("celementssec", elementssec.toArray(new String[0]));
                // curentposition indexes myListid, so the checklist receives the list last chosen
                // in the spinner.
                checklist.putExtra("listid",myListid.get(curentposition).toString());
                checklist.putExtra("elementid",elementslibid.toArray(new String[0]));
                checklist.putExtra("elementname",elementslib.toArray(new String[0]));
                MScanCreatePreset.this.startActivity(checklist);
                // Finishing here means the checklist screen replaces this one instead of stacking
                // on it.
                MScanCreatePreset.this.finish();
            }
        });
        ImageButton backbtn = findViewById(R.id.imageButton1);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MScanCreatePreset.this.overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                MScanCreatePreset.this.finish();
            }
        });
        ImageButton startbtn = findViewById(R.id.imageButton2);
        startbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MScanCreatePreset.this.listsavetodb();
            }
        });

    }

    /**
     * Looks up the name in column 2 of element rows matching the id. If several rows match, the
     * last one wins, and it returns null when none match. The library database is opened and
     * closed on each call.
     */
    private String getelementname(String elementid){
        String elementname = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // With LIKE and no wildcard characters in the id, only ids equal to it match, for
            // example "7" matches "7" but not "17".
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elementname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException x) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // Closing both handles here leaves nothing open for the next helper, which reuses the
            // same cursor_library and sql_library fields.
            cursor_library.close();
            sql_library.close();
        }
        return elementname;
    }

    /**
     * Saves the preset. It inserts the list header first, then reads back its id, then inserts one
     * element row per entry carrying that id, so the header must exist before the element rows.
     */
    private void listsavetodb(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        String savelstname = nameshow_h.getText().toString();
        ContentValues value = new ContentValues();
        // Maps the group id to a stored type code, for example groupid "10" stores type 2. Any
        // group not listed stores 0.
        if(groupid.equals("6")) {
            value.put("type", 1);
        }else if(groupid.equals("5")){
            value.put("type", 3);
        }else if(groupid.equals("10")){
            value.put("type", 2);
        }else if(groupid.equals("11")){
            value.put("type", 4);
        }else if(groupid.equals("13")){
            value.put("type", 6);
        }else {
            value.put("type", 0);
        }
        value.put("session_id", session_id);
        // Each new list starts with totalscan 0.
        value.put("totalscan", 0);
        value.put("savelist_name", savelstname);
        value.put("date", formattedDate);
        // The row id returned by insert is not used. The id is instead read back by the scan
        // below.
        session_db.insert("session_list", null, value);
        // the id of the last row is taken as the id of the list just inserted
        int lsid = 0;
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        lsid = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
        }catch (SQLiteException x){
        } finally {
            if (session_cursor != null) {
                session_cursor.close();
            }
        }
        // Entry r's min, sec and color come from the same index in the parallel lists, and
        // location r preserves the on-screen order, so the first entry is stored with location 0.
        for (int r = 0; r < elements.size(); r++) {
            ContentValues valuesi1 = new ContentValues();
            valuesi1.put("savelist_id", lsid);
            valuesi1.put("element_id",elements.get(r));
            valuesi1.put("time", 0);
            valuesi1.put("min", elementsmin.get(r));
            valuesi1.put("sec", elementssec.get(r));
            valuesi1.put("color",elementlaser.get(r));
            valuesi1.put("location", r);
            valuesi1.put("group_id", groupid);
            session_db.insert("session_element", null, valuesi1);
        }
        session_db.close();
        // The toast uses the application context, so it still shows after this activity finishes.
        finish();
        Toast.makeText(getApplicationContext(), savelstname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the elements field directly, so invalidateViews after any change to the lists is
     * enough to redraw the rows.
     */
    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(elements == null || elements.size() == 0){
                return 0;
            }else{
                return elements.size();
            }
        }
        @Override
        public Object getItem(int position) {
            if(elements == null || elements.size() == 0){
                return null;
            }else{
                return elements.get(position);
            }
        }
        @Override
        public long getItemId(int position) {return position;}
        @Override
        public View getView(final int positionclick, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and each row also runs a database lookup
            // through getelementname to show the element's name.
            View myView = getLayoutInflater().inflate(R.layout.row_scancre, null);
            TextView elementname = myView.findViewById(R.id.listname);
            Button del = myView.findViewById(R.id.delbtn);
            // positionclick is captured per row. After a delete, invalidateViews rebinds all rows,
            // so with entries at 0, 1 and 2, deleting 1 makes the former row 2 bind as position 1.
            String elementval = elements.get(positionclick).toString();
            elementname.setText(getelementname(elementval));
            elementname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup(positionclick);
                }
            });
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the same index from all four lists keeps them aligned. Removing
                    // from only elements would shift its later entries against their timings.
                    elements.remove(positionclick);
                    elementlaser.remove(positionclick);
                    elementsmin.remove(positionclick);
                    elementssec.remove(positionclick);
                    list_view1.invalidateViews();
                }
            });
            return myView;
        }
    }

    /**
     * The properties dialog has only the edit choice, so the option index passed in is ignored.
     */
    private void popup(final int positionclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                editlist(positionclick);
            }
        });
        builder.show();
    }

    /**
     * Appends the chosen element with laser "1". Group "12" gets min "1" and sec "0", and every
     * other group gets min "0" and sec "1".
     */
    private void choosefromlist(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                if(groupid.equals("12")){
                    // option indexes optlist, which was built from elementslib in the same order
                    // as elementslibid, so this adds the id of the tapped name.
                    elements.add(elementslibid.get(option));
                    elementlaser.add("1");
                    elementsmin.add("1");
                    elementssec.add("0");
                    list_view1.invalidateViews();
                }else{
                    elements.add(elementslibid.get(option));
                    elementlaser.add("1");
                    elementsmin.add("0");
                    elementssec.add("1");
                    list_view1.invalidateViews();
                }
            }
        });
        builder.show();
    }

    /**
     * Swaps only the element id at the given position. Its laser, min and sec values stay as they
     * were.
     */
    private void editlist(final int posisitonclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                elements.set(posisitonclick,elementslibid.get(option));
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }

    /**
     * Clears and rebuilds the choice arrays for one list. If the query throws, optlist is still
     * built from whatever rows were collected before the failure.
     */
    private void createpopup(String listid){
        optlist = new CharSequence[0];
        elementslibid.clear();
        elementslib.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{String.valueOf(listid)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        // Element rows are read by position, with column 0 as the id and column 2
                        // as the name.
                        String elename = cursor_library.getString(2);
                        String eleid = cursor_library.getString(0);
                        elementslibid.add(eleid);
                        elementslib.add(elename);

                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException x) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        optlist = elementslib.toArray(new CharSequence[elementslib.size()]);
    }

    /**
     * Appends to the spinner lists without clearing them, so it relies on being called once, from
     * onCreate.
     */
    private void spinnercreatelist(String groupidi){

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // List rows use the same column positions as element rows: column 0 is the id and
            // column 2 is the name.
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[]{String.valueOf(groupidi)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String elename = cursor_library.getString(2);
                        String eleid = cursor_library.getString(0);
                        myListname.add(elename);
                        myListid.add(eleid);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException x) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // The back key finishes here and is also passed on to the superclass.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
