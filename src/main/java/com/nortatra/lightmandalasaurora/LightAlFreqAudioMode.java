/*
 * An Android activity that lists audio tracks from a local SQLite database and lets the user add,
 * rename, describe, delete and play them, or move to other screens. Playback state is shared with
 * SoundService and SoundServiceBG through database rows: the loop row with trackid 1 holds
 * playstat and loopstat, and the currentsound row with sound_id 1 holds the chosen track address.
 * This activity writes those rows before starting a service, and reads playstat to decide whether
 * the stop bar is shown. listviewcreate rebuilds the list from the psiplay count and the soundplay
 * rows, and every insert, update and delete calls it again so the ListView shows the new data.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LightAlFreqAudioMode extends Activity {


    //Database Declare
    private SQLiteDatabase soundplay_db;
    /**
     * Each database method makes its own helper, reassigns these fields and closes the database
     * before it returns, so no open connection or cursor is carried from one call to the next.
     */
    private Cursor soundplay_cursor;
    private DbHelperSoundplay soundplay_helper;

    //Platform Settings
    private int lang;

    // List Defined
    private ListView list_viewcate = null;

    /**
     * Rows backing the ListView, each with the keys list_id, list_name, list_addr and list_des;
     * indexes match adapter positions, so popuplistprop and editbg look up the clicked row by
     * position.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();

    /**
     * Replaced with a new map before each row is added, so the entries in listlist never share one
     * map instance.
     */
    private HashMap<String, String> listmap = new HashMap<String, String>();

    //Dialog define
    private AlertDialog deledia;
    /**
     * Order matters: opt gives play, edit and delete as indexes 0, 1 and 2 in popuplistprop, and
     * prporlist3 gives activate and deactivate as 0 and 1 in popupAud.
     */
    private CharSequence[] opt;
    private CharSequence[] prporlist3;

    //Buttons Defined
    private ImageButton buttonstops;
    /**
     * Stop bar, shown while a playback service has been started from here and hidden when playstat
     * is 0.
     */
    private LinearLayout soundstop;

    //Repeat Or Not
    private CheckBox repearcheak;
    /**
     * 1 when the repeat box is ticked, else 0; it reaches the database only as loopstat inside
     * updatestat, so a change takes effect at the next play or stop.
     */
    private int repeat=0;

    //Create Audio Mode List
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets every operation run on the main thread, so the database calls made directly in
        // onCreate and click handlers are not reported by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences setting=getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The stored language index picks the locale, for example 3 gives ru_RU and 6 gives plain
        // Chinese; any value outside 0 to 6 leaves config.locale unset.
        lang = setting.getInt("language", 0);
        Configuration config = new Configuration();

        if(lang==0){
            config.locale = Locale.ENGLISH;
        }else if(lang==1) {
            config.locale = new Locale("zh", "TW");
        }else if(lang==2){
            config.locale = Locale.JAPANESE;
        }else if(lang==3){
            config.locale = new Locale("ru", "RU");
        }else if(lang==4){
            config.locale = new Locale("hu", "HU");
        }else if(lang==5){
            config.locale = new Locale("vi", "VN");
        }else if(lang==6){
            config.locale= Locale.CHINESE;
        }

        // Must run before setContentView so the inflated layout picks up the chosen locale. The
        // dialog option arrays below are resolved after this point.
        getResources().updateConfiguration(config, null);

        // Resolved once here, so the dialog labels follow the locale applied just above and stay
        // fixed while the activity lives.
        prporlist3 = new CharSequence[]{getResources().getString(R.string.activate), getResources().getString(R.string.deactivate)};
        opt = new CharSequence[]{getResources().getString(R.string.play), getResources().getString(R.string.infoedit), getResources().getString(R.string.delete)};

        setContentView(R.layout.activity_audiomode);

        //Create Repeat Play
        repearcheak=(CheckBox)findViewById(R.id.checkrepeat);
        // Only toggles the repeat field; nothing is written to the database until updatestat runs.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox chk = (CheckBox) v;
                if (chk.isChecked()) {
                    repeat=1;
                }else{
                    repeat=0;
                }
            }
        });

        //Create Listview
        listviewcreate();                                       //Create List View

        //Switch To Main Mode
        ImageButton carriermode = (ImageButton)findViewById(R.id.imageButton2);
        // Each navigation button finishes this activity before starting the target, so it is not
        // left on the back stack, and sets the slide-up transition.
        carriermode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LightAlFreqAudioMode.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(intent);
            }
        });

        //Switch To Freq Mode
        ImageButton freqmode = (ImageButton)findViewById(R.id.imageButton3);
        freqmode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LightAlFreqAudioMode.this, LightAlMainFreq.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(intent);
            }
        });

        //Add Audio Files
        Button addaud = (Button)findViewById(R.id.add);
        addaud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                // Request code 1 is the one onActivityResult checks before adding the chosen file.
                startActivityForResult(Intent.createChooser(intent,"Select MP3 File"),1);
            }
        });

        //Audio Preset Mode
        ImageButton presetaud = (ImageButton)findViewById(R.id.imageButton4);
        presetaud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LightAlFreqAudioMode.this, LightAlPresetsFreq.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(intent);
            }
        });

        //Function Of Audio Mode
        ImageButton proaud = (ImageButton)findViewById(R.id.imageButton7);
        proaud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupAud();
            }
        });

        //Stop Now playing sound
        soundstop = (LinearLayout) findViewById(R.id.bio);
        // Playstat 0 means no service was started from here; 1 and 2 are set by the play option in
        // popuplistprop.
        if(getsoundstate()==0){
            soundstop.setVisibility(soundstop.GONE);
        }
        buttonstops = (ImageButton) findViewById(R.id.imageButton6);
        buttonstops.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Playstat 2 means the track player SoundServiceBG is running, any other value is
                // treated as SoundService; both paths hide the bar and write playstat 0, which
                // also stores the current repeat value.
                if (getsoundstate() == 2) {
                    soundstop.setVisibility(soundstop.GONE);
                    stopService(new Intent(LightAlFreqAudioMode.this, SoundServiceBG.class));
                    updatestat(0);
                } else {
                    soundstop.setVisibility(soundstop.GONE);
                    stopService(new Intent(LightAlFreqAudioMode.this, SoundService.class));
                    updatestat(0);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker result from the add button that returned OK with a URI is handled; a
        // cancelled pick does nothing.
        if (requestCode == 1 && resultCode== RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri soundproperty = data.getData();
                final String path = String.valueOf(soundproperty);
                File sound = new File(soundproperty.getPath());
                String finame =sound.getName();
                insetnewbg(path,finame);
            }
        }
    }

    //Add In db Add new bg
    private void insetnewbg(final String path,String filename){

        // Builds the add dialog in code with name and description fields; nothing is written
        // unless the add button is pressed.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.musicadd);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView txt =new TextView(this);
        txt.setText(R.string.musicname);
        layout.addView(txt);
        final EditText nameadd = new EditText(this);
        nameadd.setText(filename);
        layout.addView(nameadd);

        TextView txt1 =new TextView(this);
        txt1.setText(R.string.description);
        layout.addView(txt1);
        final EditText desadd = new EditText(this);
        desadd.setHint("Add Description");
        layout.addView(desadd);


        alert.setView(layout);

        // Field values are read when the button is clicked, so the user's edits to the prefilled
        // name are kept.
        alert.setPositiveButton(R.string.addbtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String nametoset=nameadd.getText().toString();
                String desctoset=desadd.getText().toString();
                InsertBGtoDB(nametoset,path,desctoset);
            }
        });

        alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    //Insert Add music to db
    private void InsertBGtoDB(String namecrea,String address,String desc){
        // No sound_id is supplied here, so the id of the new row is left to the soundplay table
        // itself.
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db=soundplay_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sound_name",namecrea);
        values.put("sound_address", address);
        values.put("sound_description",desc);
        soundplay_db.insert("soundplay", null, values);
        soundplay_db.close();
        // Rebuilding the list makes a new adapter from the fresh rows, and invalidateViews redraws
        // the visible items.
        listviewcreate();
        list_viewcate.invalidateViews();
    }

    //Update Edit music to db
    private void updateBGtoDB(String namecrea,String desc,String keyid){
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db=soundplay_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sound_name",namecrea);
        values.put("sound_description", desc);
        // Matches the row by sound_id; only name and description change, and the stored address is
        // kept.
        soundplay_db.update("soundplay", values, "sound_id = ?", new String[] {keyid});
        soundplay_db.close();

        listviewcreate();
        list_viewcate.invalidateViews();
    }

    //Confirm delete music
    private void confirmdel(final String listid){

        // Confirmation step before deletefun; cancelling closes the dialog and leaves the row in
        // place.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.audiom));
        alert.setMessage(getResources().getString(R.string.confirmtodelete));

        alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               deletefun(listid);
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        deledia=alert.create();
        deledia.show();
    }

    //Delete Music From db
    private void deletefun(final String listid){
        // A SQLiteException during the delete only shows a toast; the database is still closed and
        // the list rebuilt afterwards.
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        try {
            soundplay_db.delete("soundplay", "sound_id = ?", new String[] {listid});
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), "Fail to select data",
                    Toast.LENGTH_SHORT).show();
        }
        soundplay_db.close();
        listviewcreate();
        list_viewcate.invalidateViews();
    }

    //Sub Pooup List Selection Mode
    private void popuplistprop(final int position) {
        // Item dialog for one list row; the clicked position is captured so each choice reads the
        // same listlist entry.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.functionselection));
        dialog.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){
                    String listid = listlist.get(position).get("list_id").toString();
                    String listaddr = listlist.get(position).get("list_addr").toString();
                    // The id -1 marks the fixed PSI row: it writes playstat 1 and starts
                    // SoundService without touching currentsound, while other rows first store
                    // their address in currentsound, then write playstat 2 and start
                    // SoundServiceBG; the rows are written before the service is started.
                    if (listid.equals("-1")) {
                        updatestat(1);
                        startService(new Intent(LightAlFreqAudioMode.this, SoundService.class));
                        soundstop.setVisibility(soundstop.VISIBLE);
                    } else {
                        updatecurrentsound(listaddr);
                        updatestat(2);
                        startService(new Intent(LightAlFreqAudioMode.this, SoundServiceBG.class));
                        soundstop.setVisibility(soundstop.VISIBLE);
                    }
                }else if(which==1){
                    editbg(position);
                }else{
                    // Any index other than 0 and 1 leads to the delete confirmation for this row.
                    String listid = listlist.get(position).get("list_id").toString();
                    confirmdel(listid);
                }
            }
        });
        dialog.show();
    }

    //Edit properties
    private void editbg(final int position){
        // Prefills the edit dialog from the row at this position; the id is final so the click
        // handler can pass it to updateBGtoDB.
        final String listid = listlist.get(position).get("list_id").toString();
        String listtitle = listlist.get(position).get("list_name").toString();
        String listdesc = listlist.get(position).get("list_des").toString();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.musicedit);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView txt =new TextView(this);
        txt.setText(R.string.musicname);
        layout.addView(txt);
        final EditText nameadd = new EditText(this);
        nameadd.setText(listtitle);
        layout.addView(nameadd);

        TextView txt1 =new TextView(this);
        txt1.setText(R.string.description);
        layout.addView(txt1);
        final EditText desadd = new EditText(this);
        desadd.setText(listdesc);
        layout.addView(desadd);
        alert.setView(layout);

        alert.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String nametoset=nameadd.getText().toString();
                String desctoset=desadd.getText().toString();
                updateBGtoDB(nametoset, desctoset, listid);
            }
        });

        alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    //List View Create
    private void listviewcreate() {

        // Cleared first so repeated calls after each change do not duplicate rows.
        listlist.clear();

        // The PSI row is added before the database rows only when psiplay has at least one row, so
        // when present it is always at position 0; its address and description are the fixed
        // string 0.
        if(checkpsidb()!=0) {
            listmap = new HashMap<String, String>();
            listmap.put("list_id", "-1");
            listmap.put("list_name", "Psycho Spiritual Integration");
            listmap.put("list_addr", "0");
            listmap.put("list_des", "0");
            listlist.add(listmap);
        }

        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        String listid;
        String listtitle;
        String listaddress;
        String listdesc;

        try {
            // Columns are read by index 0 to 3 as id, name, address and description, so these
            // reads depend on the column order of the soundplay table.
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM soundplay", null);
            soundplay_cursor.moveToFirst();

            if (soundplay_cursor != null) {
                // moveToFirst returns false on an empty table, so no rows are added and the list
                // holds at most the PSI row.
                if (soundplay_cursor.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        listid = soundplay_cursor.getString(0);
                        listtitle = soundplay_cursor.getString(1);
                        listaddress =soundplay_cursor.getString(2);
                        listdesc=soundplay_cursor.getString(3);
                        listmap.put("list_id", listid);
                        listmap.put("list_name",listtitle);
                        listmap.put("list_addr",listaddress);
                        listmap.put("list_des",listdesc);
                        listlist.add(listmap);
                    } while (soundplay_cursor.moveToNext());
                }
            }


        } catch (SQLiteException se) {
            // A database error shows a toast and leaves listlist with whatever rows were added
            // before the failure.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            soundplay_db.close();
            soundplay_cursor.close();
        }

        list_viewcate = (ListView)findViewById(R.id.listview);
        // The overriding getView sets only the name text on R.id.list and does not call the base
        // method, so the list_addr mapping to R.id.num is not used when drawing rows.
        SimpleAdapter adapter =new SimpleAdapter(this, listlist, R.layout.row_listincludenumber, new String[] { "list_name","list_addr"},
                new int[] { R.id.list ,R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new row view only when the ListView has none to recycle.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                }
                TextView listtext = (TextView) convertView.findViewById(R.id.list);
                listtext.setText(listlist.get(position).get("list_name"));
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        // The clicked position indexes listlist directly, since the adapter was built from the
        // same list.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                popuplistprop(position);
            }
        });
    }

    //Fuction Of Audio Page
    private void popupAud() {
        // Both options finish this activity and open LightAlAudMode, passing func 1 for activate
        // and 0 for deactivate; any other index does nothing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.functionselection));
        dialog.setItems(prporlist3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){
                    finish();
                    Intent intent = new Intent(LightAlFreqAudioMode.this, LightAlAudMode.class);
                    intent.putExtra("func",1);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(intent);

                }else if(which==1){
                    finish();
                    Intent intent = new Intent(LightAlFreqAudioMode.this, LightAlAudMode.class);
                    intent.putExtra("func",0);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    //Back Button Function
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves this screen and opens the frequency screen with the same transition as the
        // buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(LightAlFreqAudioMode.this, LightAlMainFreq.class);
            overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    //Check Sound State
    private int getsoundstate(){
        // Reads rows of the loop table whose trackid matches 1 and keeps column index 1 of the
        // last row, then parses that text as an integer.
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        String stat=null;
        try {
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
            soundplay_cursor.moveToFirst();
            if (soundplay_cursor != null) {
                if (soundplay_cursor.moveToFirst()) {
                    do {
                        stat = soundplay_cursor.getString(1);
                    } while (soundplay_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            soundplay_cursor.close();
            soundplay_db.close();
        }
        return Integer.parseInt(stat);
    }

    //Update Soundstat
    private void updatestat(int num){
        // Writes both the play state and the current repeat flag as strings into the loop row with
        // trackid 1, so every state change also refreshes loopstat.
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db=soundplay_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("playstat",String.valueOf(num));
        values.put("loopstat",String.valueOf(repeat));
        soundplay_db.update("loop", values, "trackid = ?", new String[]{"1"});
        soundplay_db.close();
    }

    //Update Current Playing Song
    private void updatecurrentsound(String soundaddr){
        // Stores the chosen track address in the currentsound row with sound_id 1, where the track
        // player service can find it.
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db=soundplay_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("soundaddress",soundaddr);
        soundplay_db.update("currentsound", values, "sound_id = ?", new String[]{"1"});
        soundplay_db.close();
    }

    //Check PSI DB has song or not
    private int checkpsidb(){
        // count(*) always returns exactly one row, so moveToFirst succeeds and getInt(0) gives the
        // number of psiplay rows, zero for an empty table.
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        soundplay_cursor= soundplay_db.rawQuery("SELECT count(*) FROM psiplay", null);
        soundplay_cursor.moveToFirst();
        int count= soundplay_cursor.getInt(0);
        soundplay_cursor.close();
        soundplay_db.close();
        return count;
    }

}
