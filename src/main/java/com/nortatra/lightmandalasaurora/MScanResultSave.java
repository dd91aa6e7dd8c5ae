/*
 * Shows the top scan results, up to seven, as a checklist and saves the checked ones as a named
 * session list. onCreate reads language and scan settings from the "setting" preferences and takes
 * parallel index, result and color arrays plus list and group ids from the launching Intent. It
 * then builds one Product per shown result for ListAdapter. Rows are labelled with names from the
 * library database and coloured when their value reaches a cut-off derived from the first row. The
 * save button gathers the checked Products into listchecked and listcheckedindex, and listsavetodb
 * writes them to the session database as one session_list row followed by one session_element row
 * per checked item.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds the scan data from the Intent and the list state that onCreate, the button listeners,
 * ListAdapter and listsavetodb share.
 */
public class MScanResultSave extends Activity {
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    /**
     * index, result and color are parallel arrays from the Intent: result[i] is an element id,
     * index[i] its numeric value as a string, and color[i] a code or colour string that getView
     * and listsavetodb read by position.
     */
    private String[] index;
    private String[] result;
    private String[] color;
    private String formattedDate = "";
    private int lang = 0;
    private int scanTime;
    private int session_id;
    private int scanoption = 0;
    private int levelscan = 0;
    /**
     * Percentage used to lower the highlight threshold checkcut; it is read from preferences with
     * 30 as the default.
     */
    private int sig=30;
    private String gid;
    private String list_id;
    private String nameshow;
    private ListView lvMain;
    /**
     * Element ids and shown values of the checked rows, appended together by the save button so
     * that position i in one list matches position i in the other.
     */
    private ArrayList<String> checklist = new ArrayList<String>();
    private ArrayList<String> checklistindex = new ArrayList<String>();
    private String[] listchecked;
    private String[] listcheckedindex;
    private EditText nameshow_h;
    private ListAdapter boxAdapter;
    private ArrayList<Product> products = new ArrayList<Product>();
    /**
     * Shown value of each row in display order; only its first entry is read, to compute checkcut.
     */
    private ArrayList<String> checkindex = new ArrayList<String>();
    private CheckBox checkbox;

    /**
     * Rows whose shown value is at least this number get a highlight colour in getView; it stays 0
     * when index is empty.
     */
    private int checkcut = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread policy so the database reads and writes in this activity, which all run
        // on the main thread, are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // lang picks the UI locale below; no branch sets a locale for values outside 0 to 6.
        lang = settings.getInt("language", 0);
        scanoption = settings.getInt("scanoption", 0);
        levelscan = settings.getInt("levelscan", 0);
        sig = settings.getInt("sig", 30);
        Configuration conf = new Configuration();
        if (lang == 0) {
            conf.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            conf.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            conf.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            conf.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            conf.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            conf.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            conf.locale = Locale.CHINESE;
        }
        // Applied before setContentView so the layout and the strings fetched below resolve in the
        // chosen language.
        getResources().updateConfiguration(conf, null);
        setContentView(R.layout.activity_mscanresultsave);
        Intent intent = getIntent();
        list_id = intent.getStringExtra("list_id");
        scanTime = intent.getIntExtra("i", 0);
        index = intent.getStringArrayExtra("index");
        result = intent.getStringArrayExtra("result");
        color = intent.getStringArrayExtra("color");
        formattedDate = intent.getStringExtra("date");
        gid = intent.getStringExtra("gid");
        // Prefills the editable save name with the library list's name, which is null if no list
        // row matches.
        nameshow = listname(list_id);
        nameshow_h = (EditText) findViewById(R.id.elementcre);
        nameshow_h.setText(nameshow);
        TextView scanoptiontext = (TextView) findViewById(R.id.scanoption);
        if (scanoption == 0) {
            scanoptiontext.setText(getResources().getString(R.string.quickscan));
        } else if (scanoption == 1) {
            scanoptiontext.setText(getResources().getString(R.string.biofeedbackscan));
        } else if (scanoption == 2) {
            scanoptiontext.setText(getResources().getString(R.string.biometricscan));
        }
        TextView totalscantext = (TextView) findViewById(R.id.timescan);
        totalscantext.setText(getResources().getString(R.string.scantime) + String.valueOf(scanTime));

