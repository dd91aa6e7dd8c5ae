/*
 * Sends a manually typed frequency to the stored panel over a Bluetooth serial link. onCreate
 * reads the stored device and language and, when a device is stored, connects through
 * BluetoothSPP. It also wires a spinner that picks the target panel and buttons that build text
 * commands from the typed value. Commands are sent only while connectstat is 1, which the
 * connection callback sets. Leaving by the home button or the back key sends "B0," first, and
 * clearblu sends it as well and shuts the link down when the screen is destroyed or the connection
 * fails.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.Locale;

public class LPanelCustomManual extends Activity {

    /**
     * Created only when a device is stored. Every use is behind either connectstat, which only
     * this object's listener sets, or the lpanel check in clearblu.
     */
    private BluetoothSPP bt;
    private EditText edit1;
    private Dialog dialog;
    /**
     * "No device" is the default when nothing is stored, and the code treats it as the marker for
     * no panel set up.
     */
    private String lpanel;
    private int lang;
    /**
     * Spinner index: 0 sends to both panels with "B", 1 to the LED panel with "E", 2 to the laser
     * panel with "L". It is 0 until a selection arrives.
     */
    private int seclight = 0;
    private ImageButton imgButton7;
    /**
     * Becomes 1 in onDeviceConnected and gates every send from the buttons and the back key.
     */
    private int connectstat = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Keeps the soft keyboard closed when the screen opens, even though the frequency field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences save = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = save.getInt("language", 0);
        lpanel = save.getString("lpanel", "No device");
        Configuration config = new Configuration();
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
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_lpanelmanual);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // This blocking dialog stays up until the connection succeeds or fails. With no stored
        // device it is dismissed right away after the toast.
        dialog.show();
        if (lpanel.equals("No device")) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG);
            toast.show();
            dialog.dismiss();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // The stored device value from preferences is passed straight to autoConnect.
            bt.autoConnect(lpanel);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    // The screen is kept on only once a connection exists.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                public void onDeviceDisconnected() {

                }

                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    // A failed connection goes through the same shutdown as leaving the screen.
                    clearblu();
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        edit1 = (EditText) findViewById(R.id.freq);
        // The field starts at "0", so pressing Send before typing sends a zero frequency.
        edit1.setText("0");
        imgButton7 = (ImageButton) findViewById(R.id.imageButton7);
        Spinner spinner = (Spinner) findViewById(R.id.listselector);
        ArrayList spinnerArray = new ArrayList();
        spinnerArray.add("LED Panel & Laser Panel");
        spinnerArray.add("LED Panel");
        spinnerArray.add("Laser Panel");
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Takes the spinner position directly, so the order of the three labels above
                // fixes which prefix is used.
                seclight = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ImageButton home = (ImageButton) findViewById(R.id.imageButton2);
        ImageButton sendbutton = (ImageButton) findViewById(R.id.imageButton5);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectstat == 1) {
                    // "B0," is sent before leaving. The same command is sent again by clearblu
                    // when onDestroy runs.
                    bt.send("B0,");
                    finish();
                } else {
                    finish();
                }
            }
        });
        sendbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectstat == 1) {
                    String stringfreq = edit1.getText().toString();
                    // Any value above 18000 is replaced by the fixed command "B5000," whatever
                    // panel is selected. Empty or non-numeric text sends nothing.
                    float freq;
                    try {
                        freq = Float.parseFloat(stringfreq);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (freq > 18000) {
                        bt.send("B5000,");
                    } else {
                        if (seclight == 0) {
                            // The text goes out exactly as typed. For example, "440" with LED
                            // Panel selected sends "E440,", and "440.50" stays "E440.50,". A
                            // negative value such as "-5" passes, because only the upper limit is
                            // checked.
                            bt.send("B" + stringfreq + ",");
                        } else if (seclight == 1) {
                            bt.send("E" + stringfreq + ",");
                        } else if (seclight == 2) {
                            bt.send("L" + stringfreq + ",");
                        }
                    }
                }
            }
        });
        imgButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectstat == 1) {
                    // A single "A" with no trailing comma, unlike the frequency commands.
                    bt.send("A");
                }
            }
        });
    }

    /**
     * Guarded by the stored-device check rather than connectstat, so once bt exists it sends
     * "B0,", stops the service and disconnects even if no connection was made.
     */
    private void clearblu() {
        if (!lpanel.equals("No device")) {
            bt.send("B0,");
            bt.stopService();
            bt.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs however the screen ends, so the link is released whether the user left by the home
        // button, the back key or the system.
        clearblu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same exit as the home button: "B0," is sent first only when connected, and the event
            // still reaches the superclass.
            if (connectstat == 1) {
                bt.send("B0,");
                finish();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
