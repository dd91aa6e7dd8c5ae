/*
 * Shows up to seven scan results handed over in the launching Intent as a checkable list, and
 * saves the rows the user ticks as a named preset in the session database. onCreate reads the
 * language, scan settings and threshold from preferences, then reads the parallel index, result
 * and color arrays from the extras. It turns the leading entries into Product rows and binds them
 * through ListAdapter. Each row's checkbox writes its state back into its Product, which is the
 * only place selection is stored. The save button collects the ticked Products and calls
 * listsavetodb, which writes one session_list row and then one session_element row per ticked
 * element, looking up details in the library database along the way.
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

public class MScanResultSaveCombine extends Activity {
    private String head;
    private String gid;
    private String nameshow;
    private int scantime;
    private EditText nameshow_h;
    /**
     * Parallel arrays from the Intent: position i in index, result and color all describe the same
     * scan result, and later lookups rely on that alignment.
     */
    private String[] index;
    private String[] result;
    private String[] color;
    private int lang;
    private int scanoption;
    private int levelscan;
    private int session_id;
    private int countgrey = 0;
    private int sig;
    private String formattedDate;
    /**
     * Filled only when save is pressed with at least one row ticked; listchecked holds element ids
     * and listcheckedindex the matching shown index values, pair by pair.
     */
    private String[] listchecked;
    private String[] listcheckedindex;
    private ArrayList<String> checklist = new ArrayList<String>();
    private ArrayList<String> checklistindex = new ArrayList<String>();
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private Cursor session_cursor;
    private ArrayList<Product> products = new ArrayList<Product>();
    /**
     * Index values as shown in the list, in the same order as products; the first entry seeds
     * checkcut.
     */
    private ArrayList<String> checkindex = new ArrayList<String>();
    private ListAdapter boxAdapter;
    /**
     * Highlight threshold: rows whose shown index is at or above this value get a group-specific
     * text color in getView.
     */
    private int checkcut = 0;
    private ListView lvMain;
    /**
     * Reassigned on every getView call, so it only ever refers to the checkbox of the row bound
     * most recently.
     */
    private CheckBox rowcheckbox;
    /**
     * Toggle for the select-all button: 0 means the next press ticks every row, 1 means it clears
     * them.
     */
    private int allbtn = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Database reads and writes in this activity, including the lookups made while binding
        // rows, run on the UI thread; this policy lets them through without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //get lang and scanoption and Sig
        SharedPreferences langoption = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langoption.getInt("language", 0);
        scanoption = langoption.getInt("scanoption", 0);
        levelscan = langoption.getInt("levelscan", 0);
        sig = langoption.getInt("sig", 30);
        // Language code 0-6 from preferences picks the locale, and it is applied before
        // setContentView so the layout and its strings load in that language.
        final Configuration configuration = new Configuration();
        if (lang == 0) {  // ENG
            configuration.locale = Locale.ENGLISH;
        } else if (lang == 1) {  // TW
            configuration.locale = new Locale("zh", "TW");
        } else if (lang == 2) {  // JA
            configuration.locale = Locale.JAPANESE;
        } else if (lang == 3) {  // RU
            configuration.locale = new Locale("ru", "RU");
        } else if (lang == 4) {  // HU
            configuration.locale = new Locale("hu", "HU");
        } else if (lang == 5) {  // VI
            configuration.locale = new Locale("vi", "VN");
        } else if (lang == 6) {  // ch
            configuration.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(configuration, null);

        setContentView(R.layout.activity_mscanresultsave);

        Intent intent = getIntent();
        head = intent.getStringExtra("head");
        gid = intent.getStringExtra("gid");
        // The "i" extra is the scan count, shown after the scantime label.
        scantime = intent.getIntExtra("i", 0);
        index = intent.getStringArrayExtra("index");
        result = intent.getStringArrayExtra("result");
        color = intent.getStringArrayExtra("color");
        formattedDate = intent.getStringExtra("date");

        nameshow_h = (EditText) findViewById(R.id.elementcre);
        nameshow_h.setText(head);
        nameshow = head;

        //show scan option
        TextView txtscanoption = (TextView) findViewById(R.id.scanoption);
        if (scanoption == 0) {
            txtscanoption.setText(getResources().getString(R.string.quickscan));
        } else if (scanoption == 1) {
            txtscanoption.setText(getResources().getString(R.string.biofeedbackscan));
        } else if (scanoption == 2) {
            txtscanoption.setText(getResources().getString(R.string.biometricscan));
        }

        TextView time = (TextView) findViewById(R.id.timescan);
        time.setText(getResources().getString(R.string.scantime) + String.valueOf(scantime));

        // The current session id is read here and written into the session_list row on save.
        SharedPreferences session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = session.getInt("session_id", 0);

        // take at most the first 7 results
        if (scanoption != 0) {
            if (result.length >= 7) {
                for (int i = 0; i < 7; i++) {
                    int ind2 = i;
                    checkindex.add(index[ind2]);
                    products.add(new Product(result[i], index[ind2], false));
                }
            } else {
                for (int i = 0; i < result.length; i++) {
                    int ind2 = i;
                    checkindex.add(index[ind2]);
                    products.add(new Product(result[i], index[ind2], false));
                }
            }
        } else { // quick scan: index relative to the last shown result
            if (result.length < 7) {
                for (int i = 0; i < result.length; i++) {
                    // Quick scan shows each index relative to the last shown entry, so the last
                    // row reads 0; for index {"90","80","70"} with three results the rows get 20,
                    // 10 and 0.
                    int temp = Integer.parseInt(index[result.length - 1]);
                    int ind2 = i;
                    int calc = Integer.parseInt(index[ind2]) - temp;
                    checkindex.add(String.valueOf(calc));
                    products.add(new Product(result[i], String.valueOf(calc), false));
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    // With seven or more results only the first seven are shown, so the seventh
                    // entry is the baseline and becomes 0.
                    int temp = Integer.parseInt(index[6]);
                    int ind2 = i;
                    int calc = Integer.parseInt(index[ind2]) - temp;
                    checkindex.add(String.valueOf(calc));
                    products.add(new Product(result[i], String.valueOf(calc), false));
                }
            }
        }

        // The threshold is the first shown index lowered by sig percent, with integer division;
        // with sig 30 and a first value of 90, 27 is subtracted and checkcut becomes 63.
        if (index.length != 0) {
            checkcut = Integer.parseInt(checkindex.get(0).toString());
            int sigdigit = (sig * checkcut) / 100;
            checkcut = checkcut - sigdigit;
        }

        // The adapter keeps a reference to the same products list rather than a copy, so checkbox
        // changes made through it are seen by the save handler.
        boxAdapter = new ListAdapter(this, products);
        // настраиваем список
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        //measure all rows and set the list height manually
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0, len = boxAdapter.getCount(); i < len; i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Row heights plus one divider between each pair of rows give a list height that fits
        // every row, so the list never scrolls on its own and every row is laid out at once.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        //select all button
        Button btnselectall = (Button) findViewById(R.id.selectall);
        btnselectall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting each checkbox fires the adapter's change listener, which is what updates
                // Product.box; the save handler reads that field, not the checkbox views.
                if (allbtn == 0) { //if press check all
                    int count = lvMain.getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        // Children are looked up by their on-screen index and assumed to match
                        // adapter positions.
                        LinearLayout itemLayout = (LinearLayout) lvMain.getChildAt(i); // Find by under LinearLayout
                        CheckBox checkbox = (CheckBox) itemLayout.findViewById(R.id.chktoscan);
                        checkbox.setChecked(true);
                    }
                    allbtn = 1;
                } else { //if press uncheck all
                    int count = lvMain.getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        LinearLayout itemLayout = (LinearLayout) lvMain.getChildAt(i); // Find by under LinearLayout
                        CheckBox checkbox = (CheckBox) itemLayout.findViewById(R.id.chktoscan);
                        checkbox.setChecked(false);
                    }
                    allbtn = 0;
                }

            }
        });

        //CANCEL BUTTON
        ImageButton btncancel = (ImageButton) findViewById(R.id.imageButton1);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving; nothing was written to either database yet.
                finish();
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
            }
        });

        //button SAVE LIST
        ImageButton btnsave = (ImageButton) findViewById(R.id.imageButton2);
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // СОСТАВИМ ПЕРЕЧЕНЬ ВЫБРАННЫХ ЭЛ-ВИЗ ЛИСТА
                ArrayList<Product> box = boxAdapter.getBox();
                // Ids and indexes are added in list order, so each id stays paired with its
                // index.
                for (Product p : box) {
                    // Only rows whose Product.box is true are taken, in list order.
                    if (p.box) {
                        checklist.add(p.elementid);
                        checklistindex.add(p.indexvalue);
                    }
                }
                // With nothing ticked the screen stays open and only a toast is shown.
                if (checklist.size() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                } else {
                    // The parallel lists are frozen into arrays before listsavetodb, which reads
                    // them by shared position.
                    listchecked = checklist.toArray(new String[0]);
                    listcheckedindex = checklistindex.toArray(new String[0]);
                    listsavetodb();
                    finish();
                    overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                }
            }
        });
    }

    /**
     * Returns column 2 of the last row in the library list table whose list_id matches the
     * argument under LIKE, or null when nothing matches; it opens its own helper and closes the
     * database in finally.
     */
    private String listname(String a) { //list name
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String listname = null;

        try {
            String qu = "SELECT * FROM list Where list_id like ?";
            cursor_library = sql_library.rawQuery(qu, new String[]{a});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        listname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return listname;
    }
    /**
     * Writes the preset in two steps: one session_list header row, then one session_element row
     * per ticked element, each carrying the header's id. It must run after listchecked and
     * listcheckedindex are filled by the save button.
     */
    private void listsavetodb() {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        //insert to savelist
        String setpresetname = nameshow_h.getText().toString();
        // An empty name box falls back to the default preset name; matches("") is true only for
        // the empty string, so a name of spaces is kept as typed.
        if (setpresetname.matches("")) {
            setpresetname = "Created Preset";
        }

        ContentValues cv = new ContentValues();
        // The group id from the Intent picks the stored type: 6 gives 1, 10 gives 2, 5 gives 3, 11
        // gives 4, 13 gives 6, and any other value gives 0.
        if (gid.equals("6")) {
            cv.put("type", 1);
        } else if (gid.equals("10")) {
            cv.put("type", 2);
        } else if (gid.equals("5")) {
            cv.put("type", 3);
        }else if (gid.equals("11")) {
            cv.put("type", 4);
        } else if (gid.equals("13")) {
            cv.put("type", 6);
        } else {
            cv.put("type", 0);
        }
        cv.put("session_id", session_id);
        cv.put("totalscan", scantime);
        cv.put("savelist_name",setpresetname);
        cv.put("date",formattedDate);
        cv.put("scanoption", scanoption);
        cv.put("levelscan", levelscan);
        session_db.insert("session_list", null, cv);

        //get last savelist id
        int savelist_id = 0;
        // The header id is taken from column 0 of the final row this query returns, and that value
        // links the element rows below; if the query throws, the error is dropped and the id stays
        // 0.
        try{
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();

            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        savelist_id = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }

        }catch(SQLiteException e){ }
        finally {
            if (session_cursor != null) {
                session_cursor.close();
            }
        }

        //insert to element list
        for(int od=0;od<listchecked.length;od++) {
            ContentValues cb = new ContentValues();
            cb.put("savelist_id", savelist_id);
            // Each element triggers its own library lookup, opening and closing that database once
            // per element.
            cb.put("list_id", listid(listchecked[od]));
            cb.put("element_id", listchecked[od]);
            // The stored time is the index as shown in the list, which for quick scan is the
            // relative value rather than the raw one.
            cb.put("time", listcheckedindex[od]);

            //set index to react 0-9
            int getindex = Arrays.asList(result).indexOf(listchecked[od]);
            String reactIndex = index[getindex];
            // The raw index is reduced to one digit by summing its digits until a single digit
            // remains: "87" gives 15 and then 6, while "100" gives 1 in one pass.
            while (reactIndex.length() != 1) {
                int sumNumbers = 0;
                for (int i = 0; i < reactIndex.length(); i++) {
                    sumNumbers += Character.getNumericValue(reactIndex.charAt(i));
                }
                reactIndex = Integer.toString(sumNumbers);
            }
            cb.put("min", 0);
            cb.put("sec", Integer.parseInt(reactIndex)); //index
            cb.put("color", color[getindex]);
            // The element's place in the ticked list is stored as its order.
            cb.put("location", od); //print sequence
            cb.put("video", "#000000");
            cb.put("group_id", gid);
            session_db.insert("session_element", null, cb);
        }
        // Closed only after every element row is inserted.
        session_db.close();
        Toast.makeText(getApplicationContext(), setpresetname+getResources().getString(R.string.issave), Toast.LENGTH_SHORT).show();

    }
    /**
     * Returns column 2 of the last element row whose element_id matches under LIKE, or null when
     * none matches; getView uses it as the row label and calls it on every bind, so the library
     * database is opened once per row shown.
     */
    private String elementname(String a){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String name = null;
        try {
            String q = "SELECT * FROM 'element' Where element_id like ?";
            cursor_library = sql_library.rawQuery(q, new String[]{a});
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

    //get list id
    private String listid(String a){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String list_id = null;
        try{
            String q = "SELECT * FROM 'element' Where element_id like ?";
            cursor_library = sql_library.rawQuery(q, new String[]{a});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        list_id = cursor_library.getString(1);
                    } while (cursor_library.moveToNext());
                }
            }

        }catch(SQLiteException e){ Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        return list_id;
    }

    //get element color
    private String getcolor(String a){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String x = null;
        try {
            String q = "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(q, new String[]{a});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        x = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return x;
    }

    // row item: element id, index and checked state
    private class Product {
        String elementid;
        String indexvalue;
        boolean box;

        Product(String p, String pr, boolean c) {
            elementid = p;
            indexvalue = pr;
            box = c;
        }
    }

    // Адаптер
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

        // кол-во элементов
        public int getCount() {
            return objects.size();
        }

        // элемент по позиции
        public Object getItem(int position) {
            return objects.get(position);
        }

        // id по позиции
        public long getItemId(int position) {
            return position;
        }

        // пункт списка
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }
            Product p = getProduct(position);

            // устанавливаем индекс
            TextView txtElement = (TextView) view.findViewById(R.id.listname);
            String temp = elementname(p.elementid);

            String indexvalue = p.indexvalue;

            // For group 10 the color entry is shown as a frequency in Hz; for group 13 it is a
            // mode code from 1 to 15 shown as a bracketed tag; other groups show the index value.
            if (gid.equals("10")) {
                txtElement.setText(temp  + "(" + color[position] + " Hz)");
            }else if(gid.equals("13")){
                if (color[position].equals("1")) //FULL
                {
                    txtElement.setText(temp  + "[FULL]");
                }else if (color[position].equals("2")){ //NIR
                    txtElement.setText(temp  + "[NIR]");
                }else if(color[position].equals("3")) { //RED
                    txtElement.setText(temp  + "[RED]");
                }else if(color[position].equals("4")) { //VIOLET
                    txtElement.setText(temp  + "[VIOLET]");
                }else if(color[position].equals("5")) { //NIR&RED
                    txtElement.setText(temp + "[NIR&RED]");
                }else if(color[position].equals("6")) { //RED&VIOLET
                    txtElement.setText(temp  + "[RED&VIOLET]");
                }else if(color[position].equals("7")) { //NIR&VIOLET
                    txtElement.setText(temp  + "[NIR&VIOLET]");
                }else if(color[position].equals("8")) { //NIR&RED&VIOLET
                    txtElement.setText(temp  + "[NIR&RED&VIOLET]");
                } else if(color[position].equals("9")) {//SCALAR WAVE
                    txtElement.setText(temp  + "[SCALAR WAVE]");
                } else if(color[position].equals("10")){ //NIR&SCAL
                    txtElement.setText(temp  + "[NIR&SCAL]");
                } else if(color[position].equals("11")){ //RED&SCAL
                    txtElement.setText(temp  + "[RED&SCAL]");
                } else if(color[position].equals("12")){ //VIOLET&SCAL
                    txtElement.setText(temp  + "[VIOLET&SCAL]");
                } else if(color[position].equals("13")){ //NIR&RED&SCAL
                    txtElement.setText(temp  + "[NIR&RED&SCAL]");
                } else if(color[position].equals("14")){ //RED&VIOLET&SCAL
                    txtElement.setText(temp  + "[RED&VIOLET&SCAL]");
                } else if(color[position].equals("15")){ //NIR&VIOLET&SCAL
                    txtElement.setText(temp  + "[NIR&VIOLET&SCAL]");
                }
            }else{
                txtElement.setText(temp  + "(" + indexvalue + ")");
            }
            // Default grey, which stays for rows below the threshold.
            txtElement.setTextColor(Color.parseColor("#" + "4d4d4d"));

            //highlight items at or above the cut
            if (checkcut <= Integer.parseInt(indexvalue)) {
                // Group 6 maps color codes 1-7 to fixed colors, group 5 maps codes 1-3, group 10
                // uses the element's own library color, and any other group uses one shared
                // highlight color.
                if(gid.equals("6")){
                    if(color[position].equals("1")) {
                        txtElement.setTextColor(Color.parseColor("#" + "ffffff"));
                    }else if (color[position].equals("2")){
                        txtElement.setTextColor(Color.parseColor("#" + "ff0000"));
                    }else if(color[position].equals("3")) {
                        txtElement.setTextColor(Color.parseColor("#" + "00ff00"));
                    }else if(color[position].equals("4")) {
                        txtElement.setTextColor(Color.parseColor("#" + "0000ff"));
                    }else if(color[position].equals("5")) {
                        txtElement.setTextColor(Color.parseColor("#" + "ffff00"));
                    }else if(color[position].equals("6")) {
                        txtElement.setTextColor(Color.parseColor("#" + "ff00ff"));
                    }else if(color[position].equals("7")) {
                        txtElement.setTextColor(Color.parseColor("#" + "00ffff"));
                    }else{
                        txtElement.setTextColor(Color.parseColor("#" + "ffffff"));
                    }
                }else if(gid.equals("5")){
                    if(color[position].equals("1")) {
                        txtElement.setTextColor(Color.parseColor("#" + "ff00ff"));
                    }else if(color[position].equals("2")) {
                        txtElement.setTextColor(Color.parseColor("#" + "0000ff"));
                    }else if(color[position].equals("3")) {
                        txtElement.setTextColor(Color.parseColor("#" + "ff0000"));
                    }else{
                        txtElement.setTextColor(Color.parseColor("#" + "ffffff"));
                    }
                }else if (gid.equals("10")){
                    txtElement.setTextColor(Color.parseColor(getcolor(p.elementid)));
                }else {
                    txtElement.setTextColor(Color.parseColor("#" + "c8af7b"));
                }
            }

            // checkbox
            rowcheckbox = (CheckBox) view.findViewById(R.id.chktoscan);
            rowcheckbox.setVisibility(View.VISIBLE);
            rowcheckbox.setOnCheckedChangeListener(myCheckChangList);
            rowcheckbox.setTag(position);
            rowcheckbox.setChecked(p.box);
            return view;
        }

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // content checked box
        ArrayList<Product> getBox() {
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                if (p.box)
                    box.add(p);
            }
            return box;
        }

        // обработчик для чекбоксов
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The position comes from the tag set in getView, so the change lands on the
                // Product currently bound to that checkbox.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };
    }

    /**
     * Back closes the screen with the same slide-down animation as cancel, then still passes the
     * key on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
        }
        return super.onKeyDown(keyCode, event);
    }
}
