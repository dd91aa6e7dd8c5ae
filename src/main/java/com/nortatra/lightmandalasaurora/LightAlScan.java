/*
 * Runs a Bluetooth serial scanning screen. It reads saved settings, applies the chosen language
 * and connects to the saved device, then turns single-letter messages from that device into a
 * status text and a background colour. Once connected it sends "O" after two seconds, and
 * startsend makes the first qualifying reading after a reset send "QA" only once. Cancel and the
 * back key share one shutdown: send "Q", wait two seconds, close the link and return to one of two
 * main screens chosen by lightalve. getback marks these planned exits so that onPause does not
 * kill the process.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.Locale;

public class LightAlScan extends Activity {
    private BluetoothSPP bt;
    private RelativeLayout layourc;
    private int lang;
    private String mscan;
    /**
     * Loaded from settings. 0 or 1 picks the message listener in scanprocess, and any other value
     * installs no listener.
     */
    private int levelscan;
    private TextView status;
    /**
     * 0 selects the alchemy header and logo and LightAlMain as the exit screen. Any other value
     * selects the frequency header and logo and LightAlMainFreq.
     */
    private int lightalve=0;
    /**
     * Stays 0 until a planned exit sets it to 2 just before finish. While it is 0, onPause ends
     * the whole process.
     */
    private int getback=0;

    /**
     * Becomes 1 once "QA" has been sent, and a "wait" reading sets it back to 0. This makes "QA"
     * go out once per unbroken run of scanning readings.
     */
    private int startsend = 0;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode thread checks for the main thread, on which the rest of this activity
        // runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences mainscreen = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = mainscreen.getInt("language", 0);

        // "No device" is the sentinel for an unset device and is tested again in clearblu.
        mscan = mainscreen.getString("mscan", "No device");

        levelscan = mainscreen.getInt("levelscan", 0);

        lightalve = mainscreen.getInt("lightalver",0);

        Configuration config = new Configuration();
        // Language codes 0 to 6 map to locales. Any other code leaves config.locale unset.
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
        // Must run before setContentView so that the layout and strings load in the chosen
        // language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanprocess);

        if (lightalve==0){
            TextView headscanning = (TextView) findViewById(R.id.headscanning);
            headscanning.setText(getResources().getString(R.string.lightalchemy));
            ImageView elemenetlogo = (ImageView) findViewById(R.id.elemenetlogo);
            elemenetlogo.setImageResource(R.drawable.icomlight);
        }else{
            TextView headscanning = (TextView) findViewById(R.id.headscanning);
            headscanning.setText(getResources().getString(R.string.lightalfreq));

            ImageView elemenetlogo = (ImageView) findViewById(R.id.elemenetlogo);
            elemenetlogo.setImageResource(R.drawable.lightalfreq);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //get layout
        layourc = (RelativeLayout) findViewById(R.id.layourc);

        //dialog
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        status = (TextView) findViewById(R.id.status);
        // The loading dialog stays up until the connection succeeds, fails, or no device is set.
        dialog.show();

        if (mscan.equals("No device")) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG);
            toast.show();
            // getback is set before finish so that the onPause that follows does not kill the
            // process before MainSetting starts.
            getback = 2;
            dialog.dismiss();
            finish();
            Intent intent = new Intent(LightAlScan.this, MainSetting.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(intent);
        } else {
            //set up Bluetooth SPP
            bt = new BluetoothSPP(this);
            // The service is set up and started before autoConnect, which is given the saved
            // device from mscan.
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Delays the "O" by two seconds, while scanprocess installs the listener at
                    // once, so replies are handled as soon as they come.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            bt.send("O");
                        }
                    }, 2 * 1000);
                    dialog.dismiss();
                    scanprocess();
                }

                public void onDeviceDisconnected() {
                }

                // On failure the user gets a toast and is sent back to the main screen that
                // matches lightalve, with getback set so onPause lets the exit through.
                public void onDeviceConnectionFailed() {

                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT);
                    toast.show();
                    getback = 2;
                    dialog.dismiss();
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    if (lightalve==0){
                        Intent it = new Intent(LightAlScan.this, LightAlMain.class);
                        startActivity(it);
                    }else{
                        Intent it = new Intent(LightAlScan.this, LightAlMainFreq.class);
                        startActivity(it);
                    }
                }
            });
        }

        //process for cancel
        ImageButton cancelbutton = (ImageButton)findViewById(R.id.imageButton1);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // The dialog blocks input while "Q" is sent. The link is closed only after two
                // seconds, which leaves time for "Q" to go out.
                dialog.show();
                bt.send("Q");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        dialog.dismiss();
                        getback = 2;
                        finish();
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        if (lightalve==0){
                            Intent it = new Intent(LightAlScan.this, LightAlMain.class);
                            startActivity(it);
                        }else{
                            Intent it = new Intent(LightAlScan.this, LightAlMainFreq.class);
                            startActivity(it);
                        }
                    }
                }, 2 * 1000);
            }
        });
    }

    /**
     * Installs the reading handler for the saved level. "R" always means wait: red background,
     * startsend reset. At level 0, "G" and "B" both mean scanning. At level 1, "B" counts as wait
     * and only "G" means scanning. Example at level 0: the readings R, G, B, R, G send "QA" twice,
     * on the first G and again on the G after the second R.
     */
    private void scanprocess() {
        //receive
        if (levelscan == 0) {
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals("R")) {
                        status.setText(getResources().getString(R.string.wait));
                        layourc.setBackgroundResource(R.drawable.bgr);
                        startsend = 0;
                    } else if (message.equals("G")) {
                        if (startsend == 0) {
                            bt.send("QA");
                            startsend = 1;
                        }
                        status.setText(getResources().getString(R.string.scanning));
                        layourc.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals("B")) {
                        if (startsend == 0) {
                            bt.send("QA");
                            startsend = 1;
                        }
                        status.setText(getResources().getString(R.string.scanning));
                        layourc.setBackgroundResource(R.drawable.bgb);
                    }
                }
            });
        } else if (levelscan == 1) {
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals("R")) {
                        status.setText(getResources().getString(R.string.wait));
                        layourc.setBackgroundResource(R.drawable.bgr);
                        startsend = 0;
                    } else if (message.equals("B")) {
                        status.setText(getResources().getString(R.string.wait));
                        layourc.setBackgroundResource(R.drawable.bgb);
                        startsend = 0;
                    } else if (message.equals("G")) {
                        if (startsend == 0) {
                            bt.send("QA");
                            startsend = 1;
                        }
                        status.setText(getResources().getString(R.string.scanning));
                        layourc.setBackgroundResource(R.drawable.bgg);
                    }
                }
            });
        }
    }
    /**
     * bt exists only when a device was saved, so the same sentinel test guards both the stop and
     * the disconnect.
     */
    private void clearblu() {
        if (!mscan.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Closes the link on every destroy, including exits that never went through cancel or
        // back.
        clearblu();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Same shutdown as the cancel button. The back key is consumed here and not
                // passed to super.
                dialog.show();
                bt.send("Q");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        dialog.dismiss();
                        getback = 2;
                        finish();
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        if (lightalve==0){
                            Intent it = new Intent(LightAlScan.this, LightAlMain.class);
                            startActivity(it);
                        }else{
                            Intent it = new Intent(LightAlScan.this, LightAlMainFreq.class);
                            startActivity(it);
                        }
                    }
                }, 2 * 1000);
                // Returning true also means super never sees the back key, so the activity is not
                // finished before the delayed shutdown runs.
                return true;
        }

        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause() {
        // Any pause not preceded by a planned exit, such as leaving for another app, ends the
        // process instead of pausing the screen.
        if (getback==0){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onPause();
    }
}
