/*
 * Shows one saved list of elements for the current session, each row tinted by its light colour
 * code, and drives a Bluetooth serial device from it. Rows come from SQLite into parallel,
 * index-matched structures that listadapter rebuilds on create, on resume and on each spinner
 * choice. Local playback chains one playing task per element: each task clicks its row to send the
 * row's command, sleeps for the row's duration, then starts the next, while counting() shows the
 * time left. Autoplay instead uploads a header plus one line per element. Shared flags record
 * whether playback, the countdown and a deliberate exit are in progress.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Everything runs on the main thread except the two AsyncTask bodies, which only sleep and send to
 * bt. All database reads and writes happen inside UI callbacks.
 */
public class PlaymodeRStar extends Activity {

    /**
     * Rebuilt by every listadapter call over elementlist. Its getView fills each row itself rather
     * than using the key-to-view binding given to the constructor.
     */
    private SimpleAdapter categorieslist;
    /**
     * Helpers, databases and cursors are reassigned by each method that touches SQLite. Each use
     * opens a fresh helper and database and closes it again before returning, so no connection is
     * held between calls.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor session_cursor;
    private Cursor cursor_library;

    private ListView list_viewcate = null;
    /**
     * One map per row with keys element_id, element_t, element_min and element_sec. Row i here
     * matches index i of laserarr and of the four string arrays.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced with a fresh map for each row in listadapter, so maps already added to elementlist
     * are not changed later.
     */
    private HashMap<String, String> elementmap = new HashMap<String, String>();

    private TextView text4, heading, numcountdown;
    private Button btnClosePopup;

    private ProgressBar running;
    private ImageButton imgButton3, imgButton4, imgButton6, imgButton5;
    private ImageView view, logoscan;
    /**
     * profiles is an image file path from session_info. wstar is the device id handed to
     * autoConnect, with "No device" as the marker for no Bluetooth. sendinglist holds the autoplay
     * header, and totalscan and date come from session_list for the shown list.
     */
    private String profiles, wstar, sendinglist, totalscan, date;
    /**
     * session_id comes from the session preferences, and savelist_id from the intent and later
     * from the spinner. lang indexes the locale switch in onCreate, and wstarac decides whether
     * wstar is used at all.
     */
    private int session_id, savelist_id, lang, wstarac;

    /**
     * Non-cancelable loading dialog, reused while connecting, during the autoplay upload, during
     * the exit delays and during the reload in onResume.
     */
    private Dialog dialog;
    /**
     * connectstat becomes 1 only in onDeviceConnected. Every send to bt is reached only when it is
     * 1, either through a direct check or because the dialogs that send are shown only then.
     * swidth and sheight size the description popup.
     */
    private int sheight, swidth, connectstat = 0;

    /**
     * Scratch lists filled by the element query in listadapter. They are copied into the arrays
     * below and then cleared, so the next call starts empty.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * Colour code per row, held as a string from "1" to "7" and read from session_element column
     * 6. Code n is entry n-1 of optnon, and it picks both the row text colour and the "#0n"
     * command prefix.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * Per-element upload lines built by autoplay and sent by the sendinglist task.
     */
    private ArrayList<String> sendbuffer = new ArrayList<String>();

    /**
     * Parallel arrays with one entry per row: element id, the value shown as element_t, minutes
     * and seconds. The minutes and seconds must parse as integers, because counting, autoplay and
     * playing all parse them.
     */
    private String[] elements, elementst, elementmin, elementsec;
    /**
     * storeoldposition is the index of the element playing now or the one to resume from.
     * checkplaybtn is 1 while playing and checkpause is 1 after a pause; either being 1 means
     * presetprocess has been assigned, which is why the stop paths test them before cancelling.
     * countcheck is 1 while Count runs. getback is 1 when the activity leaves through its own
     * controls, so onPause does not handle the exit again.
     */
    private int storeoldposition = 0, checkplaybtn = 0, checkpause = 0, repeat = 0, brust = 0, getback = 0, countcheck = 0;

    /**
     * Two entries. popup relies on index 0 being the description and index 1 being the light
     * selection.
     */
    private CharSequence[] menuitems;
    /**
     * Seven colour names in the order of codes 1 to 7. chooselaser turns the picked index into a
     * code by adding one.
     */
    private CharSequence[] optnon;

    /**
     * Description popup. It is created anew by each initiatePopupWindow call and dismissed by
     * cancel_button_click_listener.
     */
    private PopupWindow pwindo;

    private CheckBox repearcheak;

    private AlertDialog alert;
    private AlertDialog alertreset;
    private AlertDialog alert1;

