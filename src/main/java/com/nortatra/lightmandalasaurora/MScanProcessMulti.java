/*
 * Runs a Bluetooth-driven random scan over several element lists in turn and stores a ranked
 * result for each list in temporary session tables. onCreate connects to the saved scanner device.
 * Once connected, it loads the first list's name and elements and, after two seconds, installs one
 * of four data listeners chosen by scanoption and levelscan. Each listener maps the scanner's G, B
 * and R messages into scanstatus and starts one AsyncTask per list; the task draws random elements
 * into mapall until its stop condition, then addtemp ranks, colors and saves them through
 * listsavetodbtemp. The task then resets the shared counters and advances countlist, and
 * onPostExecute either loads the next list or opens MScanResultMulti, with i, scanstarted,
 * scanstatus and countlist carrying this sequence between listener and task.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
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

/**
 * Every exit path starts the next screen itself, and onPause finishes the activity when it is left
 * any other way.
 */
public class MScanProcessMulti extends Activity {
    /**
     * i counts picks for the current list; a scan task is launched only while it equals 1 and
     * scanstarted is false. countlist is the position in multilist.
     */
    private volatile int i=1;
    /**
     * scanoption and levelscan select the scan mode in onDeviceConnected, numscn bounds the
     * fixed-count modes, and color 1 turns on random colors in addtemp.
     */
    private int scanoption,levelscan,numscn,lang,color;
    private boolean scanstarted=false;
    private float lightaldefv;
    private BluetoothSPP bt;
    private Dialog dialog;
    private TextView headscanning,status;
    /**
     * Maps each element id to its accumulated count for the list being scanned; each task clears
     * it after saving.
     */
    private Map<String, Integer> mapall = new HashMap<String, Integer>();
    /**
     * Holds the counts from mapall as strings, in the same order as the ranked keys; it is cleared
     * after each save, so addtemp expects it empty on entry.
     */
    private  ArrayList<String> indexkeylist= new ArrayList<String>();
    /**
     * Scratch buffer used by listtoscan to gather ids before copying them into elementsarr.
     */
    private  ArrayList<String> ranelements5= new ArrayList<String>();
    /**
     * multilist holds the list ids from the intent, scanned in order; elementsarr holds the
     * current list's element ids; collist holds one color value per ranked element, index-aligned
     * with the ranking.
     */
    private String[] multilist,elementsarr,collist;
    private String mscan,group_id;

