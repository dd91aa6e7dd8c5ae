/*
 * Shows one saved session. listinfo reads the session's header row. onCreate then reads its
 * element rows, and elementsput looks up each element in the library database to build the rows of
 * a ListView, where counts near the top are highlighted. Tapping a row opens a description popup
 * through checkdes. The psi button opens a popup that lists the psi text gathered by elementsput
 * and can write the session's element ids into the psiplay table and start SoundService. Playback
 * state lives in the loop row with trackid 1: getsoundstate reads it and updatestat writes it, and
 * it decides whether the stop bar shows and which service the stop button ends.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainHistorylv2 extends Activity {

    /**
     * Language index from preferences. Values 0 to 6 each pick a locale in onCreate, and any other
     * value leaves the Configuration's locale unset.
     */
    private int lang;
    private ListView list_viewcate = null;
    /**
     * One map per library row matched in elementsput, with keys element_name, element_location,
     * element_id and element_time. The adapter and the item click listener read it by list
     * position.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    /**
     * Highlight threshold set by elementsput. It stays 0 while elementlist is empty.
     */
    private int checkhighest = 0;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor;
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * totalscan, savelist_name, date, scanoption and levelscan are copied from the session_list
     * row by listinfo, all as strings.
     */
    private String totalscan;
    private String savelist_name;
    private int savelist_id;
    private String date;
    private String scanoption;
    private String levelscan;
    /**
     * Holds only the current session id as a string. The share button passes it to
     * MainHistoryReport as the array extra "toshare".
     */
    private ArrayList<String> savelistid = new ArrayList<String>();
    /**
     * Shared by both popups. Each initiate method replaces it, so the close listeners dismiss
     * whichever popup was created last.
     */
    private PopupWindow pwindo;
    private Button btnClosePopup;
    /**
     * Display size in pixels, read once in onCreate. Both popups are sized 50 pixels smaller in
     * each dimension.
     */
    private int swidth;
    private int sheight;
    private Button btnPlayPopup;
    private Button btnLoopPopup;
    /**
     * Set from the "psi" intent extra, default 0. Only the value 1 reveals the psi report section.
     */
    private int psicheck = 0;
    /**
     * 0 when idle and 1 after play is tapped in the psi popup. It switches the play listener
     * between its start and stop branches.
     */
    private int stateplay = 0;
    private DbHelperSoundplay soundplay_helper;
    private SQLiteDatabase soundplay_db;
    private Cursor soundplay_cursor;
    /**
     * Percentage from preferences, default 30, by which the first entry's count is lowered to give
     * checkhighest.
     */
    private int sig;
    private LinearLayout stopimg;
    /**
     * Parallel lists filled in cursor order from session_element rows: elementarray takes column 0
     * (element id) and elementarrayt takes column 3 (count).
     */
    private ArrayList<String> elementarray = new ArrayList<String>();
    private ArrayList<String> elementarrayt = new ArrayList<String>();
    private String[] elements;
    private String[] elementst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A thread policy that permits everything keeps the main-thread database reads in this
        // activity from being reported by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences appPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = appPreferences.getInt("language", 0);
        sig = appPreferences.getInt("sig", 30);

        //Language Config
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


        // The configuration is applied before setContentView, so the inflated layout and the
        // getString calls below resolve in the chosen locale.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_sessionhistorylv2);
        @SuppressWarnings("deprecation")
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent. The value is then used in the SQL for both
        // session queries.
        savelist_id = intent.getIntExtra("savelist_id", 0);
        savelistid.add(String.valueOf(savelist_id));
        psicheck = intent.getIntExtra("psi", 0);
        // listinfo fills totalscan, savelist_name, date, scanoption and levelscan, so it must run
        // before any of them is read below.
        listinfo();
        TextView heading = (TextView) findViewById(R.id.heading);
        heading.setText(savelist_name);

        // There are three cases. "9999" and "0" each show a fixed string. Any other value is shown
        // after the scantime label, so "3" shows that label followed by 3. Only this last case
        // fills the scanoption and levelscan views.
        if (totalscan.equals("9999")) {
            TextView ptotalscan = (TextView) findViewById(R.id.totalscan);
            ptotalscan.setText(getResources().getString(R.string.nonscanable));
            TextView pdate = (TextView) findViewById(R.id.date);
            pdate.setText(date);
        } else if (totalscan.equals("0")) {
            TextView ptotalscan = (TextView) findViewById(R.id.totalscan);
            ptotalscan.setText(getResources().getString(R.string.createdscan));
            TextView pdate = (TextView) findViewById(R.id.date);
            pdate.setText(date);
        } else {

            TextView ptotalscan = (TextView) findViewById(R.id.totalscan);
            ptotalscan.setText(getResources().getString(R.string.scantime) + totalscan);
            TextView pdate = (TextView) findViewById(R.id.date);
            pdate.setText(date);
            // Codes "0", "1" and "2" select the quick, biofeedback and biometric strings. Any
            // other non-empty code makes the view visible but keeps the layout's own text.
            if (scanoption != null && !scanoption.isEmpty()) {
                TextView pscanoption = (TextView) findViewById(R.id.scanoption);
                pscanoption.setVisibility(View.VISIBLE);
                if (scanoption.equals("0")) {
                    pscanoption.setText(getResources().getString(R.string.quickscan));
                } else if (scanoption.equals("1")) {
                    pscanoption.setText(getResources().getString(R.string.biofeedbackscan));
                } else if (scanoption.equals("2")) {
                    pscanoption.setText(getResources().getString(R.string.biometricscan));
                }
            }
            if (levelscan != null && !levelscan.isEmpty()) {
                TextView plevelscan = (TextView) findViewById(R.id.levelscan);
                plevelscan.setVisibility(View.VISIBLE);
                if (levelscan.equals("0")) {
                    plevelscan.setText(getResources().getString(R.string.normalscan));
                } else if (levelscan.equals("1")) {
                    plevelscan.setText(getResources().getString(R.string.deepscan));
                }
            }
        }


        session_helper = new DbHelperSession(MainHistorylv2.this);
        session_db = session_helper.getWritableDatabase();
        try {
            // Reads every element row saved for this session. Columns are read by position, so
            // changing the table's column order shifts the values.
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=" + savelist_id, null);
            session_cursor.moveToFirst();

            if (session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        String elementid = session_cursor.getString(0);
                        String total = session_cursor.getString(3);
                        elementarray.add(elementid);
                        elementarrayt.add(total);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            // The finally block closes the cursor and the database whether the loop finished or a
            // SQLiteException was caught.
            session_cursor.close();
            session_db.close();
        }
        elements = elementarray.toArray(new String[elementarray.size()]);
        elementst = elementarrayt.toArray(new String[elementarrayt.size()]);

        // Each id and count pair is parsed to int and handed to elementsput, so the list follows
        // session_element order. For example, ids 12 and 7 with counts 40 and 5 call
        // elementsput(12,40) and then elementsput(7,5). An id with no library match adds no row.
        for (int x = 0; elements.length > x; x++) {
            elementsput(Integer.parseInt(elements[x]),Integer.parseInt(elementst[x]));
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        // The from/to arrays bind element_name and element_time to R.id.list and R.id.num, but the
        // getView override below sets the text and colors itself.
        SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[]{"element_name", "element_time"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int pos, View inView, ViewGroup parent) {
                // A recycled row is reused, and a new one is inflated only when inView is null.
                View v = inView;
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView tv = (TextView) v.findViewById(R.id.list);
                // Both colors are reset to the normal grey on every bind, because a recycled view
                // may still carry the highlight color from another position.
                tv.setTextColor(Color.parseColor("#4d4d4d"));
                tv.setText(elementlist.get(pos).get("element_name"));

                TextView num = (TextView) v.findViewById(R.id.num);
                num.setTextColor(Color.parseColor("#4d4d4d"));
                String number = elementlist.get(pos).get("element_time").toString();
                int check = Integer.parseInt(number);

                // A count of 0 is shown as empty text instead of a zero.
                if (check != 0) {
                    num.setText(String.valueOf(check));
                } else {
                    num.setText("");
                }
                // Rows whose count is at or above the threshold get the highlight color. With
                // checkhighest 140, a count of 150 is highlighted and 139 is not.
                if (checkhighest <= check) {
                    tv.setTextColor(Color.parseColor("#c8af7b"));
                    num.setTextColor(Color.parseColor("#c8af7b"));
                }
                return v;
            }


        };

        list_viewcate.setAdapter(adapter);

        list_viewcate.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        // element_id drives the description lookup and element_name becomes the
                        // popup title.
                        String id_ = elementlist.get(position).get("element_id").toString();
                        String name_ = elementlist.get(position).get("element_name").toString();
                        String[] des = checkdes(id_);
                        // The popup opens only when checkdes found a non-empty description.
                        // Otherwise the nodescription toast is shown.
                        if (des[0] != null && !des[0].isEmpty()) {
                            initiatePopupWindow(name_, des[0], des[1]);
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
        final ImageButton buttonback = (ImageButton) findViewById(R.id.imageButton1);
        buttonback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Only state 0 hides the stop bar here. Any other state leaves it as the layout declares
        // it.
        stopimg = (LinearLayout) findViewById(R.id.soundstop);
        if (getsoundstate() == 0) {
            stopimg.setVisibility(View.GONE);
        }

        final ImageButton stop = (ImageButton) findViewById(R.id.imgsoundstop);
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // State 2 stops SoundServiceBG and any other state stops SoundService. Both
                // branches hide the stop bar and write playstat 0.
                if (getsoundstate() == 2) {
                    stopimg.setVisibility(View.GONE);
                    stopService(new Intent(MainHistorylv2.this, SoundServiceBG.class));
                    updatestat(0);
                } else {
                    stopimg.setVisibility(View.GONE);
                    stopService(new Intent(MainHistorylv2.this, SoundService.class));
                    updatestat(0);
                }
            }
        });


        LinearLayout psireport = (LinearLayout) findViewById(R.id.psireport);
        // This reads the field from the intent extra.
        if (this.psicheck == 1) {
            psireport.setVisibility(View.VISIBLE);
        }

        // The psi button stops whichever service matches the current state before opening the psi
        // popup, so play in the popup starts from a stopped state.
        final ImageButton psi = (ImageButton) findViewById(R.id.imageButton3);
        psi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getsoundstate() == 2) {
                    stopimg.setVisibility(View.GONE);
                    stopService(new Intent(MainHistorylv2.this, SoundServiceBG.class));
                    updatestat(0);
                } else {
                    stopimg.setVisibility(View.GONE);
                    stopService(new Intent(MainHistorylv2.this, SoundService.class));
                    updatestat(0);
                }
                initiatePopupWindowpsi();
            }
        });

        final ImageButton share = (ImageButton) findViewById(R.id.imageButton2);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] string_array = savelistid.toArray(new String[0]);
                Intent intent = new Intent(MainHistorylv2.this, MainHistoryReport.class);
                intent.putExtra("toshare", string_array);
                startActivity(intent);
                // This is called right after startActivity, which is where the transition applies.
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            }
        });
    }

    /**
     * Builds a near-full-screen, focusable popup centered on the screen with the element name, its
     * description and its remark, showing "-" when the remark is null or empty. Exceptions are
     * caught and printed rather than ending the activity.
     */
    private void initiatePopupWindow(String name, String des, String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) MainHistorylv2.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            final TextView txtView = (TextView) layout.findViewById(R.id.txtView);
            txtView.setText(name);
            TextView descrip = (TextView) layout.findViewById(R.id.des);
            descrip.setText(des);
            TextView remark = (TextView) layout.findViewById(R.id.rem);
            if (rem != null && !rem.isEmpty()) {
                remark.setText(rem);
            } else {
                remark.setText("-");
            }
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the library database on each call and matches element rows on element_id. It returns
     * {column 3, column 4} as {description, remark}. If several rows match, the last one's values
     * win. If none match, both are null, which the click listener treats as having no description.
     */
    private String[] checkdes(String id) {
        helper_library = new DbHelperLibrary(MainHistorylv2.this);
        sql_library = helper_library.getWritableDatabase();
        String des = null;
        String rem = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like " + id, null);
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {

                    do {
                        des = cursor_library.getString(3);
                        rem = cursor_library.getString(4);

                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return new String[]{des, rem};
    }

    /**
     * For one session entry, adds one map per matching library row. Each map combines the library
     * name (column 2) and category (column 8) with the session's id and count. The row's column 4
     * text is appended to elementpsi, the same column checkdes returns as the remark.
     */
    private void elementsput(int id, int time) {

        helper_library = new DbHelperLibrary(MainHistorylv2.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like " + id, null);
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {

                    do {
                        // A fresh map for each row keeps earlier list entries from being
                        // overwritten.
                        elementmap = new HashMap<String, String>();
                        String id_ = String.valueOf(id);
                        String time_ = String.valueOf(time);
                        String name = cursor_library.getString(2);
                        String cate = cursor_library.getString(8);
                        String psi = cursor_library.getString(4);

                        elementmap.put("element_name", name);
                        elementmap.put("element_location", cate);
                        // elementpsi grows in step with elementlist, one entry per matched library
                        // row, in list order.
                        elementpsi.add(psi);

                        elementmap.put("element_id", id_);
                        elementmap.put("element_time", time_);
                        elementlist.add(elementmap);

                        // loop over all entries and add to list
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // The highlight threshold is the count of the first entry in elementlist, lowered by sig
        // percent using integer math. For example, a count of 200 with sig 30 gives 200 -
        // (200*30)/100 = 140. This runs after every call, but it always reads entry 0, so only the
        // first entry added sets the value. It is skipped while the list is still empty.
        if (!elementlist.isEmpty()) {
            checkhighest = Integer.parseInt(elementlist.get(0).get("element_time"));
            checkhighest = checkhighest - ((checkhighest * sig) / 100);
        }

    }

    /**
     * Reads the session_list row for savelist_id into the header fields from columns 6, 2, 7, 4
     * and 5. If several rows match, the last one wins. If none match, the fields keep their
     * earlier values.
     */
    private void listinfo() {

        session_helper = new DbHelperSession(MainHistorylv2.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=" + savelist_id, null);
            session_cursor.moveToFirst();

            if (session_cursor != null) {
                if (session_cursor.moveToFirst()) {
                    do {

                        totalscan = session_cursor.getString(6);
                        savelist_name = session_cursor.getString(2);
                        date = session_cursor.getString(7);
                        scanoption = session_cursor.getString(4);
                        levelscan = session_cursor.getString(5);
                    } while (session_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            session_cursor.close();
            session_db.close();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity, and the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses the current pwindo, which is the description popup when this listener is attached.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    /**
     * On start, stateplay becomes 1, the buttons hide, and psiplay is cleared. After 500 ms,
     * playstat is set to 1 and the ids are written. After another 1000 ms, the stop bar, play and
     * close buttons reappear and SoundService starts. Play comes back labelled stop and loop stays
     * hidden, so the next tap takes the stop branch. Stop writes playstat 0, ends SoundService and
     * restores the play label and the loop button.
     */
    private View.OnClickListener play_button_click_listenerpsi = new View.OnClickListener() {
        public void onClick(View v) {
            if (stateplay == 0) {
                stateplay = 1;
                btnPlayPopup.setText(getResources().getString(R.string.stop));
                btnPlayPopup.setVisibility(View.GONE);
                btnLoopPopup.setVisibility(View.GONE);
                btnClosePopup.setVisibility(View.GONE);
                deletepsidata();
                // These Handlers are created on the main thread, so the delayed runnables run
                // there and may touch the views. The chain keeps the insert after the delete and
                // the service start after the insert.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatestat(1);
                        psiplaydbupdate();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopimg.setVisibility(View.VISIBLE);
                                btnPlayPopup.setVisibility(View.VISIBLE);
                                btnClosePopup.setVisibility(View.VISIBLE);
                                Intent intent = new Intent(MainHistorylv2.this, SoundService.class);
                                startService(intent);
                            }
                        }, 1000);
                    }
                }, 500);

            } else {
                updatestat(0);
                stopimg.setVisibility(View.GONE);
                stopService(new Intent(MainHistorylv2.this, SoundService.class));
                stateplay = 0;
                btnPlayPopup.setText(getResources().getString(R.string.play));
                btnLoopPopup.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Rebuilds the psiplay list like play does, but writes playstat 0 and starts no service. After
     * the same 500 ms and 1000 ms steps, it restores all three buttons, dismisses the popup and
     * shows the playlistadd toast.
     */
    private View.OnClickListener loop_button_click_listenerpsi = new View.OnClickListener() {
        public void onClick(View v) {
            btnPlayPopup.setVisibility(View.GONE);
            btnClosePopup.setVisibility(View.GONE);
            btnLoopPopup.setVisibility(View.GONE);
            deletepsidata();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatestat(0);
                    psiplaydbupdate();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnPlayPopup.setVisibility(View.VISIBLE);
                            btnClosePopup.setVisibility(View.VISIBLE);
                            btnLoopPopup.setVisibility(View.VISIBLE);
                            pwindo.dismiss();
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlistadd), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 1000);
                }
            }, 500);
        }
    };

    /**
     * Psi text for each matched library row, in the same order as elementlist. Filled only by
     * elementsput.
     */
    private ArrayList<String> elementpsi = new ArrayList<String>();

    /**
     * Shows savelist_name as the title and every elementpsi entry as the body, then wires play,
     * loop and close. The button fields are reassigned on each call, so the listeners act on the
     * newest popup's buttons. stateplay is not reset here and carries over from the previous
     * popup.
     */
    private void initiatePopupWindowpsi() {
        try {
            LayoutInflater inflater = (LayoutInflater) MainHistorylv2.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppsi, (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            final TextView txtView = (TextView) layout.findViewById(R.id.txtView);
            txtView.setText(savelist_name);
            StringBuilder sb = new StringBuilder();

            for (int x = 0; elementpsi.size() > x; x++) {
                sb.append(elementpsi.get(x).toString());
                // Each psi entry is followed by a line break, including the last one.
                sb.append("\n");


            }

            String psi = sb.toString();

            TextView psire = (TextView) layout.findViewById(R.id.psire);
            psire.setText(psi);
            btnPlayPopup = (Button) layout.findViewById(R.id.btn_play_popup);
            btnPlayPopup.setVisibility(View.VISIBLE);
            btnPlayPopup.setOnClickListener(play_button_click_listenerpsi);
            btnLoopPopup = (Button) layout.findViewById(R.id.btn_loop_popup);
            btnLoopPopup.setVisibility(View.VISIBLE);
            btnLoopPopup.setOnClickListener(loop_button_click_listenerpsi);
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listenerpsi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties psiplay so the later insert replaces the list instead of appending to it.
     */
    private void deletepsidata() {
        soundplay_helper = new DbHelperSoundplay(MainHistorylv2.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        soundplay_db.execSQL("DELETE FROM psiplay");
        soundplay_db.close();
    }

    /**
     * Inserts psiplay rows whose psi_id values come from elementarray, the session element ids in
     * the order they were read. The loop count is taken from elementpsi.size().
     */
    private void psiplaydbupdate() {
        soundplay_helper = new DbHelperSoundplay(MainHistorylv2.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        for (int x = 0; x < elementpsi.size(); x++) {
            ContentValues values = new ContentValues();
            values.put("psi_id", elementarray.get(x).toString());
            soundplay_db.insert("psiplay", null, values);
        }
        soundplay_db.close();
    }

    private View.OnClickListener cancel_button_click_listenerpsi = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };


    /**
     * Writes playstat x and resets loopstat to "0" on the loop row with trackid 1, the same row
     * getsoundstate reads. This file writes 0 on stop and 1 when psi play starts.
     */
    private void updatestat(int x) {
        soundplay_helper = new DbHelperSoundplay(MainHistorylv2.this);
        soundplay_db = soundplay_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("playstat", String.valueOf(x));
        values.put("loopstat", "0");
        soundplay_db.update("loop", values, "trackid = ?", new String[]{"1"});
        soundplay_db.close();
    }

    /**
     * Reads column 1 of the loop row with trackid 1 and parses it to an int. If several rows
     * match, the last one wins. Callers treat 0 as stopped and 2 as the SoundServiceBG case.
     */
    private int getsoundstate() {

        soundplay_helper = new DbHelperSoundplay(MainHistorylv2.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        String stat = null;
        try {
            soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
            soundplay_cursor.moveToFirst();

            if (soundplay_cursor != null) {
                if (soundplay_cursor.moveToFirst()) {
                    do {
                        stat = soundplay_cursor.getString(1);
                    } while (soundplay_cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            soundplay_cursor.close();
            soundplay_db.close();
        }

        return Integer.parseInt(stat);
    }

}
