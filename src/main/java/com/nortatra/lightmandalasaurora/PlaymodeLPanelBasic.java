/*
 * Plays a stored default light playlist on a Bluetooth light panel and can save it as a new
 * session list. onCreate applies the saved language, loads play_type 4 playlists into a spinner
 * and the chosen one's elements into parallel arrays and a ListView, and connects through
 * BluetoothSPP when a panel is recorded. Play chains playing tasks, one per element: each clicks
 * its row, which sends the colour when connected, then sleeps for the element's duration while
 * counting() shows the remaining time. storeoldposition, checkplaybtn, checkpause, countcheck and
 * presetprocess are shared playback state that the stop paths reset. Autoplay instead uploads the
 * whole list, one line per second.
 */
package com.nortatra.lightmandalasaurora;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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

public class PlaymodeLPanelBasic extends Activity {
    private BluetoothSPP bt;
    private CharSequence[] menuitems;
    /**
     * Each query method builds a fresh helper, opens the database, reads, and closes it again in
     * finally, so these fields only hold the handle of the latest query.
     */
    private SQLiteDatabase session_db, defplaylist_db, sql_library;
    private Cursor session_cursor, defplaylist_cursor, cursor_library;
    private DbHelperSession session_helper;
    private DbHelperDefPlaylist defplaylist_helper;
    private DbHelperLibrary helper_library;
    /**
     * Popup for an element's description; the close button's listener dismisses it.
     */
    private PopupWindow pwindo;
    private Button btnClosePopup;
    /**
     * Screen size in pixels, read once in onCreate; the description popup is drawn 50 pixels
     * smaller in each direction.
     */
    private int swidth;
    private int sheight;
    private TextView text4, numcountdown;
    /**
     * The playing task for the current step. Each step replaces it with the next task, so
     * cancel(true) always reaches the running step, and the repeat and burst restarts compare
     * against it before starting again.
     */
    private AsyncTask presetprocess;
    private SimpleAdapter categorieslist;
    private AlertDialog alert, alert1, alertreset, editnamewindow;
    private ListView list_viewcate = null;
    /**
     * savelist_id is the def_playlist id whose def_program rows are on screen; lpanelac of 0
     * forces lpanel to "No device" so no connection is tried.
     */
    private int lpanelac, savelist_id;
    /**
     * One map per element with element_id, element_min and element_sec; its index matches
     * laserarr, elements, elementmin and elementsec.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    private Dialog dialog;
    private String lpanel , profiles ,basicname,basicdes;
    /**
     * Becomes 1 in onDeviceConnected; each send from the list, play and stop paths checks it
     * first.
     */
    private int connectstat = 0;
    /**
     * Parallel arrays rebuilt by listadapter from def_program: element id, seconds part and
     * minutes part of each element's duration, all as strings.
     */
    private String[] elements, elementsec,elementmin;
    /**
     * The order of these three labels fixes the channel values: the chooser stores position plus
     * one, so "1", "2" or "3".
     */
    private CharSequence[] optnon;
    private int session_id, lang;
    /**
     * Scratch lists filled by one listadapter query and cleared right after being copied into the
     * arrays, so the next call starts empty.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private EditText brusttim, intervaltim;
    /**
     * Channel value per element, "1", "2" or "3", from def_program column 4 or changed by the
     * chooser; picks the send prefix letter and the row colour.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    private CheckBox repearcheak, brustcheck;
    private ImageButton imgButton7, imgButton6, imgButton5, imgButton4, imgButton3;
    private String formattedDate;
    /**
     * storeoldposition is the index of the element being played; checkplaybtn is 1 while playing,
     * checkpause 1 while paused; repeat and brust are kept mutually exclusive by their checkboxes.
     */
    private int storeoldposition = 0, checkplaybtn = 0, checkpause = 0, repeat = 0 , brust=0;
    private String sendinglist;
    /**
     * Countdown for the remaining play time; countcheck is 1 while it runs, and every cancel path
     * checks countcheck first so Count is only cancelled when it was started.
     */
    private CountDownTimer Count;
    private ProgressBar running;
    /**
     * Set to 1 by the deliberate exit paths just before finish(), so onPause does not run its own
     * stop and finish again.
     */
    private int getback=0;
    private int countcheck=0;
    /**
     * Per-element lines built by autoplay and sent one per second by the sendinglist task.
     */
    private ArrayList<String> sendbuffer = new ArrayList<String>();
    private LinearLayout option7;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A permit-all policy stops StrictMode from reporting the database and Bluetooth work this
        // activity does on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // get language
        SharedPreferences language = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Language index 0 to 6 mapped to a locale below; any other value leaves the new
        // Configuration's locale unset.
        lang = language.getInt("language", 0);
        // "No device" is the sentinel compared against later in onCreate and onDestroy to decide
        // whether Bluetooth is used at all.
        lpanel = language.getString("lpanel","No device");


