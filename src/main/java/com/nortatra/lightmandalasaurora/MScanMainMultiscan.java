/*
 * Shows the lists of one group as checkable rows and passes the checked ones to a scan screen.
 * onCreate builds Product rows in one of two ways: from the list and index arrays in the intent
 * when checkpre is 1, or else from the library database's list table for the group. ListAdapter
 * binds each row, looks up its name through getlistname, and writes checkbox changes back into
 * Product.box. Both start buttons read the checked rows through getBox. The combine path gathers
 * element ids with combigetelement, while the multi path first copies unscanned lists into the
 * session temp tables through listnonscan and listsavetodbtemp. The library helper methods share
 * the helper, database and cursor fields, and each opens and closes its own connection.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

/**
 * Screen listing the lists of one group, each with a checkbox. Product.listid holds a list id and
 * Product.scanstat holds that list's scan status, where "0" marks a list not yet scanned.
 * imageButton4 starts a combined run over the chosen scanned lists; imageButton5 starts a multi
 * scan, first copying any chosen unscanned lists into the session temp tables.
 */
public class MScanMainMultiscan extends Activity {
    public ListView lvMain;
    /**
     * Shared by every library lookup method; each call overwrites these with a fresh helper,
     * database and cursor, and closes the database before returning.
     */
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private String group_id;
    private Cursor cursor_library;
    private CheckBox checkbox;
    private String[] list;
    /**
     * Ids of checked lists whose status is not "0", filled by the two start buttons.
     */
    private ArrayList<String> checklistid = new ArrayList<String>();
    /**
     * Ids of checked lists whose status is "0"; only the multi scan button fills it.
     */
    private ArrayList<String> nonscanid = new ArrayList<String>();
    private String[] achecklistid;
    private String[] nonid;
    private String[] combielement;
    /**
     * Language code read from preferences; values 0 to 6 pick a locale in onCreate.
     */
    private int lang;
    /**
     * Element ids appended by combigetelement, one call per chosen list, in adapter order.
     */
    private ArrayList<String> combielementlist = new ArrayList<String>();
    private ListAdapter boxAdapter;
    private ArrayList<Product> products = new ArrayList<Product>();
    private int checkpre;
    /**
     * Parallel to list when checkpre is 1: index[i] is shown after row i's name and compared with
     * checkgrey.
     */
    private String[] index;
    private String group_name;
    /**
     * Threshold computed from index[0]; any row whose index value is below it gets dimmed text.
     */
    private int checkgrey=0;
    /**
     * Select-all toggle: 0 means the next press checks every row, and 1 means it unchecks them.
     */
    private int allbtn=0;
    /**
     * Percentage applied to index[0] to get checkgrey; the default is 30 when the preference is
     * absent.
     */
    private int sig;
    //===collectingdate===//
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSession session_helper;


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Lifts every thread-policy check, so the database reads in onCreate and getView can run
        // on the UI thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //========================Language Setting=============================================
        SharedPreferences lang_setting = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        lang = lang_setting.getInt("language",0);
        sig = lang_setting.getInt("sig",30);

        Configuration config = new Configuration();