    /**
     * Latest playing task. Each step replaces it with the next one, so cancelling it stops the
     * chain.
     */
    private AsyncTask presetprocess;
    /**
     * Countdown for the remaining elements, built by counting(). Cancel it only while countcheck
     * is non-zero.
     */
    private CountDownTimer Count;
    private EditText brusttim, intervaltim;

    /**
     * Created only when a device is configured and left null under "No device", so every use sits
     * behind connectstat or the wstar check.
     */
    private BluetoothSPP bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts StrictMode checks for this thread. The database queries in this class run on the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //do not allow screen dimming

        //check setting value
        SharedPreferences pref = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Stored language index. Values outside 0 to 6 match no case below.
        lang = pref.getInt("language", 0);
        wstar = pref.getString("wstar", "No device");

        Configuration conf = new Configuration();
        switch (lang) {
            case 0:
                conf.locale = Locale.ENGLISH;
                break;
            case 1:
                conf.locale = new Locale("zh", "TW");
                break;
            case 2:
                conf.locale = Locale.JAPANESE;
                break;
            case 3:
                conf.locale = new Locale("ru", "RU");
                break;
            case 4:
                conf.locale = new Locale("hu", "HU");
                break;
            case 5:
                conf.locale = new Locale("vi", "VN");
                break;

            case 6:
                conf.locale = Locale.CHINESE;
                break;
        }
        // Applies the locale before any getString call, so the menu and colour names below and
        // every later toast use the chosen language.
        getResources().updateConfiguration(conf, null);
        menuitems = new CharSequence[]{getResources().getString(R.string.description), getResources().getString(R.string.lightselection)};
        optnon = new CharSequence[]{getResources().getString(R.string.cwhite), getResources().getString(R.string.cred), getResources().getString(R.string.cgreen), getResources().getString(R.string.cblue)
                , getResources().getString(R.string.cyellow), getResources().getString(R.string.cmagenta), getResources().getString(R.string.ccyan)};

        // Defaults to 0 when no session has been stored.
        SharedPreferences pref_session = this.getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = pref_session.getInt("session_id", 0);

        // Runs before the layout is set because it needs only session_id. It fills profiles for
        // the image shown below.
        datapulling();

        // A stored wstarac of 0 overrides wstar with the "No device" marker, which skips all
        // Bluetooth setup further down.
        pref = this.getApplicationContext().getSharedPreferences("serialnum", 0); // 0 - for private mode
        wstarac = pref.getInt("wstarac", 0);

        if (wstarac == 0) {
            wstar = "No device";
        }

