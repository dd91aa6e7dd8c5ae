/*
 * Lists the presets stored as type-2 rows of the current session and lets the user tick rows, then
 * play or delete the ticked ones. onCreate reads the language, the mode (lightalver) and
 * session_id from preferences, loads the rows into Product objects shown through ListAdapter, and
 * sizes the ListView to fit every row. The ticked ids live in checklist, which the row checkbox
 * listener, select-all and setBoxDirect all update while keeping each Product.box in step. Play
 * passes checklist as an array extra, and delete removes each id from two tables through
 * deletefun. The lightalve flag picks between the plain and the frequency variant of each screen
 * navigated to.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class LightAlPresetSelect extends Activity {
    private AlertDialog alert;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private int session_id;
    private String listchecked[] ;
    /**
     * savelist_id values of the ticked rows, in tick order. Each id appears once as long as every
     * change goes through the listener or setBoxDirect, because both act only on a real state
     * change.
     */
    private ArrayList<String> checklist = new ArrayList<String>();
    private ArrayList<String> elementnum = new ArrayList<String>();
    private ArrayList<Product> products = new ArrayList<Product>();
    private ListView lvMain;
    private ListAdapter boxAdapter;
    private CheckBox checkbox;
    private int lang;
    /**
     * 0 means the next select-all press ticks every row and 1 means it clears them; ticking rows
     * one by one does not change it.
     */
    private int selectallpress = 0;
    /**
     * Read from "lightalver". Navigation tests for 0 and sends any other value to the frequency
     * screens, while the logo and heading change only for exactly 1.
     */
    private int lightalve = 0;


    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        lang = sharedPref.getInt("language",0);
        lightalve = sharedPref.getInt("lightalver",0);

        Configuration config = new Configuration();
        if (lang==0) {
            config.locale = Locale.ENGLISH;
        }else if(lang==1){
            config.locale = new Locale("zh","TW");
        }else if(lang==2){
            config.locale = Locale.JAPANESE;
        }else if(lang==3){
            config.locale = new Locale("ru", "RU");
        }else if(lang==4){
            config.locale = new Locale("hu", "HU");
        }else if(lang==5){
            config.locale = new Locale("vi", "VN");
        }else if(lang==6){
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        SharedPreferences sharedPref2 = getApplicationContext().getSharedPreferences(
                "session", Context.MODE_PRIVATE);
        // Defaults to 0 when no session has been stored, and that 0 goes into the query below.
        session_id = sharedPref2.getInt("session_id",0);

        setContentView(R.layout.activity_presetselect);
        if(lightalve==1) {
            ImageView elementlogo = (ImageView) findViewById(R.id.elemenetlogo);
            elementlogo.setImageResource(R.drawable.lightalfreq);
            TextView textname = (TextView) findViewById(R.id.heading);
            textname.setText(getResources().getString(R.string.lightalfreq));
        }
        session_helper = new DbHelperSession(LightAlPresetSelect.this);
        // The cursor and database opened here are both closed in the finally block, whether or not
        // the query succeeds.
        session_db = session_helper.getWritableDatabase();
        try {
            // Only type 2 rows of the stored session are read. Column 0 travels as Product.savelistid
            // and is the id collected in checklist and later passed as savelist_id. Column 2 is
            // the shown name.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id="+session_id+" AND type=2", null);

            session_cursor.moveToFirst();
            if (session_cursor != null &&  session_cursor.moveToFirst()) {
                do {
                    String savelist_id = session_cursor.getString(0);
                    String name = session_cursor.getString(2);
                    elementnum.add(name);
                    products.add(new Product(name, savelist_id, false));
                } while ( session_cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            // If the query fails, products stays empty and the list shows no rows.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        // The adapter holds the same products list, so setBoxDirect and the adapter see the same
        // Product objects.
        boxAdapter = new ListAdapter(LightAlPresetSelect.this, products);

        // настраиваем список
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        // Sums the padding and every row's measured height so the ListView can be set tall enough
        // to show all rows at once.
        int totalHeight = 0;
        totalHeight += lvMain.getPaddingTop() + lvMain.getPaddingBottom();

        for (int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height without a
            // parent limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Example: padding 10 + 10 and three rows of 100 px give 320, plus 2 dividers of 2 px, so
        // the height is 324. With no rows, count minus 1 is −1 and one divider height is
        // subtracted.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();


        AlertDialog.Builder builder = new AlertDialog.Builder(LightAlPresetSelect.this);
        builder.setTitle(getResources().getString(R.string.presetdelete));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));

        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Snapshots the ticked ids and deletes each of them; the list screen is then
                // reopened, so it is rebuilt from the tables without those rows.
                listchecked = checklist.toArray(new String[0]);
                for (int i = 0; i < listchecked.length; i++) {
                    deletefun(listchecked[i]);
                }

                finish();
                if (lightalve==0) {
                    Intent intent = new Intent(LightAlPresetSelect.this, LightAlPresets.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    LightAlPresetSelect.this.startActivity(intent);
                }else{
                    Intent intent = new Intent(LightAlPresetSelect.this, LightAlPresetsFreq.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    LightAlPresetSelect.this.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Built once here and shown only by the delete button when at least one row is ticked.
        alert = builder.create();
        // Leaves for the presets list screen of the current mode.
        ImageButton listsel = (ImageButton) findViewById(R.id.imageButton1);
        listsel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                if (lightalve==0) {
                    Intent intent = new Intent(LightAlPresetSelect.this, LightAlPresets.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    LightAlPresetSelect.this.startActivity(intent);
                }else{
                    Intent intent = new Intent(LightAlPresetSelect.this, LightAlPresetsFreq.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    LightAlPresetSelect.this.startActivity(intent);
                }
            }
        });
        // Leaves for the main screen whatever the mode.
        ImageButton homes = (ImageButton) findViewById(R.id.imageButton2);
        homes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(LightAlPresetSelect.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                LightAlPresetSelect.this.startActivity(intent);
            }
        });
        // The icon and target screen follow the mode: LightAlMain for 0, LightAlMainFreq
        // otherwise.
        ImageButton deviceset = (ImageButton) findViewById(R.id.imageButton3);
        if(lightalve==0) {
            deviceset.setImageResource(R.drawable.icomlight);
        }else{
            deviceset.setImageResource(R.drawable.lightalfreq);
        }
        TextView lightal= (TextView)  findViewById(R.id.text3);
        lightal.setText(getResources().getString(R.string.lightal));
        deviceset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                if(lightalve==0) {
                    startActivity(new Intent(LightAlPresetSelect.this, LightAlMain.class));
                }else{
                    startActivity(new Intent(LightAlPresetSelect.this, LightAlMainFreq.class));
                }
            }
        });
        final ImageButton toplay = (ImageButton) findViewById(R.id.imageButton4);
        // Start playback of the selected presets
        toplay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Playing needs at least one ticked row; otherwise a toast asks for a selection
                // and nothing starts.
                if(checklist.size()==0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else{
                    listchecked = checklist.toArray(new String[0]);
                    if(lightalve==0) {
                        Intent sc = new Intent(LightAlPresetSelect.this, PlaymodeLightAlAll.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        // The player receives the ticked savelist_id values as a String array in
                        // tick order, together with checkin set to 1.
                        sc.putExtra("savelist_id", listchecked);
                        sc.putExtra("checkin", 1);
                        startActivity(sc);
                        finish();
                    }else{
                        Intent sc = new Intent(LightAlPresetSelect.this, PlaymodeLightAlAllFreq.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        sc.putExtra("savelist_id", listchecked);
                        sc.putExtra("checkin", 1);
                        startActivity(sc);
                        finish();
                    }
                }
            }
        });
        final ImageButton deleteit = (ImageButton) findViewById(R.id.imageButton5);
        deleteit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Deleting also needs a ticked row; the confirm dialog performs the actual delete.
                if(checklist.size()==0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else {
                    alert.show();
                }
            }
        });
        // Select all function
        Button selectall= (Button)  findViewById(R.id.selectall);
        selectall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles between checking and unchecking all rows. The change goes through the
                // row checkboxes, so the listener keeps checklist and Product.box in step.
                // setChecked on a box already in that state fires no listener and adds no
                // duplicate. Rows not attached as children of the ListView are set directly.
                if(selectallpress==0){
                    int count = lvMain.getAdapter().getCount();
                    for(int i=0;i<count;i++){
                        // Converts the adapter position to a child index. Example: with the first
                        // visible position at 2, position 5 is child 3 and position 0 is index −2,
                        // for which getChildAt returns null and the row is set directly.
                        LinearLayout linear = (LinearLayout) lvMain.getChildAt(i - lvMain.getFirstVisiblePosition());
                        if (linear == null) {
                            setBoxDirect(i, true);
                            continue;
                        }
                        CheckBox cb= (CheckBox) linear.findViewById(R.id.chktoscan);
                        cb.setChecked(true);
                    }
                    selectallpress=1;
                }else{
                    int count = lvMain.getAdapter().getCount();
                    for(int i=0;i<count;i++){
                        LinearLayout linear = (LinearLayout) lvMain.getChildAt(i - lvMain.getFirstVisiblePosition());
                        if (linear == null) {
                            setBoxDirect(i, false);
                            continue;
                        }
                        CheckBox cb= (CheckBox) linear.findViewById(R.id.chktoscan);
                        cb.setChecked(false);
                    }
                    selectallpress=0;
                }

            }
        });

    }
    /**
     * Sets a row's ticked state without a view. Example: ticking an already ticked row changes
     * nothing, while ticking an unticked one sets box and appends its id to checklist once.
     */
    private void setBoxDirect(int position, boolean checked) {
        Product p = products.get(position);
        if (p.box != checked) {
            p.box = checked;
            if (checked) checklist.add(p.savelistid); else checklist.remove(p.savelistid);
        }
    }

    /**
     * Opens its own helper and database for each id and closes the database afterwards; the
     * session_helper and session_db fields are reassigned here.
     */
    private void deletefun(String savelistid){
        session_helper = new DbHelperSession(LightAlPresetSelect.this);
        session_db = session_helper.getWritableDatabase();
        try {

            // Removes the preset's row from session_list and its entries from session_element,
            // both matched on the same savelist_id.
            session_db.delete("session_list", "savelist_id=?", new String[]{savelistid});
            session_db.delete("session_element", "savelist_id=?", new String[]{savelistid});

        } catch (SQLiteException e) {
            // A failed delete shows a toast, and the loop in the confirm handler goes on to the
            // next id.
            Toast.makeText(getApplicationContext(),"Fail to select data", Toast.LENGTH_SHORT).show();
        } finally {
            session_db.close();
        }
    }


    /**
     * Binds each Product to a row_checkbox row and turns checkbox changes into updates of
     * Product.box and checklist.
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
        public int getCount() {
            return objects.size();
        }

        // элемент по позиции
        public Object getItem(int position) {
            return objects.get(position);
        }

        // id по позиции
        public long getItemId(int position) {
            // The row id is simply the position, since products never change order after loading.
            return position;
        }

        // пункт списка
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A new row is inflated only when no recycled view is passed in.
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);

           ((TextView) view.findViewById(R.id.listname)).setText(p.name);


            checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
            checkbox.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked, so setting a recycled checkbox to this
            // row's state does not fire the listener and alter checklist for another row.
            checkbox.setOnCheckedChangeListener(null);
            // присваиваем чекбоксу обработчик

            // пишем позицию
            checkbox.setTag(position);
            // заполняем данными из товаров:在列表选择
            checkbox.setChecked(p.box);
            // The listener is attached again only after the checkbox shows p.box, so only user
            // taps and select-all reach checklist.
            checkbox.setOnCheckedChangeListener(myCheckChangList);

            return view;
        }

        // товар по позиции
        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // содержимое корзины
        ArrayList<Product> getBox() {
            // Returns the products whose box is set, in list order.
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
            // The position stored in the tag by getView picks the Product. A tick appends its id,
            // and an untick removes the first matching entry from checklist.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // меняем данные товара (в корзине/не в корзине)
                getProduct((Integer) buttonView.getTag()).box = isChecked;

                if (isChecked) {

                    Product p = getProduct((Integer) buttonView.getTag());
                    checklist.add(p.savelistid);
                } else {
                    Product p = getProduct((Integer) buttonView.getTag());
                    checklist.remove(p.savelistid);
                }


            }
        };
    }

    // класс-obj: 产品
    private class Product {
        /**
         * name is the shown name from column 2, savelistid is the id from column 0, and box is the
         * ticked state that mirrors membership in checklist.
         */
        String name;
        String savelistid;
        boolean box;

        Product(String t, String p, boolean b) {
            name = t;
            savelistid = p;
            box = b;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes and opens the presets list for the current mode; the key is then also
        // passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lightalve==0) {
                finish();
                Intent intent = new Intent(LightAlPresetSelect.this, LightAlPresets.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                LightAlPresetSelect.this.startActivity(intent);
            }else{
                finish();
                Intent intent = new Intent(LightAlPresetSelect.this, LightAlPresetsFreq.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                LightAlPresetSelect.this.startActivity(intent);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
