/*
 * Shows a list of light items in one of two modes, chosen by the "pre" intent extra. With pre 0,
 * onCreate loads every row stored under group 10 into listlist and keeps their ids for the scan
 * screen. Otherwise it builds rows only for the ids passed in the "list" extra, tags each with the
 * matching "index" value, and greys rows whose value is at or below a threshold. The same listlist
 * backs the adapter, and tapping a row closes this screen and opens LightAlManual with that row's
 * id. The bottom buttons and both dialogs also finish this activity before starting the next
 * screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LightAlMain extends Activity {
    private ListView list_viewcate = null;
    /**
     * Rows shown by the list; each is a map with keys list_name, list_id and list_num, plus
     * list_pre in preset mode. It is filled once in onCreate, before the adapter is attached.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the row being built. A new map is made for every row because listlist keeps the
     * reference; reusing one map would make every row show the last row's values.
     */
    private HashMap<String, String> listmap = new HashMap<String, String>();
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    private CharSequence[] prporlist;
    private CharSequence[] prporlist2;
    private int lang;
    private String mscan;
    private int mscanac;
    /**
     * Mode from the "pre" extra: 0 for the full list, 1 for preset results with a beep, and any
     * other nonzero value for preset results without the beep.
     */
    private int prescen=0;
    /**
     * listpre holds list ids and indexpre the matching numeric values, both from intent extras and
     * read at the same position. When prescen is nonzero they must be non-null and of equal
     * length.
     */
    private String[] listpre,indexpre;
    private String listnamepre,numpre;
    private AlertDialog alert,alert2;
    private int sig;
    /**
     * Ids collected in full-list mode and copied into listtoprea for the scan screen. listtoprea
     * stays null in preset mode, where the scan dialog is never wired.
     */
    private ArrayList<String> listtopre=new ArrayList<String>();
    private String[] listtoprea;
    /**
     * Threshold for greying rows in preset mode, derived from the first index value scaled by sig
     * percent.
     */
    private int checkgrey=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits all thread operations, so the database reads in onCreate and listcreinfo can run
        // on the main thread without StrictMode reporting them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Intent i=getIntent();
        prescen=i.getIntExtra("pre",0);
        listpre=i.getStringArrayExtra("list");
        indexpre=i.getStringArrayExtra("index");
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // lang 0 to 6 selects a locale below. Any other value matches no branch, so no locale is
        // set on the new configuration.
        lang = pref.getInt("language", 0);
        mscan = pref.getString("mscan", "No device");
        // sig is a percentage used to scale the grey threshold; it is 30 unless another value is
        // stored.
        sig=pref.getInt("sig",30);
        Configuration config = new Configuration();
        if (this.lang==0) config.locale = Locale.ENGLISH;
        else if (this.lang==1) config.locale = new Locale("zh","TW");
        else if (this.lang==2) config.locale = Locale.JAPANESE;
        else if (this.lang==3) config.locale = new Locale("ru","RU");
        else if (this.lang==4) config.locale = new Locale("hu","HU");
        else if (this.lang==5) config.locale = new Locale("vi","VN");
        else if (this.lang==6) config.locale = Locale.CHINESE;
        // Applied before setContentView, so the layout and later getString calls use the chosen
        // locale. The prporlist arrays below are read after this point.
        getResources().updateConfiguration(config, null);
        prporlist = new CharSequence[]{
                getResources().getString(R.string.activate),
                getResources().getString(R.string.deactivate),
                getResources().getString(R.string.lightscan)
        };
        prporlist2 = new CharSequence[]{
                getResources().getString(R.string.customlight),
                getResources().getString(R.string.customligpre)
        };
        SharedPreferences temp = getApplicationContext().getSharedPreferences("serialnum", 0);
        // mscanac, together with mscan, decides whether the scan button gets a listener; see the
        // check near the end of onCreate.
        mscanac=temp.getInt("mscanac",0);
        setContentView(R.layout.activity_lightmain);
        ImageView logo=(ImageView)findViewById(R.id.elemenetlogo);
        logo.setImageResource(R.drawable.icomlight);
        TextView h_text=(TextView)findViewById(R.id.heading);
        h_text.setText(getResources().getString(R.string.lightal));
        if(prescen==0) {
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();
            try {
                // With no wildcards, LIKE against 10 matches group ids whose text form is exactly
                // 10. Columns are read by position from SELECT *: 0 is the id, 2 the name, 4 the
                // number.
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10", null);
                cursor_library.moveToFirst();
                if (cursor_library != null && cursor_library.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        String list_num = cursor_library.getString(4);
                        String list_name = cursor_library.getString(2);
                        String list_id = cursor_library.getString(0);
                        // Ids are kept in listtopre in the same order as the rows.
                        listtopre.add(list_id);
                        listmap.put("list_name", list_name);
                        listmap.put("list_id", list_id);
                        listmap.put("list_num", list_num);
                        listlist.add(listmap);
                    } while (cursor_library.moveToNext());
                }
            } catch (SQLiteException e) {
                // On a database error the toast is shown, and the list keeps whatever rows were
                // added before the failure, possibly none.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor_library != null) cursor_library.close();
                sql_library.close();
            }
            // Converted to an array because it is sent to the scan screen as a String array extra.
            listtoprea = listtopre.toArray(new String[listtopre.size()]);
        }else {
            if (prescen==1)
            {
                Uri soundUri2 = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.beep);
                Ringtone ringtone2 = RingtoneManager.getRingtone(getApplicationContext(), soundUri2);
                ringtone2.play();
            }
            // Example: index "80" with sig 30 gives 80*30 = 2400, then 2400/100 = 24 with integer
            // division, so rows whose list_pre is 24 or less are greyed. A non-numeric first index
            // throws NumberFormatException here.
            checkgrey=Integer.parseInt(indexpre[0]);
            checkgrey=(checkgrey*sig)/100;
            // Rows are added in listpre order. An id with no group-10 row adds nothing, and an id
            // matching several rows adds each of them.
            for (int i1=0;i1<listpre.length;i1++) {
                listcreinfo(listpre[i1], i1);
            }
        }
        list_viewcate = (ListView) findViewById(R.id.listview);
        // The from/to mapping pairs list_id with R.id.num, but the overridden getView sets both
        // texts itself and shows list_num there instead.
        SimpleAdapter listadapter = new SimpleAdapter(this, listlist, R.layout.row_listincludenumber,
                new String[]{"list_name", "list_id"},
                new int[]{R.id.list,R.id.num}){
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // A recycled row is reused as is; only a missing one is inflated.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.row_listincludenumber, null);
                }
                if(prescen!=0) {
                    TextView list_name = (TextView) convertView.findViewById(R.id.list);
                    list_name.setText(listlist.get(position).get("list_name"));
                    TextView list_num = (TextView) convertView.findViewById(R.id.num);
                    list_num.setText(listlist.get(position).get("list_num"));
                    // Uses the index value stored with the row in listcreinfo, so rows stay
                    // matched to their values even when a listpre id added no row.
                    int checkthis=Integer.parseInt(listlist.get(position).get("list_pre"));
                    // Both colors are set on every call because a recycled row may still carry the
                    // grey from an earlier position.
                    list_name.setTextColor (Color.parseColor("#c8af7b"));
                    list_num.setTextColor(Color.parseColor("#c8af7b"));
                    // Example: with checkgrey 24, a row with list_pre 24 is greyed and one with 25
                    // keeps the other color.
                    if(checkgrey>=checkthis)
                    {
                        list_name.setTextColor (Color.parseColor("#4d4d4d"));
                        list_num.setTextColor(Color.parseColor("#4d4d4d"));
                    }


                }else{TextView list_name = (TextView) convertView.findViewById(R.id.list);
                    list_name.setText(listlist.get(position).get("list_name"));
                    TextView list_num = (TextView) convertView.findViewById(R.id.num);
                    list_num.setText(listlist.get(position).get("list_num"));
                }
                return convertView;
            }
        };
        list_viewcate.setAdapter(listadapter);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In preset mode this is the listpre entry stored by listcreinfo, so the manual
                // screen gets the same id that was passed in.
                String list = listlist.get(position).get("list_id").toString();
                finish();
                Intent intent = new Intent(LightAlMain.this,LightAlManual.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("list_id", list);
                // In preset mode the original id and value arrays go along, with pre fixed at 1
                // whatever prescen was.
                if(prescen!=0)
                {
                    intent.putExtra("pre",1);
                    intent.putExtra("list", listpre);
                    intent.putExtra("index", indexpre);
                }
                startActivity(intent);
            }
        });
        AlertDialog.Builder builder2 = new AlertDialog.Builder(LightAlMain.this);
        builder2.setTitle(getResources().getString(R.string.app_name));
        builder2.setMessage(getResources().getString(R.string.prereset));
        builder2.setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                // Restarts this activity with no extras, so prescen defaults to 0 and the full
                // group-10 list is shown again.
                Intent intent=new Intent(LightAlMain.this,LightAlMain.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
                dialog.dismiss();
            }

        });
        builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert2 = builder2.create();
        AlertDialog.Builder builder = new AlertDialog.Builder(LightAlMain.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.turnonmscan));
        builder.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                // Passes the collected ids and a return tag to the scan screen. listtoprea is set
                // here because this dialog is shown only in full-list mode.
                Intent intentscan = new Intent(LightAlMain.this,MScanPrescangroup.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intentscan.putExtra("actreturn", "mlight");
                intentscan.putExtra("listtoprea", listtoprea);
                startActivity(intentscan);
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        ImageButton home=(ImageButton)findViewById(R.id.imageButton2);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                Intent intent=new Intent(LightAlMain.this,MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });
        ImageButton mScan=(ImageButton)findViewById(R.id.imageButton3);
        TextView mscantext=(TextView)findViewById(R.id.text3);
        // In preset mode the scan button becomes a reset button that asks for confirmation before
        // reloading the full list.
        if (prescen!=0){
            mScan.setImageResource(R.drawable.icoreset);
            mscantext.setText(getResources().getString(R.string.reset));
            mScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    alert2.show();
                }
            });
        }else {
            // Scan is offered only when mscanac is nonzero and a device name other than the
            // default "No device" is stored. Otherwise the button gets a grey icon and no click
            // listener.
            if ((mscanac != 0)&&(!mscan.equals("No device"))) {
                mScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        alert.show();
                    }
                });
            } else {
                mScan.setImageResource(R.drawable.gicomscan);
            }
        }
        ImageButton preset=(ImageButton)findViewById(R.id.imageButton4);
        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                Intent intent=new Intent(LightAlMain.this,LightAlPresets.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });

        ImageButton customb=(ImageButton)findViewById(R.id.imageButton5);
        customb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popup2();
            }
        });
        ImageButton bio=(ImageButton)findViewById(R.id.imageButton6);
        bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popup();
            }
        });
    }
    /**
     * Adds to listlist one row for every group-10 row whose id matches list_id. It labels the name
     * with indexpre[i] and stores that value as list_pre for greying in getView. Position i links
     * the id to its value, so listpre and indexpre must line up. It reuses the helper_library,
     * sql_library and cursor_library fields shared with onCreate and opens a fresh database on
     * each call.
     */
    private void listcreinfo(String list_id, final int i) {

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // list_id is bound as a parameter, but LIKE still treats % and _ in it as wildcards.
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ? AND group_id like 10", new String[]{list_id});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    listmap = new HashMap<String, String>();
                    listnamepre = cursor_library.getString(2);
                    numpre = cursor_library.getString(4);
                    // Example: a name "Alpha" with index "80" is shown as "Alpha (80)".
                    listmap.put("list_name", listnamepre+" ("+indexpre[i]+")");
                    // Stores the passed id rather than column 0, so tap handling uses exactly the
                    // id from the extras.
                    listmap.put("list_id", listpre[i]);
                    listmap.put("list_num", numpre);
                    listmap.put("list_pre", indexpre[i]);
                    listlist.add(listmap);
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // release resources even when an exception occurs
            cursor_library.close();
            sql_library.close();
        }
    }
    /**
     * Offers the three prporlist actions, with item positions following that array's order.
     */
    private void popup(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(LightAlMain.this);
        builder.setTitle(getResources().getString(R.string.functionselection));
        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 sends func 1 and position 1 sends func 0 to the biofeedback screen;
                // any other position opens the scan screen.
                if (which==0) {
                    finish();
                    Intent intent = new Intent(LightAlMain.this, LightAlBiofeedback.class);
                    intent.putExtra("func",1);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }else if (which==1) {
                    finish();
                    Intent intent = new Intent(LightAlMain.this, LightAlBiofeedback.class);
                    intent.putExtra("func",0);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }else
                {
                    finish();
                    Intent intent = new Intent(LightAlMain.this, LightAlScan.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }
    /**
     * Offers the two prporlist2 actions: position 0 opens the custom manual screen, and any other
     * position opens the custom preset screen.
     */
    private void popup2(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(LightAlMain.this);
        builder.setTitle(getResources().getString(R.string.functionselection));
        builder.setItems(prporlist2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which==0) {
                    finish();
                    Intent intent = new Intent(LightAlMain.this, LightAlCustomManual.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
                else {
                    finish();
                    Intent intent = new Intent(LightAlMain.this, LightAlCustomPreset.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and starts MainActivity; the key is then still passed to the
        // superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent=new Intent(LightAlMain.this,MainActivity.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
