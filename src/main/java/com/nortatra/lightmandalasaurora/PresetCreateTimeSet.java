/*
 * Lets the user set minute and second values for each element of a preset group, then hands the
 * edited arrays back to the preset-creation screen that opened it. onCreate reads the group
 * details and five parallel string arrays from the launching intent. The list adapter draws one
 * row per element, looks up its name (and, when xback is 3, its colour) in the element table, and
 * writes each field edit straight back into celementsmin or celementssec. The set-all button
 * overwrites every entry of those two arrays and redraws the list. The save button and the back
 * key both pick a target screen from xback and, when one matches, start it with the arrays before
 * finishing.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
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

import java.util.Locale;

/**
 * Screen state lives in these fields: the adapter, the button listeners and onKeyDown all read and
 * modify the same arrays, so edits made in any row are what the next screen receives.
 */
public class PresetCreateTimeSet extends Activity {
    private ListView list_view1 = null;
    /**
     * Parallel arrays indexed by row position; getView reads celementlaser, celementsmin,
     * celementssec and (for xback 6) celementcolor at the same index as celements, so each needs
     * at least celements.length entries.
     */
    private String[] celements,celementsmin,celementssec,celementlaser,celementcolor;
    private EditText edit1,edit2;
    private String listid,desedit,groupid,gname;
    private int lang;
    /**
     * xback selects both the row styling in getView and the screen to return to; only 0, 1, 2, 3,
     * 4 and 6 have a return target.
     */
    private int xback;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Read from the "lightalver" preference; it only matters when xback is 3, where 0 returns to
     * LightAlCreatePreset and any other value to LightAlCreatePresetFreq.
     */
    private int lightalve=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits disk access on the main thread, where getelecol and elementname open the
        // database once or twice for every row drawn.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //Shared Pref
        SharedPreferences pfs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Values 0 through 6 each pick a locale below; any other value leaves the new
        // Configuration's locale as constructed.
        lang = pfs.getInt("language", 0);
        lightalve=pfs.getInt("lightalver",0);
        Configuration conf = new Configuration();
        if (lang == 0) {
            conf.locale = Locale.ENGLISH;
        }else if(lang == 1)
        {
            conf.locale = new Locale("zh","TW");
        }else if(lang == 2)
        {
            conf.locale = Locale.JAPANESE;
        }else if(lang == 3)
        {
            conf.locale = new Locale("ru","RU");
        }else if(lang == 4)
        {
            conf.locale = new Locale("hu","HU");
        }else if(lang == 5)
        {
            conf.locale = new Locale("vi","VN");
        }else if(lang == 6)
        {
            conf.locale = Locale.CHINESE;
        }

        // Applied before setContentView so the inflated layout and later getString calls use the
        // chosen language.
        getResources().updateConfiguration(conf, null);


        setContentView(R.layout.activity_presettimesetcreate);
        Intent intent = getIntent();
        listid = intent.getStringExtra("listid");
        groupid = intent.getStringExtra("group_id");
        gname = intent.getStringExtra("group_name");
        desedit= intent.getStringExtra("desedit");
        // getCount treats a null or empty celements as zero rows; the other arrays are indexed per
        // row.
        celements=intent.getStringArrayExtra("celements");
        celementsmin=intent.getStringArrayExtra("celementsmin");
        celementssec=intent.getStringArrayExtra("celementssec");
        celementlaser=intent.getStringArrayExtra("celementlaser");
        celementcolor=intent.getStringArrayExtra("celementscolor");
        // Defaults to 0 when the extra is absent, which routes the return to MScanCreatePreset.
        xback=intent.getIntExtra("back",0);
        TextView toptext=(TextView)findViewById(R.id.head);
        toptext.setText(gname);

        edit1 =(EditText)findViewById(R.id.minall);
        edit2=(EditText)findViewById(R.id.secall);

        Button ok = (Button)findViewById(R.id.seetall);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String minall=edit1.getText().toString();
                String secall=edit2.getText().toString();

