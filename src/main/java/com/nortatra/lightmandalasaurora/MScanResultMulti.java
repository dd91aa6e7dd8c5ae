/*
 * Shows the stored results of a multi-scan for one group and lets the user open one entry, move on
 * to saving, or discard the results. onCreate applies the saved language, fills the heading from
 * the group table in the library database, and labels the scan type. It then loads every row of
 * session_list_temp into maplist for the list. When the caller passes sound 1, it beeps, stamps
 * the current time and writes that time into session_info. formattedDate is shared state: it is
 * set before the list is built and is forwarded to every screen opened from here.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MScanResultMulti extends Activity {

    /**
     * One entry per session_list_temp row, keyed "id", "name", "num" and "savestat"; both the
     * adapter and the click handler index it by list position, so it must stay in the same order
     * as the rows shown.
     */
    private ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> map = new HashMap<String, String>();
    private String group_id,formattedDate;
    private ListView list_view;
    /**
     * lang and scanoption come from the "setting" preferences, session_id from "session", and
     * sound from the launching intent.
     */
    private int lang, session_id, scanoption, sound,i;
    private Cursor session_cursor,cursor_library;
    private SQLiteDatabase session_db,sql_library;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts the StrictMode thread checks, so the database reads and writes below can
        // run on the main thread without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sharedPref.getInt("language", 0);
        scanoption = sharedPref.getInt("scanoption", 0);

        // lang 0 to 6 selects a locale, and any other value leaves config.locale unset; the update
        // runs before setContentView so the inflated layout and the string lookups use that
        // language.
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

        SharedPreferences sharedPref_session =getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored; lastsessionupdate uses it to pick the session_info
        // row.
        session_id = sharedPref_session.getInt("session_id", 0);

        setContentView(R.layout.activity_mscanresult);

        Intent intent = getIntent();
        this.group_id = intent.getStringExtra("group_id");
        sound = intent.getIntExtra("sound", 0);
        // Starts as the caller's timestamp and is replaced below only when sound is 1.
        formattedDate = intent.getStringExtra("timeanddate");

        // getgroupname returns null when no row matches, and string concatenation then shows the
        // word "null" after the heading prefix.
        String groupname=getgroupname(group_id);
        TextView stringHeading=(TextView) findViewById(R.id.heading);
        stringHeading.setText(getResources().getString(R.string.multiscanhead)+groupname);

        TextView scanoptiontext=(TextView) findViewById(R.id.scanoption);
        // Values other than 0, 1 or 2 leave the label as the layout defines it.
        if (scanoption == 0) {
            scanoptiontext.setText(getResources().getString(R.string.quickscan));

        } else if (scanoption == 1) {
            scanoptiontext.setText(getResources().getString(R.string.biofeedbackscan));
        } else if (scanoption == 2) {
            scanoptiontext.setText(getResources().getString(R.string.biometricscan));
        }

        // Only when sound is 1 does this beep and re-stamp the time as day-month-year
        // hours:minutes; lastsessionupdate must run after formattedDate is set, because it stores
        // that field.
        if(sound==1) {
            Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.beep);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
            r.play();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            formattedDate = format1.format(calendar.getTime());
            lastsessionupdate();
        }

        TextView timeanddate=(TextView) findViewById(R.id.scantime);
       timeanddate.setText(formattedDate);


        session_helper=new DbHelperSession(this);
        session_db=session_helper.getWritableDatabase();

        try {
            // Columns are read by index, so 0 to 3 must remain id, name, num and savestat in the
            // table's column order.
            session_cursor =session_db.rawQuery("SELECT * FROM session_list_temp",null);
            session_cursor.moveToFirst();

            if (session_cursor != null ) {
                if(session_cursor.moveToFirst()) {
                    do {
                        // Each row gets a fresh map; reusing one map would leave every list entry
                        // pointing at the same, last row.
                        map=new HashMap<String, String>();
                        map.put("id",(session_cursor.getString(0)));
                        map.put("name", session_cursor.getString(1));
                        map.put("num", session_cursor.getString(2));
                        map.put("savestat",session_cursor.getString(3));
                        maplist.add(map);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            // Runs whether or not the query threw, so the cursor and the database are closed on
            // both paths.
            session_cursor.close();
            session_db.close();
        }

        list_view = (ListView) findViewById(R.id.listview);
        SimpleAdapter adapter = new SimpleAdapter(this, maplist, R.layout.row_listincludenumber,
                new String[] {"elementid","savestat"}, new int[] {R.id.list, R.id.num}) {
            // getView fills each row itself from maplist's "name" and "savestat" at that position,
            // and inflates a view only when no recycled convertView is handed in.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }

                TextView list = (TextView) convertView.findViewById(R.id.list);
                list.setText(maplist.get(position).get("name"));

                TextView num = (TextView) convertView.findViewById(R.id.num);
                num.setText(maplist.get(position).get("savestat"));
                return convertView;
            }
        };
        list_view.setAdapter(adapter);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the tapped row's id and count, together with the timestamp and group,
                // so the detail screen can show that entry; finish drops this screen from the back
                // stack.
                String savelistid = maplist.get(position).get("id").toString();
                String num = maplist.get(position).get("num").toString();
                final Intent intent = new Intent(MScanResultMulti.this, MScanResultListMulti.class);
                intent.putExtra("savelistid", savelistid);
                intent.putExtra("timeanddate", formattedDate);
                intent.putExtra("group_id", group_id);
                intent.putExtra("num", num);
                startActivity(intent);
                finish();
            }
        });

        // The dialog is built once and shown by both the back button and the back key.
        AlertDialog.Builder alertdialogbuild = new AlertDialog.Builder(this);
        // Set the Alert Dialog Message
        alertdialogbuild.setTitle(getResources().getString(R.string.app_name));
        alertdialogbuild.setMessage(getResources().getString(R.string.confirmtoclearresult));
        alertdialogbuild.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    // Confirming discards the results view by finishing and opening MScanMain with
                    // the slide-up animation; cancelling only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                        startActivity(new Intent(MScanResultMulti.this, MScanMain.class));
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    }
                });
        alertdialogbuild.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert = alertdialogbuild.create();

        ImageButton buttonback = (ImageButton) findViewById(R.id.imageButton3);
        buttonback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.show();
            }
        });

        ImageButton buttonnext = (ImageButton) findViewById(R.id.imageButton4);
        buttonnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the save screen with the group and the timestamp; this screen is finished
                // first, so going back from there does not return here.
                finish();
                Intent intent = new Intent(MScanResultMulti.this, MScanResultSaveMulti.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                intent.putExtra("timeanddate", formattedDate);
                startActivity(intent);
            }
        });

    }


    /**
     * Looks up the group with LIKE, so % or _ in id act as wildcards. The loop keeps column 1 of
     * the last matching row, and the method returns null if there is no match or a SQLiteException
     * occurs, in which case it shows a toast instead.
     */
    private String getgroupname(String id) {
        String name=null;
        helper_library=new DbHelperLibrary(this);
        // Opens its own helper and connection, and the finally block closes both when the lookup
        // ends.
        sql_library=helper_library.getWritableDatabase();
        try {
            cursor_library =sql_library.rawQuery("SELECT * FROM 'group' Where group_id like ?",new String[] {String.valueOf(id)});
            cursor_library.moveToFirst();

            if (cursor_library != null ) {
                if(cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(1);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            cursor_library.close();
            sql_library.close();
        }

        return name;
    }


    /**
     * Writes formattedDate into the lastscan column of the session_info row whose session_id
     * matches; when no row matches, the update changes nothing. The method opens and closes its
     * own connection.
     */
    private void lastsessionupdate(){
        session_helper=new DbHelperSession(this);
        session_db=session_helper.getWritableDatabase();
        ContentValues cv=new ContentValues();
        cv.put("lastscan", formattedDate);
        // session_id is turned into a string because the where arguments are bound as text.
        session_db.update("session_info",cv,"session_id = ?",new String[] {session_id+""});
        session_db.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key shows the same confirmation dialog instead of leaving, and returning true
        // consumes the event; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alert.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
