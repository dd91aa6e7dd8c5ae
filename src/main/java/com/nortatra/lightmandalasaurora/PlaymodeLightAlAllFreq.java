/*
 * Plays a stored sequence of light elements on a Bluetooth lamp, one row at a time, holding each
 * row for its minutes-and-seconds duration. onCreate reads the settings, connects through
 * BluetoothSPP and fills the list from the session database via listadapter. The play button
 * starts a countdown (counting) and a chain of playing tasks; each task selects its row, triggers
 * the row click that sends "J" plus colour plus frequency, sleeps for the row's time and then
 * starts the next. storeoldposition is the shared index into the parallel element arrays, while
 * checkplaybtn, checkpause and countcheck record whether a pass is running, paused or being timed,
 * so the stop and exit paths cancel Count and presetprocess before leaving. At the end of a pass
 * the repeat and burst options restart it through waiting; otherwise the lamp gets the default
 * command and the controls reset.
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

public class PlaymodeLightAlAllFreq extends Activity {

    /*String*/
    private String mlight;
    /**
     * Path of the profile image, which datapulling reads from column 11 of session_info; it is
     * decoded only when non-empty.
     */
    private String profiles;
    /**
     * Save-list ids from the launching intent. listadapter appends each list's session_element
     * rows in this order, so the played sequence follows it.
     */
    private String[] savelist_id;
    /**
     * These four arrays share one index per row. playing and counting read elementmin and
     * elementsec at storeoldposition, so all four must keep the same length as elements.
     */
    private String[] elements;//store element id
    private String[] elementst;//store time
    private String[] elementmin;//store minute
    private String[] elementsec;//store second


    private Dialog dialog;
    private ProgressBar running;
    private ListView list_viewcate = null;
    private SimpleAdapter categorieslist;
    /**
     * One map per row with the keys element_id, element_t, element_min and element_sec; the
     * adapter and the click handlers index it by list position.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();

    private HashMap<String, String> elementmap = new HashMap<String, String>();

    private TextView numcountdown;

    private BluetoothSPP bt;
    /**
     * Set to 1 only in onDeviceConnected. Every bt.send is guarded by it, and it decides whether
     * leaving shows the keep/discard dialog.
     */
    private int connectstat = 0;


    /**
     * Staging lists filled row by row from the cursor. They are cleared once copied into the
     * arrays, so a later listadapter call starts empty.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();

    /**
     * Frequency for each row, from column 6 of session_element, indexed by the same position as
     * elementlist. It is shown with "Hz" and appended to the light command.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();

    private Cursor cursor_library;
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;


    private Cursor session_cursor;
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    /**
     * Read from the "session" preferences and matched against session_info in datapulling.
     */
    private int session_id;

    private CheckBox repearcheak;
    private CheckBox brustcheck;
    private EditText brusttim;
    private EditText intervaltim;

    private ImageButton imgButton3;
    private ImageButton imgButton4;

    /**
     * Index of the row now playing. It stays put on pause, so the next play restarts that row with
     * its full duration. It returns to 0 on reset, at the natural end of a pass and before each
     * repeat or burst pass.
     */
    private int storeoldposition = 0;
    /**
     * checkplaybtn is 1 while a pass is running, and checkpause is 1 after a pause or a long-click
     * stop. Either being 1 means presetprocess exists and is cancelled before leaving.
     */
    private int checkplaybtn = 0;
    private int checkpause = 0;
    /**
     * End-of-pass modes set by the two checkboxes. Checking one clears the other, so at most one
     * is 1.
     */
    private int repeat = 0;
    private int brust = 0;
    /**
     * 1 while Count is running, so Count.cancel() is called only on a live timer; onFinish sets it
     * back to 0.
     */
    private int countcheck = 0;

    /**
     * Each exit the screen starts itself sets this to 1 just before finish(). onPause then skips
     * the cancel-and-relaunch it performs when the screen is left any other way.
     */
    private int getback = 0;
    private AlertDialog alert;
    private AlertDialog alertreset;

    private LinearLayout option6;
    /**
     * Latest task in the playback chain, either playing or waiting. Each task replaces it with its
     * successor, so cancelling it stops the chain wherever it is.
     */
    private AsyncTask presetprocess;

    private CharSequence menuitems[];

    private int lang;

    private TextView text4;
    /**
     * Read from the "serialnum" preferences. A value of 0 replaces the stored device name with "No
     * device", so no Bluetooth connection is attempted.
     */
    private int mlightac;

    /**
     * Screen size in pixels. The description popup is made 50 pixels smaller than the screen in
     * each direction.
     */
    private int swidth;
    private int sheight;

    /*POPUP*/
    private PopupWindow pwindo;
    private Button btnClosePopup;

    /**
     * Appended to "J#000000" in every reset command sent when playback stops, pauses or waits
     * between passes.
     */
    private float lightaldefv;

    /**
     * The preferences and the session profile are read first so the locale and profile image can
     * be applied. The locale is set before setContentView, so the inflated layout and the
     * getString calls use the chosen language. The loading dialog stays up until BluetoothSPP
     * reports a connection or a failure, and is dismissed at once when no device is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Permits disk access on the main thread, where every database lookup in this class runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        mlight = setting.getString("mlight", "No device");

        lightaldefv = setting.getFloat("lightaldefv", 0);

        SharedPreferences session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = session.getInt("session_id", 0);

        datapulling();

        Configuration config = new Configuration();

        // Language index: 0 English, 1 Chinese (Taiwan), 2 Japanese, 3 Russian, 4 Hungarian, 5
        // Vietnamese, 6 Chinese. Any other value leaves config.locale unset.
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

        menuitems = new CharSequence[]{getResources().getString(R.string.description)};

        SharedPreferences serialnum = getApplicationContext().getSharedPreferences("serialnum", 0);

        mlightac = serialnum.getInt("mlightac", 0);
        if (mlightac == 0) {
            mlight = "No device";
        }


        setContentView(R.layout.activity_sessionhistorylv2tall);


        option6 = findViewById(R.id.option6);
        option6.setVisibility(View.GONE);

        ImageView profileshow = findViewById(R.id.profileshow);

        // datapulling has already run, so profiles holds the stored path or null.
        if (profiles != null && !profiles.isEmpty()) {
            Bitmap profileshowimg = BitmapFactory.decodeFile(profiles);
            profileshow.setImageBitmap(profileshowimg);
        }

        running = findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Intent intent = getIntent();
        savelist_id = intent.getStringArrayExtra("savelist_id");

        repearcheak = findViewById(R.id.checkrepeat);
        brustcheck = findViewById(R.id.brust);
        brusttim = findViewById(R.id.brusttim);
        intervaltim = findViewById(R.id.inteval);

        imgButton3 = findViewById(R.id.imageButton3);
        imgButton4 = findViewById(R.id.imageButton4);
        text4 = findViewById(R.id.text4);

        dialog.show();

        // Bluetooth starts only when a device name is stored. Otherwise bt stays null and
        // connectstat stays 0.
        if (mlight.equals("No device")) {

            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();


        } else {

            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // autoConnect targets the stored device name. The listener below ends the loading
            // dialog on either outcome.
            bt.autoConnect(mlight);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {

                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();


                }

                public void onDeviceDisconnected() {


                }

                // On failure the service is stopped and connectstat stays 0, so sends are skipped
                // and leaving does not show the keep/discard dialog.
                public void onDeviceConnectionFailed() {

                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();


                }
            });

        }


        // listadapter needs savelist_id from the intent, which is read above.
        info();
        listadapter();

        repearcheak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();

                // Checking repeat unchecks burst. onPostExecute in playing tests repeat first and
                // looks at burst only in its else branch.
                if (checked) {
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
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat = 0;
                } else {
                    brust = 0;

                }
            }
        });


        //GET BACK
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Keep/discard dialog, shown when leaving while connected. Keep disconnects without
        // sending anything, leaving the lamp as it is; discard first sends the reset command.
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        builder.setPositiveButton(getResources().getString(R.string.keep),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {

                        // Playback is stopped first, so no playing task sends to the lamp after
                        // the service is torn down.
                        if (checkplaybtn == 1 || checkpause == 1) {

                            if (countcheck != 0) {
                                countcheck = 0;
                                Count.cancel();
                            }
                            presetprocess.cancel(true);

                        }

                        clearblu();
                        dialog.show();

                        // The loading dialog covers a two-second wait before the screen finishes
                        // and returns to LightAlPresetsFreq.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                getback = 1;
                                finish();
                                Intent intent = new Intent(PlaymodeLightAlAllFreq.this, LightAlPresetsFreq.class);
                                startActivity(intent);
                            }
                        }, 2000);
                        di.dismiss();

                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.discard),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {

                        if (checkplaybtn == 1 || checkpause == 1) {

                            if (countcheck != 0) {
                                countcheck = 0;
                                Count.cancel();
                            }

                            presetprocess.cancel(true);

                        }


                        dialog.show();

                        // Nested delays: the reset command goes out after 0.5 s, the disconnect
                        // follows 1 s later and finish comes 0.5 s after that, so the command is
                        // sent before the service stops.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                bt.send("J#000000" + String.valueOf(lightaldefv));

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        clearblu();
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                dialog.dismiss();
                                                getback = 1;
                                                finish();
                                                Intent intent = new Intent(PlaymodeLightAlAllFreq.this, LightAlPresetsFreq.class);
                                                startActivity(intent);
                                            }
                                        }, 500);
                                    }
                                }, 1000);


                            }
                        }, 500);


                    }
                });

        alert = builder.create();

        ImageButton EXIT = findViewById(R.id.imageButton1);
        EXIT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When connected, this asks whether to keep the pattern. When not connected, it
                // stops playback and goes straight back.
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
                    Intent intent = new Intent(PlaymodeLightAlAllFreq.this, LightAlPresetsFreq.class);
                    startActivity(intent);
                }

            }
        });

        numcountdown = (TextView) findViewById(R.id.numcountdown);


        // Play/pause toggle keyed on checkplaybtn. Play starts the countdown from storeoldposition
        // and the first playing task. Pause cancels both, sends the reset command when connected
        // and keeps storeoldposition so the next play resumes there.
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (checkplaybtn == 0) {

                    counting();
                    checkplaybtn = 1;
                    checkpause = 0;

                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);

                    presetprocess = new PlaymodeLightAlAllFreq.playing().execute();

                    running.setVisibility(View.VISIBLE);

                } else {

                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }

                    // cancel(true) interrupts the sleep in doInBackground, and a cancelled
                    // AsyncTask skips onPostExecute, so the chain does not advance.
                    presetprocess.cancel(true);

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);


                    if (connectstat == 1) {
                        bt.send("J#000000" + String.valueOf(lightaldefv));
                    }


                    checkpause = 1;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);


                }


            }
        });


        // Reset confirmation. It stops like pause, but it also rewinds storeoldposition to 0 and
        // clears checkpause, so the next play starts from the first row.
        AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
        builder5.setTitle(getResources().getString(R.string.app_name));
        builder5.setMessage(getResources().getString(R.string.confirmtoresetsession));
        builder5.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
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
                            bt.send("J#000000" + String.valueOf(lightaldefv));
                        }


                        checkpause = 0;
                        checkplaybtn = 0;

                        numcountdown.setText("");
                        running.setVisibility(View.GONE);

                    }
                });

        builder5.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });


        alertreset = builder5.create();

        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset is offered only once playback has started or been paused; those are the
                // only states in which presetprocess has been set.
                if (checkplaybtn == 1 || checkpause == 1) {
                    alertreset.show();
                }

            }
        });

    }


    /**
     * Countdown for the rest of the pass. Each counting call replaces it, and the stop paths
     * cancel it.
     */
    private CountDownTimer Count;

    /**
     * Sums the durations of the rows from storeoldposition to the end and counts that down once a
     * second. Example: elementmin {1, 0} and elementsec {30, 45} from position 0 give 60+30+45 =
     * 135 seconds, so the timer runs 135000 ms; from position 1 only 45 seconds remain.
     */
    private void counting() {

        int time = 0;

        for (int i = storeoldposition; i < elementmin.length; i++) {
            time += (60 * Integer.parseInt((elementmin[i])));
        }

        for (int j = storeoldposition; j < elementsec.length; j++) {
            time += Integer.parseInt(elementsec[j]);
        }


        countcheck = 1;

        Count = new CountDownTimer(time * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into minutes and seconds. 135000 ms gives 135, shown
                // as "2 : 15". Seconds are not zero-padded, so 125 shows "2 : 5".
                Integer timein = (int) (millisUntilFinished / 1000);
                int minutes = timein / 60;
                timein %= 60;

                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(minutes) + " : " + String.valueOf(timein));

            }

            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }

        }.start();

    }

    /**
     * Plays the bundled raw sound through RingtoneManager; playing calls this when a pass reaches
     * its last row.
     */
    private void noticsound() {

        Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();

    }


    private void info() {
        ImageView image = findViewById(R.id.logoscan);
        image.setImageResource(R.drawable.lightalfreq);

        TextView titel = findViewById(R.id.head);
        titel.setText(getResources().getString(R.string.lightalfreq));

    }

    /**
     * Loads the rows for every save list, then builds the adapter and the listeners. For each id
     * it reads columns 0, 3, 4 and 5 of session_element, then getlaser repeats the same query for
     * column 6. laserarr therefore grows in step with the element lists, provided both queries
     * return rows in the same order.
     */
    private void listadapter() {


        elementlist.clear();
        laserarr.clear();

        for (int i = 0; i < savelist_id.length; i++) {

            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();

            try {
                session_cursor = session_db.rawQuery("SELECT * FROM " + "session_element" + " where savelist_id=?", new String[]{String.valueOf(savelist_id[i])});
                session_cursor.moveToFirst();

                if (session_cursor != null) {

                    if (session_cursor.moveToFirst()) {
                        do {

                            // Column 0 is the element id, 3 a time value, 4 the minutes and 5 the
                            // seconds. All are kept as strings and parsed later with
                            // Integer.parseInt.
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

        // The arrays take over the row data, and the staging lists are cleared for any later call.
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
        elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
        elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);

        elementarray.clear();
        elementarrayt.clear();
        elementarraymin.clear();
        elementarraysec.clear();


        // Rows stay keyed by position, so the same element listed twice gives two separate
        // entries.
        for (int c = 0; c < elements.length; c++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[c]);
            elementmap.put("element_t", elementst[c]);
            elementmap.put("element_min", elementmin[c]);
            elementmap.put("element_sec", elementsec[c]);


            elementlist.add(elementmap);
        }

        list_viewcate = findViewById(R.id.listview);
        // here is Customized SimpleAdapter

        categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                new String[]{"element_id", "element_t"},
                new int[]{R.id.list, R.id.num}) {

            // Binds each row by hand instead of through SimpleAdapter's mapping. It looks up the
            // element's name and colour in the element table on every call.
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.row_listincludenumber, null);
                }

                String element_id = elementlist.get(position).get("element_id");
                String elementname = getname(element_id);
                String elecolor = getelecol(element_id);

                TextView list = view.findViewById(R.id.list);

                // The last row's time is the reference, and each row shows its own time minus it.
                // Example: times 10, 7 and 5 show (5), (2) and (0). When the last time is 0, the
                // difference is left out.
                int lasttime = Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));
                if (lasttime != 0) {
                    int element_t1 = Integer.parseInt(elementlist.get(position).get("element_t"));
                    int finalpst = element_t1 - lasttime;
                    list.setText(elementname + " (" + String.valueOf(finalpst) + ") " + laserarr.get(position) + " Hz");

                } else {

                    list.setText(elementname + " " + laserarr.get(position) + " Hz");


                }

                TextView number = view.findViewById(R.id.num);
                number.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));

                // The element's stored colour string sets both texts, parsed by Color.parseColor,
                // which accepts forms such as #RRGGBB.
                list.setTextColor(Color.parseColor(elecolor));
                number.setTextColor(Color.parseColor(elecolor));


                return view;

            }
        };


        list_viewcate.setAdapter(categorieslist);

        // A row click sends "J", the upper-cased colour from getcolor and the row's frequency, the
        // same shape as the reset command "J#000000" plus lightaldefv. playing triggers this
        // through performItemClick, so this is how each row reaches the lamp during playback.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String elementid = elementlist.get(position).get("element_id").toString();

                String color = getcolor(elementid);

                String colorupper = color.toUpperCase();

                String laser = laserarr.get(position).toString();


                if (connectstat == 1) {
                    bt.send("J" + colorupper + laser);
                }

            }
        });


        // A long click first stops a running or paused pass, leaving it paused at
        // storeoldposition. It then offers the element's description when one is stored.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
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
                        bt.send("J#000000" + String.valueOf(lightaldefv));
                    }

                    // checkpause stays 1, so Play resumes at the current row and the exit paths
                    // still cancel presetprocess.
                    checkpause = 1;
                    checkplaybtn = 0;

                    numcountdown.setText("");
                    running.setVisibility(View.GONE);


                }

                String elementid = elementlist.get(position).get("element_id").toString();
                String headname = getname(elementid);

                String[] checkdes = checkdes(elementid);

                if (checkdes[0] != null && !checkdes[0].isEmpty()) {
                    final String finalheadname = headname;
                    final String finaldescription = checkdes[0];
                    final String finalremark = checkdes[1];
                    popup(position, finalheadname, finaldescription, finalremark);
                }

                // consume the long click so no item click follows
                return true;
            }
        });


        list_viewcate.invalidateViews();
    }


    /**
     * Shows the description popup centred and 50 pixels smaller than the screen in each direction;
     * an empty remark is shown as "-". If inflating or showing it throws, the stack trace is
     * printed and no popup appears.
     */
    private void initiatePopupWindow(String headname, String description, String remark) {

        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView txtView = (TextView) layout.findViewById(R.id.txtView);
            txtView.setText(headname);
            TextView des = (TextView) layout.findViewById(R.id.des);
            des.setText(description);
            TextView rem = (TextView) layout.findViewById(R.id.rem);

            if (remark != null && !remark.isEmpty()) {
                rem.setText(remark);
            } else {
                rem.setText("-");
            }


            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the popup that pwindo last referenced.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };


    /**
     * Returns the element's description (column 3) and remark (column 4). element_id is matched
     * with LIKE, and when several rows match, the last row's values are kept; both are null when
     * none match.
     */
    private String[] checkdes(String elementid) {

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String des = null;
        String rem = null;
        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM " + "element" + " Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {

                if (cursor_library.moveToFirst()) {
                    do {

                        des = cursor_library.getString(3);
                        rem = cursor_library.getString(4);

                    } while (cursor_library.moveToNext());

                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {

            cursor_library.close();
            sql_library.close();
        }

        return new String[]{des, rem};
    }

    /**
     * Same lookup as checkdes, but for the name in column 2; returns null when no row matches.
     */
    private String getname(String elementid) {

        String name = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM " + "element" + " Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {

                if (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);

                    } while (cursor_library.moveToNext());

                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {

            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * Reads column 8, the colour used in the light command; getelecol reads the same column for
     * the text colour.
     */
    private String getcolor(String elementid) {

        String color = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM " + "element" + " Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {

                if (cursor_library.moveToFirst()) {
                    do {
                        color = cursor_library.getString(8);

                    } while (cursor_library.moveToNext());

                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {

            cursor_library.close();
            sql_library.close();
        }
        return color;
    }

    /**
     * Appends column 6 of each session_element row for one save list to laserarr. listadapter
     * calls it once per save list, right after reading that list's other columns.
     */
    private void getlaser(String savelist_id) {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_cursor = session_db.rawQuery("SELECT * FROM " + "session_element" + " where savelist_id=?", new String[]{String.valueOf(savelist_id)});
            session_cursor.moveToFirst();

            if (session_cursor != null) {

                if (session_cursor.moveToFirst()) {
                    do {

                        laserarr.add(session_cursor.getString(6));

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
     * Shows the properties menu for a long-clicked row; position is not used.
     */
    private void popup(int position, final String headname, final String description, final String remark) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        // menuitems holds a single entry, so index 0 is the only choice, and it opens the description
        // popup.
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    initiatePopupWindow(headname, description, remark);
                }

            }
        });
        builder.show();

    }

    /**
     * Reads the profile image path from column 11 of the session_info row for session_id. A failed
     * query is ignored, and profiles then stays null.
     */
    private void datapulling() {

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
            session_cursor = session_db.rawQuery("SELECT * FROM " + "session_info" + " WHERE session_id='" + session_id + "'", null);
            session_cursor.moveToFirst();

            if (session_cursor != null) {

                if (session_cursor.moveToFirst()) {
                    do {

                        profiles = session_cursor.getString(11);

                    } while (session_cursor.moveToNext());

                }
            }
        } catch (SQLiteException e) {

        } finally {

            session_cursor.close();
            session_db.close();
        }


    }

    private String getelecol(String elementid) {

        String color = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM " + "element" + " Where element_id like ?", new String[]{String.valueOf(elementid)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {

                if (cursor_library.moveToFirst()) {
                    do {
                        color = cursor_library.getString(8);

                    } while (cursor_library.moveToNext());

                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {

            cursor_library.close();
            sql_library.close();
        }
        return color;
    }

    /**
     * Stops and disconnects the Bluetooth service. Callers reach it only after bt has been
     * created: onDestroy checks mlight, and the dialog buttons appear only once connected.
     */
    private void clearblu() {
        bt.stopService();
        bt.disconnect();
    }

    public void onDestroy() {
        super.onDestroy();
        if (!mlight.equals("No device")) {
            clearblu();
        }

    }

    /**
     * When connected, the back key shows the keep/discard dialog and is consumed. Otherwise this
     * stops playback and returns to LightAlPresetsFreq itself, then still passes the key to the
     * superclass.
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
                Intent intent = new Intent(PlaymodeLightAlAllFreq.this, LightAlPresetsFreq.class);
                startActivity(intent);
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving by any other route stops playback, closes the screen and opens LightAlPresetsFreq.
     * getback is 1 for the screen's own exits, which have already done this.
     */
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

            finish();
            Intent intent = new Intent(PlaymodeLightAlAllFreq.this, LightAlPresetsFreq.class);
            startActivity(intent);
        }

    }


    /**
     * Waits the given number of seconds off the main thread, then restarts from the first row with
     * a fresh countdown for the whole list. A cancelled wait skips onPostExecute.
     */
    private class waiting extends AsyncTask<Integer, Void, Void> {

        /**
         * Sleeps arg0[0] seconds. A value of 0 returns at once, so a zero or empty interval
         * restarts the pass immediately.
         */
        @Override
        protected Void doInBackground(Integer... arg0) {
            try {
                Thread.sleep(arg0[0] * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            storeoldposition = 0;

            counting();

            presetprocess = new PlaymodeLightAlAllFreq.playing().execute();
        }
    }

    /**
     * One step of playback: it shows and sends the current row, holds it for the row's duration
     * off the main thread, then starts the next step or ends the pass. Each step creates the next,
     * so presetprocess always holds the newest one.
     */
    private class playing extends AsyncTask<String, Void, Void> {

        /**
         * Runs on the main thread before the sleep. It scrolls to the row and clicks it, which
         * runs the item click listener and sends the row's colour and frequency when connected.
         */
        @Override
        protected void onPreExecute() {

            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);

            // Builds a view only to pass to performItemClick; the click listener uses just the
            // position.
            View v = list_viewcate.getAdapter().getView(storeoldposition, null, null);
            list_viewcate.performItemClick(v, storeoldposition, storeoldposition);

            super.onPreExecute();

        }


        /**
         * Sleeps for the current row's minutes*60+seconds. Example: "2" and "15" sleep 135000 ms.
         */
        @Override
        protected Void doInBackground(String... arg0) {

            try {
                Thread.sleep((((Integer.valueOf(elementmin[storeoldposition])) * 60) + Integer.valueOf(elementsec[storeoldposition])) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * If rows remain, this advances and starts the next step. At the last row it plays the
         * sound, then either repeats, continues a burst or stops.
         */
        protected void onPostExecute(Void result) {


            if (storeoldposition < elements.length - 1) {
                storeoldposition++;


                presetprocess = new PlaymodeLightAlAllFreq.playing().execute();
            } else {

                noticsound();

                if (repeat == 1) {

                    int inte = 0;
                    // An empty interval field means 0. A non-zero interval sends the reset
                    // command, so the lamp shows the default during the wait.
                    if ((intervaltim.getText().toString().trim()).length() != 0) {
                        inte = Integer.parseInt(intervaltim.getText().toString());
                        if (inte != 0) {

                            if (connectstat == 1) {
                                bt.send("J#000000" + String.valueOf(lightaldefv));
                            }
                        }
                    }

                    // When the wait ends, waiting rewinds to row 0, restarts counting and starts a
                    // new chain.
                    presetprocess = new PlaymodeLightAlAllFreq.waiting().execute(inte);

                } else if (brust == 1) {

                    // brusttim holds the passes still to play and is counted down in the field
                    // itself. Example: 3 gives three passes: after the first it becomes 2, after
                    // the second 1, and after the third 1 is not above 1, so playback stops. An
                    // empty field counts as 0 and stops at once.
                    int bru = 0;
                    if ((brusttim.getText().toString().trim()).length() != 0) {
                        bru = Integer.parseInt(brusttim.getText().toString());
                    }


                    if (bru > 1) {

                        int inte = 0;
                        if ((intervaltim.getText().toString().trim()).length() != 0) {
                            inte = Integer.parseInt(intervaltim.getText().toString());
                            if (inte != 0) {

                                if (connectstat == 1) {
                                    bt.send("J#000000" + String.valueOf(lightaldefv));
                                }
                            }
                        }

                        bru = bru - 1;

                        brusttim.setText(String.valueOf(bru));

                        presetprocess = new PlaymodeLightAlAllFreq.waiting().execute(inte);

                    } else {


                        // Last burst pass: sends the reset command, rewinds, clears the burst mode
                        // and restores the Play state.
                        if (connectstat == 1) {
                            bt.send("J#000000" + String.valueOf(lightaldefv));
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

                    // Neither repeat nor burst is set, so the pass ends here with the reset
                    // command and the Play state restored.
                    if (connectstat == 1) {
                        bt.send("J#000000" + String.valueOf(lightaldefv));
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
