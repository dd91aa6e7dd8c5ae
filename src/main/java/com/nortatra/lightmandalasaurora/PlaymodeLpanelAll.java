/*
 * Plays a sequence of light elements, read from the session database for the save lists passed in
 * the intent, on a light panel linked over Bluetooth through BluetoothSPP. onCreate loads
 * preferences and the locale, starts the connection, and fills the list through listadapter. The
 * play button starts both a countdown (counting) and a chain of playing tasks, where each task
 * sends one element's color command and then waits out that element's duration. The shared index
 * storeoldposition and the flags checkplaybtn, checkpause and countcheck tie the buttons, dialogs
 * and tasks together. The autoplay path instead uploads the whole program through autoplay and the
 * sendinglist task, and every exit route returns to LPanelPreset.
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

public class PlaymodeLpanelAll extends Activity {
    private ListView list_viewcate = null;
    private SimpleAdapter categorieslist;
    /**
     * One map per list row, with the keys element_id, element_t, element_min and element_sec. Row
     * indices here line up with laserarr and with the elements, elementmin and elementsec arrays.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();

    //database
    private DbHelperLibrary helper_library;
    /**
     * Database handles are reused by every query helper, and each helper opens and closes its own
     * connection.
     */
    private SQLiteDatabase sql_library;
    private Cursor cursor_library, session_cursor;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;

    /**
     * Screen size in pixels, used only to size the description popup 50 pixels smaller in each
     * dimension.
     */
    private int sheight, swidth;
    //playback controls
    private TextView text4;
    private ProgressBar running;
    private LinearLayout option7;

    //select language
    private int lang;
    //light panel address and profile image path
    private String lpanel, profiles;
    private ImageButton imgButton3, imgButton4, imgButton6, imgButton7;
    //popup window lightmap
    private PopupWindow pwindo;
    private Button btnClosePopup;
    //loading dialog
    private Dialog dialog;
    //session id, light panel activation and bluetooth connection state
    private int session_id, lpanelac, connectstat = 0;
    //bt
    private BluetoothSPP bt;

    //element data of the selected lists
    private String[] elements, elementst, elementmin, elementsec;
    /**
     * Accumulators that listadapter fills across all save lists. They are copied into the matching
     * arrays and then cleared.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();

    /**
     * One mode string per row, "1", "2" or "3", read from column 6 of session_element and changed
     * by chooselaser. It picks the command prefix B, E or L and the row text color.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();

    /**
     * storeoldposition is the index of the element playing or next to play. checkplaybtn is 1
     * while playing, and checkpause is 1 after a pause or long-click stop, so reset and stop still
     * act while paused.
     */
    private int storeoldposition = 0, checkplaybtn = 0, checkpause = 0;
    /**
     * Holds the most recent playing task. Each step replaces it, so cancel(true) reaches the task
     * that is currently live.
     */
    private AsyncTask presetprocess;

    /**
     * Repeat and burst flags. The checkbox listeners keep at most one of them set.
     */
    private int repeat = 0, brust = 0;
    private CheckBox repearcheak, brustcheck;
    private EditText brusttim, intervaltim;

    /**
     * Set to 1 while Count is running. Cancellers check it before calling Count.cancel().
     */
    private int countcheck = 0;
    private CountDownTimer Count;
    private TextView numcountdown;

    /**
     * Per-element records built by autoplay and uploaded by the sendinglist task.
     */
    private ArrayList<String> sendbuffer = new ArrayList<String>();
    private String[] savelist_id;
    private String sendinglist;

    //confirmation dialogs and option lists
    private AlertDialog alert, alert1, alertreset;
    private CharSequence[] optnon, menuitems;

    /**
     * Set to 1 just before an intentional exit, so onPause does not finish the activity and launch
     * LPanelPreset a second time.
     */
    private int getback = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //allow blocking calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The policy is permissive because database queries run on the main thread and
        // sendinglist.onPostExecute sleeps on it.
        android.os.StrictMode.setThreadPolicy(policy);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //get info
        SharedPreferences sPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Language index 0 to 6 chooses the locale applied below. lpanel holds the saved Bluetooth
        // address of the panel, with "No device" meaning none.
        lang = sPref.getInt("language", 0);
        lpanel = sPref.getString("lpanel", "No device");
        SharedPreferences session = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = session.getInt("session_id", 0);

        // Runs before the layout is set so that profiles is ready for the profile image further
        // down.
        datapulling();

        //apply selected language
        Configuration config = new Configuration();
        // Maps the language index to a locale. Any other value leaves config.locale unset. This
        // must run before optnon and menuitems are built so their strings come from the chosen
        // language.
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
        // The order of these options defines the mode codes. chooselaser stores item index plus
        // one, so full function is "1", LED panel is "2" and laser panel is "3".
        optnon = new CharSequence[]{getResources().getString(R.string.fullfunction), getResources().getString(R.string.ledpanel), getResources().getString(R.string.laserpanel)};
        menuitems = new CharSequence[]{getResources().getString(R.string.description), getResources().getString(R.string.lightselection)};

        SharedPreferences serialn = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        lpanelac = serialn.getInt("lpanelac", 0);
        // Without activation the address is replaced with "No device", so no Bluetooth connection
        // is attempted and bt stays null.
        if (lpanelac == 0) {
            lpanel = "No device";
        }

        setContentView(R.layout.activity_sessionhistorylv2tall);
        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
        imgButton7 = (ImageButton) findViewById(R.id.imageButton7);
        option7 = (LinearLayout) findViewById(R.id.option7);
        option7.setVisibility(View.VISIBLE);

        ImageView profileshow = (ImageView) findViewById(R.id.profileshow);
        if (profiles != null && !profiles.isEmpty()) {
            // The image path comes from column 11 of session_info, read by datapulling.
            Bitmap bitmap = BitmapFactory.decodeFile(profiles);
            profileshow.setImageBitmap(bitmap);
        }

        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        //show dialog loading
        Display display = getWindowManager().getDefaultDisplay();
        // Only used later by initiatePopupWindow to size the popup.
        swidth = display.getWidth();
        sheight = display.getHeight();
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // The save list ids to play. listadapter iterates this array, so the intent must supply
        // it.
        savelist_id = getIntent().getStringArrayExtra("savelist_id");

        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);
        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);

        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        text4 = (TextView) findViewById(R.id.text4);

        //connect to the light panel
        dialog.show();
        // The loading dialog covers the connection attempt. It is dismissed at once when there is
        // no device, or later by the connect or fail callback.
        if (lpanel.equals("No device")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // connectstat becomes 1 only in onDeviceConnected. Every send elsewhere is guarded by
            // connectstat == 1, except the discard path and autoplay.
            bt.autoConnect(lpanel);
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
                    // On failure the service is stopped and disconnected. connectstat stays 0, so
                    // the play controls run without sending anything.
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Both calls need the views looked up above. listadapter also needs savelist_id.
        info();
        listadapter();

        // Checking repeat unchecks burst and clears its flag, and the burst listener does the
        // reverse, so onPostExecute sees at most one of them set.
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

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        // Keep stops local playback and drops the Bluetooth link without sending "B0,", shows the
        // loading dialog for 2 seconds, then returns to LPanelPreset.
        builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // presetprocess exists only after play was pressed, and either flag being 1
                // implies that happened. Count is cancelled only when countcheck says it is
                // running.
                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                //remove all bluetooth
                clearblu();
                // dialog here is the loading Dialog field, not the dialogInterface parameter that
                // is dismissed below.
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        getback = 1;
                        finish();
                        startActivity(new Intent(PlaymodeLpanelAll.this, LPanelPreset.class));
                    }
                }, 2000);

                dialogInterface.dismiss();
            }
        });
        // Discard sends "B0," after 500 ms, disconnects 1 second later, and leaves after another
        // 500 ms. The send must come before clearblu, which stops the service that bt.send uses.
        builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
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
                        bt.send("B0,");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                clearblu();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        getback = 1;
                                        finish();
                                        startActivity(new Intent(PlaymodeLpanelAll.this, LPanelPreset.class));
                                    }
                                }, 500);
                            }
                        }, 1000);
                    }
                }, 500);
            }
        });
        alert = builder.create();


        //click imgbutton[1-4]
        ImageButton imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
        // When connected, the keep or discard choice is asked first. Otherwise playback is stopped
        // and the activity leaves directly.
        imgButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
                    startActivity(new Intent(PlaymodeLpanelAll.this, LPanelPreset.class));
                }
            }
        });

        //numbercountdown
        numcountdown = (TextView) findViewById(R.id.numcountdown);
        // Toggles play and pause. Pause keeps storeoldposition, so the next play restarts the
        // element it paused on from that element's full duration. counting() then totals only that
        // element and the ones after it.
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkplaybtn == 0) {
                    counting();
                    checkplaybtn = 1;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    // Starts the chain: playing.onPreExecute sends the current element's command,
                    // and onPostExecute starts the next task.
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
                    // On pause the same "B0," command is sent that the end of a pass sends.
                    if (connectstat == 1) {
                        bt.send("B0,");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
            }
        });

        AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
        builder5.setTitle(getResources().getString(R.string.app_name));
        builder5.setMessage(getResources().getString(R.string.confirmtoresetsession));
        // Reset stops like pause but also sets storeoldposition and checkpause to 0. The next play
        // starts from the first element, and reset stays inactive until playback starts again.
        builder5.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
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
                    bt.send("B0,");
                }
                checkpause = 0;
                checkplaybtn = 0;
                numcountdown.setText("");
                running.setVisibility(View.GONE);
            }
        });
        builder5.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertreset = builder5.create();

        // Reset is offered only while playing or paused, because only then do presetprocess and
        // the countdown exist.
        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkplaybtn == 1 || checkpause == 1) {
                    alertreset.show();
                }
            }
        });

        AlertDialog.Builder builder10 = new AlertDialog.Builder(this);
        builder10.setTitle(getResources().getString(R.string.app_name));
        builder10.setMessage(getResources().getString(R.string.startautoplay));
        // The loading dialog stays up through the whole upload and is dismissed by
        // sendinglist.onPostExecute.
        builder10.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.show();
                autoplay();
            }
        });
        builder10.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert1 = builder10.create();
        imgButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Autoplay is offered only when connected, since autoplay() and the upload task
                // call bt.send without a connection check.
                if (connectstat == 1) {
                    alert1.show();
                }
            }
        });

        // Stops playback the way reset does, but without a dialog and sending "A" instead of
        // "B0,". When idle, it only sends "A".
        imgButton7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
                        bt.send("A");
                    }
                    checkpause = 0;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                } else {
                    if (connectstat == 1) {
                        bt.send("A");
                    }
                }
            }
        });
    }

    private void counting() {
        int count = 0;
        // Sums the remaining duration from the current index to the end. For example, elements of
        // 1:30 and 0:45 starting at index 0 give 90 + 45 = 135 seconds, so the timer runs 135000
        // ms with 1-second ticks. Values are parsed with Integer.parseInt, so they must be
        // numeric.
        for (int i = storeoldposition; i < elementmin.length; i++) {
            count = count + (Integer.parseInt(elementmin[i]) * 60);
        }
        for (int u = storeoldposition; u < elementsec.length; u++) {
            count = count + Integer.parseInt(elementsec[u]);
        }
        // Marks the timer as running so stop, pause and exit paths know Count is set and can
        // cancel it.
        countcheck = 1;
        Count = new CountDownTimer(count * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // timeLeft holds the whole seconds remaining.
                Integer timeLeft = Integer.valueOf((int) (millisUntilFinished / 1000));
                // Seconds are not zero-padded, so 65 seconds left shows as "1 : 5".
                int fMinutes = timeLeft / 60;
                int fSeconds = timeLeft % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(fMinutes) + " : " + String.valueOf(fSeconds));
            }

            @Override
            public void onFinish() {
                // The countdown clears itself when it runs out. Playback end is handled separately
                // by playing.onPostExecute.
                numcountdown.setText("");
                countcheck = 0;
            }
        };
        Count.start();
    }

    private void noticsound() {
        // Builds an android.resource URI from the package name and the raw resource id. It is
        // played through a Ringtone at the end of each full pass.
        Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    /**
     * Builds the autoplay header and per-element records and uploads them. The header is "I", a
     * repeat digit, a two-digit burst count, then the interval text as typed. For example, burst
     * "3" with interval "10" gives "I00310", and repeat with interval "5" gives "I1005". A blank
     * burst field gives "00", a blank interval field adds nothing, and a burst longer than two
     * characters is sent as is.
     */
    private void autoplay() {
        // The header is sent by itself before any records. Its layout is described in the method
        // comment above.
        sendinglist = "I";
        if (repeat == 1) {
            sendinglist = sendinglist + "1";
        } else {
            sendinglist = sendinglist + "0";
        }
        if (brust == 1) {
            if (brusttim.getText().toString().trim().length() != 0) {
                String brust1 = brusttim.getText().toString();
                if (brust1.equals("")) {
                    sendinglist = sendinglist + "00";
                } else if (brust1.length() < 2) {
                    sendinglist = sendinglist + "0" + brust1;
                } else {
                    sendinglist = sendinglist + brust1;
                }
            } else {
                sendinglist = sendinglist + "00";
            }
        } else {
            sendinglist = sendinglist + "00";
        }
        if (intervaltim.getText().toString().trim().length() != 0) {
            String interval = intervaltim.getText().toString();
            if (interval.equals("")) {
                sendinglist = sendinglist + "0";
            } else {
                sendinglist = sendinglist + interval;
            }
        }

        bt.send(sendinglist);

        sendbuffer.clear();
        // Builds one record per element, indexed in parallel with laserarr, elementlist,
        // elementmin and elementsec.
        for (int y = 0; y < elements.length; y++) {
            String forsentlaser = null;
            // Mode codes become the same prefixes that the row click sends: "1" gives B, "2" gives
            // E and "3" gives L.
            if (laserarr.get(y).equals("1")) {
                forsentlaser = "B";
            } else if (laserarr.get(y).equals("2")) {
                forsentlaser = "E";
            } else if (laserarr.get(y).equals("3")) {
                forsentlaser = "L";
            }
            String idselect = elementlist.get(y).get("element_id").toString();
            // The color text from column 8 of the element table is used as stored. Unlike the
            // click path, it is not uppercased here.
            String trancolor = getcolor(idselect);
            String record = forsentlaser;
            // Left-pads the color with zeros to six characters. A color of length six or more is
            // appended unchanged. For example, mode "2" with color "ff00" gives "E00ff00".
            if (trancolor.length() == 1) {
                record = forsentlaser + "00000";
                record = record + trancolor;
            } else if (trancolor.length() == 2) {
                record = forsentlaser + "0000";
                record = record + trancolor;
            } else if (trancolor.length() == 3) {
                record = forsentlaser + "000";
                record = record + trancolor;
            } else if (trancolor.length() == 4) {
                record = forsentlaser + "00";
                record = record + trancolor;
            } else if (trancolor.length() == 5) {
                record = forsentlaser + "0";
                record = record + trancolor;
            } else {
                record = forsentlaser + trancolor;
            }
            // Duration in seconds is appended without padding or separator. For example, 1 minute
            // 30 seconds gives "90", so the example record becomes "E00ff0090".
            Integer sec = (Integer.valueOf(elementmin[y]) * 60) + Integer.valueOf(elementsec[y]);
            record = record + String.valueOf(sec);
            sendbuffer.add(record);
        }
        // The records are sent from a background task, one per second, and the loading dialog
        // stays up until that task finishes.
        new sendinglist().execute();
    }

    private void info() {
        ImageView logoscan = (ImageView) findViewById(R.id.logoscan);
        // Sets the header icon and title that this screen shares with its layout.
        logoscan.setImageResource(R.drawable.icoledpanel);
        TextView showhead = (TextView) findViewById(R.id.head);
        showhead.setText(getResources().getString(R.string.lightpanel));
    }

    private void listadapter() {
        //get element in session element
        elementlist.clear();
        // Both lists are rebuilt from scratch so row indices in elementlist and laserarr start
        // together at 0.
        laserarr.clear();
        // Rows from every save list are appended in the order of savelist_id, so the playlist is
        // their concatenation.
        for (int x = 0; x < savelist_id.length; x++) {
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();
            try {
                // Columns are read by position: 0 is the element id, 3 is element_t, 4 is minutes
                // and 5 is seconds. The column order of session_element matters.
                session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{savelist_id[x]});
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
            // Runs the same query again for column 6 and appends to laserarr. This keeps it
            // aligned with the rows above as long as both queries return rows in the same order.
            getlaser(savelist_id[x]);
        }
        //convert arraylist to string
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
        elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
        elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);

        //clear arraylist
        elementarray.clear();
        elementarrayt.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        //list elementarray to listview
        for (int i = 0; i < elements.length; i++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[i]);
            elementmap.put("element_t", elementst[i]);
            elementmap.put("element_min", elementmin[i]);
            elementmap.put("element_sec", elementsec[i]);
            elementlist.add(elementmap);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        // The adapter's key-to-view mapping is overridden by getView, which sets both text views
        // itself.
        categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[]{"element_id", "element_t"}, new int[]{R.id.list, R.id.num}) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                HashMap<String, String> data = elementlist.get(position);
                // getname runs a library database query each time a row is bound.
                String getname = getname(data.get("element_id"));
                String color = null;
                // Row text color follows the row's mode: red for "1", orange for "2" and yellow
                // for "3".
                if (laserarr.get(position).equals("1")) {
                    color = "#ff0000";
                } else if (laserarr.get(position).equals("2")) {
                    color = "#ffa800";
                } else if (laserarr.get(position).equals("3")) {
                    color = "#fff000";
                }

                TextView tv = (TextView) convertView.findViewById(R.id.list);
                // element_t of the last row is used as a reference total. If it is nonzero, each
                // row shows its own element_t minus that total. For example, a last row of 10 and
                // a row of 3 shows " (-7)", and the last row itself shows " (0)".
                int total = Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t").toString());
                if (total != 0) {
                    getname = getname + " (" + String.valueOf(Integer.parseInt(elementlist.get(position).get("element_t")) - total) + ")";
                }
                tv.setText(getname);
                TextView tv1 = (TextView) convertView.findViewById(R.id.num);
                tv1.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));
                tv.setTextColor(Color.parseColor(color));
                tv1.setTextColor(Color.parseColor(color));
                return convertView;
            }
        };
        list_viewcate.setAdapter(categorieslist);
        // Sends the row's mode prefix plus the uppercased color and a comma, for example mode "3"
        // with color "ff8800" gives "LFF8800,". playing.onPreExecute reaches this through
        // performItemClick for each step.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String idselect = elementlist.get(position).get("element_id").toString();
                String trancolor = getcolor(idselect);
                trancolor = trancolor.toUpperCase();
                if (connectstat == 1) {
                    if (laserarr.get(position).equals("1")) {
                        bt.send("B" + trancolor + ",");
                    } else if (laserarr.get(position).equals("2")) {
                        bt.send("E" + trancolor + ",");
                    } else if (laserarr.get(position).equals("3")) {
                        bt.send("L" + trancolor + ",");
                    }
                }
            }
        });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press first stops playback the way pause does, keeping storeoldposition
                // and setting checkpause to 1, so play resumes from the same element.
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
                        bt.send("B0,");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                String idselect = elementlist.get(position).get("element_id").toString();
                String headgetname = getname(idselect);
                String[] getdes = checkdes(idselect);
                // Elements with a description get a menu offering the description or the light
                // choice. Elements without one go straight to the light choice.
                if (getdes[0] != null && !getdes[0].isEmpty()) {
                    popup(position, headgetname, getdes[0], getdes[1]);
                } else {
                    chooselaser(position);
                }
                return true;
            }
        });
        list_viewcate.invalidateViews();
    }

    private void initiatePopupWindow(String headetname, String des, String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
            // The popup is focusable, centred, and 50 pixels smaller than the screen in each
            // dimension.
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView name = (TextView) layout.findViewById(R.id.txtView);
            name.setText(headetname);
            TextView destext = (TextView) layout.findViewById(R.id.des);
            destext.setText(des);
            TextView remtext = (TextView) layout.findViewById(R.id.rem);
            // A missing or empty remark is shown as "-".
            if (rem != null && !rem.isEmpty()) {
                remtext.setText(rem);
            } else {
                remtext.setText("-");
            }
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Dismisses whichever popup was created most recently, because pwindo is overwritten
            // on each call.
            pwindo.dismiss();
        }
    };

    private String[] checkdes(String elementid) {
        String des = null, rem = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            // The id is matched with LIKE, which in SQLite is case-insensitive for ASCII and
            // treats % and _ as wildcards. If several rows match, the loop keeps the last one.
            // Columns 3 and 4 hold the description and remarks.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{elementid});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        des = cursor_library.getString(3);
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
        // Returns nulls when no row matches. The long-click handler treats a null or empty
        // description as no description.
        return new String[]{des, rem};
    }

    private String getname(String elementid) {
        String name = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            // Same lookup as checkdes but reads column 2. The result is null when no row matches.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{elementid});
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

    private String getcolor(String elementid) {
        String color = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            // Same lookup again, reading column 8, the color text used in the click commands and
            // autoplay records.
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

    private void getlaser(String savelist_id) {
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // Reads column 6 of each row of this save list, in the same order as the row query in
            // listadapter.
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{savelist_id});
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

    private void popup(final int positionclick, final String headnae, final String des, final String rem) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.propertities));
        // Item 0 opens the description popup. Any other item opens the light choice for the same
        // row.
        builder1.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    initiatePopupWindow(headnae, des, rem);
                } else {
                    chooselaser(positionclick);
                }
            }
        });
        builder1.show();
    }

    private void chooselaser(final int positionclick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen index plus one is stored as the mode, matching the order of optnon.
                // invalidateViews redraws the rows so the new text color shows.
                laserarr.set(positionclick, String.valueOf(item + 1));
                list_viewcate.invalidateViews();

                String idselect = elementlist.get(positionclick).get("element_id").toString();
                String trancolor = getcolor(idselect);
                trancolor = trancolor.toUpperCase();
                // When connected, the new mode is sent to the panel at once with the same command
                // format as a row click.
                if (connectstat == 1) {
                    if (laserarr.get(positionclick).equals("1")) {
                        bt.send("B" + trancolor + ",");
                    } else if (laserarr.get(positionclick).equals("2")) {
                        bt.send("E" + trancolor + ",");
                    } else if (laserarr.get(positionclick).equals("3")) {
                        bt.send("L" + trancolor + ",");
                    }
                }
            }
        });
        builder.show();
    }

    private class playing extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Highlights the current row and simulates a click on it. The click listener sends
            // that element's color command before the wait starts.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Waits the current element's duration in seconds. For example, 0:45 sleeps 45000 ms.
            // cancel(true) interrupts the sleep, and a cancelled AsyncTask does not reach
            // onPostExecute.
            int sleep = (Integer.valueOf(elementmin[storeoldposition]) * 60) + Integer.valueOf(elementsec[storeoldposition]);
            try {
                Thread.sleep(sleep * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // For a list of three elements, indices 0 and 1 advance and start a new task.
            // Finishing index 2 reaches the end-of-pass branch.
            if (storeoldposition < elements.length - 1) {
                storeoldposition = storeoldposition + 1;
                // The new task replaces presetprocess, so stop, pause and exit paths cancel the
                // one that is currently waiting.
                presetprocess = new playing().execute();
            } else {
                // Plays the end-of-pass sound before deciding whether to repeat, run another burst
                // pass or stop.
                noticsound();
                if (repeat == 1) {
                    {
                        int interval = 0;
                        if (intervaltim.getText().toString().trim().length() != 0) {
                            // The interval field holds whole seconds between passes. Blank means 0
                            // and no "B0," is sent.
                            interval = Integer.parseInt(intervaltim.getText().toString());
                            if (interval != 0) {
                                if (connectstat == 1) {
                                    bt.send("B0,");
                                }
                            }
                        }
                        // The next pass is posted after the interval, so the UI is not blocked;
                        // stopping or pausing cancels this task and skips it. With a nonzero
                        // interval "B0," is sent first so the pause is shown on the panel.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!playing.this.isCancelled()) {
                                    storeoldposition = 0;
                                    counting();
                                    presetprocess = new playing().execute();
                                }
                            }
                        }, interval * 1000);
                    }
                } else if (brust == 1) {
                    int brustno = 0;
                    if (brusttim.getText().toString().trim().length() != 0) {
                        // The burst count is read back from the text field, so each pass
                        // decrements the count shown there.
                        brustno = Integer.parseInt(brusttim.getText().toString());
                    }
                    if (brustno > 1) {
                        {
                            int interval = 0;
                            if (intervaltim.getText().toString().trim().length() != 0) {
                                interval = Integer.parseInt(intervaltim.getText().toString());
                                if (interval != 0) {
                                    if (connectstat == 1) {
                                        bt.send("B0,");
                                    }
                                }
                            }
                            // Writing remaining into the field drives the count. For example, "3"
                            // becomes "2" and then "1", and when the field reads 1 the stop branch
                            // runs, giving three passes in all.
                            final int remaining = brustno - 1;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Skips the next pass if this task was cancelled during the
                                    // interval, the same check as in the repeat branch.
                                    if (!playing.this.isCancelled()) {
                                        storeoldposition = 0;
                                        brusttim.setText(String.valueOf(remaining));
                                        counting();
                                        presetprocess = new playing().execute();
                                    }
                                }
                            }, interval * 1000);
                        }
                    } else {
                        // The last burst pass is done: "B0," is sent when connected, state is
                        // reset to idle at index 0, and the burst checkbox is cleared.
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
                    // With neither repeat nor burst, one pass ends playback and returns the
                    // controls to the play state.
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

    private class sendinglist extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Sends each record after a 1-second wait, so five records take about 5 seconds. Only
            // indices below 100 are sent, but the loop still waits for each later one.
            for (int i = 0; i < sendbuffer.size(); i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i < 100) {
                    bt.send(sendbuffer.get(i).toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Waits one more second on the main thread before sending "S" and closing the loading
            // dialog opened by the autoplay confirmation.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bt.send("S");
            dialog.dismiss();
        }
    }

    private void datapulling() {
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // session_id is the int read from the session preferences. Column 11 of the matching
            // row holds the profile image path, and the last matching row wins.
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

    private void clearblu() {
        // Needs bt to exist, so it is called only on paths where a device address was set.
        bt.stopService();
        bt.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bt is created only when lpanel is not "No device", so the same check guards the
        // disconnect.
        if (!lpanel.equals("No device")) {
            clearblu();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When connected, Back shows the keep or discard dialog and consumes the key. Otherwise
        // playback is stopped and the activity returns to LPanelPreset before the key is passed
        // on.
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
                startActivity(new Intent(PlaymodeLpanelAll.this, LPanelPreset.class));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getback is 0 when the activity is left other than through its own exits, for example to
        // another app. Playback is then stopped and the activity returns to LPanelPreset, and
        // onDestroy releases Bluetooth.
        if (getback == 0) {
            if (checkplaybtn == 1 || checkpause == 1) {
                if (countcheck != 0) {
                    countcheck = 0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }
            finish();
            startActivity(new Intent(PlaymodeLpanelAll.this, LPanelPreset.class));
        }
    }
}
