/*
 * Lets the user edit minute and second durations for each element of one saved session list, then
 * writes them back to the session_element table. onCreate applies the stored language, reads the
 * list id, type and the parallel elements, elementmin and elementsec arrays from the Intent, and
 * loads the list name, row locations, colours and, for type 2, per-row frequency values. The
 * adapter builds one row per element, looking up its name and colour in the library database, and
 * each row's edits go straight into the shared arrays. The set-all button overwrites every entry,
 * and the save button writes each array slot to the row whose location sits at the same index in
 * marklocation.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class PlaymodeTimeSet extends Activity {
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor,cursor_library;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private int lang;
    private ListView list_view1 = null;
    private int types;
    private EditText edit1,edit2;
    /**
     * elements, elementmin and elementsec are parallel arrays: index i of each describes the same
     * element, and the same index picks its location, colour and frequency from the lists below.
     */
    private String[] elements;
    private String[] elementmin;
    private String[] elementsec;
    private int savelist_id;
    /**
     * Filled by getlocation in cursor order; settimeandsec pairs marklocation.get(i) with array
     * index i, so it needs at least as many session_element rows as there are elements.
     */
    private ArrayList<String> marklocation = new ArrayList<String>();
    private ArrayList<String> colorlight = new ArrayList<String>();
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * Read from the "lightalver" preference; when it is 1 and the type is 2, rows append the
     * laserarr value and " Hz" to the element name.
     */
    private int lightalve=0;
    private String savelist_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits all thread-policy operations, so the database reads and writes made by this
        // Activity on the main thread raise no StrictMode violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settings.getInt("language", 0);
        lightalve = settings.getInt("lightalver", 0);
        Configuration config = new Configuration();
        // Language index 0 to 6 picks a locale; any other value leaves the new Configuration's
        // locale unassigned.
        if(lang == 0){
            config.locale = Locale.ENGLISH;
        }else if(lang == 1){
            config.locale = new Locale("zh", "TW");
        }else if(lang == 2){
            config.locale = Locale.JAPANESE;
        }else if(lang == 3){
            config.locale = new Locale("ru", "RU");
        }else if(lang == 4){
            config.locale = new Locale("hu", "HU");
        }else if(lang == 5){
            config.locale = new Locale("vi", "VN");
        }else if(lang == 6){
            config.locale = Locale.CHINESE;
        }
        // Runs before setContentView so the inflated layout and later getString calls resolve in
        // the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_presettimeset);
        Intent i = getIntent();
        // Missing int extras fall back to 0; the three arrays come through as passed and are
        // edited in place.
        savelist_id = i.getIntExtra("savelist_id", 0);
        types = i.getIntExtra("type", 0);
        elements = i.getStringArrayExtra("elements");
        elementmin = i.getStringArrayExtra("elementmin");
        elementsec = i.getStringArrayExtra("elementsec");
        // Only type 2 loads frequency values, and they must be in laserarr before the adapter
        // reads them by position.
        if(types == 2){
            getlaser(String.valueOf(savelist_id));
        }
        // listinfo sets savelist_name for the header; getlocation fills marklocation and
        // colorlight, which save and type 6 colouring depend on.
        listinfo();
        getlocation();
        TextView head = (TextView) findViewById(R.id.head);
        head.setText(savelist_name);
        edit1 = (EditText)findViewById(R.id.minall);
        edit2 = (EditText)findViewById(R.id.secall);
        Button btn = (Button)findViewById(R.id.seetall);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String minstr =  edit1.getText().toString();
                String secstr =  edit2.getText().toString();
                // An empty field writes "0" rather than leaving old values; for example min "5"
                // with sec blank gives every element 5 minutes and 0 seconds.
                if(minstr.length() >= 1) {
                    for(int ind = 0; ind < elementmin.length; ind++){
                        elementmin[ind] = minstr.toString();
                    }
                }else{
                    for(int ind = 0; ind < elementmin.length; ind++){
                        elementmin[ind] = "0";
                    }
                }
                if(secstr.length() >= 1) {
                    for(int ind = 0; ind < elementsec.length; ind++){
                        elementsec[ind] = secstr.toString();
                    }
                }else{
                    for(int ind = 0; ind < elementsec.length; ind++){
                        elementsec[ind] = "0";
                    }
                }
                // Redraws the rows so their fields show the new array values, since getView reads
                // the arrays each time it builds a row.
                list_view1.invalidateViews();
            }
        });
        MyListAdapter elementadapter = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(elementadapter);
        ImageButton closedlg = (ImageButton) findViewById(R.id.imageButton1);
        closedlg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                finish();
            }
        });
        ImageButton savesetting = (ImageButton) findViewById(R.id.imageButton2);
        savesetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving happens before finish so the edited values are written while the arrays
                // are still held.
                settimeandsec();
                finish();
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
            }
        });
    }
    /**
     * Issues one update per element, matched on savelist_id and that index's location, storing min
     * and sec as the strings typed; rows without a matching location are left unchanged.
     */
    private void settimeandsec(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        for(int i = 0;i < elements.length;i++) {
            ContentValues values = new ContentValues();
            values.put("min", elementmin[i]);
            values.put("sec", elementsec[i]);
            session_db.update("session_element", values, "savelist_id = ? AND location = ?", new String[]{String.valueOf(savelist_id), marklocation.get(i)});
        }
        session_db.close();
    }
    /**
     * Returns column 2 of the last element row whose id matches, or null when none does. It opens
     * and closes the library database on each call, and getView calls it once for every row it
     * builds.
     */
    private String elementname(int elementnum){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String namestr = null;
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like "+elementnum, null);
            cursor_library.moveToFirst();
            if (cursor_library != null){
                if (cursor_library.moveToFirst()) {
                    do {
                        namestr = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return namestr;
    }
    /**
     * Keeps column 2 of the last session_list row for this id; if none matches, savelist_name
     * stays null and the header shows nothing.
     */
    private void listinfo(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id="+savelist_id, null);

            session_cursor.moveToFirst();
            if (session_cursor != null){
                if (session_cursor.moveToFirst()) {
                    do {
                        savelist_name = session_cursor.getString(2);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
    }
    /**
     * Returns column 8 of the matching element as a colour string for Color.parseColor; the id is
     * passed as a bound argument.
     */
    private String getelecol(String el){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String colorstr = null;
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{el});
            cursor_library.moveToFirst();
            if (cursor_library != null){
                if (cursor_library.moveToFirst()) {
                    do {
                        colorstr = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return colorstr;
    }
    /**
     * Appends columns 7 (location) and 10 (colour) for every row of this list; the lists are never
     * cleared, so it is called once, from onCreate.
     */
    private void getlocation(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id="+savelist_id, null);

            session_cursor.moveToFirst();
            if (session_cursor != null){
                if (session_cursor.moveToFirst()) {
                    do {
                        marklocation.add(session_cursor.getString(7));
                        colorlight.add(session_cursor.getString(10));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
    }
    /**
     * Clears laserarr first, then stores column 6 of each session_element row in cursor order,
     * aligned by index with the elements array.
     */
    private void getlaser(String id){
        laserarr.clear();
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+id+"'", null);

            session_cursor.moveToFirst();
            if (session_cursor != null){
                if (session_cursor.moveToFirst()) {
                    do {
                        laserarr.add(session_cursor.getString(6));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the Activity without saving; the event still goes on to the default
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Shows one row per element id, with count 0 when the elements array is absent or empty.
     */
    private class MyListAdapter  extends BaseAdapter {
        public int getCount() {
            if (elements == null || elements.length == 0) {
                return 0;
            } else {
                return elements.length;
            }
        }
        public Object getItem(int position) {
            return elements[position];
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int positionclick, View view, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing the passed view, so each
            // row's text watchers belong only to that row's position.
            View rowview = getLayoutInflater().inflate(R.layout.row_listincludedoubleedittext, null);

            TextView topic = (TextView)rowview.findViewById(R.id.TOPIC);
            EditText min = (EditText) rowview.findViewById(R.id.min);
            EditText sec = (EditText) rowview.findViewById(R.id.sec);
            // Element ids arrive as strings and are parsed to look up the name; a non-numeric id
            // throws NumberFormatException here.
            int elementnum = Integer.parseInt(elements[positionclick]);
            String na = elementname(elementnum);
            if(types == 2 && lightalve == 1) {
                topic.setText(na + " " + laserarr.get(positionclick) + " Hz");
            }else{
                topic.setText(na);
            }
            // Type 6 takes the colour stored with the session row, type 2 the element's library
            // colour; other types keep the layout's default text colour.
            if (types == 6) {
                topic.setTextColor(Color.parseColor(colorlight.get(positionclick).toString()));
            } else if (types == 2) {
                topic.setTextColor(Color.parseColor(getelecol(elements[positionclick])));
            }
            // Fields are filled before the watchers are attached, so loading the stored values
            // does not write back into the arrays.
            min.setText(elementmin[positionclick]);
            sec.setText(elementsec[positionclick]);
            min.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // A cleared field stores "0", so the value saved for that element is never an
                    // empty string.
                    if (s.length() >= 1) {
                        elementmin[positionclick] = s.toString();
                    }else{
                        elementmin[positionclick] = "0";
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            sec.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (s.length() >= 1) {
                        elementsec[positionclick] = s.toString();
                    }else{
                        elementsec[positionclick] = "0";
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            return rowview;
        }
    }
}
