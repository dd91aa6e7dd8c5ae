/*
 * Plays one saved list of light-panel elements over a Bluetooth serial link, one element at a
 * time, holding each for its own minutes and seconds. onCreate reads the language, session and
 * device settings and loads this session's lists into a spinner. It then loads the chosen list's
 * rows through listadapter and connects to the saved device unless none is set or lpanelac is
 * zero. The play button starts a chain of playing tasks that click each row in turn, and the row
 * click listener sends that row's frame through sendfreq while connectstat is 1. The buttons, the
 * long-press mode editor, the task chain and the exit paths share the flags checkplaybtn,
 * checkpause, storeoldposition, countcheck, repeat and brust. Each stop path cancels the countdown
 * and the running task before it touches the panel.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Plays a custom light panel list: the elements rows of one lpanel savelist, written by
 * LPanelCusCreatePreset. Each row is sent as LPanelCustomManual sends a typed frequency, the mode
 * letter ("B" full, "E" LED panel, "L" laser panel) then the frequency and a comma; "B0," stops.
 */
public class PlaymodeLpanelCus extends Activity {

    /**
     * The rows view; listadapter looks it up again and gives it a fresh adapter and listeners on
     * every call.
     */
    private  ListView list_viewcate = null;
    private SimpleAdapter categorieslist;
    private ImageButton imgButton3, imgButton4;
    private TextView numcountdown;
    /**
     * Backing data for the row adapter, one map per row with the keys element, element_min,
     * element_sec and element_name. Its index matches laserarr and the parallel arrays, so a
     * position from a click can be used in all of them.
     */
    private ArrayList<HashMap<String,String>> elementlist = new ArrayList<HashMap<String,String>>();
    /**
     * A new map is created for each row, so every entry of elementlist is a separate map rather
     * than one map added many times.
     */
    private HashMap<String,String> elementmap =new HashMap<String,String>();
    /**
     * Exists only when a device is configured and lpanelac is non-zero. clearblu and the discard
     * path call it without a null check, so they are reached only in that case.
     */
    private BluetoothSPP bt;
    /**
     * connectstat is set to 1 only in onDeviceConnected, and nothing in this class sets it back.
     * Every guarded bt.send depends on it, because bt is never created when lpanel is "No device".
     */
    private int connectstat = 0,lang,savelist_id;
    /**
     * Parallel arrays, one entry per elements row in the order the query returns them: the row id
     * (used to write a changed mode back), name, frequency, mode ("1", "2" or "3"), minutes and
     * seconds.
     */
    private String[] elementsrow,elementsname,elements,elementsmin,elementsec;
    /**
     * Collectors filled row by row from the query in listadapter, copied into the parallel arrays,
     * then emptied.
     */
    private ArrayList<String> elementarrayrow = new ArrayList<String>();
    private ArrayList<String> elementarrayna = new ArrayList<String>();
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * Mode code per row ("1", "2" or "3"). Unlike the other columns it stays a list, because
     * chooselaser replaces entries in place and recolor writes them back. listadapter clears it
     * before refilling it.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * alert is the keep-or-discard choice offered on exit while connected; alertreset confirms a
     * reset to the start of the list.
     */
    private AlertDialog alert,alertreset;
    /**
     * Loading popup, shown while connecting and during the timed steps of the exit paths; it
     * cannot be cancelled by touch or back.
     */
    private Dialog dialog;
    /**
     * Holds the most recently started playing task. Each task in the chain replaces it, so a
     * cancel from a button reaches the task that is actually running.
     */
    private AsyncTask presetprocess;
    private TextView text4;
    private String lpanel;
    /**
     * checkplaybtn is 1 while playing and checkpause 1 while paused; both 0 means stopped.
     * countcheck is 1 only while a countdown runs, so Count.cancel is called only on a live timer.
     * getback 1 marks a chosen exit so onPause does not finish again. storeoldposition is the
     * index of the element being played.
     */
    private int storeoldposition = 0,checkplaybtn = 0,checkpause = 0,repeat = 0,brust = 0,getback = 0,countcheck= 0,lpanelac;
    private CheckBox repearcheak,brustcheck;
    private ProgressBar running;
    private EditText brusttim,intervaltim;
    private CountDownTimer Count;
    private CharSequence[] optnon;
    /**
     * File path of the session's profile image, from column 11 of session_info; stays null when no
     * row is found.
     */
    private String profiles;
    /**
     * Each helper is used with a database opened and closed inside one method, so no connection
     * stays open between calls.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private int session_id;
    private SQLiteDatabase soundplay_db;
    private DbHelperSoundplay soundplay_helper;
    private Cursor soundplay_cursor;
    private SQLiteDatabase lpanel_db;
    private DbHelperLPanel lpanel_helper;
    private Cursor lpanel_cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // permitAll lets the main thread do disk work without StrictMode complaints, which matters
        // here because every database read in this class runs on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The keyboard stays hidden until a text box is touched, and the screen is kept on so a
        // long list is not interrupted by the display sleeping.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // lang chooses the locale below; lpanel is the saved device identifier later passed to
        // autoConnect, defaulting to "No device".
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sharedPreferences.getInt("language", 0);
        lpanel = sharedPreferences.getString("lpanel", "No device");

        Configuration config = new Configuration();
        // Codes 0 to 6 map to one locale each; any other value leaves the new Configuration's
        // locale as it was created.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            config.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }

        // The locale is applied before setContentView and before the mode labels are read, so the
        // layout and every string lookup use the chosen language.
        getResources().updateConfiguration(config,null);

        // The mode choices in the order of the stored codes (index + 1), as LPanelCusCreatePreset
        // offers them.
        optnon = new CharSequence[]{getResources().getString(R.string.fullfunction),
                getResources().getString(R.string.ledpanel),
                getResources().getString(R.string.laserpanel)};

        SharedPreferences sha_session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // session_id defaults to 0 and must be read before datapulling, whose query filters on it.
        session_id = sha_session.getInt("session_id", 0);
        datapulling();

        SharedPreferences sha = getApplicationContext().getSharedPreferences("serialnum", 0);
        lpanelac = sha.getInt("lpanelac", 0);
        // A zero lpanelac overrides any saved device, so the Bluetooth setup below is skipped.
        if(lpanelac == 0){lpanel = "No device";}
        setContentView(R.layout.activity_playmode);

        ImageView profileimg = (ImageView)findViewById(R.id.profileshow);
        // The image is decoded and shown only when the session row gave a non-empty path.
        if(profiles != null) {
            if(!profiles.isEmpty()) {
                Bitmap bitmapsb = BitmapFactory.decodeFile(profiles);
                profileimg.setImageBitmap(bitmapsb);
            }
        }

        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        ImageView img = (ImageView)findViewById(R.id.logoscan);
        img.setImageResource(R.drawable.icoledpanel);

        TextView heading = (TextView)findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.lightpanel));

        // The popup is built once here and reused by the connect step and both exit paths.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Intent intentoadapter = getIntent();
        // savelist_id defaults to 0 and has to be set before the first listadapter call, which
        // queries the elements of that list.
        savelist_id = intentoadapter.getIntExtra("savelist_id", 0);

        repearcheak = (CheckBox)findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox)findViewById(R.id.brust);
        brusttim= (EditText)findViewById(R.id.brusttim);
        intervaltim= (EditText)findViewById(R.id.inteval);

        TextView t = (TextView)findViewById(R.id.totalscan);
        t.setVisibility(View.GONE);

        TextView d = (TextView)findViewById(R.id.date);
        d.setVisibility(View.GONE);

        imgButton3 = (ImageButton)findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton)findViewById(R.id.imageButton4);

        text4= (TextView)findViewById(R.id.text4);

        // Time set, auto-play and send belong to the session player; none applies to a custom list.
        LinearLayout option5 = (LinearLayout) findViewById(R.id.option5);
        option5.setVisibility(View.GONE);
        LinearLayout option6 = (LinearLayout) findViewById(R.id.option6);
        option6.setVisibility(View.GONE);
        LinearLayout option7 = (LinearLayout) findViewById(R.id.option7);
        option7.setVisibility(View.GONE);

        numcountdown= (TextView)findViewById(R.id.numcountdown);

        // The first load uses the list id from the intent; the spinner listener below reloads
        // whenever a list is selected.
        listadapter();

        final Spinner spinnercategories = (Spinner)findViewById(R.id.listselector);
        final ArrayList<String> myListop = new ArrayList<String>();
        ArrayList<String> myList = new ArrayList<String>();

        // A fresh helper and writable database are opened here and closed in finally, the same
        // pattern every database method in this class follows.
        lpanel_helper = new DbHelperLPanel(PlaymodeLpanelCus.this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        try {
            // The same lists LPanelCusPreset shows: this session's savelist rows. Column 0 is the
            // list id and column 3 the list name.
            lpanel_cursor = lpanel_db.rawQuery("SELECT * FROM savelist where session_id=?", new String[]{String.valueOf(session_id)});
            lpanel_cursor.moveToFirst();

            if (lpanel_cursor != null && lpanel_cursor.moveToFirst()) {
                do {
                    String id = lpanel_cursor.getString(0);
                    String list_name = lpanel_cursor.getString(3);

                    myListop.add(id);
                    myList.add(list_name);

                } while (lpanel_cursor.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        }finally {
            lpanel_cursor.close();
            lpanel_db.close();
        }

        // The anonymous adapter only forwards to ArrayAdapter, so the spinner draws plain text
        // items from myList.
        ArrayAdapter<String> categoriesDataAdapter = new ArrayAdapter<String>(PlaymodeLpanelCus.this ,android.R.layout.simple_spinner_item,myList){

            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);

            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);

            }
        };
        categoriesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnercategories.setAdapter(categoriesDataAdapter);
        // myListop holds the list ids and runs in parallel with the names in myList. The intent's
        // savelist_id is looked up there to preselect the matching name.
        spinnercategories.setSelection(myListop.indexOf(String.valueOf(savelist_id)));
        spinnercategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the list while playing or paused stops playback and resets the position
                // to 0, because the old index has no meaning in the new element list.
                if(checkplaybtn == 1 || checkpause == 1){
                    storeoldposition = 0;
                    if(countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1){
                        bt.send("B0,");
                    }
                    checkpause = 0;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }

                // Ids are kept as strings in myListop, so the id is parsed back to an int before
                // listadapter rebuilds the rows for the chosen list.
                savelist_id = Integer.parseInt(myListop.get(i));
                listadapter();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The popup stays up until the connection listener reports success or failure; with no
        // device it is dismissed at once.
        dialog.show();
        if(lpanel.equals("No device")){
            dialog.dismiss();
            Toast.makeText(this.getApplicationContext(),this.getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();
        }else {
            // The service is set up and started before autoConnect, and the listener registered
            // next is the only place connectstat becomes 1.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(lpanel);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // From here on frames are sent and leaving the screen offers the
                    // keep-or-discard choice.
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceDisconnected() {


                }

                // After a failure the service is stopped and connectstat stays 0, so every guarded
                // send is skipped and exits finish directly.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();

                }
            });
        }

        // Repeat and burst are exclusive: checking one unchecks the other box and clears its flag.
        // setChecked does not fire the other box's click listener, so the flags are set here
        // directly.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();

                if(checked){
                    repeat = 1;
                    brustcheck.setChecked(false);
                    brust = 0;

                }else{

                    repeat = 0;

                }
            }
        });
        brustcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();

                if(checked){
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat = 0;

                }else{

                    brust = 0;

                }
            }
        });

        // Built once and shown only while connected, from the first image button or the back key.
        final AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setTitle(getResources().getString(R.string.app_name));
        alertdialog.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        alertdialog.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            // Keep: stops playback and disconnects without sending the stop frame, so the panel
            // keeps its last output. getback is set before finish so onPause does not run its own
            // teardown.
            public void onClick(DialogInterface dialogInterface, int which) {
                if(checkplaybtn == 1 || checkpause == 1){
                    if(countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                clearblu();
                dialog.show();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        getback = 1;
                        finish();

                    }
                },2000);
                dialogInterface.dismiss();
            }
        });
        // Discard cancels playback, then after 500 ms sends the stop frame, after another 1000 ms
        // disconnects, and 500 ms later finishes. The total wait is 2 s, as on the keep path, and
        // the stop frame goes out before the link is closed.
        alertdialog.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if(checkplaybtn == 1 || checkpause == 1){
                    if(countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                dialog.show();

                final Handler handlerclose = new Handler();
                handlerclose.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bt.send("B0,");
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearblu();
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        getback = 1;
                                        finish();

                                    }
                                },500);
                            }
                        },1000);
                    }
                },500);
            }
        });
        alert = alertdialog.create();

        // Acts like the back key: while connected it asks keep or discard, otherwise it cancels
        // any playback and finishes without sending anything.
        ImageButton imageButto1 = (ImageButton) findViewById(R.id.imageButton1);
        imageButto1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (connectstat == 1) {
                    alert.show();
                } else {
                    // Only a playing or paused state has a task to cancel; when stopped,
                    // presetprocess may never have been assigned.
                    if (checkplaybtn == 1 || checkpause == 1) {
                        if (countcheck != 0) {
                            countcheck = 0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }

                    getback = 1;
                    finish();

                }
            }
        });

        // One button toggles between play and pause, chosen by checkplaybtn.
        imgButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play starts from storeoldposition, so after a pause it resumes at the paused
                // element. The countdown covers only the remaining elements. A list saved with no
                // rows has nothing to play.
                if(checkplaybtn == 0){
                    if(elements.length == 0){
                        return;
                    }
                    // The countdown is started before the flags change, and it sums from
                    // storeoldposition, so a resumed play counts only the elements still to come.
                    counting();

                    checkplaybtn = 1;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    // A new task is needed for every start because an AsyncTask can execute only
                    // once.
                    presetprocess = new playing().execute();
                    running.setVisibility(View.VISIBLE);

                }else{
                    // The timer is cancelled only if countcheck shows it is still running, then
                    // the task is cancelled, which interrupts its sleep.
                    if(countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1){
                        bt.send("B0,");
                    }
                    // Pause differs from stop only in keeping storeoldposition and setting
                    // checkpause. The panel still gets the stop frame.
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
            }
        });

        // Reset stops playback and returns to the first element, unlike pause, which keeps the
        // position.
        final AlertDialog.Builder alertdialogreset = new AlertDialog.Builder(this);
        alertdialogreset.setTitle(getResources().getString(R.string.app_name));
        alertdialogreset.setMessage(getResources().getString(R.string.confirmtoresetsession));
        alertdialogreset.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The position is cleared first so the next play starts at element 0 and its
                // countdown covers the whole list.
                storeoldposition = 0;
                if(countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);

                if(connectstat == 1){
                    bt.send("B0,");
                }
                checkpause = 0;
                checkplaybtn = 0;
                numcountdown.setText("");
                running.setVisibility(View.GONE);

            }
        });
        alertdialogreset.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertreset = alertdialogreset.create();

        // Reset is offered only while playing or paused; when stopped the position is already 0
        // and a tap does nothing.
        imgButton3.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(checkplaybtn == 1 || checkpause == 1){
                    alertreset.show();
                }
            }
        });
    }
    /**
     * Starts the on-screen countdown for the rest of the list, from storeoldposition to the end.
     * Example: rows of 1:30 and 0:45 from position 0 give 135 s, a 135000 ms timer ticking each
     * second. Seconds are not zero-padded, so 65 s shows "1 : 5". Every minute and second entry
     * must parse as an integer.
     */
    private  void counting(){
        // Total seconds of the remaining elements; an empty list or a position at the end gives 0.
        int countsec = 0;

        for(int i = storeoldposition; i < elementsec.length;i++){

            countsec = countsec + Integer.parseInt(elementsmin[i]) * 60 + Integer.parseInt(elementsec[i]);
        }
        countcheck = 1;
        // Timer length in milliseconds with a tick every second; each pass of repeat or burst
        // creates a new timer through this method.
        Count = new CountDownTimer(countsec*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left are split into minutes and seconds, for example 135000 ms
                // gives 2 : 15.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain)+String.valueOf(minutes)+ " : "+String.valueOf(seconds));
            }
            @Override
            public void onFinish() {
                numcountdown.setText("");
                // Clearing countcheck when the timer ends means later stops do not call cancel on
                // a finished timer.
                countcheck = 0;
            }
        }.start();
    }

    /**
     * Plays the bundled end-of-list sound once, only when the stored sound setting is non-zero.
     */
    private void noticsound(){
        int soundstat = getsoundstate();
        if(soundstat != 0) {
            // The resource URI is built from the package name and the raw resource id, which is
            // what RingtoneManager needs to load a bundled sound.
            Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
    }

    /**
     * Reads the sound setting from column 1 of the loop rows whose trackid is like 1; when several
     * rows match, the last one read wins.
     */
    private int getsoundstate(){
        soundplay_helper = new DbHelperSoundplay(PlaymodeLpanelCus.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        String stat = null;
        try {
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
            soundplay_cursor.moveToFirst();

            if (soundplay_cursor != null && soundplay_cursor.moveToFirst()) {
                do {
                    stat = soundplay_cursor.getString(1);
                } while (soundplay_cursor.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            soundplay_cursor.close();
            soundplay_db.close();
        }
        // At least one row must match and its column 1 must be an integer string, since
        // Integer.parseInt throws NumberFormatException on null or non-numeric text.
        return Integer.parseInt(stat);
    }
    /**
     * Reloads the rows of the list in savelist_id: it queries elements, fills the parallel arrays
     * and laserarr, builds elementlist, and installs a new adapter with click and long-press
     * listeners.
     */
    private void listadapter(){
        // Both lists are appended to below, so they are emptied first; otherwise a reload would
        // show the previous list's rows too.
        elementlist.clear();
        laserarr.clear();

        lpanel_helper = new DbHelperLPanel(PlaymodeLpanelCus.this);
        lpanel_db = lpanel_helper.getWritableDatabase();

        try {

            // One query fills every parallel list, so index i is the same row in all of them.
            // elements has no id column of its own; rowid tells rows with equal values apart.
            lpanel_cursor = lpanel_db.rawQuery("SELECT rowid, ele_name, ele_freq, laser, min, sec FROM elements where list_id=?", new String[]{String.valueOf(savelist_id)});
            lpanel_cursor.moveToFirst();

            if (lpanel_cursor != null && lpanel_cursor.moveToFirst()) {
                do {

                    elementarrayrow.add(lpanel_cursor.getString(0));
                    elementarrayna.add(lpanel_cursor.getString(1));
                    elementarray.add(lpanel_cursor.getString(2));
                    laserarr.add(lpanel_cursor.getString(3));
                    elementarraymin.add(lpanel_cursor.getString(4));
                    elementarraysec.add(lpanel_cursor.getString(5));

                } while (lpanel_cursor.moveToNext());

            }
        }catch (SQLiteException e){

            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        }finally {
            lpanel_cursor.close();
            lpanel_db.close();
        }

        // The arrays are replaced wholesale, so every index from 0 to length minus 1 refers to the
        // same row in all five arrays and in laserarr.
        elementsrow = elementarrayrow.toArray(new String[elementarrayrow.size()]);
        elementsname = elementarrayna.toArray(new String[elementarrayna.size()]);
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementsmin = elementarraymin.toArray(new String[elementarraymin.size()]);
        elementsec = elementarraysec.toArray(new String[elementarraysec.size()]);
        // The temporary lists are cleared after copying. This keeps the next listadapter call from
        // appending to the previous list's rows.
        elementarrayrow.clear();
        elementarrayna.clear();
        elementarray.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        // One map per element in query order, which keeps elementlist aligned with laserarr.
        for(int ea = 0; ea < elements.length;ea++) {

            elementmap =new HashMap<String,String>();
            elementmap.put("element", elements[ea]);
            elementmap.put("element_min", elementsmin[ea]);
            elementmap.put("element_sec", elementsec[ea]);
            elementmap.put("element_name", elementsname[ea]);
            elementlist.add(elementmap);
        }

        // The overridden getView fills every view itself, reading elementlist and laserarr by
        // position.
        list_viewcate = (ListView)findViewById(R.id.listview);
        categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                new String[] {"element","element_sec"}, new int[] {R.id.list,R.id.num}){

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                // A recycled row view is reused when the list passes one in; otherwise the row
                // layout is inflated.
                if(view == null){
                    LayoutInflater inf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inf.inflate(R.layout.row_listincludenumber, null);
                }

                String elementnamestring = elementlist.get(position).get("element_name");
                String freq=elementlist.get(position).get("element");

                // Labels as LPanelCusCreatePreset shows them, and the colours PlaymodeLpanel draws
                // the three modes in: any code other than "1" or "2" is the laser panel.
                String laser;
                String strColor;
                if(laserarr.get(position).equals("1")){
                    laser="FULL";
                    strColor="#ff0000";
                }else if(laserarr.get(position).equals("2")){
                    laser="LED";
                    strColor="#ffa800";
                }else{
                    laser="LASER";
                    strColor="#fff000";
                }

                // A row whose name was never typed is stored as "null" and shows its frequency
                // alone.
                TextView fiedtxt = (TextView)view.findViewById(R.id.list);
                if(elementnamestring == null || elementnamestring.equals("null")){
                    fiedtxt.setText(freq+" Hz "+"("+laser+")");
                }else{
                    fiedtxt.setText(elementnamestring+", "+freq+" Hz "+"("+laser+")");
                }

                TextView numberview=(TextView)view.findViewById(R.id.num);
                // Minutes and seconds are shown as stored, without padding, for example "1 : 5".
                numberview.setText(elementlist.get(position).get("element_min")+" : "+elementlist.get(position).get("element_sec"));

                fiedtxt.setTextColor(Color.parseColor(strColor));
                numberview.setTextColor(Color.parseColor(strColor));

                return view;
            }
        };
        list_viewcate.setAdapter(categorieslist);
        // A tap sends that row's frame at once. The playing task goes through this same listener
        // through performItemClick, so manual and automatic sends build frames the same way.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendfreq(position);
            }
        });

        // A long press opens the mode choice for that row and consumes the event.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,final int position, long id) {

                // A long-press pauses playback (checkpause 1, position kept) before the mode
                // choice opens. Edits therefore do not race with the running chain, and play
                // resumes at the same element.
                if(checkplaybtn == 1 || checkpause == 1){
                    if(countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1){
                        bt.send("B0,");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                // The mode choice opens whether or not playback was running; a stopped list stays
                // stopped.
                chooselaser(position);
                return true;
            }
        });
        // Forces existing rows to redraw with the rebuilt laserarr.
        list_viewcate.invalidateViews();

    }

    /**
     * Sends one row as LPanelCustomManual sends a typed frequency: the mode letter, the frequency
     * as stored, then a comma. For example mode "2" and "440" send "E440,". A frequency above
     * 18000 is replaced by "B5000,", as there.
     */
    private void sendfreq(int position){
        // The frequency comes from elementlist and the mode from laserarr at the same position,
        // and nothing is sent while connectstat is 0.
        String freq = elementlist.get(position).get("element").toString();
        if(connectstat == 1)
        {
            // Text that does not parse leaves value at 0, so only the mode letter decides the
            // frame.
            float value = 0;
            try {
                value = Float.parseFloat(freq);
            } catch (NumberFormatException e) {
            }
            // The limit is checked before the mode, so "20000" in LED mode sends "B5000," rather
            // than "E20000,".
            if(value > 18000){
                bt.send("B5000,");
            }else if(laserarr.get(position).equals("1")){
                bt.send("B"+freq+",");
            }else if(laserarr.get(position).equals("2")){
                bt.send("E"+freq+",");
            }else{
                bt.send("L"+freq+",");
            }
        }
    }
    /**
     * Shows the three mode labels in optnon order; choosing one updates the row in memory, in the
     * database and on the panel.
     */
    private void chooselaser(final int positionclick){

        AlertDialog.Builder optlaser = new AlertDialog.Builder(this);
        optlaser.setTitle(getResources().getString(R.string.lightselection));
        optlaser.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // which is 0, 1 or 2 and becomes the stored code "1", "2" or "3"; for example
                // choosing the laser panel stores "3".
                laserarr.set(positionclick,String.valueOf(which+1));
                list_viewcate.invalidateViews();
                // The in-memory list is updated first so the redraw and the send below use the new
                // value.
                recolor(positionclick);
                sendfreq(positionclick);
            }
        });
        optlaser.show();
    }
    /**
     * Writes the changed mode of one row back to the elements table, matched by its rowid.
     */
    private void recolor(int positionclick){
        // Only the laser column is written; the row is matched by the rowid kept in elementsrow
        // for the same position.
        lpanel_helper = new DbHelperLPanel(PlaymodeLpanelCus.this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        ContentValues recordtemp = new ContentValues();
        recordtemp.put("laser",laserarr.get(positionclick));
        lpanel_db.update("elements", recordtemp, "rowid = ?", new String[]{elementsrow[positionclick]});
        lpanel_db.close();
    }
    /**
     * Loads the profile image path of the current session into profiles; if the query fails,
     * profiles stays null and no image is shown.
     */
    private void datapulling() {

        session_helper = new DbHelperSession(PlaymodeLpanelCus.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id=?", new String[]{String.valueOf(session_id)});
            session_cursor.moveToFirst();

            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    // Column 11 of session_info holds the image path; if several rows match, the
                    // last one read is kept.
                    profiles = session_cursor.getString(11);

                } while (session_cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
    }
    /**
     * While connected, back opens the keep-or-discard choice and returns true, so the activity
     * stays until a choice is made. Otherwise playback is cancelled and the activity finishes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (connectstat == 1) {
                alert.show();
                return true;
            } else {
                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }

                getback = 1;
                finish();

            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Stops the serial service and drops the connection; bt must exist, which is only when a
     * device was configured.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }
    /**
     * Runs after every exit path. The guard matches the condition under which bt was created,
     * because lpanel was forced to "No device" before the Bluetooth setup whenever lpanelac is 0.
     */
    public void onDestroy() {
        super.onDestroy();
        if(!lpanel.equals("No device")){
            clearblu();
        }
    }
    /**
     * getback 0 means the screen is being left other than through the back key or the first
     * button, for example when another app comes to the front. Playback is cancelled and the
     * activity finishes; the link is closed in onDestroy.
     */
    protected void onPause(){
        super.onPause();
        if(getback == 0){
            if(checkplaybtn == 1 || checkpause == 1){
                if(countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }
            finish();
        }
    }
    /**
     * Plays the current list as a chain of tasks, one per element. onPreExecute clicks the row at
     * storeoldposition, which sends that element's frame. doInBackground sleeps for the element's
     * minutes and seconds. onPostExecute either starts the next task or handles the end of the
     * list. Pausing cancels the running task and keeps storeoldposition, so play resumes at the
     * same element. Stop and reset set it back to 0.
     */
    private class playing extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute()
        {
            // Taking focus from touch lets setSelection highlight the row even in touch mode, so
            // the element being played stays marked and scrolled into view.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            // The row view is built fresh through the adapter only so it can be passed to
            // performItemClick. The click runs the item click listener, which sends this element's
            // frame when connected.
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);

            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(String... params) {

            try {
                // The wait runs off the UI thread; for 1 min 30 s it sleeps 90000 ms. cancel(true)
                // interrupts it, and a cancelled task gets onCancelled instead of onPostExecute,
                // which is what ends the chain on pause or stop.
                Thread.sleep((Integer.valueOf(elementsmin[storeoldposition])*60+Integer.valueOf(elementsec[storeoldposition]))*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void result) {

            // With three rows the positions run 0, 1, 2; after position 2 finishes, 2 is not below
            // 2, so the end-of-list handling runs.
            if(storeoldposition < elements.length - 1){
                storeoldposition = storeoldposition + 1;

                presetprocess = new playing().execute();
            }else {
                // The end sound plays after every full pass, including each pass of repeat and
                // burst.
                noticsound();
                if (repeat == 1) {
                    {
                        int intervaltime = 0;
                        // An empty interval box means 0, so the next pass is posted with no delay
                        // and no stop frame; a non-empty box must hold an integer.
                        if(intervaltim.getText().toString().trim().length() != 0){
                            intervaltime = Integer.parseInt(intervaltim.getText().toString());
                            if(intervaltime != 0) {
                                // The stop frame is sent only when there is a real gap, so the
                                // panel is dark during the interval.
                                if(connectstat == 1) {
                                    bt.send("B0,");
                                }
                            }
                        }

                        // The next pass is posted after the interval, so the UI thread is not
                        // held; stopping or pausing cancels this task and skips it.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!playing.this.isCancelled()) {
                                    storeoldposition = 0;
                                    counting();
                                    presetprocess = new playing().execute();
                                }
                            }
                        }, intervaltime * 1000);
                    }
                } else if (brust == 1) {
                    // The burst box holds the number of passes still to play, counting the one
                    // just finished. Empty, 0 or 1 ends here.
                    int brusttime = 0;
                    if(brusttim.getText().toString().trim().length() != 0){
                        brusttime = Integer.parseInt(brusttim.getText().toString());
                    }
                    // Example: a box of 3 plays again and shows 2, plays again and shows 1, then
                    // stops, for three passes in all.
                    if (brusttime > 1) {
                        {
                            int intervaltime = 0;
                            if(intervaltim.getText().toString().trim().length() != 0){
                                intervaltime = Integer.parseInt(intervaltim.getText().toString());
                                if(intervaltime != 0) {
                                    if(connectstat == 1) {
                                        bt.send("B0,");
                                    }
                                }
                            }
                            // The decreased count is held in a final local so the posted runnable
                            // can write it back into the box before the next pass.
                            final int remaining = brusttime - 1;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!playing.this.isCancelled()) {
                                        storeoldposition = 0;
                                        brusttim.setText(String.valueOf(remaining));
                                        counting();
                                        presetprocess = new playing().execute();
                                    }
                                }
                            }, intervaltime * 1000);
                        }
                    } else {
                        // End of the burst: the panel gets the stop frame and the state goes back
                        // to stopped at position 0. The burst box is unchecked, so the next play
                        // is a single pass unless a mode is chosen again.
                        if (connectstat == 1) {
                            bt.send("B0,");
                        }
                        storeoldposition = 0;
                        checkplaybtn = 0;
                        checkpause = 0;
                        brustcheck.setChecked(false);
                        brust = 0;
                        text4.setText(getResources().getString(R.string.play));
                        imgButton4.setImageResource(R.drawable.icoplay);
                        running.setVisibility(View.GONE);
                    }
                } else {

                    // A single pass ends with the stop frame and a full reset to the stopped state
                    // at position 0.
                    if (connectstat == 1) {
                        bt.send("B0,");
                    }
                    storeoldposition = 0;
                    checkplaybtn = 0;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    running.setVisibility(View.GONE);
                }
            }
        }

    }
}
