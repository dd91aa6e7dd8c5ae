/*
 * Builds an ordered sequence of light elements, each with a laser value, minutes and seconds, and
 * saves it as a new session list. On creation it applies the stored language, loads the library
 * lists of group "10" into a spinner, and loads the chosen list's elements as options for the pick
 * dialogs. The sequence lives in four index-aligned lists (element ids, laser, minutes, seconds):
 * picking, editing and deleting change them, and the row adapter reads them. The checklist and
 * time-set buttons pass the current state to other activities as extras and finish. When started
 * with returnval 1, the state is rebuilt from the pre* extras. Generate writes one session_list
 * row plus one session_element row per entry.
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

public class LightAlCreatePreset extends Activity {
    private String formattedDate, list_id, groupid, groupname, nameshow, deseditre;
    /**
     * Extras used only to rebuild the sequence when returnval is 1; all four must be present and
     * at least as long as preelement, because the loop indexes each of them by preelement's
     * length.
     */
    private String[] preelement, preelementlaser, preelementsmin, preelementssec;
    /**
     * Shared database and cursor fields; every helper method reassigns them, opening and closing
     * its own connection per call.
     */
    private SQLiteDatabase sql_library, session_db;
    private Cursor cursor_library, session_cursor;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private int session_id, lang;
    /**
     * elementslibid and elementslib hold ids and names of the selected library list's elements in
     * query order, matching optlist index for index; elements holds the element ids of the
     * sequence being built.
     */
    private ArrayList<String> elementslib = new ArrayList<>(), elementslibid = new ArrayList<>(), elements = new ArrayList<>();
    /**
     * Parallel to elements: index i in all four lists describes the same entry, so every add, set
     * or remove must touch them together.
     */
    private ArrayList<String> elementlaser = new ArrayList<>(), elementsmin = new ArrayList<>(), elementssec = new ArrayList<>();
    /**
     * Spinner names and ids at matching indexes, filled once by spinnercreatelist.
     */
    private final ArrayList<String> myListname = new ArrayList<>(), myListid = new ArrayList<>();
    private EditText desedit, nameshow_h;
    /**
     * optlist is the pick dialog's item set, rebuilt by createpopup; prporlist has a single Edit
     * item, so item 0 is the only choice popup handles.
     */
    private CharSequence[] optlist, prporlist;
    /**
     * curentposition tracks the spinner index whose list id is passed on to the next activity.
     */
    private int curentposition = 0, returnvalu = 0;
    private ListView list_view1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off all thread-policy checks, so the database reads run on the UI thread,
        // including two per row in getView, are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences settingpref = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settingpref.getInt("language", 0);

        // Settings 0 to 6 each map to a locale; any other value leaves the locale unset. The
        // update runs before strings are read and before setContentView, so the menu item and the
        // layout use the chosen language.
        Configuration config = new Configuration();
        if (lang == 0){
            config.locale = Locale.ENGLISH;
        } else if(lang == 1){
            config.locale = new Locale("zh", "TW");
        } else if(lang == 2){
            config.locale = Locale.JAPANESE;
        } else if(lang == 3){
            config.locale = new Locale("ru", "RU");
        }  else if(lang == 4){
            config.locale = new Locale("hu", "HU");
        }  else if(lang == 5){
            config.locale = new Locale("vi", "VN");
        }  else if(lang == 6){
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);

        // list property
        prporlist = new CharSequence[]{getResources().getString(R.string.edit)};

        Intent intent = getIntent();
        list_id = intent.getStringExtra("list_id");
        returnvalu = intent.getIntExtra("returnval", 0);
        preelement = intent.getStringArrayExtra("preelement");
        preelementlaser = intent.getStringArrayExtra("preelementlaser");
        preelementsmin = intent.getStringArrayExtra("preelementsmin");
        preelementssec = intent.getStringArrayExtra("preelementssec");
        groupname = intent.getStringExtra("group_name");
        deseditre = intent.getStringExtra("desedit");
        // Fixed group id: it selects which library lists fill the spinner, and listsavetodb maps
        // it to type 2.
        groupid = "10";

        if(returnvalu == 1){
            for(int i = 0; i < preelement.length; i++){
                elements.add(preelement[i]);
                elementlaser.add(preelementlaser[i]);
                elementsmin.add(preelementsmin[i]);
                elementssec.add(preelementssec[i]);
            }
        }

        setContentView(R.layout.activity_presetcre);

        TextView txtheading = findViewById(R.id.heading);
        txtheading.setText(getResources().getString(R.string.lightal));
        ImageView elemenetlogo = findViewById(R.id.elemenetlogo);
        elemenetlogo.setImageResource(R.drawable.icomlight);

        // Day-month-year and hours:minutes taken once at creation, so the saved row carries the
        // time this screen opened, not the save time.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());

        // create list name to top
        nameshow_h = findViewById(R.id.elementcre);
        nameshow_h.setText(groupname);
        // nameshow keeps the starting name for dialog titles, while saving and the outgoing extras
        // read the field's current text.
        nameshow = groupname;

        desedit = findViewById(R.id.listdes);
        desedit.setText(deseditre);

        SharedPreferences session1 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = session1.getInt("session_id", 0);

        // SPINNER LIST
        Spinner spin = findViewById(R.id.listselector);
        // Must run before createpopup, because with no list_id the first spinner id is used; the
        // group therefore needs at least one list, or get(0) throws.
        spinnercreatelist(groupid);
        if(list_id != null) {
            createpopup(String.valueOf(list_id));
        }else {
            createpopup(myListid.get(0).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListname){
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
        spin.setAdapter(adapter);
        // Restores the spinner to the incoming list and keeps curentposition in step, so the
        // listid extra names the same list.
        if(list_id != null){
            int location = myListid.indexOf(String.valueOf(list_id));
            spin.setSelection(location);
            curentposition = location;
        }else {
            spin.setSelection(0);
        }
        // Each selection reloads the pick options for that list and records the position used by
        // the buttons.
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                createpopup(myListid.get(position).toString());
                curentposition = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter reads the activity's lists directly, so changes appear once it is notified
        // or the views are invalidated.
        MyListAdapter listadepter = new MyListAdapter();
        list_view1 = findViewById(R.id.listview);
        list_view1.setAdapter(listadepter);

        Button select = findViewById(R.id.select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosefromlist();
            }
        });
        Button checklist = findViewById(R.id.checklist);
        checklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands over the whole sequence plus the currently loaded library ids and names,
                // then finishes, so this screen is not left on the back stack.
                Intent I = new Intent(LightAlCreatePreset.this, PresetCreateChecklist.class);
                I.putExtra("group_id", groupid);
                I.putExtra("group_name", nameshow_h.getText().toString());
                I.putExtra("desedit", desedit.getText().toString());
                I.putExtra("celements", elements.toArray(new String[0])  );
                I.putExtra("celementlaser", elementlaser.toArray(new String[0])  );
                I.putExtra("celementsmin", elementsmin.toArray(new String[0])  );
                I.putExtra("celementssec", elementssec.toArray(new String[0])  );
                I.putExtra("listid", myListid.get(curentposition).toString()  );
                I.putExtra("elementid", elementslibid.toArray(new String[0])  );
                I.putExtra("elementname", elementslib.toArray(new String[0])  );
                I.putExtra("back", 3);
                startActivity(I);
                finish();
            }
        });
        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                finish();
            }
        });
        ImageButton generate = findViewById(R.id.imageButton2);
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listsavetodb();
            }
        });
        ImageButton preset = findViewById(R.id.imageButton6);
        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as the checklist button, but without the library element arrays.
                Intent I = new Intent(LightAlCreatePreset.this, PresetCreateTimeSet.class);
                I.putExtra("group_id", groupid);
                I.putExtra("group_name", nameshow_h.getText().toString());
                I.putExtra("desedit", desedit.getText().toString());
                I.putExtra("celements", elements.toArray(new String[0])  );
                I.putExtra("celementlaser", elementlaser.toArray(new String[0])  );
                I.putExtra("celementsmin", elementsmin.toArray(new String[0])  );
                I.putExtra("celementssec", elementssec.toArray(new String[0])  );
                I.putExtra("listid", myListid.get(curentposition).toString()  );
                I.putExtra("back", 3);
                startActivity(I);
                finish();
            }
        });

    }

    /**
     * Looks up an element by id with LIKE and returns column 2 of the last matching row; returns
     * null when nothing matches or when the query fails. Each call opens and closes the library
     * database.
     */
    private String getelementname(String id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String elementname = null;
        try {
            // Open the cursor and set cursor to point to the first row in the table
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    elementname = cursor_library.getString(2);
                } while (cursor_library.moveToNext());
            }

        } catch (SQLiteException se) {
            Toast.makeText(
                    this.getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elementname;
    }

    /**
     * Same lookup as getelementname, but returns column 8, the element's colour string. getView
     * passes the result to Color.parseColor, which accepts forms such as #RRGGBB and throws on
     * null or unparsable text.
     */
    private String getelecol(String id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String elementcolor = null;
        try {
            // Open the cursor and set cursor to point to the first row in the table
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    elementcolor = cursor_library.getString(8);
                } while (cursor_library.moveToNext());
            }

        } catch (SQLiteException se) {
            Toast.makeText(
                    this.getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elementcolor;
    }

    /**
     * Binds one row per entry of elements, showing the element's name in its library colour with
     * its minutes and seconds, plus a delete button.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows elements alone, so the other three lists must have at least as
            // many entries for getView to index them.
            if (elements == null || elements.size() == 0) {
                return 0;
            } else {
                return elements.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (elements == null || elements.size() == 0)
                return null;
            else
                return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int positionclick, View view, ViewGroup parent) {

            // A new row is inflated on each call and convertView is ignored, so each row's
            // listeners are always bound to its current position.
            view = getLayoutInflater().inflate(R.layout.row_presetcre, null);

            TextView txtqr = view.findViewById(R.id.listname);
            TextView txtqr2 = view.findViewById(R.id.num);

            Button delbtn = view.findViewById(R.id.delbtn);

            txtqr.setText(getelementname(elements.get(positionclick).toString()));
            // Shown as "min : sec"; a freshly picked entry reads "0 : 1".
            txtqr2.setText(elementsmin.get(positionclick).toString() + " : " + elementssec.get(positionclick).toString());
            txtqr.setTextColor(Color.parseColor(getelecol(elements.get(positionclick).toString())));

            // positionclick is fixed when the row is bound. A refresh after a change rebinds
            // every row, so the captured positions match the lists again.
            txtqr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup(positionclick);
                }
            });
            delbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The same index is removed from all four lists to keep them aligned;
                    // notifyDataSetChanged then rebinds every row with shifted positions.
                    elements.remove(positionclick);
                    elementlaser.remove(positionclick);
                    elementsmin.remove(positionclick);
                    elementssec.remove(positionclick);
                    MyListAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }/// customized list adepter

    /**
     * Inserts the list header, finds its id, inserts one element row per entry in order, then
     * closes and finishes.
     */
    private void listsavetodb() {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        String savelist_name = nameshow_h.getText().toString();
        String listdes = desedit.getText().toString();

        // insert the first table
        ContentValues qr_data = new ContentValues();
        int editlistid = 0;

        // Maps group ids to a stored type: 6 to 1, 5 to 3, 10 to 2, 11 to 4, anything else to 0.
        // With groupid fixed at "10", the type here is 2.
        if (groupid.equals("6")) {
            qr_data.put("type", 1);
        } else if (groupid.equals("5")) {
            qr_data.put("type", 3);
        } else if (groupid.equals("10")) {
            qr_data.put("type", 2);
        } else if (groupid.equals("11")) {
            qr_data.put("type", 4);
        } else {
            qr_data.put("type", 0);

        }
        qr_data.put("session_id", session_id);
        qr_data.put("totalscan", 0);
        qr_data.put("savelist_name", savelist_name);
        qr_data.put("date", formattedDate);
        qr_data.put("description", listdes);
        session_db.insert("session_list", null, qr_data);

        // Scans every session_list row and keeps column 0 of the last one returned, taking it as
        // the id of the row just inserted. On an SQLiteException, editlistid stays 0.
        try {
            // Open the cursor and set cursor to point to the first row in the table
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    editlistid = session_cursor.getInt(0);
                } while (session_cursor.moveToNext());
            }
            session_cursor.close();
        } catch (SQLiteException se) {
        }

        // location i records each entry's order. list_id is the incoming extra, not the spinner
        // choice, and may be null when no list was passed.
        for (int i = 0; i < elements.size(); i++) {
            ContentValues qr_data4 = new ContentValues();
            qr_data4.put("savelist_id", editlistid);
            qr_data4.put("list_id", list_id);
            qr_data4.put("element_id", elements.get(i));
            qr_data4.put("time", 0);
            qr_data4.put("min", elementsmin.get(i));
            qr_data4.put("sec", elementssec.get(i));
            // The laser value is stored in the color column.
            qr_data4.put("color", elementlaser.get(i));
            qr_data4.put("location", i);
            qr_data4.put("group_id", groupid);

            session_db.insert("session_element", null, qr_data4);
        }
        // The connection is closed before finishing; the toast appends the generated text straight
        // after the list name.
        session_db.close();
        finish();
        Toast.makeText(getApplicationContext(), savelist_name + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Property menu for a tapped row; its single Edit item opens editlist for that row's position.
     */
    private void popup(final int positionclick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    editlist(positionclick);
                }
            }
        });
        builder.show();
    }

    /**
     * Lists the current library options; which indexes elementslibid because optlist was built
     * from elementslib in the same order.
     */
    private void choosefromlist() {

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(nameshow);
        builder2.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                elements.add(elementslibid.get(which));
                // New entries default to laser "1", 0 minutes and 1 second.
                elementlaser.add("1");
                elementsmin.add("0");
                elementssec.add("1");
                ((BaseAdapter) list_view1.getAdapter()).notifyDataSetChanged();
            }
        });
        builder2.show();
    }

    /**
     * Swaps only the element id at the position and keeps that entry's laser and time;
     * invalidateViews redraws rows, since the count is unchanged.
     */
    private void editlist(final int posisitonclick) {

        AlertDialog.Builder editbuider = new AlertDialog.Builder(this);
        editbuider.setTitle(nameshow);
        editbuider.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                elements.set(posisitonclick, elementslibid.get(which));
                list_view1.invalidateViews();
            }
        });
        editbuider.show();
    }

    /**
     * Reloads the pick options for one library list: column 0 is the element id and column 2 its
     * name. The two lists are cleared first, so a reload never keeps the previous list's options.
     */
    private void createpopup(String listidin) {

        optlist = new CharSequence[
                ]{};
        elementslibid.clear();
        elementslib.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{listidin});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {

                    String listname = cursor_library.getString(2);
                    String listid = cursor_library.getString(0);

                    elementslibid.add(listid);
                    elementslib.add(listname);
                } while (cursor_library.moveToNext());
            }

        } catch (SQLiteException se) {
            Toast.makeText(
                    this.getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // Built after the finally block, so it reflects whatever rows were read, or is empty if
        // the query failed at once.
        optlist = elementslib.toArray(new CharSequence[elementslib.size()]);
    }

    /**
     * Appends the lists of one group, column 0 as id and column 2 as name. Nothing is cleared
     * first, so a second call would duplicate spinner entries.
     */
    private void spinnercreatelist(String group_id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[]{group_id});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {

                    String listname = cursor_library.getString(2);
                    String listid = cursor_library.getString(0);
                    myListname.add(listname);
                    myListid.add(listid);
                } while (cursor_library.moveToNext());
            }

        } catch (SQLiteException se) {
            Toast.makeText(
                    this.getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }
    }

    /**
     * Back finishes the activity without the slide animation the back button uses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is still passed to super, which also handles back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