        setContentView(R.layout.activity_playmode);
        //show profile
        view = (ImageView) findViewById(R.id.profileshow);
        // The profile image is decoded only when a path was stored.
        if (profiles != null && !profiles.isEmpty()) {
            view.setImageBitmap(BitmapFactory.decodeFile(profiles));
        }

        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        heading = (TextView) findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.mrstar));

        // Screen size in pixels, kept for sizing the description popup.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Defaults to 0 when the caller passed no list id.
        savelist_id = getIntent().getIntExtra("savelist_id", 0);

        // repearcheak and brustcheck act as a pair, and ticking one unticks the other.
        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);

        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);

        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imgButton5 = (ImageButton) findViewById(R.id.imageButton5);
        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
        text4 = (TextView) findViewById(R.id.text4);

        logoscan = (ImageView) findViewById(R.id.logoscan);

        // First load of the chosen list. It needs the views found above, because info writes into
        // the header text views. onResume loads the list again right after.
        listadapter();

        final Spinner listselector = (Spinner) findViewById(R.id.listselector);
        // Spinner backing lists kept in step. myListop holds list ids and list1 the matching
        // names, so a spinner position maps to an id.
        final List myListop = new ArrayList<>();
        final List list1 = new ArrayList<>();

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // Only lists of type '1' in this session are offered in the spinner. Column 0 is the
            // id and column 2 is the name.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='1'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        String id = session_cursor.getString(0);
                        String name = session_cursor.getString(2);
                        myListop.add(id);
                        list1.add(name);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

        //Creating the ArrayAdapter instance having the saved list names
        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list1) {

            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner

        listselector.setAdapter(aa);
        // Preselects the list this activity was opened with. indexOf gives -1 when that id is not
        // among the loaded lists.
        listselector.setSelection(myListop.indexOf(String.valueOf(savelist_id)));
        // Choosing a list first stops playback, using the same steps as the reset dialog, then
        // reloads the rows for the newly chosen id.
        listselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                //check if not stop
                if (checkplaybtn == 1 || checkpause == 1) {
                    // Rewinding here makes the next play start at the first element of the new
                    // list.
                    storeoldposition = 0;

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);

                    // #000000 is the command that every stop path sends when connected.
                    if (connectstat == 1) {
                        bt.send("#000000");
                    }

                    checkpause = 0;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                // Spinner positions follow myListop, so the id at the same position names the list
                // to load.
                savelist_id = Integer.parseInt((String) myListop.get(position));
                listadapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The dialog stays up until the connection listener reports success or failure. With no
        // device it is dismissed at once.
        dialog.show();

        if (wstar.equals("No device")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectrainbow), Toast.LENGTH_SHORT).show();
        } else {
            // Starts the serial service and tries to connect to the stored device. The listener
            // below receives the result and closes the dialog in either case.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(wstar);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceDisconnected() {
                }

                // On failure the link is torn down and connectstat stays 0. The exit dialog,
                // autoplay and every guarded send therefore stay out of reach.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectrainbow), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Ticking repeat clears burst. playing checks repeat before brust, so only one mode takes
        // effect when a pass ends.
        repearcheak.setOnClickListener(new View.OnClickListener() {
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

        // Mirror of the repeat listener, with the roles of the two checkboxes swapped.
        brustcheck.setOnClickListener(new View.OnClickListener() {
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

        //keep pattern? dialog box
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlaymodeRStar.this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));

        // set dialog message
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.doyouwantkeeppattern))
                .setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
                    // Keep stops local playback and closes the Bluetooth link without first
                    // sending #000000, unlike Discard, then leaves after 2 s. getback is set so
                    // that the onPause which follows skips its own stop branch.
                    public void onClick(DialogInterface di, int id) {
                        // if this button is clicked, close
                        // current activity
                        //check if not stop
                        if (checkplaybtn == 1 || checkpause == 1) {
                            if (countcheck != 0) {
                                countcheck = 0;
                                Count.cancel();
                            }

                            presetprocess.cancel(true);
                        }

                        // clearblu runs before the delay, so the link is already closed while the
                        // loading dialog is up.
                        clearblu();

                        dialog.show(); //opening progress bar

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();//confirm to close progass bar
                                getback = 1;
                                finish();
                            }
                        }, 2000);
                        di.dismiss();
                    }
                })

                .setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                    // Discard runs a timed chain. After 500 ms it sends #000000, after another
                    // 1000 ms it closes the link, and after 500 ms more it leaves, about 2 s in
                    // all. Because the send comes before clearblu, the command goes out while the
                    // link is still open.
                    public void onClick(DialogInterface di, int id) {
                        //check if not stop
                        if (checkplaybtn == 1 || checkpause == 1) {
                            if (countcheck != 0) {
                                countcheck = 0;
                                Count.cancel();
                            }

                            presetprocess.cancel(true);
                        }
                        dialog.show(); //opening progress bar

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bt.send("#000000");

                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearblu();

                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();//confirm to close progass bar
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

        // create alert dialog
        alert = alertDialogBuilder.create();

        // Back arrow. When connected it asks whether to keep or discard the pattern; otherwise it
        // stops any playback and leaves at once. onKeyDown does the same for the back key.
        ImageButton imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imgButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    // show it
                    alert.show();
                } else {
                    //check if not stop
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

        // Opens the time settings for this list. getback is set first so the onPause that follows
        // does not finish this activity. Playback is stopped and rewound, and onResume reloads the
        // rows when the user comes back.
        imgButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getback = 1;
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

                //go to setting page
                Intent i = new Intent(PlaymodeRStar.this, PlaymodeTimeSet.class);
                i.putExtra("savelist_id", savelist_id);

                // The four arrays are passed along in the same index-matched order that
                // listadapter built.
                i.putExtra("elements", elements);
                i.putExtra("elementst", elementst);
                i.putExtra("elementmin", elementmin);
                i.putExtra("elementsec", elementsec);
                startActivity(i);
            }
        });

        // Looked up here, after the listeners above that use it. Those listeners run only once
        // onCreate has returned.
        numcountdown = (TextView) findViewById(R.id.numcountdown);
        //play button
        imgButton4.setOnClickListener(new View.OnClickListener() {
            // Toggles between play and pause. Play starts a countdown and a playing task from
            // storeoldposition. Pause cancels both and keeps storeoldposition, so the next play
            // restarts that same element from its full duration.
            public void onClick(View v) {
                if (checkplaybtn == 0) {
                    // An empty list has nothing to play, and playing reads
                    // elementmin[storeoldposition].
                    if (elements.length == 0) {
                        return;
                    }
                    counting();

                    checkplaybtn = 1;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);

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

                    // Unlike the stop paths, pause leaves storeoldposition alone. It sets
                    // checkpause so that reset and the stop checks still see a session in
                    // progress.
                    checkpause = 1;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
            }
        });

        //confirm dialog box
        AlertDialog.Builder alertDialogBuilder5 = new AlertDialog.Builder(PlaymodeRStar.this);

        // set title
        alertDialogBuilder5.setTitle(getResources().getString(R.string.app_name));

        // set dialog message
        alertDialogBuilder5
                .setMessage(getResources().getString(R.string.confirmtoresetsession))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // Reset performs the full stop: it rewinds to the first element and clears
                    // both flags.
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();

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
                })

                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        di.dismiss();
                    }
                });

        // create alert dialog
        alertreset = alertDialogBuilder5.create();

        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset applies only while playing or paused, since otherwise there is nothing to
                // cancel.
                if (checkplaybtn == 1 || checkpause == 1) {
                    alertreset.show();
                }
            }
        });

        //Auto play dialog box
        AlertDialog.Builder alertDialogBuilder10 = new AlertDialog.Builder(PlaymodeRStar.this);

        // set title
        alertDialogBuilder10.setTitle(getResources().getString(R.string.app_name));

        // set dialog message
        alertDialogBuilder10
                .setMessage(getResources().getString(R.string.startautoplay))
                .setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
                    // The loading dialog shown here stays up until sendinglist finishes its
                    // upload. Any local playback is stopped and rewound first, so the two modes do
                    // not run together.
                    public void onClick(DialogInterface di, int id) {
                        dialog.show();

                        //check if not stop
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

                        autoplay();
                    }
                })

                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });

        // create alert dialog
        alert1 = alertDialogBuilder10.create();

        // Autoplay needs a live link, so the button does nothing until connectstat is 1.
        imgButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    // show it
                    alert1.show();
                }
            }
        });
    }

    /**
     * Sums the durations from storeoldposition to the last element and counts them down in
     * one-second ticks. Example: remaining minutes {"1","0"} and seconds {"30","45"} give 60 + 0 +
     * 30 + 45 = 135 s, a 135000 ms timer. At 135 s left it reads 2 : 15; seconds are not
     * zero-padded, so 125 s reads 2 : 5. It is called on play and at the start of each repeat or
     * burst pass.
     */
    private void counting() {
        int countduration = 0;
        for (int i2 = storeoldposition; i2 < elementmin.length; i2++) {
            countduration = countduration + (60 * Integer.parseInt(elementmin[i2]));
        }

        for (int i2 = storeoldposition; i2 < elementsec.length; i2++) {
            countduration = countduration + Integer.parseInt(elementsec[i2]);
        }

        // Marks Count as running so the stop paths know it may be cancelled. onFinish clears the
        // mark again.
        countcheck = 1;
        Count = new CountDownTimer((countduration * 1000), 1000) {
            public void onTick(long millisUntilFinished) {
                Integer timeleft = Integer.valueOf((int) (millisUntilFinished / 1000));
                Integer minutes = timeleft / 60;
                Integer sec = timeleft % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(minutes) + " : " + String.valueOf(sec));
            }

            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }
        };
        Count.start();
    }

    /**
     * Plays the bundled raw sound through the ringtone API, addressed by an android.resource URI
     * built from the package name and the resource id. It is called when the last element of a
     * pass ends.
     */
    private void noticsound() {
        Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    /**
     * Builds the device header: "I", a repeat digit, two burst digits and the interval digits as
     * typed. Example: repeat off, burst on with "3" and interval "10" give "I" + "0" + "03" + "10"
     * = "I00310". A burst of "12" is sent as typed, and a blank interval adds nothing. It then
     * queues one line per element for sendinglist.
     */
    private void autoplay() {
        //2. is repeat
        sendinglist = "I";
        if (repeat == 1) {
            sendinglist = sendinglist + "1";
        } else {
            sendinglist = sendinglist + "0";
        }

        //3. brust number
        if (brust == 1) {
            // With brust on but the field blank, the brust digits are "00", so the header keeps
            // its two-digit slot.
            if (brusttim.getText().toString().trim().length() != 0) {
                String brustnum = brusttim.getText().toString();
                if (brustnum.equals("")) {
                    sendinglist = sendinglist + "00";
                } else {
                    // A single digit is zero-padded to keep the burst field two characters wide.
                    // Longer input is sent as typed.
                    if (brustnum.length() < 2) {
                        sendinglist = sendinglist + "0" + brustnum;
                    } else {
                        sendinglist = sendinglist + brustnum;
                    }
                }
            } else {
                sendinglist = sendinglist + "00";
            }
        } else {
            sendinglist = sendinglist + "00";
        }

        //4. interval number
        if (intervaltim.getText().toString().trim().length() != 0) {
            String intervalnum = intervaltim.getText().toString();
            if (intervalnum.equals("")) {
                sendinglist = sendinglist + "0";
            } else {
                sendinglist = sendinglist + intervalnum;
            }
        }

        // The header goes out at once on the main thread, and the element lines follow from the
        // background task.
        bt.send(sendinglist);

        sendbuffer.clear();
        // Each line is "#0", the colour code, the upper-cased library colour and the total
        // seconds. Example: code "2", colour "a1b2c3" and 1 min 30 s give "#02A1B2C390". laserarr
        // and elementlist need at least elements.length entries, which holds when listadapter's
        // two queries return the same rows.
        for (int i2 = 0; i2 < elements.length; i2++) {
            String send = "#0";
            send = send + laserarr.get(i2);

            String colorset = getcolor(elementlist.get(i2).get("element_id").toString());
            send = send + colorset.toUpperCase();

            String sec = String.valueOf(((60 * Integer.valueOf(elementmin[i2])) + Integer.valueOf(elementsec[i2])));
            send = send + sec;

            sendbuffer.add(send);
        }

        // Lines are spaced out on a background thread. The task's onPostExecute sends "S" and
        // closes the loading dialog.
        new sendinglist().execute();
    }

    /**
     * Fills the list header. It sets the scan icon, reads the session_list rows for the list id
     * and keeps column 6 (totalscan) and column 7 (date) from the last row. A totalscan of "0" or
     * "1" shows the created-preset text; any other value shows the scan-time label, a non-breaking
     * space and the value.
     */
    private void info(String savelist_id) {
        logoscan.setImageResource(R.drawable.icorstar);

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='" + savelist_id + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        totalscan = session_cursor.getString(6);
                        date = session_cursor.getString(7);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

        if (totalscan.equals("1") || totalscan.equals("0")) {
            ((TextView) findViewById(R.id.totalscan)).setText(getResources().getString(R.string.createdpreset));
        } else {
            ((TextView) findViewById(R.id.totalscan)).setText(getResources().getString(R.string.scantime) + "\u00A0" + totalscan);
        }

        ((TextView) findViewById(R.id.date)).setText(date);
    }

    /**
     * Reloads everything for savelist_id: the header via info, the colour codes via getlaser, then
     * the element rows from session_element. Both queries use the same filter with no ordering,
     * and the rows are paired by position, so laserarr[i] belongs to elements[i]. It then rebuilds
     * elementlist, a fresh adapter and the click handlers.
     */
    private void listadapter() {
        // Cleared first so that a reload never appends to the previous list's rows.
        elementlist.clear();
        laserarr.clear();

        //check info
        info(String.valueOf(savelist_id));

        //check laser type//
        getlaser(String.valueOf(savelist_id));

        //check element
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='" + savelist_id + "'", null);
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
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

        // The four lists grow together, one entry per cursor row. Sizing every array by
        // elementarrayt therefore gives each an exact fit, and toArray fills the array passed in.
        elements = new String[elementarray.size()];
        elements = elementarray.toArray(elements);

        elementst = new String[elementarrayt.size()];
        elementst = elementarrayt.toArray(elementst);

        elementmin = new String[elementarrayt.size()];
        elementmin = elementarraymin.toArray(elementmin);

        elementsec = new String[elementarrayt.size()];
        elementsec = elementarraysec.toArray(elementsec);

        //clear element
        elementarray.clear();
        elementarrayt.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        // Mirrors the arrays into one map per row for the adapter and the click handlers.
        for (int i2 = 0; i2 < elements.length; i2++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i2]);
            elementmap.put("element_t", elementst[i2]);
            elementmap.put("element_min", elementmin[i2]);
            elementmap.put("element_sec", elementsec[i2]);

            elementlist.add(elementmap);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[]{"element_id", "element_t"}, new int[]{R.id.list, R.id.num}) {
            // Each bind looks up the element name in the library database. It colours both text
            // views by the row's code; for example, code "3" gives #00ff00.
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.row_listincludenumber, null);
                }

                String elementname = getname(elementlist.get(position).get("element_id"));
                String color_layer = null;
                if (laserarr.get(position).equals("1")) {
                    color_layer = "#ffffff";
                } else if (laserarr.get(position).equals("2")) {
                    color_layer = "#ff0000";
                } else if (laserarr.get(position).equals("3")) {
                    color_layer = "#00ff00";
                } else if (laserarr.get(position).equals("4")) {
                    color_layer = "#0000ff";
                } else if (laserarr.get(position).equals("5")) {
                    color_layer = "#ffff00";
                } else if (laserarr.get(position).equals("6")) {
                    color_layer = "#ff00ff";
                } else if (laserarr.get(position).equals("7")) {
                    color_layer = "#00ffff";
                }

                TextView data_tvfirst = (TextView) convertView.findViewById(R.id.list);

                // element_t is shown relative to the last row. If the last row holds 10 and this
                // row 4, the label reads name (-6), and the last row itself reads (0). When the
                // last row holds 0, only the name is shown.
                Integer max = Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));
                Integer elementtime = Integer.parseInt(elementlist.get(position).get("element_t"));
                if (max != 0) {
                    elementtime = elementtime - max;
                    data_tvfirst.setText(elementname + " (" + String.valueOf(elementtime) + ")");
                } else {
                    data_tvfirst.setText(elementname);
                }

                TextView data_tvsec = (TextView) convertView.findViewById(R.id.num);
                // Duration shown as minutes : seconds, exactly as stored.
                data_tvsec.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));

                data_tvfirst.setTextColor(Color.parseColor(color_layer));
                data_tvsec.setTextColor(Color.parseColor(color_layer));

                return convertView;
            }
        };

        list_viewcate.setAdapter(categorieslist);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // When connected, a tap sends "#0" + code + upper-cased colour for that row. playing
            // also triggers this handler through performItemClick, which is how each element
            // reaches the device during playback.
            public void onItemClick(AdapterView<?> parent, final android.view.View v, final int position, long id) {
                //play
                String element_id = elementlist.get(position).get("element_id").toString();
                String colorset = getcolor(element_id).toUpperCase();

                if (connectstat == 1) {
                    if (laserarr.get(position).equals("1")) {
                        bt.send("#01" + colorset);
                    } else if (laserarr.get(position).equals("2")) {
                        bt.send("#02" + colorset);
                    } else if (laserarr.get(position).equals("3")) {
                        bt.send("#03" + colorset);
                    } else if (laserarr.get(position).equals("4")) {
                        bt.send("#04" + colorset);
                    } else if (laserarr.get(position).equals("5")) {
                        bt.send("#05" + colorset);
                    } else if (laserarr.get(position).equals("6")) {
                        bt.send("#06" + colorset);
                    } else if (laserarr.get(position).equals("7")) {
                        bt.send("#07" + colorset);
                    }
                }
            }
        });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                     // A long press pauses any running playback, setting
                                                     // checkpause to 1 and keeping the position, before
                                                     // offering the element's description or light
                                                     // choice.
                                                     @Override
                                                     public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {
                                                         //check if not stop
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

                                                         String element_id = elementlist.get(position).get("element_id").toString();
                                                         String headname = getname(element_id);

                                                         //check if there is description
                                                         String[] dp = checkdes(element_id);
                                                         // Without a description the light chooser opens
                                                         // directly. Otherwise popup() offers a choice between
                                                         // the description and light selection.
                                                         if (dp[0] == null || dp[0].isEmpty()) {
                                                             chooselaser(position);
                                                         } else {
                                                             popup(position, headname, dp[0], dp[1]);
                                                         }
                                                         return true;
                                                     }
                                                 }
        );
        // Redraws the rows already on screen with the new data.
        list_viewcate.invalidateViews();
    }

    /**
     * Returns column 2, the name, of the library element whose element_id matches the argument
     * under LIKE, so % and _ in the id act as wildcards. When several rows match, the last one
     * wins; when none match, it returns null.
     */
    private String getname(String Element_id) {
        String ele_name = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{Element_id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        ele_name = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return ele_name;
    }

    /**
     * Same lookup as getname, but it returns column 8, the colour string used in device commands.
     * It returns null when no row matches.
     */
    private String getcolor(String Element_id) {
        String ele_color = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{Element_id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        ele_color = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return ele_color;
    }

    /**
     * Refills laserarr with column 6 of each session_element row for the list, in query order.
     * listadapter pairs these codes with the element rows it reads next.
     */
    private void getlaser(String savelist_id) {
        laserarr.clear();
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='" + savelist_id + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        laserarr.add(session_cursor.getString(6));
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

    // offer description or light selection for an element
    private void popup(final int position, final String headnae, final String des, final String rem) {
        // Reached only when checkdes found a description. des and rem are columns 3 and 4 of the
        // element, and headnae is its name.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeRStar.this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // which 0 is the description entry and any other index opens the light chooser,
                // following the order of menuitems.
                if (which == 0) {
                    initiatePopupWindow(headnae, des, rem);
                } else {
                    chooselaser(position);
                }
            }
        });

        builder.show();
    }

    /**
     * Shows the name, description and remark in a focusable popup centred on the screen, with "-"
     * for an empty or null remark. Any exception while building it is printed and otherwise
     * ignored.
     */
    private void initiatePopupWindow(String headnae, String des, String rem) {
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) PlaymodeRStar.this
                    .getSystemService(PlaymodeRStar.this.LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            // create a PopupWindow 50px smaller than the screen
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            // display the popup in the center
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView head = (TextView) layout.findViewById(R.id.txtView);
            head.setText(headnae);

            TextView description = (TextView) layout.findViewById(R.id.des);
            description.setText(des);

            TextView remark = (TextView) layout.findViewById(R.id.rem);

            if (rem == null || rem.isEmpty()) {
                remark.setText("-");
            } else {
                remark.setText(rem);
            }

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the popup from its own close button. It is attached only after pwindo has been
     * created.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Returns {description, remark} from columns 3 and 4 of the matching library element, with the
     * last match winning. Both stay null when no row matches, which the long-press handler treats
     * as having no description.
     */
    private String[] checkdes(String Element_id) {
        String destarray[] = {null, null};
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{Element_id});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        destarray[0] = cursor_library.getString(3);
                        destarray[1] = cursor_library.getString(4);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return destarray;
    }

    //choose laser
    private void chooselaser(final int position) {
        // Offers the seven colours. Picking index n stores code n + 1 for that row; the third
        // entry, for example, gives "3". It then saves all codes, redraws the list and, when
        // connected, sends the row's new command.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(PlaymodeRStar.this);
        builder2.setTitle(getResources().getString(R.string.lightselection));
        builder2.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // laserarr must be updated before recolor, because recolor writes every row's code
                // from laserarr.
                laserarr.set(position, String.valueOf(which + 1));
                recolor(which + 1, savelist_id);

                list_viewcate.invalidateViews();
                String element_id = elementlist.get(position).get("element_id").toString();
                String colorset = getcolor(element_id).toUpperCase();

                if (connectstat == 1) {
                    if (laserarr.get(position).equals("1")) {
                        bt.send("#01" + colorset);
                    } else if (laserarr.get(position).equals("2")) {
                        bt.send("#02" + colorset);
                    } else if (laserarr.get(position).equals("3")) {
                        bt.send("#03" + colorset);
                    } else if (laserarr.get(position).equals("4")) {
                        bt.send("#04" + colorset);
                    } else if (laserarr.get(position).equals("5")) {
                        bt.send("#05" + colorset);
                    } else if (laserarr.get(position).equals("6")) {
                        bt.send("#06" + colorset);
                    } else if (laserarr.get(position).equals("7")) {
                        bt.send("#07" + colorset);
                    }
                }
            }
        });
        builder2.show();
    }

    /**
     * Writes each row's code from laserarr to session_element, matching on list id and element id,
     * and opens and closes the database once per row. Rows that share an element id share one key,
     * so the code written for the later row is the one left stored for both.
     */
    private void recolor(int layer, int save_id) {
        //check element
        for (int i2 = 0; i2 < elementst.length; i2++) {
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();
            ContentValues newRowValues3 = new ContentValues();
            newRowValues3.put("color", laserarr.get(i2));
            session_db.update("session_element", newRowValues3, "savelist_id = ? AND element_id = ?", new String[]{String.valueOf(save_id), elements[i2]});
            session_db.close(); // Closing database connection
        }
    }

    /**
     * Reads column 11 of session_info for session_id into profiles, with the last row winning.
     * profiles stays null when nothing matches.
     */
    private void datapulling() {
        //pull data from session detail
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rules as the back arrow button and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                // show it
                alert.show();
            } else {
                //check if not stop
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
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving without using the activity's own controls, for example by switching to another app,
     * stops local playback and finishes. A getback of 1 skips this, because those controls have
     * already handled the exit.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (getback == 0) {
            //check if not stop
            if (checkplaybtn == 1 || checkpause == 1) {
                if (countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }

                presetprocess.cancel(true);
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each return, so a later unplanned pause is handled by onPause.
        getback = 0;
        // Reloads the rows behind the loading dialog. When the dialog was already showing, as it
        // is while connecting after onCreate, it is left up for the connection listener to close.
        boolean loading = dialog.isShowing();
        dialog.show();
        listadapter();
        if (!loading) {
            dialog.dismiss();
        }
    }

    /**
     * Stops the serial service and drops the link. Callers reach it only when bt has been created.
     */
    public void clearblu() {
        bt.stopService();
        bt.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // bt exists only when a device was configured, and this check mirrors that condition.
        if (!wstar.equals("No device")) {
            clearblu();
        }
    }

    /**
     * Uploads sendbuffer from a worker thread, sending straight from it through bt.
     */
    private class sendinglist extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Waits 1.5 s before each entry, so n elements take about 1.5 * n seconds.
            for (int i = 0; i < sendbuffer.size(); i++) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only indices 0 to 99 are sent, so a list longer than 100 elements is cut there.
                // The later entries still cost their 1.5 s wait each.
                if (i < 100) {
                    bt.send(sendbuffer.get(i).toString());
                }
            }

            return null;
        }

        /**
         * Runs on the main thread. It waits a further 1.5 s, sends "S" after the last line and
         * closes the dialog that autoplay opened.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            bt.send("S"); //start
            dialog.dismiss();
        }
    }

    /**
     * One step of local playback. The main-thread part selects and clicks the current row, the
     * background part only sleeps for that row's duration, and onPostExecute moves on.
     * cancel(true) interrupts the sleep, and a cancelled task does not run onPostExecute, which
     * stops the chain.
     */
    private class playing extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Scrolls to and selects the current row before clicking it. getView builds a fresh
            // row view here only so it can be passed to performItemClick.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(
                    list_viewcate.getAdapter().getView(storeoldposition, null, null),
                    storeoldposition,
                    storeoldposition);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Sleeps for minutes * 60 + seconds of the current row; for example, 1 and 30 give
                // 90000 ms.
                Thread.sleep(((Integer.valueOf(elementmin[storeoldposition]) * 60) + Integer.valueOf(elementsec[storeoldposition])) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //check loop
            if (storeoldposition < (elements.length - 1)) {
                // Advances while elements remain. With 3 elements, indices 0, 1 and 2 play before
                // the end branch runs.
                storeoldposition++;
                presetprocess = new playing().execute();
            } else {
                //check repeat
                noticsound();
                // Repeat: when the interval field holds a non-zero number, #000000 is sent before
                // the wait, and a new pass follows after that many seconds. A blank or 0 interval
                // restarts at once.
                if (repeat == 1) {
                    int intervaltime = 0;
                    if (intervaltim.getText().toString().trim().length() != 0) { //check interval
                        intervaltime = Integer.parseInt(intervaltim.getText().toString());
                        if (intervaltime != 0) {
                            if (connectstat == 1) {
                                bt.send("#000000");
                            }
                        }
                    }

                    // Each new pass starts again from the first element and restarts the
                    // countdown for the whole list. It is posted after the interval unless
                    // this task has been cancelled meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (playing.this.isCancelled()) {
                                return;
                            }
                            storeoldposition = 0;
                            counting();
                            presetprocess = new playing().execute();
                        }
                    }, intervaltime * 1000);
                } else if (brust == 1) { //brust integer
                    // Burst: the field holds the passes left, counting this one. Entering 3 plays
                    // a pass, rewrites the field to 2, plays again, rewrites it to 1, plays again
                    // and then stops, three passes in all. A blank field, 0 or 1 gives a single
                    // pass.
                    int brustime = 0;
                    if (brusttim.getText().toString().trim().length() != 0) { //check burst count
                        brustime = Integer.parseInt(brusttim.getText().toString());
                    }

                    if (brustime > 1) {
                        int intervaltime = 0;
                        if (intervaltim.getText().toString().trim().length() != 0) { //check interval
                            intervaltime = Integer.parseInt(intervaltim.getText().toString());
                            if (intervaltime != 0) {
                                if (connectstat == 1) {
                                    bt.send("#000000");
                                }
                            }
                        }

                        // Captured for the runnable, which writes it back to the field before
                        // restarting. The next end of pass reads that value.
                        final int remaining = brustime - 1;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (playing.this.isCancelled()) {
                                    return;
                                }
                                storeoldposition = 0;

                                brusttim.setText(String.valueOf(remaining));
                                counting();

                                presetprocess = new playing().execute();
                            }
                        }, intervaltime * 1000);
                    } else {
                        // Last burst pass: sends #000000, rewinds and unticks burst, so the next
                        // play is a single pass unless burst is ticked again.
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
                    // Neither mode is set, so it sends #000000 and returns the controls to the
                    // stopped state with the position rewound.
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

    /**
     * Declared here but used like the other views. It is assigned in onCreate and read by the
     * checkbox listeners and by the burst branch of playing.
     */
    private CheckBox brustcheck;

}
