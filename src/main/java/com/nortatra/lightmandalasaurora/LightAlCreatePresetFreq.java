/*
 * Lets the user build an ordered list of frequency entries, each with a time, and save it as a
 * session list. onCreate applies the saved language and reads the intent extras. It fills a
 * spinner with the library lists of group "10" and loads the chosen list's elements as picker
 * options through createpopup. Rows live in four index-aligned lists (element id, frequency text,
 * minutes, seconds) that MyListAdapter renders and that the add, delete, edit and frequency
 * dialogs change. Save writes one session_list row, then one session_element row per entry; the
 * checklist and time buttons instead pass the rows as arrays to another screen and close this one.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * All state lives in fields shared by the dialogs; each database helper method opens its database,
 * queries it and closes it again before returning.
 */
public class LightAlCreatePresetFreq extends Activity {
    private ListView list_view1 = null;
    private int lang;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    /**
     * Shared by every library helper below, each of which reassigns them and closes them in its
     * finally block.
     */
    private Cursor cursor_library;
    /**
     * Names and ids of the elements in the list chosen in the spinner, index-aligned; createpopup
     * refills both, and optlist is built from elementslib so a dialog index maps straight into
     * elementslibid.
     */
    private ArrayList<String> elementslib = new ArrayList<String>();
    private ArrayList<String> elementslibid = new ArrayList<String>();
    /**
     * The four row lists are index-aligned: entry i of each describes row i (element id, frequency
     * text, minutes, seconds). Adding, deleting and restoring rows touches all four together so
     * their sizes stay equal, which getView relies on when it indexes the other three by the
     * position it gets from elements.
     */
    private ArrayList<String> elements = new ArrayList<String>();
    private ArrayList<String> elementlaser = new ArrayList<String>();
    private ArrayList<String> elementsmin = new ArrayList<String>();
    private ArrayList<String> elementssec = new ArrayList<String>();
    private String nameshow;
    /**
     * Row arrays handed in through the intent when returnval is 1; onCreate copies them into the
     * row lists index by index.
     */
    private String[] preelement;
    private String[] preelementlaser;
    private String[] preelementsmin;
    private String[] preelementssec;
    private CharSequence[] prporlist;
    private String deseditre;

    /**
     * Fallback frequency from the setting preferences, used by getelefreq when an element has no
     * frequency text; it is 0 when the preference was never stored.
     */
    private float lightaldefv;
    private String groupname;
    /**
     * Set to "10" in onCreate; it selects the spinner's lists, the saved type and the group_id
     * written with each element.
     */
    private String groupid;
    private String list_id;
    /**
     * Read from the session preferences with a default of 0 and stored in the session_list row on
     * save.
     */
    private int session_id;
    /**
     * Captured once in onCreate, so a save records when the screen opened rather than when Save
     * was pressed.
     */
    private String formattedDate;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    /**
     * Names and ids of library lists whose group_id matches groupid, aligned with spinner
     * positions; filled once in onCreate and never cleared.
     */
    private final ArrayList<String> myListname = new ArrayList<String>();
    private final ArrayList<String> myListid = new ArrayList<String>();
    /**
     * Spinner index of the selected list; the checklist and time buttons read myListid at this
     * index.
     */
    private int curentposition = 0;
    private int returnvalu = 0;

    private AlertDialog manualfreq;
    private EditText nameshow_h;
    private EditText desedit;

    /**
     * Scratch lists shared by the two frequency-library loaders: optionfreqlibrary fills freqlib
     * and freqlibid with lists, optionfreqelement refills freqlib, freqlibid and freqlilocte with
     * elements, and each clears all three first.
     */
    private ArrayList<String> freqlib = new ArrayList<String>();
    private ArrayList<String> freqlibid = new ArrayList<String>();
    private ArrayList<String> freqlilocte = new ArrayList<String>();
    /**
     * Holds whatever the most recent frequency-library loader built, so its meaning depends on
     * which loader ran last.
     */
    private CharSequence[] optfreqlibra;
    private CharSequence[] optlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permitting all thread-policy checks lets the database helpers run on the main thread,
        // which is where every caller in this class invokes them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // load language
        SharedPreferences getlang = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // language is an index 0 to 6 chosen in settings; any other value leaves the new
        // Configuration's locale unset when it is applied.
        lang = getlang.getInt("language", 0);
        lightaldefv = getlang.getFloat("lightaldefv", 0);

