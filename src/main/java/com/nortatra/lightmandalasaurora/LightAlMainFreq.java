/*
 * Shows a list of light-frequency library entries from group 10 of the local database and routes
 * the user from it to the screens that act on them. The "pre" intent extra picks one of two modes.
 * With zero, every group-10 row is loaded. Otherwise only the ids passed in "list" are loaded,
 * each labelled with its value from "index", and rows at or below a threshold taken from the first
 * value and the "sig" preference are greyed. onCreate builds the rows, the adapter and two
 * confirmation dialogs and wires the toolbar, while listcreinfo fills rows in preset mode and
 * popup and popup2 offer further screens. Each navigation finishes this activity before starting
 * the next.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LightAlMainFreq extends Activity {
    private ListView list_viewcate = null;
    private Cursor cursor_library;
    private DbHelperLibrary helper_library; private SQLiteDatabase sql_library;
    /**
     * Rows backing the adapter; each map holds list_name, list_id, list_num and, in preset mode
     * only, list_pre as a string.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> listmap = new HashMap<String, String>();
    /**
     * lang selects the locale in onCreate; mscan defaults to "No device" and, with mscanac from
     * the "serialnum" prefs, decides whether the scan button is live.
     */
    private int lang; private String mscan; private int mscanac;
    private CharSequence[] prporlist; private CharSequence[] prporlist2;
    /**
     * prescen is the mode flag read from the "pre" extra, where zero means the full list; sig is a
     * percentage that defaults to 30.
     */
    private int prescen=0; private String listnamepre; private String numpre; private int sig;
    /**
     * listtopre gathers the ids shown in full-list mode, and listtoprea is its array form passed
     * to the scan screen; checkgrey stays 0 outside preset mode.
     */
    private ArrayList<String> listtopre = new ArrayList<String>(); private String[] listtoprea; private int checkgrey=0;
    /**
     * indexpre holds one value per id in listpre, matched by array position.
     */
    private String[] indexpre; private String[] listpre; private AlertDialog alert; private AlertDialog alert2;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread policy so the database reads below, which run on the UI thread, are not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Intent pre = this.getIntent();  prescen = pre.getIntExtra("pre",0); listpre =pre.getStringArrayExtra("list"); indexpre =pre.getStringArrayExtra("index") ;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); lang= prefs.getInt("language", 0); mscan = prefs.getString("mscan","No device"); sig= prefs.getInt("sig",30);
        // The menu labels are read only after updateConfiguration, so they come out in the chosen
        // language; lang values 0 to 6 each map to one locale.
        Configuration config = new Configuration(); if (lang== 0){ config.locale =Locale.ENGLISH;}else if (lang == 1){config.locale = new Locale("zh", "TW"); }else if (lang== 2){config.locale =Locale.JAPANESE;}else if (lang == 3){ config.locale = new Locale("ru", "RU"); } else if (lang== 4){  config.locale = new Locale("hu", "HU");}else if (lang== 5){ config.locale = new Locale("vi", "VN"); }else if (lang== 6){ config.locale =Locale.CHINESE;} getResources().updateConfiguration(config, null); prporlist = new CharSequence[]{getResources().getString(R.string.activate), getResources().getString(R.string.deactivate), getResources().getString(R.string.lightscan)}; prporlist2 = new CharSequence[]{getResources().getString(R.string.customlight), getResources().getString(R.string.customligpre)};
        SharedPreferences prefs3 = getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE); mscanac= prefs3.getInt("mscanac",0);
        setContentView(R.layout.activity_lightmain); ImageView elemlog = (ImageView) findViewById(R.id.elemenetlogo); elemlog.setImageResource(R.drawable.lightalfreq); TextView title = (TextView) findViewById(R.id.heading); title.setText(getResources().getString(R.string.lightalfreq));
        // Preset mode; the sound plays only when pre is exactly 1. checkgrey scales the first
        // index value by sig percent with integer maths: "80" with sig 30 gives 80*30=2400, then
        // 2400/100=24. Multiplying first matters, since 30/100 would already be 0.
        if (prescen!=0){if (prescen==1){Uri soundUri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.pre2); Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(),soundUri);ring.play();} checkgrey =Integer.parseInt(indexpre[0]); checkgrey =checkgrey *sig/100;
            // One lookup per passed id, in order; num also picks the matching indexpre entry, so
            // indexpre needs at least as many entries as listpre.
            for (int num = 0; num < listpre.length; ++ num) {listcreinfo(listpre[num],num);}
        }else{
            // Full-list mode: every row of group 10 is loaded.
            helper_library = new DbHelperLibrary(this);   sql_library = helper_library.getWritableDatabase();
            // Columns are read by position (0 id, 2 name, 4 number), so this depends on the column
            // order of the list table.
            try {cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like "+ 10, null); cursor_library.moveToFirst(); if (cursor_library != null) {if (cursor_library.moveToFirst()) {do {listmap = new HashMap<String, String>();
                // The id is recorded in display order for the scan dialog as well as put in the
                // row map.
                String listnum = cursor_library.getString(4);  String listname = cursor_library.getString(2);   String listid = cursor_library.getString(0); listtopre.add(listid);
                listmap.put("list_name", listname);listmap.put("list_id", listid);  listmap.put("list_num", listnum);  listlist.add(listmap);}while (cursor_library.moveToNext());}}} catch (SQLiteException e) {
                // On a database error a toast is shown and whatever rows were read stay in the
                // list; the cursor and database are closed either way.
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)   .show();} finally {if (cursor_library != null) {cursor_library.close();} sql_library.close();}  listtoprea= listtopre.toArray(new String[0]);
        }
        list_viewcate = (ListView) findViewById(R.id.listview);
        // The overridden getView does its own binding, so the R.id.num view shows list_num rather
        // than the list_id named in this mapping.
        SimpleAdapter simpleAdapterCustom = new SimpleAdapter(LightAlMainFreq.this,listlist,R.layout.row_listincludenumber, new String[]{"list_name","list_id"}, new int[]{R.id.list,R.id.num}){
            @Override public View getView(final int position,  View v,  ViewGroup parent) {
                // A new row is inflated only when there is no recycled view to reuse.
                if (v == null) {LayoutInflater inflater = (LayoutInflater) LightAlMainFreq.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);v = inflater.inflate(R.layout.row_listincludenumber, null);}
                // Each row is coloured by the preset value stored with it in listcreinfo, so rows
                // stay matched to their values. Gold is set before the grey check
                // because row views are reused. Without it, a recycled grey view would stay grey.
                // A value of pre at or below checkgrey (24 in the example above) turns the row
                // grey.
                if (prescen!=0){ TextView txt = (TextView) v.findViewById(R.id.list); txt.setText(listlist.get(position).get("list_name"));TextView txt2 = (TextView) v.findViewById(R.id.num); txt2.setText(listlist.get(position).get("list_num")); int pre = Integer.parseInt(listlist.get(position).get("list_pre"));txt.setTextColor(Color.parseColor("#c8af7b")); txt2.setTextColor(Color.parseColor("#c8af7b"));if (checkgrey>=pre){txt.setTextColor(Color.parseColor("#4d4d4d")); txt2.setTextColor(Color.parseColor("#4d4d4d"));}
                }else { TextView txt = (TextView) v.findViewById(R.id.list); txt.setText(listlist.get(position).get("list_name"));TextView txt2 = (TextView) v.findViewById(R.id.num); txt2.setText(listlist.get(position).get("list_num"));	}
                return v; }
        };
        // A tap opens the manual screen for that row's id. In preset mode the full list and index
        // arrays go along with pre set to 1, whatever pre arrived here.
        list_viewcate.setAdapter(simpleAdapterCustom); list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            String clickid= listlist.get(position) .get("list_id").toString();Activity avtivit = LightAlMainFreq.this;   avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this, LightAlManualFreq.class); avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change); intent.putExtra("list_id", clickid); if (prescen != 0) {intent.putExtra("pre",1);intent.putExtra("list",listpre);intent.putExtra("index",indexpre);} startActivity(intent);}});
        // Reset dialog, reachable only from the preset-mode button below.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this); builder2.setTitle(getResources().getString(R.string.app_name)); builder2.setMessage(getResources().getString(R.string.prereset));
        builder2.setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {
                // The restart intent carries no extras, so prescen reads 0 and the full group list
                // loads in place of the preset one.
                Activity avtivit = LightAlMainFreq.this; avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this,LightAlMainFreq.class);avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);startActivity(intent);dialog.dismiss();}}); builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {dialog.dismiss(); }});
        // Scan dialog, whose button listener is set only outside preset mode, the one branch where
        // listtoprea is filled.
        alert2 = builder2.create(); AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle(getResources().getString(R.string.app_name)); builder.setMessage(getResources().getString(R.string.turnonmscan));
        // Hands the scan screen a return tag and every id shown in the list.
        builder.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener(){  @Override
        public void onClick(DialogInterface dialog, int which) {Activity avtivit = LightAlMainFreq.this;   avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this,MScanPrescangroup.class); avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change); intent.putExtra("actreturn", "mlight"); intent.putExtra("listtoprea", listtoprea); startActivity(intent);dialog.dismiss();}});
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {dialog.dismiss();}});
        alert = builder.create();
        ImageButton back = (ImageButton) findViewById(R.id.imageButton2); back.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {Activity avtivit = LightAlMainFreq.this; avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this,MainActivity.class); avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);startActivity(intent);}});
        ImageButton mscan2 = (ImageButton) findViewById(R.id.imageButton3); TextView mscantext = (TextView) findViewById(R.id.text3);
        // Button 3 changes role: reset in preset mode; otherwise scan, left without a listener and
        // shown with a grey icon when mscanac is 0 or mscan still holds its default.
        if (prescen!=0) { mscan2.setImageResource(R.drawable.icoreset); mscantext.setText(getResources().getString(R.string.reset)); mscan2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {alert2.show();}});
        } else {  if (mscanac == 0 ||mscan.equals("No device") ) {   mscan2.setImageResource( R.drawable.gicomscan);
        } else {    mscan2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {alert.show();}});
        }
        } ImageButton presetb = (ImageButton) findViewById(R.id.imageButton4); presetb.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {Activity avtivit = LightAlMainFreq.this; avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this, LightAlPresetsFreq.class); avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change); startActivity(intent);}});
        ImageButton customb = (ImageButton) findViewById(R.id.imageButton5); customb.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {popup2();}});
        ImageButton bio = (ImageButton) findViewById(R.id.imageButton6); bio.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { popup(); }});
        // The audio-mode row is made visible here because the shared layout does not show it on
        // its own.
        LinearLayout audm =(LinearLayout)findViewById(R.id.audm); audm.setVisibility(View.VISIBLE); final ImageButton audiom = (ImageButton) findViewById(R.id.imageButton7); audiom.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {Activity avtivit = LightAlMainFreq.this; avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this, LightAlFreqAudioMode.class); avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);startActivity(intent);}});
    }
    /**
     * Adds the row or rows for one passed id. The shown name gets the preset value appended, e.g.
     * "Name (80)", and list_pre keeps that value for the grey check in getView.
     */
    private void listcreinfo(String listid,int index){
        helper_library = new DbHelperLibrary(this);  sql_library = helper_library.getWritableDatabase();
        try {
            // The id is bound as a parameter while the group is fixed to 10, so only group-10 rows
            // match.
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ? AND group_id like " + 10, new String[]{listid});  cursor_library.moveToFirst();  if (cursor_library != null) {  if (cursor_library.moveToFirst()) {
                do {
                    listmap = new HashMap<String, String>();
                    listnamepre = cursor_library.getString(2); numpre = cursor_library.getString(4);
                    listmap.put("list_name", listnamepre+" ("+ indexpre[index]+")");
                    // list_id comes from the passed array, not the cursor; every row matching one
                    // id gets the same index value.
                    listmap.put("list_id", listpre[index]); listmap.put("list_num", numpre); listmap.put("list_pre", indexpre[index]);   listlist.add(listmap);
                } while (cursor_library.moveToNext());
            }
            }
        } catch (SQLiteException e) {
            // A failed lookup shows a toast and adds no row for this id; the remaining ids are
            // still tried by the loop in onCreate.
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{cursor_library.close(); sql_library.close();}
    }
    /**
     * Choices follow prporlist order: activate opens biofeedback with func 1, deactivate with func
     * 0, and any other choice opens the light scan.
     */
    private void popup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle(getResources().getString(R.string.functionselection));
        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which== 0){Activity act = LightAlMainFreq.this; act.finish();  Intent intent = new Intent(LightAlMainFreq.this,LightAlBiofeedback.class);
                    intent.putExtra("func",1);act.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);  startActivity(intent);}
                else if (which == 1) {Activity act = LightAlMainFreq.this;  act.finish();  Intent intent = new Intent(LightAlMainFreq.this,LightAlBiofeedback.class);
                    intent.putExtra("func",0);act.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);   startActivity(intent);
                }else{Activity act = LightAlMainFreq.this;  act.finish();  Intent intent = new Intent(LightAlMainFreq.this,LightAlScan.class);
                    act.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);   startActivity(intent);
                }}});builder.show();
    }
    /**
     * Choices follow prporlist2 order: the first opens the custom manual screen and any other the
     * custom preset screen.
     */
    private void popup2(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle(getResources().getString(R.string.functionselection));
        builder.setItems(prporlist2, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (which== 0){Activity avtivit = LightAlMainFreq.this;   avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this,LightAlCustomManualFreq.class);avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);startActivity(intent);}
                else {Activity avtivit = LightAlMainFreq.this;   avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this,LightAlCustomPresetFreq.class);avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);startActivity(intent);}
            }});builder.show();
    }
    /**
     * Back behaves like the on-screen back button and returns to MainActivity; the key event is
     * still passed to super after finishing.
     */
    @Override  public boolean onKeyDown (int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_BACK){Activity avtivit = LightAlMainFreq.this; avtivit.finish(); Intent intent = new Intent(LightAlMainFreq.this,MainActivity.class); avtivit.overridePendingTransition(R.anim. slide_up_info, R.anim.no_change);startActivity(intent); } return super.onKeyDown(keyCode, event); }}
