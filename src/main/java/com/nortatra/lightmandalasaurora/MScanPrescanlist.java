/*
 * Runs a pre-scan for one group: it loads the ids of the group's list items from the library
 * database, connects over Bluetooth with the saved mscan value, and then draws ids at random while
 * the device reports a state that allows drawing. The saved scanoption and levelscan pick one of
 * four listener and task pairs: a fixed-count draw (scanQ1, scanQ2) or Fibonacci-sized rounds
 * (scan3, scan4), each allowing either any state but R or only G. The data listener on the main
 * thread writes scanstatus, and the background task reads it while hits pile up in mapall. When
 * the task ends, the ids are sorted by hit count and passed with their counts to
 * MScanMainMultiscan, or the screen returns to MScanListLevel when nothing was hit. Each exit the
 * screen makes itself sets getback to 2 before finishing, so onPause does not kill the process.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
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
import app.akexorcist.bluetoothspp.BluetoothState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MScanPrescanlist extends Activity{
    private Dialog dialog;
    private RelativeLayout layout;
    private BluetoothSPP bt;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * mscan holds the saved device value; "No device" is its default, and with it the back paths
     * skip the Bluetooth shutdown.
     */
    private String mscan,group_id,group_name;
    private TextView status;
    /**
     * i is the draw counter; it is 1 while no draw has been made. scanstarted marks that a scan
     * task has started.
     */
    private volatile int i=1;
    /**
     * numscn caps the fixed-count scans: with i starting at 1, the loop makes numscn-1 draws, 63
     * for the default 64. scanoption and levelscan pick the scan mode once the device connects.
     */
    private int numscn,scanoption,levelscan;
    private boolean scanstarted=false;
    /**
     * Ids of the group's list items, the pool every random draw picks from; it is empty when the
     * group has no items or group_id is missing.
     */
    private String[] elementsarr;
    //hit count per element name
    private Map<String, Integer> mapall = new HashMap<>();
    /**
     * Hit counts as strings, filled in the same order as the sorted key list so the two extras
     * line up index by index.
     */
    private ArrayList<String> indexkeylist = new ArrayList <>();
    //Fibonacci
    private Map<String, Integer> mapfibo = new HashMap<>();
    /**
     * fiboint counts draws in the current round, fobovalue is the round size, and fibo1 and fibo2
     * step through the Fibonacci sequence so round sizes run 1, 1, 2, 3, 5, 8 and so on.
     */
    private int fiboint = 0;
    private int fibo1 = 0;
    private int fibo2 = 1;
    private int fobovalue = 1;
    private int lang;
    /**
     * Counts each received message that is not G, B or R; it is never reset, so the limit of 100
     * is on the total, not on a run in a row.
     */
    private int noresponse=0;
    /**
     * Last state the device reported; volatile because the main-thread listener writes it while
     * the background loop reads it. It starts at R so nothing is drawn before the first G or B
     * arrives.
     */
    private volatile String scanstatus="R";
    // The running scan loop, cancelled when the screen is destroyed.
    private AsyncTask<String, Void, Void> scantask;
    /**
     * Set to 2 before each exit the screen makes itself; onPause kills the process while it is
     * still 0.
     */
    private int getback=0;
    /**
     * Filled from the query in onCreate and then copied into elementsarr.
     */
    private ArrayList <String> arrtoscan = new ArrayList <>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lifts every StrictMode check on the main thread, so work such as the database reads
        // below is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences preference = getApplicationContext().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        //
        scanoption= preference.getInt("scanoption", 0);
        levelscan= preference.getInt("levelscan", 0);
        numscn= preference.getInt("numscn", 64);
        lang = preference.getInt("language", 0);
        //
        mscan = preference.getString("mscan", "No device");
//set app language
        Configuration config = new Configuration();
        // Picks the UI locale from the saved language index, 0 to 6; any other value sets no
        // locale. It runs before setContentView so the layout loads its strings in that language.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        }else if (lang == 1) {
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
        setContentView(R.layout.activity_mscanprocess);
        //prevent sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //loading popup
        dialog = new Dialog(this);
        // The loading popup cannot be dismissed by the user; it stays up until the device
        // connects, the connection fails, or a back delay ends.
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
      //getting the data which has sent from previous activity
        Intent intent = getIntent();