        // Maps lang to a locale: 0 English, 1 zh-TW, 2 Japanese, 3 ru-RU, 4 hu-HU, 5 vi-VN, 6
        // Chinese; any other value leaves the new Configuration's locale unset.
        if(lang==0) {
            config.locale = Locale.ENGLISH;
        }else {
            if(lang==1) {
                config.locale = new Locale("zh", "TW");
            }else{
                if(lang==2){
                    config.locale = Locale.JAPANESE;
                }else{
                    if(lang==3) {
                        config.locale = new Locale("ru", "RU");
                    }else{
                        if(lang==4) {
                            config.locale = new Locale("hu", "HU");
                        }else{
                            if(lang==5){
                                config.locale = new Locale("vi", "VN");
                            }else{
                                if(lang==6){
                                    config.locale = Locale.CHINESE;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Applied before setContentView, so the layout and strings loaded afterwards use the
        // chosen locale.
        Resources res = getResources();
        res.updateConfiguration(config, null);

        //========================Language Setting=============================================

        setContentView(R.layout.activity_mscanmultimain);

        // When checkpre is 1 the list and index extras must be present and equal in length, with
        // numeric index entries; otherwise only group_id is used to load rows.
        Intent intent= getIntent();
        checkpre=intent.getIntExtra("checkpre",0);
        group_id= intent.getStringExtra("group_id");
        group_name = intent.getStringExtra("group_name");
        list=intent.getStringArrayExtra("list");
        index=intent.getStringArrayExtra("index");

        TextView topic = (TextView) findViewById(R.id.heading);
        topic.setText(group_name);

        // For example, index[0] = "80" and sig = 30 give 80*30/100 = 2400/100 = 24 in integer
        // arithmetic, so a row with index "20" is dimmed and a row with index "30" is not.
        if(checkpre==1){
            checkgrey = Integer.parseInt(index[0]);
            checkgrey = checkgrey*sig/100;
            // All rows start unchecked, and each status comes from a separate getscanstat query on
            // the list's id.
            for(int i=0;i<list.length;i++) {
                String scanstat = getscanstat(list[i]);
                products.add(new Product(list[i], scanstat, false));
            }
        }else {
            //==================Database initialize===========================================
            helper_library = new DbHelperLibrary (this);
            sql_library = helper_library.getWritableDatabase();

            try {
                // Column 0 of list is read as the list id and column 3 as its scan status; rows
                // keep the order the query returns.
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?" , new String[]{String.valueOf(group_id)});
                cursor_library.moveToFirst();

                if(cursor_library != null ) {
                    if(cursor_library.moveToFirst()) {
                        do {
                            String listid = cursor_library.getString(0);
                            String scanstat = cursor_library.getString(3);
                            products.add(new Product( listid, scanstat, false));
                        } while (cursor_library.moveToNext());
                    }
                } // End if

            } catch (SQLiteException cursor_error) {
                // On a query error, products keeps whatever rows were read before the failure, and
                // the screen still shows them.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor_library != null) cursor_library.close();
                sql_library.close();
            }
        }
        //=========================================
        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        // Size the list to show every row at once
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            // Each row is inflated fresh without a convertView just to be measured, so getView and
            // its name query run once more per row here.
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Zero specs mean unspecified, so each row reports its natural height.
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();
        //================================
        final Button selectallbtn = (Button) findViewById(R.id.selectall);
        selectallbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Works on the row views attached to the ListView; setChecked fires
                // myCheckChangList, which writes the new state into that row's Product so that
                // getBox sees it.
                if(allbtn==0){

                    int lvsize = lvMain.getAdapter().getCount();

                    for(int j=0;j<lvsize;j++) {
                        LinearLayout LL = (LinearLayout) lvMain.getChildAt(j);
                        CheckBox mycheck = (CheckBox) LL.findViewById(R.id.chktoscan);
                        mycheck.setChecked(true);
                    }
                    allbtn = 1;

                }else{

                    int lvsize = lvMain.getAdapter().getCount();

                    for(int j=0;j<lvsize;j++) {
                        LinearLayout LL = (LinearLayout) lvMain.getChildAt(j);
                        CheckBox mycheck = (CheckBox) LL.findViewById(R.id.chktoscan);
                        mycheck.setChecked(false);
                    }
                    allbtn = 0;
                }
            }
        });

        // Menu
        final ImageButton imagebutton1 = (ImageButton) findViewById(R.id.imageButton1);
        imagebutton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each menu button finishes this screen and opens another one without passing
                // extras.
                finish();
                Intent MainLandingIntent=new Intent(MScanMainMultiscan.this,MainLanding.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(MainLandingIntent);
            }
        });

        // Menu
        final ImageButton imagebutton2 = (ImageButton) findViewById(R.id.imageButton2);
        imagebutton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent MainActivityIntent=new Intent(MScanMainMultiscan.this,MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(MainActivityIntent);
            }
        });

