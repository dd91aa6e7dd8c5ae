/*
 * Plays a saved list of light elements in order on a Bluetooth light, showing the list, a
 * countdown and the session details. onCreate reads settings and the session id, loads the profile
 * image, fills a spinner with the session's saved lists and starts a BluetoothSPP connection;
 * listadapter loads the chosen list into four parallel arrays and the ListView. Pressing play
 * starts counting() for the on-screen countdown and a chain of playing tasks: each one clicks the
 * current row (which sends that element's colour), sleeps for the element's minutes and seconds,
 * then starts the next task. At the end of the list the chain stops, repeats or runs burst passes.
 * The handlers share storeoldposition, checkplaybtn, checkpause, countcheck, presetprocess and
 * connectstat, and each stop path resets them together.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PlaymodeLightAl extends Activity {

    /**
     * Library handle, helper and cursor are reassigned by each element lookup (checkdes, getname,
     * getcolor, getelecol) and closed in that lookup's finally block, so they hold nothing open
     * between calls.
     */
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;

    /**
     * Session handle, helper and cursor are shared the same way by onCreate, info, listadapter and
     * datapulling; each opens them, queries, and closes both in finally.
     */
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
    private Cursor session_cursor;

    /**
     * Parallel arrays rebuilt by listadapter from session_element columns 0, 3, 4 and 5; index i
     * in each refers to the same row, and the minute and second strings are parsed as integers
     * when played or counted.
     */
    private String[] elements;
    private String[] elementmin;
    private String[] elementsec;
    private String[] elementst;

    /**
     * Device address from the "mlight" setting; the text "No device" marks that no Bluetooth
     * connection is made, and onCreate and onDestroy both test for it.
     */
    private String mlight;
    private int mlightac;
    private String totalscan;
    private String profiles;
    private String date;
    private CharSequence[] menuitems;
    private AlertDialog alert, alertreset;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private SimpleAdapter categorieslist;
    private ListView list_viewcate = null;
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    private Dialog dialog;
    /**
     * connectstat is set to 1 only in onDeviceConnected, and every send is guarded by it; getback
     * is 1 when the activity is left through its own buttons or back key, which tells onPause not
     * to finish it.
     */
    private int session_id, savelist_id, connectstat = 0, sheight, swidth, getback;
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();

    private BluetoothSPP bt;
    private int lang;
    /**
     * Index of the element now playing; playing.onPostExecute advances it, stop paths reset it to
     * 0, and pause keeps it so play resumes from the same element.
     */
    private int storeoldposition = 0;
    private EditText brusttim, intervaltim;
    private CheckBox repearcheak, brustcheck;
    /**
     * Three playback states are used: playing is (1, 0), paused is (0, 1), stopped is (0, 0);
     * handlers test "either is 1" to know a task and maybe a timer exist to cancel.
     */
    private int checkplaybtn = 0, checkpause = 0;
    private TextView text4, numcountdown;
    private CountDownTimer Count;
    private AsyncTask presetprocess;
    private ImageButton imgButton3, imgButton4, imgButton5;
    /**
     * Repeat and burst are kept mutually exclusive by the two checkbox listeners in onCreate.
     */
    private int repeat = 0, brust = 0;
    private ProgressBar running;
    /**
     * 1 while the countdown timer Count is running; onFinish and every cancel path reset it to 0,
     * so Count.cancel is only called on a started timer.
     */
    private int countcheck = 0;
    private LinearLayout option6;

    /**
     * Closes the description popup built by initiatePopupWindow; the same listener is attached to
     * each popup's close button.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };


    /**
     * Sets up language, views, the saved-list spinner, the Bluetooth link and every button
     * handler; the order matters because later steps read values filled by earlier ones.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets the database queries and bitmap decoding that run on the main thread here
        // and in the list adapter proceed without StrictMode flagging them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        mlight = prefs.getString("mlight", "No device");
        Configuration config = new Configuration();
        // Maps the stored language index 0 to 6 to a locale; any other value leaves config.locale
        // as the new Configuration left it.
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
        // The configuration is applied before menuitems and the layout read their strings, so they
        // resolve in the chosen language.
        getResources().updateConfiguration(config, null);
        menuitems = new CharSequence[]{getResources().getString(R.string.description)};
        SharedPreferences session = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        session_id = session.getInt("session_id", 0);

        // datapulling queries by session_id, so it has to run after session_id is read just above;
        // it fills profiles.
        datapulling();

        SharedPreferences serialnum = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        mlightac = serialnum.getInt("mlightac", 0);
        // A zero activation flag overrides any stored address, so the Bluetooth branch below is
        // skipped and the missing-device toast is shown.
        if (mlightac == 0) {
            mlight = "No device";
        }
        setContentView(R.layout.activity_playmode);
        option6 = ((LinearLayout) findViewById(R.id.option6));
        option6.setVisibility(View.GONE);
        ImageView imageview_prv = (ImageView) findViewById(R.id.profileshow);
        // profiles stays null when session_info has no matching row, and an empty path is skipped,
        // so the default image remains.
        if (profiles != null) {
            if (profiles.isEmpty() == false) {
                Bitmap bmImg = BitmapFactory.decodeFile(profiles);
                imageview_prv.setImageBitmap(bmImg);
            }
        }
        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);
        ImageView logoscan = (ImageView) findViewById(R.id.logoscan);
        logoscan.setImageResource(R.drawable.icomlight);
        TextView textview_heading = (TextView) findViewById(R.id.heading);
        textview_heading.setText(getResources().getString(R.string.lightalchemy));
        // Screen size is kept for initiatePopupWindow, which sizes the popup 50 pixels smaller in
        // each dimension.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        // Modal loading dialog that can't be dismissed by the user; it is shown while connecting
        // and during exit, and closed by the connection callbacks or the delayed exit runnables.
        dialog = new Dialog(PlaymodeLightAl.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The intent's list id must be set before listadapter runs just below, because listadapter
        // and info both query by savelist_id.
        savelist_id = getIntent().getIntExtra("savelist_id", 0);
        repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox) findViewById(R.id.brust);
        brusttim = (EditText) findViewById(R.id.brusttim);
        intervaltim = (EditText) findViewById(R.id.inteval);
        imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imgButton5 = (ImageButton) findViewById(R.id.imageButton5);
        text4 = (TextView) findViewById(R.id.text4);
        listadapter();
        Spinner spinner6 = (Spinner) findViewById(R.id.listselector);
        List<String> ListOption = new ArrayList<String>();
        List<String> ListValue = new ArrayList<String>();
        session_helper = new DbHelperSession(PlaymodeLightAl.this);
        session_db = session_helper.getWritableDatabase();
        // Collects the session's saved lists of type 2: column 0 is the list id and column 2 its
        // name, kept in two parallel lists so a spinner position maps back to an id.
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list" + " where session_id='" + session_id + "' AND type='2'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        String savelist_clid = session_cursor.getString(0);
                        String listname2 = session_cursor.getString(2);
                        ListOption.add(savelist_clid);
                        ListValue.add(listname2);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        ArrayAdapter<String> adapter_state_line = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListValue) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapter_state_line.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner6.setAdapter(adapter_state_line);
        int index;
        // Selects the entry whose id matches the intent's list; with ListOption ["7", "9"] and
        // savelist_id 9, index 1 is chosen, and indexOf yields -1 when no row matches.
        index = ListOption.indexOf(String.valueOf(savelist_id));
        spinner6.setSelection(index);
        spinner6.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // Choosing another list while playing or paused first does a full stop (index
                    // back to 0, timer and task cancelled, state (0, 0)), then reloads the arrays
                    // and rows for the new id.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
                                bt.send("H#000000");
                            }
                            checkpause = 0;
                            checkplaybtn = 0;
                            numcountdown.setText("");
                            running.setVisibility(View.GONE);
                        }
                        // ListOption holds ids as strings, so the id is parsed back before
                        // listadapter rebuilds elements and the list view.
                        savelist_id = Integer.parseInt(ListOption.get(position));
                        listadapter();
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        dialog.show();
        // Without a configured device the loading dialog is closed at once; otherwise it stays up
        // until the connection succeeds or fails.
        if (mlight.equals("No device")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
        } else {
            // BluetoothSPP is created only in this branch, so bt exists only when a device address
            // is configured.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mlight);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceDisconnected() {
                }

                // On failure the service is stopped and the link dropped; connectstat stays 0, so
                // later sends are all skipped.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Ticking repeat clears burst on screen and in its flag, so playing.onPostExecute sees at
        // most one of the two modes.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean on = ((CheckBox) v).isChecked();
                if (on) {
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
                boolean on = ((CheckBox) v).isChecked();
                if (on) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat = 0;
                } else {
                    brust = 0;
                }

            }
        });

        // Exit dialog used only when connected. Keep cancels playback and releases Bluetooth
        // without sending anything, then finishes after 2000 ms. Discard sends "H#000000",
        // releases Bluetooth 1000 ms later and finishes 500 ms after that, so both paths take
        // about two seconds with the loading dialog shown.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.app_name));
        builder1.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        builder1.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                clearblu();
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // getback is set before finish so the onPause that follows doesn't repeat
                        // the stop and finish.
                        getback = 1;
                        finish();
                    }
                }, 2000);
                dialogInterface.dismiss();
            }
        });
        builder1.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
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
                        bt.send("H#000000");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                clearblu();
                                new Handler().postDelayed(new Runnable() {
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
        alert = builder1.create();

        ImageButton imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
        // Same as the back key in onKeyDown: when connected the exit dialog decides; otherwise
        // playback is cancelled and the activity finishes directly.
        imgButton1.setOnClickListener(new View.OnClickListener() {

            @Override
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
                }
            }
        });

        // Stops playback fully and opens PlaymodeTimeSet with the list id and all four arrays;
        // getback = 1 keeps onPause from finishing this activity, and onResume reloads the list
        // when it returns, so edited times appear.
        imgButton5.setOnClickListener(new View.OnClickListener() {

            @Override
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
                        bt.send("H#000000");
                    }
                    checkpause = 0;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                Intent mIntent = new Intent(PlaymodeLightAl.this, PlaymodeTimeSet.class);
                mIntent.putExtra("type", 2);
                mIntent.putExtra("savelist_id", savelist_id);
                mIntent.putExtra("elements", elements);
                mIntent.putExtra("elementst", elementst);
                mIntent.putExtra("elementmin", elementmin);
                mIntent.putExtra("elementsec", elementsec);
                startActivity(mIntent);


            }
        });

        // The spinner and stop handlers above use numcountdown only when playing or paused, which
        // first happens after this assignment, when play is pressed.
        numcountdown = (TextView) findViewById(R.id.numcountdown);

        // Toggles play and pause. Starting with an empty list does nothing. Playing starts the
        // countdown from storeoldposition and the first task; pausing cancels both and leaves the
        // index in place. cancel(true) interrupts the task's sleep, and a cancelled AsyncTask
        // doesn't run onPostExecute, so the chain ends. On resume the current element plays again
        // from its start for its full duration.
        imgButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkplaybtn == 0) {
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
                        bt.send("H#000000");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
            }
        });

        // Confirm resetting the running session
        AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
        builder5.setTitle(getResources().getString(R.string.app_name));
        builder5.setMessage(getResources().getString(R.string.confirmtoresetsession));
        // Yes does a full stop: index back to 0, timer and task cancelled, state (0, 0), and
        // "H#000000" sent when connected.
        builder5.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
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
                    bt.send("H#000000");
                }
                checkpause = 0;
                checkplaybtn = 0;
                numcountdown.setText("");
                running.setVisibility(View.GONE);
            }
        });
        builder5.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertreset = builder5.create();

        // Reset is offered only when there is something to stop, i.e. while playing or paused.
        imgButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (checkplaybtn == 1 || checkpause == 1) {
                    alertreset.show();
                }
            }
        });
    }

    /**
     * Plays one element per instance: onPreExecute clicks the row at storeoldposition,
     * doInBackground sleeps for that element's duration, and onPostExecute starts the next
     * instance or handles the end of the list. presetprocess always holds the latest instance so
     * stop paths cancel the one running.
     */
    private class playing extends AsyncTask<String, Void, Void> {

        protected void onPreExecute() {
            // Clicking the row programmatically runs the item click listener set in listadapter,
            // which looks up the element's colour and sends it, the same as a user tap.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                // Duration in seconds is minutes times 60 plus seconds; an element stored as "1"
                // and "30" gives 90, so the task sleeps 90000 ms.
                int stepsize = (Integer.valueOf(elementmin[storeoldposition]) * 60) + (Integer.valueOf(elementsec[storeoldposition]));
                Thread.sleep(stepsize * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            // Not yet at the last element: advance the index and chain a new task, which clicks
            // the next row in its onPreExecute.
            if (storeoldposition < elements.length - 1) {
                storeoldposition++;
                presetprocess = new playing().execute();
            } else {
                // End of the list: the notification sound plays, then repeat, burst or a plain
                // stop is chosen from the flags.
                noticsound();
                if (repeat == 1) {
                    {
                        int interval;
                        // An empty interval field means 0; a non-zero interval sends "H#000000"
                        // during the gap when connected, while 0 sends nothing and posts the next
                        // pass with no delay.
                        if (intervaltim.getText().toString().trim().length() != 0) {
                            interval = Integer.parseInt(intervaltim.getText().toString());
                            if (interval != 0) {
                                if (connectstat == 1) {
                                    bt.send("H#000000");
                                }
                            }
                        } else {
                            interval = 0;
                        }
                        // Waits interval seconds before the next pass without blocking the main
                        // thread. Stopping or pausing cancels this task, so the next pass is skipped.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!playing.this.isCancelled()) {
                                    // Each repeated pass starts from the first element, and
                                    // counting() recomputes the full list total for the new
                                    // countdown.
                                    storeoldposition = 0;
                                    counting();
                                    presetprocess = new playing().execute();
                                }
                            }
                        }, interval * 1000);
                    }
                } else {
                    if (brust == 1) {
                        int brustnumber;
                        // The burst field holds how many passes remain including the one just
                        // finished; with 3, the end of pass one writes 2, pass two writes 1, and
                        // at the end of pass three the value 1 stops playback, giving three
                        // passes. Empty, 0 or 1 means a single pass.
                        if (brusttim.getText().toString().trim().length() != 0) {
                            brustnumber = Integer.parseInt(brusttim.getText().toString());
                        } else {
                            brustnumber = 0;
                        }
                        if (brustnumber > 1) {
                            {
                                int interval;
                                if (intervaltim.getText().toString().trim().length() != 0) {
                                    interval = Integer.parseInt(intervaltim.getText().toString());
                                    if (interval != 0) {
                                        if (connectstat == 1) {
                                            bt.send("H#000000");
                                        }

                                    }
                                } else {
                                    interval = 0;
                                }
                                // The decremented count is written back to the field when the next
                                // pass starts, so the field counts down on screen.
                                final int remaining = brustnumber - 1;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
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
                            // Last burst pass done: sends "H#000000" when connected, clears burst
                            // mode and returns to the stopped state (0, 0) with the index at 0.
                            if (connectstat == 1) {
                                bt.send("H#000000");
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
                        // Neither repeat nor burst: the single pass ends in the stopped state with
                        // the index back at 0.
                        if (connectstat == 1) {
                            bt.send("H#000000");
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

    /**
     * Builds the on-screen countdown for the rest of the list: the sum of minutes times 60 plus
     * seconds from storeoldposition to the end. With rows 0:30, 1:00 and 0:15 and index 1, the
     * total is 60 + 15 = 75 s.
     */
    private void counting() {
        int stepsize = 0;
        for (int x = storeoldposition; x < elementmin.length; x++) {
            stepsize = stepsize + (Integer.parseInt(elementmin[x]) * 60);
        }
        for (int x = storeoldposition; x < elementsec.length; x++) {
            stepsize = stepsize + Integer.parseInt(elementsec[x]);
        }
        // Marks the timer as running so every stop path knows to cancel it.
        countcheck = 1;
        Count = new CountDownTimer(stepsize * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Whole seconds left are split into minutes and seconds without zero padding, so
                // 75 s shows "1 : 15" and 65 s shows "1 : 5".
                Integer time1 = Integer.valueOf((int) (millisUntilFinished / 1000));
                Integer min = time1 / 60;
                Integer sec = time1 % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(min) + " : " + String.valueOf(sec));
            }

            public void onFinish() {
                numcountdown.setText("");
                countcheck = 0;
            }
        };
        Count.start();
    }

    /**
     * Plays the bundled raw sound once through a ringtone built from an android.resource URI
     * naming the app package and the resource id.
     */
    private void noticsound() {
        Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        ringtone.play();
    }

    /**
     * Reads the saved list's row from session_list: column 6 is the scan value and column 7 the
     * date; if several rows match, the last one wins. A scan value of "1" or "0" shows the
     * created-preset label, any other value is shown after the scan-time label and a non-breaking
     * space.
     */
    private void info(String id) {
        session_helper = new DbHelperSession(PlaymodeLightAl.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list" + " where savelist_id='" + id + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        totalscan = session_cursor.getString(6);
                        date = session_cursor.getString(7);

                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }
        if (totalscan.equals("1") || totalscan.equals("0")) {
            TextView samplescan = (TextView) findViewById(R.id.totalscan);
            samplescan.setText(getResources().getString(R.string.createdpreset));
        } else {
            TextView samplescan = (TextView) findViewById(R.id.totalscan);
            samplescan.setText(getResources().getString(R.string.scantime) + "\u00a0" + totalscan);
        }
        TextView datecreate = (TextView) findViewById(R.id.date);
        datecreate.setText(date);
    }

    /**
     * Rebuilds everything shown for savelist_id: header details via info, the four parallel
     * arrays, the row maps and the list adapter and listeners. Called from onCreate, the spinner
     * and onResume, so each call starts by clearing elementlist.
     */
    private void listadapter() {
        elementlist.clear();
        info(String.valueOf(savelist_id));

        session_helper = new DbHelperSession(PlaymodeLightAl.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_element" + " where savelist_id='" + savelist_id + "'", null);
            session_cursor.moveToFirst();
            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {
                        String g1 = session_cursor.getString(0);
                        String g2 = session_cursor.getString(3);
                        String g3 = session_cursor.getString(4);
                        String g4 = session_cursor.getString(5);
                        elementarray.add(g1);
                        elementarrayt.add(g2);
                        elementarraymin.add(g3);
                        elementarraysec.add(g4);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

        elements = elementarray.toArray(new String[elementarray.size()]);
        // All four temporary lists grow together in the loop, so the size of elementarray fits
        // each array.
        elementst = elementarrayt.toArray(new String[elementarray.size()]);
        elementmin = elementarraymin.toArray(new String[elementarray.size()]);
        elementsec = elementarraysec.toArray(new String[elementarray.size()]);

        // The temporary lists are emptied after copying so the next call doesn't append to this
        // call's rows.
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
        // Each rendered row looks up the element's name and colour in the library database by id,
        // so getView runs two queries per row shown.
        categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[]{"element_id", "element_t"}, new int[]{R.id.list, R.id.num}) {

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.row_listincludenumber, null);
                }
                String getid = elementlist.get(position).get("element_id");
                String eletname = getname(getid);
                String colortext = getelecol(getid);
                TextView txtlist = (TextView) convertView.findViewById(R.id.list);
                // When the last row's t value is non-zero, each label shows its own t minus the
                // last row's; t values 10, 7 and 4 display as (6), (3) and (0). A last value of 0
                // shows the bare name.
                int lasttime = Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));
                if (lasttime != 0) {
                    txtlist.setText(eletname + " (" + String.valueOf(Integer.parseInt(elementlist.get(position).get("element_t")) - lasttime) + ")");
                } else {
                    txtlist.setText(eletname);
                }
                TextView txtnum = (TextView) convertView.findViewById(R.id.num);
                txtnum.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));
                // Color.parseColor throws IllegalArgumentException for a string it doesn't
                // recognise, so the stored colour column must hold a colour string it accepts.
                txtlist.setTextColor(Color.parseColor(colortext));
                txtnum.setTextColor(Color.parseColor(colortext));
                return convertView;
            }
        };

        list_viewcate.setAdapter(categorieslist);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Sends "H" followed by the element's upper-cased colour, e.g. "#ff8800" becomes
            // "H#FF8800"; when not connected the click does nothing, which is also how playback
            // behaves without a device.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String getid = elementlist.get(position).get("element_id").toString();
                String elcolor = getcolor(getid).toUpperCase();
                if (connectstat == 1) {
                    bt.send("H" + elcolor);
                }
            }
        });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Long press pauses playback (state (0, 1), index kept) and then offers the element's
            // description; returning true consumes the event so the item click doesn't also send
            // the colour.
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {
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
                        bt.send("H#000000");
                    }
                    checkpause = 1;
                    checkplaybtn = 0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                }
                String getid = elementlist.get(index).get("element_id").toString();
                String infotit = getname(getid);
                String[] desrem = checkdes(getid);
                // The description dialog is offered only when the description column is non-null
                // and non-empty.
                if (desrem[0] != null) {
                    if (desrem[0].isEmpty() == false) {
                        popup(index, infotit, desrem[0], desrem[1]);
                    }
                }
                return true;
            }
        });

        list_viewcate.invalidateViews();
    }

    /**
     * Shows a focusable popup 50 pixels smaller than the screen in each dimension with title,
     * description and remark; a null or empty remark shows "-". Any exception is printed and the
     * popup may not appear.
     */
    private void initiatePopupWindow(String infotit, String des, String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView title = (TextView) layout.findViewById(R.id.txtView);
            title.setText(infotit);
            TextView remark = (TextView) layout.findViewById(R.id.des);
            remark.setText(des);
            TextView contentremark = (TextView) layout.findViewById(R.id.rem);
            if (rem != null) {
                if (rem.isEmpty() == false) {
                    contentremark.setText(rem);
                } else {
                    contentremark.setText("-");
                }
            } else {
                contentremark.setText("-");
            }
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns library columns 3 and 4 for the element. The id is bound as a LIKE pattern, so % or
     * _ in it match as wildcards, and with several matches the last row's values are returned;
     * with none, both entries are null.
     */
    private String[] checkdes(String getid) {
        helper_library = new DbHelperLibrary(PlaymodeLightAl.this);
        sql_library = helper_library.getWritableDatabase();
        String idremark = null, idrem = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element" + " Where element_id like ?", new String[]{getid});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        idremark = cursor_library.getString(3);
                        idrem = cursor_library.getString(4);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return new String[]{idremark, idrem};
    }

    /**
     * Returns library column 2 for the element, or null if no row matches; the same LIKE and
     * last-row rules as checkdes apply.
     */
    private String getname(String id) {
        helper_library = new DbHelperLibrary(PlaymodeLightAl.this);
        sql_library = helper_library.getWritableDatabase();
        String eletname = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element" + " Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        eletname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return eletname;
    }

    /**
     * Returns library column 8 for the element, used for the colour sent over Bluetooth; getelecol
     * reads the same column for the row text colour.
     */
    private String getcolor(String id) {
        helper_library = new DbHelperLibrary(PlaymodeLightAl.this);
        sql_library = helper_library.getWritableDatabase();
        String elecolor = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element" + " Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elecolor = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elecolor;
    }

    /**
     * The dialog lists the entries of menuitems, which holds only the description label, so item 0 is
     * the only choice.
     */
    private void popup(final int index, final String infotit, final String getremark, final String getremarkdetail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeLightAl.this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    initiatePopupWindow(infotit, getremark, getremarkdetail);
                }
            }

        });
        builder.show();
    }

    /**
     * Returns library column 8, the same value as getcolor, used to colour the row text in the
     * list.
     */
    private String getelecol(String id) {
        helper_library = new DbHelperLibrary(PlaymodeLightAl.this);
        sql_library = helper_library.getWritableDatabase();
        String getcol = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element" + " Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        getcol = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return getcol;
    }

    /**
     * Reads column 11 of the session's session_info row as the profile image path. A database
     * error is swallowed, so profiles stays null and onCreate keeps the default image.
     */
    private void datapulling() {
        session_helper = new DbHelperSession(PlaymodeLightAl.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_info" + " WHERE session_id='" + session_id + "'", null);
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

    /**
     * The back key follows the close button: the exit dialog when connected, otherwise cancel
     * playback and finish. Returning true consumes the key so the default back handling doesn't
     * finish the activity first.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving without getback set, e.g. to another app, cancels any playback and finishes the
     * activity; when getback is 1 the exit or PlaymodeTimeSet navigation already handled the
     * state.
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
        }
    }

    /**
     * getback is cleared so a later pause finishes the activity again. The list is reloaded to
     * pick up changes made in PlaymodeTimeSet. If the loading dialog was already showing, e.g.
     * during the first Bluetooth connection, it is left up for the connection callbacks to
     * dismiss.
     */
    public void onResume() {
        super.onResume();
        getback = 0;
        boolean loading = dialog.isShowing();
        dialog.show();
        listadapter();
        if (!loading) {
            dialog.dismiss();
        }
    }

    /**
     * Stops the Bluetooth service and drops the link; bt exists only when a device address was
     * configured.
     */
    private void clearblu() {
        bt.stopService();
        bt.disconnect();
    }

    public void onDestroy() {
        super.onDestroy();
        // Bluetooth is released only when a device address was configured, since bt is created
        // only in that case.
        if (mlight.equals("No device") == false) {
            clearblu();
        }
    }
}