                // An empty field writes "0" into every row, otherwise the typed text is copied as
                // is; for example min "5" and sec empty give every row "5" minutes and "0"
                // seconds. The text is not parsed here, so whatever the field holds is stored.
                int minval = minall .length();
                int secval=secall.length();
                if(minval>=1)
                {
                    for(int i=0;i<celementsmin.length;i++)
                    {
                        celementsmin[i]=minall.toString();
                    }
                }else
                {
                    for(int i=0;i<celementsmin.length;i++)
                    {
                        celementsmin[i]="0";
                    }
                }
                if(secval>=1)
                {
                    for(int i=0;i<celementssec.length;i++)
                    {
                        celementssec[i]=secall.toString();
                    }
                }else
                {
                    for(int i=0;i<celementssec.length;i++)
                    {
                        celementssec[i]="0";
                    }
                }
                // Forces getView to run again for the visible rows, which rebuilds their fields
                // from the updated arrays so the new values appear.
                list_view1.invalidateViews();

            }
        });

        // list_view1 is assigned here, after the set-all listener is attached but before any click
        // can reach it, since clicks are only delivered after onCreate returns.
        MyListAdapter customAdapter = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(customAdapter);

        ImageButton savesetting=(ImageButton)findViewById(R.id.imageButton2);
        savesetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;

                // Same routing as onKeyDown: xback picks the creation screen, and only the xback 6
                // target also gets the colour array back.
                if (xback == 0)
                    intent = new Intent(PresetCreateTimeSet.this, MScanCreatePreset.class);
                else if (xback == 1)
                    intent = new Intent(PresetCreateTimeSet.this, RStarCreatePreset.class);
                else if (xback == 2)
                    intent = new Intent(PresetCreateTimeSet.this, VNStarCreatePreset.class);
                else if (xback == 3)
                {
                    if(lightalve==0) {
                        intent = new Intent(PresetCreateTimeSet.this, LightAlCreatePreset.class);
                    }else
                    {
                        intent = new Intent(PresetCreateTimeSet.this, LightAlCreatePresetFreq.class);
                    }
                }
                else if (xback == 4)
                    intent = new Intent(PresetCreateTimeSet.this, LPanelCreatePreset.class);
                else if (xback == 6)
                {
                    intent = new Intent(PresetCreateTimeSet.this, MWandCreatePreset.class);
                    intent.putExtra("preelementscolor",celementcolor);
                }

                // For xback 5, 7 or any other unmatched value the screen just closes without
                // starting anything.
                if (intent == null) {
                    finish();
                    return;
                }

                     // returnval 1 plus the group details and all edited arrays, under the same
                     // keys onKeyDown uses.
                     intent.putExtra("returnval",1);
                    intent.putExtra("list_id", listid);
                    intent.putExtra("group_id",groupid);
                    intent.putExtra("group_name", gname);
                    intent.putExtra("desedit",desedit);
                    intent.putExtra("preelement",celements);
                    intent.putExtra("preelementlaser",celementlaser);
                    intent.putExtra("preelementsmin",celementsmin);
                    intent.putExtra("preelementssec",celementssec);

                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * Builds one row per entry of celements. A fresh row is inflated on every call rather than
     * reusing convertView, so each row's watchers are attached only to newly created fields for
     * that position.
     */
    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Null or empty celements both yield an empty list.
            if (celements == null || celements.length == 0) {
                return 0;
            }

            return celements.length;

        }

        @Override
        public Object getItem(int i) {
            return celements[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view1 = getLayoutInflater().inflate(R.layout.row_listincludedoubleedittext, null);

            final TextView topic = (TextView) view1.findViewById(R.id.TOPIC);
            final EditText min = (EditText) view1.findViewById(R.id.min);
            final EditText sec = (EditText) view1.findViewById(R.id.sec);

            // Each celements entry must parse as an int, or parseInt throws NumberFormatException;
            // the name then comes from a database lookup for that id.
            int elementid= Integer.parseInt(celements[position]);
            String elementname=elementname(elementid);
            if(xback==6)
            {
                // For xback 6 and 7 the laser code at this position adds a suffix label: codes "1"
                // to "15" map to the labels shown, any other code gives empty parentheses, e.g.
                // code "2" gives the name followed by "(NIR)".
                topic.setText(elementname + "(" + (celementlaser[position].equals("1") ? "FULL" :
                             celementlaser[position].equals("2") ? "NIR" : celementlaser[position].equals("3") ? "RED" :
                             celementlaser[position].equals("4") ? "VIOLET" : celementlaser[position].equals("5") ? "NIR&RED" :
                             celementlaser[position].equals("6") ? "RED&VIOLET" : celementlaser[position].equals("7") ? "NIR&VIOLET" :
                             celementlaser[position].equals("8") ? "NIR&RED&VIOLET" : celementlaser[position].equals("9") ? "SCALAR WAVE" :
                             celementlaser[position].equals("10") ? "NIR&SCAL" : celementlaser[position].equals("11") ? "RED&SCAL" :
                             celementlaser[position].equals("12") ? "VIOLET&SCAL" : celementlaser[position].equals("13") ? "NIR&RED&SCAL" :
                             celementlaser[position].equals("14") ? "RED&VIOLET&SCAL" : celementlaser[position].equals("15") ? "NIR&VIOLET&SCAL" : "") +")" );
            }else if(xback==7)
            {
                topic.setText(elementname + "(" + (celementlaser[position].equals("1") ? "FULL" :
                        celementlaser[position].equals("2") ? "NIR" : celementlaser[position].equals("3") ? "RED" :
                                celementlaser[position].equals("4") ? "VIOLET" : celementlaser[position].equals("5") ? "NIR&RED" :
                                        celementlaser[position].equals("6") ? "RED&VIOLET" : celementlaser[position].equals("7") ? "NIR&VIOLET" :
                                                celementlaser[position].equals("8") ? "NIR&RED&VIOLET" : celementlaser[position].equals("9") ? "SCALAR WAVE" :
                                                        celementlaser[position].equals("10") ? "NIR&SCAL" : celementlaser[position].equals("11") ? "RED&SCAL" :
                                                                celementlaser[position].equals("12") ? "VIOLET&SCAL" : celementlaser[position].equals("13") ? "NIR&RED&SCAL" :
                                                                        celementlaser[position].equals("14") ? "RED&VIOLET&SCAL" : celementlaser[position].equals("15") ? "NIR&VIOLET&SCAL" : "") +")" );
            }else
            {
                topic.setText(elementname);
            }

            // The fields are filled before the watchers are added below, so these setText calls do
            // not write back into the arrays.
            min.setText(celementsmin[position]);
            sec.setText(celementssec[position]);

            // Text colour depends on xback: 1, 2 and 4 map laser codes to fixed colour strings, 3
            // reads a colour from the element table, 6 uses the celementcolor entry, and any other
            // value keeps the layout's default colour.
            if (xback == 1) {
                topic.setTextColor(Color.parseColor(celementlaser[position].equals("1") ? "#ffffff" :
                        celementlaser[position].equals("2") ? "#ff0000" : celementlaser[position].equals("3") ? "#00ff00" : celementlaser[position].equals("4") ?
                        "#0000ff" : celementlaser[position].equals("5") ? "#ffff00" : celementlaser[position].equals("6") ? "#ff00ff" :
                        celementlaser[position].equals("7") ? "#00ffff" : null));

            } else if (xback == 2) {
                topic.setTextColor(Color.parseColor(celementlaser[position].equals("1") ? "#ff00ff" :
                        celementlaser[position].equals("2") ? "#008aff" : celementlaser[position].equals("3") ? "#ff0000" :  null));
            }else if(xback==3)
            {
                // The int id is turned back into a string because getelecol binds it as a query
                // argument.
                topic.setTextColor(Color.parseColor(getelecol(String.valueOf(elementid))));
            } else if(xback==4)
            {
                topic.setTextColor(Color.parseColor(celementlaser[position].equals("1") ? "#ff0000" :
                        celementlaser[position].equals("2") ? "#ffa800" : celementlaser[position].equals("3") ? "#fff000" :  null));
            }else if(xback==6)
            {
                topic.setTextColor(Color.parseColor(celementcolor[position]));
            }

            // Every edit is stored into the shared array at this row's position, so save or back
            // sends what was typed; clearing the field stores "0" rather than an empty string.
            min.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(s.length()>=1) {
                        celementsmin[position] = s.toString();
                    }else
                    {
                        celementsmin[position] ="0";
                    }
                }
            });

            // Mirrors the minutes watcher for celementssec.
            sec.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(s.length()>=1) {
                        celementssec[position] = s.toString();
                    }else
                    {
                        celementssec[position] ="0";
                    }
                }
            });

            return view1;
        }

    }

    /**
     * Returns column 8 of the element row matching elementid, which is used as a colour string. It
     * returns null when nothing matches, and the last row wins if several match. The database is
     * opened and closed on every call, once per row drawn.
     */
    private String getelecol(String elementid)
    {
        // Stays null if no row matches or the query throws SQLiteException.
        String colorstr=null;
        helper_library = new DbHelperLibrary(this);
        //get reference to writable DB
        sql_library = helper_library.getWritableDatabase();

        try {


            // The id is bound as a LIKE argument; with no wildcard characters in it, LIKE compares
            // the text for a match rather than a pattern.
            cursor_library = sql_library.rawQuery("SELECT * FROM element"
                    + " Where element_id like ?", new String[]{elementid});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        // Column 8 is taken by position in SELECT *, so it depends on the element
                        // table's column order.
                        colorstr = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException ex) {

            // On a database error only a toast is shown, and the method falls through to return
            // null.
            Toast.makeText(getApplicationContext(),
                    this.getResources().getString(R.string.cannotconnectdatabase).toString(), Toast.LENGTH_SHORT)
                    .show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return colorstr;
    }

    /**
     * Returns column 2 of the last element row whose id matches, or null when nothing matches or
     * the query fails; like getelecol it opens and closes the database on every call, and here the
     * id is concatenated into the SQL text rather than bound.
     */
    private String elementname(int elementid)
    {
        String element=null;
        helper_library = new DbHelperLibrary(this);
        //get reference to writable DB
        sql_library = helper_library.getWritableDatabase();
        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM element"
                    + " Where element_id like "+elementid, null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        // Column 2 is taken by position in SELECT *, so it depends on the element
                        // table's column order.
                        element = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException ex) {

            // Same error handling as getelecol: a toast, then null is returned.
            Toast.makeText(getApplicationContext(),
                    this.getResources().getString(R.string.cannotconnectdatabase).toString(), Toast.LENGTH_SHORT)
                    .show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return element;
    }

    /**
     * The back key routes exactly like the save button, so the user's edits are also carried back
     * when leaving by back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent i = null;

            if (xback == 0)
                i = new Intent(PresetCreateTimeSet.this, MScanCreatePreset.class);
            else if (xback == 1)
                 i = new Intent(PresetCreateTimeSet.this, RStarCreatePreset.class);
            else if (xback == 2)
                i = new Intent(PresetCreateTimeSet.this, VNStarCreatePreset.class);
            else if (xback == 3)
            {
                if(lightalve==0) {
                    i = new Intent(PresetCreateTimeSet.this, LightAlCreatePreset.class);
                }else
                {
                    i = new Intent(PresetCreateTimeSet.this, LightAlCreatePresetFreq.class);
                }
            }
            else if (xback == 4)
                i = new Intent(PresetCreateTimeSet.this, LPanelCreatePreset.class);
            else if (xback == 6)
            {
                i = new Intent(PresetCreateTimeSet.this, MWandCreatePreset.class);
                i.putExtra("preelementscolor",celementcolor);
             }

            // Unmatched xback values fall to the default back handling, which closes this screen
            // without starting another.
            if (i == null)
                return super.onKeyDown(keyCode,event);

            i.putExtra("returnval",1);
            i.putExtra("list_id", listid);
            i.putExtra("group_id",groupid);
            i.putExtra("group_name", gname);
            i.putExtra("desedit",desedit);
            i.putExtra("preelement",celements);
            i.putExtra("preelementlaser",celementlaser);
            i.putExtra("preelementsmin",celementsmin);
            i.putExtra("preelementssec",celementssec);

            // After starting the target and finishing, the method still returns the superclass
            // result for the back key.
            startActivity(i);
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }


}
