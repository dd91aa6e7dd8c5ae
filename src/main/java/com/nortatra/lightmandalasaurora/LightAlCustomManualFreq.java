/*
 * Lets the user pick an RGB colour and a strobe value, previews the colour as the screen
 * background, and sends it over a Bluetooth serial link to the light saved in preferences, as
 * "J#RRGGBB" followed by the strobe text. onCreate reads the saved device and language, starts the
 * connection, and wires the seek bars, text fields and buttons. Seek bars write into the text
 * fields, whose watchers clamp, repaint and schedule a delayed send through one shared Timer.
 * Leaving by a button or the back key first sends an all-zero colour with lightaldefv, then
 * disconnects, then finishes. Named presets are stored in an SQLite table.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LightAlCustomManualFreq extends Activity implements SeekBar.OnSeekBarChangeListener {

    private RelativeLayout bgElement;
    /**
     * Null until onCreate looks them up; the text watchers are registered before that, but only
     * touch the bars from a Timer task that runs after a delay.
     */
    private SeekBar redseekbar = null;
    private SeekBar greenseekbar = null;
    private SeekBar blueseekbar = null;
    private EditText EditView_n1;
    private EditText EditView_n2;
    private EditText EditView_n3;
    /**
     * Saved light from the "setting" preferences; the default "No device" means none is set, and
     * then bt is never created.
     */
    private String mlight;
    /**
     * Appended after the all-zero colour whenever the screen is left while connected.
     */
    private float lightaldefv;
    private BluetoothSPP bt;
    private EditText editfre;
    private String savename;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private InputMethodManager imm;
    /**
     * One Timer shared by all four text watchers; an edit in any field cancels whatever send is
     * still pending, so only the last edit within the delay reaches the light.
     */
    private Timer timer ;
    private int lang;
    private AlertDialog alertname;
    private Dialog dialog;
    /**
     * Current channel values, written by the seek bars and text fields and read by sendhex and
     * lightpreset; the watchers clamp them to 0..255.
     */
    private int red;
    private int green;
    private int blue;
    /**
     * Stays 0 until onDeviceConnected sets it to 1; every send checks it, so nothing is sent
     * before a connection or after a failure.
     */
    private int connectstat=0;
    /**
     * Set to 2 just before each deliberate exit; while it is still 0, onPause finishes the
     * activity.
     */
    private int getback=0;



    /**
     * Writing the progress into the matching field fires that field's TextWatcher, which repaints
     * the background and schedules the send, so dragging a bar sends the same way as typing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch(seekBar.getId()){
            case R.id.redbar:
                EditView_n1.setText(String.valueOf(progress));
                red = progress;
                break;
            case R.id.greenbar:
                EditView_n2.setText(String.valueOf(progress));
                green = progress;
                break;
            case R.id.bluebar:
                EditView_n3.setText(String.valueOf(progress));
                blue = progress;
                break;
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // allow strictMode
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Keeps the soft keyboard hidden on entry even though the screen opens with editable
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        SharedPreferences prefs =getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        mlight = prefs.getString("mlight","No device");
        lightaldefv = prefs.getFloat("lightaldefv",0);
        SharedPreferences prefs_2 = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        // Values 0 to 6 map to the locales below; any other value leaves the new Configuration's
        // locale unset.
        lang = prefs_2.getInt("language",0);
        Configuration config = new Configuration();
        if(lang==0) config.locale = Locale.ENGLISH;
        else if(lang==1) config.locale = new Locale("zh","TW");
        else if(lang==2) config.locale = Locale.JAPANESE;
        else if(lang==3) config.locale = new Locale("ru", "RU");
        else if(lang==4) config.locale = new Locale("hu", "HU");
        else if(lang==5) config.locale = new Locale("vi", "VN");
        else if(lang==6) config.locale = Locale.CHINESE;
        // Must come before setContentView so the inflated layout and later getString calls use the
        // chosen language.
        getResources().updateConfiguration(config,null);

        setContentView(R.layout.activity_mlightshow);

        ((ImageView)findViewById(R.id.elemenetlogo)).setImageResource(R.drawable.lightalfreq);
        ((TextView)findViewById(R.id.heading)).setText(getResources().getString(R.string.lightalfreq));
        ((LinearLayout)findViewById(R.id.freq)).setVisibility(View.VISIBLE);

        bgElement = (RelativeLayout) findViewById(R.id.lightshowxml);

        // Loading popup shown until the connection succeeds or fails, and again while an exit
        // sequence runs.
        dialog = new Dialog(LightAlCustomManualFreq.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // With no saved light the popup closes at once and bt stays null; clearblu and the
        // connectstat checks keep later code away from bt.
        if(mlight.equals("No device")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce),  Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mlight);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    dialog.dismiss();
                    connectstat =1;
                    // The screen stays on only after a successful connection.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }

                public void onDeviceDisconnected() {

                }

                // On failure the service is stopped and connectstat stays 0, so the controls still
                // repaint the preview but never send.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
                }
            });
        }
        //Elementname
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.elementname));
        //get input text field
        final EditText input = new EditText(this);
        input.setHint(getResources().getString(R.string.inoutelementnamem));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                savename = input.getText().toString();
                // matches("") is true only for an empty string, so a name of spaces is saved as
                // typed, while an empty one becomes "Custom Light".
                if(savename.matches("")){
                    savename = "Custom Light";
                }
                lightpreset(savename);
                input.setText("");

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Built once here and shown again each time imageButton4 is pressed.
        alertname = builder.create();
        ((ImageButton)findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected, the all-zero colour goes out first; after 1.5 s the link is
                // closed, and after another 2 s the popup closes and MainLanding starts. Without a
                // connection it leaves at once.
                if (connectstat == 1) {
                    dialog.show();
                    bt.send("J#000000"+String.valueOf(lightaldefv));
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearblu();
                            final Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    getback=2;
                                    finish();
                                    Intent intent = new Intent(LightAlCustomManualFreq.this, MainLanding.class);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(intent);
                                }
                            }, 2000);
                        }
                    }, 1500);
                }else{
                    getback=2;
                    finish();
                    Intent intent = new Intent(LightAlCustomManualFreq.this, MainLanding.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }

            }
        });
        ((ImageButton)findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit sequence as imageButton1, but it opens MainActivity.
                if(connectstat == 1){
                    dialog.show();
                    bt.send("J#000000"+String.valueOf(lightaldefv));
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearblu();
                            final Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    getback=2;
                                    finish();
                                    Intent intent = new Intent(LightAlCustomManualFreq.this, MainActivity.class);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(intent);
                                }
                            }, 2000);
                        }
                    }, 1500);

                }else{
                    getback=2;
                    finish();
                    Intent intent = new Intent(LightAlCustomManualFreq.this, MainActivity.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
        // Same exit sequence again, returning to LightAlMainFreq; the back key below does the
        // same.
        ImageButton freqbutton = (ImageButton) findViewById(R.id.imageButton3);
        freqbutton.setImageResource(R.drawable.lightalfreq);
        freqbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connectstat == 1){
                    dialog.show();
                    bt.send("J#000000"+String.valueOf(lightaldefv));
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearblu();
                            final Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    getback=2;
                                    finish();
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    Intent intentmain = new Intent(LightAlCustomManualFreq.this, LightAlMainFreq.class);
                                    startActivity(intentmain);
                                }
                            }, 2000);
                        }
                    }, 1500);

                }else{
                    getback=2;
                    finish();
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    Intent intentmain = new Intent(LightAlCustomManualFreq.this, LightAlMainFreq.class);
                    startActivity(intentmain);
                }
            }
        });
        ((ImageButton)findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The actual save happens in the positive button of alertname, which calls
                // lightpreset with the current red, green, blue and strobe.
                alertname.show();
            }

        });
        EditView_n1 = (EditText) findViewById(R.id.showred);
        EditView_n1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // An empty field counts as 0, so clearing the field repaints with no red.
                String value = "0";
                if(s.toString() != null && !s.toString().isEmpty()) {
                    value = s.toString();
                }
                try {
                    // Text that is not an integer, or too large for an int, falls back to 255 in
                    // the catch; values above 255 are clamped, so typing 300 gives red = 255.
                    red = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    red = 255;
                }
                if(red>255) {red=255; }
                if(red<=0) {red=0; }
                // Builds an opaque ARGB int: subtracting 16777216 sets the alpha byte to FF. For
                // red=255, green=0, blue=0 this gives 16711680 - 16777216 = -65536, which is
                // 0xFFFF0000, opaque red.
                bgElement.setBackgroundColor(red*65536 - 16777216 +green*256+blue);
                // Scheduled after onTextChanged has cancelled the previous timer, so the send
                // fires 500 ms after the last keystroke.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // skip syncing while the field is empty
                        if(s.toString().length() != 0){
                            // After clamping, this can move the bar. If 300 was typed and the bar
                            // was not already at 255, onProgressChanged writes "255" back into the
                            // field, and the watcher runs again.
                            redseekbar.setProgress(red);
                            if(connectstat ==1){
                                sendhex();
                            }

                        }
                    }

                }, 500);
            }
        });
        EditView_n2 = (EditText) findViewById(R.id.showgreen);
        EditView_n2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Same parse, clamp and repaint steps as the red field, applied to green.
                String value = "0";
                if(s.toString() != null && !s.toString().isEmpty()) {
                    value = s.toString();
                }
                try {
                    green = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    green = 255;
                }
                if(green>255) {green=255;}
                // Unlike red, which also maps 0 to 0 with <=, green checks <0. The outcome for
                // 0..255 is the same.
                if(green<0) {green=0;}
                bgElement.setBackgroundColor(red*65536 - 16777216 +green*256+blue);
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(s.toString().length() != 0){
                            greenseekbar.setProgress(green);
                            if(connectstat ==1){
                                sendhex();
                            }
                        }
                    }

                }, 500);
            }
        });
        EditView_n3 = (EditText) findViewById(R.id.showblue);
        EditView_n3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Same parse, clamp and repaint steps as the red field, applied to blue.
                String value = "0";
                if(s.toString() != null && !s.toString().isEmpty()) {
                    value = s.toString();
                }
                try {
                    blue = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    blue = 255;
                }
                if(blue>255) {blue=255;}
                if(blue<0) {blue=0;}
                bgElement.setBackgroundColor(red*65536 - 16777216 +green*256+blue);
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(s.toString().length() != 0){
                            blueseekbar.setProgress(blue);
                            if(connectstat ==1){
                                sendhex();
                            }
                        }
                    }

                }, 500);
            }
        });
        redseekbar =(SeekBar)findViewById(R.id.redbar);
        redseekbar.setMax(255);
        greenseekbar =(SeekBar)findViewById(R.id.greenbar);
        greenseekbar.setMax(255);
        blueseekbar =(SeekBar)findViewById(R.id.bluebar);
        blueseekbar.setMax(255);
        redseekbar.setOnSeekBarChangeListener(this);
        greenseekbar.setOnSeekBarChangeListener(this);
        blueseekbar.setOnSeekBarChangeListener(this);

        // Strobe Speed
        editfre = (EditText) findViewById(R.id.freq_edit);
        // Strobe field: it waits 1000 ms after the last edit and, when connected, sends the
        // current colour with the new strobe text.
        editfre.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        String freqtext= s.toString();
                        // An empty field is treated as "0" before parsing.
                        if(freqtext.isEmpty() || freqtext==null) freqtext="0";
                        if(connectstat ==1){
                            float freq_;
                            try {
                                freq_ = Float.parseFloat(freqtext);
                            } catch (NumberFormatException e) {
                                freq_ = 0;
                            }
                            // Either branch calls sendhex, which reads the field's raw text rather
                            // than freq_, so the strobe goes out as typed.
                            if(freq_ >25000) {
                                sendhex();
                            }else{
                                sendhex();

                            }

                        }
                    }
                }, 1000);
            }
        });
    }
    /**
     * Only touches bt when a device was configured, because that is the only case where bt is
     * created. It can run more than once: after a failed connection, during an exit sequence and
     * again in onDestroy.
     */
    private void clearblu(){
        if(mlight.equals("No device")){

        }else{
            bt.stopService();
            bt.disconnect();
        }
    }
    @Override
    public void onDestroy() {
        // Closes the link and cancels any pending debounced send, so no TimerTask calls sendhex
        // after teardown.
        super.onDestroy();
        clearblu();
        if (timer != null)
            timer.cancel();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs the same delayed exit as the strobe button and returns true to consume the key, so
        // the default back handling does not finish the activity before the reset colour is sent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(connectstat ==1){
                dialog.show();
                bt.send("J#000000"+String.valueOf(lightaldefv));
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearblu();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                getback=2;
                                finish();
                                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                Intent intentmain = new Intent(LightAlCustomManualFreq.this, LightAlMainFreq.class);
                                startActivity(intentmain);
                            }
                        }, 2000);
                    }
                }, 1500);
            }else{
                getback=2;
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intentmain = new Intent(LightAlCustomManualFreq.this, LightAlMainFreq.class);
                startActivity(intentmain);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each channel becomes two hex digits, with a leading zero below 16, and the result is
     * uppercased. For red=10, green=200, blue=255 and strobe "12", the three parts are "0a", "c8"
     * and "ff", giving "#0AC8FF" and a message of "J#0AC8FF12". An empty strobe field sends "0".
     */
    private void sendhex() {
        String R = (red<16) ? ("0" + Integer.toHexString(red)) : Integer.toHexString(red);
        String G = (green<16) ? ("0" + Integer.toHexString(green)) : Integer.toHexString(green);
        String B = (blue<16) ? ("0" + Integer.toHexString(blue)) : Integer.toHexString(blue);
        String color = "#"+ R + G + B;
        color = color.toUpperCase();
        String strobe = editfre.getText().toString();
        // The strobe text is not validated here; whatever the field holds is appended.
        if (strobe.length() == 0){
            strobe = "0";
        }
        bt.send("J"+color+strobe);
    }
    /**
     * Formats the colour the same way as sendhex, then inserts one row of name, colour and strobe
     * into customs_light. A new helper is opened and closed on each save.
     */
    private void lightpreset(String xname) {
        String R = (red<16) ? ("0" + Integer.toHexString(red)) : Integer.toHexString(red);
        String G = (green<16) ? ("0" + Integer.toHexString(green)) : Integer.toHexString(green);
        String B = (blue<16) ? ("0" + Integer.toHexString(blue)) : Integer.toHexString(blue);
        String strobe = editfre.getText().toString();
        if (strobe.length() == 0){
            strobe = "0";
        }
        String colorhex = "#"+R+G+B;
        colorhex = colorhex.toUpperCase();
        session_helper = new DbHelperSession(LightAlCustomManualFreq.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", xname);
        contentValues.put("color", colorhex);
        contentValues.put("strobe", strobe);
        // The insert result is not checked; the toast below is shown either way, using the name
        // given.
        session_db.insert("customs_light", null, contentValues);
        session_helper.close();
        Toast.makeText(getApplicationContext(), xname + getResources().getString(com.nortatra.lightmandalasaurora.R.string.issave), Toast.LENGTH_LONG).show();
        // Uses the name dialog's window token, because the keyboard was opened for the dialog's
        // EditText rather than for this activity's views.
        imm.hideSoftInputFromWindow(alertname.getWindow().getDecorView().getWindowToken(), 0);//hide input Keyboard when click
    }
    @Override
    protected void onPause(){
        super.onPause();
        if(getback ==0){
            finish();
        }
    }

}
