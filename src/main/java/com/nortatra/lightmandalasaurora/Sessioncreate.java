/*
 * Shows a form for a new client in the stored language. The save button runs createsession, which
 * checks the names, inserts one session_info row stamped with the current time, reads back the id
 * the table gave it and stores that id as the current session before moving on. When the insert or
 * the read-back fails, the form stays open with an error toast and the preferences are left
 * unchanged. Each save opens and closes its own database connection.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Form for a new client. Saving inserts a session_info row, makes it the current session (the int
 * "session_id" in the "session" preferences) and goes on to MainLanding. Opened by MainLanding on
 * the very first launch and by Session's create button.
 */
public class Sessioncreate extends Activity {

    /**
     * The seven inputs are looked up once in onCreate; createsession reads them again on each
     * save.
     */
    private EditText firstname_ed, lastname_ed, birthday_ed, birthmonth_ed, birthyear_ed, tel_ed, email_ed;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperSession session_helper;
    private int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences langset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langset.getInt("language", 0);
        Configuration conf = new Configuration();
        // Same language mapping as SessionProfile: 0 to 6 each choose one locale, and
        // updateConfiguration runs before setContentView so the form's text uses it.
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
        getResources().updateConfiguration(conf, null);
        setContentView(R.layout.activity_sessioncreate);

        firstname_ed = (EditText) findViewById(R.id.firstname);
        lastname_ed = (EditText) findViewById(R.id.lastname);
        birthday_ed = (EditText) findViewById(R.id.birthday);
        birthmonth_ed = (EditText) findViewById(R.id.birthmonth);
        birthyear_ed = (EditText) findViewById(R.id.birthyear);
        tel_ed = (EditText) findViewById(R.id.tel);
        email_ed = (EditText) findViewById(R.id.email);

        Button savebtn = (Button) findViewById(R.id.savebtn);
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createsession();
            }
        });
    }

    /**
     * Both names are needed, since every screen shows the client as last name and first name.
     * The new row's session_id is read back through its rowid and stored as the current session.
     */
    private void createsession() {
        String firstname = firstname_ed.getText().toString().trim();
        String lastname = lastname_ed.getText().toString().trim();
        // Both names are trimmed first, so a name made only of spaces counts as empty and nothing
        // is written.
        if (firstname.isEmpty() || lastname.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sessionfillname), Toast.LENGTH_SHORT).show();
            return;
        }
        // Gives day-month-year followed by the 24-hour time; SessionProfile shows this text
        // exactly as stored.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = formatter.format(Calendar.getInstance().getTime());

        // Column order: 1 first name, 2 last name, 3-5 birth day, month, year, 7 tel, 8 email,
        // 10 lastscan (Session lists the client with this time).
        ContentValues values = new ContentValues();
        values.put("firstname", firstname);
        values.put("lastname", lastname);
        // Birth parts, phone and email are stored as typed after trimming, with no check. Blank
        // fields become empty strings, which SessionProfile hides for the birth date.
        values.put("birthdate", birthday_ed.getText().toString().trim());
        values.put("birthmonth", birthmonth_ed.getText().toString().trim());
        values.put("birthyear", birthyear_ed.getText().toString().trim());
        values.put("tel", tel_ed.getText().toString().trim());
        values.put("email", email_ed.getText().toString().trim());
        values.put("lastscan", formattedDate);

        // 0 is the failure value, the same value read elsewhere as no session, so any path that
        // yields no id ends at the check below.
        int session_id = 0;
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try {
            // insert returns -1 when the row cannot be written, and then no read-back is tried.
            long rowid = session_db.insert("session_info", null, values);
            if (rowid != -1) {
                // The new row is found again by the rowid that insert returned, and its session_id
                // column is taken as the client's id.
                session_cursor = session_db.rawQuery("SELECT session_id FROM session_info WHERE rowid=" + rowid, null);
                if (session_cursor.moveToFirst()) {
                    session_id = session_cursor.getInt(0);
                }
                session_cursor.close();
            }
        } catch (SQLiteException ex) {
            // An exception during the insert or the read-back also resets the id, so the one check
            // below covers every failure.
            session_id = 0;
        } finally {
            session_db.close();
        }
        if (session_id == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE).edit();
        editor.putInt("session_id", session_id);
        // commit writes synchronously, so the new id is stored before this screen finishes and the
        // next one starts.
        editor.commit();

        finish();
        // finish comes before startActivity, so the form is not left below MainLanding.
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        Intent tonext = new Intent(Sessioncreate.this, MainLanding.class);
        startActivity(tonext);
    }

    /**
     * Back leaves the form unsaved and goes to the session list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            Intent tonext = new Intent(Sessioncreate.this, Session.class);
            startActivity(tonext);
        }
        return super.onKeyDown(keyCode, event);
    }
}
