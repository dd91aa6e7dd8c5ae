/*
 * Lets the user play, preview and upload a list of light presets, gathered from one or more saved
 * lists, to a Bluetooth serial device. onCreate reads preferences and the session database,
 * connects to the stored device name, and fills a list whose rows each carry an element id, a
 * total, minutes, seconds and a laser code kept at the same index in laserarr. Playback chains one
 * playing task per row through presetprocess while a CountDownTimer shows the time left. The flags
 * checkplaybtn, checkpause and countcheck record whether playback runs, is paused and whether the
 * timer is live, and every stop path checks them before cancelling. Autoplay instead sends a
 * settings line, one command per row and then "S", and each exit path returns to VNStarPreset.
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

public class PlaymodeVNStarAll extends Activity {
    /**
     * Created only when a device name is stored and the serial preference is nonzero; sends are
     * gated by connectstat, which only the connect callback sets to 1.
     */
    private BluetoothSPP bt;
    private SQLiteDatabase sql_library, session_db;
    private Cursor cursor_library, session_cursor;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private ImageButton imgButton3, imgButton4, imgButton6;
    private Button btnClosePopup;
    /**
     * Image path read from column 11 of session_info by datapulling; shown only when non-null and
     * non-empty.
     */
    private String profiles;
    private AlertDialog alert, alertreset, alert1;
    /**
     * optnon order fixes the laser codes: chooselaser stores the picked index plus one, so the
     * first label gives "1", the second "2", the third "3".
     */
    private CharSequence[] optnon, menuitems;
    private ListView list_viewcate = null;
    /**
     * Parallel arrays built by listadapter from session_element columns 0, 3, 4 and 5, in query
     * order across every saved list, so index y refers to the same row in each.
     */
    private String[] savelist_id, elements, elementst, elementmin, elementsec;
    private SimpleAdapter categorieslist;
    /**
     * One map per row with keys element_id, element_t, element_min and element_sec; its index
     * matches laserarr and the arrays above.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap;
    private String nstar,sendinglist;
    /**
     * connectstat becomes 1 once the device connects; lang is the stored language index, 0 to 6.
     */
    private int connectstat = 0,session_id,lang,nstarac;
    private Dialog dialog;
    private ProgressBar running;
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private ArrayList<String> elementarraymin = new ArrayList<String>();
    private ArrayList<String> elementarraysec = new ArrayList<String>();
    /**
     * Laser code per row from session_element column 6; "1", "2" and "3" pick a laser and any
     * other value is treated as off.
     */
    private ArrayList<String> laserarr = new ArrayList<String>();
    /**
     * storeoldposition is the next row to play; checkplaybtn is 1 while playing, checkpause 1
     * after a pause or a long-click stop, and countcheck 1 while Count is running.
     */
    private int storeoldposition = 0,checkplaybtn=0,checkpause=0,repeat=0,brust=0,countcheck=0, swidth,sheight;
    private CheckBox repearcheak, brustcheck;
    private EditText brusttim,intervaltim;
    private PopupWindow pwindo;
    private TextView numcountdown,text4;
    private CountDownTimer Count;
    /**
     * Commands built by autoplay, one per row, sent in order by the sendinglist task.
     */
    private ArrayList<String> sendbuffer = new ArrayList<String>();
    /**
     * Holds the newest playing or restart-delay task, so cancelling it stops whichever step is
     * pending.
     */
    private AsyncTask presetprocess;
    /**
     * Set to 1 before each exit this screen starts itself, so onPause does not stop playback and
     * open VNStarPreset a second time.
     */
    private int getback=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this thread run work that StrictMode would otherwise flag; the database queries in
        // this class run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The language index chosen here drives the locale set below.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language", 0);
        nstar = pref.getString("nstar", "No device");
        SharedPreferences sessionpref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = sessionpref.getInt("session_id",0);
        // Must run before the profile image block below, since it is what fills profiles.
        datapulling();
        Configuration config = new Configuration();
        // Index 0 English, 1 Traditional Chinese for Taiwan, 2 Japanese, 3 Russian, 4 Hungarian, 5
        // Vietnamese, 6 Chinese; values outside 0 to 6 set no locale here.
        if (lang==0) {
            config.locale = Locale.ENGLISH;
        } else if (lang==1) {
            config.locale = new Locale("zh", "TW");
        } else if (lang==2) { config.locale = Locale.JAPANESE;
        } else if (lang==3) {   config.locale = new Locale("ru","RU");
        } else if (lang==4) {   config.locale = new Locale("hu","HU");
        } else if (lang==5) {   config.locale = new Locale("vi","VN");
        } else if (lang==6) { config.locale = Locale.CHINESE;  };
        // Applied before any string is read and before setContentView, so labels, menus and the
        // inflated layout use the chosen language.
        getResources().updateConfiguration(config, null);
        optnon = new CharSequence[] {getResources().getString(R.string.vn),getResources().getString(R.string.violet),getResources().getString(R.string.nearinfrared)};
        menuitems = new CharSequence[] {getResources().getString(R.string.description),getResources().getString(R.string.lightselection)};

        SharedPreferences pref2 = getApplicationContext().getSharedPreferences("serialnum", 0);
        nstarac = pref2.getInt("nstarac",0);
        // A zero serial flag overrides any stored name, so no connection is attempted and the
        // screen works offline.
        if (nstarac==0){
            nstar = "No device";
        }

        setContentView(R.layout.activity_sessionhistorylv2tall);

        imgButton6 = (ImageButton)findViewById(R.id.imageButton6);
        ImageView image = (ImageView)findViewById(R.id.profileshow);
        if (profiles!=null) {
            if (!profiles.isEmpty()) {
                image.setImageBitmap(BitmapFactory.decodeFile(profiles));
            } }

        running = (ProgressBar)findViewById(R.id.progressBar1);
        running.setVisibility(View.GONE);
        // Screen size is kept to size the description popup 50 pixels smaller than the screen in
        // each direction.
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        // Non-cancellable loading popup, shown while connecting, while autoplay uploads and during
        // the delayed exits.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Ids of the saved lists to play; listadapter reads the rows of each in this order.
        savelist_id = getIntent().getStringArrayExtra("savelist_id");
        repearcheak = (CheckBox)findViewById(R.id.checkrepeat);
        brustcheck = (CheckBox)findViewById(R.id.brust);
        brusttim = (EditText)findViewById(R.id.brusttim);
        intervaltim = (EditText)findViewById(R.id.inteval);
        imgButton3 = (ImageButton)findViewById(R.id.imageButton3);
        imgButton4 = (ImageButton)findViewById(R.id.imageButton4);
        text4 = (TextView)findViewById(R.id.text4);

        // Shown at once; with no device it is dismissed right away, otherwise one of the
        // connection callbacks dismisses it.
        dialog.show();
        if (nstar.equals("No device")){
            dialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.failtoconnectvnstar),Toast.LENGTH_SHORT).show();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(nstar);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // The only place connectstat becomes 1, which unlocks previews, autoplay and
                    // the keep or discard dialog.
                    connectstat = 1;
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
                }
                public void onDeviceDisconnected() {}
                // On failure the service is stopped and the link dropped; connectstat stays 0, so
                // sends remain skipped.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    bt.stopService();
                    bt.disconnect();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectvnstar), Toast.LENGTH_SHORT).show();
                }
            });
        }
        info();
        listadapter();
        // Repeat and burst exclude each other: checking one unchecks the other and clears its
        // flag.
        repearcheak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    repeat = 1;
                    brustcheck.setChecked(false);
                    brust=0;
                } else {
                    repeat = 0;
                }
            }
        });


        brustcheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    brust = 1;
                    repearcheak.setChecked(false);
                    repeat=0;
                } else {
                    brust = 0;
                }
            }
        });

        // Exit dialog for a live connection; both choices stop playback, disconnect and return to
        // VNStarPreset about 2 s later, but only discard first turns the output off.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern))
                .setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // checkplaybtn or checkpause is only set after play has assigned
                        // presetprocess, so this guard keeps cancel from running before any task
                        // exists.
                        if (checkplaybtn==1 || checkpause==1) {
                            if (countcheck!=0){
                                countcheck=0;
                                Count.cancel();
                            }
                            presetprocess.cancel(true);
                        }
                        // Keep disconnects without sending "#000000", leaving the device showing
                        // its current pattern.
                        clearblu();
                        PlaymodeVNStarAll.this.dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PlaymodeVNStarAll.this.dialog.dismiss();
                                getback = 1;
                                finish();
                                startActivity(new Intent(PlaymodeVNStarAll.this, VNStarPreset.class));
                            }
                        }, 2000);
                        // Here dialog is the clicked AlertDialog parameter, which shadows the
                        // field; the loading popup is reached through
                        // PlaymodeVNStarAll.this.dialog.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (checkplaybtn==1 || checkpause==1) {
                            if (countcheck!=0){
                                countcheck=0;
                                Count.cancel();
                            }
                            presetprocess.cancel(true);
                        }
                        PlaymodeVNStarAll.this.dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Discard waits 500 ms, sends the off command, waits 1000 ms to
                                // disconnect, then 500 ms more to leave: 2000 ms in all.
                                bt.send("#000000");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearblu();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() { PlaymodeVNStarAll.this.dialog.dismiss();
                                                getback = 1;
                                                finish();
                                                startActivity(new Intent(PlaymodeVNStarAll.this, VNStarPreset.class)); }
                                        }, 500);
                                    }
                                }, 1000);
                            }
                        }, 500);
                    }
                });

        alert = builder.create();

        ImageButton imgButton1 = (ImageButton)findViewById(R.id.imageButton1);
        // When connected, asks keep or discard; otherwise stops any playback and leaves directly.
        imgButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (connectstat==1){ alert.show(); }
                else {
                    if (checkplaybtn==1 || checkpause==1) {
                        if (countcheck!=0){
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                    }
                    getback = 1;
                    finish();
                    startActivity(new Intent(PlaymodeVNStarAll.this, VNStarPreset.class));
                } } });

        numcountdown = (TextView)findViewById(R.id.numcountdown);
        imgButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // With nothing playing, an empty list makes the play button do nothing.
                if (checkplaybtn==0&&elements.length==0) {return;}
                // Start or resume: counting sums time only from storeoldposition on, so after a
                // pause the timer covers just the remaining rows.
                if (checkplaybtn==0) {
                    counting();
                    checkplaybtn=1;
                    checkpause=0;

                    text4.setText(getResources().getString(R.string.pause));
                    imgButton4.setImageResource(R.drawable.icopause);
                    // The first playing task starts at storeoldposition; each one chains the next
                    // from onPostExecute.
                    presetprocess = new playing().execute();
                    running.setVisibility(View.VISIBLE);
                } else {
                    if (countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.pause),Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if (connectstat==1) {
                        bt.send("#000000");
                    }
                    checkpause=1;
                    checkplaybtn=0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);
                } } });

        // Reset works like pause, but also rewinds to the first row and clears checkpause, so the
        // next play starts fresh.
        AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
        builder5.setTitle(getResources().getString(R.string.app_name));
        builder5.setMessage(getResources().getString(R.string.confirmtoresetsession))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        storeoldposition = 0;
                        if (countcheck!=0){
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop),Toast.LENGTH_SHORT).show();
                        text4.setText(getResources().getString(R.string.play));
                        imgButton4.setImageResource(R.drawable.icoplay);
                        if (connectstat==1) {
                            bt.send("#000000");
                        }
                        checkpause=0;
                        checkplaybtn=0;
                        numcountdown.setText("");
                        running.setVisibility(View.GONE);
                    };

                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertreset = builder5.create();
        // Reset is offered only while playing or paused.
        imgButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (checkplaybtn==1 || checkpause==1) {
                    alertreset.show();
                } } });

        // Starting autoplay shows the loading popup, which the sendinglist task dismisses after
        // sending "S".
        AlertDialog.Builder builder10 = new AlertDialog.Builder(this);
        builder10.setTitle(getResources().getString(R.string.app_name));
        builder10.setMessage(getResources().getString(R.string.startautoplay))
                .setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PlaymodeVNStarAll.this.dialog.show();
                        autoplay();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {   }});
        alert1 = builder10.create();
        // Autoplay is offered only with a live connection.
        imgButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (connectstat == 1) { alert1.show();  } } });

    }

    /**
     * Sums the seconds of every row from storeoldposition to the end and counts down that total;
     * for rows of 1 min 30 s and 0 min 45 s from row 0 the total is 60 + 30 + 45 = 135 s.
     */
    private void counting(){
        int totalmin=0;
        // elementmin and elementsec have the same length as elements, since all three are filled
        // together in listadapter.
        for (int q = storeoldposition;q<elementmin.length;q++){
            int tempo = Integer.parseInt(elementmin[q]);
            totalmin = totalmin+(tempo*60);
        }
        int totalsec=0;
        for (int q = storeoldposition;q<elementsec.length;q++){
            int tempo2 = Integer.parseInt(elementsec[q]);
            totalsec = totalsec+tempo2;
        }
        int totaltime = totalmin+totalsec;
        // Tells every stop path that Count exists and must be cancelled; onFinish clears it again.
        countcheck=1;
        Count = new CountDownTimer(totaltime*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                Integer time = (int) (millisUntilFinished / 1000);
                Integer perminute = time / 60;
                // Seconds are not zero-padded, so 125 s left shows as "2 : 5".
                Integer persec = time % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(perminute) + " : " + String.valueOf(persec));
            }
            public void onFinish() {
                numcountdown.setText("");
                countcheck=0;
            }
        };
        Count.start();
    }

    /**
     * Plays the bundled chaislong sound once when the last row of a pass finishes.
     */
    private void noticsound(){
        Uri path = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), path);
        r.play();
    }

    private void autoplay(){

        //Setting Peroid
        sendinglist = "I";
        // Header is "I", a repeat digit, two burst digits, then the interval text: repeat off,
        // burst "3" and interval "10" give "I00310"; repeat on with a blank interval gives "I100",
        // with no interval part at all.
        if (repeat==1){
            sendinglist = sendinglist +"1" ;
        } else {
            sendinglist = sendinglist +"0" ;
        }

        // A one-digit burst count is zero-padded to two digits, so "3" becomes "03". Two or more
        // digits are sent unchanged. If burst is checked but the field is blank, the burst digits
        // are "00".
        if (brust==1) {
            if (brusttim.getText().toString().trim().length()!=0) {
                String sendbrust = brusttim.getText().toString();
                if (sendbrust.equals("")) {
                    sendinglist = sendinglist + "00";
                } else if (sendbrust.length() < 2) {
                    sendinglist = sendinglist + "0" + sendbrust;
                } else {
                    sendinglist = sendinglist + sendbrust;
                }
            } else {
                sendinglist = sendinglist + "00";
            }
        } else {
            sendinglist = sendinglist + "00";
        }

        // The interval is appended as typed, so its length is not fixed; a blank or
        // whitespace-only field adds nothing.
        if (intervaltim.getText().toString().trim().length()!=0) {
            String sendint = intervaltim.getText().toString();
            if (sendint.equals("")) {
                sendinglist = sendinglist + "0";
            } else {
                sendinglist = sendinglist + sendint;
            }
        }

        // The header goes out at once; the row commands follow from the background task at 1.5 s
        // steps.
        bt.send(sendinglist);
        //Peroid Sending

        //Pattern
        sendbuffer.clear();
        // Each command is "#0", the laser code, the element's uppercased color from column 8 and
        // the row length in seconds; laser "2", color C and 1 min 5 s give "#02" + C + "65".
        for (int y = 0; y < elements.length; y++) {
            String tempo = "#0";
            tempo = tempo + laserarr.get(y);
            tempo = tempo + getcolor(elementlist.get(y).get("element_id").toString()).toUpperCase();
            int tempomin = Integer.valueOf(elementmin[y]);
            int tempesec = Integer.valueOf(elementsec[y]);
            tempo = tempo + String.valueOf((tempomin*60)+tempesec);
            sendbuffer.add(tempo);
        }
        // Runs off the main thread so the 1.5 s gaps between commands do not stall the screen.
        new sendinglist().execute();
    }

    /**
     * Sets the header icon and title text for this screen.
     */
    private void info(){
        ImageView image = (ImageView)findViewById(R.id.logoscan);
        image.setImageResource(R.drawable.icovnstar);
        TextView txt = (TextView) findViewById(R.id.head);
        txt.setText(getResources().getString(R.string.vnstarmultiplepreset));
    }

    /**
     * Rebuilds the row data from scratch; the clears keep repeated calls from adding duplicate
     * rows.
     */
    private void listadapter(){
        elementlist.clear();
        laserarr.clear();
        // Each saved list is read twice with the same query, here for four columns and in getlaser
        // for column 6, so laserarr lines up with elements by index.
        for (int x = 0 ; x< savelist_id.length;x++){
            session_helper = new DbHelperSession(this);
            session_db = session_helper.getWritableDatabase();
            String query = "SELECT * FROM session_element where savelist_id=?";
            try {
                session_cursor = session_db.rawQuery(query, new String[]{savelist_id[x]});
                session_cursor.moveToFirst();
                if (session_cursor != null&&session_cursor .moveToFirst() ) {
                    do {
                        elementarray.add(session_cursor.getString(0));
                        elementarrayt.add(session_cursor.getString(3));
                        elementarraymin.add(session_cursor.getString(4));
                        elementarraysec.add(session_cursor.getString(5));
                    } while (session_cursor.moveToNext());
                } }
            catch(SQLiteException se ){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show(); }
            finally {
                session_cursor.close();
                session_db.close(); }
            getlaser(savelist_id[x]);
        }
        // The arrays keep the loaded rows; the builder lists are then cleared for the next call.
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
        elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
        elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);

        elementarray.clear();
        elementarrayt.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        // These keys are what getView and the click handlers read back.
        for (int y = 0; y < elements.length; y++) {
            elementmap = new HashMap<String, String>();
            elementmap.put("element_id", elements[y]);
            elementmap.put("element_t", elementst[y]);
            elementmap.put("element_min", elementmin[y]);
            elementmap.put("element_sec", elementsec[y]);
            elementlist.add(elementmap);
        }
        list_viewcate = (ListView) findViewById(R.id.listview);
        // getView binds every field itself, so the from and to arrays given to SimpleAdapter are
        // not what fills the rows.
        categorieslist = new SimpleAdapter(PlaymodeVNStarAll.this, elementlist, R.layout.row_listincludenumber, new String[]{"element_id","element_t"}, new int[]{ R.id.list,R.id.num}){
            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }

                // The display name comes from a library query run each time a row is drawn.
                String name = getname(elementlist.get(position).get("element_id"));

                // Text color follows the laser code: "1" magenta, "2" blue, "3" red, anything else
                // black.
                String color;
                if (laserarr.get(position).equals("1")){
                    color = "#ff00ff";
                } else if (laserarr.get(position).equals("2")){
                    color = "#0000ff";
                } else if (laserarr.get(position).equals("3")){
                    color = "#ff0000";
                } else {
                    color = "#000000";
                }
                TextView Text = (TextView) convertView.findViewById(R.id.list);
                // element_t of the last row is the reference; when it is nonzero each row shows
                // its own value minus it, so 25 against a last value of 10 shows "(15)".
                int totaltime = Integer.parseInt(elementlist.get(elementlist.size()-1).get("element_t"));
                if (totaltime!=0){
                    int remaintime = Integer.parseInt(elementlist.get(position).get("element_t"))-totaltime;
                    Text.setText(name + " (" +String.valueOf(remaintime)+")");

                }else{
                    Text.setText(name);}

                TextView textView = (TextView) convertView.findViewById(R.id.num);
                // Minutes and seconds are shown as stored, without padding.
                textView.setText(elementlist.get(position).get("element_min")+ " : " + elementlist.get(position).get("element_sec"));

                Text.setTextColor(Color.parseColor(color));
                textView.setTextColor(Color.parseColor(color));
                return convertView; }};

        list_viewcate .setAdapter( categorieslist );
        // A tap previews that row on the device: "#01", "#02" or "#03" plus its color, or
        // "#000000" for any other code; nothing is sent without a connection.
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                String eleid = elementlist.get(i).get("element_id").toString();
                String colorcode = getcolor(eleid).toUpperCase();
                if (connectstat==1) {

                    if ( laserarr.get(i).equals("1")){
                        bt.send("#01" + colorcode);
                    } else if ( laserarr.get(i).equals("2")){
                        bt.send("#02" + colorcode);
                    } else if (  laserarr.get(i).equals("3")){
                        bt.send("#03" + colorcode);
                    } else {
                        bt.send("#000000");
                    }
                } } });
        // Long-pressing a row first stops playback as a pause does, keeping the current position,
        // then opens that row's options.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, final View v, final int i, long id) {

                if (checkplaybtn==1 || checkpause==1) {
                    if (countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop),Toast.LENGTH_SHORT).show();
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    if (connectstat==1) {
                        bt.send("#000000");
                    }
                    checkpause=1;
                    checkplaybtn=0;
                    numcountdown.setText("");
                    running.setVisibility(View.GONE);

                }

                final String eleid = elementlist.get(i).get("element_id").toString();
                final String name = getname(eleid);

                // checkdes returns the description at index 0 and the remark at index 1; either
                // may be null.
                final String destarray[] = checkdes(eleid);
                final String rem = destarray[1];
                final String description = destarray[0];

                // With no description there is nothing to show, so the laser choice opens
                // directly.
                if (description==null||description.isEmpty()){
                    chooselaser(i);
                }else {
                    final int positionclick =i;
                    popup(positionclick,name,description,rem);
                }
                // Returning true consumes the long press so the tap handler does not fire too.
                return true; } });
        list_viewcate.invalidateViews();
    }

    //Pop up Screen
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss(); } };

    /**
     * Shows the name, description and remark of an element in a focusable popup centred on screen;
     * an empty or null remark is shown as "-".
     */
    private void initiatePopupWindow(String headname,String descriptions,String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater)getSystemService(PlaymodeVNStarAll.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
            // Sized from the screen size taken in onCreate, 50 pixels smaller each way.
            pwindo = new PopupWindow(layout, swidth-50, sheight -50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView hn = (TextView) layout.findViewById(R.id.txtView);
            hn.setText(headname);
            TextView dt = (TextView) layout.findViewById(R.id.des);
            dt.setText(descriptions);
            TextView rt = (TextView) layout.findViewById(R.id.rem);
            if (rem!=null&&!rem.isEmpty()){
                rt.setText(rem);
            } else {
                rt.setText("-");
            }
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }}

    /**
     * Looks up an element's description (column 3) and remark (column 4); with several matches the
     * last row wins, and with none both stay null.
     */
    private String[] checkdes(String eleid){
        String searchdes= null, rem = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        // LIKE makes "%" and "_" in the id act as wildcards, so more than one row can match.
        String query = "SELECT * FROM element Where element_id like ?";
        try {
            cursor_library = sql_library.rawQuery(query, new String[]{eleid});
            cursor_library.moveToFirst();
            if (cursor_library != null&&cursor_library .moveToFirst() ) {
                do {
                    searchdes= cursor_library.getString(3);
                    rem = cursor_library.getString(4);
                } while (cursor_library.moveToNext());
            } }
        catch(SQLiteException se ){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show(); }
        finally {
            cursor_library.close();
            sql_library.close(); }
        return new String[]{ searchdes, rem };
    }

    /**
     * Returns column 2 of the matching element, the last one if several match, or null when none
     * does.
     */
    private String getname(String eleid){
        String name=null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String query = "SELECT * FROM element Where element_id like ?";
        try{
            cursor_library = sql_library.rawQuery(query, new String[]{eleid});
            cursor_library.moveToFirst();
            if (cursor_library != null&&cursor_library .moveToFirst() ) {
                do { name = cursor_library.getString(2);} while (cursor_library.moveToNext());
            } }
        catch(SQLiteException se ){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show(); }
        finally {
            cursor_library.close();
            sql_library.close(); }
        return name; }

    /**
     * Returns the element's color text from column 8, the last match winning, or null when no row
     * matches; callers uppercase it for device commands.
     */
    private String getcolor(String eleid){
        String color=null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String query = "SELECT * FROM element Where element_id like ?";
        try{ cursor_library = sql_library.rawQuery(query, new String[]{eleid});
            cursor_library.moveToFirst();
            if (cursor_library != null&&cursor_library .moveToFirst() ) {
                do {color = cursor_library.getString(8);}  while (cursor_library.moveToNext());
            } }
        catch(SQLiteException se ){ Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show(); }
        finally {
            cursor_library.close();
            sql_library.close(); }
        return color; }

    /**
     * Appends the laser code from column 6 of every row of one saved list to laserarr, in the same
     * order listadapter reads them.
     */
    private void getlaser(String tempsavelistid){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        String query = "SELECT * FROM session_element where savelist_id=?";
        try {
            session_cursor = session_db.rawQuery(query, new String[]{tempsavelistid});
            session_cursor.moveToFirst();
            if (session_cursor != null&&session_cursor .moveToFirst() ) {
                do { laserarr.add(session_cursor.getString(6)); } while (session_cursor.moveToNext());
            } }
        catch(SQLiteException se ){Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show(); }
        finally {
            session_cursor.close();
            session_db.close(); }
    }

    /**
     * Option menu for a row: item 0 opens the description popup, item 1 the laser choice.
     */
    private void popup(final int positionclick,final String headnae,final String des,final String rem){
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaymodeVNStarAll.this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int x) {
                if (x==0){
                    initiatePopupWindow(headnae,des,rem);
                } else {
                    chooselaser(positionclick); }
            }
        });builder.show();
    }

    /**
     * Lets the user change a row's laser, redraws the list so its color updates, and previews the
     * new choice on the device.
     */
    private void chooselaser(final int positionclick){
        AlertDialog.Builder builder2 = new AlertDialog.Builder(PlaymodeVNStarAll.this);
        builder2.setTitle(getResources().getString(R.string.lightselection));
        builder2.setItems(optnon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int x) {
                // Index x becomes code x + 1, so the three choices map to "1", "2" and "3".
                laserarr.set(positionclick,String.valueOf(x+1));
                list_viewcate.invalidateViews();

                String eleid = elementlist.get(positionclick).get("element_id").toString();
                String colorcode = getcolor(eleid).toUpperCase();
                if (connectstat==1) {
                    if ( laserarr.get(positionclick).equals("1")){
                        bt.send("#01" + colorcode);
                    } else if ( laserarr.get(positionclick).equals("2")){
                        bt.send("#02" + colorcode);
                    } else if (  laserarr.get(positionclick).equals("3")){
                        bt.send("#03" + colorcode);
                    } else {
                        bt.send("#000000");
                    }

                } }
        });builder2.show(); }

    /**
     * Reads the profile image path for the stored session id; if several rows match, the last one
     * wins.
     */
    private void datapulling(){
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        String query = "SELECT * FROM session_info WHERE session_id=?";
        try{
            session_cursor = session_db.rawQuery(query, new String[]{String.valueOf(session_id)});
            session_cursor.moveToFirst();
            if (session_cursor != null&&session_cursor .moveToFirst() ) {
                do {
                    profiles = session_cursor.getString(11);
                } while (session_cursor.moveToNext());
            } }
        catch(SQLiteException se ){ Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show(); } finally {
            session_cursor.close(); session_db.close(); }
    }

    /**
     * Uploads the prepared row commands in order, then sends "S" and closes the loading popup.
     */
    private class sendinglist extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            // Waits 1.5 s before each command, so three rows take about 4.5 s.
            for (int y=0 ; y <sendbuffer.size() ; y++ ){
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace(); }
                // Only the first 100 commands are sent; later rows are skipped.
                if (y<100){
                    bt.send(sendbuffer.get(y).toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This pause runs on the main thread, giving the device 1.5 s after the last row
            // before "S" arrives.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace(); }
            bt.send("S");
            dialog.dismiss();
        }
    }

    /**
     * Plays one row: it previews the row, sleeps for its length, then moves on, repeats, bursts or
     * stops.
     */
    private class playing extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the wait: scrolls to the current row and fires its
            // tap handler, which sends that row's command.
            list_viewcate.requestFocusFromTouch();
            list_viewcate.setSelection(storeoldposition);
            list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition,null,null), storeoldposition, storeoldposition);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Sleeps for the row's length in milliseconds: 1 min 30 s gives 90000 ms.
                // cancel(true) interrupts the sleep, and a cancelled task does not run
                // onPostExecute.
                Thread.sleep(((Integer.valueOf(elementmin[storeoldposition]) * 60) + Integer.valueOf(elementsec[storeoldposition]))*1000 );
            } catch (InterruptedException e) {
                e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each next step is stored in presetprocess, so stop paths always cancel the newest
            // task.
            if (storeoldposition<elements.length-1){
                storeoldposition++;
                presetprocess = new playing().execute();
            } else {
                // The sound marks the end of each pass whether or not playback continues.
                noticsound();
                // Repeat restarts after the interval; a nonzero interval turns the output off for
                // that wait.
                if (repeat==1){
                        int intervel=0;
                        if (intervaltim.getText().toString().trim().length()!=0) {
                            intervel = Integer.parseInt(intervaltim.getText().toString());
                            if (intervel!=0 && connectstat==1){
                                bt.send("#000000");
                            } } restartafter(intervel); }

                else if (brust==1){
                    int brustime=0;
                    if (brusttim.getText().toString().trim().length()!=0) {
                        brustime = Integer.parseInt(brusttim.getText().toString()); }
                    // Burst counts passes down in the field itself: starting at 3 it becomes 2,
                    // then 1, and the third pass ends playback, so three passes play in all.
                    if (brustime>1) {
                            int intervel=0;
                            if (intervaltim.getText().toString().trim().length()!=0) {
                                intervel = Integer.parseInt(intervaltim.getText().toString());
                                if (intervel!=0 && connectstat==1){
                                    bt.send("#000000");
                                }
                            }
                            brusttim.setText(String.valueOf(brustime-1));
                            restartafter(intervel);
                    }
                    else {
                        // Last burst pass: the output is turned off, the state reset and the burst
                        // box unchecked.
                        if (connectstat==1) {
                            bt.send("#000000");
                        }
                        storeoldposition=0;
                        checkplaybtn=0;
                        checkpause=0;
                        brustcheck.setChecked(false);
                        brust = 0;
                        text4.setText(getResources().getString(R.string.play));
                        imgButton4.setImageResource(R.drawable.icoplay);
                        running.setVisibility(View.GONE);
                    } }
                else {
                    // Neither repeat nor burst: the output is turned off and the state reset to
                    // the first row.
                    if (connectstat==1) {
                        bt.send("#000000");
                    }
                    storeoldposition=0;
                    checkplaybtn=0;
                    checkpause=0;
                    text4.setText(getResources().getString(R.string.play));
                    imgButton4.setImageResource(R.drawable.icoplay);
                    running.setVisibility(View.GONE);
                } } } }

    // Waits sec seconds off the main thread, then restarts from the first row. It is held in
    // presetprocess so that any stop path cancels it.
    private void restartafter(final int sec) {
        presetprocess = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {Thread.sleep(sec*1000);} catch (InterruptedException e) {e.printStackTrace();}
                return null;}
            @Override
            protected void onPostExecute(Void result) {
                // Rewinding before counting makes the countdown cover the whole list again.
                storeoldposition=0;
                counting();
                presetprocess = new playing().execute();}
        }.execute();
    }

    /**
     * Stops the serial service and drops the link; every caller runs only when bt was created.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }

    /**
     * Disconnects only when a device name was kept in onCreate, the same case in which bt was
     * created.
     */
    @Override
    public void onDestroy()   {
        super.onDestroy();
        if (!nstar.equals("No device")){
            clearblu();
        }}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while connected opens the keep or discard dialog and consumes the key; otherwise it
        // stops playback, opens VNStarPreset and falls through to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat==1){ alert.show(); return true; }
            else { if (checkplaybtn==1 || checkpause==1) {
                    if (countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
                }
                getback = 1;
                finish();
                startActivity(new Intent(PlaymodeVNStarAll.this, VNStarPreset.class));
            }
        }
        return super.onKeyDown(keyCode, event); }

    /**
     * Any pause not started by this screen's own exits, such as leaving for another app, stops
     * playback and replaces this screen with VNStarPreset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getback==0){

            if (checkplaybtn==1 || checkpause==1) {
                if (countcheck!=0){
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
            }
            finish();
            startActivity(new Intent(PlaymodeVNStarAll.this, VNStarPreset.class));

        }}
}
