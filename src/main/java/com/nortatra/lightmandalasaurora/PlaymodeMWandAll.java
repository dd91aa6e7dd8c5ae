/*
 * Plays a saved session on a Bluetooth wand: it loads the elements of every savelist id passed in
 * the intent, shows them in a list, and steps through them one by one. The session database
 * supplies each element's id, minutes, seconds, laser code and colour, and the library database
 * supplies its name and the frequency used in the device command. Play starts a CountDownTimer for
 * the remaining total and a chain of playing AsyncTasks; each task clicks its row, which sends a
 * "Cnn$freq%colour;" command, sleeps for that element's time, and then starts the next task. The
 * flags checkplaybtn, checkpause, countcheck and storeoldposition are shared by the buttons,
 * dialogs, task chain and lifecycle callbacks. Each exit path cancels the running timer and task
 * and then returns to MWandPreset.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlaymodeMWandAll extends Activity {

    /**
     * Session database handles reused by dataloaded, listadapter and getlaser. Each of those
     * methods creates a new helper and closes its cursor and database in finally, so the fields do
     * not hold an open connection between calls.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;

    /**
     * Used by getsoundstate, which opens and closes the database on each call.
     */
    private DbHelperSoundplay soundplay_helper;
    private SQLiteDatabase soundplay_db;
    private Cursor soundplay_cursor;

    /**
     * alert is the keep or discard dialog shown on exit while connected, alertreset asks before
     * stopping playback, and dialog is the non-cancelable loading popup shown while connecting and
     * during the delayed exits.
     */
    private AlertDialog alert;
    private AlertDialog alertreset;
    private Dialog dialog;

    /**
     * menuitems is the long-click menu, where index 0, 1 and 2 pick description, light selection
     * and light alchemy. optnon holds the fifteen light labels, and its position plus one is the
     * laser code. libopt and coloropt are the names rebuilt by liblistopt and elementlistopt.
     */
    private CharSequence[] menuitems,coloropt,optnon, libopt;

    /**
     * connectstat becomes 1 only in onDeviceConnected and gates the direct bt.send calls. When
     * mwandac is 0 it forces mwand to "No device". At most one of repeat and brust is 1 at a time,
     * because each checkbox clears the other. countcheck is 1 while Count is running.
     */
    private int lang, connectstat = 0,sheight,swidth,session_id,mwandac,repeat=0,brust=0,countcheck=0;
    private String profiles,mwand;

    /**
     * Scratch lists of per-row minute and second strings. listadapter fills them, copies them into
     * elementmin and elementsec, and then clears them.
     */
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();


    /**
     * Colour string per row, index-aligned with elementlist and laserarr. getlaser fills it from
     * session column 10, and popupelement can replace an entry in memory.
     */
    private ArrayList<String> colorarr = new ArrayList<String>();

    /**
     * libid and libname are parallel by index with the libopt menu. colorid, colorname and
     * colorloc are parallel with the coloropt menu, so a menu position picks the matching entry in
     * each list.
     */
    private ArrayList<String> libid = new ArrayList<String>();
    private ArrayList<String> libname = new ArrayList<String>();
    private ArrayList<String> colorid = new ArrayList<String>();
    private ArrayList<String> colorname = new ArrayList<String>();
    private ArrayList<String> colorloc = new ArrayList<String>();

    /**
     * Count is assigned only in counting, so Count.cancel is called only when countcheck is
     * non-zero.
     */
    private CountDownTimer Count;
    /**
     * checkplaybtn is 1 while tasks are playing, and checkpause is 1 after a pause or a long-click
     * stop. presetprocess is assigned on the first play, before either flag can become 1, so code
     * that cancels it first checks that one of the flags is 1.
     */
    private int checkplaybtn=0;
    private int checkpause=0;

    private TextView text4;
    private TextView numcountdown;

    private ProgressBar running;
    private ImageButton imgButton3;
    private ImageButton imgButton4;

    /**
     * Always the newest playing task. Each task replaces it with its successor, and the delayed
     * repeat and burst restarts compare against it to detect that playback moved on.
     */
    private AsyncTask presetprocess;                            //for check playing function
    
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    
    private BluetoothSPP bt;
    private CheckBox repearcheak;
    private CheckBox brustcheck;
    private EditText brusttim,intervaltim;

    /**
     * The list view shows elementlist through categorieslist, with one HashMap per row holding
     * element_id, element_t, element_min and element_sec.
     */
    private ListView list_viewcate = null;
    private SimpleAdapter categorieslist;
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    
    /**
     * elements, elementst, elementmin and elementsec are parallel arrays rebuilt by listadapter,
     * and their index equals the list position. savelist_id comes from the intent and selects
     * which saved lists are loaded.
     */
    private String elements [],elementst[],elementmin[],elementsec[],savelist_id[];
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();

    /**
     * Laser code per row as a string, expected to be "1" to "15". chooselaser rewrites it, and the
     * row label and command code are derived from it.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * Index of the element being played. A pause or long-click stop keeps it, so the next play
     * resumes at that element with its full time. The reset dialog, the end of a run and a restart
     * set it back to 0.
     */
    private int storeoldposition=0;

    /**
     * Set to 1 before each deliberate finish so onPause does not stop playback and start
     * MWandPreset a second time.
     */
    private int getback=0;

    private PopupWindow pwindo;
    private Button btnClosePopup;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits all operations on the main thread, so the synchronous database queries that run
        // on UI events are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The language index selects the locale below. mwand is the device name later passed to
        // autoConnect, and "No device" means no wand is set.
        SharedPreferences pre=getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        lang = pre.getInt("language", 0);
        mwand = pre.getString("mwand","No device");

        // session_id must be read before dataloaded, which looks up the profile picture path for
        // that session.
        SharedPreferences pre_id=getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
        session_id=pre_id.getInt("session_id", 0);

        //data loading
        dataloaded();


        // The locale has to be applied before any getString call and before setContentView so both
        // resolve in the chosen language. For example, index 1 selects zh-TW. Values outside 0 to
        // 6 leave the locale unset in the new Configuration.
        Configuration config = new Configuration();
        if(lang==0) {
            config.locale = Locale.ENGLISH;
        }else if(lang==1) {
            config.locale = new Locale("zh", "TW");
        }else if(lang==2) {
            config.locale = Locale.JAPANESE;
        }else if(lang==3) {
            config.locale = new Locale("ru", "RU");
        }else if(lang==4) {
            config.locale = new Locale("hu", "HU");
        }else if(lang==5) {
            config.locale = new Locale("vi", "VN");
        }else if(lang==6) {
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);

        String wandfunc1 = getResources().getString(R.string.wandfunc1);
        String wandfunc2 = getResources().getString(R.string.wandfunc2);
        String wandfunc3 = getResources().getString(R.string.wandfunc3);
        String wandfunc4 = getResources().getString(R.string.wandfunc4);
        String wandfunc5 = getResources().getString(R.string.wandfunc5);
        String wandfunc6 = getResources().getString(R.string.wandfunc6);
        String wandfunc7 = getResources().getString(R.string.wandfunc7);
        String wandfunc8 = getResources().getString(R.string.wandfunc8);
        String wandfunc14 = getResources().getString(R.string.wandfunc14);
        String wandfunc9 = getResources().getString(R.string.wandfunc9);
        String wandfunc10 = getResources().getString(R.string.wandfunc10);
        String wandfunc11 = getResources().getString(R.string.wandfunc11);
        String wandfunc12 = getResources().getString(R.string.wandfunc12);
        String wandfunc13 = getResources().getString(R.string.wandfunc13);
        String wandfunc15 = getResources().getString(R.string.wandfunc15);

        // Array position, not the number in each resource name, sets the laser code, because
        // chooselaser stores which+1. Position 8 holds wandfunc14 and therefore gives code 9, for
        // example.
        optnon=new CharSequence []{wandfunc1,wandfunc2,wandfunc3,wandfunc4,wandfunc5,wandfunc6,wandfunc7,wandfunc8,wandfunc14,wandfunc9,wandfunc10,wandfunc11,wandfunc12,wandfunc13,wandfunc15};

        String description = getResources().getString(R.string.description);
        String lightselection = getResources().getString(R.string.lightselection);
        String lightalchemy = getResources().getString(R.string.lightalchemy);
        // popup dispatches on these indices, so reordering this array changes which action each
        // menu entry runs.
        menuitems = new CharSequence []{description,lightselection,lightalchemy};

        // Even when a device name is saved, mwandac 0 replaces it with "No device", so the
        // Bluetooth setup below is skipped and bt stays null.
        SharedPreferences pre_serial=getApplicationContext().getSharedPreferences("serialnum",0);
        mwandac=pre_serial.getInt("mwandac", 0);
        if(mwandac==0){
            mwand="No device";
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_sessionhistorylv2tall);

        ImageView yourImage = (ImageView) findViewById(R.id.profileshow);
        // profiles is filled by dataloaded. When it is null or empty, the default image from the
        // layout stays.
        if(profiles!=null && !profiles.isEmpty()) {
            Bitmap myImage = BitmapFactory.decodeFile(profiles);
            yourImage.setImageBitmap(myImage);
        }

        running=(ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        // The screen size is kept so initiatePopupWindow can size its window 50 px smaller than
        // the screen in each direction.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Intent intent = getIntent();
        // listadapter reads this array and loops over each id in order, so the list shows all
        // elements of the first savelist, then all of the second, and so on.
        savelist_id = intent.getStringArrayExtra("savelist_id");

        repearcheak=(CheckBox) findViewById(R.id.checkrepeat);
        brustcheck=(CheckBox) findViewById(R.id.brust);
        brusttim=(EditText) findViewById(R.id.brusttim);
        intervaltim=(EditText) findViewById(R.id.inteval);

        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        text4=(TextView)findViewById(R.id.text4);

        //set hide item
        LinearLayout dosend=(LinearLayout) findViewById(R.id.option6);
        // Hides the option6 row of the shared layout on this screen.
        dosend.setVisibility(View.GONE);
        
        // The loading dialog stays up until a connection callback dismisses it, or it is dismissed
        // at once just below when no device is configured.
        dialog.show();         
        
        //bluetooth initialize
        if(mwand.equals("No device")){
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
        }else {
            // Sets up the BluetoothSPP service and starts connecting to the saved device name.
            // Only this branch creates bt, so every later use of bt depends on mwand not being "No
            // device".
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mwand);

            // A successful connection sets connectstat to 1 and closes the loading dialog. A
            // failure stops the service and disconnects. A later disconnect runs an empty handler,
            // so connectstat keeps its value.
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceDisconnected() {
                }

                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // info sets the header, and listadapter loads all rows. Both need the layout inflated and
        // savelist_id read first.
        info();
        listadapter();

        // Checking repeat unchecks burst and clears brust, and the burst listener does the
        // reverse, so at most one end-of-list mode is active.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    repeat = 1;
                    brustcheck.setChecked(false);
                    brust = 0;
                } else {
                    repeat =0;
                }
            }
        });

        brustcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat=0;
                } else {
                    brust=0;
                }
            }
        });
        
       
        // Exit dialog shown only while connected. Keep stops playback and disconnects without a
        // stop command, then returns after 2000 ms. Discard sends the stop command after 500 ms,
        // disconnects 1000 ms later, and returns 500 ms after that, so the command goes out while
        // the link is still open.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.app_name));
        builder1.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        builder1.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                // The flags show that a task was started, so presetprocess is non-null here. The
                // timer is cancelled only while countcheck says it is running.
                if(checkplaybtn==1 || checkpause==1) {
                    if(countcheck!=0) {
                        countcheck=0;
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
                        // Marks this finish as deliberate so onPause does not start MWandPreset
                        // again.
                        getback=1;
                    finish();
                    startActivity(new Intent(PlaymodeMWandAll.this, MWandPreset.class));
                    }
                }, 2000);
                di.dismiss();
            }
        });
        builder1.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                if(checkplaybtn==1 ||checkpause==1) {
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }


                dialog.show();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    // Same stop command that pause and end-of-list send, using frequency 0 and
                    // colour #000000 in the "Cnn$freq%colour;" form.
                    bt.send("C15$0%#000000;");       //stop led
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
                        getback=1;
                        finish();
                        startActivity(new Intent(PlaymodeMWandAll.this, MWandPreset.class));
                        }
                        }, 500);
                        }
                        }, 1000);

                    }
                }, 500);

            }
        });
        alert = builder1.create();


        // On-screen back button. While connected it defers to the keep or discard dialog;
        // otherwise it stops playback and returns directly.
        ImageButton imgButton8 = (ImageButton) findViewById(R.id.imageButton1);
        imgButton8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(connectstat==1){
                    alert.show();
                }else {
                    if(checkplaybtn==1 || checkpause == 1) {
                        if(countcheck!=0) {
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }
                    getback=1;
                    finish();
                    startActivity(new Intent(PlaymodeMWandAll.this, MWandPreset.class));
                }
            }
        });

        numcountdown=(TextView)findViewById(R.id.numcountdown);

        // Play and pause toggle. Play does nothing on an empty list; otherwise it starts the
        // countdown and the first task from storeoldposition. Pause cancels both, sends the stop
        // command when connected, and sets checkpause while keeping the position.
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(checkplaybtn==0){
                    // elements is built by listadapter during onCreate, so it exists by the time
                    // the button can be pressed.
                    if(elements.length==0){
                        return;
                    }
                    counting();
                    checkplaybtn=1;
                    checkpause=0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    // The task clicks the row at storeoldposition in onPreExecute, so the command
                    // for that element is sent as soon as play starts.
                    presetprocess = new playing().execute();           //first call
                    running.setVisibility(View.VISIBLE);
                }else{

                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if(connectstat==1){
                        bt.send("C15$0%#000000;");
                    }
                    checkpause=1;
                    checkplaybtn=0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }

            }
        });


        // The listener's dialog parameter shadows the field, so dismiss closes this confirmation
        // and not the loading popup.
        AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
        builder5.setTitle(getResources().getString(R.string.app_name));
        builder5.setMessage(getResources().getString(R.string.confirmtoresetsession));
        builder5.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Resetting the position here, unlike pause, makes the next play start from the
                // first element.
                storeoldposition = 0;
                if(countcheck!=0) {
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);
                if(connectstat==1) {
                    bt.send("C15$0%#000000;");
                }
                checkpause=0;
                checkplaybtn=0;
                numcountdown.setText("");
                running.setVisibility(View.GONE);
            }
        });
        builder5.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertreset = builder5.create();

        // The stop button only acts while playing or paused, when there is a task and position to
        // reset.
        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(checkplaybtn==1 || checkpause==1) {
                    alertreset.show();
                }
            }
        });

    }
    
    /**
     * Sums the remaining time from storeoldposition to the end, with minutes times 60 plus
     * seconds. For example, min {"1","0"} and sec {"30","45"} from position 0 give 90 + 45 = 135
     * s, so the timer runs for 135000 ms. Integer.parseInt throws NumberFormatException on a
     * non-numeric stored value.
     */
    private void counting(){
        int mintosec=0;
        for(int k=storeoldposition;k<elementmin.length;k++){
            mintosec += Integer.parseInt(elementmin[k])*60;
        }
        for(int e=storeoldposition;e<elementsec.length;e++){
            mintosec += Integer.parseInt(elementsec[e]);
        }

        // countcheck is set before start so the cancel paths know Count is live, and onFinish
        // clears it when the timer runs out on its own.
        countcheck = 1;
        Count= new CountDownTimer(mintosec * 1000, 1000) {           //new CountDownTimer(total_time, tick)
            public void onTick(long millisUntilFinished) {
                // Remaining milliseconds are split into whole minutes and seconds. About 125000 ms
                // shows "2 : 5", because the seconds are not zero-padded.
                Integer secs = (int) (millisUntilFinished / 1000);
                int mins = secs / 60;
                secs = secs % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(mins) + " : " + String.valueOf(secs));
            }
            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }
        };
        Count.start();
    }
    
    /**
     * Called at the end of each run through the list. It plays the bundled chaislong sound only
     * when the stored sound state is 0.
     */
    private void noticsound(){
        if(getsoundstate()==0) {
            Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
    }
    
    /**
     * Reads column 1 of the loop rows with trackid 1. The last matching row wins, and its string
     * is parsed as an int, so a non-numeric stored value makes Integer.parseInt throw.
     */
    private int getsoundstate() {

        String s_state = null;
        soundplay_helper = new DbHelperSoundplay(this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        try {
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
            soundplay_cursor.moveToFirst();
            if (soundplay_cursor != null && soundplay_cursor.moveToFirst()) {
                do {
                    s_state = soundplay_cursor.getString(1);

                } while (soundplay_cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            soundplay_cursor.close();
            soundplay_db.close();
        }


        return 	Integer.parseInt(s_state);
    }

    /**
     * Sets the wand icon and title in the header of the shared layout.
     */
    private void info() {

        ImageView icon = (ImageView) findViewById(R.id.logoscan);
        icon.setImageResource(R.drawable.icowand);

        TextView head2 = (TextView) findViewById(R.id.head);
        head2.setText(getResources().getString(R.string.mwand));

    }
    
    /**
     * For each savelist id, reads the session_element rows and appends id (column 0), t (column
     * 3), minutes (column 4) and seconds (column 5). getlaser then runs the same query for laser
     * (column 6) and colour (column 10), so its lists match elementlist by index when both queries
     * return rows in the same order.
     */
    private void listadapter(){
        
        // Clearing these first means a second call rebuilds the rows instead of appending to the
        // old ones.
        elementlist.clear();
        laserarr.clear();
        colorarr.clear();

        for(int i=0;i<savelist_id.length;i++){
           
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();
            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[] {String.valueOf(savelist_id[i])});
                session_cursor.moveToFirst();
                if (session_cursor != null) {
                    if (session_cursor.moveToFirst()) {
                        do {
                            elementarray.add(session_cursor.getString(0));
                            elementarrayt.add(session_cursor.getString(3));
                            elementarraymin.add(session_cursor.getString(4));
                            elementarraysec.add(session_cursor.getString(5));

                        } while (session_cursor.moveToNext());
                    }
                }
            } catch (SQLiteException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                session_cursor.close();
                session_db.close();
            }

            getlaser(savelist_id[i]);
        }
        
        //lists to arrays
        elements = elementarray.toArray(new String[elementarray.size()]);
        // The scratch lists are cleared right after the copy, so the arrays are the only per-row
        // store besides elementlist.
        elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
        elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
        elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);

        
        elementarray.clear();
        elementarrayt.clear();
        elementarraymin.clear();
        elementarraysec.clear();
        //set array
        for(int i=0; i < elements.length;i++)
        {
            // A new map for each row keeps rows from sharing one map, which would make every row
            // show the last element.
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i]);
            elementmap.put("element_t", elementst[i]);
            elementmap.put("element_min", elementmin[i]);
            elementmap.put("element_sec", elementsec[i]);
            elementlist.add(elementmap);
        }

        list_viewcate=(ListView)findViewById(R.id.listview);
        //SimpleAdapter input array to list , String array is a key of Map
        categorieslist = new SimpleAdapter(PlaymodeMWandAll.this, elementlist, R.layout.row_listincludenumber, new String[] { "element_id","element_t" }, new int[] {R.id.list,R.id.num}){
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if( view==null ){
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                // Looks up the name in the library database each time a row is drawn.
                String checkingname = getname(elementlist.get(position).get("element_id"));
                String laser;
                // Maps laser codes 1 to 15 to label text. Any other value shows an empty pair of
                // parentheses.
                if(laserarr.get(position).equals("1")){
                    laser = "FULL";
                }else if(laserarr.get(position).equals("2")){
                    laser = "NIR";
                }else if(laserarr.get(position).equals("3")){
                    laser = "RED";
                }else if(laserarr.get(position).equals("4")){
                    laser = "VIOLET";
                }else if(laserarr.get(position).equals("5")){
                    laser = "NIR&RED";
                }else if(laserarr.get(position).equals("6")){
                    laser = "RED&VIOLET";
                }else if(laserarr.get(position).equals("7")){
                    laser = "NIR&VIOLET";
                }else if(laserarr.get(position).equals("8")){
                    laser = "NIR&RED&VIOLET";
                }else if(laserarr.get(position).equals("9")){
                    laser = "SCALAR WAVE";
                }else if(laserarr.get(position).equals("10")){
                    laser = "NIR&SCAL";
                }else if(laserarr.get(position).equals("11")){
                    laser = "RED&SCAL";
                }else if(laserarr.get(position).equals("12")){
                    laser = "VIOLET&SCAL";
                }else if(laserarr.get(position).equals("13")){
                    laser = "NIR&RED&SCAL";
                }else if(laserarr.get(position).equals("14")){
                    laser = "RED&VIOLET&SCAL";
                }else if(laserarr.get(position).equals("15")){
                    laser = "NIR&VIOLET&SCAL";
                }else{
                    laser="";
                }
                TextView primary = (TextView) view.findViewById(R.id.list);
                //checking time
                int lastt=Integer.parseInt(elementlist.get(elementlist.size()-1).get("element_t"));
                if(lastt!=0){
                    primary.setText(checkingname+" ("+String.valueOf(Integer.parseInt(elementlist.get(position).get("element_t"))-lastt)+")("+laser+")");
                }else{
                    primary.setText(checkingname+"("+laser+")");
                }
                // Rows with colour #000000 are drawn in #c8af7b so they stay readable. Any other
                // value goes to Color.parseColor, which throws IllegalArgumentException on an
                // unknown colour string.
                if(colorarr.get(position).toString().equals("#000000")){
                    primary.setTextColor(Color.parseColor("#c8af7b"));
                }else {
                    primary.setTextColor(Color.parseColor(colorarr.get(position).toString()));
                }
                TextView secondary = (TextView) view.findViewById(R.id.num);
                // Shows the stored minute and second strings as they are, for example "2 : 5".
                secondary.setText(elementlist.get(position).get("element_min")+" : "+elementlist.get(position).get("element_sec"));
                return view;
            }
        };

        list_viewcate.setAdapter(categorieslist);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Laser code 1 sends C14 and codes 2 to 15 send C00 to C13, each in the form
            // "Cnn$<freq>%<colour>;". Any other code sends nothing. The same mapping is repeated
            // in popupelement and chooselaser and must be kept the same in all three.
            @Override
            public void onItemClick(AdapterView<?> parent,final View v, final int positionclick, long id)
            {
                // The frequency comes from column 8 of the library element and the colour from
                // this row's colorarr entry. Playback reaches this handler through
                // performItemClick, so manual taps and playback send the same command.
                String elementnow = elementlist.get(positionclick).get("element_id").toString();
                String freq = getcolor(elementnow);
                // Without a connection the handler still looks up the frequency but sends nothing.
                if(connectstat==1){       //ban no connected
                    if(laserarr.get(positionclick).equals("1")){
                        bt.send("C14$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("2")){
                        bt.send("C00$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("3")){
                        bt.send("C01$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("4")){
                        bt.send("C02$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("5")){
                        bt.send("C03$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("6")){
                        bt.send("C04$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("7")){
                        bt.send("C05$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("8")){
                        bt.send("C06$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("9")){
                        bt.send("C07$"+freq+"%"+colorarr.get(positionclick).toString()+";");          ///laser on
                    }else if(laserarr.get(positionclick).equals("10")){
                        bt.send("C08$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("11")){
                        bt.send("C09$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("12")){
                        bt.send("C10$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("13")){
                        bt.send("C11$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("14")){
                        bt.send("C12$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("15")){
                        bt.send("C13$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }
                }
            }

        });

        // Long press stops playback the way pause does, keeping storeoldposition and setting
        // checkpause, and then opens the properties menu for the pressed row.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @SuppressWarnings("unchecked")
            public boolean onItemLongClick(final AdapterView<?> parent, View v, final int positionclick, long id) {
                if(checkplaybtn==1 ||checkpause==1) {
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if (connectstat == 1) {
                        bt.send("C15$0%#000000;");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }

                popup(positionclick);
                return true;
            }
        });


        // Forces rows to redraw so labels and colours reflect the rebuilt lists.
        list_viewcate.invalidateViews();
    }
    
    /**
     * Shows a focusable popup sized to the screen minus 50 px, with the element name, description
     * and remark; a null or empty remark is shown as "-". Any exception here is printed and the
     * popup is skipped.
     */
    private void initiatePopupWindow(String dname,String description,String remark) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,(ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            // display the popup in the center
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView cateTitle = (TextView) layout.findViewById(R.id.txtView);
            cateTitle.setText(dname);
            TextView infomation = (TextView) layout.findViewById(R.id.des);
            infomation.setText(description);
            TextView remarktxt = (TextView) layout.findViewById(R.id.rem);
            if(remark==null || remark.isEmpty()) {
                remarktxt.setText("-");
            }else {
                remarktxt.setText(remark);
            }
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {description, remark} from columns 3 and 4 of the element whose id matches with
     * LIKE. When several rows match, the last one wins, and both values are null when none match.
     */
    private String[] checkdes(String id) {

        String infomation=null;
        String remark=null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        infomation=cursor_library.getString(3);
                        remark=cursor_library.getString(4);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }

        return new String[] {infomation,remark};
    }
    
    /**
     * Returns column 2 of the matching element, or null when nothing matches. Each call opens and
     * closes its own database connection.
     */
    private String getname(String id) {

        String name =null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        name=cursor_library.getString(2);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        
        return name;
    }
    
    /**
     * Returns column 8 of the matching element, which is used as the frequency part of every
     * command.
     */
    private String getcolor(String id) {

        String freq =null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        freq=cursor_library.getString(8);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        return freq;
    }

    /**
     * Appends laser code (column 6) and colour (column 10) for one savelist, in the same row order
     * as the element query in listadapter.
     */
    private void getlaser(String savelistid){

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[] {String.valueOf(savelistid)});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        laserarr.add(session_cursor.getString(6));
                        colorarr.add(session_cursor.getString(10));
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

    }

    /**
     * Menu indices follow the menuitems array: 0 description, 1 light selection, 2 light alchemy.
     */
    private void popup(final int positionclick){

        // Choosing index 2 first reloads the library lists so popuplist shows current names.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The element and its name are looked up for every choice, though only the
                // description choice uses the name.
                String elementnow = elementlist.get(positionclick).get("element_id").toString();
                String findname = getname(elementnow);

                if(which==0){

                    String[] viewdes = checkdes(elementnow);
                    // The popup opens only when a description exists; otherwise a no-description
                    // toast is shown.
                    if(viewdes[0]!=null && !viewdes[0].isEmpty()) {
                        initiatePopupWindow(findname,viewdes[0],viewdes[1]);
                    }else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
                    }
                }else if(which==1) {
                    chooselaser(positionclick);
                }else {
                    liblistopt();
                    popuplist(positionclick,getResources().getString(R.string.lightalchemy));
                }
            }
        });
        builder.show();

    }

    /**
     * Menu position indexes libid and libname. The chosen list's elements are loaded, and their
     * menu opens titled with the list name.
     */
    private void popuplist(final int positionclick,final String header){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(header);
        builder.setItems(libopt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // liblistopt has just rebuilt libid and libname, which keeps the indices aligned
                // with libopt.
                String listinside = libid.get(which).toString();
                String nameinside = libname.get(which).toString();
                elementlistopt(listinside);
                popupelement(positionclick,nameinside);
            }
        });
        builder.show();

    }

    /**
     * The chosen element's column 8 value (colorloc) becomes this row's colour in memory only. The
     * row is redrawn, and when connected its command is resent with the new colour and the row's
     * own laser code.
     */
    private void popupelement(final int positionclick,final String header){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(header);
        builder.setItems(coloropt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // elementlistopt built colorloc in the same order as coloropt, so which picks the
                // matching value.
                String colorss = colorloc.get(which).toString();
                colorarr.set(positionclick,colorss);
                list_viewcate.invalidateViews();

                String elementnow = elementlist.get(positionclick).get("element_id").toString();
                String freq = getcolor(elementnow);
                if(connectstat==1) {      //Ban no connected
                    if (laserarr.get(positionclick).equals("1")) {
                        bt.send("C14$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("2")) {
                        bt.send("C00$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("3")) {
                        bt.send("C01$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("4")) {
                        bt.send("C02$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("5")) {
                        bt.send("C03$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("6")) {
                        bt.send("C04$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("7")) {
                        bt.send("C05$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("8")) {
                        bt.send("C06$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("9")) {
                        bt.send("C07$" + freq + "%" + colorss + ";");          ///laser on
                    } else if (laserarr.get(positionclick).equals("10")) {
                        bt.send("C08$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("11")) {
                        bt.send("C09$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("12")) {
                        bt.send("C10$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("13")) {
                        bt.send("C11$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("14")) {
                        bt.send("C12$" + freq + "%" + colorss + ";");
                    } else if (laserarr.get(positionclick).equals("15")) {
                        bt.send("C13$" + freq + "%" + colorss + ";");
                    }
                }
            }
        });
        builder.show();

    }

    /**
     * Rebuilds coloropt, colorid, colorname and colorloc from the elements whose list_id matches
     * num, all in the same row order.
     */
    private void elementlistopt(String num){

        coloropt = new CharSequence[0];

        colorid.clear();
        colorname.clear();
        colorloc.clear();

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[] {String.valueOf(num)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String cname = cursor_library.getString(2);
                        String cid = cursor_library.getString(0);
                        String freq = cursor_library.getString(8);
                        colorid.add(cid);
                        colorname.add(cname);
                        colorloc.add(freq);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        //list to array
        coloropt = colorname.toArray(new CharSequence[colorname.size()]);

    }
    
    /**
     * Rebuilds libopt, libid and libname from the list rows with group_id 10, keeping them
     * parallel by index.
     */
    private void liblistopt(){

        libopt = new CharSequence[0];

        libid.clear();
        libname.clear();

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10", null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String cname = cursor_library.getString(2);
                        String cid = cursor_library.getString(0);
                        libid.add(cid);
                        libname.add(cname);
                    }while (cursor_library.moveToNext());
                }
            }
        }catch(SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        //list to array
        libopt = libname.toArray(new CharSequence[libname.size()]);

    }

    /**
     * Stores which+1 as the row's laser code. For example, picking the first entry stores "1", so
     * the row shows FULL and a C14 command is sent. The row is redrawn and the command is resent
     * at once when connected.
     */
    private void chooselaser(final int positionclick){                     //clicked

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(getResources().getString(R.string.lightselection));
        builder2.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int getwhich = which+1;
                laserarr.set(positionclick, String.valueOf(getwhich));
                list_viewcate.invalidateViews();

                String elementnow = elementlist.get(positionclick).get("element_id").toString();
                String freq = getcolor(elementnow);
                if(connectstat==1){      //Ban no connected
                    if(laserarr.get(positionclick).equals("1")){
                        bt.send("C14$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("2")){
                        bt.send("C00$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("3")){
                        bt.send("C01$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("4")){
                        bt.send("C02$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("5")){
                        bt.send("C03$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("6")){
                        bt.send("C04$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("7")){
                        bt.send("C05$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("8")){
                        bt.send("C06$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("9")){
                        bt.send("C07$"+freq+"%"+colorarr.get(positionclick).toString()+";");          ///laser on
                    }else if(laserarr.get(positionclick).equals("10")){
                        bt.send("C08$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("11")){
                        bt.send("C09$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("12")){
                        bt.send("C10$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("13")){
                        bt.send("C11$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("14")){
                        bt.send("C12$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }else if(laserarr.get(positionclick).equals("15")){
                        bt.send("C13$"+freq+"%"+colorarr.get(positionclick).toString()+";");
                    }



                }

            }
        });
        builder2.show();


    }

    /**
     * One task plays one element: its row is clicked on the UI thread, the background thread
     * sleeps for the element's time, and onPostExecute either chains the next task or handles the
     * end of the list.
     */
    private class playing extends AsyncTask<String, Void, Void> {           ///part of play
        @Override
        protected void onPreExecute() {      
            // Scrolls to and selects the current row, then triggers its click handler with a
            // freshly built row view so its command is sent.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null),storeoldposition, storeoldposition);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                // For example, min "2" and sec "5" give (120 + 5) * 1000 = 125000 ms. cancel(true)
                // interrupts this sleep, and a cancelled AsyncTask gets onCancelled instead of
                // onPostExecute, so a cancelled task never advances the position.
                Thread.sleep((Integer.valueOf(elementmin[storeoldposition])*60+Integer.valueOf(elementsec[storeoldposition]))*1000);
                      //sleep second change to In mini second (1000)
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // The chain advances one element at a time, so storeoldposition always names the
            // element currently playing.
            if(storeoldposition<elements.length-1){
                storeoldposition++;
                presetprocess = new playing().execute();           //second just forloop
            }else{                      //end of list
                noticsound();
                // Repeat reads the interval field. An empty field counts as 0, and a non-zero
                // interval sends the stop command during the gap.
                if(repeat==1){
                    int dotime=0;
                    if(intervaltim.getText().toString().trim().length()!=0) {
                        dotime = Integer.parseInt(intervaltim.getText().toString());
                    }
                    if(dotime!=0) {
                        if (connectstat == 1) {
                            bt.send("C15$0%#000000;");
                        }
                    }
                    // The interval field is in seconds; 5 posts the restart at element 0, with a
                    // fresh countdown, 5000 ms later unless playback was stopped meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Restarts only if play is still on and no newer task has replaced
                            // this one, so a pause or stop during the interval cancels the pending
                            // restart.
                            if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
                                storeoldposition = 0;
                                counting();
                                presetprocess = new playing().execute();
                            }
                        }
                    }, dotime * 1000);
                }else if(brust==1){
                    int brustrun=0;
                    if(brusttim.getText().toString().trim().length()!=0){
                        brustrun=Integer.parseInt(brusttim.getText().toString());
                    }
                    if (brustrun>1){
                        int dotime=0;
                        if(intervaltim.getText().toString().trim().length()!=0) {
                            dotime = Integer.parseInt(intervaltim.getText().toString());
                        }
                        if(dotime!=0) {
                            if (connectstat == 1) {
                                bt.send("C15$0%#000000;");
                            }
                        }
                        // The decremented count is written back to the field, and the next end of
                        // list reads it again.
                        final int left=brustrun-1;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
                                    storeoldposition = 0;
                                    brusttim.setText(String.valueOf(left));
                                    counting();
                                    presetprocess = new playing().execute();           //play forloop
                                }
                            }
                        }, dotime * 1000);
                    }else{
                        // The last burst run stops the device, resets the position and flags, and
                        // unchecks burst so the next play runs once.
                        if(connectstat==1){
                            bt.send("C15$0%#000000;");
                        }
                        storeoldposition = 0;
                        checkplaybtn=0;
                        checkpause=0;
                        brustcheck.setChecked(false);
                        brust = 0;
                        text4.setText(getResources().getString(R.string.play));
                        imgButton4.setImageResource(R.drawable.icoplay);
                        running.setVisibility(View.GONE);

                    }
                }else {
                    // Without repeat or burst, a single pass ends by stopping the device and
                    // returning to the idle state at position 0.
                    if (connectstat == 1) {
                        bt.send("C15$0%#000000;");              //stop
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
    
    /**
     * Closes the description popup created by initiatePopupWindow.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {

            pwindo.dismiss();

        }
    };
    
    /**
     * Reads the profile picture path from column 11 of session_info for session_id. The last
     * matching row wins, and profiles stays null when none match.
     */
    private void dataloaded(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id=?", new String[] {String.valueOf(session_id)});
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        profiles = session_cursor.getString(11);
                    }while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

    }

    /**
     * Stops the BluetoothSPP service and drops the link. It uses bt, which exists only when a
     * device was configured in onCreate.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same "No device" check that decided whether bt was created.
        if(!mwand.equals("No device")){
            clearblu();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // While connected, back shows the keep or discard dialog and consumes the key;
            // otherwise playback is stopped and MWandPreset is started directly.
            if(connectstat==1){
                alert.show();
                return true;
            }else {
                if(checkplaybtn==1 || checkpause == 1) {
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                getback=1;
                finish();
                startActivity(new Intent(PlaymodeMWandAll.this, MWandPreset.class));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is left by some route other than the app's own exits, such as the home
        // key or screen off, playback stops and the screen is replaced by MWandPreset. When
        // getback is 1, an exit path has already done that.
        if(getback==0) {
            if(checkplaybtn==1 || checkpause == 1) {
                if(countcheck!=0) {
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }

            finish();
            startActivity(new Intent(PlaymodeMWandAll.this, MWandPreset.class));
        }
    }

}
