/*
 * Lets the user pick an RGB colour and a frequency and send them over a Bluetooth serial link, and
 * keeps named frequency-plus-colour presets in a local SQLite table. onCreate applies the stored
 * language, starts BluetoothSPP toward the configured device and wires the text boxes, seek bars
 * and buttons; the saved list is first loaded into the spinner once the connection succeeds. The
 * three colour boxes and three seek bars mirror each other through redled, greenled and blueled,
 * and debounced timers send "H#RRGGBB" and "Y" plus the frequency only while connectstat is 1. A
 * second database supplies library lists whose elements carry colours that can be applied in one
 * step, with statal holding back the per-channel sends meanwhile. Leaving by back key or quit
 * button asks, when connected, whether to keep the pattern, then disconnects before finishing.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for all three colour seek bars; onProgressChanged tells them apart by view
 * id.
 */
public class MWandCustomManual extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * langpref and device both open the "setting" preferences, read here for the language index
     * and the device value; lg opens "serialnum" only to read mwandac.
     */
    private SharedPreferences langpref, device, lg;
    /**
     * mwand is the value handed to autoConnect, with the literal "No device" meaning none was set
     * up, a check clearblu repeats; curname and curdes hold the selected entry's name and
     * description for the edit and info buttons.
     */
    private String mwand, curname, curdes;
    /**
     * lang picks the UI locale by index 0 to 6; mwandac equal to 2 swaps the heading text.
     */
    private int mwandac, lang;
    /**
     * One timer is shared by the frequency box and the three colour boxes, so an edit in any of
     * them cancels whatever send another box had pending.
     */
    private Timer timer;

    private BluetoothSPP bt;
    /**
     * Frequency text taken from the main box when its one-second timer fires; it also pre-fills
     * the add and edit dialogs.
     */
    private String tosend;
    private RelativeLayout bgElement;
    private SeekBar redseekbar, greenseekbar, blueseekbar;
    private EditText EditView_n1, EditView_n2, EditView_n3, edit1;

    /**
     * connectstat becomes 1 in onDeviceConnected and gates every Bluetooth send; red, nir, vio and
     * ant are on/off flags for the four toggle buttons, 0 meaning off.
     */
    private int connectstat = 0, red = 0, nir = 0, vio = 0, ant = 0;
    /**
     * Current channel values, kept in 0 to 255 by the text watchers and the seek bars, and read
     * whenever a "#RRGGBB" string is built.
     */
    private int redled, greenled, blueled;

    private ImageButton imgf1, imgf2, imgf3, imgf4, imgf5;

    private AlertDialog alert, alertdel;
    private Spinner freqspinner;
    private Dialog dialog;
    private String mwand_Color;
    /**
     * Set to 1 right before a deliberate finish so that onPause does not call finish itself.
     */
    private int getback = 0;

    private DbHelperMWand mwand_helper;
    private SQLiteDatabase mwand_db;
    private Cursor mwand_cursor;
    /**
     * listlist holds one map per saved row (listid, listname, freq, des, col) at the same index as
     * its label in myListname, which backs the spinner; curid is the database id of the selected
     * row.
     */
    private HashMap<String, String> listmap = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    private ArrayList<String> myListname = new ArrayList<String>();
    private String curid;

    /**
     * Screen size in pixels for sizing the info popup; curpos is the spinner index reselected
     * after each rebuild of the list.
     */
    private int swidth, sheight, curpos = 0;
    private PopupWindow pwindo;
    private Button btnClosePopup;

    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Parallel lists filled by liblistopt; libopt is the name array shown in the dialog, so a
     * click index maps straight to libid.
     */
    private ArrayList<String> libid = new ArrayList<String>();
    private ArrayList<String> libname = new ArrayList<String>();
    private CharSequence[] libopt;

    /**
     * Parallel lists for the elements of one library list, filled by elementlistopt; colorloc
     * holds each element's colour string.
     */
    private ArrayList<String> colorid = new ArrayList<String>();
    private ArrayList<String> colorname = new ArrayList<String>();
    private ArrayList<String> colorloc = new ArrayList<String>();
    private CharSequence[] coloropt;

    /**
     * While 1, the colour text watchers still move the seek bars but skip sendhex, so applying a
     * preset does not emit one command per channel.
     */
    private int statal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode limits for this thread, so the blocking database work done directly
        // from UI callbacks here is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        langpref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langpref.getInt("language", 0);

        device = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        mwand = device.getString("mwand", "No device");

        lg = getApplicationContext().getSharedPreferences("serialnum", 0);
        mwandac = lg.getInt("mwandac", 0);

        // Maps the stored language index to a locale and applies it before the layout is inflated,
        // so the strings loaded below use it; an index outside 0 to 6 sets no locale.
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
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mwandcusmanual);

        TextView heading = (TextView) findViewById(R.id.heading);
        //ac differ
        if (mwandac == 2) {
            heading.setText(getResources().getString(R.string.mwandori));
        }


        // Width and height in pixels, kept for sizing the info popup later.
        Display d = getWindowManager().getDefaultDisplay();
        swidth = d.getWidth();
        sheight = d.getHeight();

        // Modal loading dialog reused while connecting, while a list entry is applied and during
        // shutdown; it cannot be cancelled by touch or the back key.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        bgElement = (RelativeLayout) findViewById(R.id.wandshow);
        redled = 0;
        greenled = 0;
        blueled = 0;
        dialog.show();

        // With no device configured, bt stays null and connectstat stays 0; every send below is
        // reached only when connectstat is 1, and clearblu repeats this check before touching bt.
        if (mwand.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mwand);
            // On connection: mark connected, send a fixed opening command, keep the screen on, and
            // after two seconds load the saved list and drop the loading dialog.
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    bt.send("C15$0%#000000;");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The saved frequency list is loaded here and otherwise only after a
                            // save, edit or delete, so without a connection the spinner stays
                            // empty.
                            spinnercreate();
                            dialog.dismiss();
                        }
                    }, 2000);
                }

                public void onDeviceDisconnected() {

                }

                // On failure the list panels are hidden if no rows were loaded, the service is
                // stopped and connectstat is not set, so the controls below send nothing.
                public void onDeviceConnectionFailed() {
                    if (listlist.size() == 0) {
                        LinearLayout frebarsel = (LinearLayout) findViewById(R.id.frebarsel);
                        LinearLayout topbar = (LinearLayout) findViewById(R.id.topanel);
                        frebarsel.setVisibility(View.GONE);
                        topbar.setVisibility(View.GONE);
                    }
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), MWandCustomManual.this.getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Frequency box: each change cancels the shared timer and schedules a new one, so only the
        // text present one second after the last edit is taken and sent.
        edit1 = (EditText) findViewById(R.id.freq);
        edit1.setText("0");
        edit1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer's thread. Empty text becomes "0" and a value
                                // over 40000000 is replaced by "40000000", so typing 45000000
                                // sends "Y40000000", while 1234.5 goes out as typed, "Y1234.5".
                                tosend = s.toString();
                                if (tosend.isEmpty()) {
                                    tosend = "0";
                                }

                                float parsed;
                                try {
                                    parsed = Float.parseFloat(tosend);
                                } catch (NumberFormatException e) {
                                    // Text that is not a number, such as a lone ".", is sent as
                                    // 0, like an empty box.
                                    tosend = "0";
                                    parsed = 0;
                                }
                                if (parsed > 40000000) {
                                    tosend = "40000000";
                                }
                                // Nothing is sent until the connection callback sets connectstat,
                                // though tosend is still updated for the add and edit dialogs.
                                if (connectstat == 1) {
                                    bt.send("Y" + tosend);
                                }
                            }
                        },
                        1000
                );
            }
        });
        EditView_n1 = (EditText) findViewById(R.id.showred);
        // Red box: the value is clamped and shown on the preview at once, while the seek bar
        // update and the send wait until 500 ms after the last edit.
        EditView_n1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

                String cn1;
                // Empty text counts as 0; text Integer.valueOf cannot parse, such as a number too
                // large for int, becomes 255; the result is then clamped to 0 to 255.
                if (s.toString() == null || s.toString().isEmpty()) {
                    cn1 = "0";

                } else {
                    cn1 = s.toString();
                }
                try {
                    redled = +Integer.valueOf(cn1);
                } catch (NumberFormatException e) {
                    redled = 255;
                }
                if (redled > 255) {
                    redled = 255;
                }
                if (redled <= 0) {
                    redled = 0;
                }
                // Builds an opaque ARGB int: with red 255, green 128, blue 0 this is 0xFF0000 +
                // 0x8000 + 0 + 0xFF000000 = 0xFFFF8000.
                bgElement.setBackgroundColor(redled * 0x10000 + greenled * 0x100 + blueled + 0xFF000000);
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // An emptied box moves no bar and sends nothing. Otherwise
                                // setProgress may call onProgressChanged, which writes the clamped
                                // value back, so typing 300 ends with the box showing 255 when the
                                // bar was not already there.
                                if (s.toString().length() != 0) {
                                    redseekbar.setProgress(redled);
                                    // statal is 1 while a preset colour is being applied, which
                                    // keeps this per-channel send quiet.
                                    if (connectstat == 1 && statal == 0) {
                                        sendhex();
                                    }
                                }
                            }
                        },
                        500
                );
            }


        });

        EditView_n2 = (EditText) findViewById(R.id.showgreen);
        // Green box: same flow as the red box, using greenled and the green bar.
        EditView_n2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

                String cn1;
                // Same parsing as for red: empty is 0, unparsable is 255, then clamped to 0 to
                // 255.
                if (s.toString() == null || s.toString().isEmpty()) {
                    cn1 = "0";

                } else {
                    cn1 = s.toString();
                }
                try {
                    greenled = +Integer.valueOf(cn1);
                } catch (NumberFormatException e) {
                    greenled = 255;
                }
                if (greenled > 255) {
                    greenled = 255;
                }
                if (greenled < 0) {
                    greenled = 0;
                }
                bgElement.setBackgroundColor(redled * 0x10000 + greenled * 0x100 + blueled + 0xFF000000);
                timer = new Timer();
                // 500 ms debounce through the shared timer, then sync the green bar and send the
                // full colour.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                if (s.toString().length() != 0) {
                                    greenseekbar.setProgress(greenled);
                                    if (connectstat == 1 && statal == 0) {
                                        sendhex();
                                    }
                                }
                            }
                        },
                        500
                );
            }


        });
        EditView_n3 = (EditText) findViewById(R.id.showblue);
        // Blue box: same flow as the red box, using blueled and the blue bar.
        EditView_n3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

                String cn1;
                // Same parsing and clamping as for red and green.
                if (s.toString() == null || s.toString().isEmpty()) {
                    cn1 = "0";

                } else {
                    cn1 = s.toString();
                }
                try {
                    blueled = +Integer.valueOf(cn1);
                } catch (NumberFormatException e) {
                    blueled = 255;
                }
                if (blueled > 255) {
                    blueled = 255;
                }
                if (blueled < 0) {
                    blueled = 0;
                }
                bgElement.setBackgroundColor(redled * 0x10000 + greenled * 0x100 + blueled + 0xFF000000);
                timer = new Timer();
                // 500 ms debounce, then sync the blue bar and send the full colour if connected
                // and no preset is being applied.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                if (s.toString().length() != 0) {
                                    blueseekbar.setProgress(blueled);
                                    if (connectstat == 1 && statal == 0) {
                                        sendhex();
                                    }
                                }
                            }
                        },
                        500
                );
            }


        });

        // Bars span 0 to 255 to match the channel clamp, and all three report to this activity's
        // onProgressChanged.
        redseekbar = (SeekBar) findViewById(R.id.redbar);
        redseekbar.setMax(255);
        greenseekbar = (SeekBar) findViewById(R.id.greenbar);
        greenseekbar.setMax(255);
        blueseekbar = (SeekBar) findViewById(R.id.bluebar);
        blueseekbar.setMax(255);
        redseekbar.setOnSeekBarChangeListener(this);
        greenseekbar.setOnSeekBarChangeListener(this);
        blueseekbar.setOnSeekBarChangeListener(this);

        // Quit: when connected, the keep-or-discard dialog decides what is sent before leaving;
        // otherwise finish at once with getback set so onPause does not finish a second time.
        ImageButton quit = (ImageButton) this.findViewById(R.id.imageButton2);
        quit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    alert.show();
                } else {
                    getback = 1;
                    finish();
                }
            }
        });
        imgf1 = (ImageButton) findViewById(R.id.btnfunc1);
        // The toggle flags are still 0 here, so each toggle button starts with its grey icon.
        if (red == 0) {
            imgf1.setImageResource(R.drawable.iconredlaserg);
        }
        // Toggles the first output: "Z1" when turning on, "Z5" when turning off, with the flag and
        // icon switched to match; clicks while disconnected do nothing.
        imgf1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    if (red == 0) {
                        bt.send("Z" + "1");
                        red = 1;
                        imgf1.setImageResource(R.drawable.iconredlaser);
                    } else {
                        bt.send("Z" + "5");
                        red = 0;
                        imgf1.setImageResource(R.drawable.iconredlaserg);
                    }

                    // All four toggle buttons are disabled for 500 ms after any toggle and
                    // re-enabled through runOnUiThread, since the Timer callback runs on its own
                    // thread; imgf5 is not included.
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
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
                    }, 500);
                }
            }
        });
        imgf2 = (ImageButton) findViewById(R.id.btnfunc2);
        if (nir == 0) {
            imgf2.setImageResource(R.drawable.iconredlaserg);
        }
        // Second toggle: "Z2" on, "Z6" off, with its own icon and the same 500 ms lockout of all
        // four toggles.
        imgf2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    if (nir == 0) {
                        bt.send("Z" + "2");
                        nir = 1;
                        imgf2.setImageResource(R.drawable.iconirlaser);
                    } else {
                        bt.send("Z" + "6");
                        nir = 0;
                        imgf2.setImageResource(R.drawable.iconredlaserg);
                    }

                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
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
                    }, 500);

                }
            }
        });
        imgf3 = (ImageButton) findViewById(R.id.btnfunc3);
        if (vio == 0) {
            imgf3.setImageResource(R.drawable.iconredlaserg);
        }
        // Third toggle: "Z3" on, "Z7" off, with the same lockout.
        imgf3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    if (vio == 0) {
                        bt.send("Z" + "3");
                        vio = 1;
                        imgf3.setImageResource(R.drawable.iconviolaser);
                    } else {
                        bt.send("Z" + "7");
                        vio = 0;
                        imgf3.setImageResource(R.drawable.iconredlaserg);
                    }

                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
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
                    }, 500);
                }
            }
        });
        imgf4 = (ImageButton) findViewById(R.id.btnfunc4);
        if (ant == 0) {
            imgf4.setImageResource(R.drawable.iconantg);
        }
        // Fourth toggle: "Z4" on, "Z8" off, with its own icon pair and the same lockout.
        imgf4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    if (ant == 0) {
                        bt.send("Z" + "4");
                        ant = 1;
                        imgf4.setImageResource(R.drawable.iconant);
                    } else {
                        bt.send("Z" + "8");
                        ant = 0;
                        imgf4.setImageResource(R.drawable.iconantg);
                    }

                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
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
                    }, 500);
                }
            }
        });

        imgf5 = (ImageButton) findViewById(R.id.btnfunc5);
        // Loads the library lists first, since popuplist shows the libopt array that liblistopt
        // fills.
        imgf5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                liblistopt();
                popuplist(getResources().getString(R.string.lightalchemy));
            }
        });
        Button delfre = (Button) findViewById(R.id.delfre);
        delfre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertdel.show();
            }
        });
        // Edits the selected saved row; curid, curname and curdes are set only once a spinner item
        // has been selected.
        Button editfre = (Button) findViewById(R.id.editfre);
        editfre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editlist(curid, curname, tosend, curdes);
            }
        });
        // Shows the selected row's name and description in a popup.
        Button infofre = (Button) findViewById(R.id.infofre);
        infofre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initiatePopupWindow(curname, curdes);
            }
        });

        // Delete confirmation: removes the row with curid and steps curpos back one so the rebuilt
        // spinner selects the previous entry, e.g. deleting index 3 reselects index 2.
        AlertDialog.Builder delfreq = new AlertDialog.Builder(this);
        delfreq.setTitle(getResources().getString(R.string.frequency));
        delfreq.setMessage(getResources().getString(R.string.confirmtodelete));
        delfreq.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                delspinner();
                curpos = curpos - 1;
                spinnercreate();
                dialog.dismiss();
            }
        });

        delfreq.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alertdel = delfreq.create();

        // Opens the dialog that stores the current frequency text and slider colour as a new row.
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertnewfreq();
            }
        });

        // Exit dialog, shown only when connected. Both choices show the loading dialog, disconnect
        // after 1.5 s, then finish 2 s later with getback set; the field is reached through
        // MWandCustomManual.this because the callback parameter named dialog hides it.
        AlertDialog.Builder alertback = new AlertDialog.Builder(this);
        alertback.setTitle(getResources().getString(R.string.app_name));
        alertback.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        alertback.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MWandCustomManual.this.dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                MWandCustomManual.this.dialog.dismiss();
                                getback = 1;
                                finish();
                            }
                        }, 2000);
                    }
                }, 1500);
                dialog.dismiss();
            }

        });
        // Discard first sends the same fixed command sent on connecting, then follows the same
        // timed shutdown as keep.
        alertback.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                bt.send("C15$0%#000000;");
                MWandCustomManual.this.dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                MWandCustomManual.this.dialog.dismiss();
                                getback = 1;
                                finish();
                            }
                        }, 2000);
                    }
                }, 1500);
                dialog.dismiss();
            }
        });
        alert = alertback.create();
    }

    /**
     * Deletes saved rows whose list_id equals curid, opening and closing the frequency database
     * around the call; an SQLiteException only shows a toast.
     */
    private void delspinner() {
        mwand_helper = new DbHelperMWand(MWandCustomManual.this);
        mwand_db = mwand_helper.getWritableDatabase();
        try {
            mwand_db.delete("frequencylist", "list_id" + "=" + "'" + curid + "'", null);
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
        mwand_db.close();
    }

    /**
     * Builds a three-field dialog in code; the frequency field starts with tosend and accepts
     * digits and a decimal point. Nothing is written unless the add button is pressed.
     */
    private void insertnewfreq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.frequency);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView tv1 = new TextView(this);
        tv1.setText(R.string.freqname);
        ll.addView(tv1);
        final EditText nameadd = new EditText(this);
        ll.addView(nameadd);

        final TextView tv2 = new TextView(this);
        tv2.setText(R.string.frequency);
        ll.addView(tv2);
        final EditText freqadd = new EditText(this);
        freqadd.setText(tosend);
        freqadd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ll.addView(freqadd);


        final TextView tv3 = new TextView(this);
        tv3.setText(R.string.description);
        ll.addView(tv3);
        final EditText desadd = new EditText(this);
        desadd.setHint("Add Description");
        ll.addView(desadd);

        builder.setView(ll);
        builder.setPositiveButton(R.string.addbtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = nameadd.getText().toString();
                String addfreq = freqadd.getText().toString();
                double dfreq;
                String fixfreq;
                // Empty frequency is stored as "1", unparsable text also as 1, anything above
                // 40000000 as "40000000"; other values go through DecimalFormat with US symbols,
                // so 123.456 becomes "123.46" and 50.0 becomes "50", with a dot whatever the UI
                // locale.
                if (addfreq == null || addfreq.isEmpty()) {
                    fixfreq = "1";
                } else {
                    try {
                        dfreq = Double.parseDouble(addfreq);
                    } catch (NumberFormatException e) {
                        dfreq = 1;
                    }

                    if (dfreq > 40000000) {
                        fixfreq = "40000000";
                    } else {
                        fixfreq = String.valueOf(new DecimalFormat("########.##", new DecimalFormatSymbols(Locale.US)).format(dfreq));
                    }
                }

                String des = desadd.getText().toString();
                // The colour is not part of this dialog; listsavetodb takes it from the current
                // sliders.
                listsavetodb(name, fixfreq, des);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * Inserts one row into frequencylist with the name, frequency, description and current colour
     * in temp1, then reloads the spinner and shows the list panels that were hidden while the list
     * was empty.
     */
    private void listsavetodb(String name, String freq, String des) {
        mwand_helper = new DbHelperMWand(MWandCustomManual.this);
        mwand_db = mwand_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("list_name", name);
        values.put("list_freq", freq);
        values.put("list_des", des);
        String fred;
        String fgreen;
        String fblue;
        // Each channel becomes two hex digits, zero-padded below 16: red 10, green 200, blue 5
        // gives "0a", "c8", "05", upper-cased to "#0AC805".
        if (redled < 16) {
            fred = "0" + Integer.toHexString(redled);
        } else {
            fred = Integer.toHexString(redled);
        }
        if (greenled < 16) {
            fgreen = "0" + Integer.toHexString(greenled);
        } else {
            fgreen = Integer.toHexString(greenled);
        }
        if (blueled < 16) {
            fblue = "0" + Integer.toHexString(blueled);
        } else {
            fblue = Integer.toHexString(blueled);
        }
        mwand_Color = ("#" + fred + fgreen + fblue).toUpperCase();

        values.put("temp1", mwand_Color);

        mwand_db.insert("frequencylist", null, values);
        mwand_db.close();

        // Selects the index equal to the row count before the insert, which is the new row when
        // the query lists it last.
        curpos = myListname.size();
        spinnercreate();

        LinearLayout frebarsel = (LinearLayout) findViewById(R.id.frebarsel);
        LinearLayout topbar = (LinearLayout) findViewById(R.id.topanel);
        frebarsel.setVisibility(View.VISIBLE);
        topbar.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), name + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads every row of the library list table with group_id 10, taking column 0 as the id and
     * column 2 as the name into parallel lists, then builds libopt from the names; on an
     * SQLiteException the lists keep whatever was read before the error.
     */
    private void liblistopt() {
        libopt = new CharSequence[0];
        libid.clear();
        libname.clear();

        helper_library = new DbHelperLibrary(MWandCustomManual.this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10", null);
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
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // Same order as libid, so a dialog index selects the matching id.
        libopt = libname.toArray(new CharSequence[libname.size()]);

    }

    /**
     * Shows the library names; picking one loads that list's elements into coloropt before the
     * element dialog is built, so the order of these two calls matters.
     */
    private void popuplist(String tit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tit);
        builder.setItems(libopt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String listid = libid.get(item).toString();
                String listname = libname.get(item).toString();
                elementlistopt(listid);
                popupelement(listname);
            }
        });
        builder.show();
    }

    /**
     * Applies the chosen element's colour. The string must be one Color.parseColor accepts, such
     * as "#RRGGBB"; its channels are split out and pushed into the three bars.
     */
    private void popupelement(String titel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titel);
        builder.setItems(coloropt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String mwandcolor = colorloc.get(item).toString();
                int colcode = Color.parseColor(mwandcolor);
                int r_c1 = Color.red(colcode);
                int g_c1 = Color.green(colcode);
                int b_c1 = Color.blue(colcode);

                // Setting the bars fires onProgressChanged and the box watchers, which would each
                // schedule a sendhex; statal = 1 keeps those sends off while the whole colour goes
                // out as one "H" command.
                statal = 1;
                redseekbar.setProgress(r_c1);
                greenseekbar.setProgress(g_c1);
                blueseekbar.setProgress(b_c1);

                if (connectstat == 1) {
                    bt.send("H" + mwandcolor);
                    // The last watcher run above left one task pending in the shared timer;
                    // cancelling it avoids a second send once statal is back to 0.
                    if (timer != null) {
                        timer.cancel();
                    }
                    statal = 0;
                }
            }
        });
        builder.show();
    }

    /**
     * Loads every element row whose list_id matches, taking column 0 as the id and column 2 as the
     * shown name; coloropt is then built from the names in the same order as colorloc.
     */
    private void elementlistopt(String listid) {
        coloropt = new CharSequence[0];
        colorid.clear();
        colorname.clear();
        colorloc.clear();

        helper_library = new DbHelperLibrary(MWandCustomManual.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like " + "'" + listid + "'", null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String name = cursor_library.getString(2);
                        String id = cursor_library.getString(0);
                        // Column 8 is taken as the element's colour string, which popupelement
                        // passes to Color.parseColor and sends as-is after "H".
                        String mwandcolor = cursor_library.getString(8);
                        colorid.add(id);
                        colorname.add(name);
                        colorloc.add(mwandcolor);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        coloropt = colorname.toArray(new CharSequence[colorname.size()]);
    }

    /**
     * Keeps each box and channel value in step with its bar. setText fires that box's watcher,
     * which re-reads the text, refreshes the preview and reschedules the send, so dragging a bar
     * ends in one send 500 ms after it stops.
     */
    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        switch (seek.getId()) {
            case R.id.redbar:
                String n1 = String.valueOf(progress);
                EditView_n1.setText(n1);
                redled = progress;
                break;
            case R.id.greenbar:
                String n2 = String.valueOf(progress);
                EditView_n2.setText(n2);
                greenled = progress;
                break;
            case R.id.bluebar:
                String n3 = String.valueOf(progress);
                EditView_n3.setText(n3);
                blueled = progress;
                break;
        }
    }

    /**
     * Touch start and stop need no action; all work happens per progress change.
     */
    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {

    }

    /**
     * Sends the current channels as "H" plus "#RRGGBB", each channel as two upper-case hex digits:
     * red 255, green 0, blue 16 gives "H#FF0010". Callers check connectstat first, since bt exists
     * only when a device is configured.
     */
    private void sendhex() {
        String fred;
        String fgreen;
        String fblue;
        if (redled < 16) {
            fred = "0" + Integer.toHexString(redled);
        } else {
            fred = Integer.toHexString(redled);
        }
        if (greenled < 16) {
            fgreen = "0" + Integer.toHexString(greenled);
        } else {
            fgreen = Integer.toHexString(greenled);
        }
        if (blueled < 16) {
            fblue = "0" + Integer.toHexString(blueled);
        } else {
            fblue = Integer.toHexString(blueled);
        }
        String sendhex = "#" + fred + fgreen + fblue;

        sendhex = sendhex.toUpperCase();
        bt.send("H" + sendhex);
    }

    /**
     * Stops the Bluetooth service and drops the link; it is called on connection failure, from the
     * exit dialog and again in onDestroy, so it can run more than once.
     */
    private void clearblu() {
        // stopService on shutdown
        if (!mwand.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    /**
     * Rebuilds the spinner from every row of frequencylist, reading column 0 as id, 1 as
     * frequency, 2 as name, 3 as description and 4 as colour; each row gets a map in listlist and
     * a label such as "Test : 7.83 Hz" in myListname at the same index.
     */
    private void spinnercreate() {
        listlist.clear();
        myListname.clear();
        mwand_helper = new DbHelperMWand(MWandCustomManual.this);
        mwand_db = mwand_helper.getWritableDatabase();

        try {
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM frequencylist", null);
            mwand_cursor.moveToFirst();
            if (mwand_cursor != null) {
                if (mwand_cursor.moveToFirst()) {
                    do {
                        listmap = new HashMap<String, String>();
                        String listid = mwand_cursor.getString(0);
                        String listname = mwand_cursor.getString(2);
                        String listfreq = mwand_cursor.getString(1);
                        String listdes = mwand_cursor.getString(3);
                        String listcol = mwand_cursor.getString(4);
                        listmap.put("listid", listid);
                        listmap.put("listname", listname);
                        myListname.add(listname + " : " + listfreq + " Hz");
                        listmap.put("freq", listfreq);
                        listmap.put("des", listdes);

                        // A null or empty colour is stored as "#000000", which onItemSelected
                        // treats as having no colour to apply.
                        if (listcol == null || listcol.isEmpty()) {
                            listmap.put("col", "#000000");
                        } else {
                            listmap.put("col", listcol);
                        }

                        listlist.add(listmap);
                    } while (mwand_cursor.moveToNext());
                }
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (mwand_cursor != null) {
                mwand_cursor.close();
            }
            mwand_db.close();
        }
        // A new adapter is set on each rebuild and curpos reselected, so the position carries over
        // a save, edit or delete.
        freqspinner = (Spinner) findViewById(R.id.freqselector);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListname) {

            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        freqspinner.setAdapter(spinnerArrayAdapter);
        freqspinner.setSelection(curpos);
        freqspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Selecting an entry puts its frequency in the main box, whose watcher sends it one
            // second later, and records its id, name and description for the edit, delete and info
            // buttons; the colour is applied two seconds later, behind the loading dialog.
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                curpos = i;
                dialog.show();
                edit1.setText(listlist.get(curpos).get("freq"));
                curid = listlist.get(curpos).get("listid");
                curname = listlist.get(curpos).get("listname");
                curdes = listlist.get(curpos).get("des");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        String colorline = listlist.get(curpos).get("col");
                        // A row whose colour is exactly "#000000", a stored black included, leaves
                        // the current sliders as they are.
                        if (!colorline.equals("#000000")) {
                            int colcode = Color.parseColor(colorline);
                            int r_c1 = Color.red(colcode);
                            int g_c1 = Color.green(colcode);
                            int b_c1 = Color.blue(colcode);

                            // The same guard and single "H" send are used as in popupelement.
                            // statal is cleared again only when the wand is connected.
                            statal = 1;
                            redseekbar.setProgress(r_c1);
                            greenseekbar.setProgress(g_c1);
                            blueseekbar.setProgress(b_c1);

                            if (connectstat == 1) {
                                bt.send("H" + colorline);
                                statal = 0;
                            }
                        }
                    }
                }, 2000);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // With no saved rows the frequency bar and top panel are hidden; listsavetodb shows them
        // again.
        if (listlist.size() == 0) {
            LinearLayout frebarsel = (LinearLayout) findViewById(R.id.frebarsel);
            LinearLayout topbar = (LinearLayout) findViewById(R.id.topanel);
            frebarsel.setVisibility(View.GONE);
            topbar.setVisibility(View.GONE);
        }
    }

    /**
     * Same dialog as for adding, pre-filled with the row's name and description; the frequency
     * field is filled from tosend, the last value taken from the main frequency box, and the row
     * id is passed through to updatetodb.
     */
    private void editlist(final String freid, String name, String freq, String des) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.frequency);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView tv1 = new TextView(this);
        tv1.setText(R.string.freqname);
        ll.addView(tv1);
        final EditText nameadd = new EditText(this);
        nameadd.setText(name);
        ll.addView(nameadd);

        final TextView tv2 = new TextView(this);
        tv2.setText(R.string.frequency);
        ll.addView(tv2);
        final EditText freqadd = new EditText(this);
        freqadd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        freqadd.setText(tosend);
        ll.addView(freqadd);


        final TextView tv3 = new TextView(this);
        tv3.setText(R.string.description);
        ll.addView(tv3);
        final EditText desadd = new EditText(this);
        desadd.setText(des);
        ll.addView(desadd);


        builder.setView(ll);
        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = nameadd.getText().toString();
                String addfreq = freqadd.getText().toString();
                double dfreq;
                String fixfreq;
                // Same frequency rules as when adding: empty or unparsable gives 1, over 40000000
                // gives 40000000, otherwise at most two decimals with a dot.
                if (addfreq == null || addfreq.isEmpty()) {
                    fixfreq = "1";
                } else {
                    try {
                        dfreq = Double.parseDouble(addfreq);
                    } catch (NumberFormatException e) {
                        dfreq = 1;
                    }

                    if (dfreq > 40000000) {
                        fixfreq = "40000000";
                    } else {
                        fixfreq = String.valueOf(new DecimalFormat("########.##", new DecimalFormatSymbols(Locale.US)).format(dfreq));
                    }
                }

                String des = desadd.getText().toString();
                updatetodb(freid, name, fixfreq, des);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();


    }

    /**
     * Overwrites the name, frequency, description and colour of the row with list_id freid, taking
     * the colour from the current sliders rather than the row's old value, then reloads the
     * spinner at the same curpos.
     */
    private void updatetodb(String freid, String name, String freq, String des) {
        mwand_helper = new DbHelperMWand(MWandCustomManual.this);
        mwand_db = mwand_helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("list_freq", freq);
        values.put("list_name", name);
        values.put("list_des", des);

        String fred;
        String fgreen;
        String fblue;
        // Same zero-padded hex form as in listsavetodb and sendhex: 15 becomes "0f", upper-cased
        // later to "0F".
        if (redled < 16) {
            fred = "0" + Integer.toHexString(redled);
        } else {
            fred = Integer.toHexString(redled);
        }
        if (greenled < 16) {
            fgreen = "0" + Integer.toHexString(greenled);
        } else {
            fgreen = Integer.toHexString(greenled);
        }
        if (blueled < 16) {
            fblue = "0" + Integer.toHexString(blueled);
        } else {
            fblue = Integer.toHexString(blueled);
        }
        mwand_Color = ("#" + fred + fgreen + fblue).toUpperCase();

        values.put("temp1", mwand_Color);

        mwand_db.update("frequencylist", values, "list_id = ?", new String[]{freid});
        mwand_db.close();

        spinnercreate();
    }

    /**
     * Inflates the description layout into a focusable popup 50 pixels smaller than the screen in
     * each direction, centred, then fills in the name and description; any exception is caught and
     * printed.
     */
    private void initiatePopupWindow(String name, String des) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(MWandCustomManual.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popupdes,
                    (ViewGroup) findViewById(R.id.popup_elementdes));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView pname = (TextView) layout.findViewById(R.id.txtView);
            pname.setText(name);
            TextView pdes = (TextView) layout.findViewById(R.id.des);
            pdes.setText(des);
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close button of the description popup; pwindo is the popup most recently opened by
     * initiatePopupWindow.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();

        }
    };

    /**
     * Disconnects and cancels any debounced send still pending in the shared timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearblu();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Leaving the screen for any reason other than a deliberate exit finishes the activity, so a
     * later visit starts in a fresh onCreate and reconnects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getback == 0) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as the quit button and is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                alert.show();
            } else {
                getback = 1;
                finish();
            }
            // Returning true stops the default back handling, which would finish without the
            // dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
