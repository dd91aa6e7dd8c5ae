/*
 * Lists the stored entries of type 4 for the current session as a checkbox list, and lets the user
 * play or delete the checked ones or move to other screens. onCreate loads rows from session_list
 * into products. ListAdapter binds each Product to a row whose checkbox listener keeps Product.box
 * and the checklist of savelist ids in step. The play button hands checklist to PlaymodeLpanelAll,
 * and the delete button runs deletefun once per checked id after a confirmation dialog. Select-all
 * toggles the same checkboxes, so every change still goes through the listener.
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

public class LPanelPresetSelect  extends Activity {
    /**
     * deletefun reopens these for each delete, so they hold whichever helper and database were
     * opened last.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    /**
     * Read from the "session" preferences, with 0 when unset; it picks which rows the query
     * returns.
     */
    private int session_id;
    private int lang;
    private ListView lvMain;
    /**
     * Array copy of checklist, built when play is pressed and passed on as the savelist_id extra.
     */
    private String[] listchecked;
    /**
     * Reassigned on every getView call, so it refers only to the checkbox of the row bound last.
     */
    private CheckBox checkbox;
    private ListAdapter boxAdapter;
    /**
     * savelist ids of the checked rows, in the order they were checked. Only myCheckChangList adds
     * or removes them, so any check change must go through a CheckBox to keep this list in step.
     */
    private ArrayList<String> checklist = new ArrayList<>();
    /**
     * Names of the loaded rows, in query order.
     */
    private ArrayList<String> elementnum = new ArrayList<>();
    /**
     * 0 means the next select-all press checks every row and 1 means it unchecks them. Only the
     * select-all button flips it, so it does not follow taps on single rows.
     */
    private int selectallpress=0;
    /**
     * Backing list for ListAdapter; each Product's box remembers its check state so a redrawn row
     * shows it again.
     */
    private ArrayList<Product> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets the database work below run on the main thread without StrictMode
        // flagging it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        // Language index 0 to 6 picks the locale; any other value leaves the new Configuration's
        // locale unset before it is applied.
        lang=sharedPref.getInt("language", 0);
        Configuration config = new Configuration();
        if (lang==0)
            config.locale = Locale.ENGLISH;
        else if(lang ==1)
            config.locale =new Locale("zh", "TW");
        else if(lang ==2)
            config.locale =Locale.JAPANESE;
        else if(lang ==3)
            config.locale =new Locale("ru", "RU");
        else if(lang ==4)
            config.locale =new Locale("hu", "HU");
        else if(lang ==5)
            config.locale =new Locale("vi", "VN");
        else if(lang ==6)
            config.locale =Locale.CHINESE;
        // Applied before setContentView so the layout and the getString calls below resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);
        SharedPreferences sp1 = this.getApplicationContext().getSharedPreferences("session",
                MODE_PRIVATE);
        session_id =sp1.getInt("session_id", 0);

        setContentView(R.layout.activity_presetselect);
        ImageView elemenetlogo=(ImageView)findViewById(R.id.elemenetlogo);
        elemenetlogo.setImageResource(R.drawable.icoledpanel);
        TextView heading =(TextView)findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.lightpanel));
        // connect to our database
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // session_id is joined into the SQL as an int, and type=4 keeps only this screen's
            // entries. Column 0 is read as the savelist id and column 2 as the display name.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id="+session_id+" AND type=4", null);
            session_cursor.moveToFirst();
            // moveToFirst returns false on an empty result, so no Product is added and the list
            // stays empty.
            if(session_cursor!=null &&session_cursor.moveToFirst()){
                do{
                    String savelist_id=session_cursor.getString(0);
                    String elementname=session_cursor.getString(2);
                    elementnum.add(elementname);
                    products.add(new Product(elementname, savelist_id, false));
                }while(session_cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // Cursor and database are closed whether or not the query failed; deletes later open
            // their own connection.
            session_cursor.close();
            session_db.close();
        }

        // создаем адаптер
        boxAdapter = new ListAdapter(this, products);

        // находим список
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);

        //set dimension of the list
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        // Sums the measured height of every row so the ListView can be sized to show all rows at
        // once. For example, 3 rows of 100 px with 10 px top and bottom padding and a 2 px divider
        // give 20 + 300 + 2 × 2 = 324 px.
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            View mView = boxAdapter.getView(i, null, lvMain);

            if (mView instanceof ViewGroup) {

                mView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            }

            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height.
            mView.measure(0, 0);
            totalHeight += mView.getMeasuredHeight();

        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Dividers sit only between rows, hence count - 1; the new height takes effect through
        // requestLayout.
        params.height = totalHeight
                + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        // set up back to preset list
        ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imageButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish(); //finish when screen is done delete activity from stack
                Intent intent = new Intent(LPanelPresetSelect.this, LPanelPreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        // set up nortatra
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish(); //finish when screen is done delete activity from stack
                Intent intent = new Intent(LPanelPresetSelect.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        // set up light panel
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imageButton3.setImageResource(R.drawable.icoledpanel);
        TextView text3 =(TextView)findViewById(R.id.text3);
        text3.setText(getResources().getString(R.string.lightpanel));
        imageButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish(); //finish when screen is done delete activity from stack
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent i =new Intent(LPanelPresetSelect.this,LPanelMain.class);
                startActivity(i);
            }
        });

        // set up playing the selected items
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imageButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //when select multiple items in the list.
                if(checklist.size()==0)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                else {
                    // toArray with an empty String[] yields a String[] sized to checklist, in
                    // check order, which the next screen reads as the savelist_id extra.
                    listchecked = checklist.toArray(new String[0]);
                    Intent intent = new Intent(LPanelPresetSelect.this, PlaymodeLpanelAll.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("savelist_id", listchecked);
                    startActivity(intent);
                }
            }
        });

        ImageButton ibDelete = (ImageButton) findViewById(R.id.imageButton5);
        ibDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With nothing checked, only a toast is shown and no dialog opens.
                if(checklist.size() == 0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(LPanelPresetSelect.this);
                    builder.setTitle(getResources().getString(R.string.presetdelete));
                    builder.setMessage(getResources().getString(R.string.confirmtodelete));
                    builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Each checked id is deleted separately, and deletefun opens and
                            // closes its own helper per id, so n checked rows mean n connections.
                            for (String savelist_id : checklist) {
                                deletefun(savelist_id);
                            }
                            // After deleting, this screen is replaced by LPanelPreset instead of
                            // being refreshed, so the deleted rows are not left on screen.
                            finish();
                            Intent intent = new Intent(LPanelPresetSelect.this, LPanelPreset.class);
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

        Button selectall = (Button) findViewById(R.id.selectall);
        selectall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                int count, count2;
                // setChecked fires myCheckChangList only when the state actually changes, so
                // already-checked rows are not added to checklist twice. Each row is reached
                // through lvMain.getChildAt, which returns the row views laid out in the list.
                if(selectallpress==0){
                    count=lvMain.getAdapter().getCount();
                    for(int i=0;i<count;i++) {
                        LinearLayout layout= (LinearLayout) lvMain.getChildAt(i);
                        CheckBox cb = (CheckBox) layout.findViewById(R.id.chktoscan);
                        cb.setChecked(true);
                    }
                    selectallpress=1;
                }
                else {
                    count2=lvMain.getAdapter().getCount();
                    for(int i=0;i<count2;i++) {
                        LinearLayout layout= (LinearLayout) lvMain.getChildAt(i);
                        CheckBox cb = (CheckBox) layout.findViewById(R.id.chktoscan);
                        cb.setChecked(false);
                    }
                    selectallpress=0;
                }
            }
        });
    }

    /**
     * Removes every row with this savelist id from session_list and from session_element, passing
     * the id as a bound argument. A failure only shows a toast, and the helper is closed either
     * way.
     */
    private void deletefun(String savelist){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_db.delete("session_list", "savelist_id=?", new String[]{savelist});
            session_db.delete("session_element", "savelist_id=?", new String[]{savelist});
        }
        catch(SQLiteException e){
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        finally {
            session_helper.close();
        }
    }

    /**
     * Back behaves like the first image button: it closes this screen and opens LPanelPreset
     * before passing the key on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(); //finish when screen is done delete activity from stack
            Intent intent = new Intent(LPanelPresetSelect.this, LPanelPreset.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds the shared products list to row_checkbox rows and writes each checkbox change back
     * into the Product and into the activity's checklist.
     */
    private class ListAdapter extends BaseAdapter {
        Context ctx ;
        LayoutInflater lInflater;
        ArrayList<Product> objects ;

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
            // Row position doubles as the id, since the rows have no stable id of their own.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            // A recycled row is reused as is; a new one is inflated only when convertView is null.
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

           Product p = getProduct(position);

            ((TextView) view.findViewById(R.id.listname)).setText(p.name);

            // присваиваем чекбоксу обработчик
            checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
            checkbox.setVisibility(View.VISIBLE);
            // One listener instance serves all rows; it reads the Integer position stored in the
            // tag to find which Product a change belongs to.
            checkbox.setOnCheckedChangeListener(myCheckChangList);
            // пишем позицию
            checkbox.setTag(position);
            // заполняем данными из товаров: в корзине или нет
            checkbox.setChecked(p.box);
            return view;
        }

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // содержимое корзины
        ArrayList<Product> getBox() {
            // Collects the Products whose box is true, in list order; it returns an empty list
            // when nothing is checked.
            ArrayList<Product> box = new ArrayList<>();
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
                // меняем данные товара (в корзине или нет)
                getProduct((Integer) buttonView.getTag()).box = isChecked;
                // box is updated first for every change. checklist then gains the id on check, and
                // on uncheck ArrayList.remove(Object) drops the first equal entry.
                if(isChecked) {
                    Product p = getProduct((Integer) buttonView.getTag());
                    checklist.add(p.savelistid);
                }
                else
                {
                    Product p = getProduct((Integer) buttonView.getTag());
                    checklist.remove(p.savelistid);
                }
            }
        };
    }

    // товар

    private class Product {
        /**
         * Mirrors the row checkbox; it starts false for every loaded row.
         */
        boolean box;
        String name;
        /**
         * Key used by play and delete, taken from column 0 of the session_list row.
         */
        String savelistid;

        Product(String n, String p, boolean b) {
            name = n;
            savelistid = p;
            box = b;
        }
    }
}