    /**
     * Per-round tallies for the Fibonacci modes, emptied after each round.
     */
    private Map<String, Integer> mapfibo = new HashMap<String, Integer>();
    /**
     * fiboint counts picks in the current round, fobovalue is that round's length, and fibo1 and
     * fibo2 are the two previous terms used to grow it.
     */
    private int countlist =0, fiboint = 0,fibo1 = 0, fibo2 = 1,fobovalue=1;
    private ArrayList<String> colorlist= new ArrayList<String>();
    private  RelativeLayout layout;
    /**
     * Last state reported by the scanner, starting as red; the background loop reads it while the
     * data listener writes it.
     */
    private volatile String scanstatus = "R";
    // The running scan loop, cancelled when the screen is destroyed.
    private AsyncTask<String, Void, Void> scantask;
    /**
     * Scratch tally reused by the three colorscan methods.
     */
    private Map<String, Integer> mapcol = new HashMap<String, Integer>();
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * getback is set to 1 before each exit this class starts itself, so that onPause does not
     * finish the activity again. noresponse counts unrecognised messages and is never reset; 100
     * of them end the scan.
     */
    private int getback=0,noresponse=0;
    private  DbHelperSession session_helper;
    private  SQLiteDatabase session_db;
    private  Cursor session_cursor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits disk access on the main thread, where getnametoshow and listtoscan query the
        // database from the connection callback and from onPostExecute.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        scanoption = prefs.getInt("scanoption", 0);
        levelscan = prefs.getInt("levelscan", 0);
        numscn = prefs.getInt("numscn", 64); // default 64 scans
        lang = prefs.getInt("language", 0); //Default 0 is English
        color = prefs.getInt("color", 0); //1 is multicolor
        mscan=prefs.getString("mscan","No device"); // scanner device
        lightaldefv=prefs.getFloat("lightaldefv",0);
        Configuration config = new Configuration();
        // Language codes 0 to 6 each map to a locale; any other value leaves config.locale unset
        // before updateConfiguration.
        if(lang==0){
            config.locale = Locale.ENGLISH;
        }else if (lang==1){
            config.locale = new Locale("zh", "TW") ;
        }else if (lang==2){
            config.locale = Locale.JAPANESE;
        }else if (lang==3){
            config.locale = new Locale("ru", "RU") ;
        }else if (lang==4){
            config.locale = new Locale("hu", "HU") ;
        }else if (lang==5){
            config.locale = new Locale("vi", "VN") ;
        }else if (lang==6){
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanprocess);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The user cannot dismiss the loading dialog; it covers the connection attempt and the
        // two-second exit delays.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(this.getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Intent temp=getIntent();
        // multilist must be non-null and non-empty, because onDeviceConnected reads multilist[0]
        // at once.
        multilist=temp.getStringArrayExtra("multilist");
        group_id = temp.getStringExtra("group_id");
        headscanning=(TextView) findViewById(R.id.headscanning);
        status=(TextView) findViewById(R.id.status);
        ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        // The on-screen back button mirrors onKeyDown: it stops Bluetooth if a device is
        // configured, waits two seconds behind the dialog, then returns to MScanListLevel with the
        // same group_id.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(!mscan.equals("No device")){
                    clearblu();
                }
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        getback =1;
                        finish();
                        Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        intent.putExtra("group_id", group_id);
                        startActivity(intent);
                    }
                }, 2000);

            }
        });
        layout=(RelativeLayout)findViewById(R.id.layourc);
        dialog.show();
        // "No device" is the preference default when no scanner has been saved, so the user is
        // sent to MainSetting instead of scanning.
        if(mscan.equals("No device")) { //No device
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            getback =1;
            finish();
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            Intent intent = new Intent(MScanProcessMulti.this, MainSetting.class);
            startActivity(intent);
        }else if(!mscan.equals("No device")){//have device
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // Connection results arrive through the listener set below.
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) { //Can connect
                    dialog.dismiss();
                    // countlist is 0 here, so the header and elementsarr are filled for the first
                    // list before any listener can start a task.
                    getnametoshow(multilist[countlist]);
                    listtoscan();
                    // After two seconds one listener is installed. scanoption 0 gives a fixed
                    // count of picks and 2 gives open-ended Fibonacci rounds; levelscan 0 lets
                    // green or blue count, and 1 lets only green count. Any other combination
                    // installs no listener, and no scan starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(scanoption==0 && levelscan==0){
                                scanQ1();
                            }else if (scanoption==0 && levelscan==1){
                                scanQ2();
                            }else if(scanoption==2 && levelscan==0){
                                scan3();
                            }else if(scanoption==2 && levelscan==1) {
                                scan4();
                            }
                        }
                    }, 2000);
                }
                // A dropped link is not handled here; the scan ends only through the task,
                // noresponse or the exit paths.
                public void onDeviceDisconnected() {
                }
                // A failed connection stops Bluetooth and returns to MScanListLevel with the same
                // group_id.
                public void onDeviceConnectionFailed() { //Cannot connect
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback =1;
                    finish();
                    Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Installs the listener for scanoption 0, levelscan 0, where green and blue both show scanning
     * and let scanQprocess1 count.
     */
    private void scanQ1(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                // Messages other than G, B and R leave scanstatus unchanged and add one to
                // noresponse.
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning)); // scanning
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning)); // scanning
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")){
                    status.setText(getResources().getString(R.string.wait)); // wait
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }else {
                    noresponse+=1;
                }
                // Red pauses counting. Green or blue starts a task once, guarded by i==1 and
                // scanstarted.
                if (scanstatus.equals("R")){
                    //RED
                }else if(i==1 && !scanstarted){
                    // scanstarted is set before execute, so further messages while the task runs
                    // start no second task.
                    scanstarted=true;
                    scantask=new scanQprocess1().execute();
                }
                // Checked on every message, so once the running total reaches 100 the scan ends,
                // whatever states came between.
                if(noresponse>=100){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback =1;
                    finish();
                    Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Same as scanQ1, except that blue shows wait and only green starts or feeds the task.
     */
    private void scanQ2(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning)); // scanning
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait)); // wait
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")){
                    status.setText(getResources().getString(R.string.wait)); // wait
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }else {
                    noresponse+=1;
                }
                if (scanstatus.equals("G") && i==1 && !scanstarted) {
                    scanstarted=true;
                    scantask=new scanQprocess2().execute();
                }
                if(noresponse>=100){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback =1;
                    finish();
                    Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Fixed-count task for levelscan 0, counting while the scanner is green or blue.
     */
    private class scanQprocess1 extends AsyncTask<String, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected Void doInBackground(String... arg0) {
            // counts only while the scanner is not red
            while (i<numscn && !isCancelled()) {
                if (!scanstatus.equals("R")) {
                    scanfunctionQ();
                    i++;
                }
            }
            // addtemp saves the pick counter as the list's totalscan. Setting i to 0 then stops the
            // data listener from starting a second task, since it only starts one when i is 1.
            // onPostExecute sets it back to 1 for the next list.
            addtemp();
            i=0;
            try {
                // Half-second pause before the tallies are cleared and the next list index is
                // taken.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing before countlist advances keeps the next list's tallies separate;
            // listsavetodbtemp has already read countlist for the list name.
            indexkeylist.clear();
            mapall.clear();
            countlist+=1;
            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the main thread. With lists left, it loads the next one and reopens the
            // start gate by setting i to 1 and scanstarted to false, so the next qualifying
            // message starts a fresh task. After the last list, it stops Bluetooth and opens
            // MScanResultMulti with sound 1.
            if(countlist<multilist.length){
                getnametoshow(multilist[countlist]);
                listtoscan();
                i=1;
                scanstarted=false;
            }else{
                clearblu();
                getback =1;
                finish();
                Intent intent = new Intent(MScanProcessMulti.this, MScanResultMulti.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id",group_id);
                intent.putExtra("sound",1);
                startActivity(intent);
            }
        }
    }

    /**
     * Fixed-count task for levelscan 1; it matches scanQprocess1 but picks only while green,
     * busy-waiting on blue or red.
     */
    private class scanQprocess2 extends AsyncTask<String, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected Void doInBackground(String... arg0) {
            // counts only while the scanner is green
            while (i<numscn && !isCancelled()){
                if (scanstatus.equals("G")) {
                    scanfunctionQ();
                    i++;
                }
            }
            addtemp();
            i=0;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            indexkeylist.clear();
            mapall.clear();
            countlist+=1;
            return null;
        }
        protected void onPostExecute(Void result) {
            if(countlist<multilist.length){
                getnametoshow(multilist[countlist]);
                listtoscan();
                i=1;
                scanstarted=false;
            }else{
                clearblu();
                getback =1;
                finish();
                Intent intent = new Intent(MScanProcessMulti.this, MScanResultMulti.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                intent.putExtra("sound",1);
                startActivity(intent);
            }
        }
    }
    private void scanfunctionQ(){
       // Draws one element uniformly from elementsarr and adds one to its count in mapall.
       // elementsarr must not be empty: a zero length gives index 0, and that access throws.
       String selectele = elementsarr[(int)(Math.random() * elementsarr.length)]; // pick one element at random
        if(mapall.containsKey(selectele)){
            mapall.put(selectele,mapall.get(selectele)+1);  //if yes +1
        }else{
            mapall.put(selectele, 1);  //Add
        }
    }
    /**
     * Listener for scanoption 2, levelscan 0; it matches scanQ1 but starts scanprocess3.
     */
    private void scan3(){ //Read receivedBytes
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning)); //Scanning...
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning)); //Scanning...
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")){
                    status.setText(getResources().getString(R.string.wait)); //wait
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }else {
                    noresponse+=1;
                }

                if (scanstatus.equals("R")) {

                }else if(i==1 && !scanstarted){
                    scanstarted=true;
                    scantask=new scanprocess3().execute();
                }
                if(noresponse>=100){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback =1;
                    finish();
                    Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }
    /**
     * Open-ended Fibonacci task. Picks run without pause for as long as the scanner is not red, so
     * the first red message after starting ends this list.
     */
    private class scanprocess3 extends AsyncTask<String, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(String... arg0) {
            while (!scanstatus.equals("R") && !isCancelled()){
                fiboscan();
                // i grows by one per pick from 1 and is saved as totalscan, so k picks record k+1.
                i++;
            }
            addtemp();
            i=0;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            indexkeylist.clear();
            mapall.clear();
            // Fibonacci state returns to a first round of length 1, so the next list restarts the
            // sequence.
            mapfibo.clear();
            fiboint = 0;
            fibo1 = 0;
            fibo2 = 1;
            fobovalue = 1;
            countlist+=1;
            return null;
        }
        protected void onPostExecute(Void result) {
            if(countlist<multilist.length){
                getnametoshow(multilist[countlist]);
                listtoscan();
                i=1;
                scanstarted=false;
            }else{
                clearblu();
                getback =1;
                finish();
                Intent intent = new Intent(MScanProcessMulti.this, MScanResultMulti.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                intent.putExtra("sound",1);
                startActivity(intent);
            }
        }
    }

    /**
     * Listener for scanoption 2, levelscan 1, where only green starts scanprocess4.
     */
    private void scan4(){ //Read receivedBytes
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning)); //Scanning...
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait)); //wait
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")){
                    status.setText(getResources().getString(R.string.wait)); //wait
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }else {
                    noresponse+=1;
                }

                if(scanstatus.equals("G") && i == 1 && !scanstarted) {
                    scanstarted=true;
                    scantask=new scanprocess4().execute();
                }

                 if(noresponse>=100){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback =1;
                    finish();
                    Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Open-ended task that picks while the scanner stays green; a blue or red message ends the
     * list.
     */
    private class scanprocess4 extends AsyncTask<String, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }


        protected Void doInBackground(String... arg0) {
            while ( scanstatus.equals("G") && !isCancelled()) {
                fiboscan();
                i++;
            }
            addtemp();
            i=0;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            indexkeylist.clear();
            mapall.clear();
            mapfibo.clear();
            fiboint = 0;
            fibo1 = 0;
            fibo2 = 1;
            fobovalue = 1;
            countlist+=1;
            return null;
        }

        protected void onPostExecute(Void result) {
            if(countlist<multilist.length){
                getnametoshow(multilist[countlist]);
                listtoscan();
                i=1;
                scanstarted=false;
            }else{
                clearblu();
                getback =1;
                finish();
                Intent intent = new Intent(MScanProcessMulti.this, MScanResultMulti.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                intent.putExtra("sound",1);
                startActivity(intent);
            }
        }
    }

    // collects picks in rounds of Fibonacci length; the winner of each round is added to mapall
    private void fiboscan(){
        // Round lengths run 1, 1, 2, 3, 5, 8. Starting from fobovalue 1, fibo1 0 and fibo2 1, the
        // first round ends after one pick and sets fobovalue to 1; the second ends after one more
        // and sets it to 2; then come 3 and 5.
        fiboint ++;
        String selectele = elementsarr[(int)(Math.random() * elementsarr.length)]; // pick one element at random
        if(mapfibo.containsKey(selectele)){
            mapfibo.put(selectele,mapfibo.get(selectele)+1);  //if yes +1
        }else{
            mapfibo.put(selectele, 1);  //Add
        }
        if(fiboint == fobovalue){
            fobovalue = fibo1 + fibo2;
            fibo1 =fibo2;
            fibo2 = fobovalue;
            // The round's top element (ties go to the lower key string) has its count for that
            // round added to mapall, and the round's other picks are dropped. Example: a round of
            // picks A, B, A adds 2 to A.
            String[] mostList= findmostrepeat(mapfibo);
            int mostme=mapfibo.get(mostList[0]);

            if(mostList != null) {
                if(mapall.containsKey(mostList[0])){
                    mapall.put(mostList[0],mapall.get(mostList[0])+mostme);
                }else{
                    mapall.put(mostList[0], mostme);  //Add
                }
            }
            // A round cut short when the loop stops leaves its picks in mapfibo; the task clears
            // them without adding them to mapall.
            fiboint = 0;
            mapfibo.clear();
        }
    }

    private void addtemp(){
        // Ranks mapall, records each count as a string, picks one color value per ranked element
        // and passes all three to listsavetodbtemp.
        String[] mostList = findmostrepeat(mapall);
        for(int g=0;g<mostList.length;g++){
            String mostme=Integer.toString(mapall.get(mostList[g]));
            indexkeylist.add(mostme);
        }
        String[] indexkeyarr = indexkeylist.toArray(new String[0]);
        colorlist.clear();
        for(int z=0; z<indexkeyarr.length;z++){
            // With color 1, group 6 draws from 7 colors, groups 5 and 11 from 3, and group 13 from
            // 15, each using as many draws as the element's count. Group 10 always uses the
            // element's light frequency, and every other case gets "1".
            if(color==1 && group_id.equals("6")){
                String colorme=colorscan(indexkeyarr[z]);
                colorlist.add(colorme);
            }else if(color==1 && group_id.equals("5")){
                String colorme=colorscan2(indexkeyarr[z]);
                colorlist.add(colorme);
            }else if(color==1 && group_id.equals("11")){
                    String colorme=colorscan2(indexkeyarr[z]);
                    colorlist.add(colorme);
            }else if(color==1 && group_id.equals("13")){
                    String colorme=colorscan3(indexkeyarr[z]);
                    colorlist.add(colorme);
            }else if(group_id.equals("10")){
                // lightfreq takes the element id from mostList, while the colorscan branches take
                // the count.
                String lightcolor=lightfreq(mostList[z]);
                colorlist.add(lightcolor);
            }else{
                colorlist.add("1");
            }
        }
        collist=colorlist.toArray(new String[0]);
        // i still holds the pick counter here, because the caller resets it after addtemp.
        listsavetodbtemp(mostList,indexkeyarr,i);
    }

    private void listtoscan(){
        // Loads the element ids in column 0 of the list at multilist[countlist] into elementsarr,
        // replacing the previous list's elements.
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try{
            // LIKE with the plain id is a pattern match on list_id. A failed query is swallowed
            // and leaves elementsarr empty.
            cursor_library=sql_library.rawQuery("SELECT * FROM 'element' WHERE list_id LIKE ?", new String[]{String.valueOf(multilist[countlist])});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    ranelements5.add(cursor_library.getString(0));
                }
                while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
        }finally {
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
        elementsarr = ranelements5.toArray(new String[0]);
        ranelements5.clear();
    }

    private void getnametoshow(String dataid){
        // Shows column 2 of the matching list row in the header. With several matches the last row
        // wins; with none, the header gets null text.
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String showname = null;
        try{
            cursor_library=sql_library.rawQuery("SELECT * FROM 'list' WHERE list_id LIKE ?", new String[]{String.valueOf(dataid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    showname = cursor_library.getString(2);
                }
                while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
        }finally {
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
        headscanning.setText(showname);
    }
    private String getlistname(String dataid){
        // Same query as getnametoshow, returning the name instead of showing it, or null when no
        // row matches.
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String showname = null;
        try{
            cursor_library=sql_library.rawQuery("SELECT * FROM 'list' WHERE list_id LIKE ?", new String[]{String.valueOf(dataid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    showname = cursor_library.getString(2);
                }
                while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
        }finally {
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
        return showname;
    }
    /**
     * Returns the map's keys ordered by count, highest first, keys that tie on a count ordered by
     * key. An empty map gives an empty array.
     */
    private String[] findmostrepeat(Map<String, Integer> whichmap){
        // The comparator reads counts from whichmap itself, so every key added must be in it.
        // Since ties fall back to key order, no two distinct keys compare equal and the TreeMap
        // drops none. Example: {A=2, C=5, B=2} gives C, A, B.
        ValueComparator comparator = new ValueComparator(whichmap);
        Map<String, Integer> sorted_whichmap = new TreeMap<>(comparator);
        sorted_whichmap.putAll(whichmap);
        ArrayList<String> keys = new ArrayList<>(sorted_whichmap.keySet());
        return keys.toArray(new String[0]);
    }

    // orders keys by their values, highest first
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        /**
         * Map the keys are looked up in; it must hold a non-null value for every key compared.
         */
        Map<K, V> map;
        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }
        @Override
        public int compare(K keyA, K keyB) {
            V valueB = map.get(keyB);
            V valueA = map.get(keyA);
            int c = valueB.compareTo(valueA);
            // Keys are compared by toString, so numeric strings sort as text and "10" comes before
            // "2".
            return c != 0 ? c : keyA.toString().compareTo(keyB.toString());
        }
    }

    /**
     * The back key takes the same delayed return to MScanListLevel as the on-screen button;
     * returning true consumes the event.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!mscan.equals("No device")){
                clearblu();
            }
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    getback =1;
                    finish();
                    Intent intent = new Intent(MScanProcessMulti.this, MScanListLevel.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }, 2000);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes one session_list_temp row for the current list and up to seven session_element_temp
     * rows, taking each element, count and collist entry from the same index.
     */
    private void listsavetodbtemp(String[] listelement,String[] pointrepeat,int totalscan){

        String listname=getlistname(multilist[countlist]);
        ArrayList<String> mstring = new ArrayList<>();
        ArrayList<String> mint = new ArrayList<>();
        // keep at most the top 7 elements
        if(pointrepeat.length >= 7){
            for(int v=0;v<7;v++){
                mstring.add(listelement[v]);
                mint.add(pointrepeat[v]);
            }
            listelement=mstring.toArray(new String[0]);
            pointrepeat = mint.toArray(new String[0]);
        }else{
            for(int k=0;k<pointrepeat.length;k++){
                mstring.add(listelement[k]);
                mint.add(pointrepeat[k]);
            }
            listelement=mstring.toArray(new String[0]);
            pointrepeat = mint.toArray(new String[0]);
        }
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("savelist_name", listname);
        contentValues.put("totalscan", totalscan);
        contentValues.put("savestat", "Unsave");
        session_db.insert("session_list_temp", null, contentValues);
        int currentsesid = 0;
        try{
            // The new row's id is taken from column 0 of the last row the full-table query
            // returns, which relies on that row being the one just inserted.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list_temp", null);
            session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    currentsesid = session_cursor.getInt(0);
                }
                while (session_cursor.moveToNext());
            }
        }catch (SQLiteException e){
        }finally {
            if (session_cursor != null) session_cursor.close();
        }
        // j stays within collist because addtemp built it with one entry per ranked element, at
        // least as many as listelement keeps.
        for(int j=0; j<listelement.length; j++) {
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("savelist_id", currentsesid);
            contentValues1.put("element_id", listelement[j]);
            contentValues1.put("time", pointrepeat[j]);
            contentValues1.put("color", collist[j]);
            session_db.insert("session_element_temp", null, contentValues1);
        }
    }
    private void clearblu(){
        // Stops the Bluetooth service and drops the link; callers reach it only after bt was
        // created.
        bt.stopService();
        bt.disconnect();
    }
    @Override
    public void onDestroy(){
        // Cancelling with interruption makes the doInBackground loops stop at their next
        // isCancelled check. The task still runs addtemp and saves what it has, but onPostExecute
        // is then not called, so no next list or result screen follows.
        if(scantask!=null){
            scantask.cancel(true);
        }
        if(bt!=null){
            bt.stopService();
        }
        super.onDestroy();
    }

    private String colorscan(String pointset){
        // Draws pointset random colors out of 7 and returns the most drawn, with ties going to the
        // lower key string. A count of 0 draws nothing and returns "1". Example: draws 3, 5, 3
        // return "3".
        int numjoinpoint = Integer.parseInt(pointset);
        mapcol.clear();
        String[] color={"1","2","3","4","5","6","7"};
        for (int n=0;n<numjoinpoint;n++){
            int pickcolor=new Random().nextInt(color.length);
            String colorgroup = color[pickcolor];
            if(mapcol.containsKey(colorgroup)){
                mapcol.put(colorgroup,mapcol.get(colorgroup)+1);  //if yes +1
            }else{
                mapcol.put(colorgroup, 1);  //Add
            }
        }
        String[] mostcolor= findmostrepeat(mapcol);
        if(mostcolor.length != 0){
            return mostcolor[0];
        }else{
            return "1";
        }
    }

    private String colorscan2(String pointset){
        // Same as colorscan, over 3 colors.
        int numjoinpoint = Integer.parseInt(pointset);
        mapcol.clear();
        String[] color={"1","2","3"};
        for (int n=0;n<numjoinpoint;n++){
            int pickcolor=new Random().nextInt(color.length);
            String colorgroup = color[pickcolor];
            if(mapcol.containsKey(colorgroup)){
                mapcol.put(colorgroup,mapcol.get(colorgroup)+1);  //if yes +1
            }else{
                mapcol.put(colorgroup, 1);  //Add
            }
        }
        String[] mostcolor= findmostrepeat(mapcol);
        if(mostcolor.length != 0){
            return mostcolor[0];
        }else{
            return "1";
        }
    }
    private String colorscan3(String pointset){
        // Same as colorscan, over 15 colors; string tie-breaking ranks "10" to "15" ahead of "2".
        int numjoinpoint = Integer.parseInt(pointset);
        mapcol.clear();
        String[] color={"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
        for (int n=0;n<numjoinpoint;n++){
            int pickcolor=new Random().nextInt(color.length);
            String colorgroup = color[pickcolor];
            if(mapcol.containsKey(colorgroup)){
                mapcol.put(colorgroup,mapcol.get(colorgroup)+1);  //if yes +1
            }else{
                mapcol.put(colorgroup, 1);  //Add
            }
        }
        String[] mostcolor= findmostrepeat(mapcol);
        if(mostcolor.length != 0){
            return mostcolor[0];
        }else{
            return "1";
        }
    }
    private String lightfreq(String dataid){
        // Returns column 7 of the element row matching dataid, using lightaldefv as text when that
        // column is null or empty, or null if no row matches.
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String lightfreq = null;
        try{
            cursor_library=sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(dataid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    lightfreq = cursor_library.getString(7);
                    if(lightfreq == null || lightfreq.isEmpty()){
                        lightfreq=String.valueOf(lightaldefv);
                    }
                }
                while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
        return lightfreq;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the screen is left without one of this class's own exits, the activity is finished;
        // those exits set getback first, so this branch skips them.
        if(getback==0){
            finish();
        }
    }
}
