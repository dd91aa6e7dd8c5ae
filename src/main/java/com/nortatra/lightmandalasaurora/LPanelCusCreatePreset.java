/*
 * Builds a named list of preset items, each with a name, frequency, light mode, minutes and
 * seconds, and saves it to a SQLite database. The items live in five parallel string lists that
 * share one index per row. The adapter draws each row from those lists, and text watchers and
 * buttons write edits back into them. Saving inserts one savelist row, reads its id back, and then
 * inserts one elements row per item under that id. The chosen language is applied before any
 * string resource is read or the layout is inflated.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LPanelCusCreatePreset extends Activity {
    private ListView list_view1 =null;
    /**
     * These five lists are parallel: index i in each list describes one row. Every add and delete
     * touches all five together, so their sizes stay equal, and getView and listsavetodb both
     * depend on that.
     */
    private ArrayList<String> elements = new ArrayList<>();
    private ArrayList<String> elementfreq = new ArrayList<>();
    private ArrayList<String> elementlaser = new ArrayList<>();
    private ArrayList<String> elementsmin = new ArrayList<>();
    private ArrayList<String> elementssec = new ArrayList<>();
    /**
     * These fields hold only the views of the row built most recently, because every getView call
     * reassigns them.
     */
    private EditText topic,freq,min,sec,nameshow_h;
    private Button buttonopt;
    private  SQLiteDatabase lpanel_db;
    private Cursor lpanel_cursor;
    private  DbHelperLPanel lpanel_helper;
    private int session_id;
    private String formattedDate;
    private int lang;
    /**
     * The three dialog labels. Choosing position which stores the mode code which+1, so the first
     * label gives "1", the second "2" and the third "3".
     */
    private CharSequence[] optnon;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permitting everything stops StrictMode from flagging the database reads and writes that
        // listsavetodb runs on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Keeps the soft keyboard closed when the screen opens, even though it holds text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences settingpref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The stored index 0 to 6 picks the locale. Any other value matches no branch, so no
        // locale is set on config.
        lang = settingpref.getInt("language",0);              //choose language
        Configuration config = new Configuration();
        if(lang==0)
        { config.locale = Locale.ENGLISH;}
        else  if(lang==1)
        { config.locale = new Locale("zh", "TW");}
        else  if(lang==2)
        { config.locale = Locale.JAPANESE ;}
        else  if(lang==3)
        { config.locale = new Locale("ru", "RU");}
        else  if(lang==4)
        { config.locale = new Locale("hu", "HU");}
        else  if(lang==5)
        { config.locale = new Locale("vi", "VN");}
        else  if(lang==6)
        { config.locale = Locale.CHINESE;}
        // This has to run before optnon is filled and setContentView is called, so that the labels
        // and the layout come out in the chosen language.
        getResources().updateConfiguration(config, null);
        optnon = new CharSequence[]{getResources().getString(R.string.fullfunction),
                getResources().getString(R.string.ledpanel),
                getResources().getString(R.string.laserpanel)};
        setContentView(R.layout.activity_presetcuscre);
        Calendar c = Calendar.getInstance();
        // The date is formatted once, as day-month-year hour:minute, when the screen opens. The
        // saved list therefore carries the time it was opened, not the time it was saved.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());
        ImageView logo = (ImageView)findViewById(R.id.elemenetlogo);
        logo.setImageResource(R.drawable.icoledpanel);
        nameshow_h = (EditText) findViewById(R.id.elementcre);
        nameshow_h.setHint(getResources().getString(R.string.listname));
        SharedPreferences sessionpref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // The session id defaults to 0 when none is stored. It is written into the saved list row.
        session_id = sessionpref.getInt("session_id",0);
        // The adapter reads the field lists directly, so changing them and calling invalidateViews
        // is enough to redraw the rows.
        MyListAdapter listadapter = new MyListAdapter();
        list_view1 = (ListView)findViewById(R.id.listview);
        list_view1.setAdapter(listadapter);

        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.imageButton1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overridePendingTransition(R.anim.slide_down_info,R.anim.no_change);
                LPanelCusCreatePreset.this.finish();
            }
        });
         btn = (ImageButton)findViewById(R.id.imageButton2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listsavetodb();
            }
        });

        Button selectsetbtn = (Button) findViewById(R.id.select);
        selectsetbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new row starts with the name marker "null", frequency "1", mode "1" (shown as
                // FULL), 0 minutes and 1 second. These are the same values the text watchers
                // restore when a field is cleared.
                elements.add("null");
                elementfreq.add("1");
                elementlaser.add("1");
                elementsmin.add("0");
                elementssec.add("1");
                list_view1.invalidateViews();
            }
        });
    }
    /**
     * Writes the parent list row, with totalscan 0, scnopt 1, scnlvl 1 and the typed name, which
     * may be empty. It then writes the child rows, closes the database and finishes. The toast
     * shows the name followed by the generated message.
     */
    private void listsavetodb() {
        lpanel_helper = new DbHelperLPanel(this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        int savelist_id = 0;
        String nameshow = nameshow_h.getText().toString();
        String  tableName = "savelist";
        ContentValues values = new ContentValues();
        values.put("session_id",session_id);
        values.put("totalscan",0);
        values.put("list_name",nameshow);
        values.put("date",formattedDate);
        values.put("scnopt",1);
        values.put("scnlvl",1);
        // The insert's return value is ignored, and the new row's id is recovered by the query
        // below instead.
        lpanel_db.insert(tableName, null, values);

        // the id of the last saved list becomes the parent of the elements
        try {
            // Walks every savelist row and keeps column 0 of the last one visited, which is taken
            // as the id of the row inserted just above; if the query throws, savelist_id stays 0.
            lpanel_cursor = lpanel_db.rawQuery("SELECT * FROM savelist", null);
            lpanel_cursor.moveToFirst();
            if (lpanel_cursor != null)
            {
                if (lpanel_cursor.moveToFirst()) {
                    do {
                        savelist_id = lpanel_cursor.getInt(0);
                    } while (lpanel_cursor.moveToNext());
                }
            }
        }catch (SQLiteException se ) {
        } finally {
            if (lpanel_cursor != null) {
                lpanel_cursor.close();
            }
        }

        // Each item becomes one elements row under savelist_id, with "time" fixed at 1. An unnamed
        // item is stored as the literal text "null", and every other field is stored as the string
        // held in its list.
        for(int i=0; i < elements.size(); i++)
        {
            ContentValues values2 = new ContentValues();
            values2.put("list_id",savelist_id);
            values2.put("ele_name",elements.get(i));
            values2.put("ele_freq",elementfreq.get(i));
            values2.put("laser",elementlaser.get(i));
            values2.put("time",1);
            values2.put("min",elementsmin.get(i));
            values2.put("sec",elementssec.get(i));
            lpanel_db.insert("elements", null, values2);
        }
        // The toast uses the application context, so it still appears after this activity has
        // finished.
        lpanel_db.close();
        finish();
        Toast.makeText(getApplicationContext(), nameshow+
                getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }
    /**
     * Opens a picker with the three optnon labels for the row at positionclick. Picking the second
     * label, for example, stores "2". The redraw then relabels that row's button as LED.
     */
    private void chooselaser(final int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LPanelCusCreatePreset.this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                elementlaser.set(positionclick,String.valueOf(which+1));
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }

    /**
     * Every method here reads the elements list, so the row count always follows it.
     */
    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty list returns 0, so the ListView shows no rows.
            if(elements != null && elements.size() != 0)
            {
                return elements.size();
            }
            else
            {
                return 0;
            }
        }
        public Object getItem(int position) {
            if(elements != null && elements.size() != 0)
            {
                return elements.get(position);
            }
            else
            {
                return null;
            }
        }


        /**
         * The position doubles as the id, because rows have no stable key of their own.
         */
        public long getItemId(int position) {
            return position;
        }


        /**
         * A new row view is inflated on every call and the recycled view is ignored. Each row
         * therefore gets fresh listeners bound to its current position, instead of piling new
         * listeners onto a reused view.
         */
        public View getView(final int positionclick, View view, ViewGroup parent) {
            View myview = getLayoutInflater().inflate(R.layout.row_custompreset, null);
            topic = (EditText) myview.findViewById(R.id.topic);
            // "null" marks an unnamed item, so the field shows the hint rather than that text.
            if(elements.get(positionclick).equals("null"))
            {topic.setHint("Item name");}
            else
            {topic.setText(elements.get(positionclick).toString());}
            topic.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field puts the "null" marker back, so the hint shows again on
                    // the next redraw and the name is saved as "null".
                    if (s.length() >= 1) {
                        elements.set(positionclick,s.toString());
                    } else {
                        elements.set(positionclick,"null");
                    }
                }
            });

            buttonopt = (Button) myview.findViewById(R.id.opt);

            // The mode code sets the button label: "1" gives FULL, "2" gives LED, and any other
            // value gives LASER.
            if(elementlaser.get(positionclick).equals("1"))
            {buttonopt.setText("FULL");}
            else if(elementlaser.get(positionclick).equals("2"))
            {buttonopt.setText("LED");}
            else
            {buttonopt.setText("LASER");}
            buttonopt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooselaser(positionclick);
                }
            });
            freq= (EditText) myview.findViewById(R.id.freq);
            freq.setText(elementfreq.get(positionclick));
            freq.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty frequency field falls back to "1", so the list never holds an empty
                    // frequency.
                    if (s.length() >= 1) {
                        elementfreq.set(positionclick,s.toString());
                    } else {
                        elementfreq.set(positionclick,"1");
                    }
                }
            });

            min= (EditText) myview.findViewById(R.id.min);
            min.setText(elementsmin.get(positionclick));
            min.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // An empty minutes field falls back to "0".
                    if (s.length() >= 1) {
                        elementsmin.set(positionclick,s.toString());
                    } else {
                        elementsmin.set(positionclick,"0");
                    }
                }
            });
            sec= (EditText) myview.findViewById(R.id.sec);
            sec.setText(elementssec.get(positionclick));
            sec.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // An empty seconds field falls back to "1".
                    if (s.length() >= 1) {
                        elementssec.set(positionclick,s.toString());
                    } else {
                        elementssec.set(positionclick,"1");
                    }
                }
            });


            // Removes the same index from all five lists. Later rows move down by one; for
            // example, deleting index 1 of three rows moves the old index 2 to 1. invalidateViews
            // then rebuilds the rows so their listeners use the new positions.
            Button btn = (Button) myview.findViewById(R.id.delbtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    elements.remove(positionclick);
                    elementfreq.remove(positionclick);
                    elementlaser.remove(positionclick);
                    elementsmin.remove(positionclick);
                    elementssec.remove(positionclick);
                    list_view1.invalidateViews();
                }
            });
            return myview;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen directly, and the event is still passed on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
