/*
 * Shows and edits the center's contact details and the stored activation code, and lets the user
 * release that code. Contact fields are loaded from the "clinic" preferences with sample defaults
 * and saved back by confirmset before any navigation button or Back leaves the screen. The release
 * link is hidden when no network is active. Otherwise it opens a confirm dialog that posts the
 * code through RequestHandler.sendPost, and on any reply other than "fail" it clears the
 * "activate" flag and moves to MainLoading.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class MainCenterInfo extends Activity {

    private EditText clinicname_ed,doctor_ed,address_ed,phone_ed,email_ed;
    /**
     * The "setting" preferences are kept as a field because the release dialog writes the
     * "activate" flag into them after onCreate returns.
     */
    private SharedPreferences prefe;
    private String clinic,doctor,caddress,cphone,cemail;
    private String acccode,accname;
    private int lang;
    /**
     * Built once in onCreate and shown again on each tap of the release link.
     */
    private AlertDialog alertrelease;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets the server post in the dialog handler run on the main thread without the
        // default policy rejecting network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //---- hide keyboard -----/
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        prefe = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefe.getInt("language", 0);
        //-----Set multi-language----//
        Configuration config = new Configuration();
        // Same index-to-locale mapping as the tool menu; it has to be applied before
        // setContentView to affect the layout's strings.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if(lang == 1) {
            config.locale = new Locale("zh", "TW");
        }else if(lang == 2) {
            config.locale = Locale.JAPANESE;
        }else if(lang == 3) {
            config.locale = new Locale("ru","RU");
        }else if(lang == 4) {
            config.locale = new Locale("hu","HU");
        }else if(lang == 5) {
            config.locale = new Locale("vi","VN");
        }else if(lang == 6) {
            config.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(config, null);
        //-----end multi-language----//
        setContentView(R.layout.activity_lightcenter);

        final TextView releasecc = (TextView)findViewById(R.id.releasecc);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the release link is hidden, so release is not offered while
        // offline.
        if (netInfo == null) {
            releasecc.setVisibility(View.GONE);
        }

        SharedPreferences namePrefs = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
        // Placeholder defaults, shown until confirmset saves real values under these keys.
        clinic = namePrefs.getString("clinicname", "SAMPLE CENTER LTD.");
        doctor = namePrefs.getString("doctor", "SAMPLE CENTER");
        caddress = namePrefs.getString("address", "1 SAMPLE ROAD, SAMPLE DISTRICT, SAMPLE CITY, SAMPLELAND. 00000");
        cphone = namePrefs.getString("phone", "+00 000 000 0000");
        cemail = namePrefs.getString("email", "INFO@CENTER.EXAMPLE");

        SharedPreferences accprefe = getApplicationContext().getSharedPreferences("serialnum", 0);
        // Both are null when never stored; setText with null shows empty text.
        acccode = accprefe.getString("activatecode", null);
        accname = accprefe.getString("clientacc", null);

        final TextView clientnameshow = (TextView)findViewById(R.id.clientaccshow);
        clientnameshow.setText(accname);

        final TextView activeshow = (TextView)findViewById(R.id.activationshow);
        activeshow.setText(acccode);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(getResources().getString(R.string.confirmreleaseaccode));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // resultcurrent starts as "fail" and any exception leaves it that way, so a
                // network or JSON error takes the same path as a server reply of exactly "fail".
                String resultcurrent = "fail";
                try {
                    JSONObject jsonParamfal = new JSONObject();
                    jsonParamfal.put("activateCode", acccode);
                    String launchURL = "https://sync.example/appdatasync/deactivate.php";
                    // The request body is a JSON object with the single key activateCode.
                    resultcurrent = RequestHandler.sendPost(launchURL, jsonParamfal);
                } catch (Exception e) {
                    //nothing
                }
                if(resultcurrent.equals("fail")){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();

                }else{
                    // Only the "activate" flag in "setting" is reset; the code and client name in
                    // "serialnum" are left unchanged. commit writes synchronously, so the flag is
                    // saved before MainLoading starts.
                    SharedPreferences.Editor editor = prefe.edit();
                    editor.putInt("activate", 0);
                    editor.commit();
                    finish();
                    overridePendingTransition(R.anim.slide_down_info,R.anim.no_change);
                    Intent tonext = new Intent(MainCenterInfo.this,MainLoading.class);
                    startActivity(tonext);
                }

            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertrelease = alertDialogBuilder.create();

        releasecc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                alertrelease.show();
            }
        });


        clinicname_ed = (EditText)this.findViewById(R.id.cliname);
        clinicname_ed.setText(clinic);
        // The AllCaps filter is set after setText, so saved text appears as stored and only newly
        // typed letters are capitalized; the phone field gets no filter.
        clinicname_ed.setFilters(new InputFilter[] {new InputFilter.AllCaps ()});

        doctor_ed = (EditText)this.findViewById(R.id.clidoc);
        doctor_ed.setText(doctor);
        doctor_ed.setFilters(new InputFilter[] {new InputFilter.AllCaps ()});

        address_ed = (EditText)this.findViewById(R.id.cliaddress);
        address_ed.setText(caddress);
        address_ed.setFilters(new InputFilter[] {new InputFilter.AllCaps ()});

        phone_ed = (EditText)this.findViewById(R.id.cliphone);
        phone_ed.setText(cphone);

        email_ed = (EditText)this.findViewById(R.id.cliemail);
        email_ed.setText(cemail);
        email_ed.setFilters(new InputFilter[] {new InputFilter.AllCaps ()});

        final ImageButton img1 = (ImageButton)findViewById(R.id.imageButton1);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Every navigation button saves the fields before finishing, so leaving by any
                // button keeps the edits.
                confirmset();
                finish();
                Intent tonext = new Intent(MainCenterInfo.this,MainLanding.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img2 = (ImageButton)findViewById(R.id.imageButton2);
        img2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmset();
                finish();
                Intent tonext = new Intent(MainCenterInfo.this,MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img3 = (ImageButton)findViewById(R.id.imageButton3);
        img3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmset();
                finish();
                Intent tonext = new Intent(MainCenterInfo.this,SessionProfile.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img4 = (ImageButton)findViewById(R.id.imageButton4);
        img4.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmset();
                finish();
                Intent tonext = new Intent(MainCenterInfo.this,Session.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });
        final ImageButton img5 = (ImageButton)findViewById(R.id.imageButton5);
        img5.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmset();
                finish();
                Intent tonext = new Intent(MainCenterInfo.this,MainSetting.class);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(tonext);
            }
        });

    }//onCreate

    /**
     * Copies the five fields back into "clinic" under the keys onCreate reads, and commit writes
     * them before the next activity starts. A field left empty is saved as an empty string, which
     * then replaces its sample default.
     */
    private void confirmset(){
        String clinicname = clinicname_ed.getText().toString();
        String doctora = doctor_ed.getText().toString();
        String caddress = address_ed.getText().toString();
        String cphone = phone_ed.getText().toString();
        String cemail = email_ed.getText().toString();
        SharedPreferences userPrefs = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
        SharedPreferences.Editor namePrefsEditor = userPrefs.edit();
        namePrefsEditor.putString("clinicname", clinicname);
        namePrefsEditor.putString("doctor", doctora);
        namePrefsEditor.putString("address", caddress);
        namePrefsEditor.putString("phone", cphone);
        namePrefsEditor.putString("email", cemail);
        namePrefsEditor.commit();
    }

    /**
     * Back also saves the fields, then goes to MainSetting instead of the previous screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            confirmset();
            finish();
            Intent tonext = new Intent(MainCenterInfo.this,MainSetting.class);
            overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
            startActivity(tonext);
        }
        return super.onKeyDown(keyCode, event);
    }
}
