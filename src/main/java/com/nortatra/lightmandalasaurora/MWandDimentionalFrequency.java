/*
 * Runs a screen that drives a Bluetooth serial device. It connects to the device name saved in the
 * "setting" preferences, lets the user set an RGB colour through three seek bars and three numeric
 * fields, toggles four on/off outputs and sweeps a frequency back and forth between two bounds. A
 * seek bar change rewrites its field, whose watcher clamps the value, tints the background and,
 * after 500 ms without further edits, sends an "H#RRGGBB" command. The start button validates
 * start, end and step, then chains sweeping tasks that each send one "Y" frequency and wait a
 * second, until reset or an exit path cancels the chain. Frequency presets, stored sweep ranges
 * and colour libraries come from three SQLite helpers into parallel lists behind the spinners and
 * pick-list dialogs, while connectstat, btnstat, statal and getback decide when commands go out
 * and when the screen closes.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static java.util.Locale.ENGLISH;
import static java.util.Locale.JAPANESE;

/**
 * Implements OnSeekBarChangeListener so the activity itself receives progress changes from all
 * three colour bars; onProgressChanged tells them apart by view id.
 */
public class MWandDimentionalFrequency extends Activity implements OnSeekBarChangeListener {

    /**
     * Created only when a device name was saved and stays null otherwise, which is why the reset
     * button and the sweeping tasks check it before sending.
     */
    private BluetoothSPP bt;
    /**
     * Becomes 1 once the Bluetooth listener reports a connection and is not set back to 0 anywhere
     * in this class; the colour timers, output buttons, colour picker and exit paths check it
     * before talking to the device.
     */
    private int connectstat = 0;
    /**
     * Loading popup shown while connecting and while the exit paths wind down; it is made
     * non-cancellable below so the user cannot dismiss it.
     */
    private Dialog dialog;

    //---- MWand mode ----
    private int lang, redled, greenled, blueled, statal;
    /**
     * One map per frequencylist row with keys listid, listname and freq, filled in the same loop
     * and order as myListname so a spinner position indexes both.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<>();
    /**
     * Sweep presets with keys dimid, dimname, dimstart, dimend and dimsweep; position 0 is a "-"
     * placeholder with zero values so positions line up with dimlistname.
     */
    private ArrayList<HashMap<String, String>> listdimension = new ArrayList<>();
    /**
     * Scratch map that the loading loops replace with a fresh map for each row before adding it to
     * a list, so no two list entries share a map.
     */
    private HashMap<String, String> listmap = new HashMap<>();
    private ArrayList<String> myListname = new ArrayList<>();
    private ArrayList<String> dimlistname = new ArrayList<>();
    private LinearLayout stbtn;
    /**
     * Saved device name, or "No device" when none is stored; clearblu and onCreate compare against
     * that exact text.
     */
    private String mwand;
    private EditText edit1, edit2, edit3;
    private RelativeLayout bgElement;
    private EditText EditView_n1, EditView_n2, EditView_n3;
    /**
     * Debounce timer shared by all three colour fields: any field's onTextChanged cancels whatever
     * send is pending, so only the last edit made within 500 ms reaches the device.
     */
    private Timer timer;
    private SeekBar redseekbar = null, greenseekbar = null, blueseekbar = null;
    private ImageButton imgf1, imgf2, imgf3, imgf4, imgf5, startstop;
    private TextView textbtn3, showup;
    private AlertDialog alert;
    private Spinner freqspinner, freqspinner1, dimspinner;
    /**
     * Formats frequencies with at most two decimals and no digit grouping, e.g. 1234.567 shows as
     * "1234.57" and 10.0 as "10"; the same text is displayed and sent.
     */
    private DecimalFormat df;

    // ---- Database --------------------
    private SQLiteDatabase mwand_db, sql_library, dimension_db;
    private Cursor mwand_cursor, cursor_library, dimension_cursor;
    private DbHelperMWand mwand_helper;
    private DbHelperLibrary helper_library;
    private DbHelperDimension dimension_helper;
    /**
     * libid and libname are parallel lists for the library pick list; libopt is the name array
     * handed to the dialog.
     */
    private ArrayList<String> libid = new ArrayList<>();
    private ArrayList<String> libname = new ArrayList<>();
    private CharSequence[] libopt;
    /**
     * colorid, colorname and colorloc are filled in step from the element table; colorloc holds
     * the colour strings that are parsed with Color.parseColor and sent after "H".
     */
    private ArrayList<String> colorid = new ArrayList<>();
    private ArrayList<String> colorname = new ArrayList<>();
    private ArrayList<String> colorloc = new ArrayList<>();
    private CharSequence[] coloropt;

