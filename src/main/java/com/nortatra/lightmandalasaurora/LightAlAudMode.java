/*
 * Connects over Bluetooth serial to the stored light device and sends a command that switches a
 * mode on or off, chosen by the func extra, then returns to LightAlFreqAudioMode. onCreate
 * redirects to MainSetting when no device is stored; otherwise it starts BluetoothSPP and waits
 * for the connection listener. Once connected, a 2 s delay precedes the send, and goback waits
 * another 2 s behind a blocking dialog before clearblu closes the link and the next screen opens.
 * getback guards onPause: until it is 2, leaving the screen kills the whole process.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.Locale;

public class LightAlAudMode extends Activity {
    private int lang;
    private TextView status;
    private BluetoothSPP bt;
    /**
     * Device key read from the mlight setting. The "No device" default marks that none is set up
     * and also tells clearblu that bt was never created.
     */
    private String mlight;
    // flag : 1 == activate, otherwise deactivate
    private int func=0;
    private Dialog dialog;
    //flag: 0 == pause and kill process, 2 == moved to another activity
    private int getback = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        lang = sharedPref.getInt("language", 0);
        mlight = sharedPref.getString("mlight","No device");
        // A missing extra gives 0, which takes the deactivate branch.
        func =getIntent().getIntExtra("func",0);
        // Config language
        Configuration config = new Configuration();
        if (lang == 0)
            config.locale = Locale.ENGLISH;
        else if (lang == 1)
            config.locale = new Locale("zh", "TW");
        else if (lang == 2)
            config.locale = Locale.JAPANESE;
        else if (lang == 3)
            config.locale = new Locale("ru", "RU");
        else if (lang == 4)
            config.locale = new Locale("hu", "HU");
        else if(lang ==5)
            config.locale =new Locale("vi", "VN");
        else if(lang ==6)
            config.locale =Locale.CHINESE;
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mscanprocess);
        LinearLayout underbar=findViewById(R.id.underbar);
        underbar.setVisibility(View.GONE);
        TextView headscanning=findViewById(R.id.headscanning);
        headscanning.setText(getResources().getString(R.string.audiom));
        ImageView imageView =(ImageView) findViewById(R.id.elemenetlogo);
        imageView.setImageResource(R.drawable.lightalfreq);

        status=(TextView)findViewById(R.id.status);

        // Keeps the screen on for the few seconds the connection and send take.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        // The user cannot dismiss this dialog; only the code paths below close it.
        dialog.setCancelable(false);
        dialog.show();
        if(mlight.equals("No device")){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            // Set before finish so the onPause that follows does not kill the process.
            getback = 2;
            dialog.dismiss();
            finish();//finish when screen is done delete activity from stack
            Intent i = new Intent(LightAlAudMode.this, MainSetting.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(i);

        }
        else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            // startService(false) and autoConnect use the stored device key, and results arrive
            // through the listener set below.
            bt.startService(false);
            bt.autoConnect(mlight);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Timeline from a connection at t = 0: the command goes out at 2 s, goback
                    // then shows the dialog, and at 4 s clearblu runs and the next screen starts.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if(func ==1) {
                                // For activate, "U" goes first and "H#FF0D0D" follows 2 s later.
                                // That runnable is posted just before goback's runnable with the
                                // same 2 s delay, so it runs before clearblu disconnects.
                                bt.send("U");
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        bt.send("H#FF0D0D");
                                    }
                                }, 2000);
                                status.setText(getResources().getString(R.string.activate));
                            }
                            else {
                                // Deactivate is a single send with no follow-up.
                                bt.send("I");
                                status.setText(getResources().getString(R.string.deactivate));
                            }
                            goback();
                        }
                    }, 2000);
                }

                // Disconnects are ignored here; cleanup happens only through clearblu.
                public void onDeviceDisconnected() {
                }

                public void onDeviceConnectionFailed() {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
                    getback = 2;
                    dialog.dismiss();
                    finish();
                    Intent i =new Intent(LightAlAudMode.this,LightAlFreqAudioMode.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                }
            });
        }
    }
    /**
     * Guarded on mlight because bt exists only when a device was stored. stopService and
     * disconnect run from goback and again from onDestroy.
     */
    private void clearblu(){
        if(!mlight.equals("No device")){
            bt.stopService();
            bt.disconnect();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        clearblu();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not leave at once; it goes through goback's 2 s delayed cleanup.
            goback();
        }
        return super.onKeyDown(keyCode, event);
    }
    // make sure to kill process
    @Override
    protected void onPause(){
        super.onPause();
        // getback stays 0 until a redirect or goback sets it to 2, so pausing before then, for
        // example by leaving to the home screen while connecting, ends the process.
        if(getback ==0){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Shows the dialog, then after 2 s closes the Bluetooth link, sets getback so the coming pause
     * is harmless, and replaces this screen with LightAlFreqAudioMode.
     */
    private void goback(){
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                clearblu();
                dialog.dismiss();
                getback = 2;
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent i =new Intent(LightAlAudMode.this,LightAlFreqAudioMode.class);
                startActivity(i);
            }
        }, 2000);
    }
}
