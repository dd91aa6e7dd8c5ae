/*
 * Runs a manual speed control for a Bluetooth device saved in settings. onCreate applies the
 * stored language, shows a blocking loading dialog and auto-connects through BluetoothSPP; the
 * connection callbacks set connectstat and dismiss the dialog. The start, up and down buttons
 * change the level in freqgp and send it multiplied by eight as text, and each press locks all
 * three buttons for one second through the shared timer. Every exit path sends "0" when connected,
 * finishes and opens MainActivity; onDestroy cancels the timer and tears down the connection.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GPCustomManual extends Activity {
    /**
     * Value passed to autoConnect, or the "No device" sentinel, which also means bt was never
     * created.
     */
    private String gplate;
    private int lang;
    private BluetoothSPP bt;
    /**
     * Set to 1 only in onDeviceConnected and never reset here, so it stays 1 even after a
     * disconnect.
     */
    private int connectstat = 0;
    private Dialog dialog;
    /**
     * Level shown on screen: 0 when stopped, otherwise 5 to 14. The sent value is level times 8,
     * so 5 sends "40" and 14 sends "112".
     */
    private int freqgp = 0;
    /**
     * 1 while running; up and down do nothing unless this is 1.
     */
    private int startstate = 0;
    private TextView showfreq;
    private ImageButton buttonup;
    private ImageButton buttodown;
    private ImageButton imgButtonstart;
    /**
     * Set to 1 before a deliberate exit so that onPause does not run its own exit a second time.
     */
    private int getback = 0;
    /**
     * One timer shared by all three buttons; onDestroy cancels it, and it cannot be scheduled
     * after that.
     */
    private final Timer buttontimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts every StrictMode thread check for the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences shared = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = shared.getInt("language", 0);
        gplate = shared.getString("gplate", "No device");
        Configuration config = new Configuration();
        // Indexes 0 to 6 pick a locale; any other value leaves config.locale unset.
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
        // Applied before setContentView so the layout inflates with strings for the chosen locale.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_gpmanual);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The dialog cannot be cancelled; it closes only on connect, on connection failure, or at
        // once when no device is saved.
        dialog.show();
        // With no saved device, bt stays null and connectstat stays 0, so the start button does
        // nothing and startstate never becomes 1.
        if (gplate.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(gplate);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                @Override
                public void onDeviceConnected(String s, String s1) {
                    // Enables the start button and makes each exit path send "0" first.
                    connectstat = 1;
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                @Override
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    // Sends "0", then stops the service and disconnects.
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnecttogp), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDeviceDisconnected() {
                }
            });
        }


        showfreq = findViewById(R.id.showfreq);
        showfreq.setText("0");
        buttonup = findViewById(R.id.btnup);
        buttonup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startstate == 1) {
                    // Caps the level at 14: 13 goes to 14 and sends "112"; at 14 only a toast
                    // appears, but the buttons still lock for a second.
                    if (freqgp >= 14) {
                        Toast.makeText(getApplicationContext(), "Maximum speed!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Start sets the level to 5, and reaching 0 clears startstate, so a
                        // running level is normally already at least 5; this guard jumps anything
                        // lower straight to 5.
                        if (freqgp < 5) {
                            freqgp = 5;
                        } else {
                            freqgp++;
                        }
                        bt.send(String.valueOf(freqgp * 8));
                        showfreq.setText(String.valueOf(freqgp));
                    }
                    // Locks all three buttons for 1000 ms. The TimerTask runs on the timer's own
                    // thread, so re-enabling goes through runOnUiThread.
                    buttonup.setEnabled(false);
                    buttodown.setEnabled(false);
                    imgButtonstart.setEnabled(false);
                    buttontimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GPCustomManual.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buttonup.setEnabled(true);
                                    buttodown.setEnabled(true);
                                    imgButtonstart.setEnabled(true);
                                }
                            });
                        }
                    }, 1000);
                }
            }
        });
        buttodown = findViewById(R.id.btndown);
        buttodown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startstate == 1) {
                    // Steps down by one above 5, for example 6 to 5 sends "40"; at 5 the level
                    // drops straight to 0 and "0" is sent.
                    if (freqgp > 5) {
                        freqgp--;
                    } else {
                        freqgp = 0;
                    }
                    bt.send(String.valueOf(freqgp * 8));
                    showfreq.setText(String.valueOf(freqgp));

                    // Reaching 0 returns to the stopped state and swaps the icon back to start.
                    if (freqgp == 0) {
                        startstate = 0;
                        freqgp = 0;
                        showfreq.setText("0");
                        imgButtonstart.setImageResource(R.drawable.gpstart);
                        Toast.makeText(getApplicationContext(), "Stop!", Toast.LENGTH_SHORT).show();
                    }
                    buttonup.setEnabled(false);
                    buttodown.setEnabled(false);
                    imgButtonstart.setEnabled(false);
                    buttontimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GPCustomManual.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buttonup.setEnabled(true);
                                    buttodown.setEnabled(true);
                                    imgButtonstart.setEnabled(true);
                                }
                            });
                        }
                    }, 1000);
                }
            }
        });

        imgButtonstart = findViewById(R.id.imageButtonstart);
        imgButtonstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the device has connected.
                if (connectstat == 1) {
                    if (startstate == 0) {
                        // Always starts at level 5, which sends "40".
                        freqgp = 5;
                        startstate = 1;
                        showfreq.setText(String.valueOf(freqgp));
                        bt.send(String.valueOf(freqgp * 8));
                        Toast.makeText(getApplicationContext(), "Start!", Toast.LENGTH_SHORT).show();
                        imgButtonstart.setImageResource(R.drawable.gpstop);
                    } else {
                        // Stopping resets the level and sends a literal "0".
                        startstate = 0;
                        freqgp = 0;
                        showfreq.setText("0");
                        bt.send("0");
                        Toast.makeText(getApplicationContext(), "Stop!", Toast.LENGTH_SHORT).show();
                        imgButtonstart.setImageResource(R.drawable.gpstart);
                    }
                    buttonup.setEnabled(false);
                    buttodown.setEnabled(false);
                    imgButtonstart.setEnabled(false);
                    buttontimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GPCustomManual.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buttonup.setEnabled(true);
                                    buttodown.setEnabled(true);
                                    imgButtonstart.setEnabled(true);
                                }
                            });
                        }
                    }, 1000);
                }
            }
        });
        ImageButton org_back = findViewById(R.id.imageButton2);
        org_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches set getback and return to MainActivity; only the connected branch
                // sends "0".
                if (connectstat == 1) {
                    getback = 1;
                    bt.send("0");
                    finish();
                    startActivity(new Intent(GPCustomManual.this, MainActivity.class));
                } else {
                    getback = 1;
                    finish();
                    startActivity(new Intent(GPCustomManual.this, MainActivity.class));
                }
            }
        });
    }

    private void clearblu() {
        // The guard matters because bt exists only when a device was saved.
        if (!gplate.equals("No device")) {
            bt.send("0");
            bt.stopService();
            bt.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled first so that no re-enable task is scheduled once the activity is gone.
        buttontimer.cancel();
        clearblu();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent keyEvent) {
        // A back press sets getback, sends "0" if connected, finishes and opens MainActivity.
        if (key == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                bt.send("0");
                getback = 1;
                finish();
                startActivity(new Intent(GPCustomManual.this, MainActivity.class));
            } else {
                getback = 1;
                finish();
                startActivity(new Intent(GPCustomManual.this, MainActivity.class));
            }
        }
        // The event still reaches the default handling after the custom exit.
        return super.onKeyDown(key, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A getback of 0 means the pause did not come from this activity's own exit, so it still
        // sends "0" when connected, finishes and opens MainActivity.
        if (getback == 0) {
            if (connectstat == 1) {
                bt.send("0");
                finish();
                startActivity(new Intent(GPCustomManual.this, MainActivity.class));
            } else {
                finish();
                startActivity(new Intent(GPCustomManual.this, MainActivity.class));
            }
        }
    }
}