    /**
     * 1 while a sweep runs; the start button uses it to toggle between start and reset, and colour
     * sends, output buttons and the library picker refuse to act while it is 1.
     */
    private int btnstat = 0;
    /**
     * Current sweep direction: 0 adds the step, 1 subtracts it; onPostExecute flips it at each
     * bound.
     */
    private int statsweep;
    /**
     * Fixed for one run: 0 when start is below end, 1 otherwise, telling onPostExecute which bound
     * each direction turns at.
     */
    private int defstat = 0;
    /**
     * Set to 1 just before a deliberate finish(); while it is 0, onPause finishes the activity, so
     * leaving the screen any other way also ends it.
     */
    private int getback = 0;

    /**
     * currentfreq is the next frequency to send; the bounds and step are parsed from the three
     * fields when a sweep starts.
     */
    private double currentfreq = 0, endfreqf, startfreqf, raisefreqf;
    /**
     * On/off state of the four outputs, 0 for off; each button flips its value and picks the
     * matching command and icon.
     */
    private int red = 0, nir = 0, vio = 0, ant = 0;

    /**
     * Latest task in the sweep chain; each finished task replaces it with its successor, so
     * cancelling this reference stops the running link.
     */
    private AsyncTask dimenprocess;


    /**
     * Builds the whole screen: applies the saved language, starts the Bluetooth connection, loads
     * the spinners from the databases and wires every control and the exit dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            // Permits every operation on the main thread, including the database reads done by the
            // helpers called from onCreate and the click handlers.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("setting", context.MODE_PRIVATE);
        // --- language ---
        lang = pref.getInt("language", 0);
        mwand = pref.getString("mwand", "No device");
        //--- for language swtch
        Configuration config = new Configuration();
        // Maps the stored index 0 to 6 to a locale; any other value leaves the new configuration's
        // locale unset.
        if (lang == 0) { //Default eng
            config.locale = ENGLISH;
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            config.locale = JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            //---- hungarian ---
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            //---- vietnamese ----
            config.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            //---- Chinese ----
            config.locale = Locale.CHINESE;
        }
        // Applied before setContentView so the layout and the strings fetched below resolve
        // against the chosen locale.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mwanddimention);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        bgElement = (RelativeLayout) findViewById(R.id.wandshow);
        redled = 0;
        greenled = 0;
        blueled = 0;
        df = new DecimalFormat("########.##");

        stbtn = (LinearLayout) findViewById(R.id.stbtn);

        // The popup stays up until the connection succeeds or fails, or is closed at once when no
        // device is saved.
        dialog.show();
        if (mwand.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            // Sets up the serial service, then asks the library to connect automatically to the
            // device with the saved name; results arrive in the listener below.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mwand);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                @Override
                public void onDeviceConnected(String name, String address) {
                    // Sets connectstat first so timers and buttons may send from now on, then
                    // sends the same "C15$0%#000000;" command that reset and discard send, and
                    // keeps the screen on for the session.
                    connectstat = 1;
                    bt.send("C15$0%#000000;");
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }

                @Override
                public void onDeviceDisconnected() {
                }

                @Override
                public void onDeviceConnectionFailed() {
                    // Hides the stbtn row, closes the popup and tears the serial service down so
                    // no later call tries to use the failed link.
                    stbtn.setVisibility(View.GONE);
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();

                }
            });
        }

        //---- spinner create -------
        spinnercreate();
        spinnerdimension();

        showup = (TextView) findViewById(R.id.showup);

        edit1 = (EditText) findViewById(R.id.freq);
        // All three sweep fields start at "0", which the start button rejects until real values
        // are entered, since start equals end.
        edit1.setText("0");
        edit2 = (EditText) findViewById(R.id.freq1);
        edit2.setText("0");
        edit3 = (EditText) findViewById(R.id.freq2);
        edit3.setText("0");

        startstop = (ImageButton) findViewById(R.id.imageButton3);
        textbtn3 = (TextView) findViewById(R.id.text3);
        startstop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Idle: validate the three fields and start a sweep. Running: the same button
                // resets.
                if (btnstat == 0) {
                    String startf = edit1.getText().toString();
                    String endf = edit2.getText().toString();
                    String raisef = edit3.getText().toString();

                    // Parsing once only to validate means any empty or non-numeric field shows the
                    // check-values toast and starts nothing.
                    try {
                        Float.parseFloat(startf);
                        Float.parseFloat(endf);
                        Float.parseFloat(raisef);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkval), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    startfreqf = Float.parseFloat(startf);
                    // Each value above 50000000 is capped and its field rewritten to show the cap;
                    // lower values, negatives included, pass through unchanged.
                    if (startfreqf > 50000000){
                        startfreqf = 50000000;
                        edit1.setText("50000000");
                    }
                    endfreqf = Float.parseFloat(endf);
                    if (endfreqf > 50000000){
                        endfreqf = 50000000;
                        edit2.setText("50000000");
                    }
                    raisefreqf = Float.parseFloat(raisef);
                    if (raisefreqf > 50000000){
                        raisefreqf = 50000000;
                        edit3.setText("50000000");
                    }
                    // Start equal to end, or a step of zero or less, shows the check-values toast;
                    // e.g. 100/100/5 and 100/200/0 are both rejected.
                    if (startfreqf != endfreqf) {
                        if (raisefreqf <= 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkval), Toast.LENGTH_SHORT).show();
                        } else {
                            btnstat = 1;
                            textbtn3.setText(getResources().getString(R.string.reset));
                            startstop.setImageResource(R.drawable.icoreset);

                            // Start below end sweeps upward first (defstat 0, statsweep 0);
                            // otherwise it sweeps downward first (defstat 1, statsweep 1).
                            if (startfreqf < endfreqf) {
                                defstat = 0; //Normal
                                statsweep = 0; //Normal
                            } else {
                                defstat = 1; //reverse
                                statsweep = 1;
                            }

                            currentfreq = startfreqf;
                            // Starts the first link of the sweep chain; each sweeping task starts
                            // its successor in onPostExecute. No connection is required, the tasks
                            // simply skip sending while bt is null.
                            dimenprocess = new sweeping().execute();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkval), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Clears btnstat before cancelling so a task that has not reached its send
                    // skips it, sends the same command as on connect, then cancels the current
                    // link, which ends the chain.
                    btnstat = 0;
                    currentfreq = 0;
                    if (bt != null)
                        bt.send("C15$0%#000000;");
                    dimenprocess.cancel(true);
                    textbtn3.setText(getResources().getString(R.string.start));
                    startstop.setImageResource(R.drawable.icoplay);
                }
            }
        });


        EditView_n1 = (EditText) findViewById(R.id.showred);
        EditView_n1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String curtext;
                // Empty text counts as 0 and text that is not an int counts as 255, then the value
                // is clamped to 0..255; e.g. "300" gives 255, "-5" gives 0, and "99999999999"
                // overflows int and gives 255.
                if (s.toString() != null && !s.toString().isEmpty()) {
                    curtext = s.toString();
                } else {
                    curtext = "0";
                }
                try {
                    redled = Integer.valueOf(curtext);
                } catch (NumberFormatException e) {
                    redled = 255;
                }
                if (redled > 255) {
                    redled = 255;
                }
                if (redled <= 0) {
                    redled = 0;
                }

                // Adds -16777216, which is 0xFF000000 as an int, for full opacity; e.g. red 255,
                // green 0, blue 0 gives 16711680 - 16777216 = -65536, i.e. 0xFFFF0000, opaque red.
                // The background follows each edit at once; only the send waits.
                bgElement.setBackgroundColor(redled * 65536 - 16777216 + greenled * 256 + blueled);

                // Schedules the send 500 ms later; another edit in that window cancels it through
                // onTextChanged.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread and reads the field's current text. An
                        // empty field skips everything; otherwise the bar is synced and, when
                        // connected with statal 0, the colour is sent, or while a sweep runs the
                        // notice is posted to the UI thread, since a Toast needs it.
                        if (s.toString().length() != 0) {
                            redseekbar.setProgress(redled);
                            if (connectstat == 1 && statal == 0) {
                                if (btnstat == 0) {
                                    sendhex();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, 500);
            }
        });

        EditView_n2 = (EditText) findViewById(R.id.showgreen);
        // Same clamp, background update and delayed send as the red field, applied to greenled and
        // the green bar.
        EditView_n2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String curtext;
                if (s.toString() != null && !s.toString().isEmpty()) {
                    curtext = s.toString();
                } else {
                    curtext = "0";
                }
                try {
                    greenled = Integer.valueOf(curtext);
                } catch (NumberFormatException e) {
                    greenled = 255;
                }
                if (greenled > 255) {
                    greenled = 255;
                }
                if (greenled < 0) {
                    greenled = 0;
                }


                bgElement.setBackgroundColor(redled * 65536 - 16777216 + greenled * 256 + blueled);
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (s.toString().length() != 0) {
                            greenseekbar.setProgress(greenled);
                            if (connectstat == 1 && statal == 0) {
                                if (btnstat == 0) {
                                    sendhex();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, 500);
            }
        });

        EditView_n3 = (EditText) findViewById(R.id.showblue);
        // Same clamp, background update and delayed send as the red field, applied to blueled and
        // the blue bar.
        EditView_n3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String curtext;
                if (s.toString() != null && !s.toString().isEmpty()) {
                    curtext = s.toString();
                } else {
                    curtext = "0";
                }
                try {
                    blueled = Integer.valueOf(curtext);
                } catch (NumberFormatException e) {
                    blueled = 255;
                }
                if (blueled > 255) {
                    blueled = 255;
                }
                if (blueled < 0) {
                    blueled = 0;
                }

                bgElement.setBackgroundColor(redled * 65536 - 16777216 + greenled * 256 + blueled);
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (s.toString().length() != 0) {
                            blueseekbar.setProgress(blueled);
                            if (connectstat == 1 && statal == 0) {
                                if (btnstat == 0) {
                                    sendhex();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        }
                    }
                }, 500);
            }
        });

        redseekbar = (SeekBar) findViewById(R.id.redbar);
        // A maximum of 255 makes each bar's progress equal a colour byte directly.
        redseekbar.setMax(255);
        greenseekbar = (SeekBar) findViewById(R.id.greenbar);
        greenseekbar.setMax(255);
        blueseekbar = (SeekBar) findViewById(R.id.bluebar);
        blueseekbar.setMax(255);


        // All three bars report to onProgressChanged, which writes into the matching field and so
        // reaches the same watcher and delayed send as typing.
        redseekbar.setOnSeekBarChangeListener(this);
        greenseekbar.setOnSeekBarChangeListener(this);
        blueseekbar.setOnSeekBarChangeListener(this);

        // Same exit logic as the back key: when connected it asks keep or discard; otherwise it
        // finishes at once with getback set so onPause does not act.
        ImageButton cls = (ImageButton) findViewById(R.id.imageButton2);
        cls.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // --- check connection ----
                if (connectstat == 1) {
                    alert.show();
                } else {
                    getback = 1;
                    finish();
                }
            }
        });


        imgf1 = (ImageButton) findViewById(R.id.btnfunc1);
        // The toggle fields start at 0, so each output button opens with its off icon.
        if (red == 0) {
            imgf1.setImageResource(R.drawable.iconredlaserg);
        }
        imgf1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs when connected and no sweep is running; otherwise the sweep notice is
                // shown. Each button sends one command to switch on and a different one to switch
                // off.
                if (connectstat == 1 && btnstat == 0) {
                    if (red == 0) {
                        bt.send("Z1");
                        red = 1;
                        imgf1.setImageResource(R.drawable.iconredlaser);
                    } else {
                        bt.send("Z5");
                        red = 0;
                        imgf1.setImageResource(R.drawable.iconredlaserg);
                    }
                    // Any press disables all four output buttons for 500 ms, so no further on/off
                    // command can come from them in that time; the one-shot Timer cancels itself
                    // and re-enables them on the UI thread.
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    final java.util.Timer buttonTimer = new java.util.Timer();
                    buttonTimer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    buttonTimer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgf1.setEnabled(true);
                                            imgf2.setEnabled(true);
                                            imgf3.setEnabled(true);
                                            imgf4.setEnabled(true);
                                        }
                                    });
                                }
                            },
                            500
                    );
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgf2 = (ImageButton) findViewById(R.id.btnfunc2);
        if (nir == 0) {
            imgf2.setImageResource(R.drawable.iconredlaserg);
        }
        // Same toggle as the first button, with "Z2" to switch on and "Z6" to switch off.
        imgf2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectstat == 1 && btnstat == 0) {
                    if (nir == 0) {
                        bt.send("Z2");
                        nir = 1;
                        imgf2.setImageResource(R.drawable.iconirlaser);
                    } else {
                        bt.send("Z6");
                        nir = 0;
                        imgf2.setImageResource(R.drawable.iconredlaserg);
                    }
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    final java.util.Timer buttonTimer = new java.util.Timer();
                    buttonTimer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    buttonTimer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgf1.setEnabled(true);
                                            imgf2.setEnabled(true);
                                            imgf3.setEnabled(true);
                                            imgf4.setEnabled(true);
                                        }
                                    });
                                }
                            },
                            500
                    );
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgf3 = (ImageButton) findViewById(R.id.btnfunc3);
        if (vio == 0) {
            imgf3.setImageResource(R.drawable.iconredlaserg);
        }
        // Same toggle as the first button, with "Z3" to switch on and "Z7" to switch off.
        imgf3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectstat == 1 && btnstat == 0) {
                    if (vio == 0) {
                        bt.send("Z3");
                        vio = 1;
                        imgf3.setImageResource(R.drawable.iconviolaser);
                    } else {
                        bt.send("Z7");
                        vio = 0;
                        imgf3.setImageResource(R.drawable.iconredlaserg);
                    }

                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    final java.util.Timer buttonTimer = new java.util.Timer();
                    buttonTimer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    buttonTimer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgf1.setEnabled(true);
                                            imgf2.setEnabled(true);
                                            imgf3.setEnabled(true);
                                            imgf4.setEnabled(true);
                                        }
                                    });
                                }
                            },
                            500
                    );
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgf4 = (ImageButton) findViewById(R.id.btnfunc4);
        if (ant == 0) {
            imgf4.setImageResource(R.drawable.iconantg);
        }
        // Same toggle as the first button, with "Z4" to switch on and "Z8" to switch off.
        imgf4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectstat == 1 && btnstat == 0) {
                    if (ant == 0) {
                        bt.send("Z4");
                        ant = 1;
                        imgf4.setImageResource(R.drawable.iconant);
                    } else {
                        bt.send("Z8");
                        ant = 0;
                        imgf4.setImageResource(R.drawable.iconantg);
                    }

                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    final java.util.Timer buttonTimer = new java.util.Timer();
                    buttonTimer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    buttonTimer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgf1.setEnabled(true);
                                            imgf2.setEnabled(true);
                                            imgf3.setEnabled(true);
                                            imgf4.setEnabled(true);
                                        }
                                    });
                                }
                            },
                            500
                    );
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgf5 = (ImageButton) findViewById(R.id.btnfunc5);
        imgf5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only while idle: reloads the library names from the database on every press,
                // then opens the list picker, whose choice leads to the colour picker.
                if (btnstat == 0) {
                    liblistopt();
                    popuplist(getResources().getString(R.string.lightalchemy));
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sweepinpro), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // -----------alert----------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Built once and shown only when connected, from the close button or the back key. Both
        // answers cancel a running sweep, show the loading popup, tear down Bluetooth after 1.5 s
        // and finish 2 s later.
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));

        builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Keep leaves the device's current output as it is; only discard sends the reset
                // command before disconnecting.
                if (btnstat == 1) {
                    dimenprocess.cancel(true);
                }
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearblu();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // getback is set before finish so the onPause that follows does
                                // not call finish a second time.
                                getback = 1;
                                finish();
                            }
                        }, 2000);
                    }
                }, 1500);
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (btnstat == 1) {
                    dimenprocess.cancel(true);
                }
                // Discard sends the same command used on connect and reset, then follows the same
                // timed teardown as keep.
                bt.send("C15$0%#000000;");
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearblu();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getback = 1;
                                finish();
                            }
                        }, 2000);
                    }
                }, 1500);


                dialogInterface.dismiss();

            }
        });

        alert = builder.create();

    }


    // --- create database list opt ----
    private void liblistopt() {

        // Cleared first so repeated presses do not append duplicate entries.
        libopt = new CharSequence[0];
        libid.clear();
        libname.clear();

        //------ Library List -------
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            // LIKE with no wildcard acts as an equality test here, matching rows whose group_id
            // reads 10.
            String query = "SELECT * FROM list Where group_id like 10";
            cursor_library = sql_library.rawQuery(query, null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String listname = cursor_library.getString(2);
                        String listid = cursor_library.getString(0);
                        libid.add(listid);
                        libname.add(listname);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        libopt = libname.toArray(new CharSequence[libname.size()]);
    }

    /**
     * Shows libopt as a pick list; the chosen position indexes libid and libname, filled in the
     * same order, and leads straight into the element dialog for that list.
     */
    private void popuplist(String select_msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(select_msg);

        builder.setItems(libopt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String listid = libid.get(which).toString();
                String listname_msg = libname.get(which).toString();

                elementlistopt(listid);
                popupelement(listname_msg);
            }
        });

        builder.show();
    }

    /**
     * Lists coloropt; choosing an entry applies its stored colour string to the three bars and,
     * when connected, sends it as "H" followed by that string.
     */
    private void popupelement(String listnamemsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(listnamemsg);
        android.content.DialogInterface.OnClickListener myListener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for text it cannot parse. The locals red, green and
                // blue shadow the fields of the same names inside this handler.
                String colloc = colorloc.get(which).toString();

                int color = Color.parseColor(colloc);
                int red = Color.red(color);
                int blue = Color.blue(color);
                int green = Color.green(color);

                // statal is raised before the bars move because each setProgress rewrites a colour
                // field whose delayed timer would otherwise send through sendhex. When connected,
                // the direct send follows, the pending timer is cancelled and statal cleared; when
                // not connected it stays 1.
                statal = 1;
                redseekbar.setProgress(red);
                greenseekbar.setProgress(green);
                blueseekbar.setProgress(blue);
                if (connectstat == 1) {
                    bt.send("H" + colloc);
                    if (timer != null)
                        timer.cancel();
                    statal = 0;
                }
            }
        };
        builder.setItems(coloropt, myListener);

        builder.show();
    }

    /**
     * Same pattern as liblistopt for the element table: rows whose list_id matches the chosen id,
     * bound as a query argument, fill colorid, colorname and colorloc from columns 0, 2 and 8, and
     * the names become coloropt.
     */
    private void elementlistopt(String listid) {

        coloropt = new CharSequence[0];

        colorid.clear();
        colorname.clear();
        colorloc.clear();

        //------ Element List -------
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            String query = "SELECT * FROM element Where list_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{listid});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String name = cursor_library.getString(2);
                        String id = cursor_library.getString(0);
                        String loc = cursor_library.getString(8);
                        colorid.add(id);
                        colorname.add(name);
                        colorloc.add(loc);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        coloropt = colorname.toArray(new CharSequence[colorname.size()]);
    }

    /**
     * Called for user drags and for setProgress calls alike; it updates the LED value and writes
     * it into the matching field, whose watcher then applies the colour and schedules the delayed
     * send.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        int seekbarid = seekBar.getId();
        switch (seekbarid) {
            case R.id.redbar:
                EditView_n1.setText(String.valueOf(i));
                redled = i;
                break;
            case R.id.greenbar:
                EditView_n2.setText(String.valueOf(i));
                greenled = i;
                break;
            case R.id.bluebar:
                EditView_n3.setText(String.valueOf(i));
                blueled = i;
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Formats the three values as a two-digit uppercase hex colour; e.g. 10, 200, 0 become "0a",
     * "c8", "00", then "#0AC800", sent as "H#0AC800". Called only when connectstat is 1, so bt
     * exists.
     */
    private void sendhex() {
        String red, green, blue, cmdsend;
        if (redled < 0x10) {
            red = "0" + Integer.toHexString(redled);
        } else {
            red = Integer.toHexString(redled);
        }
        if (greenled < 0x10) {
            green = "0" + Integer.toHexString(greenled);
        } else {
            green = Integer.toHexString(greenled);
        }
        if (blueled < 0x10) {
            blue = "0" + Integer.toHexString(blueled);
        } else {
            blue = Integer.toHexString(blueled);
        }
        cmdsend = "#" + red + green + blue;
        cmdsend = cmdsend.toUpperCase();
        bt.send("H" + cmdsend);
    }

    /**
     * Stops the serial service and disconnects only when a device name was saved, since bt is
     * created only in that case; reached on connection failure, from the exit dialog and again in
     * onDestroy.
     */
    private void clearblu() {
        // ---- clear blutooth ---
        if (!mwand.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    /**
     * Loads every frequencylist row (column 0 id, 1 frequency, 2 name) into listlist and
     * myListname, then binds both frequency spinners; with no rows both selector rows are hidden.
     */
    private void spinnercreate() {

        listlist.clear();
        myListname.clear();

        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();

        String listidch, listnamemsg, freqcode;
        try {
            String query = "SELECT * FROM frequencylist";
            mwand_cursor = mwand_db.rawQuery(query, null);

            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        listidch = mwand_cursor.getString(0);
                        listnamemsg = mwand_cursor.getString(2);
                        freqcode = mwand_cursor.getString(1);

                        listmap.put("listid", listidch);
                        listmap.put("listname", listnamemsg);
                        // Label shown in the spinner; e.g. name "Alpha" with frequency "7.83"
                        // shows as "Alpha : 7.83 Hz".
                        String listshow = listnamemsg + " : " + freqcode + " Hz";
                        myListname.add(listshow);
                        listmap.put("freq", freqcode);

                        listlist.add(listmap);

                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (mwand_cursor != null)
                mwand_cursor.close();
            mwand_db.close();
        }

        freqspinner = (Spinner) findViewById(R.id.freqselector);
        // Initializing an ArrayAdapter
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, myListname) {
            // These overrides return the default views unchanged.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        freqspinner.setAdapter(spinnerArrayAdapter);
        freqspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes listlist because the adapter shows myListname, filled in the
                // same loop; the frequency goes into the start field.
                edit1.setText(listlist.get(i).get("freq"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        freqspinner1 = (Spinner) findViewById(R.id.freqselector1);
        // Initializing an ArrayAdapter
        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, myListname) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both adapters wrap myListname, so positions on this spinner also index listlist; its
        // choice goes into the end field.
        freqspinner1.setAdapter(spinnerArrayAdapter);
        freqspinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                edit2.setText(listlist.get(i).get("freq"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (listlist.size() == 0) {
            LinearLayout frebarsel = (LinearLayout) findViewById(R.id.frebarsel);
            LinearLayout frebarsel1 = (LinearLayout) findViewById(R.id.frebarsel1);
            frebarsel.setVisibility(View.GONE);
            frebarsel1.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the sweep-preset spinner: a "-" placeholder at position 0 with zero values, then each
     * dimension row (columns 0 to 4: id, name, start, end, step), so spinner position i indexes
     * listdimension directly.
     */
    private void spinnerdimension() {
        listdimension.clear();
        listmap = new HashMap<String, String>();
        dimlistname.add("-");
        listmap.put("dimid", "0");
        listmap.put("dimname", "-");
        listmap.put("dimstart", "0");
        listmap.put("dimend", "0");
        listmap.put("dimsweep", "0");
        listdimension.add(listmap);

        dimension_helper = new DbHelperDimension(this);
        dimension_db = dimension_helper.getWritableDatabase();

        String dimid, dimname, dimstart, dimend, dimsweep;
        try {
            String query = "SELECT * FROM dimension";
            dimension_cursor = dimension_db.rawQuery(query, null);

            dimension_cursor.moveToFirst();
            if (dimension_cursor != null) {
                if (dimension_cursor.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        dimid = dimension_cursor.getString(0);
                        dimname = dimension_cursor.getString(1);
                        dimstart = dimension_cursor.getString(2);
                        dimend = dimension_cursor.getString(3);
                        dimsweep = dimension_cursor.getString(4);

                        dimlistname.add(dimname);
                        listmap.put("dimid", dimid);
                        listmap.put("dimname", dimname);
                        listmap.put("dimstart", dimstart);
                        listmap.put("dimend", dimend);
                        listmap.put("dimsweep", dimsweep);

                        listdimension.add(listmap);

                    } while (dimension_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            dimension_cursor.close();
            dimension_db.close();
        }

        dimspinner = (Spinner) findViewById(R.id.dimenspin);
        // Initializing an ArrayAdapter
        ArrayAdapter<String> dimspinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, dimlistname) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        dimspinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dimspinner.setAdapter(dimspinnerArrayAdapter);
        dimspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a stored entry fills start, end and step and hides the frequency-list
                // rows. Choosing "-" shows those rows again, when frequencies are stored, without
                // changing the fields.
                if (i != 0){
                    LinearLayout frebarsel = (LinearLayout) findViewById(R.id.frebarsel);
                    LinearLayout frebarsel1 = (LinearLayout) findViewById(R.id.frebarsel1);
                    frebarsel.setVisibility(View.GONE);
                    frebarsel1.setVisibility(View.GONE);
                    // Only fills the fields; the sweep still starts from the start button, which
                    // applies the usual checks and caps.
                    edit1.setText(listdimension.get(i).get("dimstart"));
                    edit2.setText(listdimension.get(i).get("dimend"));
                    edit3.setText(listdimension.get(i).get("dimsweep"));
                }else if (listlist.size() != 0){
                    LinearLayout frebarsel = (LinearLayout) findViewById(R.id.frebarsel);
                    LinearLayout frebarsel1 = (LinearLayout) findViewById(R.id.frebarsel1);
                    frebarsel.setVisibility(View.VISIBLE);
                    frebarsel1.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Tears down Bluetooth and cancels any pending colour send when the activity is destroyed,
     * whichever path finished it.
     */
    @Override
    public void onDestroy() {
        // ---- clear blutooth ---
        super.onDestroy();

        clearblu();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Unless an exit path set getback first, pausing finishes the activity, so switching to
     * another app ends the session and onDestroy disconnects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getback == 0) {
            finish();
        }
    }

    /**
     * Back asks keep or discard while connected and otherwise finishes at once; returning true
     * consumes the key so the default back handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                alert.show();
            } else {
                getback = 1;
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One sweep step per task: onPreExecute shows the frequency about to be sent, doInBackground
     * sends it, moves currentfreq by one step and waits 1 s, and onPostExecute starts the next
     * task. The chain has no end of its own; it stops when cancelled, since a cancelled AsyncTask
     * skips onPostExecute.
     */
    private class sweeping extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            String freqString = df.format(currentfreq);
            showup.setText(freqString + " Hz");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... param) {
            try {
                String freqString = df.format(currentfreq);
                // btnstat is checked again so a task that gets here after reset sends nothing; bt
                // is null when no device was saved, and the sweep then runs without sending.
                if (btnstat != 0 && bt != null) {
                    bt.send("Y" + freqString);
                }
                if (statsweep == 0) {
                    currentfreq = currentfreq + raisefreqf;
                } else {
                    currentfreq = currentfreq - raisefreqf;
                }
                // The 1 s sleep sets the sweep rate; cancel(true) interrupts it, and the
                // InterruptedException is printed and swallowed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // defstat 0 means start is the lower bound, so upward runs turn at endfreqf and
            // downward runs at startfreqf. The turn happens once currentfreq reaches or passes a
            // bound; e.g. start 10, end 30, step 10 sends 10, 20, then 30 flips statsweep, so 30,
            // 20, 10 follow and the cycle repeats.
            if (defstat == 0) {
                if (statsweep == 0) {
                    if (currentfreq < endfreqf) {
                        dimenprocess = new sweeping().execute();
                    } else {
                        statsweep = 1;
                        dimenprocess = new sweeping().execute();
                    }
                } else {
                    if (currentfreq > startfreqf) {
                        dimenprocess = new sweeping().execute();
                    } else {
                        statsweep = 0;
                        dimenprocess = new sweeping().execute();
                    }
                }
            } else {
                // defstat 1 swaps the bounds: with start 30, end 10, step 10 it sends 30, 20, then
                // reaching 10 turns upward, sends 10, 20, and reaching 30 turns down again.
                if (statsweep == 0) {
                    if (currentfreq < startfreqf) {
                        dimenprocess = new sweeping().execute();
                    } else {
                        statsweep = 1;
                        dimenprocess = new sweeping().execute();
                    }
                } else {
                    if (currentfreq > endfreqf) {
                        dimenprocess = new sweeping().execute();
                    } else {
                        statsweep = 0;
                        dimenprocess = new sweeping().execute();
                    }
                }
            }
        }
    }

    /**
     * Plays the raw resource chaislong through the ringtone manager, addressing it with an
     * android.resource URI built from the package name and resource id.
     */
    private void noticsound() {
        Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        ringtone.play();
    }
}
