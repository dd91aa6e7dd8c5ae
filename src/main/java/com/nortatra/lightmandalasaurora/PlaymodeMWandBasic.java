/*
 * Shows one stored preset program as a list of timed elements and plays it row by row, sending a
 * text frame for each row to a Bluetooth wand over BluetoothSPP when one is connected. onCreate
 * fills a spinner from def_playlist rows with play_type '6'. Choosing an entry calls listadapter,
 * which loads that program's rows into parallel arrays and lists. Playback is a chain of playing
 * tasks: each selects its row, sleeps for the row's duration and then starts the next. The fields
 * storeoldposition, checkplaybtn, checkpause, countcheck, presetprocess and Count record progress,
 * and every stop, pause, exit and selection path resets them. The list can also be copied into the
 * session tables as a new preset.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every callback, the playing task and the helpers run on the main thread or post to it, so the
 * int flags below are shared without locking.
 */
public class PlaymodeMWandBasic extends Activity {
    private ListView list_viewcate  = null;
    private SimpleAdapter categorieslist;
    /**
     * One map per list row, with keys element_id, element_min and element_sec. listadapter
     * rebuilds it, the row views read from it, and savetopreset copies it into session_element.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    /**
     * connectstat becomes 1 once the wand connects and gates every bt.send. checkplaybtn is 1
     * while the task chain runs. checkpause is 1 after a pause. countcheck is 1 while Count is
     * ticking. repeat and brust hold the two checkbox modes. getback is set to 1 before an
     * intended finish so that onPause skips its own cleanup.
     */
    private int savelist_id,connectstat=0,sheight,swidth,session_id,mwandac,checkpause,repeat=0,brust=0,intervaln,countcheck,getback=0;
    /**
     * mwand holds the stored wand identifier passed to autoConnect. The literal "No device" marks
     * that no connection should be tried, and onDestroy checks for the same literal.
     */
    private String mwand,profiles,formattedDate,basicname,basicdes;
    private DbHelperDefPlaylist defplaylist_helper;
    private SQLiteDatabase defplaylist_db;
    private Cursor defplaylist_cursor,cursor_library;
    /**
     * Parallel arrays indexed by list position: element id, minutes and seconds as strings. The
     * playing task and counting parse the minute and second strings with Integer.valueOf or
     * parseInt.
     */
    private String[] elements,elementmin,elementsec;
    /**
     * The three staging lists are filled from the cursor in listadapter and emptied right after
     * they are copied into the arrays above, so each reload starts empty.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * laserarr and colorarr hold columns 4 and 5 of the same def_program query. The row views and
     * the click handler index them by the same position as elementlist.
     */
    private ArrayList<String> laserarr= new ArrayList<String>();
    private ArrayList<String> colorarr= new ArrayList<String>();
    private CheckBox repearcheak,brustcheck;
    private EditText brusttim,intervaltim;
    private Button btnClosePopup;
    private Dialog dialog;
    private BluetoothSPP bt;
    private ImageButton imgButton3,imgButton4,imgButton5;
    private TextView text4;
    private PopupWindow pwindo;
    private AlertDialog alert,alertreset,editnamewindow;
    /**
     * storeoldposition is the index of the row being played. It is reset to 0 on stop and reset,
     * and kept on pause so that Play restarts that row.
     */
    private int storeoldposition=0,checkplaybtn=0;
    /**
     * Holds the most recent playing task. Each step replaces it, so cancel(true) always targets
     * the task that is currently sleeping.
     */
    private AsyncTask presetprocess;
    /**
     * Countdown shown in numcountdown. It is created anew by counting() for each run and cancelled
     * only when countcheck is non-zero.
     */
    private CountDownTimer Count;
    private TextView numcountdown;
    private ProgressBar running;
    private int lang;
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSoundplay soundplay_helper;
    private SQLiteDatabase soundplay_db;
    private Cursor soundplay_cursor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll turns off StrictMode thread checks, so the SQLite reads and writes this
        // activity performs on the UI thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The keyboard starts hidden even though the burst and interval fields are EditTexts, and
        // the screen stays on for the length of a timed program.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //language
        SharedPreferences sharedPreferences1 = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The language index from the "setting" preferences picks the locale below. Values outside
        // 0 to 6 match no branch.
        lang = sharedPreferences1.getInt("language",0);
        mwand= sharedPreferences1.getString("mwand", "No device");
        Configuration config = new Configuration();
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if(lang == 1) {
            config.locale = new Locale("zh","TW");
        } else if(lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if(lang == 3) {
            config.locale = new Locale("ru","RU");
        } else if(lang == 4) {
            config.locale = new Locale("hu","HU");
        } else if(lang == 5) {
            config.locale = new Locale("vi","VN");
        } else if(lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // The locale is applied before setContentView, so the layout and every later getString
        // call resolve in the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_playmoderstarbasic);
        //load sessions
        SharedPreferences sessionid = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // session_id has to be set before datapulling runs, because that query filters on it to
        // find the profile image path.
        session_id = sessionid.getInt("session_id", 0);
        datapulling();
        //mwand check
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("serialnum", 0);
        // When mwandac is 0, the stored wand name is replaced with the "No device" marker, which
        // makes the connection block further down skip Bluetooth entirely.
        mwandac = sharedPreferences.getInt("mwandac",0);
        if (mwandac == 0) {
            mwand= "No device";
        }
        ImageView logscan = (ImageView)findViewById(R.id.logoscan);
        logscan.setImageResource(R.drawable.icowand);
        TextView title = (TextView) findViewById(R.id.heading);

        title.setText(getResources().getString(R.string.mwand));
        final ImageView Image = (ImageView) findViewById(R.id.profileshow);
        // profiles stays null when no session row matched. An empty path is also skipped, so
        // decodeFile is only tried on a non-empty value.
        if (profiles!=null) {
            if (!profiles.isEmpty()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(profiles);
                Image.setImageBitmap(myBitmap);
            }
        }
        running = (ProgressBar)findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);
        //screen size and loading dialog
        Display display = getWindowManager().getDefaultDisplay();
        // The display size is kept so that the description popup can be sized 50 pixels smaller
        // than the screen in each direction.
        swidth = display.getWidth();
        sheight = display.getHeight();
        // The non-cancelable loading dialog covers the connection attempt and the delayed exit
        // sequences in the back dialog.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Intent intent = getIntent();
        // savelist_id, which defaults to 0, selects which def_playlist entry the spinner starts on
        // and which def_program rows are loaded.
        savelist_id = intent.getIntExtra("savelist_id",0);

        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);
        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);
        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imgButton5 = (ImageButton) findViewById(R.id.imageButton5);
        text4 = (TextView) findViewById(R.id.text4);
        LinearLayout opt6 = (LinearLayout) findViewById(R.id.option6);
        opt6.setVisibility(View.GONE);
        list_viewcate = (ListView) findViewById(R.id.listview);
        numcountdown= (TextView) findViewById(R.id.numcountdown);

        final Spinner spinner = (Spinner) findViewById(R.id.listselector);
        // The three lists stay index-aligned with the spinner entries: column 0 is the playlist
        // id, column 1 the name shown and column 3 the description.
        final ArrayList myListop= new ArrayList();
        final ArrayList myListname = new ArrayList();
        final ArrayList myListdes = new ArrayList();

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try
        {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_type='6'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst())
            {
                do
                {
                    myListop.add(defplaylist_cursor.getString(0));
                    myListname.add(defplaylist_cursor.getString(1));
                    myListdes.add(defplaylist_cursor.getString(3));
                }
                while (defplaylist_cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            // The cursor and the database are both closed in finally, so each later query opens a
            // fresh connection through a new helper.
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

        // Both overrides only delegate to the superclass, so the spinner shows the plain names
        // from myListname.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, myListname) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                return super.getDropDownView(position, convertView, parent);
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The id is looked up in its string form because column 0 was read with getString. For
        // example, savelist_id 12 matches the entry "12".
        int indexselected = myListop.indexOf(String.valueOf(savelist_id));
        basicname=myListname.get(indexselected).toString();
        basicdes=myListdes.get(indexselected).toString();
        spinner.setSelection(indexselected);
        // listadapter is called only from this listener, so the element list is first filled when
        // the spinner reports its initial selection.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View selectedItemView, final int position, final long id)
            {
                // If playing or paused, changing programs first stops completely. Position goes
                // back to 0, the timer and task are cancelled, the stop frame is sent and the UI
                // returns to Play.
                if ((checkplaybtn == 1|checkpause == 1)){
                    storeoldposition=0;
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if(connectstat==1) {
                        // This fixed frame, built in the same "C" + code + "$" + value + "%" +
                        // colour + ";" layout as the row frames, is sent on every path that halts
                        // playback while connected.
                        String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                        bt.send(frame);
                    }
                    checkpause = 0;checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                // The new position is mapped back to its playlist id through myListop before the
                // list is reloaded for that id.
                savelist_id=Integer.parseInt((String) myListop.get(position));
                basicname=myListname.get(position).toString();
                basicdes=myListdes.get(position).toString();
                listadapter();
            }
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });

        // The loading dialog is shown first and then dismissed by the no-device branch or by
        // either connection callback.
        dialog.show();
        if (mwand.equals("No device")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
        } else {
            // A BluetoothSPP instance is created only in this branch. Later calls to bt.send are
            // gated by connectstat, and clearblu is reached only on paths that imply a stored
            // device.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mwand);
            //bluetooth connection change
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                // This is the only place connectstat becomes 1. onDeviceDisconnected does nothing,
                // so the flag keeps its value after a later disconnect.
                public void onDeviceConnected(String name, String address) {
                    //connect
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }
                public void onDeviceDisconnected() {
                }
                // On failure the service is stopped and connectstat stays 0, so playback still
                // runs its timers but sends no frames.
                public void onDeviceConnectionFailed() {
                    //failed
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
                }
            });
        }
        //listener
        repearcheak.setOnClickListener(new View.OnClickListener(){
            // Repeat and burst exclude each other: checking one unchecks the other box and clears
            // its flag. Unchecking only clears the box's own flag.
            public void onClick(View v) {
                boolean on = ((CheckBox) v).isChecked();
                if (on) {
                    repeat=1;
                    brustcheck.setChecked(false);brust=0;
                }else{
                    repeat=0;
                }
            }
        });
        brustcheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean on = ((CheckBox) v).isChecked();
                if (on) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat=0;
                }else{
                    brust=0;
                }
            }
        });

        // This exit dialog appears only while connected. Keep disconnects without sending anything
        // more, and Discard sends the stop frame before disconnecting.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.keep),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface,int id) {
                if ((checkplaybtn == 1|checkpause == 1)){
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                // Keep disconnects right away, then finishes after 2000 ms behind the loading
                // dialog. getback is set first so that onPause does not run its cleanup again.
                clearblu();
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        dialog.dismiss();
                        getback=1;
                        finish();
                    }
                }, 2000);
                dialogInterface.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.discard),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface,int id) {
                if ((checkplaybtn == 1|checkpause == 1)){
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                // Discard staggers its steps. The stop frame goes out at 500 ms, clearblu runs
                // 1000 ms later and finish runs 500 ms after that, so the frame is sent while the
                // link is still open.
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                        bt.send(frame);

                        Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable(){
                            public void run(){
                                clearblu();
                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable(){
                                    public void run(){
                                        dialog.dismiss();
                                        getback=1;
                                        finish();
                                    }
                                }, 500);
                            }
                        }, 1000);
                    }
                }, 500);

            }
        });
        alert = alertDialogBuilder.create();

        //left navigator
        //back
        ImageButton imgButtonback = (ImageButton) findViewById(R.id.imageButton1);
        // When connected, back goes through the keep or discard dialog. Otherwise any running task
        // and timer are cancelled and the activity finishes directly.
        imgButtonback.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (connectstat==1) {
                    alert.show();
                }else{
                    if ((checkplaybtn == 1|checkpause == 1)){
                        if(countcheck!=0){
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }
                    getback=1;
                    finish();
                }

            }
        });
        //save as preset
        imgButton5.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Saving first stops playback completely, resetting to row 0, then opens the name
                // dialog.
                if ((checkplaybtn == 1|checkpause == 1)){
                    storeoldposition=0;
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if(connectstat==1) {
                        String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                        bt.send(frame);
                    }
                    checkpause = 0;checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                editn();
            }
        });
        //play
        imgButton4.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Play calls counting() before starting the task, so the countdown covers rows
                // from storeoldposition onward. For example, rows of 2:00, 1:30 and 0:45 paused on
                // row 1 resume with 90 + 45 = 135 seconds.
                if (checkplaybtn==0){
                    counting();
                    checkplaybtn=1;checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    presetprocess = new playing().execute();
                    running.setVisibility(View.VISIBLE);
                }else{
                    // Pause keeps storeoldposition, so the next Play restarts the interrupted row
                    // from its beginning rather than partway through it.
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if(connectstat==1) {
                        String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                        bt.send(frame);
                    }
                    checkpause = 1;checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
            }
        });
        //rewind
        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(this);
        alertDialogBuilder1.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder1.setMessage(getResources().getString(R.string.confirmtoresetsession));
        alertDialogBuilder1.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                storeoldposition=0;
                if(countcheck!=0){
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);
                if(connectstat==1) {
                    String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                    bt.send(frame);
                }
                checkpause = 0;checkplaybtn = 0;
                numcountdown.setText("");
                running.setVisibility(View.GONE);
            }
        });
        alertDialogBuilder1.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        alertreset = alertDialogBuilder1.create();

        imgButton3.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Rewind does nothing unless playback is running or paused.
                if ((checkplaybtn == 1|checkpause == 1)) {
                    alertreset.show();
                }
            }
        });

    }
    /**
     * One task instance plays one row. onPreExecute selects the row and fires its click, which
     * sends the row's frame. doInBackground sleeps for the row's duration. onPostExecute starts
     * the next row or handles the end of the list.
     */
    private class playing extends AsyncTask<String, Void, Void> {
        protected void onPreExecute() {
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            // performItemClick runs the OnItemClickListener set in listadapter for this position.
            // A fresh row view is built with getView so the click carries a view for that row.
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);

            super.onPreExecute();

        }
        protected Void doInBackground(String... params) {
            try {
                //second
                int sec=Integer.valueOf(elementmin[storeoldposition])*60+Integer.valueOf(elementsec[storeoldposition]);
                int secn=sec*1000;
                Thread.sleep(secn);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(Void v) {
            // While rows remain, the index advances and a new task is stored in presetprocess,
            // keeping later cancels aimed at the live task.
            if(storeoldposition<elements.length-1){
                int nextpos=storeoldposition+1;
                storeoldposition=nextpos;
                presetprocess = new playing().execute();
            }else{
                // At the end of the list the chime plays if enabled, then repeat, burst or a full
                // stop is chosen.
                noticsound();
                if (repeat==1) {
                    // An empty interval field counts as 0. A non-zero interval sends the stop
                    // frame before the gap, and a zero interval restarts without sending it.
                    if(intervaltim.getText().toString().trim().length()!=0){
                        intervaln=Integer.parseInt(intervaltim.getText().toString());
                        if(intervaln!=0){
                            if(connectstat==1) {
                                String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                                bt.send(frame);
                            }
                        }
                    }else{
                        intervaln=0;
                    }
                    // The interval field is in seconds. The restart of the list is posted after
                    // it, and storeoldposition must be reset before counting() so the
                    // countdown covers the whole list again.
                    new Handler().postDelayed(new Runnable(){
                        public void run(){
                            // The restart runs only if play is still on, no newer task has
                            // replaced this one and this one was not cancelled. A pause and play
                            // during the gap therefore leaves the restart to the newer chain.
                            if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
                                storeoldposition=0;
                                counting();
                                presetprocess = new playing().execute();
                            }
                        }
                    }, intervaln*1000);
                } else if(brust==1) {
                    // In burst mode the burst field holds the number of runs still to go, and
                    // intervaln is reused first for that count and then for the gap in seconds.
                    // Starting from 3, the field shows 2 and then 1, and the third end stops, for
                    // three runs in all.
                    int number2=0;
                    if(brusttim.getText().toString().trim().length()!=0){
                        intervaln=Integer.parseInt(brusttim.getText().toString());number2=intervaln;
                    }else{
                        intervaln=0;
                    }
                    if (intervaln>1) {
                        if(intervaltim.getText().toString().trim().length()!=0){
                            intervaln=Integer.parseInt(intervaltim.getText().toString());
                            if(intervaln!=0){
                                if(connectstat==1) {
                                    String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                                    bt.send(frame);
                                }
                            }
                        }else{
                            intervaln=0;
                        }
                        // left is the count written back into the burst field when the restart
                        // fires, so the next end of list reads the decremented value.
                        final int left=number2-1;
                        new Handler().postDelayed(new Runnable(){
                            public void run(){
                                if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
                                    storeoldposition=0;
                                    brusttim.setText(String.valueOf(left));
                                    counting();
                                    presetprocess = new playing().execute();
                                }
                            }
                        }, intervaln*1000);
                    } else {
                        // The last burst run, or an empty or non-positive count, ends like a
                        // normal stop. It also unchecks the burst box and clears its flag.
                        if(connectstat==1) {
                            String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                            bt.send(frame);
                        }
                        storeoldposition=0;
                        checkplaybtn=0;checkpause = 0;
                        brustcheck.setChecked(false);
                        brust=0;
                        text4.setText(getResources().getString(R.string.play));
                        imgButton4.setImageResource(R.drawable.icoplay);
                        running.setVisibility(View.GONE);
                    }
                }else{
                    // With neither mode set, the end of the list sends the stop frame and returns
                    // position and buttons to the stopped state.
                    if(connectstat==1) {
                        String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                        bt.send(frame);
                    }
                    storeoldposition=0;
                    checkplaybtn=0;checkpause = 0;
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    running.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Sums the minutes and seconds of the rows from storeoldposition to the end and starts a
     * one-second countdown over that total. countcheck is raised so the stop paths know Count
     * needs cancelling.
     */
    private void counting() {
        int sec=0;
        for (int j = storeoldposition; j < elementmin.length; j++) {
            sec+=Integer.parseInt(elementmin[j])*60;
        }
        for (int j = storeoldposition; j < elementsec.length; j++) {
            sec+=Integer.parseInt(elementsec[j]);
        }
        countcheck=1;
        Count = new CountDownTimer(sec*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The remaining time is shown as minutes and seconds without zero padding. For
                // example, 125 s displays as "2 : 5".
                Integer sec = (int) (millisUntilFinished / 1000);
                Integer min = sec / 60;
                sec = sec % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain)+String.valueOf(min) + " : " + String.valueOf(sec));
            }
            // When the countdown runs out on its own, the label is cleared and countcheck drops
            // back to 0, so no cancel is attempted later.
            public void onFinish() {
                numcountdown.setText("");
                countcheck=0;
            }
        };
        Count.start();
    }
    /**
     * Plays the bundled chaislong raw sound through RingtoneManager, but only when getsoundstate
     * returns 0.
     */
    private void noticsound() {
        int notis;
        notis=getsoundstate();
        if(notis==0){
            Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
    }
    /**
     * Opens the sound settings database, reads the trackid 1 row of the loop table and returns its
     * column 1 as an int. When several rows match, the last one read wins.
     */
    private int getsoundstate() {
        String stat=null;
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        try
        {
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
            soundplay_cursor.moveToFirst();
            if (soundplay_cursor != null && soundplay_cursor.moveToFirst())
            {
                do
                {
                    stat=soundplay_cursor.getString(1);
                }
                while (soundplay_cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            soundplay_cursor.close();
            soundplay_db.close();
        }
        // Column 1 of the last row with trackid 1 is parsed as an int. If no such row exists, stat
        // is null and parseInt throws.
        return Integer.parseInt(stat);
    }
    /**
     * getlaser fills laserarr and colorarr from the same def_program query that this method then
     * runs for ids and durations, so the row views and click handler can index all of them by one
     * position.
     */
    private void listadapter() {
        elementlist.clear();
        laserarr.clear();colorarr.clear();
        getlaser();

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try
        {
            // The query filters on play_id equal to the selected playlist. Columns 0, 2 and 3
            // supply the element id, minutes and seconds.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+savelist_id+"'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst())
            {
                do
                {
                    elementarray.add(defplaylist_cursor.getString(0));
                    elementarraymin.add(defplaylist_cursor.getString(2));
                    elementarraysec.add(defplaylist_cursor.getString(3));
                }
                while (defplaylist_cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        // The arrays are sized by elementarray, so all three have the row count. The staging lists
        // are emptied afterwards so the next call does not append to old rows.
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementmin = elementarraymin.toArray(new String[elementarray.size()]);
        elementsec = elementarraysec.toArray(new String[elementarray.size()]);
        elementarray.clear();elementarraymin.clear();elementarraysec.clear();

        for (int i = 0; i < elements.length; i++) {
            // A new map is made for each row because the list keeps references. Reusing one map
            // would make every row show the last element.
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i]);
            elementmap.put("element_min", elementmin[i]);
            elementmap.put("element_sec", elementsec[i]);
            elementlist.add(elementmap);
        }
        // This getView does not call super, so the from and to arrays passed here do no binding.
        // Each field is set by hand below.
        categorieslist = new SimpleAdapter(
                this, elementlist, R.layout.row_listincludenumber,
                new String[] { "element_id","element_min" },
                new int[] { R.id.list,R.id.num }) {
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                // The display name comes from the element library, queried each time a row view is
                // built.
                String name=getname(elementlist.get(pos).get("element_id"));
                String laser="";
                // Laser codes 1 to 15 map to labels. Any other code leaves the label empty, so the
                // row reads as the name followed by "()".
                if(laserarr.get(pos).equals("1")){laser="FULL";}
                else if(laserarr.get(pos).equals("2")){laser="NIR";}
                else if(laserarr.get(pos).equals("3")){laser="RED";}
                else if(laserarr.get(pos).equals("4")){laser="VIOLET";}
                else if(laserarr.get(pos).equals("5")){laser="NIR&RED";}
                else if(laserarr.get(pos).equals("6")){laser="RED&VIOLET";}
                else if(laserarr.get(pos).equals("7")){laser="NIR&VIOLET";}
                else if(laserarr.get(pos).equals("8")){laser="NIR&RED&VIOLET";}
                else if(laserarr.get(pos).equals("9")){laser="SCALAR WAVE";}
                else if(laserarr.get(pos).equals("10")){laser="NIR&SCAL";}
                else if(laserarr.get(pos).equals("11")){laser="RED&SCAL";}
                else if(laserarr.get(pos).equals("12")){laser="VIOLET&SCAL";}
                else if(laserarr.get(pos).equals("13")){laser="NIR&RED&SCAL";}
                else if(laserarr.get(pos).equals("14")){laser="RED&VIOLET&SCAL";}
                else if(laserarr.get(pos).equals("15")){laser="NIR&VIOLET&SCAL";}

                TextView txtView = (TextView) convertView.findViewById(R.id.list);
                txtView.setText(name+"("+laser+")");
                TextView txtView1 = (TextView) convertView.findViewById(R.id.num);
                txtView1.setText(elementlist.get(pos).get("element_min")+" : "+elementlist.get(pos).get("element_sec"));
                // A colour of #000000 is shown in the fixed tone #c8af7b instead. Any other stored
                // string goes to Color.parseColor for both texts.
                if (colorarr.get(pos).toString().equals("#000000")) {
                    txtView.setTextColor(Color.parseColor("#c8af7b"));
                    txtView1.setTextColor(Color.parseColor("#c8af7b"));
                }else {
                    txtView.setTextColor(Color.parseColor(colorarr.get(pos).toString()));
                    txtView1.setTextColor(Color.parseColor(colorarr.get(pos).toString()));
                }
                return convertView;
            }
        };
        list_viewcate.setAdapter(categorieslist);
        // A click sends "C" + code + "$" + the element's column 8 value + "%" + colour + ";".
        // Laser 1 uses code 14, and lasers 2 to 15 use their value minus two, zero padded. For
        // example, laser "3" with colour #ff0000 gives "C01$" + value + "%#ff0000;".
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
                String getid= elementlist.get(position).get("element_id").toString();
                String freq=getcolor(getid);
                // Frames go out only while connected, and a laser code outside 1 to 15 sends
                // nothing.
                if (connectstat == 1) {
                    if(laserarr.get(position).equals("1")){
                        String frame="C"+"14"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("2")){
                        String frame="C"+"00"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("3")){
                        String frame="C"+"01"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("4")){
                        String frame="C"+"02"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("5")){
                        String frame="C"+"03"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("6")){
                        String frame="C"+"04"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("7")){
                        String frame="C"+"05"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("8")){
                        String frame="C"+"06"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("9")){
                        String frame="C"+"07"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("10")){
                        String frame="C"+"08"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("11")){
                        String frame="C"+"09"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("12")){
                        String frame="C"+"10"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("13")){
                        String frame="C"+"11"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("14")){
                        String frame="C"+"12"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }else if(laserarr.get(position).equals("15")){
                        String frame="C"+"13"+"$"+freq+"%"+colorarr.get(position).toString()+";";
                        bt.send(frame);
                    }
                }
            }
        });
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parentView,View v, int position, long id) {
                // A long press while playing or paused cancels the task and timer, but unlike the
                // stop paths it sets checkpause to 1 and keeps storeoldposition, so Play resumes
                // that row.
                if ((checkplaybtn == 1|checkpause == 1)) {
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if(connectstat==1) {
                        String frame="C"+"15"+"$"+"0"+"%"+"#000000"+";";
                        bt.send(frame);
                    }
                    checkpause = 1;checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                String getid= elementlist.get(position).get("element_id").toString();
                String name=getname(getid);
                String[] valarray=checkdes(getid);
                // A missing or empty description gives a toast instead of the popup.
                if (valarray[0]!=null) {
                    if (!valarray[0].isEmpty())
                    {
                        // name comes from column 2, description from column 3 and remark from
                        // column 4 of the element row.
                        initiatePopupWindow(name,valarray[0],valarray[1]);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so the short-click listener does not
                // also send a frame.
                return true;
            }
        });

        // Forces the visible rows to be redrawn with the newly set adapter data.
        list_viewcate.invalidateViews();
    }
    /**
     * Shows a focusable popup 50 pixels smaller than the screen on each axis. The remark falls
     * back to "-" when it is null or empty, and any exception while building it is printed and
     * swallowed.
     */
    private void initiatePopupWindow( String name,String description,String remark) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
            // The third argument makes the popup focusable, so it takes input until the close
            // button dismisses it through cancel_button_click_listener.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            // Displaying the popup at the specified location, + offsets.
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView text = (TextView) layout.findViewById(R.id.txtView);
            text.setText(name);
            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(description);
            TextView rem = (TextView) layout.findViewById(R.id.rem);
            if (remark!=null) {
                if (!remark.isEmpty())
                {
                    rem.setText(remark);
                } else {
                    rem.setText("-");
                }
            }else{
                rem.setText("-");
            }
            // Getting a reference to Close button
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            // Set on click listener for close button
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns a two-slot array: slot 0 is column 3 and slot 1 is column 4 of the last library row
     * matching the id. Both slots stay null when nothing matches.
     */
    private String[] checkdes(String id) {
        String[] valarray=new String[2];
        String des=null;String rem=null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try
        {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst())
            {
                do
                {
                    des=cursor_library.getString(3);
                    rem=cursor_library.getString(4);
                }
                while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        valarray[0]=des;
        valarray[1]=rem;
        return valarray;
    }
    /**
     * Returns column 2 of the last library row matching the id, or null when there is none. The
     * row views show that value as the element name.
     */
    private String getname(String id) {
        String name=null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try
        {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst())
            {
                do
                {
                    name=cursor_library.getString(2);
                }
                while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }
    /**
     * Reads from the element library rather than def_program, so the frame's middle value depends
     * on the element and not on the program row.
     */
    private String getcolor(String id) {
        String color=null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try
        {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst())
            {
                do
                {
                    // Column 8 becomes the value between "$" and "%" in the device frame. With no
                    // matching row, color stays null.
                    color=cursor_library.getString(8);
                }
                while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        return color;
    }
    /**
     * Fills laserarr from column 4 and colorarr from column 5 of the current program's rows. It
     * clears both lists itself, so repeated calls do not accumulate.
     */
    private void getlaser(){
        laserarr.clear();
        colorarr.clear();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try
        {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+savelist_id+"'", null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst())
            {
                do
                {
                    laserarr.add(defplaylist_cursor.getString(4));
                    colorarr.add(defplaylist_cursor.getString(5));
                }
                while (defplaylist_cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
    }
    // find session Info
    private void datapulling() {
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try
        {
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='"+session_id+"'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst())
            {
                do
                {
                    profiles = session_cursor.getString(11);
                }
                while (session_cursor.moveToNext());
            }
        } catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            session_cursor.close();
            session_db.close();
        }
    }
    /**
     * Opens a text dialog prefilled with the current program name. Save passes whatever was typed,
     * including an empty string, to savetopreset, and Cancel only closes the dialog.
     */
    private void editn(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));
        final EditText input = new EditText(this);
        input.setText(basicname);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                savetopreset(value);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editnamewindow=builder.create();
        editnamewindow.show();
    }
    /**
     * Writes a session_list header of type 6 with the session id, name, date and program
     * description. It then adds one session_element row per list row, in list order, under the new
     * header's id.
     */
    private void savetopreset(String value) {
        Calendar c = Calendar.getInstance();
        // The pattern gives day-month-year with hours and minutes, formatted in the default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type",6);
        values.put("session_id",session_id);
        values.put("totalscan",1);
        values.put("savelist_name",value);
        values.put("date",formattedDate);
        values.put("description",basicdes);
        session_db.insert("session_list", null, values);
        int lastID=0;
        try
        {
            // The new header's id is taken as column 0 of the last row this unordered query
            // returns, and it stays 0 if the query yields nothing.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst())
            {
                do
                {
                    lastID = session_cursor.getInt(0);
                }
                while (session_cursor.moveToNext());
            }
        } catch (SQLiteException se){
        }
        finally {
            session_cursor.close();
        }
        for (int i = 0; i < elementlist.size(); i++) {
            ContentValues values1 = new ContentValues();
            values1.put("savelist_id",lastID);
            values1.put("list_id",0);
            // Each copied row keeps its element id and duration strings. location records the list
            // position, and list_id, time and group_id are fixed values.
            values1.put("element_id",elementlist.get(i).get("element_id").toString());
            values1.put("time",0);
            values1.put("min",elementlist.get(i).get("element_min").toString());
            values1.put("sec",elementlist.get(i).get("element_sec").toString());
            // The laser code is stored in the column named color and the colour string in the
            // column named video.
            values1.put("color",laserarr.get(i).toString());
            values1.put("video",colorarr.get(i).toString());
            values1.put("location",i);
            values1.put("group_id",13);
            session_db.insert("session_element", null, values1);
        }
        session_db.close();
        Toast.makeText(getApplicationContext(),value+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }
    /**
     * Closes the description popup; pwindo is the popup most recently opened by
     * initiatePopupWindow.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    //back
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While connected, back opens the keep or discard dialog and consumes the key. Otherwise
        // playback is cancelled and finish runs before the event also reaches super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat==1) {
                alert.show();
                return true;
            }else{
                if ((checkplaybtn == 1|checkpause == 1)){
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                getback=1;
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Leaving by any route that did not set getback, such as another app coming to the front,
     * cancels the task and timer and finishes the activity, so playback does not continue in the
     * background.
     */
    protected void onPause() {
        super.onPause();
        if (getback == 0) {
            if ((checkplaybtn == 1|checkpause == 1)){
                if(countcheck!=0){
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }
            finish();
        }
    }
    /**
     * Stops the BluetoothSPP service and drops the link. It relies on bt having been created in
     * onCreate's connection branch.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }
    public void onDestroy() {
        super.onDestroy();
        // The "No device" check matches the branch in onCreate where bt was never created, so
        // clearblu is skipped in exactly that case.
        if (!mwand.equals("No device")) {
            clearblu();
        }
    }
}