//getting group id and group name from the Intent
        group_id = intent.getStringExtra("group_id");
        group_name = intent.getStringExtra("group_name");

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            //getting all items of the group
            if (group_id != null) {
                // Without % or _ in group_id, SQLite's LIKE acts as an equality match that ignores
                // ASCII case. When group_id is null no query runs, the cursor stays null and the
                // pool ends up empty.
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[]{group_id});
                cursor_library.moveToFirst();
            }
            if (cursor_library != null) {
                // moveToFirst is called again so the loop starts at row 0; it returns false for an
                // empty result, which leaves the pool empty.
                if (cursor_library.moveToFirst()) {
                    do {
                        //getting id
                        String list_id = cursor_library.getString(0);
                        arrtoscan.add(list_id);
                    } while (cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException e){
            // On a database error the pool keeps whatever ids were already read, and the screen
            // still goes on to connect and scan.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        // The cursor and database are closed right away since the ids are already copied into
        // arrtoscan.
        if (cursor_library != null) {
            cursor_library.close();
        }
        sql_library.close();
        //change array to string[]
        elementsarr=arrtoscan.toArray(new String[0]);
        // The shared scanning layout is reused with the pre-scan heading.
        TextView tv = (TextView) findViewById(R.id.headscanning);
        tv.setText(getResources().getString(R.string.prescan));
        status= (TextView) findViewById(R.id.status);

        //backhome
        ImageButton backhome = (ImageButton) findViewById(R.id.imageButton1);
        backhome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Bluetooth is shut down at once, but leaving waits 2 seconds behind the popup;
                // getback is set before finish so onPause does not end the process.
                if(!"No device".equals(mscan)) {
                    clearblu();
                }
                dialog.show();
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        dialog.dismiss();
                        getback=2;
                        finish();
                        Intent intent1 = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                        //Animate
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        intent1.putExtra("group_id", group_id);
                        startActivity(intent1);
                    }}, 2000);
            }

        });

        // The background of this layout and the status text show the device state during the scan.
        layout = (RelativeLayout) findViewById(R.id.layourc);
        dialog.show();
        // Starts the serial service and tries to connect with the saved mscan value; the listener
        // below decides what happens next.
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(BluetoothState.DEVICE_OTHER);
        bt.autoConnect(mscan);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                dialog.dismiss();
                // After a 2 second pause the saved pair picks the scan mode: scanoption 0 with
                // levelscan 0 or 1 gives scanQ1 or scanQ2, and scanoption 2 with levelscan 0 or 1
                // gives scan3 or scan4. Any other pair sets no data listener, so no scan starts.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        if(scanoption==0 && levelscan ==0){scanQ1();}
                        else if (scanoption==0 && levelscan ==1){scanQ2();}
                        else if (scanoption==2 && levelscan==0){scan3();}
                        else if (scanoption==2 && levelscan==1){scan4();}
                        }}, 2000);
            }
            // A drop after connecting is ignored; a running loop keeps reading the last scanstatus
            // it was given.
            public void onDeviceDisconnected() {
            }
            // A failed connection closes the service and returns to the level list with the same
            // group_id.
            public void onDeviceConnectionFailed() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                bt.stopService();
                bt.disconnect();
                getback=2;
                finish();
                Intent intent = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                //Animate
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                startActivity(intent);
            }
        });
}
    // scanoption 0 , levelscan 0
    private void scanQ1(){
        // Each message from the device updates scanstatus and the screen; here G and B both count
        // as scanning and R as waiting.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G"))
                {status.setText(getResources().getString(R.string.scanning));
                layout.setBackgroundResource(R.drawable.bgg);
                scanstatus = "G";
                }else if (message.equals("B"))
                {status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";}
                    else {
                         noresponse = noresponse + 1;
                         }
                // scanstarted lets only the first such message start a task. Later messages only
                // change the scanstatus the running loop reads.
                if (!scanstatus.equals("R") && i == 1 && !scanstarted) {
                    scanstarted = true;
                    scantask=new scanQprocess1().execute();
                    }
                    //if no response for more than 100 after connected
                if (noresponse >=100){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                    //Animate
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("group_id", group_id);
                    startActivity(intent);
                }
            }
        });}
