/*
 * Runs a randomized element scan driven by status messages from a Bluetooth serial device, then
 * opens the result screen with the elements ranked by count. onCreate loads settings, the element
 * array and the list name, connects to the stored device and, once connected, installs one of four
 * data listeners chosen by scanoption and levelscan. Each listener turns G, B and R messages into
 * scanstatus and starts one AsyncTask, whose background loop picks random entries from elementsarr
 * into mapall, either one count per pick or through Fibonacci-length rounds in fiboscan. The
 * task's onPostExecute ranks mapall with findmostrepeat, derives a color or light value per
 * element and passes the parallel arrays to MScanResult. Back navigation, connection failure and
 * too many unrecognized messages return to MScanElementLevel instead.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class MScanProcess extends Activity{
    private RelativeLayout layout;
    private TextView status;
    private Dialog dialog;
    /**
     * list_id and group_id come from the launching intent and are passed back to MScanElementLevel
     * or on to MScanResult; group_id also chooses how color values are derived.
     */
    private String list_id,list,group_id;
    /**
     * Stored device key passed to autoConnect; the value "No device" means none is set, and then
     * bt is never created.
     */
    private String mscan;
    /**
     * Fallback light value that lightfreq uses when an element row has no value in its light
     * column.
     */
    private float lightaldefv;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    private SQLiteDatabase sql_library;
    /**
     * scanoption and levelscan pick one of the four scan modes; numscn caps the pick counter in
     * the two Q modes (64 if unset).
     */
    private int lang,color,scanoption,levelscan,numscn;

    // Orders keys by their mapped value, highest first
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        /**
         * The constructor replaces this empty map with the caller's map itself, not a copy. Both
         * keys passed to compare must be in it, because a missing key gives null and compareTo
         * then throws.
         */
        Map<K, V> map = new HashMap<K, V>();

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        public int compare(K s1, K s2) {
            // Keys with equal counts are ordered by key, so a TreeMap built with this comparator
            // keeps every one of them.
            int c = map.get(s2).compareTo(map.get(s1));
            return c != 0 ? c : s1.toString().compareTo(s2.toString());
        }
    }
    private BluetoothSPP bt;
    /**
     * Pool of element keys for random picks; a key listed twice is picked twice as often. It must
     * be non-empty, because an empty array makes the index 0 and the lookup throws.
     */
    private String[] elementsarr;
    /**
     * Pick counter shared by every scan mode. It starts at 1; the data listeners also check
     * scanstarted so a task starts only once.
     */
    private volatile int i=1;
    private boolean scanstarted=false;
    /**
     * Running total per element key: one per pick in the Q modes, or each round winner's round
     * count in the Fibonacci modes. findmostrepeat ranks it at the end.
     */
    private Map<String,Integer> mapall = new HashMap<String, Integer>();
    /**
     * String counts parallel to the ranked keys; only one task finishes per screen, so this list
     * is filled once and never cleared.
     */
    private ArrayList<String> indexkeylist = new ArrayList<>();

    private String[] collist;
    /**
     * Counts for the current Fibonacci round only; fiboscan clears it when a round closes.
     */
    private Map<String,Integer> mapfibo = new HashMap<String, Integer>();
    /**
     * One color or light value per ranked key, in the same order as the keys.
     */
    private ArrayList<String> colorlist = new ArrayList<String>();
    /**
     * Scratch counts shared by the three colorscan methods, cleared at the start of each call.
     */
    private Map<String,Integer> mapcol = new HashMap<String, Integer>();
    /**
     * fiboint counts picks in the current round, fobovalue is the current round length, and fibo1
     * and fibo2 are the last two lengths used to compute the next.
     */
    private int fiboint=0;
    private int fibo1=0;
    private int fibo2=1;
    private int fobovalue=1;
    /**
     * Counts messages other than G, B or R over the whole screen; it is never reset, so 100 such
     * messages in total end the scan.
     */
    private int noresponse=0;
    /**
     * Starts as R so no picks happen before the device sends G or B. It is volatile because the UI
     * thread writes it while a background loop reads it.
     */
    private volatile String scanstatus="R";
    // The running scan loop, cancelled when the screen is destroyed.
    private AsyncTask<String, Void, Void> scantask;
    /**
     * Every path that leaves on purpose sets this to 2 before finish, so onPause does not finish
     * the screen a second time.
     */
    private int getback=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With every check permitted, StrictMode raises no violations for the database reads that
        // getlistname and lightfreq run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences preferences= getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        scanoption = preferences.getInt("scanoption",0);
        levelscan = preferences.getInt("levelscan",0);
        numscn = preferences.getInt("numscn",64);
        lang = preferences.getInt("language", 0);
        color = preferences.getInt("color",0);
        mscan = preferences.getString("mscan","No device");
        lightaldefv = preferences.getFloat("lightaldefv",0);
        Configuration config = new Configuration();
        // Language codes 0 to 6 each set a locale; any other code leaves the new Configuration
        // without a locale before it is applied.
        if (lang == 0){
            config.locale = Locale.ENGLISH;
        }
        else if (lang == 1){
            config.locale = new Locale("zh", "TW");
        }
        else  if(lang == 2){
            config.locale = Locale.JAPANESE;
        }
        else  if(lang == 3){
            config.locale = new Locale("ru", "RU");
        }
        else if ( lang==4){
            config.locale = new Locale("hu", "HU");
        }
        else if(lang==5){
            config.locale = new Locale("vi", "VN");
        }
        else if(lang==6){
            config.locale= Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanprocess);
        // Keeps the display on while the scan waits for device messages, since the scan can run
        // for a long time.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The loading dialog cannot be dismissed by the user; it covers the connection wait and
        // the two-second delay before leaving.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(this.getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Intent intent = getIntent();
        elementsarr = intent.getStringArrayExtra("elementsarr");
        list_id = intent.getStringExtra("list_id");
        group_id = intent.getStringExtra("group_id");
        // Reads the list name from the database synchronously, before the header text is set.
        list = getlistname(list_id);
        TextView tvlist = (TextView) findViewById(R.id.headscanning);
        tvlist.setText(list);
        status = (TextView) findViewById(R.id.status);
        ImageButton backbtn = (ImageButton) findViewById(R.id.imageButton1);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bt exists only when a device is stored, so the Bluetooth service is stopped only
                // in that case.
                if(!mscan.equals("No device")){
                    clearblu();
                }
                dialog.show();
                Handler handler1 = new Handler();
                // Leaves after two seconds, showing the dialog meanwhile, then reopens the level
                // screen with the same list and group.
                handler1.postDelayed(new Runnable(){
                    public void run() {
                        dialog.dismiss();
                        getback=2;
                        finish();
                        Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        intent.putExtra("list_id", list_id);
                        intent.putExtra("group_id", group_id);
                        startActivity(intent);
                    }
                }, 2000);
            }
        });
        layout = (RelativeLayout) findViewById(R.id.layourc);
        dialog.show();
        // With no stored device the screen ends at once and opens the settings screen; no
        // Bluetooth object is created.
        if(mscan.equals("No device"))
        {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            getback=2;
            finish();
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(new Intent(this, MainSetting.class));
        }
        else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // autoConnect keeps trying the stored device, and the result arrives through the
            // connection listener set below.
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    dialog.dismiss();
                    Handler handler = new Handler();
                    // Waits two seconds after connecting before installing the data listener, so
                    // messages that arrive earlier are not handled.
                    handler.postDelayed(new Runnable(){
                        public void run() {
                            // Any other combination of scanoption and levelscan installs no data
                            // listener, so no scan starts and the screen stays idle.
                            if (scanoption == 0 && levelscan == 0) {
                                scanQ1();
                            } else if (scanoption == 0 && levelscan == 1) {
                                scanQ2();
                            } else if (scanoption == 2 && levelscan == 0) {
                                scan3();
                            } else if (scanoption == 2 && levelscan == 1) {
                                scan4();
                            }
                        }
                    }, 2000);
                }
                // A disconnect changes nothing here; a running task keeps looping on the last
                // status it saw.
                public void onDeviceDisconnected() {
                }
                // A failed connection stops the service and returns to the level screen with the
                // same list and group.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            });
        }
    }

    private void scanQ1() {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                // In this mode both G and B count as scanning, and only R pauses the picks.
                if(message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }
                else if(message.equals("B")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                }
                else if(message.equals("R")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }
                else{
                    // Any message that is not exactly G, B or R counts as no response and leaves
                    // scanstatus as it was.
                    noresponse+=1;
                }
                // The task starts on the first G or B; scanstarted keeps later messages from
                // starting another. The running task raises i with each pick.
                if(!scanstatus.equals("R") && i==1 && !scanstarted){
                    scanstarted=true;
                    scantask=new scanQprocess1().execute();
                }

                // Once 100 unrecognized messages have arrived, the connection is dropped and the
                // screen returns to the level screen without a result.
                if(noresponse>=100){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }

    private void scanQ2() {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }
                else if(message.equals("B")){
                    // Unlike scanQ1, B shows the wait text here, so only G lets picks happen.
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                }
                else if(message.equals("R")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }
                else{
                    noresponse+=1;
                }

                // Only G starts this task; B or R leave it unstarted.
                if(scanstatus.equals("G") && i==1 && !scanstarted){
                    scanstarted=true;
                    scantask=new scanQprocess2().execute();
                }
                if(noresponse>=100){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }

    private void scanfunctionQ() {
        // Math.random is below 1, so the index falls in 0 to length-1 with equal chance for each
        // slot.
        int index = (int) (Math.random() * elementsarr.length);
        String symbol = elementsarr[index];
        // Adds one to the picked key's count in mapall, or enters it with 1 on its first pick.
        if(mapall.containsKey(symbol)){
            int freq = mapall.get(symbol);
            mapall.put(symbol, freq + 1);
        }
        else{
            mapall.put(symbol, 1);
        }
    }

    /**
     * Same message handling as scanQ1, but the task started is the Fibonacci-round scanprocess3.
     */
    private void scan3() {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                } else {
                    noresponse += 1;
                }

                // G or B starts the task; scanstarted stops any later message from starting a
                // second one.
                if (!scanstatus.equals("R") && i == 1 && !scanstarted) {
                    scanstarted=true;
                    scantask=new scanprocess3().execute();
                }
                if (noresponse >= 100) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Same message handling as scanQ2, where only G counts as scanning, but the task started is
     * scanprocess4.
     */
    private void scan4() {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                } else {
                    noresponse += 1;
                }

                if (scanstatus.equals("G") && i == 1 && !scanstarted) {
                    scanstarted=true;
                    scantask=new scanprocess4().execute();
                }
                if (noresponse >= 100) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });

        }
    /**
     * Fibonacci-round scan that runs while the device reports G or B and stops on the first R.
     */
    private class scanprocess3 extends  AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground (String...prms){
            // There is no count limit: the loop runs until an R arrives or the task is cancelled,
            // with one fiboscan pick per pass.
            while (!scanstatus.equals("R") && !isCancelled()) {
                fiboscan();
                i++;
            }
            return null;
        }
        @Override
        protected void onPostExecute (Void result){
            // Runs on the UI thread after the loop ends; it stops Bluetooth before building the
            // result so no more messages change scanstatus.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            // Keys come back highest count first, with ties ordered by key text; an empty array
            // means no pick ever reached mapall.
            String[] mostrepeatindex = findmostrepeat(mapall);
            if(mostrepeatindex.length!=0) {
                for (int i = 0; i < mostrepeatindex.length; i++) {
                    // indexkeyarr is parallel to mostrepeatindex. For example, mapall {x:3, y:7}
                    // gives result [y, x] and index ["7", "3"].
                    String valueall = Integer.toString(mapall.get(mostrepeatindex[i]));
                    indexkeylist.add(valueall);
                }
                String[] indexkeyarr = indexkeylist.toArray(new String[0]);
                for (int i = 0; i < indexkeyarr.length; i++) {
                    // With color set to 1, each count sets how many random color draws colorscan
                    // makes for groups 6, 5, 11 and 13. Group 10 looks up the element's light
                    // value whatever color is, and every other case uses "1".
                    if (color == 1 && group_id.equals("6")) {
                        String colorvalue1 = colorscan(indexkeyarr[i]);
                        colorlist.add(colorvalue1);
                    } else if (color == 1 && group_id.equals("5")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("11")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("13")) {
                        String colorvalue3 = colorscan3(indexkeyarr[i]);
                        colorlist.add(colorvalue3);
                    } else if (group_id.equals("10")) {
                        String lvalue = lightfreq(mostrepeatindex[i]);
                        colorlist.add(lvalue);
                    } else {
                        String colorvalue4 = "1";
                        colorlist.add(colorvalue4);
                    }
                }
                collist = colorlist.toArray(new String[0]);
                getback=2;
                finish();
                Intent intent = new Intent(MScanProcess.this, MScanResult.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("list_id", list_id);
                // The for-loop variables named i are out of scope here, so "time" carries the
                // activity's pick counter, which is one more than the number of picks.
                intent.putExtra("time", i);
                intent.putExtra("result", mostrepeatindex);
                intent.putExtra("index", indexkeyarr);
                intent.putExtra("color", collist);
                intent.putExtra("sound", 1);
                intent.putExtra("gid",group_id);
                startActivity(intent);
            }
            else {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=2;
                finish();
                Intent intent = new Intent(MScanProcess.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
            }
        }
    /**
     * Fibonacci-round scan that runs only while the status is G and stops on the first B or R.
     */
    private class scanprocess4 extends  AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... prms) {
            // A B ends this loop as well as an R, which differs from scanprocess3.
            while (scanstatus.equals("G") && !isCancelled()) {
                fiboscan();
                i++;
            }
            return null;
        }
        @Override
        protected void onPostExecute (Void result){
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[] mostrepeatindex = findmostrepeat(mapall);
            if (mostrepeatindex.length != 0) {
                for (int i = 0; i < mostrepeatindex.length; i++) {
                    String valueall = Integer.toString(mapall.get(mostrepeatindex[i]));
                    indexkeylist.add(valueall);
                }
                String[] indexkeyarr = indexkeylist.toArray(new String[0]);
                for (int i = 0; i < indexkeyarr.length; i++) {
                    if (color == 1 && group_id.equals("6")) {
                        String colorvalue1 = colorscan(indexkeyarr[i]);
                        colorlist.add(colorvalue1);
                    } else if (color == 1 && group_id.equals("5")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("11")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("13")) {
                        String colorvalue3 = colorscan3(indexkeyarr[i]);
                        colorlist.add(colorvalue3);
                    } else if (group_id.equals("10")) {
                        String lvalue = lightfreq(mostrepeatindex[i]);
                        colorlist.add(lvalue);
                    } else {
                        String colorvalue4 = "1";
                        colorlist.add(colorvalue4);
                    }
                }
                collist = colorlist.toArray(new String[0]);
                getback=2;
                finish();
                Intent intent = new Intent(MScanProcess.this, MScanResult.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("list_id", list_id);
                intent.putExtra("time", i);
                intent.putExtra("result", mostrepeatindex);
                intent.putExtra("index", indexkeyarr);
                intent.putExtra("color", collist);
                intent.putExtra("sound", 1);
                intent.putExtra("gid", group_id);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=2;
                finish();
                Intent intent = new Intent(MScanProcess.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        }
    }

    // Picks random elements in rounds of Fibonacci length; the winner of each round adds its count to mapall
    private void fiboscan(){
        // Each call makes one pick into mapfibo; the round closes when fiboint reaches the round
        // length.
        fiboint+=1;
            int index = (int) (Math.random() * elementsarr.length);
            String symbol = elementsarr[index];
            if(mapfibo.containsKey(symbol)){
                int freq = mapfibo.get(symbol);
                mapfibo.put(symbol, freq + 1);
            }
            else{
                mapfibo.put(symbol, 1);
            }
        // Round lengths run 1, 1, 2, 3, 5, 8. Starting at fibo1 0, fibo2 1, fobovalue 1: the first
        // round closes after 1 pick and sets length 1; the next closes and sets 2, then 3, then 5.
        if(fiboint==fobovalue) {
            fiboint=0;
            fobovalue=fibo1+fibo2;
            fibo1=fibo2;
            fibo2=fobovalue;
            // mapfibo always holds the pick just made, so the ranking has a first entry. The
            // winner is the highest count in the round, with ties going to the lowest key text.
            String[] arr = findmostrepeat(mapfibo);
            int max1 = mapfibo.get(arr[0]);
            if (arr != null) {
                // Only the round winner's count reaches mapall. Picks from a round still open when
                // the loop stops are never added.
                if(mapall.containsKey(arr[0])){
                    int freq = mapall.get(arr[0]);
                    mapall.put(arr[0], freq + max1);
                }
                else{
                    mapall.put(arr[0], max1);
                }
            }
            // Clearing here starts the next round with empty counts.
            mapfibo.clear();
        }
    }

    /**
     * Counting scan where G or B allow picks and R pauses them; it ends once the counter reaches
     * numscn.
     */
    private class scanQprocess1 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... prms){
            // The counter starts at 1, so numscn 64 gives 63 picks and leaves i at 64. While the
            // status is R the loop spins without picking until the count is reached or the task is
            // cancelled.
            while (i<numscn && !isCancelled()) {
                if(!scanstatus.equals("R")) {
                    scanfunctionQ();
                    i +=1;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[] mostrepeatindex = findmostrepeat(mapall);
            if (mostrepeatindex.length != 0) {
                for (int i = 0; i < mostrepeatindex.length; i++) {
                    String valueall = Integer.toString(mapall.get(mostrepeatindex[i]));
                    indexkeylist.add(valueall);
                }
                String[] indexkeyarr = indexkeylist.toArray(new String[0]);
                for (int i = 0; i < indexkeyarr.length; i++) {
                    if (color == 1 && group_id.equals("6")) {
                        String colorvalue1 = colorscan(indexkeyarr[i]);
                        colorlist.add(colorvalue1);
                    } else if (color == 1 && group_id.equals("5")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("11")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("13")) {
                        String colorvalue3 = colorscan3(indexkeyarr[i]);
                        colorlist.add(colorvalue3);
                    } else if (group_id.equals("10")) {
                        String lvalue = lightfreq(mostrepeatindex[i]);
                        colorlist.add(lvalue);
                    } else {
                        String colorvalue4 = "1";
                        colorlist.add(colorvalue4);
                    }
                }
                collist = colorlist.toArray(new String[0]);
                getback=2;
                finish();
                Intent intent = new Intent(MScanProcess.this, MScanResult.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("list_id", list_id);
                intent.putExtra("time", i);
                intent.putExtra("result", mostrepeatindex);
                intent.putExtra("index", indexkeyarr);
                intent.putExtra("color", collist);
                intent.putExtra("sound", 1);
                intent.putExtra("gid", group_id);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=2;
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(MScanProcess.this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Counting scan like scanQprocess1, except that only G allows picks and both B and R pause
     * them.
     */
    private class scanQprocess2 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... prms){
            // B or R pause the picks without ending the loop, so it ends only once numscn is
            // reached or the task is cancelled.
            while (i<numscn && !isCancelled()) {
                if(scanstatus.equals("G") ) {
                    scanfunctionQ();
                    i +=1;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[] mostrepeatindex = findmostrepeat(mapall);
            if (mostrepeatindex.length != 0) {
                for (int i = 0; i < mostrepeatindex.length; i++) {
                    String valueall = Integer.toString(mapall.get(mostrepeatindex[i]));
                    indexkeylist.add(valueall);
                }
                String[] indexkeyarr = indexkeylist.toArray(new String[0]);
                for (int i = 0; i < indexkeyarr.length; i++) {
                    if (color == 1 && group_id.equals("6")) {
                        String colorvalue1 = colorscan(indexkeyarr[i]);
                        colorlist.add(colorvalue1);
                    } else if (color == 1 && group_id.equals("5")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("11")) {
                        String colorvalue2 = colorscan2(indexkeyarr[i]);
                        colorlist.add(colorvalue2);
                    } else if (color == 1 && group_id.equals("13")) {
                        String colorvalue3 = colorscan3(indexkeyarr[i]);
                        colorlist.add(colorvalue3);
                    } else if (group_id.equals("10")) {
                        String lvalue = lightfreq(mostrepeatindex[i]);
                        colorlist.add(lvalue);
                    } else {
                        String colorvalue4 = "1";
                        colorlist.add(colorvalue4);
                    }
                }
                collist = colorlist.toArray(new String[0]);
                getback=2;
                finish();
                Intent intent = new Intent(MScanProcess.this, MScanResult.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("list_id", list_id);
                intent.putExtra("time", i);
                intent.putExtra("result", mostrepeatindex);
                intent.putExtra("index", indexkeyarr);
                intent.putExtra("color", collist);
                intent.putExtra("sound", 1);
                intent.putExtra("gid", group_id);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=2;
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(MScanProcess.this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    // Returns the keys sorted by count, most frequent first
    private String[] findmostrepeat(Map<String, Integer> incomeMap){
        // Example: {a:2, b:5, c:2} sorts to [b, a, c], because b has the highest count and a comes
        // before c in the tie.
        ValueComparator comparator =  new ValueComparator(incomeMap);
        // The returned array holds every key, highest count first. An empty map gives an empty
        // array, not null.
        Map<String,Integer> sorted_map = new TreeMap(comparator);
        // The comparator breaks ties by key, so no key compares equal to another and putAll keeps
        // every entry.
        sorted_map.putAll(incomeMap);
        ArrayList<String> keys = new ArrayList<String>(sorted_map.keySet());
        return keys.toArray(new String[0]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same delayed path as the on-screen back button and consumes the
        // event; other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!mscan.equals("No device")){
                clearblu();
            }
            dialog.show();
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable(){
                public void run() {
                    dialog.dismiss();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanProcess.this, MScanElementLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }, 2000);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the name from column index 2 of the last matching list row. It returns null if no
     * row matches or if the query throws, in which case a toast is shown.
     */
    private String getlistname(String list_id) {
        helper_library= new DbHelperLibrary(this);
        // A new helper and database are opened on each call and closed in finally, and the cursor
        // is stored in a field that lightfreq also uses.
        sql_library = helper_library.getWritableDatabase();
        String list_name = null;
        try {
            String chosencondi = "SELECT * FROM list Where list_id like ?";
            cursor_library = sql_library.rawQuery(chosencondi, new String[]{String.valueOf(list_id)});
            cursor_library.moveToFirst();
            if (cursor_library != null &&  cursor_library.moveToFirst()) {
                do {
                    list_name = cursor_library.getString(2);
                } while (cursor_library.moveToNext());
            }
        }
        catch( SQLiteException se ) {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_library != null) {
                cursor_library.close();
            }
            sql_library.close();
        }
        return  list_name;
    }

    /**
     * Ends the device session: the service stops first, then the connection is dropped.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();
    }
    @Override
    public void onDestroy() {
        if(scantask!=null){
            // cancel(true) sets the flag each background loop checks. After a cancel AsyncTask
            // runs onCancelled instead of onPostExecute, so no result screen is opened.
            scantask.cancel(true);
        }
        // bt is null when no device was stored, which is why it is checked here.
        if(bt!=null){
            bt.stopService();
        }
        super.onDestroy();
    }

    /**
     * Makes value draws from seven color codes, where value is a count as text, and returns the
     * most drawn code. A count of 0 draws nothing and gives "1".
     */
    private String colorscan(String value) {
        int mlimit = Integer.parseInt(value);
        mapcol.clear();
        String [] rgb = {"1","2","3","4","5","6","7"};
        for (int i=0;i<mlimit;i++) {
            // A fresh Random is made for each draw; each code has a one-in-seven chance.
            int index = new Random().nextInt(rgb.length);
            String colelement = rgb[index];
            if (mapcol.containsKey(colelement)) {
                int freq = mapcol.get(colelement);
                mapcol.put(colelement, freq + 1);
            } else {
                mapcol.put(colelement, 1);
            }
        }
        String[] mostrepeatcol = findmostrepeat(mapcol);
        String freqcol;
        // Among tied values, the result is the lowest key.
        if (mostrepeatcol.length!=0){
            freqcol =mostrepeatcol[0];
        }
        else {
            freqcol ="1";
        }
        return freqcol;
    }

    /**
     * Same draw-and-rank process as colorscan, over three color codes; ties go to the lowest code
     * and zero draws give "1".
     */
    private String colorscan2(String value) {
        mapcol.clear();
        int mlimit = Integer.parseInt(value);
        String [] rgb = {"1","2","3"};
        for (int i=0;i<mlimit;i++) {
            int index = new Random().nextInt(rgb.length);
            String colelement = rgb[index];
            if (mapcol.containsKey(colelement)) {
                int freq = mapcol.get(colelement);
                mapcol.put(colelement, freq + 1);
            } else {
                mapcol.put(colelement, 1);
            }
        }
        String[] mostrepeatcol = findmostrepeat(mapcol);
        String freqcol;
        if (mostrepeatcol.length!=0){
            freqcol =mostrepeatcol[0];
        }
        else {
            freqcol ="1";
        }
        return freqcol;
    }

    /**
     * Same draw-and-rank process over fifteen codes. Ties are broken by comparing text, so a tie
     * between "9" and "10" returns "10".
     */
    private String colorscan3(String value) {
        mapcol.clear();
        int mlimit = Integer.parseInt(value);
        String [] rgb = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
        for (int i=0;i<mlimit;i++) {
            int index = new Random().nextInt(rgb.length);
            String colelement = rgb[index];
            if (mapcol.containsKey(colelement)) {
                int freq = mapcol.get(colelement);
                mapcol.put(colelement, freq + 1);
            } else {
                mapcol.put(colelement, 1);
            }
        }
        String[] mostrepeatcol = findmostrepeat(mapcol);
        String freqcol;
        if (mostrepeatcol.length!=0){
            freqcol =mostrepeatcol[0];
        }
        else {
            freqcol ="1";
        }
        return freqcol;
    }

    /**
     * Looks up the light value for an element key and returns column index 7 of the last matching
     * element row. It returns null when no row matches or the query throws.
     */
    private String lightfreq(String value) {
        helper_library= new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String light_value = null;
        // The fallback is the float as text; an unset preference gives "0.0".
        String default1 =String.valueOf((lightaldefv));
        try {
            String chosencondi = "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(chosencondi, new String[]{String.valueOf(value)});
            cursor_library.moveToFirst();
            if (cursor_library != null &&  cursor_library.moveToFirst()) {
                do {
                    light_value = cursor_library.getString(7);
                    // A null or empty column is replaced by the fallback, so a matching row never
                    // yields null or an empty value.
                    if (light_value==null||light_value.isEmpty()){
                        light_value = default1;
                    }
                } while (cursor_library.moveToNext());
            }
        }
        catch( SQLiteException se ) {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_library != null) {
                cursor_library.close();
            }
            sql_library.close();
        }
        return  light_value;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that no navigation path started, such as leaving the app, ends this screen and
        // with it the scan.
        if(getback == 0) {
            finish();
        }
    }
}