        // The current session id comes from the separate "session" preferences, defaulting to 0,
        // and is stored with the saved list.
        SharedPreferences session_prefer_id = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = session_prefer_id.getInt("session_id", 0);
        // Builds at most seven Products. For scan options other than 0 each row shows its raw
        // index value. For option 0 each value is shifted by the value of the last shown row, so
        // that row shows 0; for example, index 50, 40, 30 gives 20, 10, 0.
        if (scanoption!=0) {
            if (result.length>=7){
                for (int i = 0; i < 7; i++) {
                    checkindex.add(index[i]);
                    products.add(new Product(result[i], index[i], false));
                }
            }else{
                for (int i = 0; i < result.length; i++) {
                    checkindex.add(index[i]);
                    products.add(new Product(result[i], index[i], false));
                }
            }
        }
        else {
            if (result.length < 7) {
                for (int i = 0; i < result.length; i++) {
                    // With fewer than seven results the base is the last result's value.
                    int last_value_index = Integer.parseInt(index[result.length - 1]);
                    int index_now = Integer.parseInt(index[i]) - last_value_index;
                    checkindex.add(String.valueOf(index_now));
                    products.add(new Product(result[i], String.valueOf(index_now), false));
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    // With seven or more results the base is always index[6], even when more
                    // results exist.
                    int last_value_index = Integer.parseInt(index[6]);
                    int index_now = Integer.parseInt(index[i]) - last_value_index;
                    checkindex.add(String.valueOf(index_now));
                    products.add(new Product(result[i], String.valueOf(index_now), false));
                }
            }
        }
        if (index.length!=0) {
            // checkcut is the first row's value less sig percent of it, in integer arithmetic: a
            // first value of 100 with sig 30 gives 100 - 3000/100 = 70, so rows of 70 or more are
            // highlighted.
            checkcut = Integer.parseInt(checkindex.get(0).toString());
            checkcut = checkcut - (checkcut * sig / 100);
        }
        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        // Size the list to show all rows at once
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // measure(0, 0) asks each row for its unconstrained size, and the summed heights
            // become the ListView height so every row is laid out at once.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // One divider sits between each pair of rows, hence count minus one.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        Button btn = (Button) findViewById(R.id.selectall);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allbtn switches between checking and unchecking every row. Each setChecked fires
                // the adapter's listener, which copies the state into that row's Product, so the
                // save button sees the change.
                if (allbtn == 0) {
                    int count = lvMain.getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        LinearLayout l = (LinearLayout) lvMain.getChildAt(i);
                        CheckBox cb = (CheckBox) l.findViewById(R.id.chktoscan);
                        cb.setChecked(true);
                    }
                    allbtn = 1;
                } else {
                    int count = lvMain.getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        LinearLayout l = (LinearLayout) lvMain.getChildAt(i);
                        CheckBox cb = (CheckBox) l.findViewById(R.id.chktoscan);
                        cb.setChecked(false);
                    }
                    allbtn = 0;
                }
            }
        });

        ImageButton btn1 = (ImageButton) findViewById(R.id.imageButton1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving anything.
                finish();
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
            }
        });
        ImageButton btn2 = (ImageButton) findViewById(R.id.imageButton2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBox already returns only the checked Products, so the p.box test passes for
                // each, and their ids and values are appended in list order.
                ArrayList<Product> box = boxAdapter.getBox();
                for (int i = 0; i < box.size(); i++) {
                    Product p = box.get(i);
                    if (p.box) {
                        checklist.add(p.elementid);
                        checklistindex.add(p.indexvalue);
                    }
                }
                // With nothing checked the user gets a toast and the screen stays open.
                if (checklist.size() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                } else {
                    listchecked = checklist.toArray(new String[0]);
                    listcheckedindex = checklistindex.toArray(new String[0]);
                    // listchecked and listcheckedindex must be set before this call because
                    // listsavetodb reads them.
                    listsavetodb();
                    finish();
                    overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                }
            }
        });
    }

    /**
     * Returns column 2 of the last list row whose list_id matches id with LIKE, or null if none
     * matches. On a SQLiteException it shows a toast and returns null, and the database opened
     * here is closed in finally.
     */
    private String listname(String id) {
        String name = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * Writes one session_list row for the save, then one session_element row per checked item, and
     * closes the session database at the end. It reads nameshow_h, gid, session_id, scanTime,
     * formattedDate, scanoption and levelscan, the checked arrays and the Intent arrays.
     */
    private void listsavetodb() {
        String savename;
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        savename = nameshow_h.getText().toString();
        ContentValues ct = new ContentValues();
        // Maps gid to the stored type: "6" to 1, "10" to 2, "5" to 3, "11" to 4, "13" to 6, and
        // any other gid to 0.
        if (gid.equals("6")) {
            ct.put("type", 1);
        }else if (gid.equals("10")) {
            ct.put("type", 2);
        }else if (gid.equals("5")) {
            ct.put("type", 3);
        }else if (gid.equals("11")) {
            ct.put("type", 4);
        }
        else if (gid.equals("13")) {
            ct.put("type", 6);
        }else {
            ct.put("type", 0);
        }
        ct.put("session_id", session_id);
        ct.put("totalscan", scanTime);
        ct.put("savelist_name", savename);
        ct.put("date", formattedDate);
        ct.put("scanoption", scanoption);
        ct.put("levelscan", levelscan);
        session_db.insert("session_list", null, ct);
        // The id stored with each element row is column 0 of the last row that the full
        // session_list query returns; it stays 0 if the query fails or returns nothing.
        int savelistid = 0;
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
        } catch (SQLiteException e) {
        } finally {
            if (session_cursor != null) {
                session_cursor.close();
            }
        }
        for (int i = 0; i < listchecked.length; i++) {
            ContentValues ct1 = new ContentValues();
            ct1.put("savelist_id", savelistid);
            ct1.put("list_id", list_id);
            ct1.put("element_id", listchecked[i]);
            // time holds the value shown on the row, which is shifted for scan option 0, while sec
            // below is derived from the raw index value.
            ct1.put("time", listcheckedindex[i]);
            // Finds the checked element's position in the Intent's result array to read its raw
            // index value and color; with duplicate ids the first match wins.
            int index_i = Arrays.asList(result).indexOf(listchecked[i]);
            String timesecCal = index[index_i];
            // Reduce to a single digit by repeatedly summing the digits
            while (timesecCal.length() != 1) {
                // For example "987" sums to 24, and 24 then sums to 6, which is stored as sec.
                int xc = 0;
                for (int xi = 0; xi < timesecCal.length(); xi++) {
                    xc += Character.getNumericValue(timesecCal.charAt(xi));
                }
                timesecCal = Integer.toString(xc);
            }
            ct1.put("min", 0);
            ct1.put("sec", Integer.parseInt(timesecCal));
            ct1.put("color", color[index_i]);
            // location is the item's order among the checked items, starting at 0, not its row
            // position in the list.
            ct1.put("location", i);
            ct1.put("video", "#000000");
            ct1.put("group_id", gid);
            session_db.insert("session_element", null, ct1);
        }
        session_db.close();
        // Confirms the save using the name typed in the edit field, not the list's original name.
        Toast.makeText(getApplicationContext(), savename + getResources().getString(R.string.issave), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns column 2 of the last element row matching id, or null. It opens and closes the
     * library database on every call, including once per list row.
     */
    private String elementname(String id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String elementname = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM 'element' Where element_id like ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elementname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elementname;
    }

    /**
     * Returns column 8 of the last element row whose element_id matches id, or null. getView
     * passes the result straight to Color.parseColor for group "10" rows.
     */
    private String getcolor(String id) {
        String cl = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        cl = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return cl;
    }

    /**
     * elementid holds the element id, indexvalue holds the value shown in brackets, and box is
     * the checked state.
     */
    private class Product {
        String elementid;
        String indexvalue;
        boolean box;

        Product(String p_elementid, String p_indexvalue, boolean p_box) {
            elementid = p_elementid;
            indexvalue = p_indexvalue;
            box = p_box;
        }
    }

    /**
     * Select-all toggle: 0 means the next click checks every row, and 1 means it unchecks them.
     */
    private int allbtn = 0;

    /**
     * Adapter over the activity's products list, held by reference, so the checked states its
     * listener writes are the ones getBox and the save button read.
     */
    private class ListAdapter extends BaseAdapter {

        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;

        ListAdapter(Context context, ArrayList<Product> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a row label from the element name plus, depending on gid, the color value in Hz,
         * a bracketed label for the code in group "13", or the shown value otherwise. It then
         * picks the text colour and binds the checkbox. Each call queries the library database
         * through elementname, and again through getcolor for highlighted group "10" rows.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final View v = view == null ? lInflater.inflate(R.layout.row_checkbox, viewGroup, false) : view;
            Product p = getProduct(position);
            TextView tv;
            tv = ((TextView) v.findViewById(R.id.listname));
            String name = elementname(p.elementid);
            String timesec = p.indexvalue;
            if (gid.equals("10")) {
                tv.setText(name + "(" + color[position] + " Hz)");
            }
            else if (gid.equals("13")) {
                // Codes 1 to 15 map to bracket labels; any other code sets no text in this call.
                if (color[position].equals("1")) {
                    tv.setText(name + "[FULL]");
                }else if (color[position].equals("2")) {
                    tv.setText(name + "[NIR]");
                }else if (color[position].equals("3")) {
                    tv.setText(name + "[RED]");
                }else if (color[position].equals("4")) {
                    tv.setText(name + "[VIOLET]");
                }else if (color[position].equals("5")) {
                    tv.setText(name + "[NIR&RED]");
                }else if (color[position].equals("6")) {
                    tv.setText(name + "[RED&VIOLET]");
                }else if (color[position].equals("7")) {
                    tv.setText(name + "[NIR&VIOLET]");
                }else if (color[position].equals("8")) {
                    tv.setText(name + "[NIR&RED&VIOLET]");
                }else if (color[position].equals("9")) {
                    tv.setText(name + "[SCALAR WAVE]");
                }else if (color[position].equals("10")) {
                    tv.setText(name + "[NIR&SCAL]");
                }else if (color[position].equals("11")) {
                    tv.setText(name + "[RED&SCAL]");
                }else if (color[position].equals("12")) {
                    tv.setText(name + "[VIOLET&SCAL]");
                }else if (color[position].equals("13")) {
                    tv.setText(name + "[NIR&RED&SCAL]");
                }else if (color[position].equals("14")) {
                    tv.setText(name + "[RED&VIOLET&SCAL]");
                }else if (color[position].equals("15")) {
                    tv.setText(name + "[NIR&VIOLET&SCAL]");
                }
            }
            else {
                tv.setText(name + "(" + timesec + ")");
            }
            // Grey by default; the branches below override it only for rows at or above checkcut.
            tv.setTextColor(Color.parseColor("#4d4d4d"));
            // Example: with checkcut 70, a row showing 75 is coloured by gid and a row showing 60
            // stays grey. For scan option 0 the comparison uses the shifted values, not the raw
            // index values.
            if (checkcut <= Integer.parseInt(timesec)) {
                // For gid "6" and "5" the color code picks a fixed colour, with white for unknown
                // codes. For "10" the colour comes from the element table, and other groups use
                // one fixed highlight.
                if (gid.equals("6")) {
                    if (color[position].equals("1")) {
                        tv.setTextColor(Color.parseColor("#ffffff"));
                    }else if (color[position].equals("2")) {
                        tv.setTextColor(Color.parseColor("#ff0000"));
                    }else if (color[position].equals("3")) {
                        tv.setTextColor(Color.parseColor("#00ff00"));
                    }else if (color[position].equals("4")) {
                        tv.setTextColor(Color.parseColor("#0000ff"));
                    }else if (color[position].equals("5")) {
                        tv.setTextColor(Color.parseColor("#ffff00"));
                    }else if (color[position].equals("6")) {
                        tv.setTextColor(Color.parseColor("#ff00ff"));
                    }else if (color[position].equals("7")) {
                        tv.setTextColor(Color.parseColor("#00ffff"));
                    }else {
                        tv.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
                else if (gid.equals("5")) {
                    if (color[position].equals("1")) {
                        tv.setTextColor(Color.parseColor("#ff00ff"));
                    }else if (color[position].equals("2")) {
                        tv.setTextColor(Color.parseColor("#0000ff"));
                    }else if (color[position].equals("3")) {
                        tv.setTextColor(Color.parseColor("#ff0000"));
                    }else {
                        tv.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
                else if (gid.equals("10")) {
                    tv.setTextColor(Color.parseColor(getcolor(p.elementid)));
                } else {
                    tv.setTextColor(Color.parseColor("#c8af7b"));
                }
            }
            // The listener and tag are set before setChecked because setChecked can fire the
            // listener, which reads the tag to find the Product. On a recycled view this keeps the
            // previous row's tag from being used. checkbox is an activity field that every row
            // overwrites.
            checkbox = ((CheckBox) v.findViewById(R.id.chktoscan));
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setOnCheckedChangeListener(myCheckChangList);
            checkbox.setTag(position);
            checkbox.setChecked(p.box);
            return v;
        }

        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The tag holds the adapter position set in getView.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        /**
         * Returns a new list of only the checked Products, in display order.
         */
        ArrayList<Product> getBox() {
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                if (p.box)
                    box.add(p);
            }
            return box;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the same slide-down animation as the close button, and the event still
        // goes to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
        }
        return super.onKeyDown(keyCode, event);
    }
}
