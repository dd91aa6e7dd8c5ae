/*
 * Runs a random-pick scan over a group of elements while a Bluetooth serial device signals its
 * state, then opens the combined result screen. onCreate reads the settings and connects to the
 * device named in preferences. Two seconds after connecting, it installs one of four message
 * listeners, chosen by scanoption and levelscan. Each listener turns the single-letter messages G,
 * B and R into the shared volatile scanstatus and starts one background task the first time the
 * status allows it. The task draws random entries from elementsarr into mapall, either one pick at
 * a time or in Fibonacci-length rounds, and its onPostExecute ranks mapall, derives a value per
 * entry and passes the arrays to MScanResultCombine. Every deliberate exit sets getback before
 * finishing, so onPause closes the screen only when it is left some other way.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class MScanProcessCombine extends Activity
{
    /**
     * Serial link to the scanner. It is created only when mscan names a device, so it stays null
     * on the No device path and clearblu must not run then.
     */
    private BluetoothSPP bt;
    /**
     * Status text, switched between the scanning, wait and finish strings as messages arrive.
     */
    private TextView status;
    /**
     * Starts at 1 and counts picks; the listeners also check scanstarted so the task starts only
     * once.
     */
    private volatile int i=1;
    private boolean scanstarted=false;
    /**
     * Tally of element id to count that the final ranking is built from. The per-pick tasks add 1
     * per pick, and the Fibonacci tasks add each round winner's round count.
     */
    private Map<String, Integer> mapall = new HashMap<String, Integer>();
    /**
     * Scratch tally shared by the colorscan methods; each call clears it first, so it only ever
     * holds the draws of the latest call.
     */
    private Map<String, Integer> mapcol = new HashMap<String, Integer>();
    /**
     * Counts of the ranked keys as decimal text, in rank order; filled once in onPostExecute and
     * used as draw sizes by the colorscan methods.
     */
    private ArrayList<String> indexkeylist = new ArrayList<String>();
    /**
     * One color or light value per ranked key, in the same order as indexkeylist.
     */
    private ArrayList<String> colorlist = new ArrayList<String>();
    /**
     * Pool of element ids from the combielement extra. Picks index it uniformly, so it must hold
     * at least one entry: an empty array still yields index 0 and throws.
     */
    private String[] elementsarr;
    /**
     * Array form of colorlist, sent as the color extra; the local collist arrays inside the
     * colorscan methods shadow this field.
     */
    private String[] collist;
    /**
     * Per-round tally for fiboscan, emptied each time a round closes.
     */
    private  Map<String, Integer> mapfibo = new HashMap<String, Integer>();
    /**
     * fiboint counts picks in the current round, fobovalue is that round's length, and fibo1 and
     * fibo2 hold the last two Fibonacci numbers. Starting from 0, 1 with length 1, round lengths
     * run 1, 1, 2, 3, 5, 8.
     */
    private int fiboint=0,fibo1=0,fibo2=1,fobovalue=1;
    /**
     * 0 selects the single-pick tasks and 2 the Fibonacci tasks; any other value installs no
     * listener, so no scan starts after connecting.
     */
    private int scanoption;
    /**
     * 0 keeps picking on both G and B; 1 picks only on G and treats B like a pause or stop.
     */
    private int levelscan;
    /**
     * numscn bounds i for the single-pick tasks (default 64). color set to 1 enables the random
     * color draws for groups 5, 6, 11 and 13. noresponse counts messages other than G, B and R and
     * is never reset, so 100 unknown messages in total end the session.
     */
    private int numscn,lang,color,noresponse=0;
    /**
     * Fallback light value, written as text when a database row has none; the default 0 becomes
     * "0.0".
     */
    private float lightaldefv;
    /**
     * Device name passed to autoConnect; the literal No device means none is configured and gates
     * every Bluetooth call.
     */
    private String mscan;
    /**
     * Written by the listener and read by the background loop, hence volatile. Starting at R means
     * no loop treats the device as running before its first message.
     */
    private volatile String scanstatus="R";
    // The running scan loop, cancelled when the screen is destroyed.
    private AsyncTask<String, Void, Void> scantask;
    private RelativeLayout layout;
    /**
     * group_id selects the color rule in onPostExecute and is passed on to the level list and the
     * result screen.
     */
    private String group_name,group_id;
    private Dialog dialog;
    /**
     * Set to 1 by every path that leaves on purpose; while it is 0, onPause finishes the screen.
     */
    private int getback=0;
    /**
     * These three are opened and closed inside each lightfreq call and are not used elsewhere.
     */
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // permitAll lifts the main-thread disk and network checks; lightfreq queries the database
        // from onPostExecute, which runs on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        scanoption=prefs.getInt("scanoption",0);
        levelscan=prefs.getInt("levelscan",0);
        lang=prefs.getInt("language",0);
        color=prefs.getInt("color",0);
        mscan=prefs.getString("mscan","No device");
        numscn=prefs.getInt("numscn",64);
        lightaldefv=prefs.getFloat("lightaldefv",0);
        // Language codes 0 to 6 each set a locale; other values leave config.locale as built. The
        // configuration is applied before setContentView, so the layout and strings load in the
        // chosen language.
        Configuration config = new Configuration();
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        }
        else if(lang==1)
        {
            config.locale = new Locale("zh","TW");
        }
        else if(lang==2)
        {
            config.locale = Locale.JAPANESE;
        }
        else if(lang==3)
        {
            config.locale = new Locale("ru","RU");
        }
        else if(lang==4)
        {
            config.locale = new Locale("hu","HU");
        }
        else if(lang==5)
        {
            config.locale = new Locale("vi","VN");
        }
        else if(lang==6)
        {
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanprocess);
        // Keeps the display on for the whole scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Uncancellable loading dialog, shown while connecting and during the delayed exits.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Intent intent = getIntent();
        // Extras set by the caller: the pool of element ids to pick from, and the group whose id
        // selects the color rule.
        elementsarr = intent.getStringArrayExtra("combielement");
        group_name = intent.getStringExtra("group_name");
        group_id = intent.getStringExtra("group_id");
        TextView head=(TextView)findViewById(R.id.headscanning);
        head.setText(getResources().getString(R.string.combinescanhead)+"\u00A0"+group_name);
        status = (TextView)findViewById(R.id.status);
        ImageButton backbutton = (ImageButton)findViewById(R.id.imageButton1);
        backbutton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // bt is only created when a device is configured, so the disconnect is skipped
                // otherwise.
                if(!mscan.equals("No device")) {
                    clearblu();
                }
                dialog.show();
                // Leaves after 1.5 s while the dialog covers the screen. getback is set before
                // finish, so onPause skips its own finish.
                new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            getback=1;
                            finish();
                            Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            intent.putExtra("group_id",group_id);
                            startActivity(intent);
                        }
                    },
                1500);
            }
        });
        layout=(RelativeLayout)findViewById(R.id.layourc);
        // The dialog stays up until the device connects or the connection fails.
        dialog.show();
        // With no device configured, the screen closes at once and opens the settings screen
        // instead.
        if(mscan.equals("No device"))
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            getback=1;
            finish();
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            intent=new Intent(MScanProcessCombine.this,MainSetting.class);
            startActivity(intent);
        }
        else
        {
            // The service is set up and started before autoConnect, which connects to the device
            // whose name is mscan.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mscan);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    dialog.dismiss();
                    // Waits 2 s after connecting, then installs the listener for the chosen mode.
                    // The Q listeners count single picks, while scan3 and scan4 count Fibonacci
                    // rounds; any other scanoption and levelscan pair installs nothing.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(scanoption==0&&levelscan==0)
                            {
                                scanQ1();
                            }
                            else if(scanoption==0&&levelscan==1)
                            {
                                scanQ2();
                            }
                            else if(scanoption==2&&levelscan==0)
                            {
                                scan3();
                            }
                            else if(scanoption==2&&levelscan==1)
                            {
                                scan4();
                            }
                        }
                    }, 2000);

                }

                // A disconnection changes nothing here, so a running loop keeps acting on the last
                // scanstatus it saw.
                public void onDeviceDisconnected() {
                }

                // A failed connection stops the service and returns to the level list for the same
                // group.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=1;
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                    intent.putExtra("group_id",group_id);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Fibonacci-round scan that runs only while the device reports G; the first B or R ends it and
     * opens the result screen.
     */
    private class scanprocess4 extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Picks left in an unfinished round stay in mapfibo when the loop exits, and they
            // never reach mapall.
            while (scanstatus.equals("G") && !isCancelled())
            {
                fiboscan();
                // i counts every pick starting from 1, so the time extra equals the number of
                // picks plus one.
                i++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread once the loop has ended: it resets the background,
            // disconnects, then ranks mapall.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            // Keys are ordered by count, highest first; keys whose counts tie are ordered by key,
            // as described at findmostrepeat.
            String[] mostrepeatindex=findmostrepeat(mapall);
            // An empty ranking means no pick happened, for example when the status left G before
            // the first pick, so the user is sent to MainActivity instead.
            if(mostrepeatindex.length!=0)
            {

                for(int k=0;k<mostrepeatindex.length;k++)
                {
                    // indexkeylist[k] holds the count of mostrepeatindex[k], so both arrays stay
                    // index-aligned for the result screen.
                    String valueall=Integer.toString(mapall.get(mostrepeatindex[k]));
                    indexkeylist.add(valueall);
                }
                String[] indexarr=indexkeylist.toArray(new String[indexkeylist.size()]);
                // Chooses one value per ranked key by group. With color 1, group 6 draws from 7
                // colors, groups 5 and 11 from 3, and group 13 from 15, each using the key's count
                // as the number of draws. Group 10 reads a light value from the database whatever
                // color is, and every other group gets 1.
                for(int j=0;j<indexarr.length;j++)
                {
                    // group_id must be non-null here, because the group 10 test calls equals even
                    // when color is not 1.
                    if(color==1&&group_id.equals("6"))
                    {
                        String colorstr=colorscan(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("5"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("11"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("13"))
                    {
                        String colorstr=colorscan3(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(group_id.equals("10"))
                    {
                        // Passes the element id rather than its count, because the database is
                        // searched by element_id; the value may be null when no row matches.
                        String colorstr=lightfreq(mostrepeatindex[j]);
                        colorlist.add(colorstr);
                    }
                    else
                    {
                        colorlist.add("1");
                    }

                }
                collist=colorlist.toArray(new String[colorlist.size()]);
                getback=1;
                finish();
                Intent goscanresult=new Intent(MScanProcessCombine.this,MScanResultCombine.class);
                goscanresult.putExtra("group_id",group_id);
                goscanresult.putExtra("time",(i));
                // result, index and color are index-aligned: entry k of each describes the k-th
                // ranked key.
                goscanresult.putExtra("result", mostrepeatindex);
                goscanresult.putExtra("index",indexarr);
                goscanresult.putExtra("color",collist);
                goscanresult.putExtra("sound",1);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(goscanresult);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=1;
                finish();
                Intent goscanresult=new Intent(MScanProcessCombine.this,MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(goscanresult);
            }
        }
    }

    /**
     * Fibonacci-round scan that keeps running through G and B and stops when the device reports R
     * or the screen is destroyed.
     */
    private class scanprocess3 extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Keeps picking through both G and B and exits on R; the listener only starts this
            // task when the status is not R.
            while (!scanstatus.equals("R") && !isCancelled())
            {
                fiboscan();
                i++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // Same hand-off as scanprocess4: rank mapall, derive one value per key, then open the
            // result screen, or MainActivity when nothing was picked.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[] mostrepeatindex=findmostrepeat(mapall);
            if(mostrepeatindex.length!=0)
            {

                for(int k=0;k<mostrepeatindex.length;k++)
                {
                    String valueall=Integer.toString(mapall.get(mostrepeatindex[k]));
                    indexkeylist.add(valueall);
                }
                String[] indexarr=indexkeylist.toArray(new String[indexkeylist.size()]);
                for(int j=0;j<indexarr.length;j++)
                {
                    if(color==1&&group_id.equals("6"))
                    {
                        String colorstr=colorscan(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("5"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("11"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("13"))
                    {
                        String colorstr=colorscan3(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(group_id.equals("10"))
                    {
                        String colorstr=lightfreq(mostrepeatindex[j]);
                        colorlist.add(colorstr);
                    }
                    else
                    {
                        colorlist.add("1");
                    }

                }
                collist=colorlist.toArray(new String[colorlist.size()]);
                getback=1;
                finish();
                Intent goscanresult=new Intent(MScanProcessCombine.this,MScanResultCombine.class);
                goscanresult.putExtra("group_id",group_id);
                goscanresult.putExtra("time",(i));
                goscanresult.putExtra("result", mostrepeatindex);
                goscanresult.putExtra("index",indexarr);
                goscanresult.putExtra("color",collist);
                goscanresult.putExtra("sound",1);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(goscanresult);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=1;
                finish();
                Intent goscanresult=new Intent(MScanProcessCombine.this,MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(goscanresult);
            }

        }
    }

    /**
     * Single-pick scan that counts picks while the device reports G or B, up to numscn - 1 picks.
     */
    private class scanQprocess1 extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params)
        {
            // i starts at 1, so with the default numscn of 64 the loop makes 63 picks and ends
            // with i at 64, the value sent as time.
            while (i < numscn && !isCancelled())
            {
                // While the status is R the loop spins without picking or advancing i, so R pauses
                // the scan instead of ending it; only reaching numscn or a cancel ends it.
                if(!scanstatus.equals("R"))
                {
                    scanfunctionQ();
                    i++;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            // Ranked by single-pick counts. For example, 63 picks split a:30, b:20, c:13 give
            // result a, b, c and index 30, 20, 13.
            String[] mostrepeatindex=findmostrepeat(mapall);
            // With numscn at 1 or below the loop never picks, the ranking is empty, and the else
            // branch sends the user to MainActivity.
            if (mostrepeatindex.length!=0)
            {
                for(int k=0;k<mostrepeatindex.length;k++)
                {
                    String valueall=Integer.toString(mapall.get(mostrepeatindex[k]));
                    indexkeylist.add(valueall);
                }
                String[] indexarr=indexkeylist.toArray(new String[indexkeylist.size()]);
                for(int j=0;j<indexarr.length;j++)
                {
                    if(color==1&&group_id.equals("6"))
                    {
                        String colorstr=colorscan(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("5"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("11"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("13"))
                    {
                        String colorstr=colorscan3(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(group_id.equals("10"))
                    {
                        String colorstr=lightfreq(mostrepeatindex[j]);
                        colorlist.add(colorstr);
                    }
                    else
                    {
                        colorlist.add("1");
                    }
                }
                collist=colorlist.toArray(new String[colorlist.size()]);
                getback=1;
                finish();
                Intent goscanresult=new Intent(MScanProcessCombine.this,MScanResultCombine.class);
                goscanresult.putExtra("group_id",group_id);
                goscanresult.putExtra("time",(i));
                goscanresult.putExtra("result", mostrepeatindex);
                goscanresult.putExtra("index",indexarr);
                goscanresult.putExtra("color",collist);
                goscanresult.putExtra("sound",1);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(goscanresult);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=1;
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent goscanresult=new Intent(MScanProcessCombine.this,MainActivity.class);
                startActivity(goscanresult);
            }

        }
    }

    /**
     * Same pick limit as scanQprocess1, but it picks only while the status is G.
     */
    private class scanQprocess2 extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params)
        {
            while (i < numscn && !isCancelled())
            {
                // On B or R the loop spins without picking until G returns or the screen is
                // destroyed.
                if (scanstatus.equals("G"))
                {
                    scanfunctionQ();
                    i++;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.finish));
            clearblu();
            String[] mostrepeatindex=findmostrepeat(mapall);
            if(mostrepeatindex.length!=0)
            {
                for(int k=0;k<mostrepeatindex.length;k++)
                {
                    String valueall=Integer.toString(mapall.get(mostrepeatindex[k]));
                    indexkeylist.add(valueall);
                }
                String[] indexarr=indexkeylist.toArray(new String[indexkeylist.size()]);
                for(int j=0;j<indexarr.length;j++)
                {
                    if(color==1&&group_id.equals("6"))
                    {
                        String colorstr=colorscan(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("5"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("11"))
                    {
                        String colorstr=colorscan2(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(color==1&&group_id.equals("13"))
                    {
                        String colorstr=colorscan3(indexarr[j]);
                        colorlist.add(colorstr);
                    }
                    else if(group_id.equals("10"))
                    {
                        String colorstr=lightfreq(mostrepeatindex[j]);
                        colorlist.add(colorstr);
                    }
                    else
                    {
                        colorlist.add("1");
                    }
                }
                collist=colorlist.toArray(new String[colorlist.size()]);
                getback=1;
                finish();
                Intent goscanresult=new Intent(MScanProcessCombine.this,MScanResultCombine.class);
                goscanresult.putExtra("group_id",group_id);
                goscanresult.putExtra("time",(i));
                goscanresult.putExtra("result", mostrepeatindex);
                goscanresult.putExtra("index",indexarr);
                goscanresult.putExtra("color",collist);
                goscanresult.putExtra("sound",1);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(goscanresult);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                getback=1;
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent goscanresult=new Intent(MScanProcessCombine.this,MainActivity.class);
                startActivity(goscanresult);
            }

        }
    }

    /**
     * Listener for single-pick mode at level 0: G and B both show the scanning text and let picks
     * run, while R shows the wait text.
     */
    private void scanQ1()
    {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener()
        {
            public void onDataReceived(byte[] data, String message)
            {

                // Each message updates the shared status first. Anything that is not exactly G, B
                // or R counts toward the no-response limit and leaves the status unchanged.
                if(message.equals("G"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }
                else if(message.equals("B"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }
                else if(message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }
                else
                {
                    noresponse++;
                }
                // The first message that leaves the status out of R starts the task; later
                // messages only change scanstatus, which the running loop reads.
                if(!scanstatus.equals("R"))
                {
                    if(i==1&&!scanstarted)
                    {
                        scanstarted=true;
                        scantask=new scanQprocess1().execute();
                    }
                }
                // After 100 unrecognized messages in total, the session gives up, disconnects and
                // returns to the level list.
                if(noresponse>=100)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=1;
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                    intent.putExtra("group_id",group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Listener for single-pick mode at level 1: only G counts as scanning, so B shows the wait
     * text just as R does.
     */
    private void scanQ2()
    {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener()
        {
            public void onDataReceived(byte[] data, String message)
            {
                if(message.equals("G"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }
                else if(message.equals("B"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }
                else if(message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }
                else
                {
                    noresponse++;
                }
                // Only G starts the task here, which matches its loop, since that loop picks only
                // on G.
                if(scanstatus.equals("G"))
                {
                    if(i==1&&!scanstarted)
                    {
                        scanstarted=true;
                        scantask=new scanQprocess2().execute();
                    }
                }
                if(noresponse>=100)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=1;
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                    intent.putExtra("group_id",group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Adds one uniformly random element of elementsarr to mapall. Math.random() is below 1, so the
     * index stays between 0 and length - 1.
     */
    private void scanfunctionQ()
    {
        String symbol=elementsarr[(int)(Math.random()*elementsarr.length)];
        if(mapall.containsKey(symbol))
        {
            mapall.put(symbol, mapall.get(symbol) + 1);
        }
        else
        {
            mapall.put(symbol,1);
        }
    }

    /**
     * Listener for the Fibonacci mode at level 0. It handles messages like scanQ1 but launches
     * scanprocess3, which runs until R.
     */
    private void scan3()
    {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener()
        {
            public void onDataReceived(byte[] data, String message)
            {
                if(message.equals("G"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }
                else if(message.equals("B"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }
                else if(message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }
                else {
                    noresponse++;
                }
                if(!scanstatus.equals("R"))
                {
                    if(i==1&&!scanstarted)
                    {
                        scanstarted=true;
                        scantask=new scanprocess3().execute();
                    }
                }
                if(noresponse>=100)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=1;
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                    intent.putExtra("group_id",group_id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Listener for the Fibonacci mode at level 1. Like scanQ2 it treats B as waiting, and it
     * launches scanprocess4 only on G.
     */
    private void scan4()
    {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener()
        {
            public void onDataReceived(byte[] data, String message)
            {
                if(message.equals("G"))
                {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }
                else if(message.equals("B"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }
                else if(message.equals("R"))
                {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }
                else {
                    noresponse++;
                }
                if(scanstatus.equals("G"))
                {
                    if(i==1&&!scanstarted)
                    {
                        scanstarted=true;
                        scantask=new scanprocess4().execute();
                    }
                }
                if(noresponse>=100)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    bt.stopService();
                    bt.disconnect();
                    getback=1;
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                    intent.putExtra("group_id",group_id);
                    startActivity(intent);
                }

            }
        });
    }

    // Collects picks in rounds of Fibonacci length; each round's most frequent pick is added to mapall.
    private void fiboscan()
    {
        // Counts this pick toward the current round before checking whether the round is complete.
        fiboint++;
        String symbol=elementsarr[(int)(Math.random()*elementsarr.length)];
        if(mapfibo.containsKey(symbol))
        {
            mapfibo.put(symbol, mapfibo.get(symbol) + 1);
        }
        else
        {
            mapfibo.put(symbol,1);
        }
        // A round closes when its pick count equals its length, and the next length is the sum of
        // the previous two; for example, after rounds of 1, 1, 2 and 3 picks the next round holds
        // 5.
        if(fiboint==fobovalue)
        {
            fobovalue=fibo1+fibo2;
            fibo1=fibo2;
            fibo2=fobovalue;
            // The round winner is the key with the highest count in this round; with ties, the
            // lowest of the tied keys.
            String[] indexfibo=findmostrepeat(mapfibo);
            // valuemost is the winner's count within this round; for example, a 5-pick round a, b,
            // a, c, a adds 3 to a in mapall.
            int valuemost=mapfibo.get(indexfibo[0]);
            if(indexfibo!=null)
            {
                if(mapall.containsKey(indexfibo[0]))
                {
                    mapall.put(indexfibo[0],mapall.get(indexfibo[0])+valuemost);

                }
                else
                {
                    mapall.put(indexfibo[0],valuemost);
                }

            }
            // Reset so the next round starts empty; the scan-wide ranking only ever sees mapall.
            fiboint=0;
            mapfibo.clear();
        }
    }

    // Orders keys by their map value, highest first.
    private static class ValueComparator<K, V extends Comparable<V>>
    implements Comparator<K>
    {
        /**
         * Source map whose values are compared. Every key handed to compare must be in it, because
         * a missing key yields a null value and compareTo then throws.
         */
        Map<K, V> map;

        public ValueComparator(Map<K, V> map)
        {
            this.map = map;
        }

        public int compare(K keyA, K keyB)
        {
            Comparable<V> valueA = map.get(keyA);
            V valueB = map.get(keyB);
            // Arguments are swapped to sort in descending order; equal counts are ordered by key,
            // so TreeMap keeps each of them.
            int c = valueB.compareTo((V) valueA);
            return c != 0 ? c : keyA.toString().compareTo(keyB.toString());
        }
    }

    /**
     * Returns the keys of mapget ordered by count, highest first, with ties ordered by key text;
     * an empty map gives an empty array.
     */
    private String[] findmostrepeat(Map<String, Integer> mapget)
    {
        ValueComparator comparator = new ValueComparator(mapget);

        // Tied counts are ordered by key, so the TreeMap holds every key. For example, {a:3, b:3,
        // c:1} gives a, b, c.
        Map<String,Integer> sorted_map = new TreeMap<String,Integer>(comparator);
        // putAll places each key through the comparator, which reads counts from mapget, so
        // sorted_map is used only for its key order.
        sorted_map.putAll(mapget);
        List<String> finalresult0=new ArrayList<String>(sorted_map.keySet());
        return finalresult0.toArray(new String[finalresult0.size()]);
    }

    /**
     * Back disconnects, shows the dialog for 2 s and then goes to the level list; the back key is
     * consumed here, and other keys are passed on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // bt exists only when a device is configured, so the disconnect runs only then.
            if(!mscan.equals("No device"))
            {
                clearblu();
            }
            dialog.show();
            new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        dialog.dismiss();
                        getback=1;
                        finish();
                        Intent intent=new Intent(MScanProcessCombine.this,MScanListLevel.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        intent.putExtra("group_id",group_id);
                        startActivity(intent);
                    }
                },
            2000);
            // Returning true stops the default back handling, which would otherwise finish the
            // screen at once, before the delayed exit.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the service and drops the link. It needs bt, so it is reached only once a device was
     * configured.
     */
    private void clearblu()
    {
        bt.stopService();
        bt.disconnect();
    }

    /**
     * cancel(true) makes isCancelled true, so each loop exits at its next check, and a cancelled
     * task runs onCancelled instead of onPostExecute, so no result screen opens afterwards. bt is
     * stopped only if it was created.
     */
    public void onDestroy()
    {
        if(scantask!=null){
            scantask.cancel(true);
        }
        if(bt!=null)
        {
            bt.stopService();
        }
        super.onDestroy();
    }

    /**
     * Draws indexscan times from colors 1 to 7 and returns the most frequent one; indexscan is a
     * count in decimal text. For example, "4" with draws 2, 5, 2, 7 returns "2". A count of 0
     * leaves mapcol empty and returns "1".
     */
    private String colorscan(String indexscan)
    {
        int sizelist=Integer.parseInt(indexscan);
        mapcol.clear();
        String[] collist={"1","2","3","4","5","6","7"};
        for(int x=0;x<sizelist;x++)
        {

            // A new Random is made for each draw, and each draw is uniform over the listed values.
            String colelement=collist[(new Random().nextInt(collist.length))];
            if(mapcol.containsKey(colelement))
            {
                mapcol.put(colelement, mapcol.get(colelement) + 1);
            }
            else
            {
                mapcol.put(colelement,1);
            }
        }
        String[] colorarr=findmostrepeat(mapcol);
        // With ties the first entry is the lowest of the top values.
        if (colorarr.length!=0)
        {
            return colorarr[0];
        }
        return "1";
    }

    /**
     * Same procedure as colorscan over the three values 1 to 3; groups 5 and 11 use it.
     */
    private String colorscan2(String indexscan)
    {
        int sizelist=Integer.parseInt(indexscan);
        mapcol.clear();
        String[] collist={"1","2","3"};
        for(int x=0;x<sizelist;x++)
        {

            String colelement=collist[(new Random().nextInt(collist.length))];
            if(mapcol.containsKey(colelement))
            {
                mapcol.put(colelement, mapcol.get(colelement) + 1);
            }
            else
            {
                mapcol.put(colelement,1);
            }
        }
        String[] colorarr=findmostrepeat(mapcol);
        if (colorarr.length!=0)
        {
            return colorarr[0];
        }
        return "1";
    }

    /**
     * Same procedure over the values 1 to 15. Ties go by text order, so in a tie between 10 and 2
     * the value "10" is returned, because "10" sorts before "2".
     */
    private String colorscan3(String indexscan)
    {
        int sizelist=Integer.parseInt(indexscan);
        mapcol.clear();
        String[] collist={"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
        for(int x=0;x<sizelist;x++)
        {

            String colelement=collist[(new Random().nextInt(collist.length))];
            if(mapcol.containsKey(colelement))
            {
                mapcol.put(colelement, mapcol.get(colelement) + 1);
            }
            else
            {
                mapcol.put(colelement,1);
            }
        }
        String[] colorarr=findmostrepeat(mapcol);
        if (colorarr.length!=0)
        {
            return colorarr[0];
        }
        return "1";
    }

    /**
     * Looks up the element row whose element_id matches id and returns its column 7 as text, or
     * lightaldefv as text when that column is null or empty.
     */
    private String lightfreq(String id)
    {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String light_value=null;
        try
        {
            // The id is bound as an argument to LIKE; an id without % or _ matches only that text,
            // with ASCII letters compared regardless of case in SQLite.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{id});
            cursor_library.moveToFirst();
            if (cursor_library != null)
            {
                // With several matching rows the loop keeps overwriting light_value, so the last
                // row wins; with none, it stays null.
                if (cursor_library.moveToFirst()) {
                    do {
                        String col = cursor_library.getString(7);
                        if (col!= null && !col.isEmpty())
                        {
                            light_value = col;
                        } else
                        {
                            light_value=String.valueOf(lightaldefv);
                        }
                    } while (cursor_library.moveToNext());
                }
            }
        }
        catch (SQLiteException e)
        {
            // On a query error the user sees a toast, and the method still returns whatever was
            // read before the error, which is null if nothing was.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally
        {
            // The cursor and the database are closed on every path; each call opens a new helper
            // and database.
            if (cursor_library != null)
            {
                cursor_library.close();
            }
            sql_library.close();
        }
        return light_value;
    }

    /**
     * A pause not caused by a deliberate exit, with getback still 0, such as switching to another
     * app, ends the screen; onDestroy then cancels the task.
     */
    protected void onPause()
    {
        super.onPause();
        if(getback==0)
        {
            finish();
        }
    }
}
