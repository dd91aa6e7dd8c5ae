/*
 * Shows a list of library entries in one of two modes picked by the "pre" intent extra, and routes
 * taps and toolbar buttons to other screens. When "pre" is 0 the rows come from every database row
 * whose group_id matches 6. Otherwise each id in the "list" extra is looked up and labelled with
 * its value from the parallel "index" extra, and rows at or below a threshold drawn from the first
 * index are greyed. The language saved in preferences is applied before the layout is inflated,
 * and the third toolbar button becomes reset, scan or a disabled icon depending on mode and saved
 * scan settings.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RStarMain extends Activity {
    /**
     * Shared by onCreate's library branch and listcreinfo; each load opens its own database and
     * closes it in a finally block, so these hold nothing open between queries.
     */
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;

    private ListView list_viewcate = null;

    /**
     * Row maps behind the adapter, filled before setAdapter and read back in getView and
     * onItemClick; keys are list_name, list_id and list_num, plus list_index in preset mode.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> listmap = new HashMap<String, String>();

    /**
     * 0 means library mode, any other value means preset mode, and 1 also plays the beep on entry.
     */
    private int prescen = 0;
    /**
     * listpre and indexpre are parallel arrays from the intent, read by the same position;
     * listtoprea is filled only in library mode.
     */
    private String[] listpre, listtoprea, indexpre;
    private String listnamepre, numpre;
    private ArrayList<String> listtopre = new ArrayList<String>();
    /**
     * checkgrey is the grey-out threshold, and sig is the percentage applied to the first index to
     * get it.
     */
    private int checkgrey = 0, lang, mscanac, sig;
    private String mscan;

    /**
     * alert2 asks to reset preset mode, and alert offers to start a scan.
     */
    private AlertDialog alert2, alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //This method forces to open net connect in UI
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Bring out from preroutine
        Intent intent = this.getIntent();
        // Defaults to 0 when the extra is absent, so a launch with no extras, as the reset dialog
        // does, opens library mode.
        prescen = intent.getIntExtra("pre", 0);
        listpre = intent.getStringArrayExtra("list");
        indexpre = intent.getStringArrayExtra("index");

        //-----------------------------------init setting-----------------------------------
        SharedPreferences getPrefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = getPrefs.getInt("language", 0);
        mscan = getPrefs.getString("mscan", "No device");
        sig = getPrefs.getInt("sig", 30);

        Configuration config = new Configuration();
        // Values 0 to 6 each pick one locale; any other value leaves this Configuration's locale
        // unassigned.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            Locale locale = new Locale("zh", "TW");
            config.locale = locale;
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            Locale locale = new Locale("ru", "RU");
            config.locale = locale;
        } else if (lang == 4) {
            Locale locale = new Locale("hu", "HU");
            config.locale = locale;
        } else if (lang == 5) {
            Locale locale = new Locale("vi", "VN");
            config.locale = locale;
        } else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // Runs before setContentView so the layout and every later getString resolve under the
        // chosen locale.
        getResources().updateConfiguration(config, null);

        getPrefs = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        // Read from a separate preferences file; together with mscan it decides below whether the
        // scan dialog is offered.
        mscanac = getPrefs.getInt("mscanac", 0);

        setContentView(R.layout.activity_starmain);

        if (prescen != 0) {
            // Entries whose index is at or below this threshold are shown greyed out
            checkgrey = Integer.parseInt(indexpre[0]);
            // Integer math with the multiply done first, for example first index "80" and sig 30
            // give 80*30/100 = 24, and 85 with sig 30 gives 2550/100 = 25.
            checkgrey = (checkgrey * sig) / 100;
            if (prescen == 1) {
                Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.beep);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            }
            // One query per id, so rows keep the order of listpre; an id with no match adds no
            // row, and several matches add several rows with the same index.
            for (int i = 0; i < listpre.length; i++) {
                listcreinfo(listpre[i], i);
            }
        } else {
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();
            // ----------Double check Connect to Database-----------
            try {
                // The getString calls below read columns by position: 0 is the id, 2 the name and
                // 4 the number.
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 6", null);
                cursor_library.moveToFirst();
                if (cursor_library != null) {
                    if (cursor_library.moveToFirst()) {
                        do {
                            String listid = "";

                            // A fresh map per row is needed because listmap is a field; reusing
                            // one map would make every entry in listlist the same object showing
                            // the last row.
                            listmap = new HashMap<String, String>();
                            String num = "";
                            num = cursor_library.getString(4);
                            String name = cursor_library.getString(2);
                            listid = cursor_library.getString(0);
                            // Collects every id in query order for the scan dialog.
                            listtopre.add(listid);
                            listmap.put("list_name", name);
                            listmap.put("list_id", listid);
                            listmap.put("list_num", num);
                            listlist.add(listmap);
                        } while (cursor_library.moveToNext());
                    }
                }
            } catch (SQLiteException e) {
                // On failure the toast is shown and listlist keeps whatever rows were added before
                // the error.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor_library != null) {
                    cursor_library.close();
                }
                // The rows were already copied into maps, so the adapter does not need the cursor
                // or database once this closes.
                sql_library.close();
            }
            // Converted to an array so it can travel as an intent extra to the scan screen.
            listtoprea = listtopre.toArray(new String[0]);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);

        // getView below sets both texts itself and never calls the superclass, so the from/to
        // mapping given here does not fill the rows.
        ListAdapter adapter = new SimpleAdapter(this, listlist,
                R.layout.row_listincludenumber, new String[]{"list_name", "list_id"},
                new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and only fresh ones are inflated, without a parent.
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.row_listincludenumber, null);
                }
                if (prescen != 0) {
                    TextView textView1 = (TextView) convertView.findViewById(R.id.list);
                    textView1.setText(listlist.get(position).get("list_name"));

                    TextView textnum = (TextView) convertView.findViewById(R.id.num);
                    textnum.setText(listlist.get(position).get("list_num"));

                    // Each row carries its own preset index, and every entry must parse as an
                    // integer.
                    int checknum = Integer.parseInt(listlist.get(position).get("list_index"));
                    // Gold is set on every bind first because a recycled row may still be grey
                    // from the row it showed before.
                    textView1.setTextColor(Color.parseColor("#c8af7b"));
                    textnum.setTextColor(Color.parseColor("#c8af7b"));
                    // With a threshold of 24, a row whose index is "24" turns grey and a row with
                    // "25" stays gold.
                    if (checkgrey >= checknum) {
                        textView1.setTextColor(Color.parseColor("#4d4d4d"));
                        textnum.setTextColor(Color.parseColor("#4d4d4d"));
                    }
                } else {
                    TextView textView1 = (TextView) convertView.findViewById(R.id.list);
                    textView1.setText(listlist.get(position).get("list_name"));

                    TextView textnum = (TextView) convertView.findViewById(R.id.num);
                    textnum.setText(listlist.get(position).get("list_num"));
                }
                return convertView;
            }

        };
        list_viewcate.setAdapter(adapter);

        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // In preset mode this holds the listpre entry for that row rather than the
                // database value.
                String listid = listlist.get(arg2).get("list_id").toString();
                // This screen finishes before the next starts, so it is not left on the back
                // stack; every navigation here follows the same pattern.
                RStarMain.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(RStarMain.this, RStarManual.class);
                intent.putExtra("list_id", listid);
                // The preset arrays go along so the next screen has the same list and index
                // values.
                if (prescen != 0) {
                    intent.putExtra("pre", 1);
                    intent.putExtra("list", listpre);
                    intent.putExtra("index", indexpre);
                }
                startActivity(intent);
            }
        });

        //Generate alert for reset
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getResources().getString(R.string.app_name));
        ad.setMessage(getResources().getString(R.string.prereset));
        ad.setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                RStarMain.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                // Restarting with no extras brings prescen back to 0, so reset reloads library
                // mode from the database.
                Intent intent = new Intent(RStarMain.this, RStarMain.class);
                startActivity(intent);
                arg0.dismiss();
            }
        });
        ad.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert2 = ad.create();

        //Generate alert for mscan
        AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
        ad2.setTitle(getResources().getString(R.string.app_name));
        ad2.setMessage(getResources().getString(R.string.turnonmscan));
        ad2.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                RStarMain.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(RStarMain.this, MScanPrescangroup.class);
                intent.putExtra("actreturn", "wstar");
                // listtoprea is built only in library mode, and this dialog is wired to the button
                // only in that mode.
                intent.putExtra("listtoprea", listtoprea);
                startActivity(intent);
                arg0.dismiss();
            }
        });
        ad2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert = ad2.create();

        ImageButton mibtn = (ImageButton) findViewById(R.id.imageButton1);
        mibtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RStarMain.this.finish();
                Intent intent = new Intent(RStarMain.this, MainLanding.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton mibtn2 = (ImageButton) findViewById(R.id.imageButton2);
        mibtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RStarMain.this.finish();
                Intent intent = new Intent(RStarMain.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton button = (ImageButton) findViewById(R.id.imageButton3);
        TextView bt = (TextView) findViewById(R.id.text3);

        // Preset mode always gets the reset button; otherwise scan is offered only with a nonzero
        // mscanac and a saved device other than the default text.
        if (prescen != 0) {
            button.setImageResource(R.drawable.icoreset);
            bt.setText(getResources().getString(R.string.reset));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alert2.show();
                }
            });
        } else if ((mscanac != 0) && !mscan.equals("No device")) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alert.show();
                }
            });
        } else {
            // No click listener is set in this case, so the button only changes its icon and does
            // nothing when pressed.
            button.setImageResource(R.drawable.gicomscan);
        }

        ImageButton mibtn4 = (ImageButton) findViewById(R.id.imageButton4);
        mibtn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RStarMain.this.finish();
                Intent intent = new Intent(RStarMain.this, RStarPreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton mibtn5 = (ImageButton) findViewById(R.id.imageButton5);
        mibtn5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RStarMain.this.finish();
                Intent intent = new Intent(RStarMain.this, MainSetting.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds the rows for one preset id to listlist, naming each with its index in brackets and
     * storing the id and index taken from the arrays at that position.
     */
    private void listcreinfo(String listid, int index) {

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        // ----------Double check Connect to Database-----------
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?",
                    new String[]{listid});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        listnamepre = cursor_library.getString(2);
                        numpre = cursor_library.getString(4);
                        // For a name "Aurora" and index "80" the label becomes "Aurora (80)".
                        listmap.put("list_name", listnamepre + " (" + indexpre[index] + ")");
                        listmap.put("list_id", listpre[index]);
                        listmap.put("list_index", indexpre[index]);
                        listmap.put("list_num", numpre);
                        listlist.add(listmap);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_library != null) {
                cursor_library.close();
            }
            sql_library.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and opens MainActivity, then the event still goes on to the
        // superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RStarMain.this.finish();
            Intent intent = new Intent(this, MainActivity.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
