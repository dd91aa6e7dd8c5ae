/*
 * Connects over Bluetooth serial to the stored scan device and sends a single on or off command
 * picked by the func extra, then returns to one of two menus chosen by the lightalver setting.
 * Without a stored device it redirects to MainSetting; otherwise BluetoothSPP connects and its
 * listener drives the rest. After a connection, a 2 s wait precedes the send, then goback holds a
 * blocking dialog for 2 s more before clearblu closes the link and the menu opens. Until getback
 * is set to 2, any onPause kills the process.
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

public class LightAlBiofeedback extends Activity {
    private int lang;
    private TextView status;
    private BluetoothSPP bt;
    /**
     * Device key from the mscan setting; "No device" means none is set up, and in that case bt is
     * never created.
     */
    private String mscan;
    // func: 1 == activate, otherwise deactivate
    // lightalve: 1 == return to LightAlMainFreq, otherwise LightAlMain
    private int func=0,lightalve=0;
    /**
     * Shown while connecting and during goback. It cannot be cancelled, so only code dismisses it.
     */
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
        mscan = sharedPref.getString("mscan","No device");
        // Read once here; both exit paths use it to pick LightAlMainFreq for 1 and LightAlMain for
        // anything else.
        lightalve=sharedPref.getInt("lightalver",0);

        // Defaults to 0 when the extra is absent, which sends the deactivate command.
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
        // The locale is applied before setContentView so the layout and strings below use it; a
        // lang outside 0 to 6 leaves the locale unset.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mscanprocess);
        LinearLayout underbar=findViewById(R.id.underbar);
        underbar.setVisibility(View.GONE);
        TextView headscanning=findViewById(R.id.headscanning);
        headscanning.setText(getResources().getString(R.string.biofeedbackscan));
        ImageView imageView =(ImageView) findViewById(R.id.elemenetlogo);
        imageView.setImageResource(R.drawable.icomlight);

        status=(TextView)findViewById(R.id.status);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        if(mscan.equals("No device")){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            // Marked before finish so the pause that follows does not end the process.
            getback = 2;
            dialog.dismiss();
            finish();//finish when screen is done delete activity from stack
            Intent i = new Intent(LightAlBiofeedback.this, MainSetting.class);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            startActivity(i);

        }
        else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // The connection outcome comes back through the listener, and nothing is sent until
            // onDeviceConnected.
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Waits 2 s after connecting before sending. For example, a connection at t =
                    // 0 gives the send at 2 s and the menu at 4 s, once goback's own delay has
                    // run.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if(func ==1) {
                                // One send per run, either "O" or "F" depending on func; the
                                // status text shows which branch ran.
                                bt.send("O");
                                status.setText(getResources().getString(R.string.activate));
                            }
                            else {
                                bt.send("F");
                                status.setText(getResources().getString(R.string.deactivate));
                            }
                            goback();
                        }
                    }, 2000);
                }

                // Disconnect events are ignored; teardown goes through clearblu.
                public void onDeviceDisconnected() {
                }

                public void onDeviceConnectionFailed() {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    // getback = 2 before finish keeps onPause from killing the process. The return
                    // screen follows the same lightalve rule as goback.
                    getback = 2;
                    dialog.dismiss();
                    finish();
                    if (lightalve == 1) {
                        Intent i =new Intent(LightAlBiofeedback.this,LightAlMainFreq.class);
                        startActivity(i);
                    }
                    else {
                        Intent i =new Intent(LightAlBiofeedback.this,LightAlMain.class);
                        startActivity(i);
                    }
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                }
            });
        }
    }
    /**
     * bt is created only when mscan is set, so the same check protects these calls. goback and
     * onDestroy both call it.
     */
    private void clearblu(){
        if(!mscan.equals("No device")){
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
            // Back is routed through goback, so the screen leaves only after the 2 s cleanup.
            goback();
        }
        return super.onKeyDown(keyCode, event);
    }
    // make sure to kill process
    @Override
    protected void onPause(){
        super.onPause();
        // Any pause while getback is still 0, such as leaving the app while the connection is
        // pending, kills the process.
        if(getback ==0){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Shows the dialog, and after 2 s closes Bluetooth, sets getback to 2 so the pause caused by
     * finish is allowed, and opens the menu picked by lightalve.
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
                if (lightalve == 1) {
                    Intent i =new Intent(LightAlBiofeedback.this,LightAlMainFreq.class);
                    startActivity(i);
                }
                else {
                    Intent i =new Intent(LightAlBiofeedback.this,LightAlMain.class);
                    startActivity(i);
                }
            }
        }, 2000);
    }
}