//scans while the status is not R … scanoption 0 , levelscan 0
private class scanQprocess1 extends AsyncTask <String,Void,Void > {
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        }
    @Override
    protected Void doInBackground(String... params) {
            // Draws only while the status is not R, and keeps looping without drawing while it is
            // R, so an R pause does not end the scan. i grows only on a draw call, so the loop
            // ends after numscn-1 of them unless the task is cancelled.
            while ( i < numscn && !isCancelled()) {
                if (!scanstatus.equals("R")){
                scanfunctionQ();
                i = i+1;}
            }
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after the loop ends; it is skipped if onDestroy cancelled the
        // task, since a cancelled AsyncTask calls onCancelled instead.
        layout.setBackgroundResource(R.drawable.bg);
        status.setText(getResources().getString(R.string.finish));
        clearblu();
        // keylist holds ids by hit count, highest first. Example: mapall {a=3, b=5, c=3} gives
        // keylist [b, a, c] and indexlist [5, 3, 3].
        String[]keylist = findmostrepeat(mapall);
        if(keylist.length!=0){
            // This loop's i is a local variable that hides the draw counter field.
            for (int i=0; i<keylist.length; i++){
                String indexX = Integer.toString(mapall.get(keylist[i]));
                indexkeylist.add(indexX);
            }
            String[]indexlist=indexkeylist.toArray(new String[0]);
            getback=2;
            finish();
            // checkpre 1 and the parallel list and index arrays go to the multiscan screen, along
            // with group_id and group_name.
            Intent intent2 = new Intent(MScanPrescanlist.this, MScanMainMultiscan.class);
            //Animate
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            intent2.putExtra("checkpre",1);
            intent2.putExtra("group_id", group_id);
            intent2.putExtra("group_name", group_name);
            intent2.putExtra("list", keylist);
            intent2.putExtra("index", indexlist);
            startActivity(intent2);
        }else{
            // No hits at all, as with an empty pool, shows a message and returns to the level list
            // instead.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
            //back to the level list
            getback=2;
            finish();
            Intent ifinish = new Intent(MScanPrescanlist.this,MScanListLevel.class);
            //Animate
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            ifinish.putExtra("group_id", group_id);
            startActivity(ifinish);
        }
    }
}
//scans only while the status is G … scanoption 0 , levelscan 1
private void scanQ2(){
    bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
        public void onDataReceived(byte[] data, String message) {
            // Unlike scanQ1, B shows the wait text here, since only G lets this mode start and
            // draw.
            if (message.equals("G"))
            {status.setText(getResources().getString(R.string.scanning));
                layout.setBackgroundResource(R.drawable.bgg);
                scanstatus = "G";
            }
            else if (message.equals("B"))
            {status.setText(getResources().getString(R.string.wait));
                layout.setBackgroundResource(R.drawable.bgb);
                scanstatus = "B";
            } else if (message.equals("R"))
            {
                status.setText(getResources().getString(R.string.wait));
                layout.setBackgroundResource(R.drawable.bgr);
                scanstatus ="R";
            }
            else {
                noresponse = noresponse + 1;
            }
            // Only G starts the task, and the same one-start guard as in scanQ1 applies.
            if (scanstatus.equals("G") && i==1 && !scanstarted) {
                scanstarted = true;
                scantask=new scanQprocess2().execute();
            }
            //if no response for more than 100 after connected
            if (noresponse >=100){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                bt.stopService();
                bt.disconnect();
                getback=2;
                finish();
                Intent intent = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                //Animate
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                startActivity(intent);
            }
        }
    });
}
private class scanQprocess2 extends AsyncTask <String,Void,Void > {
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Draws only while the status is G; B and R both hold the loop without drawing, and it
        // ends after numscn-1 draw calls.
        while ( i < numscn && !isCancelled()) {
            if (scanstatus.equals("G")){
                scanfunctionQ();
                i = i+1;
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        // Same hand-off as scanQprocess1: sorted ids and their counts go to MScanMainMultiscan, or
        // an empty result returns to the level list.
        layout.setBackgroundResource(R.drawable.bg);
        status.setText(getResources().getString(R.string.finish));
        clearblu();
        String[]keylist = findmostrepeat(mapall);
        if(keylist.length!=0){
            for (int i=0; i<keylist.length; i++){
                String indexX = Integer.toString(mapall.get(keylist[i]));
                indexkeylist.add(indexX);
            }
            String[]indexlist=indexkeylist.toArray(new String[0]);
            getback=2;
            finish();
            Intent intent2 = new Intent(MScanPrescanlist.this, MScanMainMultiscan.class);
            //Animate
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            intent2.putExtra("checkpre",1);
            intent2.putExtra("group_id", group_id);
            intent2.putExtra("group_name", group_name);

            intent2.putExtra("list", keylist);
            intent2.putExtra("index", indexlist);
            startActivity(intent2);
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
            //back to the level list
            getback=2;
            finish();
            Intent ifinish = new Intent(MScanPrescanlist.this,MScanListLevel.class);
            //Animate
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            ifinish.putExtra("group_id", group_id);
            startActivity(ifinish);
        }
    }
}

