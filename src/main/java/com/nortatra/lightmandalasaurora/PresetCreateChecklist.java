/*
 * Shows a checkable list of elements passed in by a preset-editing screen, lets the user tick
 * some, and sends them back to that screen appended to the preset's element arrays. onCreate reads
 * language and light settings from the "setting" preferences, applies a locale, copies the
 * incoming preset arrays into growable lists, builds Product rows for ListAdapter, and sizes the
 * ListView to fit every row. The adapter's checkbox listener keeps checklist, the ids of ticked
 * elements in tap order. The back button, the hardware back key and the next button each pick the
 * return screen from the "back" extra and send the group, list and element arrays back with
 * returnval 1. Only next first appends the ticked ids, with default per-element values.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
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
import java.util.Arrays;
import java.util.Locale;

public class PresetCreateChecklist extends Activity{

    /**
     * Shared by getlistname and getelecol, which each reassign it and close it in their finally
     * block.
     */
    private Cursor cursor_library;
    /**
     * Recreated on every lookup; the database it opens is closed again before the lookup returns.
     */
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;

    private ListView lvMain;

    private ArrayList<Product> products;

    private ListAdapter boxAdapter;

    /**
     * Holds whichever checkbox getView bound most recently and is overwritten on every bind.
     */
    private CheckBox checkbox;

    /**
     * Chooses the screen to return to: 0, 1, 2, 3, 4 and 6 each map to a creator screen. Values 3
     * and 6 also change the defaults appended on next, and 3 changes the row text colour.
     */
    private int checkback;

    private String groupid;
    private String groupname;
    private String listid;
    private String listname;
    private String desedit;
    /**
     * elementid and elementname are the choices offered, read at the same index. The c-prefixed
     * arrays are the preset's current contents, one entry per element, kept index-aligned.
     */
    private String [] elementid;
    private String [] elementname;
    private String [] celements;
    private String [] celementlaser;
    private String [] celementsmin;
    private String [] celementssec;
    private String [] celementscolor;
    /**
     * Growable copies of the preset arrays. The next handler appends to them and all three return
     * paths send them back.
     */
    private ArrayList<String> preelement;
    private ArrayList<String> preelementlaser;
    private ArrayList<String> preelementsmin;
    private ArrayList<String> preelementssec;
    private ArrayList<String> preelementscolor;
    /**
     * Index 0 to 6 selecting the UI locale in onCreate.
     */
    private int lang;
    /**
     * 0 routes mode 3 back to LightAlCreatePreset with a laser default of "1". Any other value
     * routes to LightAlCreatePresetFreq and uses lightaldefv as the default.
     */
    private int lightalve;
    private float lightaldefv;

    /**
     * Toggle state of the select-all button: 0 means the next tap checks the rows, 1 means it
     * clears them.
     */
    private int allbtn = 0;

    /**
     * Set to 1 only while the select-all loop runs, so the per-checkbox toasts stay silent during
     * it.
     */
    private int allcheckstat = 0;

    /**
     * Ids of checked elements in the order they were ticked; entries are removed by value on
     * uncheck.
     */
    private ArrayList<String> checklist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        products = new ArrayList<>();
        checklist = new ArrayList<>();

        // Allows the SQLite lookups in getlistname and getelecol to run on the UI thread without
        // StrictMode flagging them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sharedPref.getInt("language", 0);
        lightalve = sharedPref.getInt("lightalver", 0);
        lightaldefv = sharedPref.getFloat("lightaldefv", 0.0f);

        //LANGUAGE
        Configuration config = new Configuration();
        // If lang matches none of these branches, the Configuration keeps whatever locale it was
        // constructed with.
        if(lang==0){
            config.locale = Locale.ENGLISH;
        }
        else if(lang==1){
            config.locale = new Locale("zh", "TW");
        }
        else if(lang==2){
            config.locale = Locale.JAPANESE;
        }
        else if(lang==3){
            config.locale = new Locale("ru", "RU");
        }
        else if(lang==4){
            config.locale = new Locale("hu", "HU");
        }
        else if(lang==5){
            config.locale = new Locale("vi", "VN");
        }
        else if(lang==6){
            config.locale = Locale.CHINESE;
        }
        // Applied before setContentView so the inflated layout and later getString calls resolve
        // in the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_presetchecklist);

        Intent data = getIntent();

        // Without a "back" extra this is 0, which routes every exit to MScanCreatePreset.
        checkback = data.getIntExtra("back", 0);
        groupid = data.getStringExtra("group_id");
        groupname = data.getStringExtra("group_name");
        desedit = data.getStringExtra("desedit");
        listid = data.getStringExtra("listid");

        elementid = data.getStringArrayExtra("elementid");
        elementname = data.getStringArrayExtra("elementname");
        celements = data.getStringArrayExtra("celements");
        celementlaser = data.getStringArrayExtra("celementlaser");
        celementsmin = data.getStringArrayExtra("celementsmin");
        celementssec = data.getStringArrayExtra("celementssec");
        celementscolor = data.getStringArrayExtra("celementscolor");

        // Arrays.asList gives a fixed-size list, so each copy is wrapped in an ArrayList to allow
        // the add calls in the next handler.
        preelement = new ArrayList<String>(Arrays.asList(celements));
        preelementlaser = new ArrayList<String>(Arrays.asList(celementlaser));
        preelementsmin = new ArrayList<String>(Arrays.asList(celementsmin));
        preelementssec = new ArrayList<String>(Arrays.asList(celementssec));

        // The colour array is optional; preelementscolor stays null when the extra is absent.
        if(celementscolor != null){
            preelementscolor = new ArrayList<String>(Arrays.asList(celementscolor));
        }

        TextView heading = (TextView) findViewById(R.id.heading);
        // getlistname returns null when no list row matches, so the heading then shows no text.
        listname = getlistname(listid);
        heading.setText(listname);

        // заполняем массив products продуктами
        for (int i = 0; i<elementid.length ; i++) {
            // Every product starts unchecked. elementname must have at least as many entries as
            // elementid, since both are read at index i.
            products.add(new Product(elementname[i],elementid[i], false));
        }

        boxAdapter = new ListAdapter(PresetCreateChecklist.this, products); // создаем адаптер

        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter); // настраиваем список в соответствии с адаптером

        //Calculate height of elements in listview depending on their numbers
        int h = lvMain.getPaddingTop() + lvMain.getPaddingBottom();

        for(int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so each row reports its
            // unconstrained size.
            listItem.measure(0, 0);
            h += listItem.getMeasuredHeight() + 7;
        }

        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // The new height only takes effect once requestLayout runs on the next line.
        params.height = h + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        Button selectall = (Button) findViewById(R.id.selectall);
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Even with toasts muted, each box whose state changes still fires the listener
                // and updates checklist. setChecked fires only on a real change, so boxes already
                // ticked are not added again.
                allcheckstat = 1;
                if(allbtn==0) {
                    int tablelistel = lvMain.getAdapter().getCount();
                    int k = 0;

                    for (k = 0; k < tablelistel; k++) {
                        LinearLayout table = (LinearLayout) lvMain.getChildAt(k);
                        CheckBox check = (CheckBox) table.findViewById(R.id.chktoscan);
                        check.setChecked(true);
                    }
                    // Flipping allbtn makes the button alternate between selecting and clearing.
                    allbtn = 1;
                }else {
                    int tablelistel = lvMain.getAdapter().getCount();
                    int k = 0;

                    for (k = 0; k < tablelistel; k++) {
                        LinearLayout table = (LinearLayout) lvMain.getChildAt(k);
                        CheckBox check = (CheckBox) table.findViewById(R.id.chktoscan);
                        check.setChecked(false);
                    }
                    allbtn = 0;
                }
                allcheckstat = 0;
            }
        });

        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving this way discards the selection. The preset arrays go back exactly as
                // they arrived.
                Intent i = null;
                if(checkback==0){
                    i = new Intent(PresetCreateChecklist.this, MScanCreatePreset.class);
                }
                else if(checkback==1){
                    i = new Intent(PresetCreateChecklist.this, RStarCreatePreset.class);
                }
                else if(checkback==2){
                    i = new Intent(PresetCreateChecklist.this, VNStarCreatePreset.class);
                }
                else if(checkback==3){
                    if(lightalve==0) {
                        i = new Intent(PresetCreateChecklist.this, LightAlCreatePreset.class);
                    }else{
                        i = new Intent(PresetCreateChecklist.this, LightAlCreatePresetFreq.class);
                    }
                }
                else if(checkback==4){
                    i = new Intent(PresetCreateChecklist.this, LPanelCreatePreset.class);
                }
                else if(checkback==6){
                    i = new Intent(PresetCreateChecklist.this, MWandCreatePreset.class);
                    // Mode 6 also returns the colour list, since its creator screen tracks a
                    // colour per element.
                    i.putExtra("preelementscolor", preelementscolor.toArray(new String[0]));
                }

                // The list, group and description values received in onCreate are passed straight
                // back unchanged.
                i.putExtra("returnval", 1);
                i.putExtra("list_id", listid);
                i.putExtra("group_id", groupid);
                i.putExtra("group_name", groupname);
                i.putExtra("desedit", desedit);
                i.putExtra("preelement", preelement.toArray(new String[0])); //Push back all elements name to the previous activity
                i.putExtra("preelementlaser", preelementlaser.toArray(new String[0]));
                i.putExtra("preelementsmin", preelementsmin.toArray(new String[0]));
                i.putExtra("preelementssec", preelementssec.toArray(new String[0]));

                startActivity(i);
                finish();
            }
        });

        ImageButton next = (ImageButton) findViewById(R.id.imageButton2);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent until at least one row is ticked; otherwise a plzselectitem
                // toast is shown.
                if(checklist.size()!=0){
                    Intent i = null;
                    if(checkback==0){
                        i = new Intent(PresetCreateChecklist.this, MScanCreatePreset.class);
                    }
                    else if(checkback==1){
                        i = new Intent(PresetCreateChecklist.this, RStarCreatePreset.class);
                    }
                    else if(checkback==2){
                        i = new Intent(PresetCreateChecklist.this, VNStarCreatePreset.class);
                    }
                    else if(checkback==3){
                        if(lightalve==0) {
                            i = new Intent(PresetCreateChecklist.this, LightAlCreatePreset.class);
                        }else{
                            i = new Intent(PresetCreateChecklist.this, LightAlCreatePresetFreq.class);
                        }
                    }
                    else if(checkback==4){
                        i = new Intent(PresetCreateChecklist.this, LPanelCreatePreset.class);
                    }
                    else if(checkback==6){
                        i = new Intent(PresetCreateChecklist.this, MWandCreatePreset.class);
                    }

                    // Ticked ids are appended in tap order, each with default laser "1", min "0"
                    // and sec "1". In mode 3 with lightalve non-zero, laser becomes lightaldefv as
                    // text, e.g. 2.5f gives "2.5". Mode 6 also adds colour "#000000". Every list
                    // grows by the same count, e.g. 2 existing entries plus 3 ticked gives 5, so
                    // they stay index-aligned.
                    for(int k = 0; k < checklist.size(); k++) {
                        if(checkback==3){
                            preelement.add(checklist.get(k));
                            if(lightalve==0) {
                                preelementlaser.add("1");
                                preelementsmin.add("0");
                                preelementssec.add("1");
                            }else{
                                preelementlaser.add(String.valueOf(lightaldefv));
                                preelementsmin.add("0");
                                preelementssec.add("1");
                            }
                        }else if(checkback==6){
                            preelement.add(checklist.get(k));
                            preelementlaser.add("1");
                            preelementsmin.add("0");
                            preelementssec.add("1");
                            preelementscolor.add("#000000");
                        }
                        else{
                            preelement.add(checklist.get(k));
                            preelementlaser.add("1");
                            preelementsmin.add("0");
                            preelementssec.add("1");
                        }
                    }

                    // Added after the loop so the colour array includes the defaults for the newly
                    // appended elements.
                    if(checkback==6){
                        i.putExtra("preelementscolor", preelementscolor.toArray(new String[0]));
                    }

                    i.putExtra("returnval", 1);
                    i.putExtra("list_id", listid);
                    i.putExtra("group_id", groupid);
                    i.putExtra("group_name", groupname);
                    i.putExtra("desedit", desedit);
                    i.putExtra("preelement", preelement.toArray(new String[0])); //Push back all elements name to the previous activity
                    i.putExtra("preelementlaser", preelementlaser.toArray(new String[0]));
                    i.putExtra("preelementsmin", preelementsmin.toArray(new String[0]));
                    i.putExtra("preelementssec", preelementssec.toArray(new String[0]));

                    startActivity(i);
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Binds the Product list to row_checkbox rows. It holds the same products list as the
     * activity, so box flags changed through the listener are seen by both.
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
            // The row id is simply its position; products have no separate numeric id.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View uiView = convertView;
            // A recycled row is reused as is, so text, colour, tag and checked state are all reset
            // below for the new position.
            if (uiView == null) {
                uiView = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);

            // заполняем View в пункте списка: наименование и цвет
            ((TextView) uiView.findViewById(R.id.listname)).setText(p.name);

            int color;

            // In mode 3 the text colour comes from the element table through getelecol, so that
            // value must be a string Color.parseColor accepts, such as "#RRGGBB". Other modes use
            // a fixed colour.
            if(checkback==3) {
                color = Color.parseColor(getelecol(p.id));
                ((TextView) uiView.findViewById(R.id.listname)).setTextColor(color);
            }else{
                color = Color.parseColor("#c8af7b");
                ((TextView) uiView.findViewById(R.id.listname)).setTextColor(color);
            }

            // позиция
            checkbox = (CheckBox) uiView.findViewById(R.id.chktoscan);
            // The listener and tag are set before setChecked, so any callback fired by setChecked
            // resolves to this position's product.
            checkbox.setOnCheckedChangeListener(myCheckChangList);
            checkbox.setTag(position);
            checkbox.setChecked(p.box);
            return uiView;
        }

        // товар по позиции
        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // содержимое корзины
        ArrayList<Product> getBox() {
            // Collects the products whose box flag is set, in list order, into a new list.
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
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // меняем данные товара (в корзине или нет)
                getProduct((Integer) buttonView.getTag()).box = isChecked;
                // On check, the id is appended and the toast shows the element's 1-based place in
                // checklist. For example, the third box ticked shows 3.
                if (isChecked) {
                    Product p = getProduct((Integer) buttonView.getTag());

                    checklist.add(p.id);

                    int index = checklist.indexOf(p.id)+1;
                    if(allcheckstat==0) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.add) + p.name + " " + String.valueOf(index), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Product p = getProduct((Integer) buttonView.getTag());

                    // The index is taken before removal, so the toast reports the slot being
                    // vacated. remove(Object) then drops the first matching id string.
                    int index = checklist.indexOf(p.id)+1;
                    if(allcheckstat==0) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.remove) + p.name + " from " + String.valueOf(index), Toast.LENGTH_SHORT).show();
                    }
                    checklist.remove(p.id);
                }

            }
        };
    }

    // класс-обертка
    private class Product {
        /**
         * name is the text shown, id is the key used for database lookups and checklist, and box
         * mirrors the row's checkbox.
         */
        String name;
        String id;
        boolean box;

        Product(String name, String id, boolean box) {
            this.name = name;
            this.id = id;
            this.box = box;
        }
    }

    /**
     * Looks up the list table by list_id and returns column 2 of the matching row. It returns null
     * when no row matches or a SQLiteException is caught, which also shows a toast. LIKE makes any
     * % or _ in x act as a wildcard.
     */
    private String getlistname(String x){
        String fetched_ln = null;

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(x)});

            cursor_library.moveToFirst();

            if (cursor_library != null ) {
                if  (cursor_library.moveToFirst()) {
                    do {
                        // With several matching rows the loop keeps overwriting, so the last row's
                        // value is returned.
                        fetched_ln = cursor_library.getString(2);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally {
            if (cursor_library != null) {
                cursor_library.close();
            }
            // The database is closed on every path, including after a caught exception, so each
            // call opens its own connection.
            sql_library.close();
        }

        return fetched_ln;
    }

    /**
     * The hardware back key mirrors the back button: it returns to the creator screen without the
     * current selection, then still passes the event to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = null;
            if(checkback==0){
                i = new Intent(PresetCreateChecklist.this, MScanCreatePreset.class);
            }
            else if(checkback==1){
                i = new Intent(PresetCreateChecklist.this, RStarCreatePreset.class);
            }
            else if(checkback==2){
                i = new Intent(PresetCreateChecklist.this, VNStarCreatePreset.class);
            }
            else if(checkback==3){
                if(lightalve==0) {
                    i = new Intent(PresetCreateChecklist.this, LightAlCreatePreset.class);
                }else{
                    i = new Intent(PresetCreateChecklist.this, LightAlCreatePresetFreq.class);
                }
            }
            else if(checkback==4){
                i = new Intent(PresetCreateChecklist.this, LPanelCreatePreset.class);
            }
            else if(checkback==6){
                i = new Intent(PresetCreateChecklist.this, MWandCreatePreset.class);
                i.putExtra("preelementscolor", preelementscolor.toArray(new String[0]));
            }

            i.putExtra("returnval", 1);
            i.putExtra("list_id", listid);
            i.putExtra("group_id", groupid);
            i.putExtra("group_name", groupname);
            i.putExtra("desedit", desedit);
            i.putExtra("preelement", preelement.toArray(new String[0])); //Push back all elements name to the previous activity
            i.putExtra("preelementlaser", preelementlaser.toArray(new String[0]));
            i.putExtra("preelementsmin", preelementsmin.toArray(new String[0]));
            i.putExtra("preelementssec", preelementssec.toArray(new String[0]));

            startActivity(i);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns column 8 of the element row whose element_id matches x, or null on no match or a
     * caught SQLiteException. getView calls it on each row bind in mode 3, so every displayed row
     * opens and closes the database.
     */
    private String getelecol(String x){
        String elecolor = null;

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(x)});

            cursor_library.moveToFirst();

            if (cursor_library != null ) {
                if  (cursor_library.moveToFirst()) {
                    do {
                        // As in getlistname, later matching rows overwrite earlier ones, so the
                        // last match wins.
                        elecolor = cursor_library.getString(8);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
        }finally {
            if (cursor_library != null) {
                cursor_library.close();
            }
            // Closed in finally, like getlistname, so repeated binds never leave a connection
            // open.
            sql_library.close();
        }

        return elecolor;
    }
}
