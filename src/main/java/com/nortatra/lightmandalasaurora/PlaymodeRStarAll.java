/*
 * Plays a timed sequence of light elements, gathered from one or more saved lists in a session
 * database, on a Bluetooth serial device, and shows them as a coloured list with a countdown.
 * onCreate loads settings and the session's profile image, then connects to the stored device and
 * builds the list; rows keep the same index in elementlist, laserarr and the element arrays. Play
 * chains one playing task per element: each task sleeps for its element's time and advances
 * storeoldposition, and counting() runs the matching countdown. At the end of the list, the repeat
 * and burst settings decide whether the list restarts. Autoplay instead sends a header and one
 * command per element to the device, then "S". The flags checkplaybtn, checkpause and countcheck
 * guard every cancel of Count and presetprocess, and getback stops onPause from leaving a second
 * time.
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

/**
 * Playback and connection state live in int fields that hold only 0 or 1; every exit path stops
 * the timer and the task and then opens RStarPreset.
 */
public class PlaymodeRStarAll extends Activity {
    /**
     * Created only when the stored device name is not "No device", so code that reaches it is
     * gated by connectstat or by that name.
     */
    private BluetoothSPP bt;

    private ProgressBar running;

    private SimpleAdapter categorieslist;
    private ListView list_viewcate = null;

    /**
     * Shared by the query helpers; each helper opens its database and cursor again and closes both
     * in its finally block.
     */
    private Cursor cursor_library, session_cursor;
    private SQLiteDatabase sql_library, session_db;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;

    /**
     * Holds one map per list row, with keys element_id, element_t, element_min and element_sec, in
     * the same order as laserarr.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();

    private ImageButton imgButton3, imgButton4, imgButton6;
    /**
     * Set to 1 only in onDeviceConnected; it gates light commands, the autoplay button and the
     * keep/discard dialog.
     */
    private int connectstat = 0;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private Dialog dialog;
    private AlertDialog alert, alert1, alertreset;
    /**
     * menuitems offers the description (index 0) and the light choice (index 1); optnon holds
     * seven colour names whose index plus one is stored in laserarr.
     */
    private CharSequence menuitems[], optnon[];
    private String profiles;
    private EditText brusttim, intervaltim;
    private CheckBox repearcheak, brustcheck;
    /**
     * These arrays run parallel, index by index. listadapter fills them once from the session
     * rows.
     */
    private String[] elements, elementst, elementsec, elementmin, savelist_id;
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * Holds the light choice "1" to "7" for each row. It is read from column 6 of session_element
     * and changed by chooselaser.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * Rebuilt on each autoplay, with one device command per element, in list order.
     */
    private ArrayList<String> sendbuffer = new ArrayList<String>();
    /**
     * Index of the element being played. Pause keeps it, so play resumes at the same element, and
     * it is reset to 0 at the end of the list or on reset.
     */
    private int storeoldposition = 0;

    /**
     * checkplaybtn is 1 while playing and checkpause is 1 while paused. Either one being 1 means
     * presetprocess has been assigned, which is why every cancel path checks them first.
     */
    private int checkplaybtn = 0;
    private int checkpause = 0;
    private int session_id;
    private int repeat = 0;
    private int brust = 0;
    private String sendinglist;
    private CountDownTimer Count;
    private TextView numcountdown;
    /**
     * Is 1 only while Count is running; onFinish or a cancel clears it, so Count.cancel is called
     * only on a live timer.
     */
    private int countcheck = 0;
    /**
     * Set to 1 just before the activity leaves by its own route, so onPause does not finish it and
     * open RStarPreset a second time.
     */
    private int getback = 0;
    /**
     * Always the newest playing task; each chained step replaces it, so cancel reaches the task
     * that is sleeping now.
     */
    private AsyncTask presetprocess;
    private int swidth, sheight;
    private TextView text4;
    private int lang;
    /**
     * Device name given to autoConnect; the value "No device" means no connection is tried.
     */
    private String wstar;
    private int wstarac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits every disk and network operation on the main thread, where the database lookups
        // and the sleeps in onPostExecute run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Mode 0 is the same as MODE_PRIVATE.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "setting", 0); //0 for private
        // Language index 0 to 6, mapped to a locale below; any other value leaves config.locale
        // unset.
        lang = prefs.getInt("language", 0);
        wstar = prefs.getString("wstar", "No device");

