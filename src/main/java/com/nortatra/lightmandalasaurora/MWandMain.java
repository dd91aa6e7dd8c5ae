/*
 * Shows a list of library entries and is the hub for moving to the other wand screens. It runs in
 * one of two modes, chosen by the "pre" intent extra. When "pre" is zero it loads every row of
 * group 13 and collects their ids for the scan dialog. When it is non-zero it looks up each id
 * from the "list" extra and tags each name with its matching value from the parallel "index"
 * extra, dimming low-scoring rows. The language, dialog labels, adapter and all click handlers are
 * set up once in onCreate. Most navigation handlers finish this activity before starting the next
 * one.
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

/**
 * All state is built in onCreate; the fields hold the list rows and mode flags that the adapter,
 * dialogs and click handlers read later.
 */
public class MWandMain extends Activity {
    private ListView list_viewcate = null;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Adapter rows, one map per entry with keys list_name, list_id and list_num; it must be filled
     * before the adapter is attached.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> listmap = null;
    private CharSequence[] presetselect, syselect, mansel;
    /**
     * Values come from shared preferences; sig is a percentage used to compute the dimming cutoff.
     */
    private int lang, mwandac, mscanac, sig;
    private AlertDialog alert2, alert;
    /**
     * prescen 0 means library mode and any other value means preset mode; checkgrey is the dimming
     * cutoff and is used only in preset mode.
     */
    private int prescen = 0, checkgrey = 0;
    /**
     * Ids collected in library mode and later turned into listtoprea for the scan dialog; in
     * preset mode listtoprea stays null.
     */
    private ArrayList<String> listtopre = new ArrayList<String>();
    private String listnamepre, numpre, mscan;
    /**
     * listpre and indexpre are parallel arrays from the intent, so entry i of one belongs with
     * entry i of the other.
     */
    private String[] listpre, listtoprea, indexpre;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the StrictMode thread checks, so the database reads below, which run on the main
        // thread, raise no policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Context context = getApplicationContext();
        SharedPreferences serialnum = context.getSharedPreferences("serialnum", 0);
        // Both default to 0 when the key is absent; mwandac 2 changes the heading and the m2
        // button, and mscanac 0 disables the scan button.
        mwandac = serialnum.getInt("mwandac", 0);
        mscanac = serialnum.getInt("mscanac", 0);
        Intent intent = getIntent();
        // A missing extra gives 0, so a plain launch opens library mode; in preset mode both
        // arrays below must be present.
        prescen = intent.getIntExtra("pre", 0);
        listpre = intent.getStringArrayExtra("list");
        indexpre = intent.getStringArrayExtra("index");
        context = getApplicationContext();
        SharedPreferences curPrefs = context.getSharedPreferences("setting",MODE_PRIVATE);
        lang = curPrefs.getInt("language",0);
        // The default "No device" is compared below to decide whether the scan button is active.
        mscan = curPrefs.getString("mscan", "No device");
        // Defaults to 30 percent when no value has been saved.
        sig = curPrefs.getInt("sig", 30);
        Configuration configuration = new Configuration();
        // Maps the saved language number to a locale; any other value sets no locale on the
        // configuration.
        if (lang == 0) {
            configuration.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            configuration.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            configuration.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            configuration.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            configuration.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            configuration.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            configuration.locale = Locale.CHINESE;
        }
        // This must run before setContentView so the layout resolves strings in the chosen
        // language. The dialog labels below are read after it, in the same language.
        getResources().updateConfiguration(configuration, null);
        // The order of labels matters, because the popup handlers act on item index 0 or 1.
        presetselect = new CharSequence[]{getResources().getString(R.string.presets), getResources().getString(R.string.custompreset)};
        syselect = new CharSequence[]{getResources().getString(R.string.frequency), getResources().getString(R.string.presets)};
        mansel = new CharSequence[]{getResources().getString(R.string.custommanual), getResources().getString(R.string.dimentional)};
        setContentView(R.layout.activity_mwandmain);

        TextView txtTextView = (TextView) findViewById(R.id.heading);
        if(mwandac==2)
            txtTextView.setText(getResources().getString(R.string.mwandori));
         else
            txtTextView.setText(getResources().getString(R.string.mwand));

