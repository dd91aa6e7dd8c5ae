/*
 * Lists the saved presets of type 6 for the current session, lets the user tick any of them, and
 * then either plays or deletes the ticked ones. onCreate reads the language and session id from
 * shared preferences and loads the matching session_list rows into Product objects. It hands those
 * objects to ListAdapter. The adapter's checkbox listener keeps each Product.box flag and the
 * activity-level checklist of savelist ids in step, and the play and delete buttons read only
 * checklist. Deletion goes through deletefun, which opens its own database handle because onCreate
 * closes the first one once loading ends.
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

public class MWandPresetSelect extends Activity {
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSession session_helper;
    private ListView lvMain;
    private ListAdapter boxAdapter;
    /**
     * Array copy of checklist, built when play is pressed and sent as the "savelist_id" extra.
     */
    private String[] listchecked;
    private int lang;
    private int session_id;
    private CheckBox checkbox;
    /**
     * Savelist ids of the ticked rows in the order they were ticked; an id is added on check and
     * removed on uncheck, and ArrayList.remove(Object) drops only the first equal entry.
     */
    private ArrayList<String> checklist = new ArrayList<>();
    private ArrayList<String> elementnum = new ArrayList<>();
    /**
     * Select-all toggle state: 0 means the next press ticks every row, 1 means the next press
     * clears every row.
     */
    private int selectallpress = 0;
    private ArrayList<Product> products = new ArrayList<Product>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A permitAll thread policy turns off StrictMode detection on this thread, so the database
        // work below on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //Language control from local data
        SharedPreferences settingpref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Index 0 to 6 picks one of the locales below, and the default 0 gives English.
        lang = settingpref.getInt("language", 0);
        Configuration conf = new Configuration();
        if (lang == 0) {
            conf.locale = Locale.ENGLISH;
            //EN
        }else if(lang == 1){
            conf.locale = new Locale("zh","TW");
            //TC
        }else if(lang == 2){
            conf.locale = Locale.JAPANESE;
            //JP
        }else if(lang == 3) {
            conf.locale = new Locale("ru", "RU");
            //RU
        }else if(lang == 4) {
            conf.locale = new Locale("hu", "HU");
            //HU
        }else if(lang == 5) {
            conf.locale = new Locale("vi", "VN");
            //VI
        }else if(lang == 6) {
            conf.locale = Locale.CHINESE;
            //CN
        }
        // This is applied before setContentView so that the inflated layout and every getString
        // call below resolve in the chosen language.
        getResources().updateConfiguration(conf, null);

        //getting session id
        SharedPreferences sid = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Defaults to 0 when no session id has been stored; the value is concatenated into the
        // query below.
        session_id = sid.getInt("session_id", 0);

        setContentView(R.layout.activity_presetselect);

        ImageView logoimg = (ImageView) findViewById(R.id.elemenetlogo);
        logoimg.setImageResource(R.drawable.icowand);
        TextView heading = (TextView) findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.mwand));
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();


        try {
            // Only rows that belong to the current session and have type 6 are listed.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id="+session_id +" AND type=6", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        // Columns are read by position, so this depends on session_list's column
                        // order: 0 is the savelist id and 2 is the displayed name. The id goes
                        // into Product.savelistid.
                        String savelist_id = session_cursor.getString(0);
                        String showele = session_cursor.getString(2);
                        elementnum.add(showele);
                        products.add(new Product(showele, savelist_id,  false));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            //make toast for error
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // Both the cursor and the database are closed here whether loading worked or not;
            // after a SQLiteException the list is simply empty.
            if (session_cursor != null) session_cursor.close();
            session_db.close();
        }



        // создаем адаптер
        boxAdapter = new ListAdapter(this, products);

        // настраиваем список
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        //set listview heght
        ListAdapter mAdapter = boxAdapter;
        // Every row is measured unconstrained with measure(0,0) and the heights are summed onto
        // the padding, so the ListView can be sized to show all rows without scrolling itself.
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, lvMain);
            if (mView instanceof ViewGroup) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mView.measure(0, 0);
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Divider height is added once per gap. Example: padding 10+10, three 60px rows and a 2px
        // divider give 20+180+2*2 = 204. With zero rows the term is -1 times the divider, so 20-2
        // = 18.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        // The height was changed on the existing params object rather than through
        // setLayoutParams, so a new layout pass is requested explicitly.
        lvMain.requestLayout();

        ImageButton ibloadpreset = (ImageButton) findViewById(R.id.imageButton1);
        ibloadpreset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MWandPresetSelect.this.finish();
                Intent intent = new Intent(MWandPresetSelect.this, MWandPreset.class);
                MWandPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        //Other Button
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MWandPresetSelect.this.finish();
                Intent intent = new Intent(MWandPresetSelect.this, MainActivity.class);
                MWandPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });
        ImageButton loadbutton = (ImageButton) findViewById(R.id.imageButton3);
        loadbutton.setImageResource(R.drawable.icowand);
        TextView elenameandsub = (TextView) findViewById(R.id.text3);
        elenameandsub.setText(getResources().getString(R.string.mwand));
        loadbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MWandPresetSelect.this.finish();
                Intent intent = new Intent(MWandPresetSelect.this, MWandMain.class);
                MWandPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                MWandPresetSelect.this.startActivity(intent);
            }
        });
        ImageButton ibSelect = (ImageButton) findViewById(R.id.imageButton4);
        ibSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Play needs at least one ticked row; unlike the other buttons it does not finish
                // this activity, so the selection is still here after returning.
                if(MWandPresetSelect.this.checklist.size() == 0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else{
                    String[] liststring = checklist.toArray(new String[0]);
                    MWandPresetSelect.this.listchecked =liststring;
                    Intent intent = new Intent(MWandPresetSelect.this, PlaymodeMWandAll.class);
                    MWandPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("savelist_id",listchecked);
                    startActivity(intent);
                }
            }
        });

        ImageButton ibDelete = (ImageButton) findViewById(R.id.imageButton5);
        ibDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(checklist.size() == 0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(MWandPresetSelect.this);
                    builder.setTitle(getResources().getString(R.string.presetdelete));
                    builder.setMessage(getResources().getString(R.string.confirmtodelete));
                    builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Each ticked id is deleted separately; afterwards the screen is
                            // replaced by MWandPreset instead of being refreshed in place.
                            for (String savelist_id : checklist) {
                                deletefun(savelist_id);
                            }
                            finish();
                            Intent intent = new Intent(MWandPresetSelect.this, MWandPreset.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });

        final Button selectallbtn = (Button) findViewById(R.id.selectall);
        selectallbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(selectallpress == 0){
                    //check all
                    int itemsCount=lvMain.getAdapter().getCount();
                    CheckBox cb;
                    for(int j=0; j < itemsCount; j++){
                        cb= (CheckBox) ((LinearLayout) lvMain.getChildAt(j)).findViewById(R.id.chktoscan);
                        cb.setChecked(true);
                    }
                    // The flag flips only after the loop, so the next press does the opposite
                    // action.
                    selectallpress = 1;
                }else{
                    //uncheck all
                    int itemsCount=lvMain.getAdapter().getCount();
                    CheckBox cb;
                    for(int j=0; j < itemsCount; j++){
                        cb= (CheckBox) ((LinearLayout) lvMain.getChildAt(j)).findViewById(R.id.chktoscan);
                        cb.setChecked(false);
                    }
                    selectallpress = 0;
                }

            }
        });


    }

    /**
     * Removes every row carrying this savelist id from both session_list and session_element. A
     * fresh helper and database are needed because onCreate closed its own, and the helper is
     * closed in finally. A SQLiteException shows a toast, and the caller's loop goes on to the
     * next id.
     */
    private void deletefun(String savelist_id){
        //this function is for deleting save list
        session_helper=new DbHelperSession(this);
        session_db= session_helper.getWritableDatabase();
        try {
            session_db.delete("session_list", "savelist_id=?", new String[]{String.valueOf(savelist_id)} );
            session_db.delete("session_element", "savelist_id=?", new String[]{String.valueOf(savelist_id)} );
        } catch (SQLiteException e) {
            //make toast for error
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        } finally {
            session_helper.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back leads to MWandPreset rather than to the previous screen; the event is still passed
        // on to super afterwards.
        if((keyCode == KeyEvent.KEYCODE_BACK)){
            MWandPresetSelect.this.finish();
            Intent intent = new Intent(MWandPresetSelect.this, MWandPreset.class);
            MWandPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    // товар
    private class Product {
        /**
         * name holds the displayed text. savelistid holds the savelist id that is sent on.
         */
        String name;
        String savelistid;

        boolean box;

        Product(String p_name, String p_savelistid,  boolean p_box) {
            name = p_name;
            savelistid = p_savelistid;

            box = p_box;
        }
    }

    /**
     * Binds Product objects to row_checkbox rows and owns the shared checkbox listener that
     * updates both Product.box and checklist.
     */
    private class ListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;
        ListAdapter(Context context, ArrayList<Product> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // The row position doubles as the item id; it is not the savelist id.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            // A recycled row view is reused and only inflated when none is offered.
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }
            Product p = getProduct(position);
            ((TextView) view.findViewById(R.id.listname)).setText(p.name);

            // checkbox is overwritten on each call and ends up holding the checkbox of the last row
            // bound.
            checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
            checkbox.setVisibility(View.VISIBLE);
            // The tag is set before setChecked. If setChecked changes the state, the listener then
            // updates this row's Product, not the Product the recycled view showed before.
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
            // Collects the ticked products in list order by reading each Product.box flag.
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

                // The tag holds the row position set in getView, which locates the Product; the
                // listener only runs when the checked state actually changes, so one tick adds the
                // id once.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
                if(isChecked){
                    Product p = getProduct((Integer) buttonView.getTag());
                    MWandPresetSelect.this.checklist.add(p.savelistid);
                }else{
                    Product p = getProduct((Integer) buttonView.getTag());
                    MWandPresetSelect.this.checklist.remove(p.savelistid);
                }
            }
        };
    }
}