        SharedPreferences sessioninfo_ = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = sessioninfo_.getInt("session_id", 0);
        // Must run after session_id is read and before the profile image check, because it fills
        // profiles.
        datapulling();

        Configuration config = new Configuration();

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

        // Applied before any getString and before setContentView, so the menus, colour names and
        // layout use the chosen language.
        getResources().updateConfiguration(config, null);

        String colorslist[] = {getResources().getString(R.string.description), getResources().getString(R.string.lightselection)};
        menuitems = colorslist;

        String[] colornames = {getResources().getString(R.string.cwhite), getResources().getString(R.string.cred),
                getResources().getString(R.string.cgreen), getResources().getString(R.string.cblue),
                getResources().getString(R.string.cyellow), getResources().getString(R.string.cmagenta),
                getResources().getString(R.string.ccyan)};
        optnon = colornames;

        SharedPreferences wstarsharedpreferences = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        wstarac = wstarsharedpreferences.getInt("wstarac", 0);

        // A zero wstarac overrides any stored device name, so no connection is tried and bt stays
        // null.
        if (wstarac == 0) {
            wstar = "No device";
        }

        setContentView(R.layout.activity_sessionhistorylv2tall);

        ImageView profileshow = (ImageView) findViewById(R.id.profileshow);
        // profiles is the image file path from column 11 of session_info; it stays null when no
        // session row matched.
        if (profiles != null && !profiles.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(profiles);
            profileshow.setImageBitmap(bitmap);
        }

        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        // The screen size is kept only to size the description popup, 50 px smaller in each
        // direction.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        // Non-cancellable loading dialog, reused while connecting, during the delayed exits and
        // for the whole autoplay upload.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // IDs of the saved lists to play, taken from the starting Intent; listadapter reads them
        // in this order.
        savelist_id = getIntent().getStringArrayExtra("savelist_id");

        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);
        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);
        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);

        text4 = (TextView) findViewById(R.id.text4);

        // Stays up until the connection succeeds or fails; with no device it is dismissed at once
        // below.
        dialog.show();

        if (wstar.equals("No device")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectrainbow), Toast.LENGTH_SHORT).show();

        } else {
            bt = new BluetoothSPP(this); //Initializing

            bt.setupService();
            bt.startService(false);

            bt.autoConnect(wstar);

            // Only onDeviceConnected sets connectstat. A failure leaves it at 0, so back simply
            // exits without the keep/discard dialog.
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceDisconnected() {

                }

                // Stops the service and disconnects after a failed connection; the toast uses the
                // same message as the no-device case.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectrainbow), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // listadapter needs savelist_id and the content view, so it must come after both.
        info();
        listadapter();

        // Repeat and burst exclude each other: checking one unchecks the other box and clears its
        // flag.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (((CheckBox) view).isChecked()) {
                    repeat = 1;

                    brustcheck.setChecked(false);
                    brust = 0;

                } else {
                    repeat = 0;
                }
            }
        });

        brustcheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (((CheckBox) view).isChecked()) {
                    brust = 1;

                    repearcheak.setChecked(false);
                    repeat = 0;

                } else {
                    brust = 0;
                }
            }
        });

        // Exit dialog, shown only while connected. Keep disconnects without sending a command;
        // Discard sends "#000000" first. Both wait 2 s in total before leaving.
        AlertDialog.Builder popbuild = new AlertDialog.Builder(this);
        popbuild.setTitle(getResources().getString(R.string.app_name));
        popbuild.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        popbuild.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

                // The timer is stopped before the task; countcheck keeps Count.cancel from running
                // on a timer that already finished.
                if (checkplaybtn == 1 || checkpause == 1) {

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    // cancel(true) interrupts the sleeping doInBackground, and a cancelled
                    // AsyncTask does not run onPostExecute, so the chain of element tasks ends
                    // here.
                    presetprocess.cancel(true);
                }
                clearblu();

                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // getback is set before finish so the onPause that follows does not
                        // navigate again.
                        getback = 1;
                        PlaymodeRStarAll.this.finish();
                        startActivity(new Intent(PlaymodeRStarAll.this, RStarPreset.class));
                    }
                }, 2000);

                dialogInterface.dismiss();
            }
        });

        popbuild.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }

                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Sent without checking connectstat, because this dialog is shown only
                        // when connected. The steps wait 500 ms, then 1000 ms, then 500 ms.
                        bt.send("#000000");

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                clearblu();

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        getback = 1;
                                        PlaymodeRStarAll.this.finish();
                                        startActivity(new Intent(PlaymodeRStarAll.this, RStarPreset.class));
                                    }
                                }, 500);
                            }
                        }, 1000);

                    }
                }, 500);

            }
        });

        alert = popbuild.create();

        // The on-screen back button follows the same path as the hardware back key in onKeyDown.
        ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imageButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (connectstat == 1) {
                    alert.show();
                } else { //didnt connect rainbow
                    if (checkplaybtn == 1 || checkpause == 1) {
                        if (countcheck != 0) {
                            countcheck = 0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }
                    getback = 1;
                    PlaymodeRStarAll.this.finish();
                    startActivity(new Intent(PlaymodeRStarAll.this, RStarPreset.class));
                }
            }
        });

        numcountdown = (TextView) findViewById(R.id.numcountdown);

        // checkplaybtn 0 covers both the first play and a resume after pause. In both cases the
        // countdown and the task start from storeoldposition.
        imgButton4.setOnClickListener(new View.OnClickListener() { //play
            public void onClick(View view) {

                if (checkplaybtn == 0) {  //click play

                    // The countdown is started before the task, so it covers the time from the
                    // current element to the end of the list.
                    counting();

                    checkplaybtn = 1;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);

                    // The new task's onPreExecute clicks the current row, which sends that
                    // element's light command at once.
                    presetprocess = new playing().execute();
                    running.setVisibility(View.VISIBLE);

                } else {

                    // On pause, the element's remaining time is lost, and resume replays the
                    // current element from its start.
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

        // Reset stops like pause, but it also sets storeoldposition to 0 and clears checkpause, so
        // the next play starts at the first element.
        AlertDialog.Builder resetpop = new AlertDialog.Builder(this);
        resetpop.setTitle(getResources().getString(R.string.app_name));
        resetpop.setMessage(getResources().getString(R.string.confirmtoresetsession));
        resetpop.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                storeoldposition = 0;

                if (countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }
                // presetprocess is non-null here because the dialog is shown only while
                // checkplaybtn or checkpause is 1.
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
        resetpop.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertreset = resetpop.create();

        imgButton3.setOnClickListener(new View.OnClickListener() { //reset
            public void onClick(View view) {

                if (checkplaybtn == 1 || checkpause == 1) {
                    alertreset.show();
                }
            }
        });

        // Start shows the loading dialog. The sendinglist task dismisses it after the last
        // command, which blocks the UI during the upload.
        AlertDialog.Builder autoplayingpop = new AlertDialog.Builder(this);
        autoplayingpop.setTitle(getResources().getString(R.string.app_name));
        autoplayingpop.setMessage(getResources().getString(R.string.startautoplay));
        autoplayingpop.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

                dialog.show();
                autoplay();
            }
        });
        autoplayingpop.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert1 = autoplayingpop.create();

        imgButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connectstat == 1) {
                    alert1.show();
                }
            }
        });
    }

    /**
     * Sums the seconds of the elements from storeoldposition to the end. Example: minutes {1,0}
     * and seconds {30,45} from position 0 give 60+30+0+45 = 135 s, a 135000 ms countdown.
     */
    private void counting() {
        int int_timelist = 0;
        for (int mm = storeoldposition; mm < elementmin.length; mm++) {
            int_timelist += Integer.parseInt(elementmin[mm]) * 60;
        }

        for (int ss = storeoldposition; ss < elementsec.length; ss++) {
            int_timelist += Integer.parseInt(elementsec[ss]);
        }

        countcheck = 1;

        // The timer ticks every 1000 ms; a non-numeric minute or second value throws
        // NumberFormatException in the sums above.
        Count = new CountDownTimer(int_timelist * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                // The division truncates: 134999 ms left gives 134 s, shown as "2 : 14". Seconds
                // are not zero-padded, so 65 s shows as "1 : 5".
                Integer seconds = Integer.valueOf((int) (millisUntilFinished / 1000));
                int m = seconds / 60;
                int s = seconds % 60;

                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(m) + " : " +
                        String.valueOf(s));

            }

            // onFinish clears the text and countcheck, so later stop paths skip Count.cancel.
            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }
        };

        Count.start();
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource id, and plays it
     * once as a Ringtone at the end of each pass.
     */
    private void noticsound() {
        Uri notification = Uri.parse(
                "android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    /**
     * The header is "I", then the repeat digit, then two burst characters, then the interval as
     * typed. Example: repeat on, burst off, interval "5" gives "I1" + "00" + "5" = "I1005".
     */
    private void autoplay() {
        sendinglist = "I";

        if (repeat == 1) {
            sendinglist = sendinglist + "1";
        } else {
            sendinglist = sendinglist + "0";
        }

        if (brust == 1) {
            // With burst on and a blank field "00" is appended, so the interval keeps its place.
            // A one-digit count is padded to two digits; longer counts go as typed.
            if (brusttim.getText().toString().trim().length() != 0) {
                String brustnum = brusttim.getText().toString();
                if (brustnum.equals("")) {
                    sendinglist += "00";
                } else if (brustnum.length() < 2) {
                    sendinglist = sendinglist + "0" + brustnum;
                } else {
                    sendinglist = sendinglist + brustnum;
                }
            } else {
                sendinglist += "00";
            }
        } else {
            sendinglist += "00";
        }

        // A blank interval field appends nothing, so the header then ends after the burst
        // characters.
        if (intervaltim.getText().toString().trim().length() != 0) {
            String intervalnum = intervaltim.getText().toString();
            if (intervalnum.equals("")) {
                sendinglist += "0";
            } else {
                sendinglist = sendinglist + intervalnum;
            }
        }

        bt.send(sendinglist);

        // Each command is "#0", the light digit, the uppercased colour from column 8, and the
        // total seconds. Example: light "2" with 1 min 30 s gives "#02" + colour + "90".
        sendbuffer.clear();
        for (int sd = 0; sd < elements.length; sd++) {
            String laserstr = "#0";
            String laserval = laserstr + laserarr.get(sd);
            HashMap<String, String> values = elementlist.get(sd);
            String color = getcolor(values.get("element_id").toString());
            laserval = laserval + color.toUpperCase();
            int ti = Integer.valueOf(elementmin[sd]) * 60 + Integer.valueOf(elementsec[sd]);
            laserval = laserval + String.valueOf(ti);
            sendbuffer.add(laserval);
        }

        // The task sends the commands on a background thread, 1.5 s apart, and the loading dialog
        // stays up until it finishes.
        new sendinglist().execute();
    }

    private void info() {
        ImageView logoscan = (ImageView) findViewById(R.id.logoscan);
        logoscan.setImageResource(R.drawable.icorstar);

        TextView heading = (TextView) findViewById(R.id.head);
        heading.setText(getResources().getString(R.string.rainbowmultipreset));
    }

    /**
     * Rows from each saved list are appended in savelist_id order. getlaser then runs the same
     * query again for column 6, so laserarr lines up by index with the rows read here.
     */
    private void listadapter() {

        elementlist.clear();

        laserarr.clear();

        for (int ii = 0; ii < savelist_id.length; ii++) {

            // A fresh helper and database are opened for each list and closed in finally before
            // getlaser opens its own.
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();

            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{savelist_id[ii]});
                session_cursor.moveToFirst();

                if (session_cursor != null) {
                    if (session_cursor.moveToFirst()) {
                        do {
                            // Reads column 0 as the element id, column 3 as element_t, and columns
                            // 4 and 5 as minutes and seconds.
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

            getlaser(savelist_id[ii]);

        }

        // All four lists grow together, so sizing every array by elementarrayt gives equal
        // lengths. They are cleared afterwards so a later call starts empty.
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
        elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
        elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);
        elementarray.clear();
        elementarrayt.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        for (int i = 0; i < elements.length; i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i]);
            elementmap.put("element_t", elementst[i]);

            elementmap.put("element_min", elementmin[i]);
            elementmap.put("element_sec", elementsec[i]);

            elementlist.add(elementmap);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);

        // getView sets both texts itself, so the from/to mapping only names the row views. Each
        // row drawn runs a getname database lookup.
        categorieslist = new SimpleAdapter(PlaymodeRStarAll.this, elementlist, R.layout.row_listincludenumber, new String[]{"element_id", "element_t"}, new int[]{R.id.list, R.id.num}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }

                String value = elementlist.get(position).get("element_id");
                String finalname = getname(value);

                String laserfontcolorset = null;
                // Light digits 1 to 7 map to white, red, green, blue, yellow, magenta and cyan, in
                // the same order as the colour names in optnon.
                if (laserarr.get(position).equals("1")) {
                    laserfontcolorset = "#ffffff";
                } else if (laserarr.get(position).equals("2")) {
                    laserfontcolorset = "#ff0000";
                } else if (laserarr.get(position).equals("3")) {
                    laserfontcolorset = "#00ff00";
                } else if (laserarr.get(position).equals("4")) {
                    laserfontcolorset = "#0000ff";
                } else if (laserarr.get(position).equals("5")) {
                    laserfontcolorset = "#ffff00";
                } else if (laserarr.get(position).equals("6")) {
                    laserfontcolorset = "#ff00ff";
                } else if (laserarr.get(position).equals("7")) {
                    laserfontcolorset = "#00ffff";
                }

                TextView names = (TextView) convertView.findViewById(R.id.list);

                // The last row's element_t is the reference. If it is non-zero, each row shows its
                // own element_t minus that value: 30 against 10 shows "(20)", and the last row
                // shows "(0)".
                int alltime = Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));

                if (alltime != 0) {
                    int timediff = Integer.parseInt(elementlist.get(position).get("element_t")) - alltime;
                    names.setText(finalname + " (" + String.valueOf(timediff) + ")");
                } else {
                    names.setText(finalname);
                }

                TextView times = (TextView) convertView.findViewById(R.id.num);
                times.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));

                names.setTextColor(Color.parseColor(laserfontcolorset));
                times.setTextColor(Color.parseColor(laserfontcolorset));

                return convertView;
            }
        };

        list_viewcate.setAdapter(categorieslist);

        // Tapping a row sends "#0" + its light digit + its colour when connected. Light values
        // other than "1" to "7" send nothing.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String value = elementlist.get(position).get("element_id").toString();

                String color = getcolor(value);
                color = color.toUpperCase();

                if (connectstat == 1) {
                    if (laserarr.get(position).equals("1")) {
                        bt.send("#01" + color);
                    } else if (laserarr.get(position).equals("2")) {
                        bt.send("#02" + color);
                    } else if (laserarr.get(position).equals("3")) {
                        bt.send("#03" + color);
                    } else if (laserarr.get(position).equals("4")) {
                        bt.send("#04" + color);
                    } else if (laserarr.get(position).equals("5")) {
                        bt.send("#05" + color);
                    } else if (laserarr.get(position).equals("6")) {
                        bt.send("#06" + color);
                    } else if (laserarr.get(position).equals("7")) {
                        bt.send("#07" + color);
                    }
                }

            }
        });

        // A long press first pauses any playback, the same way the pause button does. If the
        // element has a description, it opens the properties menu; otherwise it goes straight to
        // the light chooser.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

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

                HashMap<String, String> values = elementlist.get(position);
                final String s0 = values.get("element_id").toString();
                final String s1 = getname(s0);
                final String[] dec = checkdes(s0);
                // dec[0] is the description from column 3 and dec[1] is the remark from column 4.
                if (dec[0] != null && !dec[0].isEmpty()) {
                    popup(position, s1, dec[0], dec[1]);
                } else {
                    chooselaser(position);
                }

                return true;
            }
        });

        list_viewcate.invalidateViews();  //update listview
    }

    /**
     * Builds a focusable popup 50 px smaller than the screen. A blank remark shows "-", and any
     * exception is caught and printed.
     */
    private void initiatePopupWindow(String namee, String desss, String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView txtview = (TextView) layout.findViewById(R.id.txtView);
            txtview.setText(namee);
            TextView txtview2 = (TextView) layout.findViewById(R.id.des);
            txtview2.setText(desss);
            TextView txtview3 = (TextView) layout.findViewById(R.id.rem);
            if (rem != null && !rem.isEmpty()) {
                txtview3.setText(rem);
            } else {
                txtview3.setText("-");
            }

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the popup held in pwindo, which is the one most recently opened.
     */
    private Button.OnClickListener cancel_button_click_listener = new Button.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }

    };

    /**
     * LIKE with the id as pattern treats % and _ in an id as wildcards. If several rows match, the
     * last one read wins; with no match, both values are null.
     */
    private String[] checkdes(String element) {
        String desss = null, rem = null;

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{element});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        desss = cursor_library.getString(3);
                        rem = cursor_library.getString(4);
                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return new String[]{desss, rem};
    }

    /**
     * Same lookup as checkdes; it returns column 2 of the last matching row, or null.
     */
    private String getname(String elementid) {
        String finalname = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{elementid});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        finalname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return finalname;
    }

    /**
     * Same lookup; it returns column 8, the colour string that goes into the device commands.
     */
    private String getcolor(String elementid) {
        String color = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{elementid});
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
     * Appends column 6 of each row of one saved list to laserarr, in the same query order that
     * listadapter used.
     */
    private void getlaser(String savelistid) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{savelistid});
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

    /**
     * Item 0 shows the description popup, and item 1 opens the light chooser for the same row.
     */
    private void popup(final int positionclick, final String headnae, final String des, final String rem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                if (which == 0) {
                    initiatePopupWindow(headnae, des, rem);
                } else {
                    chooselaser(positionclick);
                }

            }
        });
        builder.show();
    }

    /**
     * Picking index which stores which+1; for example, green at index 2 stores "3". The list is
     * redrawn and the new light command is sent at once when connected.
     */
    private void chooselaser(final int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // The change stays in memory only; later taps, playback and autoplay read this
                // value.
                laserarr.set(positionclick, String.valueOf(which + 1));

                list_viewcate.invalidateViews();

                String value = elementlist.get(positionclick).get("element_id").toString();

                String color = getcolor(value);
                color = color.toUpperCase();

                if (connectstat == 1) {
                    if (laserarr.get(positionclick).equals("1")) {
                        bt.send("#01" + color);
                    } else if (laserarr.get(positionclick).equals("2")) {
                        bt.send("#02" + color);
                    } else if (laserarr.get(positionclick).equals("3")) {
                        bt.send("#03" + color);
                    } else if (laserarr.get(positionclick).equals("4")) {
                        bt.send("#04" + color);
                    } else if (laserarr.get(positionclick).equals("5")) {
                        bt.send("#05" + color);
                    } else if (laserarr.get(positionclick).equals("6")) {
                        bt.send("#06" + color);
                    } else if (laserarr.get(positionclick).equals("7")) {
                        bt.send("#07" + color);
                    }
                }

            }
        });
        builder.show();
    }

    /**
     * Finds the session_info row for session_id and keeps column 11 as the profile image path. A
     * database error is ignored, and profiles stays null.
     */
    private void datapulling() {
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

        } finally {
            session_cursor.close();
            session_db.close();
        }

    }

    /**
     * Requires bt to exist; callers reach it only when connected or when a device name was set.
     */
    private void clearblu() {
        bt.stopService();
        bt.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The device name is the test here because bt is created exactly when it is not "No
        // device".
        if (!wstar.equals("No device")) {
            clearblu();
        }
    }

    /**
     * One task per element. onPreExecute runs on the UI thread and clicks the current row through
     * a freshly built view, so the item-click listener sends its light command.
     */
    private class playing extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... voids) {

            // Sleeps for the element's time: 2 min 5 s gives 125000 ms. cancel(true) interrupts
            // the sleep, and the exception is caught so the task just returns.
            try {
                int ti = Integer.valueOf(elementmin[storeoldposition]) * 60 + Integer.valueOf(elementsec[storeoldposition]);
                Thread.sleep(ti * 1000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // While elements remain, the position advances and a new task is chained. After the
            // last element, the sound plays and repeat, burst or stop is chosen.
            if (storeoldposition < elements.length - 1) {
                storeoldposition = storeoldposition + 1;
                presetprocess = new playing().execute();
            } else {

                noticsound();

                if (repeat == 1) {

                    // A non-zero interval sends "#000000" before the wait.
                    int intervaltime = 0;

                    if (intervaltim.getText().toString().trim().length() != 0) {
                        intervaltime = Integer.parseInt(intervaltim.getText().toString());

                        if (intervaltime != 0) {
                            if (connectstat == 1) {
                                bt.send("#000000");
                            }
                        }
                    }

                    // This wait is posted to the main thread: with an interval of 5, the list
                    // restarts after 5 s unless this task has been cancelled meanwhile. A blank or
                    // zero interval gives no wait and sends no #000000.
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

                } else if (brust == 1) {

                    // The burst field counts the passes still to play, including the one just
                    // finished. "3" plays three passes: the field becomes 2, then 1, and at 1
                    // playback stops.
                    int brustime = 0;

                    if (brusttim.getText().toString().trim().length() != 0) {
                        brustime = Integer.parseInt(brusttim.getText().toString());
                    }

                    // counting() is called after storeoldposition returns to 0, so each new pass
                    // gets a full-list countdown.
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

                        //song finish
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

                    // Neither repeat nor burst is set: playback stops, and the position goes back
                    // to the first element.
                    if (connectstat == 1) {
                        bt.send("#000000");
                    }

                    //song finish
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
     * Uploads sendbuffer. For four commands it sends at about 1.5, 3, 4.5 and 6 s, then
     * onPostExecute sleeps another 1.5 s on the UI thread, sends "S" and dismisses the loading
     * dialog.
     */
    private class sendinglist extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... voids) {

            for (int tm = 0; tm < sendbuffer.size(); tm++) {
                try {
                    Thread.sleep(1500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only indexes 0 to 99 are sent, but the loop still waits 1.5 s for every entry.
                // With 120 commands, 100 are sent over 180 s.
                if (tm < 100) {
                    bt.send(sendbuffer.get(tm).toString());
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                Thread.sleep(1500);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            bt.send("S");
            dialog.dismiss();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //back phone

        // Back shows the keep/discard dialog when connected; otherwise it stops playback and opens
        // RStarPreset. Returning true keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                alert.show();
            } else { //didnt connect rainbow
                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                getback = 1;
                PlaymodeRStarAll.this.finish();
                startActivity(new Intent(PlaymodeRStarAll.this, RStarPreset.class));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {  //press home button
        super.onPause();
        // With getback still 0, the activity is being paused without going through its own exits,
        // for example by the home button. Playback is stopped, and the activity finishes and opens
        // RStarPreset.
        if (getback == 0) {
            if (checkplaybtn == 1 || checkpause == 1) {
                if (countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }
            PlaymodeRStarAll.this.finish();
            startActivity(new Intent(PlaymodeRStarAll.this, RStarPreset.class));
        }
    }
}
