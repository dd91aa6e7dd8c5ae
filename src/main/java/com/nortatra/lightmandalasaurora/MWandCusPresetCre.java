/*
 * Builds a custom preset as an in-memory list of frequency steps and saves it to the MWand
 * database. Each step is a map in listlist with the keys listname, freq, func, time and color,
 * shown through the adapter that listcre rebuilds. Steps come from a typed-in dialog or from rows
 * of the frequencylist table, which frelistpop loads once in onCreate. Tapping a step opens a menu
 * to edit it, pick a function code, take a color from the library's element rows, or delete it.
 * Each change replaces or removes a map and then calls listcre. Saving inserts one preset row and
 * one preset_element row per step, then closes the screen.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MWandCusPresetCre extends Activity {
    private ListView list_viewcate = null;
    /**
     * Steps shown in the list and written on save, in display order; each map holds listname,
     * freq, func, time and color, and a row's index here is the position the list view reports.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    /**
     * Rows read from the frequencylist table by frelistpop, with keys listid, listname, freq, des
     * and col, kept in the same order as myListname and freqse.
     */
    private ArrayList<HashMap<String, String>> listlistpop = new ArrayList<HashMap<String, String>>();
    /**
     * Display labels built alongside listlistpop, one per row, then turned into freqse.
     */
    private ArrayList<String> myListname = new ArrayList<String>();
    /**
     * Scratch reference; each handler assigns a fresh map before filling it, so rows already in
     * listlist are never changed through it.
     */
    private HashMap<String, String> listmap = new HashMap<String, String>();
    /**
     * Menu labels for the dialogs: opt for the row menu, optnon for function codes, optadd for the
     * add menu, coloropt for element colors and freqse for the frequency library.
     */
    private CharSequence[] opt,optnon,optadd,coloropt,freqse;
    private CharSequence libopt[];
    private EditText nametosave;
    private String formattedDate;
    private AlertDialog deledia;
    /**
     * lang is the stored language index; lastid receives the preset id read back during a save.
     */
    private int lang,lastid;
    private SQLiteDatabase mwand_db,sql_library;
    private Cursor mwand_cursor,cursor_library;
    private DbHelperMWand mwand_helper;
    private DbHelperLibrary helper_library;
    /**
     * libid and libname are filled together by liblistopt, so the same index gives a list's id and
     * its name.
     */
    private ArrayList<String> libid = new ArrayList<String>();
    private ArrayList<String> libname = new ArrayList<String>();
    /**
     * colorid, colorname and colorloc are filled together by elementlistopt; colorloc holds the
     * color string that a chosen element writes into a step.
     */
    private ArrayList<String> colorid = new ArrayList<String>();
    private ArrayList<String> colorname = new ArrayList<String>();
    private ArrayList<String> colorloc = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // the name field.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Allows everything under the thread policy, so the database queries and inserts below,
        // which run on the main thread, are not flagged by StrictMode.
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);

        // The language index comes from the private "setting" preferences and defaults to 0, which
        // selects English.
        SharedPreferences langPre = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langPre.getInt("language", 0);

        Configuration config = new Configuration();
        // Indexes 0 to 6 each pick a locale; any other value leaves config.locale unassigned on
        // the new Configuration.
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
        }else if (lang == 5) {
            config.locale = new Locale("vi", "VN");
        }else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // The locale is applied before setContentView, so the layout and every getString call
        // below resolve in the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_presetcuscre);

        // The timestamp is captured once, when the screen opens, in the form day-month-year
        // hour:minute, and is saved as pre_temp1 whatever time the save happens.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = sdf.format(cal.getTime());

        ImageView imageView = (ImageView) findViewById(R.id.elemenetlogo);
        imageView.setImageResource(R.drawable.icowand);

        // editfunc stores the tapped index plus one, so a label's position here is its func code:
        // wandfunc1 to wandfunc8 give 1 to 8, wandfunc14 gives 9, wandfunc9 to wandfunc13 give 10
        // to 14, and wandfunc15 gives 15.
        optnon = new CharSequence[] { getResources().getString(R.string.wandfunc1), getResources().getString(R.string.wandfunc2),
                getResources().getString(R.string.wandfunc3), getResources().getString(R.string.wandfunc4),
                getResources().getString(R.string.wandfunc5), getResources().getString(R.string.wandfunc6),
                getResources().getString(R.string.wandfunc7), getResources().getString(R.string.wandfunc8),getResources().getString(R.string.wandfunc14),
                getResources().getString(R.string.wandfunc9), getResources().getString(R.string.wandfunc10), getResources().getString(R.string.wandfunc11),
                getResources().getString(R.string.wandfunc12), getResources().getString(R.string.wandfunc13), getResources().getString(R.string.wandfunc15)
               };

        // The order must match popup: index 0 edits, 1 picks a function, 2 picks a library color,
        // and anything else deletes.
        opt = new CharSequence[] { getResources().getString(R.string.edit),getResources().getString(R.string.functionselection), getResources().getString(R.string.lightalchemy), getResources().getString(R.string.delete)};
        // The order must match popupadd: index 0 opens the frequency library, 1 opens the empty
        // entry dialog.
        optadd = new CharSequence[] { getResources().getString(R.string.frequencylibrary),getResources().getString(R.string.addnewfreq)};

        nametosave = (EditText) findViewById(R.id.elementcre);
        // Loads the frequency library once here, so the library menu shows the table as it was
        // when the screen opened.
        frelistpop();

        list_viewcate = (ListView) findViewById(R.id.listview);
        // Binds the list view to listlist, which is still empty at this point.
        listcre();
        ImageButton btnexit = (ImageButton) findViewById(R.id.imageButton1);
        btnexit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btnsave = (ImageButton) findViewById(R.id.imageButton2);
        btnsave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving writes the preset, shows a toast and closes this screen.
                listsavetodb();
            }
        });

        Button bt = (Button) findViewById(R.id.select);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupadd();//popup menu add
            }
        });


    }

    /**
     * Creates a new adapter over listlist and reattaches it together with the click listener;
     * every handler that changes listlist calls this method instead of notifying an existing
     * adapter.
     */
    private void listcre() {
        SimpleAdapter adapter = new SimpleAdapter(MWandCusPresetCre.this, listlist, R.layout.row_listincludenumber, new String[] { "listname", "freq" }, new int[] { R.id.list, R.id.num }) {

            public View getView(int position, View convertView, ViewGroup parent) {
                // A row view is inflated only when the list has no recycled view to reuse.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView list_name = (TextView) convertView.findViewById(R.id.list);
                list_name.setText(listlist.get(position).get("listname")+" "+listlist.get(position).get("freq") + " Hz");

                // Turns the stored func code into a label for codes "1" to "15"; any other code
                // shows an empty label. A step named A with freq "10" and func "5" shows as "A 10
                // Hz - NIR&RED".
                String showfunction = listlist.get(position).get("func");
                if(listlist.get(position).get("func").equals("1")){showfunction = "FULL";}
                else if(listlist.get(position).get("func").equals("2")){showfunction = "NIR";}
                else if(listlist.get(position).get("func").equals("3")){showfunction = "RED";}
                else if(listlist.get(position).get("func").equals("4")){showfunction = "VIOLET";}
                else if(listlist.get(position).get("func").equals("5")){showfunction = "NIR&RED";}
                else if(listlist.get(position).get("func").equals("6")){showfunction = "RED&VIOLET";}
                else if(listlist.get(position).get("func").equals("7")){showfunction = "NIR&VIOLET";}
                else if(listlist.get(position).get("func").equals("8")){showfunction = "NIR&RED&VIOLET";}
                else if(listlist.get(position).get("func").equals("9")){showfunction = "SCALAR WAVE";}
                else if(listlist.get(position).get("func").equals("10")){showfunction = "NIR&SCAL";}
                else if(listlist.get(position).get("func").equals("11")){showfunction = "RED&SCAL";}
                else if(listlist.get(position).get("func").equals("12")){showfunction = "VIOLET&SCAL";}
                else if(listlist.get(position).get("func").equals("13")){showfunction = "NIR&RED&SCAL";}
                else if(listlist.get(position).get("func").equals("14")){showfunction = "RED&VIOLET&SCAL";}
                else if(listlist.get(position).get("func").equals("15")){showfunction = "NIR&VIOLET&SCAL";}
                else{showfunction = "";}
                list_name.setText(listlist.get(position).get("listname")+" "+listlist.get(position).get("freq") + " Hz - "+showfunction);
                // The color must be a string Color.parseColor accepts, such as "#c8af7b"; anything
                // else throws IllegalArgumentException while the row is drawn.
                list_name.setTextColor(Color.parseColor(listlist.get(position).get("color").toString()));
                TextView num_time = (TextView) convertView.findViewById(R.id.num);
                // The time value is shown as stored, with no conversion.
                num_time.setText(listlist.get(position).get("time") + " Seconds");
                return convertView;
            }
        };

        list_viewcate.setAdapter(adapter);

        // The reported position is the index into listlist, and it is handed on to the row menu.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                popup(position);

            }
        });
        list_viewcate.invalidate();
    }
    /**
     * Opens a dialog prefilled from the step at index lsitid; confirming replaces that step with a
     * new map holding the edited name, frequency and seconds.
     */
    private void editlist(final int lsitid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.infoedit);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);
        tv.setText(R.string.freqname);
        layout.addView(tv);

        final EditText nameadd = new EditText(this);
        // Names are cut to 15 characters as they are typed.
        InputFilter filter = new InputFilter.LengthFilter(15);
        nameadd.setFilters(new InputFilter[] { filter });
        nameadd.setText(listlist.get(lsitid).get("listname"));
        layout.addView(nameadd);

        TextView tv1 = new TextView(this);
        tv1.setText(R.string.frequency);
        layout.addView(tv1);

        final EditText freqadd = new EditText(this);
        // Numeric keyboard that allows a decimal point, so "7.83" can be typed; parsing below
        // still guards against text it cannot read.
        freqadd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        freqadd.setText(listlist.get(lsitid).get("freq"));
        layout.addView(freqadd);

        TextView tv2 = new TextView(this);
        tv2.setText(R.string.second);
        layout.addView(tv2);

        final EditText periodedit = new EditText(this);
        // The seconds field takes digits only, without a decimal point.
        periodedit.setInputType(InputType.TYPE_CLASS_NUMBER);
        periodedit.setText(listlist.get(lsitid).get("time"));
        layout.addView(periodedit);

        builder.setView(layout);

        builder.setPositiveButton(R.string.addbtn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String freqname = nameadd.getText().toString();
                String freadd = freqadd.getText().toString();
                String setpreadd = periodedit.getText().toString();
                // A blank seconds field is stored as "1".
                if (setpreadd == null || setpreadd.equals("")||setpreadd.isEmpty()){
                    setpreadd = "1";
                }
                // A blank frequency stays "1"; text Double.parseDouble rejects is read as 1, which
                // formats to "1".
                String actualfre = "1";
                if(freadd!=null&&!freadd.isEmpty()){
                    double setfreque;
                    try {
                        setfreque = Double.parseDouble(freadd);
                    } catch (NumberFormatException e) {
                        setfreque = 1;
                    }

                    // Frequencies above 40000000 are clamped. Below that, the value is rounded to
                    // at most two decimals and trailing zeros are dropped: 10.0 gives "10", 0.126
                    // gives "0.13", and 0.5 gives ".5" because the pattern has no forced integer
                    // digit. The decimal separator is always a point.
                    if(setfreque>40000000){
                        actualfre = "40000000";
                    }else{
                        DecimalFormat df = new DecimalFormat("########.##", new DecimalFormatSymbols(Locale.US));
                        actualfre = String.valueOf(df.format(setfreque));
                    }
                }

                // The edited step keeps its func and color, read from the old map at the same
                // index before it is replaced.
                listmap = new HashMap<String, String>();
                listmap.put("listname", freqname);
                listmap.put("freq", actualfre);
                listmap.put("func",listlist.get(lsitid).get("func"));
                listmap.put("time", setpreadd);
                listmap.put("color", listlist.get(lsitid).get("color"));

                // set keeps the step at the same position, so its place in the list does not
                // change.
                listlist.set(lsitid, listmap);
                listcre();
            }
        });
        // Cancel only closes the dialog; listlist is left as it was.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Opens an empty dialog for a new step; on confirm the input goes through the same checks as
     * editlist and is appended with func "1" and color "#c8af7b".
     */
    private void insertnewfreq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customligpre);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);
        tv.setText(R.string.freqname);
        layout.addView(tv);

        final EditText nameadd = new EditText(this);
        InputFilter filter = new InputFilter.LengthFilter(15);
        nameadd.setFilters(new InputFilter[] { filter });
        layout.addView(nameadd);

        TextView tv1 = new TextView(this);
        tv1.setText(R.string.frequency);
        layout.addView(tv1);

        final EditText freqadd = new EditText(this);
        freqadd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(freqadd);

        TextView tv2 = new TextView(this);
        tv2.setText(R.string.second);
        layout.addView(tv2);

        final EditText periodedit = new EditText(this);
        periodedit.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(periodedit);

        builder.setView(layout);

        builder.setPositiveButton(R.string.addbtn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String freqname = nameadd.getText().toString();
                String freadd = freqadd.getText().toString();
                String setpreadd = periodedit.getText().toString();
                if (setpreadd == null || setpreadd.equals("")||setpreadd.isEmpty()){
                    setpreadd = "1";
                }
                String actualfre = "1";
                if(freadd!=null&&!freadd.isEmpty()){
                    double setfreque;
                    try {
                        setfreque = Double.parseDouble(freadd);
                    } catch (NumberFormatException e) {
                        setfreque = 1;
                    }

                    // Same clamp and rounding as in editlist: "3.456" becomes "3.46", and
                    // "50000000" becomes "40000000".
                    if(setfreque>40000000){
                        actualfre = "40000000";
                    }else{
                        DecimalFormat df = new DecimalFormat("########.##", new DecimalFormatSymbols(Locale.US));
                        actualfre = String.valueOf(df.format(setfreque));
                    }
                }

                listmap = new HashMap<String, String>();
                listmap.put("listname", freqname);
                listmap.put("freq", actualfre);
                // New steps start on func code 1, which the list shows as FULL.
                listmap.put("func","1");
                listmap.put("time", setpreadd);
                // This default color is written as "#000000" when the preset is saved.
                listmap.put("color", "#c8af7b");

                // Appends the new step at the end of the list.
                listlist.add(listmap);
                listcre();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Same dialog as insertnewfreq, with the name and frequency prefilled from a frequency library
     * row; the seconds field starts empty and defaults to "1".
     */
    private void insertnewfreqlist(String listn,String listf) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customligpre);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);
        tv.setText(R.string.freqname);
        layout.addView(tv);

        final EditText nameadd = new EditText(this);
        InputFilter filter = new InputFilter.LengthFilter(15);
        nameadd.setFilters(new InputFilter[] { filter });
        nameadd.setText(listn);
        layout.addView(nameadd);

        TextView tv1 = new TextView(this);
        tv1.setText(R.string.frequency);
        layout.addView(tv1);

        final EditText freqadd = new EditText(this);
        freqadd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        freqadd.setText(listf);
        layout.addView(freqadd);

        TextView tv2 = new TextView(this);
        tv2.setText(R.string.second);
        layout.addView(tv2);

        final EditText periodedit = new EditText(this);
        periodedit.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(periodedit);

        builder.setView(layout);

        builder.setPositiveButton(R.string.addbtn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String freqname = nameadd.getText().toString();
                String freadd = freqadd.getText().toString();
                String setpreadd = periodedit.getText().toString();
                if (setpreadd == null || setpreadd.equals("")||setpreadd.isEmpty()){
                    setpreadd = "1";
                }
                String actualfre = "1";
                if(freadd!=null&&!freadd.isEmpty()){
                    double setfreque;
                    try {
                        setfreque = Double.parseDouble(freadd);
                    } catch (NumberFormatException e) {
                        setfreque = 1;
                    }

                    // A library frequency passes through the same formatting, so "7.830" is stored
                    // as "7.83".
                    if(setfreque>40000000){
                        actualfre = "40000000";
                    }else{
                        DecimalFormat df = new DecimalFormat("########.##", new DecimalFormatSymbols(Locale.US));
                        actualfre = String.valueOf(df.format(setfreque));
                    }
                }

                listmap = new HashMap<String, String>();
                listmap.put("listname", freqname);
                listmap.put("freq", actualfre);
                listmap.put("func","1");
                listmap.put("time", setpreadd);
                listmap.put("color", "#c8af7b");

                // Library picks are appended too, with the same default func and color as typed
                // entries.
                listlist.add(listmap);
                listcre();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * positionclick is the row position, not a function code. It is passed on to every action.
     */
    private void popup(final int positionclick) {
        // Row menu; the chosen index selects the action, and each action works on the same step
        // index.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(opt, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    editlist(positionclick);
                } else if(which == 1){
                    editfunc(positionclick);
                }else if(which == 2){
                    // Order matters here. liblistopt fills libopt, libid and libname
                    // synchronously, and popuplist shows libopt, so it must run first.
                    liblistopt();
                    popuplist(positionclick);
                }else{
                    // Delete asks for confirmation before it removes anything.
                    confirmdel(positionclick);
                }
            }
        });
        builder.show();
    }
    /**
     * Shows the library lists from libopt; the tapped index is also valid for libid and libname
     * because all three were built in one pass.
     */
    private void popuplist(final int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightalchemy));
        builder.setItems(libopt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                // The list id limits the element query, and the list name becomes the title of the
                // next menu.
                String listid = libid.get(which).toString();
                String listname = libname.get(which).toString();
                // elementlistopt must rebuild coloropt and colorloc before popupelement shows them,
                // because the chosen index reads colorloc.
                elementlistopt(listid);
                popupelement(positionclick,listname);
            }
        });
        builder.show();
    }
    /**
     * Shows the elements of one library list; choosing one replaces the step at positionclick with
     * a copy whose color is the element's colorloc value.
     */
    private void popupelement(final int positionclick, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(coloropt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                // colorloc was filled in the same loop as the labels in coloropt, so the tapped
                // index picks the matching color.
                String color = colorloc.get(which).toString();

                listmap = new HashMap<String, String>();
                listmap.put("listname", listlist.get(positionclick).get("listname"));
                listmap.put("freq", listlist.get(positionclick).get("freq"));
                listmap.put("func", listlist.get(positionclick).get("func"));
                listmap.put("time", listlist.get(positionclick).get("time"));
                listmap.put("color", color);

                // Only the color changes; the name, frequency, func and time are copied across
                // from the old map.
                listlist.set(positionclick, listmap);
                listcre();

            }
        });
        builder.show();
    }

    /**
     * Loads the element rows of one library list into the parallel color lists, using column 0 for
     * the id, column 2 for the name and column 8 for the color.
     */
    private void elementlistopt(String listd) {
        // The three lists are cleared first so that entries from a previously chosen list do not
        // carry over into the menu.
        coloropt = new CharSequence[] {};

        colorid.clear();
        colorname.clear();
        colorloc.clear();
        helper_library = new DbHelperLibrary(this);
        // Each call opens its own helper and database, and both are closed in the finally block
        // below.
        sql_library = helper_library.getWritableDatabase();

        try {
            // The id is bound as a parameter; when it contains no % or _, LIKE matches it as plain
            // text.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[] { listd });
            cursor_library.moveToFirst();
            // moveToFirst returns false on an empty result, so the loop is skipped and the menu
            // has no items.
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String n1 = cursor_library.getString(2);
                    String xid = cursor_library.getString(0);
                    String col = cursor_library.getString(8);

                    colorid.add(xid);
                    colorname.add(n1);
                    colorloc.add(col);

                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // Built after the finally block, so if the query fails the menu is made from whatever rows
        // were read before the failure.
        coloropt = colorname.toArray(new CharSequence[colorname.size()]);
    }
    /**
     * Loads the library lists whose group_id matches 10, using column 0 as the id and column 2 as
     * the name, into libid, libname and libopt.
     */
    private void liblistopt() {
        libopt = new CharSequence[] {};
        libid.clear();
        libname.clear();

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10", null);
            cursor_library.moveToFirst();
            // An empty result skips the loop and leaves the lists empty, which gives popuplist a
            // menu with no items.
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String n1 = cursor_library.getString(2);
                    String xid = cursor_library.getString(0);

                    libid.add(xid);
                    libname.add(n1);

                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // libopt is rebuilt from libname, so its order matches libid.
        libopt = libname.toArray(new CharSequence[libname.size()]);}

    /**
     * Lets the user set the func code of one step; the other four keys are copied from the old
     * map.
     */
    private void editfunc(final int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                listmap = new HashMap<String, String>();
                listmap.put("listname", listlist.get(positionclick).get("listname"));
                listmap.put("freq", listlist.get(positionclick).get("freq"));
                // The code is the tapped index plus one: the first label stores "1", shown as
                // FULL, and the ninth stores "9", shown as SCALAR WAVE.
                String func = String.valueOf(which + 1);
                listmap.put("func", func);
                listmap.put("time", listlist.get(positionclick).get("time"));
                listmap.put("color", listlist.get(positionclick).get("color"));
                listlist.set(positionclick, listmap);
                listcre();
            }
        });
        builder.show();

    }
    private void confirmdel(final int listitem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.presetdelete));
        // The message names the step, so the user sees which entry is about to be removed.
        builder.setMessage(listlist.get(listitem).get("listname")+" "+getResources().getString(R.string.confirmtodelete))
                .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removing shifts every later step up by one; listcre rebinds the view so
                        // the positions match listlist again.
                        listlist.remove(listitem);
                        listcre();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only dismisses the dialog.
                        dialog.cancel();
                    }
                });
        // The created dialog is kept in deledia before it is shown.
        deledia = builder.create();
        deledia.show();
    }
    /**
     * Writes the preset header and then one element row per step, closes the database, shows a
     * toast and finishes the activity.
     */
    private void listsavetodb() {

        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();

        // The preset name is saved exactly as typed, even when it is empty.
        String namcus = nametosave.getText().toString();

        ContentValues pre = new ContentValues();
        // The header row gets the name, an empty description and the timestamp taken in onCreate.
        pre.put("pre_name", namcus);
        pre.put("pre_des", "");
        pre.put("pre_temp1", formattedDate);
        mwand_db.insert("preset", null, pre);

        // The loop leaves lastid set to the first column of the last row the query returns, and
        // that value becomes pre_id for every element row; if no row is read, lastid keeps its
        // earlier value, 0 on the first save.
        try {
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM preset", null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null && mwand_cursor.moveToFirst()) {
                do {
                    lastid = mwand_cursor.getInt(0);
                } while (mwand_cursor.moveToNext());
            }
        } catch (SQLiteException e) {
        } finally {
            mwand_cursor.close();
        }

        // Steps are inserted in list order; an empty list still saves the header row, with no
        // element rows.
        for(int i=0; i<listlist.size(); i++){
            ContentValues pree = new ContentValues();
            pree.put("pre_id", lastid);
            pree.put("pre_freq", listlist.get(i).get("freq"));
            pree.put("pre_func", listlist.get(i).get("func"));
            // Seconds go into pre_etemp1, the color into pre_etemp2 and the name into pre_etemp3.
            pree.put("pre_etemp1", listlist.get(i).get("time"));
            String cola = listlist.get(i).get("color");
            // The default color given to new steps is stored as "#000000", so a step that never
            // got a library color is saved in black.
            if(cola.equals("#c8af7b")){
                cola = "#000000";
            }
            pree.put("pre_etemp2", cola);
            pree.put("pre_etemp3", listlist.get(i).get("listname"));
            mwand_db.insert("preset_element", null, pree);

        }
        // The database is closed before the activity finishes; the toast joins the name to the
        // generated string with no space between them.
        mwand_db.close();
        Toast.makeText(getApplicationContext(), namcus + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        finish();

    }
    /**
     * Back finishes the activity and then still passes the key to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Reads every frequencylist row into listlistpop and myListname, using column 0 for the id, 1
     * for the frequency, 2 for the name, 3 for the description and 4 for the color.
     */
    private void frelistpop() {
        listlistpop.clear();
        myListname.clear();

        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();

        try {
                mwand_cursor = mwand_db.rawQuery("SELECT * FROM frequencylist", null);

            mwand_cursor.moveToFirst();
            if (mwand_cursor != null && mwand_cursor.moveToFirst()) {
                do {
                    // A fresh map is made for each row, so the rows in listlistpop stay separate
                    // objects.
                    listmap = new HashMap<String, String>();
                    String listid = mwand_cursor.getString(0);
                    String listn = mwand_cursor.getString(2);
                    String listf = mwand_cursor.getString(1);
                    String listd = mwand_cursor.getString(3);
                    String listc = mwand_cursor.getString(4);
                    listmap.put("listid", listid);
                    listmap.put("listname", listn);
                    // The label puts the name before the frequency; a row named A at 10 shows as
                    // "A : 10 Hz".
                    myListname.add(listn+" : "+listf+" Hz");
                    listmap.put("freq", listf);
                    listmap.put("des", listd);
                    // A null or empty color is stored as "#000000".
                    if(listc!=null&&!listc.isEmpty()){
                        listmap.put("col", listc);
                    }else{
                        listmap.put("col", "#000000");
                    }
                    listlistpop.add(listmap);
                } while (mwand_cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            mwand_cursor.close();
            mwand_db.close();
        }
        // freqse holds the same rows as listlistpop, in the same order, so the no-argument
        // popupelement can index listlistpop by the clicked position.
        freqse = myListname.toArray(new CharSequence[myListname.size()]);
    }
    /**
     * This overload, which takes no arguments, lists the frequency library; picking a row opens
     * the entry dialog prefilled with that row's name and frequency.
     */
    private void popupelement() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.frequencylibrary));
        builder.setItems(freqse, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

                insertnewfreqlist(listlistpop.get(which).get("listname"),listlistpop.get(which).get("freq"));

            }
        });
        builder.show();
    }
    /**
     * Add menu: index 0 picks from the frequency library and index 1 opens an empty entry dialog;
     * any other index does nothing.
     */
    private void popupadd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.custompreset));
        builder.setItems(optadd, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    popupelement();
                } else if(which == 1){
                    insertnewfreq();
                }

            }
        });
        builder.show();
    }


}
