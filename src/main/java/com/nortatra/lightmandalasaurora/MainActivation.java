/*
 * Activation screen: the user types a code, and the button posts it as JSON to an activation
 * server through RequestHandler.sendPost, then acts on the reply. A stat of "0" shows a wrong-code
 * dialog. A stat of "2" stores the code, client name and user class in shared preferences, marks
 * the app activated and moves on to MainLoading. The language is applied from the saved setting
 * before the layout is inflated, and a separate text view opens a website in the browser.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivation extends Activity {
    private AlertDialog.Builder builderwrong;
    private AlertDialog alertwrong;
    private EditText activateser;
    private String clientnameserver = null;
    /**
     * These fields keep their values across clicks. If a later reply fails to parse, the previous
     * values, or "0" at first, decide the outcome.
     */
    private String serverresponse = "0";
    private String userclass = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll keeps StrictMode from blocking the network call that the click handler makes
        // on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //Language control from local data
        SharedPreferences settingpref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int lang = settingpref.getInt("language", 0);
        Configuration conf = new Configuration();
        if (lang == 0) {
            conf.locale = Locale.ENGLISH;
            //EN
        }else if(lang == 1){
            conf.locale = new Locale("zh","TW");
            //TC
        }else if(lang == 2){
            conf.locale = Locale.JAPANESE;
            //JP
        }else if(lang == 3) {
            conf.locale = new Locale("ru", "RU");
            //RU
        }else if(lang == 4) {
            conf.locale = new Locale("hu", "HU");
            //HU
        }else if(lang == 5) {
            conf.locale = new Locale("vi", "VN");
            //VI
        }else if(lang == 6) {
            conf.locale = Locale.CHINESE;
            //CN
        }
        getResources().updateConfiguration(conf, null);

        setContentView(R.layout.activity_activate);
        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activateser = (EditText) findViewById(R.id.accode);


        // The builder is made once, and its positive button is set again on every wrong-code reply
        // before a new dialog is created.
        builderwrong = new AlertDialog.Builder(this);
        builderwrong.setTitle(getResources().getString(R.string.lightmandalasactivation));
        builderwrong.setMessage(getResources().getString(R.string.wrongactivation));

        Button avtivatebtn = (Button) findViewById(R.id.activatebtn);
        avtivatebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "fail" serves as a marker: it stays in place when building the JSON or sending
                // it throws, and it also matches a reply that is literally "fail".
                String MessageToServer = "fail";
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("activateCode",activateser.getText().toString());
                    MessageToServer = RequestHandler.sendPost("https://activation-server.example/appdatasync/activation.php", jsonParam);
                }catch (Exception ex){

                }
                if(MessageToServer.equals("fail")){
                    //fail for connect to server
                    //make toast for error
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                }else{
                    //get stat from server
                    try{
                        JSONObject serveractinfo = new JSONObject(MessageToServer);
                        // getString throws when a key is missing; the keys are read in order, so a
                        // missing later key still leaves the earlier fields updated.
                        serverresponse = serveractinfo.getString("stat");
                        clientnameserver= serveractinfo.getString("clientnameserver");
                        userclass= serveractinfo.getString("userclass");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any stat other than "0" or "2" leads to no visible action.
                    if(serverresponse.equals("0")){
                        //wrong acc code
                        builderwrong.setPositiveButton(
                                getResources().getString(R.string.dismiss),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertwrong = builderwrong.create();
                        alertwrong.show();
                    }else if(serverresponse.equals("2")){
                        // Mode 0 is the same as MODE_PRIVATE.
                        SharedPreferences usersp = getApplicationContext().getSharedPreferences("serialnum", 0);
                        SharedPreferences.Editor editor = usersp.edit();
                        editor.putString("activatecode", activateser.getText().toString());
                        editor.putString("clientacc", clientnameserver);
                        // commit writes synchronously, so both preference files are stored before
                        // MainLoading is started.
                        editor.commit();
                        SharedPreferences settingprefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                        SharedPreferences.Editor editorsetting = settingprefs.edit();
                        editorsetting.putInt("activate",1);
                        editorsetting.putString("userclass",userclass);
                        editorsetting.commit();
                        //if acc code true
                        MainActivation.this.finish();
                        startActivity(new Intent(MainActivation.this, MainLoading.class));
                    }

                }
            }
        });
        TextView linkweb = (TextView) findViewById(R.id.linkoutlm);
        linkweb .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the web page in an external activity, usually the browser, through
                // ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example"));
                startActivity(browserIntent);
            }
        });


    }
}
