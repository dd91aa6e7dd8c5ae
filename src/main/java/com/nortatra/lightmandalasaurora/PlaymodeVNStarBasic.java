/*
 * Plays a stored program of light elements on a Bluetooth serial device, and lets the user change
 * each element's light and save the result as a session. onCreate applies the saved language,
 * fills a spinner with the play_type 3 playlists, and calls listadapter, which loads the chosen
 * program's element ids, minutes, seconds and light codes into parallel index-matched structures
 * behind the list view. Play starts a CountDownTimer through counting() and a chain of playing
 * tasks, one per element, each clicking its row to send that element's command and then sleeping
 * its duration. Autoplay instead sends a header, one command per element and then "S" to the
 * device. The flags checkplaybtn, checkpause and countcheck, with presetprocess, are shared by
 * every stop path, and getback tells onPause whether the activity is already finishing on purpose.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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

public class PlaymodeVNStarBasic extends Activity {

    /**
     * Created only when nstar names a device; onDestroy checks the same condition before clearblu
     * touches it.
     */
    private BluetoothSPP bt;

    /**
     * The task now driving playback, either a playing step or the wait started by restartafter.
     * Stop paths cancel it only while checkplaybtn or checkpause is 1, since before the first Play
     * it is still null.
     */
    private AsyncTask presetprocess;
    /**
     * Id of the def_playlist row on show. It comes from the intent extra, is replaced on each
     * spinner selection, and keys the def_program queries by play_id.
     */
    private int savelist_id;
    /**
     * One map per def_program row with element_id, element_min and element_sec; position i here
     * matches laserarr, elements, elementmin and elementsec at i.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    private ListView list_viewcate = null;
    private SimpleAdapter categorieslist;
    /**
     * Set to 1 only in onDeviceConnected and never cleared in this class; sends outside the
     * Bluetooth dialogs check it first.
     */
    private int connectstat = 0;
    private Dialog dialog;
    private ProgressBar running;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    /**
     * Screen size in pixels, used to size the description popup.
     */
    private int swidth, sheight;
    private int lang;
    /**
     * Saved device name from preferences, or the "No device" sentinel when none is saved or
     * nstarac is 0.
     */
    private String nstar;
    /**
     * Scratch lists that listadapter fills from the cursor, copies into the arrays and then
     * clears.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * Light code per element as text, "1" to "3" for the three optnon choices; it is read from
     * column 4 of def_program and overwritten by chooselaser.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * storeoldposition is the index of the element now playing and is kept across a pause;
     * checkplaybtn is 1 while playing, checkpause is 1 while paused, repeat and brust mirror the
     * two checkboxes, getback is 1 once an exit is under way, countcheck is 1 while Count runs,
     * and nstarac of 0 disables Bluetooth.
     */
    private int storeoldposition = 0, checkplaybtn = 0, checkpause = 0, repeat = 0, brust = 0, getback = 0, countcheck = 0, nstarac;
    private CheckBox repearcheak, brustcheck;
    private EditText brusttim, intervaltim;
    private TextView numcountdown;
    private DbHelperDefPlaylist defplaylist_helper;
    private SQLiteDatabase defplaylist_db;
    private Cursor defplaylist_cursor;
    /**
     * Per-element commands built by autoplay and sent one at a time by the sendinglist task.
     */
    private ArrayList<String> sendbuffer = new ArrayList<String>();
    private ImageButton imgButton3, imgButton4, imgButton5, imgButton6;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private Cursor cursor_library, session_cursor;
    private SQLiteDatabase sql_library, session_db;
    private AlertDialog alert, alert1, alertreset, editnamewindow;
    /**
     * sendinglist holds the autoplay header; basicname and basicdes come from the selected
     * playlist; profiles is the image path read by datapulling.
     */
    private String sendinglist, basicdes, basicname, formattedDate, profiles;
    private int session_id;
    /**
     * Countdown of the remaining play time, recreated by counting() on each start or restart.
     */
    private CountDownTimer Count;
    /**
     * Arrays copied from the scratch lists in listadapter; all three have the element count as
     * their length.
     */
    private String[] elements, elementmin, elementsec;
    private TextView text4;
    /**
     * menuitems is the two-entry properties menu used by popup; optnon holds the three light
     * choices, and a choice's index plus one gives its light code.
     */
    private CharSequence menuitems[], optnon[];


    /**
     * Builds the whole screen. Locale comes first, then the data loads and views, then the
     * Bluetooth connection, and last the listeners and dialogs that act on that shared state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts the StrictMode thread checks; this class runs its database queries on the main
        // thread, including those made from the list adapter's getView.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Language index 0 to 6; any other value leaves config.locale unset, and
        // updateConfiguration then applies that empty locale.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); //load language
        lang = settings.getInt("language", 0);
        nstar = settings.getString("nstar", "No device");

        // change locale
        Configuration config = new Configuration();
        if (lang == 0) { //english
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) { //traditional chinese
            config.locale = new Locale("zh", "TW");
        } else if (lang == 2) { //japan
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) { //russian
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) { //Hungarian
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) { //vietnam
            config.locale = new Locale("vi", "VN");
        } else if (lang == 6) { //simplified chinese
            config.locale = Locale.CHINESE;
        }
        // Has to run before the getString calls and setContentView below, so the menu texts and
        // the layout use the chosen locale.
        getResources().updateConfiguration(config, null);

        menuitems = new CharSequence[]
                {
                        getResources().getString(R.string.description),
                        getResources().getString(R.string.lightselection)
                };

        optnon = new CharSequence[]
                {
                        getResources().getString(R.string.vn),
                        getResources().getString(R.string.violet),
                        getResources().getString(R.string.nearinfrared)
                };
        setContentView(R.layout.activity_playmoderstarbasic);

        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);

        // session_id must be read before datapulling, which queries session_info by it.
        SharedPreferences sessionsettings = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE); //load session id
        session_id = sessionsettings.getInt("session_id", 0);

        // Fills profiles, which is read a few lines below to show the profile image.
        datapulling();

        SharedPreferences nstarset = getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE);
        nstarac = nstarset.getInt("nstarac", 0);

        // An nstarac of 0 overrides any saved device name, so no BluetoothSPP is created and
        // connectstat stays 0.
        if (nstarac == 0) {
            nstar = "No device";
        }

        ImageView im = (ImageView)findViewById(R.id.logoscan);
        im.setImageResource(R.drawable.icovnstar);

        TextView textheader = (TextView)findViewById(R.id.heading);
        textheader.setText(getResources().getString(R.string.mandalavnstar));

        ImageView ima =(ImageView)findViewById(R.id.profileshow);

        // A missing or empty path leaves the layout's own image in place.
        if (profiles != null && !profiles.isEmpty() ) {
            ima.setImageBitmap(BitmapFactory.decodeFile(profiles));
        }

        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();  // deprecated
        sheight = display.getHeight(); // deprecated

        // Non-cancelable loading dialog. It is shown while connecting and dismissed on connect, on
        // failure or at once when there is no device; the exit and autoplay paths reuse it.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(this.getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Intent intentget = getIntent();
        // Defaults to 0 when the extra is absent.
        savelist_id = intentget.getIntExtra("savelist_id", 0);

        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);
        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);

        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imgButton5 = (ImageButton) findViewById(R.id.imageButton5);

        text4 = (TextView) findViewById(R.id.text4);

        list_viewcate = (ListView) findViewById(R.id.listview);

        numcountdown = (TextView) findViewById(R.id.numcountdown);

        final Spinner spinner = (Spinner) findViewById(R.id.listselector);

        ArrayList<String> myListop = new ArrayList<String>();
        ArrayList<String> myListname = new ArrayList<String>();
        ArrayList<String> myListdes = new ArrayList<String>();

        defplaylist_helper = new DbHelperDefPlaylist(PlaymodeVNStarBasic.this);

        // create or open database
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try {

            //extracting data
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_type='3'", null);
            // The moveToFirst here and the null check are repeated by the loop below, which does
            // the actual iteration.
            defplaylist_cursor.moveToFirst();

            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        myListop.add(defplaylist_cursor.getString(0));
                        myListname.add(defplaylist_cursor.getString(1));
                        myListdes.add(defplaylist_cursor.getString(3));
                    } while (defplaylist_cursor.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

        // The overrides only call super, so the rows render as the stock spinner items.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListname) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return super.getView(position, convertView, parent);

            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        int indexer;
        // The playlist passed in has to be among the play_type 3 rows; if it is not, indexOf gives
        // -1 and the get calls below throw.
        indexer = myListop.indexOf(String.valueOf(savelist_id));
        basicname = myListname.get(indexer).toString();
        basicdes = myListdes.get(indexer).toString();
        // listadapter is called directly after this, so the list shows the intent's playlist at
        // once.
        spinner.setSelection(indexer);

        listadapter();

        // A new selection first stops any playback the same way the stop button does, with the
        // position reset to 0 and the #000000 command sent when connected, and then reloads the
        // list for the new playlist.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                if (checkplaybtn == 1 || checkpause == 1) {

                    storeoldposition = 0;

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if (connectstat == 1) {
                        bt.send("#000000");
                    }

                    checkpause = 0;
                    checkplaybtn = 0;

                    numcountdown.setText("");

                    running.setVisibility(View.GONE);

                }

                // Ids in myListop are numeric text, which parseInt needs.
                int index = Integer.parseInt(myListop.get(arg2));

                savelist_id = index;

                basicname = myListname.get(arg2).toString();
                basicdes = myListdes.get(arg2).toString();

                listadapter();

            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do Nothing
            }
        });


        // Shown before the connection attempt; the "No device" branch dismisses it at once.
        dialog.show();

        if (nstar.equals("No device")){

            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectvnstar), Toast.LENGTH_SHORT).show();

        } else {

            //prepare bluetooth
            bt = new BluetoothSPP(this);
            //setup bluetooth communication
            bt.setupService();
            bt.startService(false);
            //connect to the saved device
            bt.autoConnect(nstar);

            // On connect, connectstat becomes 1, which enables the exit dialog, autoplay and every
            // command send.
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {

                    connectstat = 1;
                    dialog.dismiss();

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceDisconnected() {
                }

                // On failure the service is stopped and connectstat stays 0, so playback still
                // runs its timers but sends nothing.
                public void onDeviceConnectionFailed() {

                    dialog.dismiss();

                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectvnstar), Toast.LENGTH_SHORT).show();

                }
            });

        }

        // Repeat and burst exclude each other: checking one unchecks the other box and clears its
        // flag, and unchecking only clears its own flag.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    repeat = 1;
                    brustcheck.setChecked(false);
                    brust = 0;
                } else {
                    repeat = 0;
                }
            }
        });

        brustcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat = 0;
                } else {
                    brust = 0;
                }
            }
        });

        // Exit dialog, shown only when connected. Keep stops playback, disconnects without sending
        // anything, then finishes after 2 seconds; Discard sends #000000 and disconnects before
        // finishing.
        AlertDialog.Builder alep = new AlertDialog.Builder(this);
        alep.setTitle(getResources().getString(R.string.app_name));
        alep.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        alep.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {

                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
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
                        //after set time finish play page and return to original page
                        dialog.dismiss();
                        // getback is set before finish so onPause, which runs during finishing,
                        // does not repeat the stop and finish.
                        getback = 1;
                        finish();
                    }
                }, 2000);

                di.dismiss();

            }
        });

        // Discard timeline: #000000 is sent after 500 ms, the link is closed 1000 ms later and the
        // activity finishes 500 ms after that, about 2 seconds in all, so the command is sent
        // before the disconnect.
        alep.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {

                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    presetprocess.cancel(true);
                }

                dialog.show();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bt.send("#000000");

                        // This inner handler shadows the outer one and is reused for the last 500
                        // ms step.
                        final Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                clearblu();

                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        getback = 1;
                                        finish();
                                    }
                                }, 500);

                            }
                        }, 1000);


                    }
                }, 500);

            }
        });

        alert = alep.create();

        // Close button: when connected it asks keep or discard; otherwise it stops any playback
        // and leaves at once.
        ImageButton imgbot1 = (ImageButton) findViewById(R.id.imageButton1);
        imgbot1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (connectstat == 1) {
                    alert.show();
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
        });

        // Stops playback fully, resetting the position, before asking for a name, so the saved
        // session reflects a stopped program.
        imgButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (checkplaybtn == 1 || checkpause == 1) {
                    storeoldposition = 0;

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if (connectstat == 1) {
                        bt.send("#000000");
                    }

                    checkpause = 0;
                    checkplaybtn = 0;

                    numcountdown.setText("");

                    running.setVisibility(View.GONE);

                }

                editn();
            }
        });

        // Play/pause toggle. Play recomputes the countdown from storeoldposition and starts a
        // playing task there, so after a pause the paused element plays again from its start for
        // its full duration.
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (checkplaybtn == 0) {

                    counting();

                    checkplaybtn = 1;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    // A fresh playing instance each time, because an AsyncTask runs only once.
                    presetprocess = new playing().execute();
                    running.setVisibility(View.VISIBLE);

                } else {

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if (connectstat == 1) {
                        bt.send("#000000");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;

                    numcountdown.setText("");

                    running.setVisibility(View.GONE);

                }
            }

        });

        // Reset dialog, shown by imgButton3 only while playing or paused; Yes stops playback and
        // rewinds to the first element.
        AlertDialog.Builder alepreset = new AlertDialog.Builder(this);

        alepreset.setTitle(getResources().getString(R.string.app_name));
        alepreset.setMessage(getResources().getString(R.string.confirmtoresetsession));
        alepreset.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            // The dialog parameter shadows the loading dialog field, so this dismiss closes only
            // the alert.
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                storeoldposition = 0;

                if (countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }

                presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);

                if (connectstat == 1) {
                    bt.send("#000000");
                }

                checkpause = 0;
                checkplaybtn = 0;

                numcountdown.setText("");

                running.setVisibility(View.GONE);

            }
        });

        alepreset.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertreset = alepreset.create();

        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (checkplaybtn == 1 || checkpause == 1) {

                    alertreset.show();

                }

            }
        });

        // Autoplay confirm: Start shows the loading dialog, which the sendinglist task dismisses
        // after the last command.
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);

        alertDialog1.setTitle(getResources().getString(R.string.app_name));
        alertDialog1.setMessage(getResources().getString(R.string.startautoplay));
        alertDialog1.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {

                dialog.show();

                autoplay();

            }
        });

        alertDialog1.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert1 = alertDialog1.create();

        // Autoplay is offered only once the device is connected.
        imgButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (connectstat == 1) {
                    alert1.show();
                }

            }
        });

    }

    /**
     * Sums the minutes and seconds from storeoldposition to the last element and counts that down
     * once a second. Example: minutes {1, 0} and seconds {30, 45} from position 0 give 60 + 30 + 0
     * + 45 = 135 s, shown as "2 : 15"; seconds are not zero-padded, so 125 s shows "2 : 5".
     */
    private void counting() {

        int counter = 0;

        for (int i = storeoldposition; i < elementmin.length; i++) {
            counter = counter + (Integer.parseInt(elementmin[i]) * 60);
        }

        for (int i = storeoldposition; i < elementsec.length; i++) {
            counter = counter + Integer.parseInt(elementsec[i]);
        }

        // Marks Count as running, so stop paths know to cancel it.
        countcheck = 1;

        Count = new CountDownTimer((counter * 1000), 1000) { // 1000 = 1 second interval

            public void onTick(long millisUntilFinished) {

                // Whole seconds left, truncated; the display can skip or repeat a second when
                // ticks drift.
                Integer cou = (int) (millisUntilFinished / 1000);

                int min = cou / 60;
                int sec = cou % 60;

                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(min) + " : " + String.valueOf(sec));

            }

            // Clears countcheck so later stop paths skip cancelling a timer that has already
            // finished.
            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }

        };

        Count.start();

    }

    /**
     * Plays the raw sound resource once, when the last element of a run ends.
     */
    private void noticsound() {
        // notification sound stored as a raw resource
        Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    private void autoplay() {

        // The header command is "I", then the repeat flag digit, then the burst count padded to
        // two digits, then the raw interval text. For example, repeat off, burst on with "3" and
        // interval "10" give "I00310". With burst on but its field blank, "00" is added for
        // burst.
        sendinglist = "I";

        if (repeat == 1) {
            sendinglist += "1";
        } else {
            sendinglist += "0";
        }

        if (brust == 1) {

            // With burst on, a burst value of two or more characters is appended as typed, so "12"
            // stays "12" and "123" makes the header longer.
            if (brusttim.getText().toString().trim().length() != 0) {

                String bustim = brusttim.getText().toString();

                if (bustim.equals("")) {
                    sendinglist += "00";
                } else {

                    if (bustim.length() < 2) {
                        sendinglist = sendinglist + "0" + bustim;
                    } else {
                        sendinglist += bustim;
                    }

                }

            } else {
                sendinglist += "00";
            }

        } else {
            sendinglist += "00";
        }

        // An interval field that is blank after trimming appends nothing, so the header then ends
        // with the burst digits.
        if (intervaltim.getText().toString().trim().length() != 0) {

            String inval = intervaltim.getText().toString();

            if (inval.equals("")) {
                sendinglist += "0";
            } else {
                sendinglist += inval;
            }

        }

        bt.send(sendinglist);

        // Cleared first so an earlier autoplay's commands are not sent again.
        sendbuffer.clear();

        //one command per element: light, color and duration in seconds

        for (int i = 0; i < elements.length; i++) {

            String laser;
            // Each command is "#0" plus the light code plus the uppercase color from the library
            // plus the total seconds; for light code 2 with 1 min and 5 s the command starts "#02"
            // and ends in "65".
            laser = "#0" + laserarr.get(i);
            laser = laser + getcolor(elementlist.get(i).get("element_id").toString()).toUpperCase();
            laser = laser + String.valueOf((Integer.valueOf(elementmin[i]) * 60) + Integer.valueOf(elementsec[i]));
            sendbuffer.add(laser);

        }

        // The commands are sent from a background task spaced 1.5 s apart, so the loading dialog
        // stays up until they are all sent.
        new sendinglist().execute();

    }

    /**
     * Rebuilds the element list for savelist_id. laserarr is reloaded from the database here, so
     * any light choices made in chooselaser and not saved are lost on each reload.
     */
    private void listadapter() {

        //reset value
        elementlist.clear();
        laserarr.clear();
        // getlaser runs the same def_program query, so laserarr gets its codes in the same row
        // order as the elements loaded below.
        getlaser();

        defplaylist_helper = new DbHelperDefPlaylist(this);

        // create or open database
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try {

            //extracting data
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='" + savelist_id + "'", null);
            defplaylist_cursor.moveToFirst();

            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        // Columns 0, 2 and 3 give element id, minutes and seconds.
                        elementarray.add(defplaylist_cursor.getString(0));
                        elementarraymin.add(defplaylist_cursor.getString(2));
                        elementarraysec.add(defplaylist_cursor.getString(3));

                    } while (defplaylist_cursor.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }


        elements = elementarray.toArray(new String[elementarray.size()]);
        // All three lists grow together in the loop above, so sizing by elementarray fits each of
        // them.
        elementmin = elementarraymin.toArray(new String[elementarray.size()]);
        elementsec = elementarraysec.toArray(new String[elementarray.size()]);

        // Cleared so the next reload starts from empty lists; the arrays keep the data.
        elementarray.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        for (int i = 0; i < elements.length; i++) {

            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i]);
            elementmap.put("element_min", elementmin[i]);
            elementmap.put("element_sec", elementsec[i]);
            elementlist.add(elementmap);

        }

        // The SimpleAdapter's own binding is replaced by getView, which looks up each element's
        // name in the library database per row and colors both texts by the row's light code.
        categorieslist =  new SimpleAdapter(PlaymodeVNStarBasic.this, elementlist, R.layout.row_listincludenumber, new String[] {"element_id", "element_min"}, new int[] {R.id.list, R.id.num}){

            @Override
            public View getView(int position, View convertView, ViewGroup parent){

                if (convertView == null){

                    LayoutInflater inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }

                String name = getname(elementlist.get(position).get("element_id"));

                String layercolor;

                // Codes "1", "2" and "3" each pick a text color; any other code gets #000000.
                if (laserarr.get(position).equals("1")) {
                    layercolor = "#ff00ff";
                } else if (laserarr.get(position).equals("2")) {
                    layercolor = "#0000ff";
                } else if (laserarr.get(position).equals("3")) {
                    layercolor = "#ff0000";
                } else {
                    layercolor = "#000000";
                }

                TextView maintext = (TextView) convertView.findViewById(R.id.list);
                maintext.setText(name);

                TextView numbers = (TextView) convertView.findViewById(R.id.num);
                // Shown as "min : sec" exactly as stored, without padding.
                String nums = elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec");
                numbers.setText(nums);

                maintext.setTextColor(Color.parseColor(layercolor));
                numbers.setTextColor(Color.parseColor(layercolor));

                return convertView;

            }

        };

        list_viewcate.setAdapter(categorieslist);

        // A tap sends "#0" plus the light code plus the element's uppercase color when connected,
        // or #000000 for an unknown code. The playing task reaches this through performItemClick
        // to light each element in turn.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                String idsc = elementlist.get(position).get("element_id").toString();
                String colorcode = getcolor(idsc).toUpperCase();

                if (connectstat == 1){
                    if (laserarr.get(position).equals("1")){
                        bt.send("#01" + colorcode);
                    } else if (laserarr.get(position).equals("2")){
                        bt.send("#02" + colorcode);
                    } else if (laserarr.get(position).equals("3")){
                        bt.send("#03" + colorcode);
                    } else {
                        bt.send("#000000");
                    }

                }

            }

        });

        // A long press stops any playback but leaves it marked as paused at the same position,
        // then opens the properties menu when the element has a description, or the light chooser
        // when it has none.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int positionclick, long arg3) {

                if (checkplaybtn == 1 || checkpause == 1) {

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    if (connectstat == 1) {
                        bt.send("#000000");
                    }

                    checkpause = 1;
                    checkplaybtn = 0;

                    numcountdown.setText("");

                    running.setVisibility(View.GONE);

                }

                String idsc = elementlist.get(positionclick).get("element_id").toString();
                final String headName = getname(idsc);

                String[] des = checkdes(idsc);

                if (des[0] != null && !des[0].isEmpty()) {

                    popup(positionclick, headName, des[0], des[1]);

                } else {

                    chooselaser(positionclick);

                }

                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;

            }
        });

        list_viewcate.invalidateViews();

    }

    /**
     * Shows a focusable popup 50 px smaller than the screen in each direction with the element's
     * name, description and remark; a missing or empty remark shows "-".
     */
    private void initiatePopupWindow(String namej, String descr, String remar) {

        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView head = (TextView) layout.findViewById(R.id.txtView);
            head.setText(namej);
            TextView describe = (TextView) layout.findViewById(R.id.des);
            describe.setText(descr);

            TextView remarks = (TextView) layout.findViewById(R.id.rem);

            if (remar == null || remar.isEmpty()) {
                remarks.setText("-");
            } else {
                remarks.setText(remar);
            }

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Closes the popup made by the most recent initiatePopupWindow call.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Returns {description, remark} from columns 3 and 4 of the library row for the element. The
     * match uses LIKE, and when several rows match, the last one read wins; both values stay null
     * when none match.
     */
    private String[] checkdes(String idsc) {

        String descrip = null, remark = null;

        helper_library = new DbHelperLibrary(PlaymodeVNStarBasic.this);

        // create or open database
        sql_library = helper_library.getWritableDatabase();

        try {

            //extracting data
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + idsc + "'", null);
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        descrip = cursor_library.getString(3);
                        remark = cursor_library.getString(4);

                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return new String[]{descrip, remark};

    }

    /**
     * Returns column 2 of the matching library row, or null when none matches; it runs once per
     * visible row from the adapter.
     */
    private String getname(String idsc) {

        String name = null;

        helper_library = new DbHelperLibrary(PlaymodeVNStarBasic.this);

        // create or open database
        sql_library = helper_library.getWritableDatabase();

        try {

            //extracting data
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + idsc + "'", null);
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);

                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return name;

    }

    /**
     * Returns column 8 of the matching library row, or null when none matches. Callers call
     * toUpperCase on the result, so each element on show must exist in the library.
     */
    private String getcolor(String idsc) {

        String color = null;

        helper_library = new DbHelperLibrary(PlaymodeVNStarBasic.this);

        // create or open database
        sql_library = helper_library.getWritableDatabase();

        try {

            //extracting data
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + idsc + "'", null);
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        color = cursor_library.getString(8);

                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return color;
    }

    /**
     * Reloads laserarr with column 4 of each def_program row for savelist_id, in cursor order.
     */
    private void getlaser() {

        laserarr.clear();
        defplaylist_helper = new DbHelperDefPlaylist(this);

        // create or open database
        defplaylist_db = defplaylist_helper.getWritableDatabase();

        try {

            //extracting data
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='" + savelist_id + "'", null);
            defplaylist_cursor.moveToFirst();

            if (defplaylist_cursor != null) {
                if (defplaylist_cursor.moveToFirst()) {
                    do {
                        laserarr.add(defplaylist_cursor.getString(4));
                    } while (defplaylist_cursor.moveToNext());

                }

            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }

    }

    /**
     * Properties menu: item 0 opens the description popup and item 1 opens the light chooser.
     */
    private void popup(final int positionclick, final String headName, final String des, final String rem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeVNStarBasic.this);

        builder.setTitle(this.getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {

                    initiatePopupWindow(headName, des, rem);

                } else {

                    chooselaser(positionclick);

                }

            }
        });

        builder.show();

    }

    /**
     * Sets the element's light code to the chosen index plus one, so the three items give "1", "2"
     * and "3", redraws the rows and, when connected, sends the new command at once. The change
     * stays in memory only until savetopreset writes it or listadapter reloads.
     */
    private void chooselaser(final int positionclick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeVNStarBasic.this);

        builder.setTitle(this.getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                laserarr.set(positionclick, String.valueOf(which + 1));

                list_viewcate.invalidateViews();

                String idsc = elementlist.get(positionclick).get("element_id").toString();
                String colorcode = getcolor(idsc).toUpperCase();

                if (connectstat == 1){
                    if (laserarr.get(positionclick).equals("1")){
                        bt.send("#01" + colorcode);
                    } else if (laserarr.get(positionclick).equals("2")){
                        bt.send("#02" + colorcode);
                    } else if (laserarr.get(positionclick).equals("3")){
                        bt.send("#03" + colorcode);
                    } else {
                        bt.send("#000000");
                    }

                }

            }
        });

        builder.show();

    }

    /**
     * Reads column 11 of the session_info row for session_id into profiles; the last matching row
     * wins, and profiles stays null when none match.
     */
    private void datapulling() {
        //extracting session data
        session_helper = new DbHelperSession(this);

        // create or open database
        session_db = session_helper.getWritableDatabase();

        try {

            //extracting data
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='" + session_id + "'", null);
            session_cursor.moveToFirst();

            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        profiles = session_cursor.getString(11);

                    } while (session_cursor.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

    }

    /**
     * Asks for a name prefilled with the playlist's name; Save passes the text as typed, empty
     * included, to savetopreset.
     */
    private void editn() {
        EditText input;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));

        // Set up the input
        input = new EditText(this);
        input.setText(basicname);

        // plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String name = input.getText().toString();
                savetopreset(name);

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        editnamewindow = builder.create();
        editnamewindow.show();

    }

    /**
     * Saves the list as a new session: one session_list row of type 3, then one session_element
     * row per element with its minutes, seconds, light code and position j.
     */
    private void savetopreset(String name) {

        //filling date data
        Calendar c = Calendar.getInstance();
        // Day-month-year hour:minute in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());

        session_helper = new DbHelperSession(this);

        // create or open database
        session_db = session_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("type", 3);
        values.put("session_id", session_id);
        values.put("totalscan", 1);
        values.put("savelist_name", name);
        values.put("date", formattedDate);
        values.put("description", basicdes);
        // The insert must come before the select below, which takes the last row returned as this
        // row's id.
        session_db.insert("session_list", null, values);

        int newlistid = 0;

        try {

            //select session list
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();

            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {

                        // newlistid ends as column 0 of the last session_list row returned, taken as
                        // the id of the row just inserted. Each element row below links to it.
                        newlistid = session_cursor.getInt(0);


                    } while (session_cursor.moveToNext());
                }
            }

        } catch (SQLiteException se) {

        } finally {
            session_cursor.close();
        }

        for (int j = 0; j < elementlist.size(); j++) {
            // Creating content values
            ContentValues valuesne = new ContentValues();
            valuesne.put("savelist_id", newlistid);
            valuesne.put("list_id", 0);
            valuesne.put("element_id", elementlist.get(j).get("element_id").toString());
            valuesne.put("time", 0);
            valuesne.put("min", elementlist.get(j).get("element_min").toString());
            valuesne.put("sec", elementlist.get(j).get("element_sec").toString());
            valuesne.put("color", laserarr.get(j).toString());
            // location keeps the list order, so the first element is 0 and the third is 2.
            valuesne.put("location", j);
            valuesne.put("group_id", 5);
            session_db.insert("session_element", null, valuesne);

        }

        // The database is closed here, after all the inserts.
        session_db.close();

        Toast.makeText(getApplicationContext(), name + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();

    }

    /**
     * Back mirrors the close button: when connected it shows the keep/discard dialog and consumes
     * the key; otherwise it stops playback, finishes and lets super handle the key.
     */
    @Override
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
     * Any pause not begun by this class's own exit paths stops playback and finishes the activity,
     * so it never keeps running in the background.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (getback == 0) {

            if (checkplaybtn == 1 || checkpause == 1) {
                if (countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }

                presetprocess.cancel(true);
            }

            this.finish();
        }

    }

    // Waits sec seconds off the main thread, then restarts from the first element. It is held in
    // presetprocess so that any stop path cancels it.
    private void restartafter(final int sec) {
        // A sec of 0 restarts after a zero sleep. counting() then creates a new Count for the
        // whole program, since storeoldposition is reset first.
        presetprocess = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(sec * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                storeoldposition = 0;
                counting();
                presetprocess = new playing().execute();
            }
        }.execute();
    }

    /**
     * Stops the Bluetooth service and drops the link; it is used by Keep, by Discard and on
     * destroy.
     */
    private void clearblu() {

        bt.stopService();
        bt.disconnect();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Uses the same condition that decided whether bt was created in onCreate.
        if (!nstar.equals("No device")) {
            clearblu();
        }

    }

    /**
     * Sends sendbuffer in order from a background thread, waiting 1.5 s before each command, then
     * waits 1.5 s more on the main thread before sending "S". For 4 elements, "S" goes out about
     * 7.5 s after the task starts.
     */
    private class sendinglist extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {

            for (int j = 0; j < sendbuffer.size(); j++) {

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Only the first 100 commands are sent; the wait still runs for each later entry.
                if (j < 100) {
                    bt.send(sendbuffer.get(j).toString());
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // "S" follows the last element command, and then the loading dialog from the autoplay
            // confirm is dismissed.
            bt.send("S");

            dialog.dismiss();

        }
    }

    /**
     * One playback step: onPreExecute clicks the row at storeoldposition to send its command,
     * doInBackground sleeps that element's duration, and onPostExecute moves on or ends the run.
     */
    private class playing extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            // The row view is built fresh through the adapter with a null parent; performItemClick
            // runs the item click listener set in listadapter.
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Duration in milliseconds; for example 0 min and 30 s sleep 30000 ms.
                Thread.sleep((Integer.valueOf(elementmin[storeoldposition]) * 60 + Integer.valueOf(elementsec[storeoldposition])) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Advances to the next element and chains a new task into presetprocess so the stop
            // paths can cancel it.
            if (storeoldposition < (elements.length - 1)) {
                storeoldposition++;
                presetprocess = new playing().execute();
            } else {

                noticsound();

                // Repeat: a nonzero interval sends #000000 before the wait, and a blank or zero
                // interval restarts at once through restartafter(0).
                if (repeat == 1) {

                        int intervaltime = 0;

                        if (intervaltim.getText().toString().trim().length() != 0) {

                            intervaltime = Integer.parseInt(intervaltim.getText().toString());

                            if (intervaltime != 0) {

                                if (connectstat == 1) {
                                    bt.send("#000000");
                                }

                            }

                        }

                        restartafter(intervaltime);


                } else if (brust == 1) {

                    int brustime = 0;

                    if (brusttim.getText().toString().trim().length() != 0) {
                        brustime = Integer.parseInt(brusttim.getText().toString());
                    }

                    // The burst field counts the runs left, and each restart lowers it by one.
                    // Starting from 3, it becomes 2 after the first run and 1 after the second; at
                    // 1 the third run ends the burst, giving 3 runs in all.
                    if (brustime > 1) {

                            int intervaltime = 0;

                            if (intervaltim.getText().toString().trim().length() != 0) {

                                intervaltime = Integer.parseInt(intervaltim.getText().toString());

                                if (intervaltime != 0) {

                                    if (connectstat == 1) {
                                        bt.send("#000000");
                                    }

                                }

                            }

                            brusttim.setText(String.valueOf(brustime - 1));

                            restartafter(intervaltime);

                    } else {

                        // Last burst run done: #000000 is sent when connected, and the state and
                        // both the burst box and flag are reset.
                        if (connectstat == 1) {
                            bt.send("#000000");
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

                    // No repeat or burst: one pass ends here, with #000000 sent when connected and
                    // the controls back to Play.
                    if (connectstat == 1) {
                        bt.send("#000000");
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
