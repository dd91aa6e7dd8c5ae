/*
 * Applies the language stored under "language" in the "setting" preferences, then fills five text
 * views with one session_info row found by the current session id, and wires four bottom buttons
 * and the back key to other screens. Each route finishes this screen before starting the next, so
 * it never stays below them. The database is opened, queried and closed within onCreate, so
 * nothing stays open while the screen is shown. The session id is read once, at creation.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Shows the client of the current session (the int "session_id" in the "session" preferences).
 * With no current session it sends the user to Session, as MainLanding does.
 */
public class SessionProfile extends Activity {

    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSession session_helper;
    private int lang;
    /**
     * 0 is the preference default and means that no session is chosen.
     */
    private int session_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences langset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langset.getInt("language", 0);
        Configuration conf = new Configuration();
        // Values 0 to 6 each pick one locale; any other value leaves conf.locale as the new
        // Configuration set it.
        if (lang == 0) {
            conf.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            conf.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            conf.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            conf.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            conf.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            conf.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            conf.locale = Locale.CHINESE;
        }
        // Must run before setContentView so that the layout, and every later getString such as the
        // toasts, resolve in the chosen language.
        getResources().updateConfiguration(conf, null);
        setContentView(R.layout.activity_sessionprofile);

        SharedPreferences pref_session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = pref_session.getInt("session_id", 0);
        // Without a session the screen closes and opens Session; the return skips the query and
        // the button wiring, since their views are never used.
        if (session_id == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectsession), Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            Intent tonext = new Intent(SessionProfile.this, Session.class);
            startActivity(tonext);
            return;
        }

        TextView name_tv = (TextView) findViewById(R.id.sessionname);
        TextView birth_tv = (TextView) findViewById(R.id.sessionbirth);
        TextView tel_tv = (TextView) findViewById(R.id.sessiontel);
        TextView email_tv = (TextView) findViewById(R.id.sessionemail);
        TextView lastscan_tv = (TextView) findViewById(R.id.sessionlastscan);

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // The id is passed as a bound argument. When no row matches, moveToFirst is false and
            // the views keep whatever text the layout gave them.
            session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id=?", new String[]{String.valueOf(session_id)});
            if (session_cursor.moveToFirst()) {
                // Shown as last name (column 2) then first name (column 1), as on the other screens.
                name_tv.setText(show(session_cursor.getString(2)) + " " + show(session_cursor.getString(1)));
                // Birth day, month and year (columns 3 to 5) as dd-MM-yyyy; nothing when none was given.
                String birth = show(session_cursor.getString(3)) + "-" + show(session_cursor.getString(4)) + "-" + show(session_cursor.getString(5));
                // Only when all three parts are empty is the text exactly "--", which is hidden; a
                // partial date such as day 5 alone still shows as "5--".
                birth_tv.setText(birth.equals("--") ? "" : birth);
                tel_tv.setText(show(session_cursor.getString(7)));
                email_tv.setText(show(session_cursor.getString(8)));
                // Column 10 holds the time Sessioncreate stamps as dd-MM-yyyy HH:mm when the
                // client is created.
                lastscan_tv.setText(show(session_cursor.getString(10)));
            }
            session_cursor.close();
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after a failed query too, so the database is closed on every path out of the
            // try.
            session_db.close();
        }

        // buttons at the bottom of the page (3 is this screen)
        ImageButton btn1 = (ImageButton) findViewById(R.id.imageButton1);
        // Each button finishes this screen, applies the slide animation to the switch and starts
        // its target: 1 MainLanding, 2 MainActivity, 4 Session, 5 MainSetting.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent tonext = new Intent(SessionProfile.this, MainLanding.class);
                startActivity(tonext);
            }
        });
        ImageButton btn2 = (ImageButton) findViewById(R.id.imageButton2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent tonext = new Intent(SessionProfile.this, MainActivity.class);
                startActivity(tonext);
            }
        });
        ImageButton btn4 = (ImageButton) findViewById(R.id.imageButton4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent tonext = new Intent(SessionProfile.this, Session.class);
                startActivity(tonext);
            }
        });
        ImageButton btn5 = (ImageButton) findViewById(R.id.imageButton5);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent tonext = new Intent(SessionProfile.this, MainSetting.class);
                startActivity(tonext);
            }
        });
    }

    private String show(String value) {
        // Turns a null column into an empty string so concatenation never prints "null"; a client
        // with a null last name shows as a space followed by the first name.
        return value == null ? "" : value;
    }

    /**
     * Back goes to MainLanding.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            Intent tonext = new Intent(SessionProfile.this, MainLanding.class);
            startActivity(tonext);
        }
        // Other keys, and back itself after the switch has started, still go to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }
}