    private void scanfunctionQ(){
    // Math.random() is in [0,1), so the index runs from 0 to length-1 with equal chance. A group
    // without items gives no draw, so the scan ends with no result.
    if (elementsarr.length == 0) return;
    String keyname =elementsarr[(int) (Math.random() * elementsarr.length)];
    // Adds one hit for the drawn id, starting it at 1 the first time; mapall is written only by
    // the background loop until onPostExecute reads it.
    if (mapall.containsKey(keyname)) {
        mapall.put(keyname, mapall.get(keyname) + 1);
    }
    else{
        mapall.put(keyname, 1);
    }
 }

    // scanoption 2 , levelscan 0
    private void scan3(){
        // Same status handling as scanQ1, but it starts scanprocess3, whose length is set by the
        // device and not by numscn.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }else if (message.equals("B"))
                {status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";}
                else {
                    noresponse = noresponse + 1;
                }
                if (!scanstatus.equals("R") && i == 1 && !scanstarted) {
                    scanstarted = true;
                    scantask=new scanprocess3().execute();
                }
                //if no response for more than 100 after connected
                if (noresponse >=100){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                    //Animate
                    intent.putExtra("group_id", group_id);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });}
    //Fibonacci scan while the status is not R … scanoption 2 , levelscan 0
    private class scanprocess3 extends AsyncTask <String,Void,Void > {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            // Unlike the fixed-count tasks, the first R ends this loop, so the scan lasts as long
            // as the device keeps sending G or B. i is raised on each pass, but the loop itself
            // does not check it.
            while (!scanstatus.equals("R") && !isCancelled()) {
                fiboscan();
                i = i+1;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Same hand-off as the other tasks, reading mapall, which here holds only the winners
            // of completed Fibonacci rounds.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[]keylist = findmostrepeat(mapall);
            if(keylist.length!=0){
                for (int i=0; i<keylist.length; i++){
                    String indexX = Integer.toString(mapall.get(keylist[i]));
                    indexkeylist.add(indexX);
                }
                String[]indexlist=indexkeylist.toArray(new String[0]);
                getback=2;
                finish();
                Intent intent2 = new Intent(MScanPrescanlist.this, MScanMainMultiscan.class);
                //Animate
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent2.putExtra("checkpre",1);
                intent2.putExtra("group_id", group_id);
                intent2.putExtra("group_name", group_name);

                intent2.putExtra("list", keylist);
                intent2.putExtra("index", indexlist);
                startActivity(intent2);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                //back to the level list
                getback=2;
                finish();
                Intent ifinish = new Intent(MScanPrescanlist.this,MScanListLevel.class);
                //Animate
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                ifinish.putExtra("group_id", group_id);
                startActivity(ifinish);
            }
        }
    }
    //Fibonacci scan only while the status is G … scanoption 2 , levelscan 1
    private void scan4(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                // Same status handling as scanQ2, starting scanprocess4 on the first G.
                if (message.equals("G"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }else if (message.equals("B"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus ="R";
                }else {
                    noresponse = noresponse + 1;
                }
                if (scanstatus.equals("G") && i==1 && !scanstarted) {
                    scanstarted = true;
                    scantask=new scanprocess4().execute();
                }
                //if no response for more than 100 after connected
                if (noresponse >=100){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=2;
                    finish();
                    Intent intent = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                    //Animate
                    intent.putExtra("group_id", group_id);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });}
    private class scanprocess4 extends AsyncTask <String,Void,Void > {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            // Ends as soon as the status is anything but G, so a B or R stops this scan for good
            // rather than pausing it.
            while (scanstatus.equals("G") && !isCancelled()) {
                fiboscan();
                i = i+1;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Same hand-off as the other tasks, sorting the round winners collected in mapall.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[]keylist = findmostrepeat(mapall);
            if(keylist.length!=0){
                for (int i=0; i<keylist.length; i++){
                    String indexX = Integer.toString(mapall.get(keylist[i]));
                    indexkeylist.add(indexX);
                }
                String[]indexlist=indexkeylist.toArray(new String[0]);
                getback=2;
                finish();
                Intent intent2 = new Intent(MScanPrescanlist.this, MScanMainMultiscan.class);
                //Animate
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent2.putExtra("checkpre",1);
                intent2.putExtra("group_id", group_id);
                intent2.putExtra("group_name", group_name);
                intent2.putExtra("list", keylist);
                intent2.putExtra("index", indexlist);
                startActivity(intent2);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                //back to the level list
                getback=2;
                finish();
                Intent ifinish = new Intent(MScanPrescanlist.this,MScanListLevel.class);
                //Animate
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                ifinish.putExtra("group_id", group_id);
                startActivity(ifinish);
            }
        }}

    // scanoption 2: after each Fibonacci-sized round, the most hit element goes into mapall
        private void fiboscan(){
        // An empty pool leaves fiboint unchanged, so no round ever completes.
        if (elementsarr.length == 0) return;
        fiboint += 1;
        String keyname =elementsarr[(int) (Math.random() * elementsarr.length)];
            if (mapfibo.containsKey(keyname)) {
                mapfibo.put(keyname, mapfibo.get(keyname) + 1);
            }
            else{
                mapfibo.put(keyname, 1);
            }
        // A full round: the sizes advance first, then the round's winner is added to mapall with
        // its count. Trace from the start: after round 1 (1 draw) fibo1=1 and fibo2=1; after round
        // 2 (1 draw) fibo2=2; then rounds of 2, 3, 5 and 8 draws follow.
        if (fiboint == fobovalue){
            int previous = fibo1,current = fibo2;
            fibo1 = current;
            fibo2 = previous+current;
            fobovalue = fibo2;
            //return mostrepeat array
            String[]keylist = findmostrepeat(mapfibo);
            int valuemost = mapfibo.get(keylist[0]);
            if(keylist!=null){
//put into mainmap
                if (mapall.containsKey(keylist[0])) {
                    mapall.put(keylist[0], mapall.get(keylist[0]) + valuemost);
                }
                else{
                    mapall.put(keylist[0], valuemost);
                }
            }fiboint = 0;
            mapfibo.clear();
        }
    }
   //returns the keys of the map ordered by their value, highest first
    private String[] findmostrepeat(Map<String, Integer> maptofindmost){
        // The comparator reads values from the source map, so every key put into map2 must also be
        // in maptofindmost. An empty map gives an empty array.
        ValueComparator comparator = new ValueComparator(maptofindmost);
        //TreeMap sorted by value through the comparator
        Map<String, Integer> map2 =  new TreeMap<>(comparator);
        //put all entries into the sorted map
        map2.putAll(maptofindmost);
        //return all key in list
        ArrayList<String> keylist =  new ArrayList<>(map2.keySet());
        // Because ties are broken by key, no two distinct keys compare equal, so the TreeMap keeps
        // every entry.
        return keylist.toArray(new String[0]);
    }
    //compares keys by their values in the map, descending, then by key
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        /**
         * The map whose values decide the order; the comparator keeps this reference and reads it
         * on every comparison.
         */
        Map<K, V> map;
        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }
        public int compare(K keyA, K keyB) {
            // Comparing B's value to A's puts higher values first, and equal values fall back to
            // ascending key text. Example: with a=3 and b=5, compare(a, b) is positive, so b sorts
            // before a.
            int c = map.get(keyB).compareTo(map.get(keyA));
            return c != 0 ? c : keyA.toString().compareTo(keyB.toString());
        }
    }
    //back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like the home button: it shuts down Bluetooth when a device is saved, waits 2
        // seconds behind the popup, then returns to the level list. Returning true consumes the
        // key, so the default back handling does not also finish the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!"No device".equals(mscan)){
                clearblu();}
            dialog.show();
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    dialog.dismiss();
                    getback = 2;
                    finish();
                    Intent intent = new Intent(MScanPrescanlist.this, MScanListLevel.class);
                    intent.putExtra("group_id", group_id);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }, 2000);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Stops the serial service and drops the link; used by both back paths and at the end of each
     * scan task.
     */
    private void clearblu(){
        bt.stopService();
        bt.disconnect();}

    @Override
    public void onDestroy() {
        // Cancelling with interrupt ends the background loop at its next isCancelled check, so it
        // stops drawing once the screen is gone.
        if(scantask!=null){
            scantask.cancel(true);
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // When the screen pauses without one of its own exits having set getback to 2, such as
        // when the user leaves the app, the whole app process is killed.
        if (getback==0){
            android.os.Process.killProcess(android.os.Process.myPid());}
    }
}