        // language setting
        Configuration config = new Configuration();

        if(lang==0){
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

        // Must run before the string lookups and setContentView below so they resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);
        // Index 0 of this menu opens the description popup and index 1 the channel chooser, as
        // popup() tests which == 0.
        menuitems = new CharSequence[]{getResources().getString(R.string.description), getResources().getString(R.string.functionselection)};
        optnon = new CharSequence[]{ getResources().getString(R.string.fullfunction), getResources().getString(R.string.ledpanel), getResources().getString(R.string.laserpanel)};

        setContentView(R.layout.activity_playmoderstarbasic);


        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
        imgButton7 = (ImageButton) findViewById(R.id.imageButton7);
        option7 = (LinearLayout) findViewById(R.id.option7) ;
        option7.setVisibility(View.VISIBLE);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        // Read before datapulling, whose query filters on session_id.
        session_id = pref.getInt("session_id", 0);

        // Fills profiles with the stored picture path, used just below.
        datapulling();


        SharedPreferences serialnum = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        lpanelac = serialnum.getInt("lpanelac", 0);
        // Without an activation flag the stored panel name is ignored, so the "No device" branch
        // below skips the connection.
        if(lpanelac == 0){
            lpanel = "No device";
        }

        ImageView logo = (ImageView)findViewById(R.id.logoscan);
        logo.setImageResource(R.drawable.icoledpanel);

        TextView heading = (TextView)findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.lightpanel));


        //pic
        ImageView picshow = (ImageView)findViewById(R.id.profileshow);

        // The picture is decoded only when a path was loaded; otherwise the layout's own image
        // stays.
        if((profiles!=null)&&(!profiles.isEmpty())){
            picshow.setImageBitmap(BitmapFactory.decodeFile(profiles));
        }

        running = (ProgressBar)findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        // Non-cancellable loading dialog, shown while connecting, uploading an autoplay list or
        // leaving; each of those paths dismisses it itself.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Default 0 when the intent carries no id.
        savelist_id = getIntent().getIntExtra("savelist_id",0);

        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);
        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);

        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imgButton5 = (ImageButton) findViewById(R.id.imageButton5);

        text4 = (TextView) findViewById(R.id.text4);
        list_viewcate = (ListView)findViewById(R.id.listview);
        numcountdown = (TextView)findViewById(R.id.numcountdown);

        Spinner listselector = (Spinner)findViewById(R.id.listselector);
        // Parallel lists from def_playlist: column 0 is the playlist id as a string, column 1 its
        // name, column 3 its description.
        final ArrayList myListop = new ArrayList<String>();
        final ArrayList myListname = new ArrayList<String>();
        final ArrayList myListdes = new ArrayList<String>();

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try{
            // select the data and put in to the arraylist
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_type='" + "4" + "'",null);
            defplaylist_cursor.moveToFirst();
            if(defplaylist_cursor != null ) {
                if  (defplaylist_cursor.moveToFirst()) {
                    do {
                        myListop.add(defplaylist_cursor.getString(0));
                        myListname.add(defplaylist_cursor.getString(1));
                        myListdes.add(defplaylist_cursor.getString(3));
                    }while (defplaylist_cursor.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            // The cursor and database are closed whether or not the query failed.
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

        // Both overrides only delegate to ArrayAdapter, so the spinner shows plain names.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListname){
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listselector.setAdapter(adapter);
        String savelistselected = String.valueOf(savelist_id);
        // The id is matched as text against the string ids; for savelist_id 7 the search looks for
        // "7" and that position becomes the selection.
        int indexselected = myListop.indexOf(savelistselected);
        basicname = myListname.get(indexselected).toString();
        basicdes = myListdes.get( indexselected).toString();
        listselector.setSelection(indexselected);

        // Loads the elements of the selected playlist into the list.
        listadapter();

        listselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Switching playlists while playing or paused ends that run first, since the
                // running task indexes arrays that listadapter is about to replace.
                if((checkplaybtn==1)||(checkpause==1)){
                    storeoldposition = 0;
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1) {
                        bt.send("B0,");
                    }

                    checkpause = 0;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                // The spinner position indexes the same parallel lists, so the id, name and
                // description stay in step.
                savelist_id = Integer.parseInt((String) myListop.get(position));
                basicname = myListname.get(position).toString();
                basicdes = myListdes.get(position).toString();
                listadapter();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        // Shown while connecting; dismissed below when there is no panel, on connect, or on
        // failure.
        dialog.show();

        if(lpanel.equals("No device")){
            dialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString((R.string.failtoconnectlpanel)), Toast.LENGTH_SHORT).show();

        }else{
            // Only in this branch is the BluetoothSPP object created, which is why onDestroy
            // repeats the "No device" test before disconnecting.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(lpanel);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // From here on the connectstat checks let sends through and the exit paths
                    // show the keep/discard dialog.
                    connectstat = 1;
                    dialog.dismiss();
                    // Do something when successfully connected
                    Toast.makeText(getApplicationContext(),getResources().getString((R.string.connect)), Toast.LENGTH_SHORT).show();

                }

                public void onDeviceDisconnected() {
                }

                public void onDeviceConnectionFailed() {
                    // Do something when connection failed
                    dialog.dismiss();
                    // On failure the service is stopped and connectstat stays 0, so later sends
                    // are skipped.
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(),getResources().getString((R.string.failtoconnectlpanel)), Toast.LENGTH_SHORT).show();
                }
            });

        }


        // Checking repeat unchecks burst and clears its flag; unchecking only clears repeat.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();
                if(checked) {
                    repeat =1;
                    brustcheck.setChecked(false);
                    brust = 0;
                }else{
                    repeat =0;
                }
            }
        });

        // Mirror of the repeat box: checking burst clears repeat.
        brustcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();
                if(checked) {
                    brust =1;
                    repearcheak.setChecked(false);
                    repeat = 0;
                }else{
                    brust =0;
                }
            }
        });

        // Exit dialog, shown only when connected. Keep stops playback, disconnects and finishes
        // after 2 seconds; discard also sends "B0," first, with a 500 ms, 1000 ms and 500 ms
        // spacing before finishing.
        AlertDialog.Builder altdial = new AlertDialog.Builder(this);
        altdial.setTitle(getResources().getString(R.string.app_name));
        altdial.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        altdial.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which)
            {
                if((checkplaybtn==1)||(checkpause==1)){
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    // Cancelled only when playing or paused, the states in which presetprocess has
                    // been started.
                    presetprocess.cancel(true);
                }
                clearblu();
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // getback is set before finish() so the onPause that follows does not stop
                        // and finish again.
                        getback =1;
                        finish();
                    }
                }, 2000);
                di.dismiss();
            }});
        altdial.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                if((checkplaybtn==1)||(checkpause==1)){
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This send has no connectstat check, but the dialog is only shown when
                        // connected.
                        bt.send("B0,");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearblu();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        getback =1;
                                        finish();
                                    }
                                }, 500);

                            }
                        }, 1000);
                    }
                }, 500);

            }
        });
        alert = altdial.create();






        //Exit
        ImageButton imgButtonback = (ImageButton) findViewById(R.id.imageButton1);
        // With a connection the keep/discard dialog decides; without one playback is stopped and
        // the activity finishes at once.
        imgButtonback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(connectstat==1){
                    alert.show();
                }else{
                    if((checkplaybtn==1)||(checkpause==1)){
                        if(countcheck!=0) {
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }
                    getback =1;
                    finish();

                }
            }
        });

        //Stop

        imgButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop ends a run or pause, resetting the position and sending "B0," when
                // connected. In every case it then offers to save the list under a new name.
                if((checkplaybtn==1)||(checkpause==1)){
                    storeoldposition = 0;
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1) {
                        bt.send("B0,");
                    }

                    checkpause = 0;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                editn();
            }
        });


        //Function of buttons
        // Play
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starting play runs counting() from storeoldposition, so after a pause the run
                // resumes at the element that was playing, from that element's beginning.
                if(checkplaybtn ==0) {
                    counting();
                    checkplaybtn = 1;
                    checkpause =0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    presetprocess = new playing().execute();
                    running.setVisibility(View.VISIBLE);
                }else{
                    // Pausing cancels the task and countdown but keeps storeoldposition, and sets
                    // checkpause so Stop and Reset still act on this run.
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if (connectstat == 1) {
                        bt.send("B0,");
                    }

                    checkpause =1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
            }
        });

        // Reset dialog: Yes ends the run and sets storeoldposition to 0, so the next Play starts
        // from the first element.
        AlertDialog.Builder altresetses = new AlertDialog.Builder(this);
        altresetses.setTitle(getResources().getString(R.string.app_name));
        altresetses.setMessage(getResources().getString(R.string.confirmtoresetsession));
        altresetses.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                storeoldposition = 0;
                if(countcheck!=0) {
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);

                if(connectstat == 1) {
                    bt.send("B0,");
                }

                checkpause = 0;
                checkplaybtn = 0;

                numcountdown.setText("");
                running.setVisibility(View.GONE);

            }});

        altresetses.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertreset = altresetses.create();

        // Reset is offered only while playing or paused.
        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if((checkplaybtn==1)||(checkpause==1)){
                    alertreset.show();

                }
            }
        });

        // Confirmation for uploading the list to the panel; Start shows the loading dialog, which
        // the sendinglist task dismisses when done.
        AlertDialog.Builder altdial1 = new AlertDialog.Builder(this);
        altdial1.setTitle(getResources().getString(R.string.app_name));
        altdial1.setMessage(getResources().getString(R.string.startautoplay));
        altdial1.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which)
            {
                dialog.show();
                autoplay();
            }});
        altdial1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert1 = altdial1.create();





        // Autoplay is offered only while connected, which autoplay relies on since it sends
        // without checking.
        imgButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(connectstat == 1) {
                    alert1.show();
                }
            }
        });

        // Like Stop, this ends any active run, but it sends "A" instead of "B0," and sends it even
        // when nothing is playing; no save dialog follows.
        imgButton7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if((checkplaybtn==1)||(checkpause==1)){
                    storeoldposition = 0;
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1) {
                        bt.send("A");
                    }

                    checkpause = 0;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }else{
                    if(connectstat == 1) {
                        bt.send("A");
                    }
                }
            }
        });


    }

    /**
     * Starts the on-screen countdown for the time left from storeoldposition to the end of the
     * list.
     */
    private void counting() {
        int total = 0;
        // Sums every remaining element: minutes 1 and 0 with seconds 30 and 45 from position 0
        // give 60 + 0 + 30 + 45 = 135 seconds, a 135000 ms timer ticking each second.
        for(int i = storeoldposition;i<elementmin.length;i++)
            total +=  Integer.parseInt(elementmin[i]) * 60;
        for(int i = storeoldposition;i<elementsec.length;i++)
            total += Integer.parseInt(elementsec[i]);

        countcheck = 1;
        Count =  new CountDownTimer((total*1000), 1000) {

            public void onTick(long millisUntilFinished) {
                // With 125000 ms left this is 125, shown as 2 : 5; seconds are not zero-padded.
                Integer amount= (int) (millisUntilFinished/1000);
                int minute = (amount / 60);
                int sec = (amount % 60);
                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(minute) + " : " + String.valueOf(sec) );
            }

            // Clearing countcheck here keeps the cancel paths from cancelling a timer that has
            // already ended.
            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }
        }.start();
    }


    /**
     * Plays the raw resource chaislong as a Ringtone at the end of a pass, using an
     * android.resource URI built from the package name and resource id.
     */
    private void noticsound(){
        Uri notificationsound = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationsound);
        r.play();
    }


    //Auto play
    private void autoplay() {
        // Header is "I", a repeat digit, two burst digits and the interval text. Repeat off, burst
        // on with "3" and interval "10" give "I0" then "03" then "10", so "I00310".
        sendinglist = "I";
        if(repeat ==1) {
            sendinglist += "1";
        }else{
            sendinglist += "0";
        }

        if(brust ==1) {

            // Burst off or empty sends "00"; a single character gets one leading zero; two or more
            // characters are sent as typed.
            if(brusttim.getText().toString().trim().length()!=0) {
                String brusttime = brusttim.getText().toString();
                if (brusttime.equals("")) {
                    sendinglist += "00";
                } else {
                    if (brusttime.length() < 2) {
                        sendinglist += "0" + brusttime;
                    } else {
                        sendinglist += brusttime;
                    }
                }
            } else {
                sendinglist += "00";
            }

        }else{
            sendinglist += "00";
        }
        // An empty interval appends nothing, so the header then ends after the burst digits.
        if(intervaltim.getText().toString().trim().length()!=0) {
            String intervaltime = intervaltim.getText().toString();
            if (intervaltime.equals("")) {
                sendinglist += "0";
            } else {
                sendinglist += intervaltime;
            }
        }

        // The header goes out at once on the UI thread; the element lines follow from the
        // background task.
        bt.send(sendinglist);
            sendbuffer.clear();
            for (int sendingcolcounter = 0; sendingcolcounter < elements.length; sendingcolcounter++) {
                String sendingcolname = null;
                // Channel "1", "2" and "3" become the prefixes B, E and L, the same letters the
                // row click uses.
                if (laserarr.get(sendingcolcounter).equals("1")) {
                    sendingcolname = "B";
                }else if(laserarr.get(sendingcolcounter).equals("2")) {
                    sendingcolname = "E";
                }else if(laserarr.get(sendingcolcounter).equals("3")) {
                    sendingcolname = "L";
                }

                // Unlike the row click, the colour here is used as stored, without upper-casing.
                String colorcode = getcolor(elementlist.get(sendingcolcounter).get("element_id").toString());

                // pad the colour code to six digits
                if(colorcode.length() ==1) {
                    sendingcolname += "00000";
                }else if(colorcode.length() ==2) {
                    sendingcolname += "0000";
                }else if(colorcode.length() ==3) {
                    sendingcolname += "000";
                }else if(colorcode.length() ==4) {
                    sendingcolname += "00";
                }else if(colorcode.length() ==5) {
                    sendingcolname += "0";
                }
                sendingcolname += colorcode;
                // Appends the element's total seconds: channel "2", colour "FF00", 1 minute 5
                // seconds give "E00FF0065".
                sendingcolname += String.valueOf(((Integer.valueOf(elementmin[sendingcolcounter])*60) + Integer.valueOf(elementsec[sendingcolcounter])));

                sendbuffer.add(sendingcolname);
            }
            // Starts the background sender that drains sendbuffer.
            new PlaymodeLPanelBasic.sendinglist().execute();


    }


    /**
     * Rebuilds the element arrays, maps and ListView for savelist_id, and wires the click and
     * long-click handlers.
     */
    private void listadapter() {

        elementlist.clear();
        laserarr.clear();
        // laserarr is refilled by its own def_program query for the same playlist, so its indexes
        // follow the element rows read below.
        getlaser();

        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try{
            // Column 0 of def_program is the element id, column 2 the minutes and column 3 the
            // seconds.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='" + savelist_id + "'",null);
            defplaylist_cursor.moveToFirst();
            if(defplaylist_cursor != null ) {
                if  (defplaylist_cursor.moveToFirst()) {
                    do {
                        elementarray.add(defplaylist_cursor.getString(0));
                        elementarraymin.add(defplaylist_cursor.getString(2));
                        elementarraysec.add(defplaylist_cursor.getString(3));
                    }while (defplaylist_cursor.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

        // All three arrays are sized by the element count, one entry per def_program row.
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementmin = elementarraymin.toArray(new String[elementarray.size()]);
        elementsec = elementarraysec.toArray(new String[elementarray.size()]);

        elementarray.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        // Each map gets its own instance; reusing one map would make every row show the last
        // element.
        for(int i = 0 ;i<elements.length;i++){
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i]);
            elementmap.put("element_min", elementmin[i]);
            elementmap.put("element_sec", elementsec[i]);
            elementlist.add(elementmap);

        }
        String COLUMNS_TO_BE_BOUND[] = new String[] {"element_id", "element_min"};
        int DATA_FIELD_IDS[] = new int[] {R.id.list,R.id.num};

        // The bound columns are only used by SimpleAdapter's default view; getView below fills
        // both text views itself.
        categorieslist = new SimpleAdapter(this, elementlist , R.layout.row_listincludenumber, COLUMNS_TO_BE_BOUND ,DATA_FIELD_IDS) {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);

                // Each row draw looks up the element's name in the library database.
                String elementname = getname( elementlist.get(position).get("element_id"));
                String hex = null;
                // The row colour follows the channel value: "1", "2" and "3" map to three fixed
                // hex colours used for both texts.
                if(laserarr.get(position).equals("1")){
                    hex = new String("#ff0000");
                }else if(laserarr.get(position).equals("2")){
                    hex = new String("#ffa800");
                }else if(laserarr.get(position).equals("3")){
                    hex = new String("#fff000");
                }
                TextView list = (TextView) convertView.findViewById(R.id.list);
                list.setText(elementname);
                TextView Num = (TextView) convertView.findViewById(R.id.num);
                // Duration shown as minutes : seconds exactly as stored.
                Num.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));
                list.setTextColor(Color.parseColor(hex));
                Num.setTextColor(Color.parseColor(hex));
                return convertView;
            }
        };

        list_viewcate.setAdapter(categorieslist);

        // Tapping a row, or the playing task's performItemClick, sends the prefix letter for the
        // row's channel, the upper-cased colour and a comma, only when connected.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int positionclick, long id) {

                String ide = elementlist.get(positionclick).get("element_id").toString();
                String colorcode = getcolor(ide).toUpperCase();

                if(connectstat == 1) {
                    if(laserarr.get(positionclick).equals("1")) {
                        bt.send("B" + colorcode + ",");
                    }else if(laserarr.get(positionclick).equals("2")){
                        bt.send("E" + colorcode + ",");
                    }else if(laserarr.get(positionclick).equals("3")){
                        bt.send("L" + colorcode + ",");
                    }
                }
            }
        });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press while playing pauses the run (checkpause becomes 1) so Play resumes
                // at the same element afterwards.
                if((checkplaybtn==1)||(checkpause==1)){
                    if(countcheck!=0) {
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if(connectstat == 1) {
                        bt.send("B0,");
                    }

                    checkpause =1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }

                String ide = elementlist.get(position).get("element_id").toString();
                String head = getname(ide);
                String[] des = checkdes(ide);
                // Elements with no description skip the menu and go straight to the channel
                // chooser.
                if((des[0]==null)||(des[0].isEmpty())){
                    chooselaser(position);
                }else {
                    popup(position, head, des[0], des[1]);
                }

                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
        });
        list_viewcate.invalidateViews();
    }

    /**
     * Shows a focusable popup with the element name, description and remark; any exception while
     * building it is printed and ignored.
     */
    @SuppressLint("InflateParams")
    private void initiatePopupWindow(String head, String des, String rem) {
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup)findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView txt = (TextView)layout.findViewById(R.id.txtView);
            txt.setText(head);
            TextView txtdes = (TextView)layout.findViewById(R.id.des);
            txtdes.setText(des);
            TextView txtrem = (TextView)layout.findViewById(R.id.rem);
            // A null or empty remark is shown as "-".
            if((rem==null)||(rem.isEmpty())){
                txtrem.setText("-");
            }else {
                txtrem.setText(rem);
            }
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns description (column 3) and remark (column 4) of the element table row matching ide;
     * with several matches the last row wins, with none both are null.
     */
    private String[] checkdes(String ide) {

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String des = null , rem = null;
        try{
            // The match uses LIKE, so % or _ in ide would act as wildcards.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + ide +"'",null);
            cursor_library.moveToFirst();

            if(cursor_library != null ) {
                if  (cursor_library.moveToFirst()) {
                    do {
                        des = cursor_library.getString(3);
                        rem = cursor_library.getString(4);
                    }
                    while (cursor_library.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        return new String[]{des,rem};
    }

    /**
     * Returns column 2, the element's name, from the last matching element row, or null when
     * nothing matches.
     */
    private String getname(String ide) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String name = null;
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + ide +"'",null);
            cursor_library.moveToFirst();
            if(cursor_library != null ) {
                if  (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);

                    }
                    while (cursor_library.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * Returns column 8, the element's colour code as stored, from the last matching row, or null
     * when nothing matches.
     */
    private String getcolor(String ide) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String col = null;
        try{
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + ide +"'",null);

            cursor_library.moveToFirst();

            if(cursor_library != null ) {
                if  (cursor_library.moveToFirst()) {
                    do {
                        col = cursor_library.getString(8);
                    }
                    while (cursor_library.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }

        return col;

    }


    /**
     * Reloads laserarr with column 4 of each def_program row of savelist_id, in query order,
     * giving one channel value per element.
     */
    private void getlaser() {
        laserarr.clear();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try{
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='" + savelist_id + "'",null);
            defplaylist_cursor.moveToFirst();
            if(defplaylist_cursor != null ) {
                if  (defplaylist_cursor.moveToFirst()) {
                    do {
                        laserarr.add(defplaylist_cursor.getString(4));
                    }while (defplaylist_cursor.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
    }

    /**
     * Two-item menu from menuitems. Item 0 shows the description popup, and any other item opens the
     * channel chooser.
     */
    private void popup(final int positionclick, final String headnae, final String des,final String rem) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems , new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // initiatePopupWindow gets the name, description and remark from the long-press
                // handler.
                if(which == 0) {
                    initiatePopupWindow(headnae,des,rem);
                }else {
                    chooselaser(positionclick);
                }
            }
        });
        builder.show();
    }


    /**
     * Lets the user move one element to another channel: which 0, 1 or 2 becomes "1", "2" or "3".
     */
    private void chooselaser(final int positionclick){

        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.lightselection));
        builder1.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The change lives only in laserarr; it is written to the database only when the
                // list is saved through savetopreset.
                laserarr.set(positionclick, String.valueOf(which + 1));
                // Redraws the rows so the changed element takes its new channel colour.
                list_viewcate.invalidateViews();
                String ide = elementlist.get(positionclick).get("element_id").toString();
                String colorcode = getcolor(ide).toUpperCase();

                // When connected, the element's colour is sent at once with the new channel's
                // prefix.
                if(connectstat == 1) {
                    if(laserarr.get(positionclick).equals("1")){

                        bt.send("B"+ colorcode + ",");
                    }else if(laserarr.get(positionclick).equals("2")){

                        bt.send("E"+ colorcode + ",");
                    }
                    else if(laserarr.get(positionclick).equals("3")){

                        bt.send("L"+ colorcode + ",");
                    }
                }

            }
        });
        builder1.show();

    }





    /**
     * Loads the profile picture path from session_info column 11. The last matching row wins.
     * A query error shows a notice; profiles may then stay null, and onCreate shows no picture.
     */
    private void datapulling() {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try{
            // Reads the session chosen in the "session" preferences; session_id must already be
            // set.
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='" + session_id + "'",null);
            session_cursor.moveToFirst();

            if(session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        profiles = session_cursor.getString(11);
                    }while (session_cursor.moveToNext());
                }
            }

        }catch (SQLiteException se){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            session_cursor.close();
            session_db.close();
        }

    }

    /**
     * Asks for a name for the saved copy, prefilled with the playlist name; Save writes it through
     * savetopreset, Cancel saves nothing.
     */
    private void editn() {
        AlertDialog.Builder altdial = new AlertDialog.Builder(this);
        altdial.setTitle(getResources().getString(R.string.editname));
        altdial.setMessage(getResources().getString(R.string.presetnameedit));

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText(basicname);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        altdial.setView(input);
        altdial.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                savetopreset(name);
            }
        });

        altdial.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        editnamewindow = altdial.create();
        editnamewindow.show();
    }

    /**
     * Saves the shown playlist as a new session list: one session_list row, then one
     * session_element row per element.
     */
    private void savetopreset(String name) {

        Calendar c = Calendar.getInstance();
        // Stamp in day-month-year and 24-hour time, stored in the date column.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues value_savelist = new ContentValues();
        // Type 4 and totalscan 1 are fixed for lists saved from this screen; the description is
        // the selected playlist's description.
        value_savelist.put("type", 4);
        value_savelist.put("session_id", session_id);
        value_savelist.put("totalscan", 1);
        value_savelist.put("savelist_name",name);
        value_savelist.put("date", formattedDate);
        value_savelist.put("description", basicdes);
        session_db.insert("session_list", null, value_savelist);

        // the id of the row just inserted is the last one in the table
        int savelistid = 0;
        try {
            // The query reads every row of session_list and keeps column 0 of the last one.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list",null);
            session_cursor.moveToFirst();
            if(session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        savelistid = session_cursor.getInt(0);
                    }while (session_cursor.moveToNext());
                }
            }

        }catch (SQLiteException se){
        }finally{
            session_cursor.close();
        }

        // Each element keeps its minutes, seconds and current channel value (the color column) and
        // its index as location; list_id and time are 0 and group_id is 11.
        for(int k = 0;k< elementlist.size();k++) {
            ContentValues value_list = new ContentValues();
            value_list.put("savelist_id", savelistid);
            value_list.put("list_id", 0);
            value_list.put("element_id", elementlist.get(k).get("element_id").toString());
            value_list.put("time", 0);
            value_list.put("min", elementlist.get(k).get("element_min").toString());
            value_list.put("sec", elementlist.get(k).get("element_sec").toString());
            value_list.put("color", laserarr.get(k).toString());
            value_list.put("location", k);
            value_list.put("group_id", 11);

            session_db.insert("session_element", null, value_list);

        }

        session_db.close();


        // The toast is the typed name followed by the generated text.
        Toast.makeText(getApplicationContext(), name + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }


    //send auto play list
    private class sendinglist extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Waits one second before each line; only lines at index 0 to 99 are sent, so a list
            // of three lines takes about three seconds.
            int j = sendbuffer.size();
            for(int i = 0;i<j;i++){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(i < 100){
                    bt.send(sendbuffer.get(i).toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // One more second on the UI thread before "S" is sent and the loading dialog closes.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bt.send("S");
            dialog.dismiss();
        }
    }

    //Playing
    private class playing extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Selecting the row and calling performItemClick runs the list's click listener, which
            // sends that element's colour when connected.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                // Duration in ms: minutes "1" and seconds "30" give (60 + 30) * 1000 = 90000.
                int i = (Integer.valueOf(elementmin[storeoldposition])*60 + Integer.valueOf(elementsec[storeoldposition]) )* 1000;
                Thread.sleep(i);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            int j = elements.length;

            int k = j-1;
            // Before the last element the position advances and a new task replaces presetprocess.
            if(storeoldposition < k){

                storeoldposition++;
                presetprocess = new playing().execute();

            }else{
                // Sound marks the end of a full pass before repeat, burst or stop is decided.
                noticsound();
                // Repeat restarts from element 0 with a fresh countdown. A non-empty, non-zero
                // interval first sends "B0," when connected. The restart is posted after the
                // interval, so the UI thread is not held.
                if(repeat==1){
                    {
                        int pauseitv = 0;
                        if(intervaltim.getText().toString().trim().length()!=0) {
                            pauseitv = Integer.parseInt(intervaltim.getText().toString());
                            if (pauseitv != 0) {
                                if (connectstat == 1) {
                                    bt.send("B0,");
                                }
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The restart goes ahead only if play is still on and no other
                                // task has replaced this one during the interval.
                                if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
                                    storeoldposition = 0;
                                    counting();
                                    presetprocess = new playing().execute();
                                }
                            }
                        }, pauseitv*1000);
                    }
                }else {
                    // Burst plays the list brustpoint times: the field is read at each pass end
                    // and rewritten one lower on each restart.
                    if (brust == 1) {
                        int brustpoint = 0;
                        if(brusttim.getText().toString().trim().length()!=0) {
                            brustpoint = Integer.parseInt(brusttim.getText().toString());
                        }
                        // With "3" the field becomes "2" then "1", and the third pass end, reading
                        // 1, falls to the stop branch, giving three passes in all.
                        if (brustpoint > 1) {
                            {
                                int pauseitv = 0;
                                // A non-zero interval sends "B0," before the wait, as in the
                                // repeat branch; an empty interval restarts without delay.
                                if(intervaltim.getText().toString().trim().length()!=0) {
                                    pauseitv = Integer.parseInt(intervaltim.getText().toString());
                                    if (pauseitv != 0) {
                                        if (connectstat == 1) {
                                            bt.send("B0,");
                                        }
                                    }
                                }
                                final int left = brustpoint-1;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        // Same guard as the repeat restart, so a stop or new play
                                        // during the interval prevents this restart.
                                        if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
                                            storeoldposition = 0;

                                            brusttim.setText(String.valueOf(left));
                                            counting();
                                            presetprocess = new playing().execute();
                                        }
                                    }
                                }, pauseitv * 1000);
                            }
                        } else {

                            // Last burst pass: the panel gets "B0,", the state returns to stopped
                            // and the burst box is unchecked.
                            if (connectstat == 1) {
                                bt.send("B0,");
                            }


                            storeoldposition = 0;
                            checkplaybtn = 0;
                            checkpause =0;
                            brustcheck.setChecked(false);
                            brust = 0;
                            text4.setText(getResources().getString(R.string.play));
                            imgButton4.setImageResource(R.drawable.icoplay);
                            running.setVisibility(View.GONE);

                        }

                    } else {

                        // Plain end of a single pass: sends "B0," when connected and returns to
                        // the stopped state at position 0.
                        if (connectstat == 1) {
                            bt.send("B0,");
                        }

                        storeoldposition = 0;
                        checkplaybtn = 0;
                        checkpause =0;
                        text4.setText(getResources().getString(R.string.play));
                        imgButton4.setImageResource(R.drawable.icoplay);
                        running.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * Stops the BluetoothSPP service and disconnects; callers run it only where the BluetoothSPP
     * object was created.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }

    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // With "No device" no BluetoothSPP object was made, so the disconnect is skipped.
        if(!lpanel.equals("No device")){
            clearblu();
        }
    }

    /**
     * Back mirrors the exit button: when connected the keep/discard dialog opens and the key is
     * consumed; otherwise playback stops and the activity finishes.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                if(connectstat==1) {
                    alert.show();
                    return true;
                }else{
                    if((checkplaybtn==1)||(checkpause==1)){
                        if(countcheck!=0) {
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }
                    getback =1;
                    finish();

                }
                break;
        }

        return super.onKeyDown(keycode,e);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving by any route other than the exit paths, which set getback, stops playback and
        // finishes the activity instead of leaving it running in the background.
        if (getback == 0) {
            if ((checkplaybtn == 1) || (checkpause == 1)) {
                if(countcheck!=0) {
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }
            finish();
        }
    }

}
