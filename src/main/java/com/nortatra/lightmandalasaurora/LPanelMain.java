/*
 * Shows a list of library entries read from the local SQLite database and routes taps to the
 * manual, preset, scan and landing screens. It runs in one of two modes, picked by the "pre" extra
 * on the launching intent. With "pre" at 0, it loads every library row of group 11 and collects
 * their ids for a scan hand-off. With any other value, it builds rows only for the ids passed in
 * the "list" extra, each labelled with its matching "index" entry, and colours them against a
 * threshold. Both modes fill the shared listlist before the adapter is attached, and the click and
 * button handlers read that list afterwards.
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
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LPanelMain extends Activity {
    private ListView list_viewcate = null;
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    private int lang;
    /**
     * Row data for the adapter, one map per row with keys list_name, list_id and list_num; it is
     * filled before setAdapter and only appended to.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> listmap = new HashMap<String, String>();
    /**
     * Read from the "serialnum" preferences; 0 disables the scan button below.
     */
    private int mscanac;
    private String mscan;
    /**
     * Percentage used to scale the first index into checkgrey; defaults to 30.
     */
    private int sig;
    private AlertDialog alert,alert2;
    /**
     * 0 selects library mode; any other value selects preset mode, and 1 also plays a beep on
     * entry.
     */
    private int prescen = 0;
    /**
     * Parallel arrays from the intent: listpre holds list ids and indexpre holds numeric strings
     * at the same positions; both are read only in preset mode.
     */
    private String[] listpre;
    private String[] indexpre;
    private String listnamepre;
    private String numpre;
    private ArrayList<String> listtopre = new ArrayList<String>();
    /**
     * Ids of every loaded library row, set only in library mode and passed to the scan screen.
     */
    private String[] listtoprea;
    /**
     * Threshold in preset mode; rows whose index is at or below it use the second colour.
     */
    private int checkgrey = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits all disk and network work on this thread, which covers the database queries that
        // onCreate runs directly.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Intent intent = this.getIntent();
        prescen = intent.getIntExtra("pre", 0);
        listpre = intent.getStringArrayExtra("list");
        indexpre = intent.getStringArrayExtra("index");
        // Language, scanner name and percentage come from the "setting" file, and the defaults
        // apply when a key is absent.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language", 0);
        mscan = pref.getString("mscan", "No device");
        sig = pref.getInt("sig", 30);
        Configuration config = new Configuration();
        // Language codes 0 to 6 map to a locale; any other value leaves config.locale unset here.
        if(lang==0)
            config.locale = Locale.ENGLISH;
        else if(lang==1)
            config.locale = new Locale("zh", "TW");
        else if (lang==2)
            config.locale = Locale.JAPANESE;
        else if (lang==3)
            config.locale = new Locale("ru", "RU");
        else if (lang==4)
            config.locale = new Locale("hu", "HU");
        else if (lang==5)
            config.locale = new Locale("vi", "VN");
        else if (lang==6)
            config.locale = Locale.CHINESE;
        // The locale is applied before setContentView, so the layout and every getString call
        // below use the chosen language.
        getResources().updateConfiguration(config, null);
        pref = getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE);
        mscanac = pref.getInt("mscanac", 0);

        setContentView(R.layout.activity_lpanelmain);
        if (prescen!=0) {
            // Integer division: with indexpre[0] = "80" and sig = 30, 80 * 30 = 2400 and 2400 /
            // 100 = 24. Any row whose index is 24 or less then takes the second colour.
            checkgrey = Integer.parseInt(indexpre[0]);
            checkgrey = checkgrey * sig / 100;
            if(prescen==1) {
                Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.beep);
                Ringtone mRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                mRingtone.play();
            }
            // Each call appends the rows for one id, so listlist follows the order of listpre.
            for (int i = 0; i < listpre.length; i++) {
                listcreinfo(listpre[i],i);
            }
        } else {
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();
            try {
                // Columns are read by position: 0 is the id, 2 is the name and 4 is the number.
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 11", null);
                cursor_library.moveToFirst();
                if (cursor_library != null) {
                    if (cursor_library.moveToFirst()) {
                        do {
                            // A new map is needed for each row because listlist stores references;
                            // reusing one map would make every row show the last record.
                            listmap = new HashMap<String, String>();

                            // Calling all getters
                            String num = cursor_library.getString(4);
                            String name = cursor_library.getString(2);
                            String id = cursor_library.getString(0);
                            listtopre.add(id);
                            // Adding value HashMap key => value
                            listmap.put("list_name", name);
                            listmap.put("list_id", id);
                            listmap.put("list_num", num);
                            listlist.add(listmap);
                        } while (cursor_library.moveToNext());
                    }
                }
            } catch (SQLiteException se) {
                Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally { if (cursor_library != null) cursor_library.close(); sql_library.close(); }
            // If no rows were read, this becomes an empty array rather than null.
            listtoprea = listtopre.toArray(new String[0]);
        }
        list_viewcate = (ListView)findViewById(R.id.listview);
        // getView below fills both text views itself and does not call super, so the num view
        // shows list_num even though this mapping pairs it with list_id.
        SimpleAdapter adapter = new SimpleAdapter(this, listlist, R.layout.row_listincludenumber, new String[]{"list_name", "list_id"}, new int[]{R.id.list, R.id.num}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater vi;                            //inflate your customlayout
                    vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.row_listincludenumber, null);
                }
                if (prescen!=0){
                    TextView list_name = (TextView)convertView.findViewById(R.id.list);
                    list_name.setText(listlist.get(position).get("list_name"));
                    TextView list_num = (TextView)convertView.findViewById(R.id.num);
                    list_num.setText(listlist.get(position).get("list_num"));
                    // Uses the same position in indexpre, so each row's colour matches its index
                    // only while listcreinfo has added exactly one row per id.
                    int cur = Integer.parseInt(indexpre[position]);
                    list_name.setTextColor(Color.parseColor("#c8af7b"));
                    list_num.setTextColor(Color.parseColor("#c8af7b"));
                    // The first colour is set before this check, so a recycled view never keeps
                    // the second colour from an earlier row.
                    if(checkgrey>=cur) {
                        list_name.setTextColor(Color.parseColor("#4d4d4d"));
                        list_num.setTextColor(Color.parseColor("#4d4d4d"));
                    }
                } else {
                    TextView list_name = (TextView)convertView.findViewById(R.id.list);
                    list_name.setText(listlist.get(position).get("list_name"));
                    TextView list_num = (TextView)convertView.findViewById(R.id.num);
                    list_num.setText(listlist.get(position).get("list_num"));
                }
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The finish and transition run before the manual screen starts, so this screen is
                // not left on the back stack.
                String iid = listlist.get(i).get("list_id").toString();
                LPanelMain.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(LPanelMain.this, LPanelManual.class);
                intent.putExtra("list_id", iid);
                // In preset mode, the original id and index arrays travel on with the chosen row.
                if (prescen!=0) {
                    intent.putExtra("pre",1);
                    intent.putExtra("list",listpre);
                    intent.putExtra("index", indexpre);
                }
                startActivity(intent);
            }
        });
        // This dialog restarts this activity with no extras, so prescen is 0 again and the full
        // library list is shown.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(getResources().getString(R.string.app_name));
        builder2.setMessage(getResources().getString(R.string.prereset));
        builder2.setPositiveButton(getResources().getString(R.string.reset),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LPanelMain.this.finish();
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        Intent intent = new Intent(LPanelMain.this, LPanelMain.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        builder2.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert2 = builder2.create();

        // This dialog starts the scan screen, and it is reachable only in library mode, where
        // listtoprea has been set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.turnonmscan));
        builder.setPositiveButton(getResources().getString(R.string.start),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LPanelMain.this.finish();
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        Intent intent = new Intent(LPanelMain.this, MScanPrescangroup.class);
                        // "actreturn" tells the scan screen which screen to return to.
                        intent.putExtra("actreturn", "lpanel");
                        intent.putExtra("listtoprea", listtoprea);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert = builder.create();

        ((ImageButton)findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LPanelMain.this, MainLanding.class);
                // Apply the transition
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ((ImageButton)findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LPanelMain.this.finish();
                Intent intent = new Intent(LPanelMain.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton imageButton3 = (ImageButton)findViewById(R.id.imageButton3);
        TextView tv3 = (TextView)findViewById(R.id.text3);
        // In preset mode, the third button becomes a reset that shows alert2. With no scanner
        // account or no device, it only shows a different icon and gets no listener. Otherwise, it
        // shows the scan dialog.
        if(prescen!=0){
            imageButton3.setImageResource(R.drawable.icoreset);
            tv3.setText(getResources().getString(R.string.reset));
            imageButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alert2.show();
                }
            });
        } else if (mscanac==0||mscan.equals("No device")){
            imageButton3.setImageResource(R.drawable.gicomscan);
        } else {
            imageButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alert.show();
                }
            });
        }

        ((ImageButton)findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other buttons, this one does not finish the current screen, so it
                // stays below the custom manual screen.
                Intent intent = new Intent(LPanelMain.this, LPanelCustomManual.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ((ImageButton)findViewById(R.id.imageButton5)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LPanelMain.this, LPanelPreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ((ImageButton)findViewById(R.id.imageButton6)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LPanelMain.this, LPanelCusPreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });
    }

    /**
     * Queries the row whose list_id matches listId and whose group_id is 11, then appends one map
     * per match to listlist. The name gets indexpre[index] appended in brackets; for example, a
     * name "A" with index "12" shows as "A (12)". The id comes from listpre[index] instead of the
     * database. It opens and closes the database on each call through the shared fields.
     */
    private void listcreinfo(String listId, int index){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ? AND group_id like 11",
                    new String[]{String.valueOf(listId)});
            cursor_library.moveToFirst();
            if(cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();

                        // Calling all getters
                        listnamepre = cursor_library.getString(2);
                        numpre = cursor_library.getString(4);

                        // Adding value HashMap key => value
                        listmap.put("list_name", listnamepre+" ("+indexpre[index]+")");
                        // The id stored is the one passed in, which is what the click handler
                        // sends to the manual screen.
                        listmap.put("list_id", listpre[index]);
                        listmap.put("list_num",numpre);
                        listlist.add(listmap);
                    } while (cursor_library.moveToNext());
                }
            }
        }
        catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally { if (cursor_library != null) cursor_library.close(); sql_library.close(); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes this screen and opens MainActivity in its place. The event is still
        // passed on to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(this, MainActivity.class );
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