        Configuration configuration = new Configuration();
        if (lang == 0) {
            configuration.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            configuration.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            configuration.locale = Locale.JAPANESE;
        }else if (lang == 3) {
            configuration.locale=new Locale("ru", "RU");
        }else if (lang == 4) {
            configuration.locale=new Locale("hu", "HU");
        }else if (lang == 5) {
            configuration.locale=new Locale("vi","VN");
        }else if(lang == 6){
            configuration.locale= Locale.CHINESE;
        }
        // Applying the configuration before the strings below are read makes getString return text
        // in the chosen language.
        getResources().updateConfiguration(configuration, null);

        // The order of these entries defines the "which" values handled in popup.
        prporlist = new CharSequence[]{
                getResources().getString(R.string.edit),
                getResources().getString(R.string.frequency),
                getResources().getString(R.string.frequencylibrary)};
        Intent it = getIntent();
        list_id = it.getStringExtra("list_id");
        returnvalu = it.getIntExtra("returnval", 0);
        preelement = it.getStringArrayExtra("preelement");
        preelementlaser = it.getStringArrayExtra("preelementlaser");
        preelementsmin = it.getStringArrayExtra("preelementsmin");
        preelementssec = it.getStringArrayExtra("preelementssec");
        groupname = it.getStringExtra("group_name");
        deseditre = it.getStringExtra("desedit");

        // Fixed group id: it picks which library lists fill the spinner and maps to session type 2
        // in listsavetodb.
        groupid = "10";
        // returnval 1 means the screen is reopened with rows; the loop is bounded by preelement's
        // length and indexes the other three arrays the same way, so all four must be at least
        // that long.
        if (returnvalu == 1) {
            for (int i = 0; i < preelement.length; i++) {
                elements.add(preelement[i]);
                elementlaser.add(preelementlaser[i]);
                elementsmin.add(preelementsmin[i]);
                elementssec.add(preelementssec[i]);
            }
        }

        setContentView(R.layout.activity_presetcre);
        TextView text = (TextView) findViewById(R.id.heading);
        text.setText(getResources().getString(R.string.lightalfreq));
        ImageView image = (ImageView) findViewById(R.id.elemenetlogo);
        image.setImageResource(R.drawable.lightalfreq);
        final Calendar c = Calendar.getInstance();
        // Pattern gives day-month-year followed by 24-hour hours:minutes.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());

        // show list information
        nameshow_h = (EditText) findViewById(R.id.elementcre);
        nameshow_h.setText(groupname);
        nameshow = groupname;

        // description

        desedit = (EditText) findViewById(R.id.listdes);
        desedit.setText(deseditre);
        SharedPreferences load_session_id = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = load_session_id.getInt("session_id", 0);

        final Spinner spinner = (Spinner) findViewById(R.id.listselector);
        // The spinner lists must load before createpopup, because without a list_id the first
        // loaded id is used; that branch needs at least one list in the group.
        spinnercreatelist(groupid);
        if (list_id != null) {
            createpopup(String.valueOf(list_id));
        } else {
            createpopup(myListid.get(0).toString());
        }
        // The overrides only delegate to ArrayAdapter, so each spinner entry shows the matching
        // myListname string as plain text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListname) {

