/*
 * Connects over Bluetooth serial to the device saved under "mscan" and sends it a bind command,
 * then closes. The command is built from the address of the bonded device whose name matches
 * "mlight". onCreate reads both names and the language from the "setting" preferences, applies the
 * locale and builds the command. It then shows a loading dialog the user cannot dismiss and starts
 * BluetoothSPP with auto-connect; the connection listener runs a timed sequence that ends the
 * activity. The getback field is shared with onPause: each deliberate exit sets it to 2 first, and
 * a pause while it is still 0 kills the process.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.Locale;
import java.util.Set;

public class LightAlParingSetup extends Activity {
    private TextView status;
    /**
     * Stays 0 until a deliberate exit; onPause kills the whole process while it is 0, and 2 lets
     * the activity close normally.
     */
    private int getback = 0;
    private  String mscan,mlight;
    private BluetoothSPP bt;
    /**
     * Stays null when no bonded device's name equals mlight; the connected sequence then skips
     * sending it.
     */
    private String codesend;
    private int lang;
    private RelativeLayout layourc;
    private Dialog dialog;
    private LinearLayout underbar;
    protected void onCreate (Bundle bundle) {
        super.onCreate(bundle);
        // Lifts all StrictMode thread checks, so disk or network work on the main thread raises no
        // policy penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        lang = sharedPref.getInt("language",0);
        mscan = sharedPref.getString("mscan","No device");
        mlight = sharedPref.getString("mlight","No device");

        Configuration config = new Configuration();
        // Maps the stored language index 0–6 to a locale, and any other index sets none. Resources
        // are updated before setContentView, so the layout inflates with strings for that locale.
        if (lang==0) {
            config.locale = Locale.ENGLISH;
        }else if(lang==1){
            config.locale = new Locale("zh","TW");
        }else if(lang==2){
            config.locale = Locale.JAPANESE;
        }else if(lang==3){
            config.locale = new Locale("ru", "RU");
        }else if(lang==4){
            config.locale = new Locale("hu", "HU");
        }else if(lang==5){
            config.locale = new Locale("vi", "VN");
        }else if(lang==6){
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanprocess);

        // "No device" is the preference default and means no light has been chosen yet.
        if (!mlight.equals("No device")) {

            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice pairedDevice : pairedDevices) {
                // Build the bind command from the address of the paired light device
                String pairedName = pairedDevice.getName();
                // Example: address 00:11:22:33:44:55 becomes 001122334455, the comma at index 4
                // gives 0011,22334455, the comma at index 7 gives 0011,22,334455, and bindcom is
                // AT+BIND=0011,22,334455.
                String pairedaddress = pairedDevice.getAddress().toString().replace(":","");
                StringBuilder sb = new StringBuilder(pairedaddress);
                sb.insert(4, ',');
                sb.insert(7, ',');
                 String bindcom="AT+BIND="+sb;
                // The command is built for every bonded device but kept only on a name match; if
                // several devices share that name, the last one in the set wins.
                if (mlight.equals(pairedName)) {
                    codesend = bindcom;
                }
            }
        }else{
            // Tell the user about what he should do
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            // getback is set before finish() so that the onPause which follows does not kill the
            // process.
            getback = 2;
            finish();
            overridePendingTransition(R.anim.slide_down_info,R.anim.no_change);

        }
        TextView head= (TextView)  findViewById(R.id.headscanning);
        head.setText(getResources().getString(R.string.biofeedbackscan));
        ImageView logo = (ImageView) findViewById(R.id.elemenetlogo);
        logo.setImageResource(R.drawable.icomlight);
        underbar = (LinearLayout)  findViewById(R.id.underbar);
        underbar.setVisibility(View.GONE);
        status= (TextView)  findViewById(R.id.status);
        status.setText(getResources().getString(R.string.donotinterupt));
        Window window = LightAlParingSetup.this.getWindow();
        // Keeps the screen on for the roughly 20 seconds of the connect-and-send sequence.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layourc = (RelativeLayout) findViewById(R.id.layourc);
        layourc.setBackgroundResource(R.drawable.bgr);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        // The dialog closes only when a connection is made or in onDestroy.
        dialog.setCancelable(false);
        dialog.show();

        if (mscan.equals("No device")) {
            // Tell the user about what he should do
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            getback = 2;
            finish();
            overridePendingTransition(R.anim.slide_down_info,R.anim.no_change);

        // BLUETOOTH PROCESS
        }else {

            // bt is created only on this branch, so clearblu tests the same mscan condition before
            // using it.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);

            bt.autoConnect(mscan);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Do something when successfully connected
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bt.send("C");
                            layourc.setBackgroundResource(R.drawable.bgb);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    layourc.setBackgroundResource(R.drawable.bgg);
                                    if (codesend != null) bt.send(codesend);
                                    status.setText(getResources().getString(R.string.finish));
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getback=2;
                                            finish();
                                            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                                        }
                                    }, 5000);
                                }
                            }, 14000);
                        }
                    }, 1000);
                    // Runs at once on connection, before any of the delayed steps.
                    dialog.dismiss();
                }

                public void onDeviceDisconnected() {
                }

                // On a failed connect it shows a short toast and leaves with getback set, so the
                // process stays alive.
                public void onDeviceConnectionFailed() {
                    // Do something when connection failed
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT).show();
                    getback=2;
                    finish();
                    overridePendingTransition(R.anim.slide_down_info,R.anim.no_change);
                }
            });
        }
    }

    /**
     * Stops and disconnects the serial service, but only when a scan device was configured and bt
     * therefore exists.
     */
    private void clearblu(){
        if (!mscan.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    public void onDestroy() {
        // Closes the loading dialog before the activity window goes away.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
        clearblu();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause() {
        super.onPause();
        // Any pause that is not one of the activity's own exits, such as the user leaving
        // mid-pairing, ends the whole app process.
        if (getback==0) {
            android.os.Process.killProcess(android.os.Process.myPid());

        }
    }


}