        // Menu
        final ImageButton imagebutton3 = (ImageButton) findViewById(R.id.imageButton3);
        imagebutton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent Home_Intent=new Intent(MScanMainMultiscan.this,MScanMain.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(Home_Intent);
            }
        });


        // Menu
        final ImageButton imagebutton4 = (ImageButton) findViewById(R.id.imageButton4);
        imagebutton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only checked rows whose status is not "0" are collected here; checked unscanned
                // rows are ignored on this path.
                for (Product p : boxAdapter.getBox()) {
                    if(p.box&&!p.scanstat.equals("0")) {
                        checklistid.add(p.listid);
                    }
                }
                if(checklistid.size()==0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else {

                    // Element ids of every chosen list are appended in turn, so the extra becomes
                    // one flat array covering all of them, with duplicates kept.
                    achecklistid = checklistid.toArray(new String[0]);
                    for (int i = 0; i < achecklistid.length; i++) {
                        combigetelement(achecklistid[i]);
                    }
                    combielement = combielementlist.toArray(new String[0]);
                    finish();

                    // MScanProcessCombine receives only element ids plus the group's name and id;
                    // the list ids themselves are not passed.
                    Intent combi_intent = new Intent(MScanMainMultiscan.this, MScanProcessCombine.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    combi_intent.putExtra("group_name",group_name);
                    combi_intent.putExtra("group_id",group_id);
                    combi_intent.putExtra("combielement",combielement);
                    startActivity(combi_intent);

                }

            }
        });

        // Menu
        final ImageButton imagebutton5 = (ImageButton) findViewById(R.id.imageButton5);
        imagebutton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked rows are split by status: "0" goes to nonscanid and anything else to
                // checklistid. At least one scanned list must be checked, or only the toast is
                // shown.
                checklistid.clear();
                nonscanid.clear();
                for (Product p : boxAdapter.getBox()) {
                    if(p.box) {
                        if (p.scanstat.equals("0")) {
                            nonscanid.add(p.listid);
                        } else {
                            checklistid.add(p.listid);
                        }
                    }
                }
                if(checklistid.size()==0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else {
                    achecklistid = checklistid.toArray(new String[0]);
                    nonid = nonscanid.toArray(new String[0]);
                    // Each checked unscanned list is copied into the session temp tables before
                    // this screen finishes, while only the scanned ids travel in the multilist
                    // extra.
                    for(int k=0;k<nonid.length;k++){

                        String[] nonscanlist = listnonscan(nonid[k]);
                        listsavetodbtemp(nonscanlist, nonid[k]);

                    }
                    finish();
                    // Unlike the combine path, this start passes group_id and list ids but not
                    // group_name.
                    Intent multiscan_intent = new Intent(MScanMainMultiscan.this, MScanProcessMulti.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    multiscan_intent.putExtra("group_id",group_id);
                    multiscan_intent.putExtra("multilist",achecklistid);
                    startActivity(multiscan_intent);

                }
            }
        });

    }

    private class ListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;
        /**
         * Keeps the very list that onCreate filled, so setting Product.box through the checkbox
         * listener is what getBox later reads.
         */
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
            // Row ids are simply positions; no database id is exposed through the adapter.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            if (view == null) {
                // Reuses convertView when one is given, so every field and the listener must be
                // reset below for the current position.
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }
            Product p = getProduct(position);
            TextView textview =(TextView) view.findViewById(R.id.listname);
            // Runs one library query per bind, including each time a recycled row is rebound.
            String listnamefind = getlistname(p.listid);
            // Status "0" rows get a separate text colour from scanned rows; with checkpre 1 the
            // row's index value is appended in brackets.
            if(checkpre==1){
                textview.setText(listnamefind+"("+index[position]+")");
                textview.setTextColor(Color.parseColor("#c8af7b"));
                if(p.scanstat.equals("0")) {
                    textview.setTextColor(Color.parseColor("#ffffff"));
                }
            }else{
                textview.setText(listnamefind);
                textview.setTextColor(Color.parseColor("#c8af7b"));
                if(p.scanstat.equals("0")) {
                    textview.setTextColor(Color.parseColor("#ffffff"));
                }
            }
            // Checked after the status colour, so a row below checkgrey is dimmed whether or not
            // it was scanned.
            if(checkpre==1){
                int compare = Integer.parseInt(index[position]);
                if(checkgrey>compare) {
                    textview.setTextColor(Color.parseColor("#4d4d4d"));
                }
            }

            // The tag is set before setChecked because setChecked fires the listener; on a
            // recycled view, the old tag would otherwise write this row's state into another row's
            // Product.
            checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
            checkbox.setOnCheckedChangeListener(myCheckChangList);
            checkbox.setTag(position);
            checkbox.setChecked(p.box);

            return view;
        }

        // товар по позиции
        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // содержимое корзины
        ArrayList<Product> getBox() {
            // Returns a new list holding the same Product objects that are checked, in adapter
            // order; it is empty when nothing is checked.
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                // если в корзине
                if (p.box)
                    box.add(p);
            }
            return box;
        }

        // обработчик для чекбоксов
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The tag carries the row position, which getProduct uses to find the Product
                // whose box flag mirrors the checkbox.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };
    }

    /**
     * One row of the screen; box holds the checkbox state, and listid and scanstat are read by the
     * start buttons.
     */
    private class Product {
        String listid;
        String scanstat;
        boolean box;

        /**
         * The first argument becomes the list id (listid) and the second the scan status (scanstat).
         */
        Product(String p_listid, String p_scanstat, boolean rbox) {
            listid = p_listid;
            scanstat = p_scanstat;
            box= rbox;
        }
    }

    /**
     * Appends column 0 of every element row for the list to combielementlist and returns nothing;
     * on a query error it shows the select-item toast and keeps earlier ids.
     */
    private void combigetelement(String listid) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?" , new String[]{String.valueOf(listid)});
            cursor_library.moveToFirst();

            if(cursor_library != null ) {
                if(cursor_library.moveToFirst()) {
                    do {
                        String elementid = cursor_library.getString(0);
                        combielementlist.add(elementid);
                    } while (cursor_library.moveToNext());
                } // End if
            } // End if

        } catch (SQLiteException cursor_error) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();}finally {
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
    }

    // ====================================================================
    private String getlistname(String listid) { //call_the_listname
        // Returns column 2 of the matching list row, or null when none matches, in which case the
        // row label reads "null".
        helper_library = new DbHelperLibrary (this);
        sql_library = helper_library.getWritableDatabase();
        String listname = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(listid)});
            cursor_library.moveToFirst();

            if(cursor_library != null ) {
                if(cursor_library.moveToFirst()) {
                    do {
                        // With several matching rows, the last one read wins.
                        listname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                } // End if
            } // End if
        } catch (SQLiteException cursor_error) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return listname;
    }

    //========================non scanned==========================================================================================================================================

    private String[] listnonscan(String listid) {
        // Returns the element ids (column 0) of the list in query order; on a query error it
        // returns whatever was read up to that point, possibly an empty array.
        ArrayList<String> nonscanlist = new ArrayList<String>();
        helper_library = new DbHelperLibrary (this);
        sql_library = helper_library.getWritableDatabase();
        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM 'element' WHERE list_id LIKE ?" , new String[]{String.valueOf(listid)});
            cursor_library.moveToFirst();
            if(cursor_library != null ) {
                if(cursor_library.moveToFirst()) {
                    do {
                        String element = cursor_library.getString(0);
                        nonscanlist.add(element);
                    } while (cursor_library.moveToNext());
                } // End if
            } // End if

        } catch (SQLiteException cursor_error) {}finally {
            cursor_library.close();
            sql_library.close();
        }
        // The array is built before the clear, so clearing the temporary list does not affect the
        // result.
        String[] stringArray = nonscanlist.toArray(new String[0]);
        nonscanlist.clear();
        return stringArray;
    }// End Function

    /**
     * Writes one session_list_temp row named after the list, then one session_element_temp row per
     * element linked to that row's id.
     */
    private void listsavetodbtemp(String[] listtotable , String listid) {
        String listname1 = getlistname(listid);
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Marks the new list as scanned once and not yet saved.
        values.put("savelist_name", listname1);
        values.put("totalscan",1);
        values.put("savestat","Unsave");
        session_db.insert("session_list_temp",null,values);

        // The id of the last row, i.e. the list just inserted
        int id=0;
        try {
            // Reads every row and keeps column 0 of the last one; if nothing can be read, id stays
            // 0 and the element rows point at 0.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list_temp" , null);
            session_cursor.moveToFirst();

            if(session_cursor != null ) {
                if(session_cursor.moveToFirst()) {
                    do {
                        id = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }

        } catch (SQLiteException cursor_error) {}finally {
            if (session_cursor != null) session_cursor.close();
        }

        // An empty element array still leaves the list row in place, with no element rows under
        // it.
        for(int j=0; j<listtotable.length; j++){
            values = new ContentValues();
            values.put("savelist_id",id);
            values.put("element_id", listtotable[j]);
            values.put("time","1");
            // The result and save screens read every row's colour, as the import to history does.
            values.put("color","1");
            session_db.insert("session_element_temp",null,values);
        }

        // Disconnect database!
        session_db.close();
    }
    //==============

    //=======listname=====getstatus==========================
    private String getscanstat(String listid) {
        // Returns column 3 of the matching list row, or null when none matches; a null status
        // would make the equals("0") checks in getView and the start buttons throw.
        helper_library = new DbHelperLibrary (this);
        sql_library = helper_library.getWritableDatabase();
        String scanstat = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(listid)});
            cursor_library.moveToFirst();

            if(cursor_library != null ) {
                if(cursor_library.moveToFirst()) {
                    do {
                        scanstat = cursor_library.getString(3);
                    } while (cursor_library.moveToNext());
                } // End if
            } // End if
        } catch (SQLiteException cursor_error) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
        return scanstat;
    }


    //================Menu==============================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and reopens the list level for the same group; the key is
        // still passed to the superclass so its default handling runs too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent ListLevelIntent = new Intent(MScanMainMultiscan.this, MScanListLevel.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            ListLevelIntent.putExtra("group_id",group_id);
            startActivity(ListLevelIntent);
        }
        return super.onKeyDown(keyCode, event);

    }
}