        if (prescen != 0) {
            // entries whose index is at or below this share of the first index are shown greyed out
            checkgrey = Integer.parseInt(indexpre[0]);
            // Integer arithmetic: a first index of "80" with sig 30 gives 80*30/100 = 24, so rows
            // whose index is 24 or less are dimmed; indexpre[0] must parse as an int.
            checkgrey = checkgrey*sig/100;
            // Only pre value 1 plays the bundled sound; other non-zero values build the list
            // silently.
            if(prescen==1) {
                Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/"+R.raw.nature);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            }
            // One lookup per id, in array order, so the rows follow the order of listpre.
            for (int i = 0; i < listpre.length; i++) {
                listcreinfo(listpre[i], i);
            }
        } else {
            // Library mode opens the database for a single query and closes it in the finally
            // block.
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();
            try {
                // Columns are read by position (0 id, 2 name, 4 number), so this relies on the
                // column order of the list table.
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 13", null);
                cursor_library.moveToFirst();
                if (cursor_library != null) {
                    if (cursor_library.moveToFirst()) {
                        do {
                            listmap = new HashMap<String, String>();
                            String curnum = cursor_library.getString(4);
                            String curname = cursor_library.getString(2);
                            String curid = cursor_library.getString(0);
                            // Each id is also collected for the scan dialog, which passes them on
                            // as listtoprea.
                            listtopre.add(curid);
                            listmap.put("list_name", curname);
                            listmap.put("list_id", curid);
                            listmap.put("list_num", curnum);
                            listlist.add(listmap);
                        } while (cursor_library.moveToNext());
                    }
                }
            } catch (SQLiteException e) {
                // On a database error a toast is shown and the list keeps whatever rows were added
                // before the failure.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor_library != null) {
                    cursor_library.close();
                }
                // Runs on both success and failure, so the handle is never left open after
                // onCreate.
                sql_library.close();
            }
            // Built only in library mode, and only that mode can reach the scan dialog that reads
            // it.
            listtoprea = listtopre.toArray(new String[0]);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        // The from/to mapping is overridden by getView below, which sets the text and colours
        // itself.
        SimpleAdapter listadapt2 = new SimpleAdapter(this, listlist, R.layout.row_listincludenumber,
                new String[]{"list_name", "list_id"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; a new one is inflated only when none is given.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                // The normal colour is set on every bind before the cutoff test, because a
                // recycled row may still carry the dim colour from another position.
                if (prescen != 0) {
                    TextView txtTextView = (TextView) convertView.findViewById(R.id.list);
                    txtTextView.setText(listlist.get(position).get("list_name"));
                    txtTextView = (TextView) convertView.findViewById(R.id.num);
                    txtTextView.setText(listlist.get(position).get("list_num"));
                    // Reads indexpre at the same position as the row, so rows line up with
                    // indexpre only while each id in listpre yields exactly one database row.
                    int cur = Integer.parseInt(indexpre[position]);
                    txtTextView = (TextView) convertView.findViewById(R.id.list);
                    txtTextView.setTextColor(Color.parseColor("#c8af7b"));
                    txtTextView = (TextView) convertView.findViewById(R.id.num);
                    txtTextView.setTextColor(Color.parseColor("#c8af7b"));
                    // With a cutoff of 24, an index of 24 is dimmed and an index of 25 keeps the
                    // normal colour.
                    if (checkgrey >= cur) {
                        txtTextView = (TextView) convertView.findViewById(R.id.list);
                        txtTextView.setTextColor(Color.parseColor("#4d4d4d"));
                        txtTextView = (TextView) convertView.findViewById(R.id.num);
                        txtTextView.setTextColor(Color.parseColor("#4d4d4d"));
                    }
                } else {
                    // In library mode there is no index, so only the name and number are bound,
                    // with the layout's own colours.
                    TextView txtTextView = (TextView) convertView.findViewById(R.id.list);
                    txtTextView.setText(listlist.get(position).get("list_name"));
                    txtTextView = (TextView) convertView.findViewById(R.id.num);
                    txtTextView.setText(listlist.get(position).get("list_num"));
                }
                return convertView;
            }
        };
        list_viewcate.setAdapter(listadapt2);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opens the entry's detail screen with its list_id; finishing first removes this
                // screen from the back stack.
                String listid = listlist.get(position).get("list_id").toString();
                MWandMain.this.finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(MWandMain.this, MWandManual.class);
                intent.putExtra("list_id", listid);
                // In preset mode the arrays are forwarded and pre is always sent as 1, even if
                // this screen was opened with another non-zero value.
                if (prescen != 0) {
                    intent.putExtra("pre", 1);
                    intent.putExtra("list", listpre);
                    intent.putExtra("index", indexpre);
                }
                startActivity(intent);
            }
        });
        // Reset dialog, shown only in preset mode from the m1 button.
        AlertDialog.Builder a_builder2 = new AlertDialog.Builder(MWandMain.this);
        a_builder2.setTitle(getResources().getString(R.string.app_name));
        a_builder2.setMessage(getResources().getString(R.string.prereset));
        a_builder2.setPositiveButton(this.getResources().getString(R.string.reset),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        // The new intent carries no extras, so the restarted screen opens in
                        // library mode.
                        Intent intent = new Intent(MWandMain.this, MWandMain.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        a_builder2.setNegativeButton(this.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert2 = a_builder2.create();
        // Scan dialog; it is shown only in library mode with mscanac non-zero and a saved device,
        // so listtoprea is already built.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(MWandMain.this);
        a_builder.setTitle(getResources().getString(R.string.app_name));
        a_builder.setMessage(getResources().getString(R.string.turnonmscan));
        a_builder.setPositiveButton(this.getResources().getString(R.string.start),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        Intent intent = new Intent(MWandMain.this, MScanPrescangroup.class);
                        // Tells the scan screen which screen started it and hands over the ids
                        // loaded from the library.
                        intent.putExtra("actreturn", "mwand");
                        intent.putExtra("listtoprea", listtoprea);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        a_builder.setNegativeButton(this.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert = a_builder.create();

        // Switches to audio mode, replacing this screen.
        ImageButton audiom = (ImageButton) findViewById(R.id.imageButton7);
        audiom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                MWandMain.this.finish();
                intent = new Intent(MWandMain.this, MWandAudioMode.class);
                MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                MWandMain.this.startActivity(intent);
            }
        });
        // Returns to the main screen by finishing this one and starting MainActivity.
        ImageButton back = (ImageButton) findViewById(R.id.imageButton2);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                MWandMain.this.finish();
                intent = new Intent(MWandMain.this, MainActivity.class);
                MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                MWandMain.this.startActivity(intent);
            }
        });
        // m1 has three states: reset in preset mode, a greyed icon with no listener when scanning
        // is unavailable, or the scan dialog otherwise.
        ImageButton m1 = (ImageButton) findViewById(R.id.imageButton3);
        TextView text3 = (TextView) findViewById(R.id.text3);
        if (prescen != 0) {
            m1.setImageResource(R.drawable.icoreset);
            text3.setText(getResources().getString(R.string.reset));
            m1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alert2.show();
                }
            });
        } else if ((mscanac == 0) || (mscan.equals("No device"))) {
                // No click listener is set here, so taps on this button do nothing.
                m1.setImageResource(R.drawable.gicomscan);
            } else {
            m1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        alert.show();
                    }
                });
            }


        ImageButton m2 = (ImageButton) findViewById(R.id.imageButton4);
        // Unlike most handlers, this one does not finish the activity, so Back returns here from
        // the next screen.
        m2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An mwandac of 2 skips the choice dialog and goes straight to the custom manual
                // screen.
                if (mwandac == 2) {
                    Intent intent = null;
                    intent = new Intent(MWandMain.this, MWandCustomManual.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                } else {
                    popupcusmanual();
                }
            }
        });


        ImageButton m3 = (ImageButton) findViewById(R.id.imageButton5);
        m3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup();
            }
        });
        ImageButton sync = (ImageButton) findViewById(R.id.imageButton6);
        sync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupsync();
            }
        });
    }

    /**
     * Looks up one id in group 13 and appends a row for each match, with the name tagged by its
     * index: name "Calm" with index "57" becomes "Calm (57)". The stored list_id comes from
     * listpre rather than from the database. Each call opens and closes its own database handle.
     */
    private void  listcreinfo(String lid, int index){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // The id is bound as a parameter, but LIKE still treats any % or _ in it as wildcards.
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ? AND group_id like 13", new String[]{lid});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        listnamepre=cursor_library.getString(2);
                        numpre = cursor_library.getString(4);
                        listmap.put("list_name", listnamepre+ " (" +indexpre[index]+ ")");
                        listmap.put("list_id", listpre[index]);
                        listmap.put("list_num", numpre);
                        listlist.add(listmap);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            // On error a toast is shown and this id adds no row, which shifts later rows against
            // indexpre.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_library != null) {
                cursor_library.close();
            }
            sql_library.close();
        }
    }

    /**
     * Offers the preset and custom preset screens; either choice finishes this activity first.
     */
    private void popup(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.select1));
        alert.setItems(presetselect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Item indexes follow the order of presetselect: 0 is presets and 1 is custom
                // presets.
                if (item == 0) {
                    MWandMain.this.finish();
                    Intent intent = new Intent(MWandMain.this, MWandPreset.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                } else if (item == 1) {
                    MWandMain.this.finish();
                    Intent intent = new Intent(MWandMain.this, MWandCusPreset.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                }
            }
        });
        alert.show();
    }

    /**
     * Sync choices open their screens without finishing this one, so Back returns here.
     */
    private void popupsync(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.wandsync));
        alert.setItems(syselect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Item indexes follow syselect: 0 opens frequency sync and 1 opens preset sync.
                if (item == 0) {
                    Intent intent = new Intent(MWandMain.this, MWandFrequencySync.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                } else if (item == 1) {
                    Intent intent = new Intent(MWandMain.this, MWandPresetSync.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                }
            }
        });
        alert.show();
    }

    /**
     * Used when mwandac is not 2; it lets the user choose between the custom manual and the
     * dimensional frequency screens, without finishing this one.
     */
    private void popupcusmanual(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.mwand));
        alert.setItems(mansel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Item indexes follow mansel: 0 opens the custom manual and 1 opens the
                // dimensional frequency screen.
                if (item == 0) {
                    Intent intent = new Intent(MWandMain.this, MWandCustomManual.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                } else if (item == 1) {
                    Intent intent = new Intent(MWandMain.this, MWandDimentionalFrequency.class);
                    MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    MWandMain.this.startActivity(intent);
                }
            }
        });
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back replaces this screen with MainActivity, like the back button; other keys go
        // straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = null;
            finish();
            intent = new Intent(this, MainActivity.class);
            MWandMain.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);

    }
}
