/*
 * Lets the user pick among the temporary scan lists of the current session and copies each checked
 * one into the saved session tables. onCreate applies the stored language, reads the group id and
 * date from the launching Intent, fills Product objects from session_list_temp, and binds them to
 * a check-box list whose adapter writes each box's state back into its Product. The done button
 * passes each checked list to listname for its name and then to listsavetodb, which inserts a
 * session_list row and its session_element rows and marks the temp row saved. The session database
 * helpers share the session_db and session_cursor fields, and each opens and closes its own
 * connection, so their calls must not overlap. Close, done and back all finish this screen and
 * reopen MScanResultMulti with the same group id and date.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class MScanResultSaveMulti extends Activity{

    /**
     * checklist and checklisti are parallel: index i holds the savelistid and totalscan of the
     * same checked Product. The done button fills them and nothing here clears them.
     */
    private ArrayList<String> checklist = new ArrayList<String>();
    private ArrayList<String> checklisti = new ArrayList<String>();
    /**
     * Array copies of checklist and checklisti, built when done is pressed and read by the same
     * index in the save loop.
     */
    private String[] listchecked;
    private String[] listcheckedi;
    private ListAdapter boxAdapter;
    private ArrayList<Product> products = new ArrayList<>();
    /**
     * Holds the check box of the row most recently bound in getView; select-all and done reach the
     * boxes through the list rows and the Products instead.
     */
    private CheckBox checkbox;
    private ListView lvMain;

    /**
     * Shared by onCreate, listname and listsavetodb, each of which reassigns and closes them, so
     * one call must finish before the next starts.
     */
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSession session_helper;

    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Index read from the setting preference that picks the locale in onCreate.
     */
    private int lang;

    /**
     * Read from the session preference, 0 when absent, and stored on every session_list row this
     * screen inserts.
     */
    private int session_id;
    private String group_id;
    private String formattedDate;
    /**
     * scanoption and levelscan come from the setting preference and are copied into each saved
     * list; scanoption also decides in listsavetodb whether element times are rebased.
     */
    private int scanoption;
    private int levelscan;
    /**
     * Select-all toggle: 0 means the next press checks every row, 1 means it unchecks them.
     */
    private int allbtn = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The policy permits everything, so the database reads and writes below can run on the
        // main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences preferences_setting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = preferences_setting.getInt("language", 0);
        scanoption = preferences_setting.getInt("scanoption", 0);
        levelscan = preferences_setting.getInt("levelscan", 0);
        Configuration config2 = new Configuration();
        // Language indexes 0 to 6 each pick one locale, for example 3 gives ru_RU; no other index
        // sets one here.
        if (lang == 0) {
            config2.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config2.locale = new Locale( "zh", "TW" );
        } else if (lang == 2) {
            config2.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config2.locale = new Locale( "ru", "RU" );
        } else if (lang == 4) {
            config2.locale = new Locale( "hu", "HU" );
        } else if (lang == 5) {
            config2.locale = new Locale( "vi", "VN" );
        } else if (lang == 6) {
            config2.locale = Locale.CHINESE;
        }
        // Applied before setContentView so the layout and the strings read below use the chosen
        // locale.
        getResources().updateConfiguration(config2, null);

        Intent intent = getIntent();
        group_id = intent.getStringExtra("group_id");
        formattedDate = intent.getStringExtra("timeanddate");

        setContentView(R.layout.activity_mscanmultiresultsave);

        // The heading is multiscanhead plus the group name; when no group row matches,
        // getgroupname returns null and the heading ends in the text null.
        String groupname = getgroupname(group_id);
        TextView mhed = (TextView) findViewById(R.id.heading);
        mhed.setText(getResources().getString(R.string.multiscanhead)+" " + groupname);


        SharedPreferences preferences_session = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = preferences_session.getInt("session_id", 0);

        // The finally block closes both cursor and database even when the query throws.
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            session_cursor = session_db.rawQuery("SELECT * FROM 'session_list_temp'", null);
            // Column 0 becomes Product.savelistid and column 2 becomes Product.totalscan. Every
            // Product starts unchecked.
            session_cursor.moveToFirst();
            if(session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do{
                        String ln = session_cursor.getString(0);
                        String lt = session_cursor.getString(2);
                        products.add(new Product(ln, lt, false));


                    }while (session_cursor.moveToNext());
                }
            }
        }catch(SQLiteException ex){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }

        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        // Sums the padding and every row's measured height so the list can be sized to show all
        // rows at once. Example: padding 0, three rows of 100 px and a 2 px divider give 300 + 2 ×
        // 2 = 304 px.
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            // Each row is built with no recycled view, so this also calls listname once per row.
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // measure(0, 0) passes UNSPECIFIED for both dimensions, so the row reports its natural
            // size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Dividers sit only between rows, hence the count minus one.
        params.height = totalHeight+ (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        Button selectall = findViewById(R.id.selectall);
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting each row's box fires the adapter's listener, which stores the new state
                // in the matching Product, so done later sees the change.
                if (allbtn == 0){
                    int coutChildView = lvMain.getAdapter().getCount();
                    for (int i = 0; i < coutChildView; i++) {
                        LinearLayout viewGrop = (LinearLayout) lvMain.getChildAt(i);
                        CheckBox checkboxChild = (CheckBox) viewGrop.findViewById(R.id.chktoscan);
                        checkboxChild.setChecked(true);
                    }
                    allbtn = 1;
                }else{
                    int coutChildView = lvMain.getAdapter().getCount();
                    for (int i = 0; i < coutChildView; i++) {
                        LinearLayout viewGrop = (LinearLayout) lvMain.getChildAt(i);
                        CheckBox checkboxChild = (CheckBox) viewGrop.findViewById(R.id.chktoscan);
                        checkboxChild.setChecked(false);
                    }
                    allbtn = 0;
                }

            }
        });


        // Close leaves without saving and returns to MScanResultMulti with the same group and date
        // and sound set to 0, sliding down.
        ImageButton close = findViewById(R.id.imageButton1);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent screen = new  Intent(MScanResultSaveMulti.this, MScanResultMulti.class);
                MScanResultSaveMulti.this.overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                screen.putExtra("group_id", group_id);
                screen.putExtra("sound", 0);
                screen.putExtra("timeanddate", formattedDate);
                startActivity(screen);
            }
        });

        ImageButton done =  findViewById(R.id.imageButton2);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                            // Only checked Products are collected. savelistid becomes the temp list id
                            // and totalscan the value passed as totalscan.
                            for(Product p : boxAdapter.getBox()) {
                                if(p.box){

                                    checklist.add(p.savelistid);
                                    checklisti.add(p.totalscan);
                                }
                            }
                            // With nothing checked only a toast is shown and the screen stays
                            // open.
                            if (checklist.size() == 0) {
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                            }else{
                                // Each selected temp list is copied in turn; its name is read by
                                // listname before listsavetodb opens its own connection, since
                                // both use the shared database fields.
                                listchecked = checklist.toArray(new String[checklist.size()]);
                                listcheckedi = checklisti.toArray(new String[checklisti.size()]);
                                for (int i = 0; i < listchecked.length; i++) {
                                    String  id_list_temp = listchecked[i];
                                    String  savelist_name = listname(id_list_temp);
                                    String  totalscan = listcheckedi[i];
                                    listsavetodb(id_list_temp, totalscan, savelist_name);
                                }
                                // The success toast appears once after every list is copied, then
                                // the screen returns to MScanResultMulti sliding up.
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.resultsave), Toast.LENGTH_SHORT).show();
                                finish();
                                Intent screen = new Intent(MScanResultSaveMulti.this, MScanResultMulti.class);
                                MScanResultSaveMulti.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                screen.putExtra("group_id", group_id);
                                screen.putExtra("sound", 0);
                                screen.putExtra("timeanddate", formattedDate);
                                startActivity(screen);
                            }
            }
        });
    }


    /**
     * Looks up the display name of a temp list: column 1 of the matching session_list_temp row, or
     * of the last one if several match. Returns null when none match or the query fails. getView
     * calls it for every row and the done button once per checked list.
     */
    private String listname(String id_list_temp) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        String name = null;
        try{
            String query;
            // LIKE compares the id as text, so an id containing % or _ is read as a pattern.
            query = "SELECT * FROM 'session_list_temp' Where savelist_id like ?";
            session_cursor = session_db.rawQuery(query, new String[] { String.valueOf(id_list_temp) });
            session_cursor.moveToFirst();
            if(session_cursor != null){
                if(session_cursor.moveToFirst()){
                    do{
                        name = session_cursor.getString(1);
                    }while(session_cursor.moveToNext());
                }
            }
        }catch(SQLiteException ex){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
        return name;
    }

    /**
     * Copies one temp list into the saved tables in this order: a session_list row, then its
     * elements as session_element rows that point at the new row's id, then the Saved mark on the
     * temp row. All steps use one connection, closed at the end.
     */
    private void listsavetodb(String id_list_temp, String totalscan, String savelist_name) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues session_list = new ContentValues();

        // The group id string picks the stored type, for example "10" gives 2 and "13" gives 6;
        // any other group gives 0.
        if (group_id.equals("6")){
            session_list.put("type", 1);
        }else if (group_id.equals("10")){
            session_list.put("type", 2);
        }else if (group_id.equals("5")){
            session_list.put("type", 3);
        }else if (group_id.equals("11")){
            session_list.put("type", 4);
        }else if (group_id.equals("13")){
            session_list.put("type", 6);
        }else{
            session_list.put("type", 0);
        }

        session_list.put("session_id", session_id);
        // totalscan must hold a decimal integer, because Integer.valueOf throws
        // NumberFormatException otherwise.
        session_list.put("totalscan", Integer.valueOf(totalscan));
        session_list.put("savelist_name", savelist_name);
        session_list.put("date", formattedDate);
        session_list.put("scanoption", scanoption);
        session_list.put("levelscan", levelscan);
        final int NO_ID = 0;
        // Stays 0 if the read below finds no rows or fails, and that 0 is then written into every
        // element row as savelist_id.
        int id = NO_ID;
        session_db.insert("session_list", null, session_list);

        // the id of the last row in session_list is the one just inserted
        try{
            String query2 = "SELECT * FROM session_list";
            session_cursor = session_db.rawQuery(query2, null);
            session_cursor.moveToFirst();
            if(session_cursor != null){
                if(session_cursor.moveToFirst()){
                    do{
                        id = session_cursor.getInt(0);
                    }while(session_cursor.moveToNext());
                }
            }
        }catch(SQLiteException ignored){

        }finally {
            session_cursor.close();
        }


        ArrayList<String> listScanID = new ArrayList<String>();
        ArrayList<String> listScanTime = new ArrayList<String>();
        ArrayList<String> listScanColor = new ArrayList<String>();
        try{
            String query3;
            // Column 1 is the element id, 2 its time and 3 its color, kept in three parallel lists
            // in cursor order.
            query3 = "SELECT * FROM 'session_element_temp' Where savelist_id like ?";
            session_cursor = session_db.rawQuery(query3, new String[] { String.valueOf(id_list_temp) });
            session_cursor.moveToFirst();
            if(session_cursor != null){
                if(session_cursor.moveToFirst()){
                    do{
                        String lt_eleid = session_cursor.getString(1);
                        String lt_elet = session_cursor.getString(2);
                        String lt_elec = session_cursor.getString(3);
                        listScanID.add(lt_eleid);
                        listScanTime.add(lt_elet);
                        listScanColor.add(lt_elec);
                    }while(session_cursor.moveToNext());
                }
            }
        }catch(SQLiteException ignored){

        }finally {
            session_cursor.close();
        }

        ArrayList<String> listScanIDnew = new ArrayList<String>();
        ArrayList<String> listScanTimenew = new ArrayList<String>();
        ArrayList<String> listScanColornew = new ArrayList<String>();

        // At most the first seven elements are kept. With scanoption nonzero their times are
        // copied as read.
        if (scanoption != 0){
            if (listScanID.size() >= 7)
            {
                for (int i = 0; i < 7; i++) {
                    String elementid = listScanID.get(i).toString();
                    String  elementtime = listScanTime.get(i).toString();
                    String  elementcolor = listScanColor.get(i).toString();
                    listScanIDnew.add(elementid);
                    listScanTimenew.add(elementtime);
                    listScanColornew.add(elementcolor);
                }

            }else {
                for (int x = 0; x < listScanID.size(); x++) {
                    String elementid = listScanID.get(x).toString();
                    String  elementtime = listScanTime.get(x).toString();
                    String  elementcolor = listScanColor.get(x).toString();
                    listScanIDnew.add(elementid);
                    listScanTimenew.add(elementtime);
                    listScanColornew.add(elementcolor);
                }
            }
        }else{
            // With scanoption 0 each kept time is rebased against the time of the last element
            // read, which may lie beyond the first seven. Example: times 30, 20, 10 become 20, 10,
            // 0. Every time must parse as an int.
            if (listScanID.size() >= 7)
            {
                for (int i = 0; i < 7; i++) {
                    int lasttime = Integer.parseInt(listScanTime.get(listScanTime.size()-1).toString());
                    int i2 = (Integer.parseInt(listScanTime.get(i).toString()) - lasttime);
                    String elementid = listScanID.get(i).toString();
                    String  elementtime = String.valueOf(i2);
                    String  elementcolor = listScanColor.get(i).toString();
                    listScanIDnew.add(elementid);
                    listScanTimenew.add(elementtime);
                    listScanColornew.add(elementcolor);
                }

            }else {
                for (int x = 0; x < listScanID.size(); x++) {
                    int lasttime = Integer.parseInt(listScanTime.get(listScanTime.size()-1).toString());
                    int i2 = (Integer.parseInt(listScanTime.get(x).toString()) - lasttime);
                    String elementid = listScanID.get(x).toString();
                    String  elementtime = String.valueOf(i2);
                    String  elementcolor = listScanColor.get(x).toString();
                    listScanIDnew.add(elementid);
                    listScanTimenew.add(elementtime);
                    listScanColornew.add(elementcolor);
                }
            }
        }

        // The location column stores the element's index in the kept list, 0 up to at most 6.
        for (int i = 0; i < listScanIDnew.size(); i++) {
            ContentValues session_element = new ContentValues();
            session_element.put("savelist_id", id);
            session_element.put("list_id", id_list_temp);
            session_element.put("element_id", listScanIDnew.get(i).toString());
            session_element.put("time", listScanTimenew.get(i).toString());

            // reduce the raw time to a single digit by repeated digit sums
            String secondsum = listScanTime.get(i).toString();
            while (secondsum.length() != 1) {
                int sum = 0;
                for (int x = 0; x < secondsum.length(); x++) {
                    sum = sum + Character.getNumericValue(secondsum.charAt(x));
                }
                secondsum = Integer.toString(sum);
            }

            session_element.put("min", 0);
            session_element.put("sec", Integer.parseInt(secondsum));
            session_element.put("color",listScanColornew.get(i).toString());
            session_element.put("location", i);
            session_element.put("video", "#000000");
            session_element.put("group_id", group_id);

            session_db.insert("session_element", null, session_element);
        }

        // Marks the temp row Saved, matching savelist_id with = rather than the LIKE used by the
        // lookups.
        ContentValues Saved = new ContentValues();
        Saved.put("savestat", "Saved");
        session_db.update("session_list_temp", Saved, "savelist_id = ?", new String[] { id_list_temp + "" });

        session_db.close();

    }

    /**
     * One row of the pick list: the temp list id, its stored total scan count as text, and whether
     * its box is checked.
     */
    private class Product {

        String savelistid;
        String totalscan;
        boolean box;

        Product(String savelistid, String totalscan, boolean box) {
            this.savelistid = savelistid;
            this.totalscan = totalscan;
            this.box = box;
        }
    }

    /**
     * Adapts products to row_checkbox rows; it holds the same list object as the activity, so
     * checking a box changes the Product the done button reads.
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

        // кол-во элементов
        @Override
        public int getCount() {
            return objects.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may be passed in, so every field below is reset for the new position.
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);

            ((TextView) view.findViewById(R.id.listname)).setText(listname(p.savelistid));

            checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
            checkbox.setVisibility(View.VISIBLE);
            // Listener and tag are set before setChecked, so the callback that setChecked may fire
            // writes this row's own value into the Product at this position, not into the one the
            // recycled view showed before.
            checkbox.setOnCheckedChangeListener(myCheckChangList);
            checkbox.setTag(position);

            checkbox.setChecked(p.box);
            return view;
        }

        // товар по позиции
        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // отмеченные элементы
        ArrayList<Product> getBox() {
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                if (p.box) {
                    box.add(p);
                }
            }
            return box;
        }

        // обработчик для чекбоксов
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // The tag holds the row position set in getView, so the checked state lands in
                // that position's Product.
                getProduct((Integer) buttonView.getTag()).box = isChecked;

            }
        };
    }

    /**
     * Reads a group name from the library database's group table: column 1 of the last row whose
     * group_id matches, or null when none match or the query fails. Opens and closes its own
     * connection.
     */
    private String getgroupname(String id_groupdevice) {

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String name = null;
        try{
            String query;
            query = "SELECT * FROM 'group' Where group_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[] { String.valueOf(id_groupdevice) });
            cursor_library.moveToFirst();
            if(cursor_library != null ){
                if  (cursor_library.moveToFirst()) {
                    do{
                        name = cursor_library.getString(1);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch(SQLiteException ignored){
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return name;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and reopens MScanResultMulti with the same extras as close;
        // the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent screen = new Intent(this, MScanResultMulti.class);
            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
            screen.putExtra("group_id", group_id);
            screen.putExtra("sound", 0);
            screen.putExtra("timeanddate", formattedDate);
            startActivity(screen);
        }
        return super.onKeyDown(keyCode, event);
    }
}