            public View getView(int position, View convertView, ViewGroup parent) {

                return super.getView(position, convertView, parent);
            }


            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // load first time
        if (list_id != null) {
            // Selects the list from the intent; curentposition is set here too because the
            // checklist and time buttons read it even if the user never touches the spinner.
            int pos = myListid.indexOf(String.valueOf(list_id));
            spinner.setSelection(pos);
            curentposition = pos;
        } else {
            spinner.setSelection(0);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Choosing a list reloads elementslibid and optlist, so the next add or edit
                // dialog offers that list's elements; existing rows keep their element ids.
                createpopup(myListid.get(i).toString());
                curentposition = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {


            }

        });

        // The list adapter reads the row lists directly, so later changes show after
        // notifyDataSetChanged or invalidateViews.
        MyListAdapter adapter1 = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(adapter1);

        Button select = (Button) findViewById(R.id.select);
        select.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                choosefromlist();
            }
        });




        Button checklist = (Button) findViewById(R.id.checklist);
        checklist.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(LightAlCreatePresetFreq.this, PresetCreateChecklist.class);
                i.putExtra("group_id", groupid);
                i.putExtra("group_name", nameshow_h.getText().toString());
                i.putExtra("desedit", desedit.getText().toString());
                // toArray makes fresh arrays of the current rows; since finish follows, these
                // extras are the only copy of the rows that outlives this screen.
                String[] celements = elements.toArray(new String[0]);
                String[] celementslaser = elementlaser.toArray(new String[0]);
                String[] celementsmin = elementsmin.toArray(new String[0]);
                String[] celementssec = elementssec.toArray(new String[0]);
                i.putExtra("celements", celements);
                i.putExtra("celementlaser", celementslaser);
                i.putExtra("celementsmin", celementsmin);
                i.putExtra("celementssec", celementssec);
                i.putExtra("listid", myListid.get(curentposition).toString());
                // Also passes the picker options, the ids and names of the selected list's
                // elements, which the time button does not send.
                String[] elementid = elementslibid.toArray(new String[0]);
                String[] elementslibname = elementslib.toArray(new String[0]);
                i.putExtra("elementid", elementid);
                i.putExtra("elementname", elementslibname);
                i.putExtra("back", 3);
                startActivity(i);
                finish();
            }
        });


        // back button
        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
        back.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                finish();
            }
        });
        // save to database
        ImageButton generate = (ImageButton) findViewById(R.id.imageButton2);
        generate.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                listsavetodb();

            }
        });

        // Sends the same row arrays and list id as the checklist button, without the picker
        // options, then closes this screen.
        ImageButton time = (ImageButton) findViewById(R.id.imageButton6);
        time.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(LightAlCreatePresetFreq.this, PresetCreateTimeSet.class);
                i.putExtra("group_id", groupid);
                i.putExtra("group_name", nameshow_h.getText().toString());
                i.putExtra("desedit", desedit.getText().toString());
                String[] celements = elements.toArray(new String[0]);
                String[] celementslaser = elementlaser.toArray(new String[0]);
                String[] celementsmin = elementsmin.toArray(new String[0]);
                String[] celementssec = elementssec.toArray(new String[0]);
                i.putExtra("celements", celements);
                i.putExtra("celementlaser", celementslaser);
                i.putExtra("celementsmin", celementsmin);
                i.putExtra("celementssec", celementssec);
                i.putExtra("listid", myListid.get(curentposition).toString());
                i.putExtra("back", 3);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Renders the row lists; the count comes from elements alone, so the other three lists must be
     * at least as long.
     */
    private class MyListAdapter extends BaseAdapter {
        public int getCount() {

            if (elements == null || elements.size() == 0) {
                return 0;
            } else {
                return elements.size();
            }
        }

        public Object getItem(int position) {
            if (elements == null || elements.size() == 0) {
                return null;
            } else {
                return elements.get(position);
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int positionclick, View view, final ViewGroup parent) {
            // A new row is inflated on every call without reusing view, and each bind runs two
            // library queries, for name and colour, on the row's element id.
            view = getLayoutInflater().inflate(R.layout.row_presetcre, null);
            TextView nameText = (TextView) view.findViewById(R.id.listname);
            TextView timeText = (TextView) view.findViewById(R.id.num);
            Button delete = (Button) view.findViewById(R.id.delbtn);

            // The name and frequency join into one label; a row whose element name is X with
            // frequency text 528 shows "X 528 Hz", and minutes 0 with seconds 1 show "0 : 1".
            nameText.setText(getelementname(elements.get(positionclick).toString()) + " " + elementlaser.get(positionclick).toString() + " Hz");
            timeText.setText(elementsmin.get(positionclick).toString() + " : " + elementssec.get(positionclick).toString());
            // Column 8 of the matching element row is parsed as the colour string for the label.
            nameText.setTextColor(Color.parseColor(getelecol(elements.get(positionclick).toString())));
            // Tapping the label opens the properties menu for this row's index.
            nameText.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    popup(positionclick);

                }
            });

            delete.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // positionclick was fixed when this row was bound. notifyDataSetChanged rebuilds
                    // every row afterwards, so the remaining rows pick up their shifted indices.
                    elements.remove(positionclick);
                    elementlaser.remove(positionclick);
                    elementsmin.remove(positionclick);
                    elementssec.remove(positionclick);
                    MyListAdapter.this.notifyDataSetChanged();
                }
            });

            return view;
        }
    }

    ;

    /**
     * Queries the element whose element_id matches id and returns its column 8, or null when
     * nothing matches or the query fails; with several matches the loop leaves the value of the
     * last row.
     */
    private String getelecol(String id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String colorget = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        colorget = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            // On a query error a toast is shown and the method returns whatever colorget holds,
            // null unless a row was already read.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return colorget;
    }

    /**
     * Same lookup as getelecol but returns column 2, which getView and the frequency-library menu
     * use as the element's display name.
     */
    private String getelementname(String id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String nameget = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        nameget = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return nameget;
    }

    /**
     * Writes the current rows to the session database as one session_list header row, then one
     * session_element row per entry, and closes the screen.
     */
    private void listsavetodb() {
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        String namelistsave = nameshow_h.getText().toString();
        String description = desedit.getText().toString();
        ContentValues cv = new ContentValues();
        // Maps groupid to the stored type: "6" to 1, "10" to 2, "5" to 3, "11" to 4, anything else
        // to 0; groupid is set only to "10" in this class, so the type saved is 2.
        if (groupid.equals("6")) {
            cv.put("type", 1);
        } else if (groupid.equals("5")) {
            cv.put("type", 3);
        } else if (groupid.equals("10")) {
            cv.put("type", 2);
        } else if (groupid.equals("11")) {
            cv.put("type", 4);
        } else {
            cv.put("type", 0);
        }
        cv.put("session_id", session_id);
        // totalscan starts at 0 and the date is the one captured when the screen opened.
        cv.put("totalscan", 0);
        cv.put("savelist_name", namelistsave);
        cv.put("date", formattedDate);
        cv.put("description", description);
        session_db.insert("session_list", null, cv);
        // get list id
        int savelistid = 0;
        // The loop overwrites savelistid for each row, so it ends with column 0 of the final row
        // the query yields, or 0 if none; that value links each element row below to the header.
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        savelistid = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {

        } finally {
            if (session_cursor != null) {
                session_cursor.close();
            }
        }
        // start insert element
        for (int i = 0; i < elements.size(); i++) {
            ContentValues elementvalu = new ContentValues();
            elementvalu.put("savelist_id", savelistid);
            // list_id comes from the launching intent, not from the spinner selection, and is null
            // when the intent carried none.
            elementvalu.put("list_id", list_id);
            elementvalu.put("element_id", elements.get(i));
            elementvalu.put("time", 0);
            elementvalu.put("min", elementsmin.get(i));
            elementvalu.put("sec", elementssec.get(i));
            elementvalu.put("color", elementlaser.get(i));
            elementvalu.put("location", i);
            elementvalu.put("group_id", groupid);
            session_db.insert("session_element", null, elementvalu);
        }
        session_db.close();
        // finish runs before the toast; the toast uses the application context rather than this
        // activity.
        finish();
        Toast.makeText(getApplicationContext(), namelistsave + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the properties menu for one row; which follows prporlist order: 0 replaces the
     * element, 1 types a frequency, and any other index picks a frequency from the library.
     */
    private void popup(int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));

        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    editlist(positionclick);
                } else if (which == 1) {
                    manualfrepop(positionclick);
                } else {
                    // optionfreqlibrary must run before popupfrelibrary, since it fills
                    // optfreqlibra and freqlibid, which that dialog shows and indexes into.
                    optionfreqlibrary();
                    String nameele = getelementname(elements.get(positionclick).toString());
                    popupfrelibrary(positionclick, nameele);
                }

            }
        });
        builder.show();
    }

    /**
     * Lists the group 11 lists loaded by optionfreqlibrary; picking one loads that list's
     * elements, which overwrites optfreqlibra, freqlibid and freqlilocte, and only then opens
     * popupelement, which shows the overwritten arrays.
     */
    private void popupfrelibrary(int positionclick, String nameele) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(optfreqlibra, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes freqlibid safely because optfreqlibra and freqlibid came from the
                // same loop in optionfreqlibrary.
                String listid = freqlibid.get(which).toString();
                optionfreqelement(listid);
                popupelement(positionclick);
            }
        });
        builder.show();
    }

    /**
     * Shows each element of the chosen library list as "name frequency Hz"; picking entry 1, say,
     * copies freqlilocte.get(1), that element's column 8, into this row's frequency.
     */
    private void popupelement(int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(optfreqlibra, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String freq = freqlilocte.get(which).toString();
                elementlaser.set(positionclick, freq);
                // The row count is unchanged, so redrawing the visible rows is enough.
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }

    /**
     * Prefills the input with the row's current frequency text; Set stores the typed text as is,
     * an empty string included, and Cancel leaves the row unchanged.
     */
    private void manualfrepop(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.frequency));
        builder.setMessage(getResources().getString(R.string.messagefreq));
        final EditText input = new EditText(this);
        input.setText(elementlaser.get(position).toString());
        // Numeric keyboard that allows a sign and a decimal point, so input such as -12.5 can be
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String getinput = input.getText().toString();
                elementlaser.set(position, getinput);
                list_view1.invalidateViews();

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        manualfreq = builder.create();
        manualfreq.show();
    }

    /**
     * Appends a row for the element picked from optlist: id from elementslibid at the same index,
     * frequency from getelefreq, and a default time of 0 minutes 1 second. notifyDataSetChanged is
     * needed because the row count grows.
     */
    private void choosefromlist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                elements.add(elementslibid.get(which));
                elementlaser.add(getelefreq(elementslibid.get(which)));
                elementsmin.add("0");
                elementssec.add("1");
                ((BaseAdapter) list_view1.getAdapter()).notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Returns column 7 of the matching element row; if no row matches, the query fails or the text
     * is empty, it falls back to lightaldefv, so a stored 10.0f becomes "10.0".
     */
    private String getelefreq(String id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String freqget = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        freqget = cursor_library.getString(7);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        if (freqget == null || freqget.isEmpty()) {
            freqget = String.valueOf(lightaldefv);
        }
        return freqget;
    }

    /**
     * Replaces only the element id at the row; its frequency and time stay as they were, so the
     * frequency shown can be the one set for the previous element.
     */
    private void editlist(int posisitonclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                elements.set(posisitonclick, elementslibid.get(which));
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }


    /**
     * Reloads the picker options for one library list: ids from column 0 and names from column 2
     * of each element whose list_id matches valueget. Both lists are cleared first so switching
     * lists never mixes entries, and with no matches optlist ends up empty.
     */
    private void createpopup(String valueget) {
        optlist = new CharSequence[]{};
        elementslibid.clear();
        elementslib.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{valueget});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String tryname = cursor_library.getString(2);
                        String tryid = cursor_library.getString(0);
                        elementslibid.add(tryid);
                        elementslib.add(tryname);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // Built from elementslib after the loop, so dialog index n lines up with
        // elementslibid.get(n).
        optlist = elementslib.toArray(new CharSequence[elementslib.size()]);
    }

    /**
     * Appends the id from column 0 and name from column 2 of each list in the given group; it
     * never clears, so a second call would duplicate spinner entries, and only onCreate calls it.
     */
    private void spinnercreatelist(String group_get) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[]{group_get});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String tryname = cursor_library.getString(2);
                        String tryid = cursor_library.getString(0);
                        myListname.add(tryname);
                        myListid.add(tryid);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
    }


    /**
     * The back key finishes the activity directly and still passes the event to the default
     * handler; other keys only reach the default handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads each list with group_id 11 into freqlib names and freqlibid ids, then rebuilds
     * optfreqlibra from the names; freqlilocte is emptied and stays empty here.
     */
    private void optionfreqlibrary() {
        optfreqlibra = new CharSequence[]{};
        freqlibid.clear();
        freqlib.clear();
        freqlilocte.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 11" , null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String tryname = cursor_library.getString(2);
                        String tryid = cursor_library.getString(0);
                        freqlibid.add(tryid);
                        freqlib.add(tryname);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        optfreqlibra = freqlib.toArray(new CharSequence[freqlib.size()]);
    }

    /**
     * Loads the elements of one frequency-library list: freqlibid gets ids, freqlilocte the raw
     * column 8 value, and freqlib a label of name, that value and Hz, so name A with 40 gives "A
     * 40 Hz". All three stay index-aligned with the rebuilt optfreqlibra.
     */
    private void optionfreqelement(String id) {
        optfreqlibra = new CharSequence[]{};
        freqlibid.clear();
        freqlib.clear();
        freqlilocte.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String tryfreq = cursor_library.getString(8);
                        String tryname = cursor_library.getString(2);
                        String tryid = cursor_library.getString(0);
                        freqlibid.add(tryid);
                        freqlib.add(tryname +  " " + tryfreq +  " Hz");
                        freqlilocte.add(tryfreq);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        optfreqlibra = freqlib.toArray(new CharSequence[freqlib.size()]);
    }
}
