/*
 * Runs a stored light program on a Bluetooth-connected device. It loads the program's elements and
 * their light choices from the playlist database and shows them in a list. The program can be
 * stepped through from the phone, or uploaded so the device plays it itself. Phone playback chains
 * playing tasks, each sleeping for one element's minutes and seconds, while a CountDownTimer shows
 * the time left. The play, pause, stop and exit handlers read and update the shared play state in
 * checkplaybtn, checkpause and storeoldposition. The Bluetooth link is opened in onCreate only
 * when a device is stored, connectstat gates most commands sent over it, and the edited program
 * can be saved as a new session entry.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.text.InputType;
import android.util.Log;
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

public class PlaymodeRStarBasic extends Activity {
    /**
     * Library database handles reused by getname, getcolor and checkdes; each call opens a fresh
     * helper and closes the database before returning.
     */
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Created only when a device is stored (wstar is not "No device"); calls through it sit on
     * paths reached only then, or only when connectstat is 1.
     */
    private BluetoothSPP bt;
    /**
     * Screen countdown created by counting; countcheck is 1 while it runs and is cleared before
     * each cancel, so a finished timer is not cancelled again.
     */
    private CountDownTimer Count;
    private ListView list_viewcate =null;
    private SimpleAdapter categorieslist;
    /**
     * One map per program element with keys element_id, element_min and element_sec, index-aligned
     * with laserarr and the three element arrays; rebuilt by listadapter.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String,String>>();
    private HashMap<String,String> elementmap = new HashMap<String,String>();
    /**
     * Becomes 1 in the connect callback; no shown code sets it back to 0.
     */
    private int connectstat =0;
    private Cursor defplaylist_cursor;
    private SQLiteDatabase defplaylist_db;
    private DbHelperDefPlaylist defplaylist_helper;
    /**
     * Staging lists filled by listadapter from def_program, then cleared once copied into the
     * arrays below.
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * Parallel arrays of element id, minutes and seconds as text, one entry per program row, read
     * by counting, autoplay and the playing task.
     */
    private String[] elements;
    private String[] elementmin;
    private String[] elementsec;
    /**
     * Non-cancelable loading popup, shown while connecting, during the autoplay upload and while
     * leaving through the keep or discard choices.
     */
    private Dialog dialog;
    /**
     * Light choice per element as the text "1" to "7", which is the optnon index plus 1.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    private Button btnClosePopup;
    private PopupWindow pwindo;
    private CharSequence[] menuitems,optnon;
    /**
     * play_id of the program shown; starts from the intent extra and changes with the spinner.
     */
    private int savelist_id;
    /**
     * Index of the element being played; pause keeps it so play resumes at that element, while
     * stop and reset put it back to 0.
     */
    private int storeoldposition = 0;
    /**
     * 1 while playing, and checkpause is 1 while paused; both are 0 when stopped. Stop, reset and
     * exit paths act only when one of them is 1, because presetprocess and Count exist only after
     * play has started once.
     */
    private int checkplaybtn = 0;
    private int checkpause = 0;
    private TextView text4;
    private AlertDialog alert,editnamewindow,alert1,alertreset;
    private int repeat = 0;//0-off,1-on
    private int brust = 0;//0-off,1-on
    private CheckBox repearcheak,brustcheck;
    private EditText intervaltim,brusttim;
    private ImageButton imgButton3,imgButton4,imgButton5,imgButton6;
    /**
     * Set to 1 by the paths that finish the activity themselves, so onPause does not cancel and
     * finish a second time.
     */
    private int getback = 0;
    private TextView numcountdown;
    private int countcheck = 0;
    private int swidth, sheight;
    private ProgressBar running;
    /**
     * Latest playing task; each finished element replaces it with the next one, so a cancel always
     * reaches the task that is running.
     */
    private AsyncTask presetprocess;
    /**
     * Per-element packets built by autoplay and sent one at a time by the sendinglist task.
     */
    private ArrayList<String> sendbuffer = new ArrayList<>();
    private String sendinglist;
    private String basicname,basicdes;
    /**
     * Language index read from the "setting" preferences and mapped to a locale in onCreate.
     */
    private int lang;
    /**
     * Device identifier passed to autoConnect; the text "No device" is the marker that skips all
     * Bluetooth setup.
     */
    private String wstar;
    private int wstarac;
    private String formattedDate;
    private Cursor session_cursor;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private int session_id;
    private String profiles;
    /**
     * Applies the locale, loads the type-1 playlists and the requested program, starts Bluetooth
     * when a device is stored, and wires the buttons, spinner and dialogs, all of which share the
     * state fields above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits every kind of access on the main thread for this thread policy; the database
        // queries in this activity run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode
                .ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settings.getInt("language", 0);
        wstar = settings.getString("wstar", "No device");
        Configuration config = new Configuration();

        // Values 0 to 6 choose the locale, and any other value leaves config.locale unset. The
        // configuration is applied before the string arrays and the layout are loaded, so they
        // come out in the chosen language.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW");
        }else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        }else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        }else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        }else if (lang == 5) {
            config.locale = new Locale("vi", "VN");
        }else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        // Order matters: popup treats index 0 as the description and any other index as light
        // selection.
        menuitems = new CharSequence[]{
                getResources().getString(R.string.description),
                getResources().getString(R.string.lightselection)
        };
        // Seven light names; chooselaser stores the picked index plus 1, so the first is "1" and
        // the seventh "7", matching the row colors set in listadapter.
        optnon = new CharSequence[]{
                getResources().getString(R.string.cwhite),
                getResources().getString(R.string.cred),
                getResources().getString(R.string.cgreen),
                getResources().getString(R.string.cblue),
                getResources().getString(R.string.cyellow),
                getResources().getString(R.string.cmagenta),
                getResources().getString(R.string.ccyan)
        };
        setContentView(R.layout.activity_playmoderstarbasic);
        imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
        SharedPreferences session = getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
        // Read before datapulling, which uses it to find the profile image path read further down.
        session_id = session.getInt("session_id", 0);
        datapulling();
        SharedPreferences macsystem = getApplicationContext().getSharedPreferences("serialnum", 0);
        wstarac = macsystem.getInt("wstarac", 0);
        // A zero device marker overrides the stored device name, so Bluetooth setup is skipped.
        if (wstarac==0) {
            wstar = "No device";
        }
        ImageView image = (ImageView) findViewById(R.id.logoscan);
        image.setImageResource(R.drawable.icorstar);
        TextView heading = (TextView) findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.mrstar));
        ImageView profile = (ImageView) findViewById(R.id.profileshow);
        // The profile image is decoded directly from the stored file path; nothing is shown when
        // the path is null or empty.
        if (profiles!=null && !profiles.isEmpty()){
            Bitmap myBitmap = BitmapFactory.decodeFile(profiles);
            profile.setImageBitmap(myBitmap);
        }
        running = (ProgressBar) findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);
        // Screen size in pixels, used only to size the description popup.
        Display d = getWindowManager().getDefaultDisplay();
        swidth = d.getWidth();
        sheight = d.getHeight();
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Program to open; the extra defaults to 0 when absent.
        Intent i = getIntent();
        savelist_id = i.getIntExtra("savelist_id", 0);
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
        Spinner listselector = (Spinner) findViewById(R.id.listselector);
        // Parallel lists of the type-1 playlists holding column 0 (id), column 1 (name) and column
        // 3 (description); the spinner shows the names.
        final ArrayList myListop = new ArrayList();
        final ArrayList myListname = new ArrayList();
        final ArrayList myListdes =new ArrayList();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_type='1'", null);
            // The if calls moveToFirst again; a table with no type-1 rows leaves all three lists
            // empty.
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor != null && defplaylist_cursor.moveToFirst()) {
                do {
                    myListop.add(defplaylist_cursor.getString(0));
                    myListname.add(defplaylist_cursor.getString(1));
                    myListdes.add(defplaylist_cursor.getString(3));
                } while (defplaylist_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally  {
            // Cursor and database are closed whether or not the query failed.
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(PlaymodeRStarBasic.this, android.R.layout.simple_spinner_item,myListname)  {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);

            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);

            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listselector.setAdapter(adapter);
        // Finds the spinner row for the requested playlist by matching its id as text, then takes
        // that name and description, preselects the row and loads its program.
        int indexitem = myListop.indexOf(String.valueOf(savelist_id));
        basicname = myListname.get(indexitem).toString();
        basicdes = myListdes.get(indexitem).toString();
        listselector.setSelection(indexitem);
        listadapter();
        listselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Switching program while playing or paused first stops playback as the stop
                // button does, so the old task and timer are not left running against the new
                // arrays.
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
                // The id is stored as text in the list and parsed back; listadapter then reloads
                // the elements and light choices for it.
                savelist_id = Integer.parseInt((String)myListop.get(i));
                basicname = myListname.get(i).toString();
                basicdes = myListdes.get(i).toString();
                listadapter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The loading popup stays up until the connect or failure callback; with no device it is
        // dismissed at once.
        dialog.show();
        if (wstar.equals("No device")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectrainbow), Toast.LENGTH_SHORT).show();
        }else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(wstar);
            bt.setBluetoothConnectionListener(
                    new BluetoothSPP.BluetoothConnectionListener() {
                        // The only place connectstat is set; the disconnect callback below does
                        // nothing.
                        public void onDeviceConnected(String name, String address) {
                            connectstat = 1;
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                        }

                        public void onDeviceDisconnected() {

                        }

                        // On failure the service is stopped and connectstat stays 0, so list taps
                        // and playback send nothing.
                        public void onDeviceConnectionFailed() {
                            dialog.dismiss();
                            bt.stopService();
                            bt.disconnect();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectrainbow), Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
        repearcheak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // Repeat and burst are mutually exclusive
                if (checked) {
                    repeat = 1;
                    brustcheck.setChecked(false);
                    brust = 0;
                }
                else {
                    repeat = 0;
                }
            }
        });
        brustcheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // Repeat and burst are mutually exclusive
                if (checked) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat = 0;
                }
                else {
                    brust = 0;
                }
            }
        });
        // Keep-or-discard question, shown by the close button and the back key only while
        // connected.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        // Keep stops any playback and closes the link without sending "#000000", then leaves after
        // 2 s with the loading popup showing.
        builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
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
                    @Override
                    public void run() {
                        dialog.dismiss();
                        getback = 1;
                        finish();
                    }
                }, 2000);
                dialogInterface.dismiss();

            }
        });
        // Discard sends "#000000" after 0.5 s, closes the link 1 s later and leaves 0.5 s after
        // that, about 2 s in all; each step is posted to the main thread through a Handler.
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
                    @Override
                    public void run() {
                        bt.send("#000000");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearblu();
                                new Handler().postDelayed(new Runnable() {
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
        alert = builder.create();
        // Close button behaves like the back key: asks keep or discard when connected, otherwise
        // stops any playback and finishes.
        ImageButton imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imgButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (connectstat == 1) {
                    alert.show();
                }else
                {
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

        // Save button first stops any playback in the same way as a confirmed reset, then opens
        // the name dialog.
        imgButton5.setOnClickListener(new View.OnClickListener() {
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
                if (connectstat==1) {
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
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Play starts the countdown and the first task from storeoldposition. Pause
                // cancels both but keeps storeoldposition, so pressing play again restarts the
                // interrupted element from its beginning and the timer counts its full time again.
                if (checkplaybtn == 0) {
                    counting();
                    checkplaybtn = 1;
                    checkpause = 0;
                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    presetprocess=new playing().execute();
                    running.setVisibility(View.VISIBLE);
                }else
                {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if (connectstat==1) {
                        bt.send("#000000");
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
        builder5.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            // Here dialog is the reset alert passed in, not the loading popup field. Confirming
            // performs a full stop with the position back to 0.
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
        builder5.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertreset = builder5.create();
        // The reset question appears only when something is playing or paused.
        imgButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkplaybtn == 1 || checkpause == 1) {
                    alertreset.show();
                }
            }
        });
        AlertDialog.Builder builder10 = new AlertDialog.Builder(this);
        builder10.setTitle(getResources().getString(R.string.app_name));
        builder10.setMessage(getResources().getString(R.string.startautoplay));
        builder10.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The loading popup stays up until sendinglist finishes the upload.
                dialog.show();
                autoplay();
            }
        });
        builder10.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert1 = builder10.create();
        // Autoplay is offered only while connected, since autoplay sends without checking
        // connectstat.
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
     * Adds minutes times 60 plus seconds for every element from storeoldposition onward and counts
     * that down in 1 s ticks. Example: minutes 1, 0, 2 and seconds 30, 45, 0 from position 1 give
     * 0 + 120 + 45 = 165 s, shown as 2 : 45. Seconds are not zero-padded, so 65 s shows as 1 : 5.
     */
    private void counting(){
        int secs = 0;
        for (int j = storeoldposition; j<elementmin.length;j++){
            secs =secs +(Integer.parseInt(elementmin[j])*60);
        }
        for (int l = storeoldposition; l<elementsec.length;l++){
            secs =secs +Integer.parseInt(elementsec[l]);
        }
        countcheck = 1;
        Count = new CountDownTimer(1000*secs, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                Integer num = (int) (millisUntilFinished/1000);
                long second=num%60;
                long minite=num/60;
                numcountdown.setText(getResources().getString(R.string.timeremain)+String.valueOf(minite)+" : "+String.valueOf(second));
            }
            // Clearing countcheck here makes the later stop paths skip Count.cancel.
            public void onFinish()
            {
               numcountdown.setText("");
                countcheck = 0;
            }
        };
        Count.start();
    }
    /**
     * Plays the chaislong raw resource as a ringtone, addressed by an android.resource URI built
     * from the package name and the resource id; called at the end of each full pass.
     */
    private void noticsound(){
        Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }
    /**
     * Header is "I", then a repeat digit, then two burst digits, then the interval text. Example:
     * repeat off, burst on with 3, interval 5 gives "I0035". With burst checked but its field
     * blank, the burst digits are "00". A burst value longer than two digits is sent as typed.
     */
    private void autoplay(){
        sendinglist = "I";
        if (repeat == 1){
            sendinglist =sendinglist+"1";
        }else {
            sendinglist =sendinglist+"0";
        }
        if (brust ==1){
            // A field of only spaces counts as blank; a single digit is left-padded, so "7"
            // becomes "07".
            if(brusttim.getText().toString().trim().length() != 0) {
                String num = brusttim.getText().toString();
                if (num.equals("")) {
                    sendinglist = sendinglist + "00";
                } else if (num.length() < 2) {
                    sendinglist = sendinglist + "0" + num;
                } else {
                    sendinglist = sendinglist + num;
                }
            } else {
                sendinglist = sendinglist + "00";
            }
        }else {
            sendinglist =sendinglist+"00";
        }
        // Interval text is appended as typed, and a blank field appends nothing, so repeat on,
        // burst off and a blank interval send "I100".
        if(intervaltim.getText().toString().trim().length() != 0) {
            String num2 = intervaltim.getText().toString();
            if (num2.equals("")) {
                sendinglist = sendinglist + "0";
            } else {
                sendinglist = sendinglist + num2;
            }
        }
        // The header goes out first; the element packets follow from the background task.
        bt.send(sendinglist);
        sendbuffer.clear();
        // One packet per element: "#0", the light digit, the element's color text upper-cased,
        // then its total seconds. Example: light "3" with 2 min 30 s gives "#03", the color, then
        // "150".
        for (int p = 0; p<elements.length; p++){
            String packet = "#0" + laserarr.get(p);
            packet = packet + getcolor(elementlist.get(p).get("element_id").toString()).toUpperCase();
            String sum = String.valueOf(Integer.valueOf(elementmin[p]) * 60 + Integer.valueOf(elementsec[p]));
            packet = packet + sum;
            sendbuffer.add(packet);
        }
        // Runs the upload off the main thread; the loading popup shown by the start choice is
        // dismissed when it ends.
        new sendinglist().execute();
    }
    /**
     * Rebuilds the program view for savelist_id: getlaser loads the light choices, then the same
     * def_program query loads ids, minutes and seconds, so position n in laserarr, the arrays and
     * elementlist follow the same row order.
     */
    private void listadapter(){
        elementlist.clear();
        laserarr.clear();
        getlaser();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            // Columns used: 0 is the element id, 2 the minutes, 3 the seconds; the light choice in
            // column 4 comes from getlaser.
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+savelist_id+"'",null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor!= null &&  defplaylist_cursor.moveToFirst()) {
                do {
                    elementarray.add(defplaylist_cursor.getString(0));
                    elementarraymin.add(defplaylist_cursor.getString(2));
                    elementarraysec.add(defplaylist_cursor.getString(3));
                } while(defplaylist_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
        // Copies into the arrays and clears the staging lists, so the next call starts empty
        // instead of appending to the old program.
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementmin = elementarraymin.toArray(new String[elementarray.size()]);
        elementsec = elementarraysec.toArray(new String[elementarray.size()]);
        elementarray.clear();
        elementarraymin.clear();
        elementarraysec.clear();
        for(int l = 0; l<elements.length;l++){
            elementmap= new HashMap<String,String>();
            elementmap.put("element_id",elements[l]);
            elementmap.put("element_min",elementmin[l]);
            elementmap.put("element_sec",elementsec[l]);
            elementlist.add(elementmap);
        }
        // The key-to-view binding is replaced by getView, which fills the name and time itself.
        categorieslist= new SimpleAdapter(this,elementlist,R.layout.row_listincludenumber
                ,new String[]{"element_id", "element_min"},new int[]{R.id.list,R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // set row color
                String colors = null;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                // Each row looks up the element name in the library database while it is drawn.
                String name = getname((elementlist.get(position).get("element_id").toString()));
                // Light value 1 to 7 picks white, red, green, blue, yellow, magenta or cyan for
                // both texts.
                if (laserarr.get(position).equals("1")) {
                    colors = "#ffffff";
                }else if (laserarr.get(position).equals("2"))
                {
                    colors = "#ff0000";
                }else if (laserarr.get(position).equals("3"))
                {
                    colors = "#00ff00";
                }else if (laserarr.get(position).equals("4"))
                {
                    colors = "#0000ff";
                }else if (laserarr.get(position).equals("5"))
                {
                    colors = "#ffff00";
                }else if (laserarr.get(position).equals("6"))
                {
                    colors = "#ff00ff";
                }else if (laserarr.get(position).equals("7"))
                {
                    colors = "#00ffff";
                }
                TextView tv1 = (TextView) convertView.findViewById(R.id.list);
                tv1.setText(name);
                TextView tv2 = (TextView) convertView.findViewById(R.id.num);
                // Time shown as the stored minutes and seconds text, for example "2 : 30".
                tv2.setText(elementlist.get(position).get("element_min")+" : "+elementlist.get(position).get("element_sec"));
                tv1.setTextColor(Color.parseColor(colors));
                tv2.setTextColor(Color.parseColor(colors));
                return convertView;
            }

        };
        list_viewcate.setAdapter(categorieslist);
        // Tapping a row sends "#0" plus its light digit and the upper-cased color text, for
        // example "#05" and the color for light 5; playback reaches this through performItemClick.
        // Nothing is sent when not connected or when the light value is outside 1 to 7.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String elementid = elementlist.get(i).get("element_id").toString();
                String colors =getcolor(elementid).toUpperCase();
                Log.i("SendINFO", colors);
                if (connectstat == 1) {
                    if (laserarr.get(i).equals("1")) {
                        bt.send("#01"+colors);
                    }else if (laserarr.get(i).equals("2"))
                    {
                        bt.send("#02"+colors);
                    }else if (laserarr.get(i).equals("3"))
                    {
                        bt.send("#03"+colors);
                    }else if (laserarr.get(i).equals("4"))
                    {
                        bt.send("#04"+colors);
                    }else if (laserarr.get(i).equals("5"))
                    {
                        bt.send("#05"+colors);
                    }else if (laserarr.get(i).equals("6"))
                    {
                        bt.send("#06"+colors);
                    }else if (laserarr.get(i).equals("7"))
                    {
                        bt.send("#07"+colors);
                    }
                }
            }
        });
        // Long press pauses any playback, setting checkpause to 1 so the position is kept, then
        // opens the properties menu when the element has a description, or the light picker
        // otherwise.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                if (checkplaybtn == 1 || checkpause == 1) {
                    if (countcheck != 0) {
                        countcheck = 0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);
                if (connectstat==1) {
                    bt.send("#000000");
                }
                checkpause = 1;
                checkplaybtn = 0;
                numcountdown.setText("");
                running.setVisibility(View.GONE);
            }
                final String elementid = elementlist.get(i).get("element_id").toString();
                final String name = getname(elementid);
                final String[] tmp = checkdes(elementid);
                if (tmp[0]!=null && !tmp[0].isEmpty()){
                    popup(i,name,tmp[0],tmp[1]);
                }else {
                    chooselaser(i);
                }
                return true;
            }
        });
        // Redraws the rows so changed light colors show.
        list_viewcate.invalidateViews();
    }
    /**
     * Shows the name, description and remark in a focusable popup 50 px smaller than the screen in
     * each direction, centered; an empty or null remark shows "-". Any exception is only printed.
     */
    private void initiatePopupWindow(String headname, String des, String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup)findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView headtext = (TextView) layout.findViewById(R.id.txtView);
            headtext.setText(headname);
            TextView text = (TextView) layout.findViewById(R.id.des);
            text.setText(des);
            TextView text2 = (TextView) layout.findViewById(R.id.rem);
            if (rem!=null && !rem.isEmpty()){
                text2.setText(rem);
            }else {
                text2.setText("-");
            }
            btnClosePopup = (Button)layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns description and remark from element columns 3 and 4. LIKE without wildcards matches
     * the id text; when several rows match, the last one wins, and both values are null when none
     * match or the query fails.
     */
    private String[] checkdes(String elementid) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String description = null,remark = null;
        try {
            cursor_library =  sql_library.rawQuery("SELECT * FROM element Where element_id like '" + elementid +"'",null);
            cursor_library.moveToFirst();
            if (cursor_library != null &&  cursor_library.moveToFirst()) {
                do {
                    description = cursor_library.getString(3);
                    remark = cursor_library.getString(4);
                } while(cursor_library.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return new String[]{description,remark};
    }
    /**
     * Element name from column 2, with the same lookup rules as checkdes: last match wins, null
     * when nothing matches.
     */
    private String getname(String elementid) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String name = null;
        try {
            cursor_library =  sql_library.rawQuery("SELECT * FROM element Where element_id like '" + elementid +"'",null);
            cursor_library.moveToFirst();
            if (cursor_library != null &&  cursor_library.moveToFirst()) {
                do {
                    name = cursor_library.getString(2);
                } while(cursor_library.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }
    /**
     * Color text from column 8, used upper-cased as the color part of each light command.
     */
    private String getcolor(String elementid) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String color = null;
        try {
            cursor_library =  sql_library.rawQuery("SELECT * FROM element Where element_id like '" + elementid +"'",null);
            cursor_library.moveToFirst();
            if (cursor_library != null &&  cursor_library.moveToFirst()) {
                do {
                    color = cursor_library.getString(8);
                } while(cursor_library.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return color;
    }
    /**
     * Light choices from column 4 of def_program for savelist_id, in query order; cleared first so
     * repeated calls do not append.
     */
    private void getlaser(){
        laserarr.clear();
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
            defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+savelist_id+"'",null);
            defplaylist_cursor.moveToFirst();
            if (defplaylist_cursor!= null &&  defplaylist_cursor.moveToFirst()) {
                do {
                    laserarr.add(defplaylist_cursor.getString(4));
                } while(defplaylist_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            defplaylist_cursor.close();
            defplaylist_db.close();
        }
    }
    /**
     * Properties menu. Item 0 opens the description popup and item 1 opens the light picker,
     * matching the order of the menuitems array.
     */
    private void popup(final int positionclick, final String headnae, final String des ,final String rem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeRStarBasic.this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                {
                    initiatePopupWindow(headnae,des,rem);
                }else {
                    chooselaser(positionclick);
                }
            }
        });
        builder.show();
    }
    /**
     * Stores the picked index plus 1 as the element's light, so the third item (index 2) becomes
     * "3", redraws the list and, when connected, sends that element's command at once. The change
     * lives only in laserarr until the program is saved.
     */
    private void chooselaser(final int positionclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeRStarBasic.this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Changing the value here also changes the row color and the digit used by later
                // taps, uploads and saves.
                laserarr.set(positionclick, String.valueOf(which + 1));
                list_viewcate.invalidateViews();
                String elementid = elementlist.get(positionclick).get("element_id").toString();
                String colors =getcolor(elementid).toUpperCase();
                Log.i("SendINFO", colors);
                if (connectstat == 1) {
                    if (laserarr.get(positionclick).equals("1")) {
                        bt.send("#01"+colors);
                    }else if (laserarr.get(positionclick).equals("2"))
                    {
                        bt.send("#02"+colors);
                    }else if (laserarr.get(positionclick).equals("3"))
                    {
                        bt.send("#03"+colors);
                    }else if (laserarr.get(positionclick).equals("4"))
                    {
                        bt.send("#04"+colors);
                    }else if (laserarr.get(positionclick).equals("5"))
                    {
                        bt.send("#05"+colors);
                    }else if (laserarr.get(positionclick).equals("6"))
                    {
                        bt.send("#06"+colors);
                    }else if (laserarr.get(positionclick).equals("7"))
                    {
                        bt.send("#07"+colors);
                    }
                }

            }
        });
        builder.show();
    }
    /**
     * Loads the profile image path (session_info column 11) for session_id. A query error shows
     * a notice and leaves profiles null.
     */
    private void datapulling(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='"+session_id+"'",null);
            session_cursor.moveToFirst();
            if (session_cursor!= null &&  session_cursor.moveToFirst()) {
                do {
                    // If several session rows match, the path from the last one is kept.
                    profiles = session_cursor.getString(11);
                } while(session_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            session_cursor.close();
            session_db.close();
        }
    }
    /**
     * Name dialog prefilled with the current program name; Save passes the text exactly as typed,
     * empty included, to savetopreset, and Cancel saves nothing.
     */
    private void editn(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));
        final EditText input = new EditText(this);
        input.setText(basicname);
        input.setInputType(InputType.TYPE_CLASS_TEXT );
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                savetopreset(m_Text);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        editnamewindow = builder.create();
        editnamewindow.show();
    }
    /**
     * Writes a session_list row for the current session, with the timestamp in day-month-year
     * hours:minutes form and fixed type 1 and totalscan 1, then one session_element row per
     * element with group_id 6.
     */
    private void savetopreset(String name){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put("type", 1);
        cv.put("session_id", session_id);
        cv.put("totalscan", 1);
        cv.put("savelist_name",name);
        cv.put("date",formattedDate);
        cv.put("description", basicdes);
        session_db.insert("session_list", null, cv);
        // id of the last session_list row, i.e. the one just inserted
        int newlistid = 0;
        try {
            // If the query fails or finds no rows, newlistid stays 0 and the element rows are saved
            // under savelist_id 0.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list",null);
            session_cursor.moveToFirst();
            if (session_cursor!= null &&  session_cursor.moveToFirst()) {
                do {
                    newlistid = session_cursor.getInt(0);
                } while(session_cursor.moveToNext());
            }
        }catch (SQLiteException e) {
        }finally {
            session_cursor.close();
        }
        // location is the list index, which keeps the element order; color is the current light
        // digit "1" to "7", so picks made with the light chooser are saved.
        for(int n = 0;n<elementlist.size();n++){
            ContentValues sendvalue = new ContentValues();
            sendvalue.put("savelist_id", newlistid);
            sendvalue.put("list_id", 0);
            sendvalue.put("element_id", elementlist.get(n).get("element_id").toString());
            sendvalue.put("time", 0);
            sendvalue.put("min", elementlist.get(n).get("element_min").toString());
            sendvalue.put("sec", elementlist.get(n).get("element_sec").toString());
            sendvalue.put("color", laserarr.get(n).toString());
            sendvalue.put("location",n);
            sendvalue.put("group_id",6);
            session_db.insert("session_element", null, sendvalue);
        }
        // Closed only after both kinds of insert, so every write uses the one connection opened
        // above.
        session_db.close();
        Toast.makeText(getApplicationContext(),name+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }
    /**
     * Attached to the close button of the description popup; dismisses the last popup created.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    /**
     * Stops the Bluetooth service and drops the link; shared by the keep and discard choices and
     * by onDestroy.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // bt exists only when a device was stored, so the same check guards the cleanup.
        if(!wstar.equals("No device")) {
            clearblu();
        }
    }
    /**
     * Back key handled like the close button; returning true consumes it, and other keys get the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                alert.show();
            }else
            {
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
     * Leaving by any other route, such as another activity coming to the front, stops playback and
     * finishes this screen; getback 1 skips this on the activity's own exits.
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
            finish();
        }
    }


    /**
     * Plays one element per task: onPreExecute selects and clicks the row at storeoldposition so
     * its command goes out, doInBackground sleeps for that element's time, and onPostExecute
     * starts the next task or ends the pass. A cancelled task skips onPostExecute, so the chain
     * stops there.
     */
    private class playing extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            // getView with null views builds a throwaway row for the click; onItemClick uses only
            // the position.
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                // Example: "1" minute and "30" seconds sleep 90000 ms; cancel(true) interrupts the
                // sleep and the exception is only printed.
                Thread.sleep((Integer.valueOf(elementmin[storeoldposition]) * 60 + Integer.valueOf(elementsec[storeoldposition])) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // With three elements, the tasks at positions 0 and 1 start the next one and the task
            // at 2 ends the pass.
            if (storeoldposition <elements.length-1){
                storeoldposition++;
                presetprocess=new playing().execute();
            }else {
                noticsound();
                // Repeat restarts from element 0 after the interval in seconds; a nonzero interval
                // sends "#000000" before waiting, while a blank or zero interval restarts at once.
                if (repeat==1)
                {
                    int interval=0;
                    if(intervaltim.getText().toString().trim().length() != 0) {
                        interval = Integer.parseInt(intervaltim.getText().toString());
                        if (interval != 0) {
                            if (connectstat==1) {
                                bt.send("#000000");
                            }
                        }
                    }
                    // The next round is posted after the interval, so the screen keeps
                    // responding. It is skipped when this task has been cancelled meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (playing.this.isCancelled()) {
                                return;
                            }
                            // The countdown is restarted for the whole program because the
                            // position is back at 0.
                            storeoldposition = 0;
                            counting();
                            presetprocess=new playing().execute();
                        }
                    }, (interval) * 1000);

                }else if (brust == 1){
                    // Burst rounds are counted down in the burst field itself: starting at 3, the
                    // field shows 2 after the first pass and 1 after the second, and the third
                    // pass ends playback and unchecks burst. A blank field or 1 ends after one
                    // pass.
                    int numbgrust=0;
                    if(brusttim.getText().toString().trim().length() != 0) {
                        numbgrust = Integer.parseInt(brusttim.getText().toString());
                    }
                    if (numbgrust>1) {
                        int interval=0;
                        if(intervaltim.getText().toString().trim().length() != 0) {
                            interval = Integer.parseInt(intervaltim.getText().toString());
                            if (interval != 0) {
                                if (connectstat==1) {
                                    bt.send("#000000");
                                }
                            }
                        }
                        final int remaining = numbgrust-1;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (playing.this.isCancelled()) {
                                    return;
                                }
                                storeoldposition = 0;
                                // The field is rewritten so the next pass reads the reduced count.
                                brusttim.setText(String.valueOf(remaining));
                                counting();
                                presetprocess=new playing().execute();
                            }
                        }, (interval) * 1000);
                    }else {
                        // Last burst round: the same end as plain playback, plus clearing the
                        // burst option.
                        if (connectstat==1) {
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
                }else {
                    // Neither option set: sends "#000000" when connected and returns the controls
                    // to the stopped state with the position at 0.
                    if (connectstat==1) {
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
     * Uploads the packets built by autoplay: waits 1.5 s before each send, then 1.5 s more before
     * sending "S" and dismissing the loading popup. Four packets take about 7.5 s.
     */
    private class sendinglist extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            for (int i = 0; i < sendbuffer.size(); i++) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only the first 100 packets are sent, but the wait before each still runs for any
                // packets beyond that.
                if(i<100) {
                    bt.send(sendbuffer.get(i).toString());
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                // This final wait runs inside onPostExecute, so it happens on the main thread.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bt.send("S");
            dialog.dismiss();
        }
    }
}
